/*
 * Describes one item that can be exchanged for coins, pairing its coin cost and reference price
 * with int codes for status, daily limit and VIP exclusivity. Every field is a plain value with a
 * matching getter and setter, with no checks and no derived values.
 */
package cn.pribetra.app.entity.learn;

public class CoinExchangeBean {

    /**
     * A long id, unlike the String ids in the other beans, so values beyond int range are kept.
     */
    private long id;
    private String name;
    private int coinCost;
    private int refPrice;
    /**
     * status and vipExclusive are bare int codes with no constants defined here; callers interpret
     * them.
     */
    private int status;
    private String deliverType;
    /**
     * Stored as given; nothing in this class counts or enforces exchanges against it.
     */
    private int dailyLimit;
    private int vipExclusive;
    private String descText;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getCoinCost() {
        return coinCost;
    }

    public int getRefPrice() {
        return refPrice;
    }

    public int getStatus() {
        return status;
    }

    public String getDeliverType() {
        return deliverType;
    }

    public int getDailyLimit() {
        return dailyLimit;
    }

    public int getVipExclusive() {
        return vipExclusive;
    }

    public String getDescText() {
        return descText;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCoinCost(int coinCost) {
        this.coinCost = coinCost;
    }

    public void setRefPrice(int refPrice) {
        this.refPrice = refPrice;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setDeliverType(String deliverType) {
        this.deliverType = deliverType;
    }

    public void setDailyLimit(int dailyLimit) {
        this.dailyLimit = dailyLimit;
    }

    public void setVipExclusive(int vipExclusive) {
        this.vipExclusive = vipExclusive;
    }

    public void setDescText(String descText) {
        this.descText = descText;
    }
}
