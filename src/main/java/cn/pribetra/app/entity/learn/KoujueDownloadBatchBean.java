/*
 * Holds a batch: name, count, used and remain counters, and a list of Item entries. Each Item has
 * a long id, title, content and highlight. There are getters only.
 */
package cn.pribetra.app.entity.learn;

import java.util.List;

public class KoujueDownloadBatchBean {
    private String batchName;
    private int count;
    private List<Item> items;
    /**
     * count, used and remain are separate ints, and nothing here enforces used + remain == count.
     */
    private int remain;
    private int used;

    public static class Item {
        private String content;
        private String highlight;
        /**
         * A long id that reads 0 when unset.
         */
        private long id;
        private String title;

        public String getContent() {
            return this.content;
        }

        public String getHighlight() {
            return this.highlight;
        }

        public long getId() {
            return this.id;
        }

        public String getTitle() {
            return this.title;
        }
    }

    public String getBatchName() {
        return this.batchName;
    }

    public int getCount() {
        return this.count;
    }

    public List<Item> getItems() {
        return this.items;
    }

    public int getRemain() {
        return this.remain;
    }

    public int getUsed() {
        return this.used;
    }
}
