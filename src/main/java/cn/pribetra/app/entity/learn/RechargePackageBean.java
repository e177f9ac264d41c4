/*
 * Read-only recharge package: coin amount, given amount, id and price.
 */
package cn.pribetra.app.entity.learn;

import java.io.Serializable;

public class RechargePackageBean implements Serializable {
    private int coinAmount;
    private int giveAmount;
    private long id;
    /**
     * The price is a double, so it carries binary floating-point rounding.
     */
    private double price;

    public int getCoinAmount() {
        return coinAmount;
    }

    public int getGiveAmount() {
        return giveAmount;
    }

    public long getId() {
        return id;
    }

    public double getPrice() {
        return price;
    }
}
