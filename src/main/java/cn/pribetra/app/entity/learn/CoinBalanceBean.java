/*
 * Holds a user's coin totals as plain ints, plus the expiry time and amount of coins about to
 * expire. The getters and setters contain no logic.
 */
package cn.pribetra.app.entity.learn;

public class CoinBalanceBean {

    private int balance;
    private int totalRecharged;
    private int totalConsumed;

    private String expiringAt; // 到期时间
    private Integer expiringCoin; // 到期数量

    public int getBalance() {
        return balance;
    }

    public int getTotalRecharged() {
        return totalRecharged;
    }

    public int getTotalConsumed() {
        return totalConsumed;
    }

    /**
     * Returned as the raw string; no parsing or format check is done here.
     */
    public String getExpiringAt() {
        return expiringAt;
    }

    /**
     * Boxed, so it may be null when no expiring amount was set; callers must check for null before
     * unboxing.
     */
    public Integer getExpiringCoin() {
        return expiringCoin;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public void setTotalRecharged(int totalRecharged) {
        this.totalRecharged = totalRecharged;
    }

    public void setTotalConsumed(int totalConsumed) {
        this.totalConsumed = totalConsumed;
    }

    public void setExpiringAt(String expiringAt) {
        this.expiringAt = expiringAt;
    }

    public void setExpiringCoin(Integer expiringCoin) {
        this.expiringCoin = expiringCoin;
    }
}
