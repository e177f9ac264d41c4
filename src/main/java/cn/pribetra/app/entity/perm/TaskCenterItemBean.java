/*
 * Models one task-center entry whose fields may arrive under camelCase or snake_case keys, with
 * name, title, total and progress as further aliases. Each getter merges these aliases. String
 * getters take the first non-blank value. Int getters take the primitive field when it is
 * non-zero, or positive for some fields, and otherwise fall back to the boxed alternatives.
 * canClaim, progressPercent and groupKey build on those getters to work out whether a task can be
 * claimed, a 0–100 percentage and a tab key. Setters write only the camelCase fields.
 */
package cn.pribetra.app.entity.perm;

import android.util.Log;

import cn.pribetra.app.uilts.LogUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 任务中心列表项。
 */
public class TaskCenterItemBean {
    /**
     * canClaim treats status 2 as claimable and isFinished treats status 3 as finished; the other
     * two values are not tested by name here.
     */
    public static final int STATUS_TODO = 0;
    public static final int STATUS_DOING = 1;
    public static final int STATUS_CLAIMABLE = 2;
    public static final int STATUS_DONE = 3;

    private String taskCode;
    private String taskName;
    private String task_name;
    private String taskType;
    private String task_type;
    private String category;
    private String dirCode;
    private String group;
    private String group_code;
    private String description;
    private int rewardCoin;
    private Integer reward_coin;
    private Integer reward;
    /** @see #STATUS_TODO */
    private int status;
    private Integer task_status;
    private Integer progress;
    /** 最后一次完成/领取时间 */
    private String lastDoneAt;
    private String lastDoneTime;
    private int curValue;
    private int targetValue;
    private Integer cur_value;
    private Integer target_value;
    private int dailyLimit;
    private Integer daily_limit;
    private int limitCount;
    private String limitPer;
    /** limit_per 为 day 或为空时作为每日上限 */
    private Integer limit_count;
    private String limit_per;
    private int todayCount;
    private Integer today_count;
    /** target_value 缺失时作为目标值 */
    private Integer total;
    private String bizEvent;
    private String biz_event;
    private String expireAt;
    private String expire_at;
    private String prereqJson;
    private String prereq_json;
    private boolean done;
    private boolean claimed;
    private String freeListCode;
    private String freeListName;
    /** 进度是否已满足（可领取前置） */
    private boolean progressDone;
    /** 后端可领取标志（优先于本地推导） */
    private Boolean claimable;
    private String chip;
    private String name;
    private String title;
    private String why;

    /**
     * Returns the first argument that is non-null and not blank after trimming, untrimmed as it
     * was given, or null when both are blank. For example, first("  ", "abc") gives "abc".
     */
    private static String first(String a, String b) {
        if (a != null && !a.trim().isEmpty()) {
            return a;
        }
        if (b != null && !b.trim().isEmpty()) {
            return b;
        }
        return null;
    }

    /**
     * Checks a and b as a pair, then c, then d; first(x, null) reuses the two-argument test for a
     * single value.
     */
    private static String first(String a, String b, String c, String d) {
        String x = first(a, b);
        if (x != null) {
            return x;
        }
        x = first(c, null);
        if (x != null) {
            return x;
        }
        return first(d, null);
    }

    /**
     * Maps a raw label onto one of four tab keys, ignoring case and surrounding whitespace. For
     * example, " Sign" gives "daily" and "EXAM" gives "behavior". Null, blank or unknown labels
     * give null so that callers can try their next source.
     */
    public static String normalizeKey(String raw) {
        if (raw == null) {
            return null;
        }
        String k = raw.trim().toLowerCase(Locale.ROOT);
        if (k.isEmpty()) {
            return null;
        }
        if ("newbie".equals(k)) {
            return "newbie";
        }
        if ("daily".equals(k) || "sign".equals(k)) {
            return "daily";
        }
        if ("behavior".equals(k) || "exam".equals(k) || "invite".equals(k)) {
            return "behavior";
        }
        if ("other".equals(k)) {
            return "other";
        }
        return null;
    }

    /**
     * 是否可领取。
     * <p>已完成时不可领取；否则优先取后端 {@code claimable}，再依次看状态、进度标志、目标进度与每日次数。</p>
     */
    public boolean canClaim() {
        // A finished task returns false before the backend flag is read, so claimable=true has no
        // effect once done or claimed is set.
        if (isFinished()) {
            return false;
        }
        // A non-null backend flag decides the result even when it is false, and none of the local
        // checks below run.
        if (claimable != null) {
            return claimable;
        }
        if (status == STATUS_CLAIMABLE) {
            return true;
        }
        if (progressDone) {
            return true;
        }
        // With target 5 and current 5 the task is claimable; a target of 0 skips this check
        // entirely.
        if (getTargetValue() > 0 && getCurValue() >= getTargetValue()) {
            return true;
        }
        // Last fallback on daily counts: with limit 3 and today count 3 the result is true, while
        // a limit of 0 always gives false.
        return getDailyLimit() > 0 && getTodayCount() >= getDailyLimit();
    }

