/*
 * Summarises a batch: name, entry count, course type id and minimum price. Values are readable
 * only through getters, and there are no setters.
 */
package cn.pribetra.app.entity.learn;

public class KoujueBatchInfoBean {
    private String batchName;
    private int count;
    private String courseTypeId;
    private int priceMin;

    public String getBatchName() {
        return this.batchName;
    }

    public int getCount() {
        return this.count;
    }

    public String getCourseTypeId() {
        return this.courseTypeId;
    }

    public int getPriceMin() {
        return this.priceMin;
    }
}
