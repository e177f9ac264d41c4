/*
 * Summarizes a coin wallet: the balance, expiring and permanent amounts, coin batches and recent
 * ledger entries. Several getters fall back to alternate fields. getLots prefers lots over
 * batches, and the coin getters prefer the *Coin fields over the older names.
 */
package cn.pribetra.app.entity.perm;

import java.util.List;

public class CoinWalletBean {
    /**
     * This is a primitive int, so a wallet without a balance reads as 0.
     */
    private int balance;
    private Integer expiring;
    private String expiringAt;
    private List<CoinLotBean> lots;
    private List<CoinLotBean> batches;
    /**
     * lotsTotal has no accessor.
     */
    private Integer lotsTotal;
    private Integer permanent;
    private Integer permanentCoin;
    private Integer expiringCoin;
    private Integer taskCoin;
    private List<CoinLedgerItemBean> recent;

    public int getBalance() {
        return balance;
    }

    public Integer getExpiring() {
        return expiring;
    }

    public String getExpiringAt() {
        return expiringAt;
    }

    public Integer getExpiringCoin() {
        // A null expiringCoin yields expiring, which can also be null.
        return expiringCoin == null ? expiring : expiringCoin;
    }

    public List<CoinLotBean> getLots() {
        // An empty lots list is treated like a missing one, so a response carrying only batches
        // still yields its lots.
        if (lots != null && !lots.isEmpty()) {
            return lots;
        }
        return batches;
    }

    public Integer getPermanent() {
        return permanent;
    }

    public Integer getPermanentCoin() {
        // This mirrors getExpiringCoin: permanentCoin wins when set, otherwise permanent, possibly
        // null.
        return permanentCoin == null ? permanent : permanentCoin;
    }

    public List<CoinLedgerItemBean> getRecent() {
        return recent;
    }

    public Integer getTaskCoin() {
        return taskCoin;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public void setExpiringAt(String expiringAt) {
        this.expiringAt = expiringAt;
    }

    public void setExpiringCoin(Integer expiringCoin) {
        this.expiringCoin = expiringCoin;
    }

    public void setLots(List<CoinLotBean> lots) {
        this.lots = lots;
    }

    public void setPermanentCoin(Integer permanentCoin) {
        this.permanentCoin = permanentCoin;
    }

    public void setRecent(List<CoinLedgerItemBean> recent) {
        this.recent = recent;
    }

    public void setTaskCoin(Integer taskCoin) {
        this.taskCoin = taskCoin;
    }
}
