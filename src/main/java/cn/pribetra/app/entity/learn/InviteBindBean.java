/*
 * Bind result made of a success flag and message text. They read false and null when absent.
 */
package cn.pribetra.app.entity.learn;

import java.io.Serializable;

public class InviteBindBean implements Serializable {
    private String msg;
    private boolean success;

    public String getMsg() {
        return msg;
    }

    public boolean isSuccess() {
        return success;
    }
}
