/*
 * Holds a knowledge row linked to a chapter and a course category by id, with a title and a boxed
 * count. It has getters only.
 */
package cn.pribetra.app.entity.learn;

public class KnowledgeItem {
    private String chapterId;
    private String courseCategoryId;
    private String id;
    /**
     * An Integer, so it can be null; unboxing it without a check throws NullPointerException.
     */
    private Integer knowledgeNum;
    private String title;

    public String getChapterId() {
        return this.chapterId;
    }

    public String getCourseCategoryId() {
        return this.courseCategoryId;
    }

    public String getId() {
        return this.id;
    }

    public Integer getKnowledgeNum() {
        return this.knowledgeNum;
    }

    public String getTitle() {
        return this.title;
    }
}
