/*
 * Result of creating a recharge order: coin amount, error text, a web payment URL, the trade
 * number, the amount paid and a status, each with a plain getter and setter.
 */
package cn.pribetra.app.entity.learn;

public class RechargeOrderBean {
    private int     coinAmount;
    private String  error;
    private String  mwebUrl;    // 微信支付用
    private String  outTradeNo; // 订单号
    /**
     * Stored as a double, while the coin count beside it is an int, so the two amounts are kept in
     * different numeric types.
     */
    private double    payAmount;  // 支付金额
    /**
     * Primitive, so it reads 0 when unset; this class does not interpret status codes.
     */
    private int     status;     // 支付状态

    public int getCoinAmount() {
        return coinAmount;
    }

    public String getError() {
        return error;
    }

    public String getMwebUrl() {
        return mwebUrl;
    }

    public String getOutTradeNo() {
        return outTradeNo;
    }

    public double getPayAmount() {
        return payAmount;
    }

    public int getStatus() {
        return status;
    }

    public void setCoinAmount(int coinAmount) {
        this.coinAmount = coinAmount;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setMwebUrl(String mwebUrl) {
        this.mwebUrl = mwebUrl;
    }

    public void setOutTradeNo(String outTradeNo) {
        this.outTradeNo = outTradeNo;
    }

    public void setPayAmount(double payAmount) {
        this.payAmount = payAmount;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