    public String getBizEvent() {
        String v = first(bizEvent, biz_event);
        // When both aliases are blank, the camelCase value is returned as it stands, so a
        // whitespace-only value comes back unchanged instead of as null; the other alias getters
        // behave the same way.
        return v != null ? v : bizEvent;
    }

    public String getCategory() {
        return category;
    }

    public String getChip() {
        // Never null: the value is trimmed and is empty when absent, as in getDirCode,
        // getFreeListCode and getWhy.
        return chip == null ? "" : chip.trim();
    }

    public int getCurValue() {
        // A value of 0 is treated as unset, so a real current value of 0 falls through to
        // cur_value, then to progress, then to 0.
        if (curValue != 0) {
            return curValue;
        }
        return cur_value != null ? cur_value : (progress != null ? progress : 0);
    }

    public int getDailyLimit() {
        // Resolution order is dailyLimit, then a non-zero daily_limit, then the limit count when
        // the period is missing, blank or "day". For example, a limit count of 5 with limit_per
        // "week" gives 0, while with "Day" it gives 5.
        if (dailyLimit != 0) {
            return dailyLimit;
        }
        if (daily_limit != null && daily_limit != 0) {
            return daily_limit;
        }
        String per = first(limitPer, limit_per);
        int lc = getLimitCount();
        if (lc > 0 && (per == null || "day".equalsIgnoreCase(per.trim()))) {
            return lc;
        }
        return 0;
    }

    public String getDescription() {
        return description;
    }

    public String getDirCode() {
        return dirCode == null ? "" : dirCode.trim();
    }

    public String getExpireAt() {
        String v = first(expireAt, expire_at);
        return v != null ? v : expireAt;
    }

    public String getFreeListCode() {
        return freeListCode == null ? "" : freeListCode.trim();
    }

    public String getFreeListName() {
        return freeListName;
    }

    public String getGroup() {
        String v = first(group, group_code);
        return v != null ? v : group;
    }

    public String getLastDoneAt() {
        return lastDoneAt == null ? "" : lastDoneAt;
    }

    public String getLastDoneTime() {
        return lastDoneTime == null ? "" : lastDoneTime;
    }

    public int getLimitCount() {
        // limitCount is used only when positive; the boxed limit_count is returned unchecked, so
        // it may be zero or negative.
        if (limitCount > 0) {
            return limitCount;
        }
        return limit_count != null ? limit_count : 0;
    }

    public String getLimitPer() {
        String v = first(limitPer, limit_per);
        return v != null ? v : limitPer;
    }

    public String getPrereqJson() {
        String v = first(prereqJson, prereq_json);
        return v != null ? v : prereqJson;
    }

    public int getRewardCoin() {
        // rewardCoin and reward_coin must be positive to be used, but the final fallback reward is
        // not checked. For example, 0, 0 and 10 resolve to 10.
        if (rewardCoin > 0) {
            return rewardCoin;
        }
        return reward_coin != null && reward_coin > 0 ? reward_coin : (reward != null ? reward : 0);
    }

    public int getStatus() {
        // Status 0 cannot be told apart from an unset status, so task_status is consulted in that
        // case.
        if (status != 0) {
            return status;
        }
        return task_status != null ? task_status : 0;
    }

    public int getTargetValue() {
        if (targetValue != 0) {
            return targetValue;
        }
        // total is used only when target_value is null.
        return target_value != null ? target_value : (total != null ? total : 0);
    }

    public String getTaskCode() {
        return taskCode;
    }

    public String getTaskName() {
        // Name candidates are taskName, task_name, name, then title; the first non-blank one wins.
        String v = first(taskName, task_name, name, title);
        return v != null ? v : taskName;
    }

    public String getTaskType() {
        String v = first(taskType, task_type);
        return v != null ? v : taskType;
    }

    public int getTodayCount() {
        if (todayCount != 0) {
            return todayCount;
        }
        return today_count != null ? today_count : 0;
    }

    public String getWhy() {
        return why == null ? "" : why.trim();
    }

