/*
 * Snapshot of the sign-in rules: top-level streak and reward fields, a ladder of per-day reward
 * items, and makeup data for missed days, with nested classes Item, MakeupData and StreakData. All
 * values are stored as given. Nothing here derives nextReward or nextDayIndex from the ladder, or
 * checks continuousDays against cycleDays.
 */
package cn.pribetra.app.entity.learn;

import java.util.List;

public class SigninRuleBean {

    // ===== 顶层 =====
    private int continuousDays; // 连续签到天数
    /**
     * No check keeps continuousDays within cycleDays; both are plain ints that default to 0.
     */
    private int cycleDays;      // 周期天数
    private String evidence;    // 提示/证据文本
    /**
     * Null until set. Items stay in the order the list holds them, since nothing sorts them by
     * dayIndex.
     */
    private List<Item> ladder;
    private MakeupData makeup;  // 补签相关
    /**
     * nextDayIndex and nextReward are stored beside the ladder and never recomputed from it, so
     * they can differ from the item flagged isNext.
     */
    private int nextDayIndex;   // 代表第几天可得
    private int nextReward;     // 下一档可得金币
    private String source;      // 数据来源标记
    /**
     * false on a freshly built object until the setter runs.
     */
    private boolean todaySigned;// 今日是否已签

    // ===== Getter / Setter =====
    public int getContinuousDays() { return continuousDays; }
    /**
     * The get and set pairs below follow the bean pattern, with isTodaySigned using the boolean
     * isX form.
     */
    public void setContinuousDays(int continuousDays) { this.continuousDays = continuousDays; }

    public int getCycleDays() { return cycleDays; }
    public void setCycleDays(int cycleDays) { this.cycleDays = cycleDays; }

    public String getEvidence() { return evidence; }
    public void setEvidence(String evidence) { this.evidence = evidence; }

    public List<Item> getLadder() { return ladder; }
    public void setLadder(List<Item> ladder) { this.ladder = ladder; }

    public MakeupData getMakeup() { return makeup; }
    public void setMakeup(MakeupData makeup) { this.makeup = makeup; }

    public int getNextDayIndex() { return nextDayIndex; }
    public void setNextDayIndex(int nextDayIndex) { this.nextDayIndex = nextDayIndex; }

    public int getNextReward() { return nextReward; }
    public void setNextReward(int nextReward) { this.nextReward = nextReward; }

    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }

    public boolean isTodaySigned() { return todaySigned; }
    public void setTodaySigned(boolean todaySigned) { this.todaySigned = todaySigned; }


    // ===== ladder 项 =====
    public static class Item {
        private int dayIndex;  // 第几天
        /**
         * An int flag, unlike the boolean isNext and reached beside it, so callers compare it to a
         * number.
         */
        private int isExtra;   // 是否额外赠送
        /**
         * The field is named isNext but its accessors are isNext() and setNext(), the bean form of
         * a boolean property called next. Tools that map by accessor may see the key as next,
         * while tools that map by field see isNext.
         */
        private boolean isNext;// 是否是下一个目标
        private boolean reached;// 是否已达到
        private int rewardCoin;// 本档奖励金币

        public int getDayIndex() { return dayIndex; }
        public void setDayIndex(int dayIndex) { this.dayIndex = dayIndex; }

        public int getIsExtra() { return isExtra; }
        public void setIsExtra(int isExtra) { this.isExtra = isExtra; }

        public boolean isNext() { return isNext; }
        /**
         * The parameter is named next, so the assignment needs no this prefix to reach the isNext
         * field.
         */
        public void setNext(boolean next) { isNext = next; }

        public boolean isReached() { return reached; }
        public void setReached(boolean reached) { this.reached = reached; }

        public int getRewardCoin() { return rewardCoin; }
        public void setRewardCoin(int rewardCoin) { this.rewardCoin = rewardCoin; }
    }

    // ===== makeup 补签 =====
    public static class MakeupData {
        private int answeredToday;// 今日作答量
        /**
         * Stored, not derived from cost, windowDays or madeUpToday; its getter is isCanMakeup,
         * following the boolean getter form.
         */
        private boolean canMakeup; // 是否允许补签
        private int cost;          // 补签花费
        private int madeUpToday;   // 今日补签次数
        /**
         * Unparsed text; no date handling or window check against windowDays happens here.
         */
        private String missedDate; // 漏签日期
        private String why;        // 原因
        private int windowDays;    // 补签窗口天数

        public int getAnsweredToday() { return answeredToday; }
        public void setAnsweredToday(int answeredToday) { this.answeredToday = answeredToday; }

        public boolean isCanMakeup() { return canMakeup; }
        public void setCanMakeup(boolean canMakeup) { this.canMakeup = canMakeup; }

        public int getCost() { return cost; }
        public void setCost(int cost) { this.cost = cost; }

        public int getMadeUpToday() { return madeUpToday; }
        public void setMadeUpToday(int madeUpToday) { this.madeUpToday = madeUpToday; }

        public String getMissedDate() { return missedDate; }
        public void setMissedDate(String missedDate) { this.missedDate = missedDate; }

        public String getWhy() { return why; }
        public void setWhy(String why) { this.why = why; }

        public int getWindowDays() { return windowDays; }
        public void setWindowDays(int windowDays) { this.windowDays = windowDays; }
    }

    // ===== streak 累计答题奖励 =====
    public static class StreakData {
        /**
         * A streak block with its own evidence, source and reached fields, independent of the
         * top-level fields and ladder items that share those names.
         */
        private int cycleProgress;  // 周期进度
        private int days;           // 连答天数
        private String evidence;    // 提示文本
        /**
         * Stored, not computed from days and target. For example, days 5 with target 7 still
         * returns whatever value was set.
         */
        private boolean reached;    // 是否达标
        private int reward;         // 奖励
        private String source;      // 数据来源
        private int target;         // 目标天数

        public int getCycleProgress() { return cycleProgress; }
        public void setCycleProgress(int cycleProgress) { this.cycleProgress = cycleProgress; }

        public int getDays() { return days; }
        public void setDays(int days) { this.days = days; }

        public String getEvidence() { return evidence; }
        public void setEvidence(String evidence) { this.evidence = evidence; }

        public boolean isReached() { return reached; }
        public void setReached(boolean reached) { this.reached = reached; }

        public int getReward() { return reward; }
        public void setReward(int reward) { this.reward = reward; }

        public String getSource() { return source; }
        public void setSource(String source) { this.source = source; }

        public int getTarget() { return target; }
        public void setTarget(int target) { this.target = target; }
    }
}
