/*
 * Holds the result of an invite request: a success flag and msg text, plus an invite code, invite
 * URL and coin reward. It has plain accessors and no logic.
 */
package cn.pribetra.app.entity.learn;

public class InviteBean {
    private String inviteCode;
    private String inviteUrl;
    private String msg;
    /**
     * An int that reads 0 when unset.
     */
    private int rewardCoin;
    /**
     * Defaults to false, so an object whose flag was never set reads as a failure.
     */
    private boolean success;

    public String getInviteCode() {
        return this.inviteCode;
    }

    public String getInviteUrl() {
        return this.inviteUrl;
    }

    public String getMsg() {
        return this.msg;
    }

    public int getRewardCoin() {
        return this.rewardCoin;
    }

    public boolean isSuccess() {
        return this.success;
    }

    public void setInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }

    public void setInviteUrl(String inviteUrl) {
        this.inviteUrl = inviteUrl;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setRewardCoin(int rewardCoin) {
        this.rewardCoin = rewardCoin;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
