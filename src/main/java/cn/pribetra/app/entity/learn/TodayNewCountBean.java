/*
 * Holds today's count of newly learned questions together with a free daily limit and a remaining
 * figure. remain is stored as given and is not computed from the other two values, so the three
 * can disagree if they are set that way.
 */
package cn.pribetra.app.entity.learn;

/**
 * 今日已学新题数。
 */
public class TodayNewCountBean {

    private int todayNewCount;
    private int freeDailyLimit;
    private int remain;

    public int getFreeDailyLimit() {
        return freeDailyLimit;
    }

    public int getRemain() {
        return remain;
    }

    public int getTodayNewCount() {
        return todayNewCount;
    }

    public void setFreeDailyLimit(int freeDailyLimit) {
        this.freeDailyLimit = freeDailyLimit;
    }

    public void setRemain(int remain) {
        this.remain = remain;
    }

    public void setTodayNewCount(int todayNewCount) {
        this.todayNewCount = todayNewCount;
    }
}
