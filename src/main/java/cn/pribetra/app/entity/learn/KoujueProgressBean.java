/*
 * Holds three progress counts (mastered, owned and total) as plain ints that default to 0 and are
 * not checked against one another.
 */
package cn.pribetra.app.entity.learn;

public class KoujueProgressBean {
    private int mastered;
    private int owned;
    private int total;

    public int getMastered() { return mastered; }
    public int getOwned() { return owned; }
    public int getTotal() { return total; }

    public void setMastered(int mastered) { this.mastered = mastered; }
    public void setOwned(int owned) { this.owned = owned; }
    public void setTotal(int total) { this.total = total; }
}
