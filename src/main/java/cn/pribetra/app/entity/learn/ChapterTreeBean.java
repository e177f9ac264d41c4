/*
 * Models a course tree in three levels. The outer bean names a tree and holds its Chapter list,
 * each Chapter holds a Knowledge list, and each Knowledge stores chapterId and categoryId strings.
 * The classes only store and return values, so chapterCount and knowledgeCount are kept as given
 * and are not derived from the list sizes. getDoneCount is the one getter with logic: it turns a
 * missing doneCount into 0.
 */
package cn.pribetra.app.entity.learn;

import java.util.List;

public class ChapterTreeBean {

    /**
     * Set independently of chapters; nothing here keeps it equal to chapters.size(), so a tree
     * with 3 stored chapters may still report 5.
     */
    private int chapterCount;
    private List<Chapter> chapters;
    private String id;
    private String name;

    public int getChapterCount() {
        return chapterCount;
    }

    public List<Chapter> getChapters() {
        return chapters;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setChapterCount(int chapterCount) {
        this.chapterCount = chapterCount;
    }

    public void setChapters(List<Chapter> chapters) {
        this.chapters = chapters;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Middle level of the tree; its counts and rightRate are stored values, not computed from
     * knowledges.
     */
    public static class Chapter
    {

        private String categoryId;
        /**
         * Boxed so that an absent value can be stored as null; the getter hides that from callers.
         */
        private Integer doneCount;
        private String id;
        private int knowledgeCount;
        private List<Knowledge> knowledges;
        private int questionCount;
        private double rightRate;
        private String title;

        public String getCategoryId() {
            return categoryId;
        }

        public int getDoneCount() {
            // The null check avoids a NullPointerException from auto-unboxing, so a missing count
            // reads as 0.
            return doneCount == null ? 0 : doneCount;
        }

        public String getId() {
            return id;
        }

        public int getKnowledgeCount() {
            return knowledgeCount;
        }

        public List<Knowledge> getKnowledges() {
            return knowledges;
        }

        public int getQuestionCount() {
            return questionCount;
        }

        public double getRightRate() {
            return rightRate;
        }

        public String getTitle() {
            return title;
        }

        public void setCategoryId(String categoryId) {
            this.categoryId = categoryId;
        }

        /**
         * Accepts null, which getDoneCount later reports as 0.
         */
        public void setDoneCount(Integer doneCount) {
            this.doneCount = doneCount;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setKnowledgeCount(int knowledgeCount) {
            this.knowledgeCount = knowledgeCount;
        }

        public void setKnowledges(List<Knowledge> knowledges) {
            this.knowledges = knowledges;
        }

        public void setQuestionCount(int questionCount) {
            this.questionCount = questionCount;
        }

        public void setRightRate(double rightRate) {
            this.rightRate = rightRate;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    /**
     * Leaf level of the tree; it holds no children and does no computing.
     */
    public static class Knowledge
    {

        private String categoryId;
        private String chapterId;
        private String id;
        private int knowledgeNum;
        private String title;

        public String getCategoryId() {
            return categoryId;
        }

        public String getChapterId() {
            return chapterId;
        }

        public String getId() {
            return id;
        }

        public int getKnowledgeNum() {
            return knowledgeNum;
        }

        public String getTitle() {
            return title;
        }

        public void setCategoryId(String categoryId) {
            this.categoryId = categoryId;
        }

        public void setChapterId(String chapterId) {
            this.chapterId = chapterId;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setKnowledgeNum(int knowledgeNum) {
            this.knowledgeNum = knowledgeNum;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}
