/*
 * Carries the reply to a task reward claim: a success flag, a message, the resulting coin balance
 * and the coins actually credited. Each value is set and read on its own, and the ints default to
 * 0 when unset.
 */
package cn.pribetra.app.entity.learn;

/**
 * 任务领币响应。
 */
public class TaskRewardBean {
    private boolean success;
    private String msg;
    private int balance;
    /** 实际到账币数 */
    private int reward;


    public int getBalance() {
        return balance;
    }

    public String getMsg() {
        return msg;
    }

    public int getReward() {
        return reward;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setReward(int reward) {
        this.reward = reward;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
