/*
 * Outcome of a sign-in call: a success flag, a message and an integer reward, with getters and
 * setters and no logic; success defaults to false and reward to 0.
 */
package cn.pribetra.app.entity.learn;

public class SignResultBean {
    private String msg;
    private int reward;
    private boolean success;

    public String getMsg() {
        return msg;
    }

    public int getReward() {
        return reward;
    }

    public boolean isSuccess() {
        return success;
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
