/*
 * Captures the outcome of an online unlock: whether the content is now unlocked or already was,
 * what it cost, the remaining balance, whether a VIP waived the cost, the expiry, whether it was a
 * renewal, a message and a recharge flag. The booleans are independent; the class does not stop,
 * say, needRecharge and unlocked from both being true, so callers check each flag.
 */
package cn.pribetra.app.entity.learn;

/**
 * 联网解锁结果。
 */
public class UnlockResultBean {
    private boolean unlocked;
    private boolean already;
    /**
     * cost and balance default to 0, so an unset cost reads the same as a free unlock.
     */
    private int cost;
    private int balance;
    private boolean vipFree;
    /**
     * expireDays and expireAt are both stored as given; nothing converts one into the other.
     */
    private int expireDays;
    private String expireAt;
    private String msg;
    /** 余额不足 */
    private boolean needRecharge;
    private boolean renewed;

    public int getBalance() {
        return balance;
    }

    /** 本次花费 */
    public int getCost() {
        return cost;
    }

    /** 截止时间 */
    public String getExpireAt() {
        return expireAt;
    }

    public int getExpireDays() {
        return expireDays;
    }

    public String getMsg() {
        return msg;
    }

    public boolean isAlready() {
        return already;
    }

    /** 余额不足 */
    public boolean isNeedRecharge() {
        return needRecharge;
    }

    /** 是否为续期 */
    public boolean isRenewed() {
        return renewed;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public boolean isVipFree() {
        return vipFree;
    }

    public void setAlready(boolean already) {
        this.already = already;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public void setCost(int cost) {
        this.cost = cost;
    }

    public void setExpireAt(String expireAt) {
        this.expireAt = expireAt;
    }

    public void setExpireDays(int expireDays) {
        this.expireDays = expireDays;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setNeedRecharge(boolean needRecharge) {
        this.needRecharge = needRecharge;
    }

    public void setRenewed(boolean renewed) {
        this.renewed = renewed;
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }

    public void setVipFree(boolean vipFree) {
        this.vipFree = vipFree;
    }
}
