/*
 * Holds one batch: name, subject id, coin cost, try count and a list of ItemBean entries. Each
 * ItemBean carries a long id, title, content, highlight text, template image URL, and int mastery
 * and batchOwned values. Every member is a plain getter or setter with no checks.
 */
package cn.pribetra.app.entity.learn;

import java.util.List;

public class KoujueBatchBean {
    private String batchName;
    private int coinCost;
    /**
     * Null until set, and returned by the getter as the same reference.
     */
    private List<ItemBean> items;
    private String subjectId;
    /**
     * Reads 0 when unset, and nothing here relates it to coinCost.
     */
    private int tryCount;

    /**
     * An entry inside a batch. Its id is a long, while the batch's subjectId is a String.
     */
    public static class ItemBean {
        /**
         * batchOwned and mastery are ints with no range enforced, and both read 0 when unset.
         */
        private int batchOwned;
        private String content;
        private String highlight;
        /**
         * A long that defaults to 0 when unset. Used as a key, that default collides with a real
         * id of 0.
         */
        private long id;
        private int mastery;
        private String templateImageUrl;
        private String title;

        public int getBatchOwned() {
            return this.batchOwned;
        }

        public String getContent() {
            return this.content;
        }

        public String getHighlight() {
            return this.highlight;
        }

        public long getId() {
            return this.id;
        }

        public int getMastery() {
            return this.mastery;
        }

        public String getTemplateImageUrl() {
            return this.templateImageUrl;
        }

        public String getTitle() {
            return this.title;
        }

        public void setBatchOwned(int batchOwned) {
            this.batchOwned = batchOwned;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setHighlight(String highlight) {
            this.highlight = highlight;
        }

        public void setId(long id) {
            this.id = id;
        }

        public void setMastery(int mastery) {
            this.mastery = mastery;
        }

        public void setTemplateImageUrl(String templateImageUrl) {
            this.templateImageUrl = templateImageUrl;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    public String getBatchName() {
        return this.batchName;
    }

    public int getCoinCost() {
        return this.coinCost;
    }

    public List<ItemBean> getItems() {
        return this.items;
    }

    public String getSubjectId() {
        return this.subjectId;
    }

    public int getTryCount() {
        return this.tryCount;
    }

    public void setBatchName(String batchName) {
        this.batchName = batchName;
    }

    public void setCoinCost(int coinCost) {
        this.coinCost = coinCost;
    }

    public void setItems(List<ItemBean> items) {
        this.items = items;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public void setTryCount(int tryCount) {
        this.tryCount = tryCount;
    }
}
