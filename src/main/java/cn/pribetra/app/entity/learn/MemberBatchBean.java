/*
 * Lists batch items with a total count. Each Item carries subject and batch-group details, grid
 * codes and grid names, a yearly coin price with its original price, and a list of Plan options.
 * Each Plan holds a batch code and name, a duration in days, a coin price with its original and a
 * word label. Item and Plan have getters only, so they are filled by code that writes fields
 * directly.
 */
package cn.pribetra.app.entity.learn;

import java.util.List;

public class MemberBatchBean {
    private List<Item> items;
    private int total;

    public List<Item> getItems() { return items; }
    public int getTotal() { return total; }

    public void setItems(List<Item> items) { this.items = items; }
    public void setTotal(int total) { this.total = total; }

    public static class Plan {
        private String batchCode;
        private String batchName;
        private int durationDays;
        private int origPriceCoin;
        private String planWord;
        private int priceCoin;

        public String getBatchCode() { return batchCode; }
        public String getBatchName() { return batchName; }
        public int getDurationDays() { return durationDays; }
        public int getOrigPriceCoin() { return origPriceCoin; }
        public String getPlanWord() { return planWord; }
        public int getPriceCoin() { return priceCoin; }
    }

    public static class Item {
        private String batchGroup;
        /**
         * gridCodes is a single string while gridNames is a list; nothing here splits the codes or
         * pairs them with the names.
         */
        private String gridCodes;
        private List<String> gridNames;
        private int origYearPriceCoin;
        private List<Plan> plans;
        private String subjectCode;
        private String subjectName;
        private int yearPriceCoin;

        public String getBatchGroup() { return batchGroup; }
        public String getGridCodes() { return gridCodes; }
        public List<String> getGridNames() { return gridNames; }
        public int getOrigYearPriceCoin() { return origYearPriceCoin; }
        public List<Plan> getPlans() { return plans; }
        public String getSubjectCode() { return subjectCode; }
        public String getSubjectName() { return subjectName; }
        public int getYearPriceCoin() { return yearPriceCoin; }
    }
}
