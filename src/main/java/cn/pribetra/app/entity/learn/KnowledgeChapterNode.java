/*
 * A chapter node with an id, a title and a boxed Integer knowledgeCount that can be null. Only
 * title has a setter, so callers can relabel a node.
 */
package cn.pribetra.app.entity.learn;

import java.io.Serializable;

public class KnowledgeChapterNode implements Serializable {
    private String id;
    private Integer knowledgeCount;
    private String title;

    public String getId() {
        return id;
    }

    public Integer getKnowledgeCount() {
        return knowledgeCount;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
