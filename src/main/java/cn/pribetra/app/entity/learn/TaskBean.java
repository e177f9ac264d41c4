/*
 * Describes one task, daily or one-time, by its category, name, code and business event, together
 * with its target, reward, daily limit, today's count, current progress and two completion flags.
 * Every field has a plain getter and setter, and no method derives one value from another, so
 * whatever fills the bean must keep them consistent.
 */
package cn.pribetra.app.entity.learn;

/**
 * 任务（每日 / 一次性）。
 */
public class TaskBean {
    /** 任务类别 */
    private String category;
    private String taskName;
    private String taskCode;
    /**
     * bizEvent is a free-form string; nothing in this class checks it against taskCode or
     * category.
     */
    private String bizEvent;
    /** 目标进度值 */
    private int targetValue;
    /** 奖励币数 */
    private int rewardCoin;
    /** 每日上限（每日任务用） */
    private int dailyLimit;
    /** 今日次数（每日任务用） */
    private int todayCount;
    /** 当前进度 */
    private int curValue;
    /** 进度是否已达成 */
    private boolean progressDone;
    /** 是否已完成 */
    private boolean done;

    public String getBizEvent() {
        return bizEvent;
    }

    public String getCategory() {
        return category;
    }

    public int getCurValue() {
        return curValue;
    }

    public int getDailyLimit() {
        return dailyLimit;
    }

    public int getRewardCoin() {
        return rewardCoin;
    }

    public int getTargetValue() {
        return targetValue;
    }

    public boolean isProgressDone() {
        return progressDone;
    }

    public String getTaskCode() {
        return taskCode;
    }

    public String getTaskName() {
        return taskName;
    }

    public int getTodayCount() {
        return todayCount;
    }

    public boolean isDone() {
        return done;
    }


    public void setBizEvent(String bizEvent) {
        this.bizEvent = bizEvent;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCurValue(int curValue) {
        this.curValue = curValue;
    }

    public void setDailyLimit(int dailyLimit) {
        this.dailyLimit = dailyLimit;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public void setProgressDone(boolean progressDone) {
        this.progressDone = progressDone;
    }

    public void setRewardCoin(int rewardCoin) {
        this.rewardCoin = rewardCoin;
    }

    public void setTargetValue(int targetValue) {
        this.targetValue = targetValue;
    }

    public void setTaskCode(String taskCode) {
        this.taskCode = taskCode;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public void setTodayCount(int todayCount) {
        this.todayCount = todayCount;
    }
}
