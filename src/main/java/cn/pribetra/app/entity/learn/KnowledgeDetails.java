/*
 * Holds a knowledge listing through getters only: a purchase flag kept as a string, a count, and a
 * list of entries that each carry detail text, an id and a status. Of all these values, only an
 * entry's status has a setter.
 */
package cn.pribetra.app.entity.learn;

import java.io.Serializable;

import java.util.List;

public class KnowledgeDetails implements Serializable {
    private String isPurchase;
    /**
     * Nothing in this class ties the count to the list's size, because the two are stored as
     * separate fields.
     */
    private int knowledgeCount;
    private List<LstKnowledgeDetailBean> lstKnowledgeDetail;

    public String getIsPurchase() {
        return isPurchase;
    }

    public int getKnowledgeCount() {
        return knowledgeCount;
    }

    public List<LstKnowledgeDetailBean> getLstKnowledgeDetail() {
        return lstKnowledgeDetail;
    }

    public static class LstKnowledgeDetailBean implements Serializable {
        private String detail;
        private String id;
        private String status;

        public String getDetail() {
            return detail;
        }

        public String getId() {
            return id;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }
}
