/*
 * Carries the outcome of a task reward claim: a success flag, the reward amount, the resulting
 * balance, a message, a period key and three separate markers named repeated, duplicated and
 * issued. isGranted derives whether a reward was actually given from issued and reward alone,
 * without reading success. All other members are plain accessors.
 */
package cn.pribetra.app.entity.perm;

import com.google.gson.annotations.SerializedName;

public class TaskClaimResultBean {
    private boolean success;
    /**
     * Gson fills this from "repeated".
     */
    @SerializedName("repeated")
    private boolean repeated;
    private String taskCode;
    private int reward;
    private int balance;
    /**
     * duplicated and repeated are independent fields; nothing in this class links them or feeds
     * them into isGranted.
     */
    private boolean duplicated;
    private boolean issued;

    /**
     * Either condition is enough. For example, issued false with reward 20 counts as granted, and
     * so does issued true with reward 0.
     */
    public boolean isGranted() {
        return issued || reward > 0;
    }
    private String msg;
    private String periodKey;

    public int getBalance() {
        return balance;
    }

    public String getMsg() {
        return msg;
    }

    public String getPeriodKey() {
        return periodKey;
    }

    public int getReward() {
        return reward;
    }

    public String getTaskCode() {
        return taskCode;
    }

    public boolean isDuplicated() {
        return duplicated;
    }

    public boolean isIssued() {
        return issued;
    }

    public boolean isRepeated() {
        return repeated;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public void setDuplicated(boolean duplicated) {
        this.duplicated = duplicated;
    }

    public void setIssued(boolean issued) {
        this.issued = issued;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setPeriodKey(String periodKey) {
        this.periodKey = periodKey;
    }

    public void setRepeated(boolean repeated) {
        this.repeated = repeated;
    }

    public void setReward(int reward) {
        this.reward = reward;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setTaskCode(String taskCode) {
        this.taskCode = taskCode;
    }
}
