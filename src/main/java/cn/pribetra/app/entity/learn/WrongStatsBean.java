/*
 * Holds four long counters (mastered, pending, today, total), each 0 until set; no relation among
 * them, such as mastered plus pending equalling total, is checked or kept.
 */
package cn.pribetra.app.entity.learn;

public class WrongStatsBean {
    private long mastered;
    private long pending;
    private long today;
    private long total;

    public long getMastered() {
        return this.mastered;
    }

    public long getPending() {
        return this.pending;
    }

    public long getToday() {
        return this.today;
    }

    public long getTotal() {
        return this.total;
    }

    public void setMastered(long mastered) {
        this.mastered = mastered;
    }

    public void setPending(long pending) {
        this.pending = pending;
    }

    public void setToday(long today) {
        this.today = today;
    }

    public void setTotal(long total) {
        this.total = total;
    }
}
