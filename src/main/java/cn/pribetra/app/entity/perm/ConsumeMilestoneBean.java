/*
 * Carries consumption statistics (total quantity, kinds, monthly quantity and total coins)
 * together with a list of milestones. Each milestone has a code, name, target value, coin reward
 * and a granted flag. The class is a plain data holder whose accessors read and write fields
 * directly. The numeric fields default to 0 and milestones stays null until set.
 */
package cn.pribetra.app.entity.perm;

import java.util.List;

public class ConsumeMilestoneBean {

    private int totalQty;
    private int kinds;
    private int monthQty;
    private int totalCoin;
    private List<Milestone> milestones;

    public int getTotalQty() { return totalQty; }
    public int getKinds() { return kinds; }
    public int getMonthQty() { return monthQty; }
    public int getTotalCoin() { return totalCoin; }
    /**
     * Returns the stored list as-is, so it is null when the source had no milestones.
     */
    public List<Milestone> getMilestones() { return milestones; }

    public void setTotalQty(int totalQty) { this.totalQty = totalQty; }
    public void setKinds(int kinds) { this.kinds = kinds; }
    public void setMonthQty(int monthQty) { this.monthQty = monthQty; }
    public void setTotalCoin(int totalCoin) { this.totalCoin = totalCoin; }
    public void setMilestones(List<Milestone> milestones) { this.milestones = milestones; }

    /**
     * Each milestone is independent. granted defaults to false and targetValue to 0 until set.
     */
    public static class Milestone {
        private String code;
        private String name;
        private int targetValue;
        private int rewardCoin;
        private boolean granted;

        public String getCode() { return code; }
        public String getName() { return name; }
        public int getTargetValue() { return targetValue; }
        public int getRewardCoin() { return rewardCoin; }
        public boolean isGranted() { return granted; }

        public void setCode(String code) { this.code = code; }
        public void setName(String name) { this.name = name; }
        public void setTargetValue(int targetValue) { this.targetValue = targetValue; }
        public void setRewardCoin(int rewardCoin) { this.rewardCoin = rewardCoin; }
        public void setGranted(boolean granted) { this.granted = granted; }
    }
}
