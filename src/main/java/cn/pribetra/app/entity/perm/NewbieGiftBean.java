/*
 * Holds the state of a newbie gift: nullable pending and granted flags and an amount. shouldPopup
 * combines them into one decision.
 */
package cn.pribetra.app.entity.perm;

public class NewbieGiftBean {
    private Boolean pending;
    private Boolean granted;
    private Integer amount;

    public Boolean getPending() { return pending; }
    public Boolean getGranted() { return granted; }
    public Integer getAmount() { return amount; }

    public void setPending(Boolean pending) { this.pending = pending; }
    public void setGranted(Boolean granted) { this.granted = granted; }
    public void setAmount(Integer amount) { this.amount = amount; }

    /**
     * Returns true only when pending is TRUE and amount is above 0. A null flag or amount gives
     * false, so pending with amount 0 does not pop up.
     */
    public boolean shouldPopup() {
        return pending != null && pending && amount != null && amount > 0;
    }
}
