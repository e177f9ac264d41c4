/*
 * Quota settings for one scene: a coin cost, an enabled flag, free and member limits, an optional
 * expiry in days and several codes. Values are stored through plain getters and setters, and this
 * class applies no limit logic.
 */
package cn.pribetra.app.entity.learn;

public class SceneQuotaBean {
    /**
     * Primitive ints default to 0 when not set. enabled is an int, not a boolean, and no helper
     * converts it.
     */
    private int coinCost, enabled, freeLimit, vipLimit;
    /**
     * The only boxed field, so it can be null, which stays distinct from an expiry of 0.
     */
    private Integer expireDays;
    /**
     * freePeriod, unlockType and the codes are free text; no parsing or validation happens here.
     */
    private String freePeriod, sceneCode, taskCode, unlockType;

    public int getCoinCost() {
        return coinCost;
    }

    public int getEnabled() {
        return enabled;
    }

    public Integer getExpireDays() {
        return expireDays;
    }

    public int getFreeLimit() {
        return freeLimit;
    }

    public String getFreePeriod() {
        return freePeriod;
    }

    public String getSceneCode() {
        return sceneCode;
    }

    public String getTaskCode() {
        return taskCode;
    }

    public String getUnlockType() {
        return unlockType;
    }

    public int getVipLimit() {
        return vipLimit;
    }

    public void setCoinCost(int coinCost) {
        this.coinCost = coinCost;
    }

    public void setEnabled(int enabled) {
        this.enabled = enabled;
    }

    public void setExpireDays(Integer expireDays) {
        this.expireDays = expireDays;
    }

    public void setFreeLimit(int freeLimit) {
        this.freeLimit = freeLimit;
    }

    public void setFreePeriod(String freePeriod) {
        this.freePeriod = freePeriod;
    }

    public void setSceneCode(String sceneCode) {
        this.sceneCode = sceneCode;
    }

    public void setTaskCode(String taskCode) {
        this.taskCode = taskCode;
    }

    public void setUnlockType(String unlockType) {
        this.unlockType = unlockType;
    }

    public void setVipLimit(int vipLimit) {
        this.vipLimit = vipLimit;
    }
}
