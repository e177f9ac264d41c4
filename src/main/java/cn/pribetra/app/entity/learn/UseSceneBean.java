/*
 * Holds the result of using a scene: quota counters, coin pricing, balance, grant data and
 * messages, all behind plain accessors, plus three derived checks. usableLimit picks the effective
 * limit or falls back to the free limit, isUnlimited combines that limit with remain and granted,
 * and isExhausted builds on both. The derived methods read the live fields, so their answers
 * change as soon as a setter is called, and they need no separate refresh step.
 */
package cn.pribetra.app.entity.learn;

/**
 * 使用场景结果：配额 `used/remain` 或无限。
 */
public class UseSceneBean {
    private boolean ok;
    private String sceneCode;
    private int cost;
    /** 实际扣费来源 */
    private String costSource;
    private String unlockType;
    private int coinCost;
    private String coinCostSource;
    private boolean allowCoinUnlock;
    /**
     * expireDays and vip are boxed, so they can be null, unlike the int and boolean fields, which
     * default to 0 and false.
     */
    private Integer expireDays;
    private int enabled;
    private String grantSource;
    private int used;
    /** 剩余免费次数 */
    private int remain;
    private int vipLimit;
    /**
     * Takes priority in usableLimit whenever it is non-zero, including negative values.
     */
    private int effectiveLimit;
    private int balance;
    private String msg;
    /**
     * When true, isUnlimited returns true whatever the limits and counts are, and so isExhausted
     * returns false.
     */
    private boolean granted;
    private String taskCode;
    private String freePeriod;
    private int freeLimit;
    private Boolean vip;

    /** 余额 */
    public int getBalance() {
        return balance;
    }

    public int getCoinCost() {
        return coinCost;
    }

    public String getCoinCostSource() {
        return coinCostSource;
    }

    /** 本次扣费 */
    public int getCost() {
        return cost;
    }

    public String getCostSource() {
        return costSource;
    }

    public int getEffectiveLimit() {
        return effectiveLimit;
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

    public String getGrantSource() {
        return grantSource;
    }

    /** 提示文案 */
    public String getMsg() {
        return msg;
    }

    public int getRemain() {
        return remain;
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

    public int getUsed() {
        return used;
    }

    public Boolean getVip() {
        return vip;
    }

    public int getVipLimit() {
        return vipLimit;
    }

    public boolean isAllowCoinUnlock() {
        return allowCoinUnlock;
    }

    /** 是否已耗尽（仅非无限场景有效） */
    public boolean isExhausted() {
        // Example: usableLimit 3, remain 0, not granted: used 3 gives false and used 4 gives true,
        // because the test is strictly greater than. In any unlimited case the result is false
        // whatever used is.
        return !isUnlimited() && used > usableLimit();
    }

    public boolean isGranted() {
        return granted;
    }

    public boolean isOk() {
        return ok;
    }

    /** 是否无限：额度<0、remain<0 或已授予 */
    public boolean isUnlimited() {
        // Example: effectiveLimit 0 and freeLimit -1 give usableLimit -1, so the scene is
        // unlimited. With both limits 0, remain 0 and granted false, it is not unlimited, and
        // isExhausted turns true once used reaches 1.
        return usableLimit() < 0 || remain < 0 || granted;
    }

    public void setAllowCoinUnlock(boolean allowCoinUnlock) {
        this.allowCoinUnlock = allowCoinUnlock;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public void setCoinCost(int coinCost) {
        this.coinCost = coinCost;
    }

    public void setCoinCostSource(String coinCostSource) {
        this.coinCostSource = coinCostSource;
    }

    public void setCost(int cost) {
        this.cost = cost;
    }

    public void setCostSource(String costSource) {
        this.costSource = costSource;
    }

    public void setEffectiveLimit(int effectiveLimit) {
        this.effectiveLimit = effectiveLimit;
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

    public void setGrantSource(String grantSource) {
        this.grantSource = grantSource;
    }

    public void setGranted(boolean granted) {
        this.granted = granted;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public void setRemain(int remain) {
        this.remain = remain;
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

    public void setUsed(int used) {
        this.used = used;
    }

    public void setVip(Boolean vip) {
        this.vip = vip;
    }

    public void setVipLimit(int vipLimit) {
        this.vipLimit = vipLimit;
    }

    /**
     * 可用额度：优先 effectiveLimit，为 0 时回退 freeLimit。
     */
    public int usableLimit() {
        // Zero is the only value that triggers the fallback: effectiveLimit 5 returns 5,
        // effectiveLimit 0 with freeLimit 2 returns 2, and effectiveLimit -1 returns -1, which
        // isUnlimited treats as unlimited.
        return effectiveLimit != 0 ? effectiveLimit : freeLimit;
    }
}
