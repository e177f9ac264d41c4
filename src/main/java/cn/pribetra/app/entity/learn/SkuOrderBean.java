/*
 * Holds the reply to creating a SKU order: an ok flag with a reason, order and product
 * identifiers, price and duration, payment and renewal flags, the coin balance with a needed
 * amount, a message and a VIP end time. The class has getters only and no constructor or setters,
 * so a new instance reads false, null and 0 until its fields are filled from outside, for example
 * by reflection.
 */
package cn.pribetra.app.entity.learn;

/**
 * 创建 SKU 订单响应。
 */
public class SkuOrderBean {
    private boolean ok;
    private String reason;
    private String orderNo;
    private String subjectCode;
    private String skuCode;
    private String skuName;
    private String gridCodes;
    /**
     * These are primitive ints, so a value that is never filled reads as 0 and cannot be told
     * apart from a real zero.
     */
    private int priceCoin;
    private int durationDays;
    /**
     * alreadyPaid and renewed are separate flags, and nothing in the class links them to ok, so
     * callers check each one.
     */
    private boolean alreadyPaid;
    private boolean renewed;
    private int balance;
    private int need;
    private String msg;
    private String vipEnd;

    public boolean isOk() {
        return ok;
    }

    public String getReason() {
        return reason;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getSubjectCode() {
        return subjectCode;
    }

    public String getSkuCode() {
        return skuCode;
    }

    public String getSkuName() {
        return skuName;
    }

    public String getGridCodes() {
        return gridCodes;
    }

    public int getPriceCoin() {
        return priceCoin;
    }

    public int getDurationDays() {
        return durationDays;
    }

    public boolean isAlreadyPaid() {
        return alreadyPaid;
    }

    public boolean isRenewed() {
        return renewed;
    }

    public int getBalance() {
        return balance;
    }

    public int getNeed() {
        return need;
    }

    public String getMsg() {
        return msg;
    }

    public String getVipEnd() {
        return vipEnd;
    }
}
