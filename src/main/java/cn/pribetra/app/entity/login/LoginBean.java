/*
 * Result of a login: profile fields, a session token, the user id, status and lock time, and the
 * bindPwd, bindQq and bindWx flags. None of these fields has a setter.
 */
package cn.pribetra.app.entity.login;

import java.io.Serializable;

public class LoginBean implements Serializable {
    private String avatar;
    /**
     * Kept as a long; this class fixes no unit for it.
     */
    private long lockTime;
    private String nickname;
    private String openId;
    private String phone;
    private int status;
    /**
     * The token is returned as held; nothing here copies or clears it.
     */
    private String token;
    private String userId;
    private boolean bindPwd;
    private boolean bindQq;
    private boolean bindWx;

    public String getAvatar() {
        return avatar;
    }

    public long getLockTime() {
        return lockTime;
    }

    public String getNickname() {
        return nickname;
    }

    public String getOpenId() {
        return openId;
    }

    public String getPhone() {
        return phone;
    }

    public int getStatus() {
        return status;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isBindPwd() {
        return bindPwd;
    }

    public boolean isBindQq() {
        return bindQq;
    }

    public boolean isBindWx() {
        return bindWx;
    }
}
