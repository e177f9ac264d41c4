/*
 * Holds one membership order as private fields, each with a plain getter and setter and no checks,
 * derived values or cross-field rules. Setters store their arguments as given, so keeping fields
 * consistent with each other is left to the caller, such as the list price against the amount
 * paid, or the start and end dates, which stay unparsed strings.
 */
package cn.pribetra.app.entity.learn;

public class MemberOrderBean {

    private String orderNo;          // 订单号
    /**
     * Start and end are kept as text; nothing here parses them or checks that the end comes after
     * the start.
     */
    private String vipStart;         // 会员开始时间
    private String vipEnd;           // 会员结束时间
    private String levelCode;        // 会员等级编码
    private String levelName;        // 会员等级名称
    /**
     * Primitive int, so an order that never had the setter called reads 0 days, not null.
     */
    private int    durationDays;     // 会员天数
    /**
     * The list price and the amount actually paid (amountCoin) are separate fields and nothing
     * here links them, so the two can hold different values.
     */
    private int    currentPriceCoin; //SKU 价格（余氧）
    private String priceSource;      // 价格来源
    private int    amountCoin;       // 实际支付（余氧）
    /**
     * Stored as a String, not a number, so it is returned exactly as it was set, with no rounding
     * or formatting.
     */
    private String amountRmb;        // 人民币金额
    private String payChannel;       // 支付方式
    /**
     * Primitive, so an unset status reads as 0; this class gives no meaning to any status code.
     */
    private int    payStatus;        //支付状态
    private String userId;

    public int getAmountCoin() {
        return amountCoin;
    }

    public String getAmountRmb() {
        return amountRmb;
    }

    public int getCurrentPriceCoin() {
        return currentPriceCoin;
    }

    public int getDurationDays() {
        return durationDays;
    }

    public String getLevelCode() {
        return levelCode;
    }

    public String getLevelName() {
        return levelName;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getPayChannel() {
        return payChannel;
    }

    public int getPayStatus() {
        return payStatus;
    }

    public String getPriceSource() {
        return priceSource;
    }

    public String getUserId() {
        return userId;
    }

    public String getVipEnd() {
        return vipEnd;
    }

    public String getVipStart() {
        return vipStart;
    }

    public void setAmountCoin(int amountCoin) {
        this.amountCoin = amountCoin;
    }

    public void setAmountRmb(String amountRmb) {
        this.amountRmb = amountRmb;
    }

    public void setCurrentPriceCoin(int currentPriceCoin) {
        this.currentPriceCoin = currentPriceCoin;
    }

    public void setDurationDays(int durationDays) {
        this.durationDays = durationDays;
    }

    public void setLevelCode(String levelCode) {
        this.levelCode = levelCode;
    }

    public void setLevelName(String levelName) {
        this.levelName = levelName;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public void setPayChannel(String payChannel) {
        this.payChannel = payChannel;
    }

    public void setPayStatus(int payStatus) {
        this.payStatus = payStatus;
    }

    public void setPriceSource(String priceSource) {
        this.priceSource = priceSource;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setVipEnd(String vipEnd) {
        this.vipEnd = vipEnd;
    }

    public void setVipStart(String vipStart) {
        this.vipStart = vipStart;
    }
}
