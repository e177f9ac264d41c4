/*
 * Holds grid counters (categoryCount, contentCount, recentCount) and a list of Item entries. Each
 * Item has an id, type, title, question count and unit price. There are only getters, so values
 * can be assigned only from inside the class or by reflection.
 */
package cn.pribetra.app.entity.learn;

import java.util.List;

public class GridContentBean {
    private int categoryCount;
    private int contentCount;
    /**
     * Null unless assigned, so any loop over getItems() needs a null check.
     */
    private List<Item> items;
    private int recentCount;

    /**
     * unitPrice and questionNum are ints that read 0 when missing, the same as a real zero.
     */
    public static class Item {
        private String contentId;
        private String contentType;
        private int questionNum;
        private String title;
        private int unitPrice;

        public String getContentId() {
            return this.contentId;
        }

        public String getContentType() {
            return this.contentType;
        }

        public int getQuestionNum() {
            return this.questionNum;
        }

        public String getTitle() {
            return this.title;
        }

        public int getUnitPrice() {
            return this.unitPrice;
        }
    }

    public int getCategoryCount() {
        return this.categoryCount;
    }

    public int getContentCount() {
        return this.contentCount;
    }

    public List<Item> getItems() {
        return this.items;
    }

    public int getRecentCount() {
        return this.recentCount;
    }
}
