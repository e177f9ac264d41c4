/*
 * A category with id, name and listType. chapterCount and contentCount are boxed Integers, so they
 * are null rather than 0 when absent and need a null check before unboxing.
 */
package cn.pribetra.app.entity.learn;

import java.io.Serializable;

public class KnowledgeCategory implements Serializable {
    private Integer chapterCount;
    private Integer contentCount;
    private String id;
    private String listType;
    private String name;

    public Integer getChapterCount() {
        return chapterCount;
    }

    public Integer getContentCount() {
        return contentCount;
    }

    public String getId() {
        return id;
    }

    public String getListType() {
        return listType;
    }

    public String getName() {
        return name;
    }
}
