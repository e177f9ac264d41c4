package cn.pribetra.app.entity.learn;

import java.io.Serializable;

public class RechargePackageBean implements Serializable {
    private String coinAmount;
    private String giveAmount;
    private long id;
    private double price;

    public String getCoinAmount() {
        return coinAmount;
    }

    public String getGiveAmount() {
        return giveAmount;
    }

    public long getId() {
        return id;
    }

    public double getPrice() {
        return price;
    }
}
