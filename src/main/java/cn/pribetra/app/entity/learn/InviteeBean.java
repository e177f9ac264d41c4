/*
 * Holds one invitee record: invitee id, the invite code used, creation time as text, coin reward
 * and an int status. It has plain accessors with no checks.
 */
package cn.pribetra.app.entity.learn;

public class InviteeBean {
    private String createTime;
    private String inviteCode;
    private String inviteeId;
    private int rewardCoin;
    /**
     * A bare int whose values are not defined in this class. Its unset default of 0 looks the same
     * as a stored 0.
     */
    private int status;

    public String getCreateTime() {
        return this.createTime;
    }

    public String getInviteCode() {
        return this.inviteCode;
    }

    public String getInviteeId() {
        return this.inviteeId;
    }

    public int getRewardCoin() {
        return this.rewardCoin;
    }

    public int getStatus() {
        return this.status;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }

    public void setInviteeId(String inviteeId) {
        this.inviteeId = inviteeId;
    }

    public void setRewardCoin(int rewardCoin) {
        this.rewardCoin = rewardCoin;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
