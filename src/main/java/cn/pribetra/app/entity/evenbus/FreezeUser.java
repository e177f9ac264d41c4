/*
 * Event carrying one count. The constructor narrows the long argument to int, so values outside
 * int range wrap.
 */
package cn.pribetra.app.entity.evenbus;

import java.io.Serializable;

/**
 * Posted when the server answers 40000: the account is frozen; times is the value the server sent.
 */
public class FreezeUser implements Serializable {
    private int times;

    public FreezeUser(long times) {
        this.times = (int) times;
    }

    public int getTimes() {
        return times;
    }
}