    /** taskType（缺失时用 category）去空白后的小写形式。 */
    public String groupCode() {
        // Unlike groupKey, this does no mapping. A taskType of " Daily " gives "daily". category
        // is used when both type aliases are blank, and the result is "" when nothing is set.
        String tt = getTaskType();
        if (tt == null || tt.trim().isEmpty()) {
            tt = category;
        }
        return tt == null ? "" : tt.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * 任务列表 Tab 分组键。
     * <p>优先级：{@code group} → {@code task_type} → {@code category}；
     * 三者均无法映射时归入 {@code other}。</p>
     */
    public String groupKey() {
        // Each source is normalized in turn. For example, with group "vip" and task_type "sign",
        // the unmapped group falls through and "daily" is returned.
        String k = normalizeKey(getGroup());
        if (k != null) {
            return k;
        }
        k = normalizeKey(getTaskType());
        if (k != null) {
            return k;
        }
        k = normalizeKey(getCategory());
        if (k != null) {
            return k;
        }
        // Any Throwable thrown by the log call goes to LogUtils.logIgnored, so "other" is still
        // returned.
        try {
            Log.i("TaskCenter", "group_unknown code=" + getTaskCode()
                    + " taskType=" + getTaskType() + " category=" + getCategory()
                    + " group=" + getGroup() + " → other");
        } catch (Throwable e) {
            LogUtils.logIgnored(e);
        }
        return "other";
    }

    public boolean isClaimed() {
        return claimed;
    }

    public boolean isDone() {
        return done;
    }

    public boolean isExpired() {
        // A null or blank expiry means the task never counts as expired.
        if (expireAt == null || expireAt.trim().isEmpty()) {
            return false;
        }
        try {
            Date d = null;
            try {
                // The full timestamp is tried first; a ParseException leaves d null so that the
                // date-only pattern runs next.
                d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(expireAt.trim());
            } catch (ParseException ignored) {
                // 不含时间部分时按日期格式再解析
            }
            if (d == null) {
                // A date-only value parses to midnight at the start of that day in the default
                // time zone, so the task counts as expired from the start of that day.
                d = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(expireAt.trim());
            }
            return d != null && d.getTime() < System.currentTimeMillis();
        } catch (Exception ignored) {
            return false;
        }
    }

    /** 已完成、已领取或状态为 {@link #STATUS_DONE} */
    public boolean isFinished() {
        return done || claimed || status == STATUS_DONE;
    }

    public boolean isProgressDone() {
        return progressDone;
    }

    public int progressPercent() {
        // The goal is the target value when it is positive, otherwise the daily limit; the current
        // value is taken from the matching counter.
        int g = getTargetValue() > 0 ? getTargetValue() : getDailyLimit();
        if (g <= 0) {
            return 0;
        }
        int cur = getTargetValue() > 0 ? getCurValue() : getTodayCount();
        // The multiplication is done in long so cur*100 cannot overflow before the division. For
        // example, 3 of 4 gives 300/4 = 75, and 9 of 4 gives 225, which is clamped to 100.
        int p = (int) (((long) cur * 100L) / g);
        if (p < 0) {
            return 0;
        }
        return p > 100 ? 100 : p;
    }

    public void setBizEvent(String bizEvent) {
        this.bizEvent = bizEvent;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setClaimed(boolean claimed) {
        this.claimed = claimed;
    }

    public void setCurValue(int curValue) {
        this.curValue = curValue;
    }

    public void setDailyLimit(int dailyLimit) {
        this.dailyLimit = dailyLimit;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDirCode(String dirCode) {
        this.dirCode = dirCode;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public void setExpireAt(String expireAt) {
        this.expireAt = expireAt;
    }

    public void setFreeListCode(String freeListCode) {
        this.freeListCode = freeListCode;
    }

    public void setFreeListName(String freeListName) {
        this.freeListName = freeListName;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setLastDoneAt(String lastDoneAt) {
        this.lastDoneAt = lastDoneAt;
    }

    public void setLastDoneTime(String lastDoneTime) {
        this.lastDoneTime = lastDoneTime;
    }

    public void setLimitCount(int limitCount) {
        this.limitCount = limitCount;
    }

    public void setLimitPer(String limitPer) {
        this.limitPer = limitPer;
    }

    public void setPrereqJson(String prereqJson) {
        this.prereqJson = prereqJson;
    }

    public void setProgressDone(boolean progressDone) {
        this.progressDone = progressDone;
    }

    public void setRewardCoin(int rewardCoin) {
        this.rewardCoin = rewardCoin;
    }

    public void setStatus(int status) {
        this.status = status;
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

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public void setTodayCount(int todayCount) {
        this.todayCount = todayCount;
    }
}
