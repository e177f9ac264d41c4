/*
 * Models a learning-log response as a list of per-item records plus one summary of counts. The
 * outer class pairs the logs list with an OverviewBean, and each LogItem carries a title, batch
 * name, mastery level and two dates kept as text. All fields keep their defaults (null list and
 * object, zero counts) until setters or a deserializer fill them.
 */
package cn.pribetra.app.entity.learn;

import java.util.List;

public class KoujueLearnLogBean {
    private List<LogItem> logs;
    private OverviewBean overview;

    /**
     * Returns the stored list itself, not a copy, so a caller's changes show up in this bean.
     */
    public List<LogItem> getLogs() { return logs; }
    public OverviewBean getOverview() { return overview; }

    public void setLogs(List<LogItem> logs) { this.logs = logs; }
    public void setOverview(OverviewBean overview) { this.overview = overview; }

    /**
     * Counters are independent ints; nothing here checks that they add up to total.
     */
    public static class OverviewBean {
        private int dueNow;
        private int mastered;
        private int pending;
        private int total;

        public int getDueNow() { return dueNow; }
        public int getMastered() { return mastered; }
        public int getPending() { return pending; }
        public int getTotal() { return total; }

        public void setDueNow(int dueNow) { this.dueNow = dueNow; }
        public void setMastered(int mastered) { this.mastered = mastered; }
        public void setPending(int pending) { this.pending = pending; }
        public void setTotal(int total) { this.total = total; }
    }

    public static class LogItem {
        private String batchName;
        /**
         * Dates stay as raw strings; no parsing or format check happens here, so callers must
         * parse them.
         */
        private String dueDate;
        private String lastReview;
        private int mastery;
        private String title;

        public String getBatchName() { return batchName; }
        public String getDueDate() { return dueDate; }
        public String getLastReview() { return lastReview; }
        public int getMastery() { return mastery; }
        public String getTitle() { return title; }

        public void setBatchName(String batchName) { this.batchName = batchName; }
        public void setDueDate(String dueDate) { this.dueDate = dueDate; }
        public void setLastReview(String lastReview) { this.lastReview = lastReview; }
        public void setMastery(int mastery) { this.mastery = mastery; }
        public void setTitle(String title) { this.title = title; }
    }
}
