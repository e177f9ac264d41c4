/*
 * Purchase result made of a success flag and an int balance. They read false and 0 when absent.
 */
package cn.pribetra.app.entity.learn;

import java.io.Serializable;

public class BuyProductBean implements Serializable {
    private int balance;
    private boolean success;

    public int getBalance() {
        return balance;
    }

    public boolean isSuccess() {
        return success;
    }
}
