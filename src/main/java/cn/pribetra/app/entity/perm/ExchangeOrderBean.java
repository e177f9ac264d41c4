/*
 * Represents one coin exchange order: item name, coin cost, delivery type, exchange and order ids,
 * quantity, creation time and fulfillment status. All of them are plain fields with direct getters
 * and setters and no derived values. Numbers default to 0, strings to null, and createTime is kept
 * as an unparsed string.
 */
package cn.pribetra.app.entity.perm;

public class ExchangeOrderBean {
    private String name;
    private int coinCost;
    private String deliverType;
    private long exchangeId;
    /**
     * orderId and exchangeId are separate long ids, and both read 0 when absent.
     */
    private long orderId;
    private int qty;
    private String createTime;
    private int fulfillStatus;

    public String getName() { return name; }
    public int getCoinCost() { return coinCost; }
    public String getDeliverType() { return deliverType; }
    public long getExchangeId() { return exchangeId; }
    public long getOrderId() { return orderId; }
    public int getQty() { return qty; }
    public String getCreateTime() { return createTime; }
    /**
     * The fulfillment status is returned as a raw int code with no interpretation here.
     */
    public int getFulfillStatus() { return fulfillStatus; }

    public void setName(String name) { this.name = name; }
    public void setCoinCost(int coinCost) { this.coinCost = coinCost; }
    public void setDeliverType(String deliverType) { this.deliverType = deliverType; }
    public void setExchangeId(long exchangeId) { this.exchangeId = exchangeId; }
    public void setOrderId(long orderId) { this.orderId = orderId; }
    public void setQty(int qty) { this.qty = qty; }
    public void setCreateTime(String createTime) { this.createTime = createTime; }
    public void setFulfillStatus(int fulfillStatus) { this.fulfillStatus = fulfillStatus; }
}
