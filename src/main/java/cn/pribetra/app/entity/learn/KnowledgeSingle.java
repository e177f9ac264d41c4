/*
 * One entry with its own id, a knowledgeId and title, and the list of points beneath it. Each
 * LstKnowledgeBean repeats a knowledgeId and also carries isWatch, status and an int watchCount.
 */
package cn.pribetra.app.entity.learn;

import java.io.Serializable;

import java.util.List;

public class KnowledgeSingle implements Serializable {
    private String id;
    private String knowledgeId;
    private String knowledgeTitle;
    private List<LstKnowledgeBean> lstKnowledge;

    public String getId() {
        return id;
    }

    public String getKnowledgeId() {
        return knowledgeId;
    }

    public String getKnowledgeTitle() {
        return knowledgeTitle;
    }

    public List<LstKnowledgeBean> getLstKnowledge() {
        return lstKnowledge;
    }

    public static class LstKnowledgeBean implements Serializable {
        private String id;
        /**
         * A String rather than a boolean, so it is compared as text. watchCount is stored
         * separately and defaults to 0.
         */
        private String isWatch;
        private String knowledgeId;
        private String status;
        private String title;
        private int watchCount;

        public String getId() {
            return id;
        }

        public String getIsWatch() {
            return isWatch;
        }

        public String getKnowledgeId() {
            return knowledgeId;
        }

        public String getStatus() {
            return status;
        }

        public String getTitle() {
            return title;
        }

        public int getWatchCount() {
            return watchCount;
        }
    }
}
