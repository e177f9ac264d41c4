/*
 * Reports the outcome of one makeup attempt: success and needMore flags, a message, answered
 * count, cost and reward, the resulting streak length, the makeup date and a caliber string. The
 * two booleans use is-style getters, so JavaBeans tools see properties named success and needMore.
 * All values default to false, 0 or null until set.
 */
package cn.pribetra.app.entity.learn;

public class MakeupResultBean {
    private int answered;
    private String caliber;
    private int cost;
    private String makeupDate;
    private String msg;
    private boolean needMore;
    private int reward;
    private int streakDays;
    private boolean success;

    public int getAnswered() { return answered; }
    public String getCaliber() { return caliber; }
    public int getCost() { return cost; }
    public String getMakeupDate() { return makeupDate; }
    public String getMsg() { return msg; }
    public int getReward() { return reward; }
    public int getStreakDays() { return streakDays; }
    public boolean isNeedMore() { return needMore; }
    public boolean isSuccess() { return success; }

    public void setAnswered(int answered) { this.answered = answered; }
    public void setCaliber(String caliber) { this.caliber = caliber; }
    public void setCost(int cost) { this.cost = cost; }
    public void setMakeupDate(String makeupDate) { this.makeupDate = makeupDate; }
    public void setMsg(String msg) { this.msg = msg; }
    public void setNeedMore(boolean needMore) { this.needMore = needMore; }
    public void setReward(int reward) { this.reward = reward; }
    public void setStreakDays(int streakDays) { this.streakDays = streakDays; }
    public void setSuccess(boolean success) { this.success = success; }
}
