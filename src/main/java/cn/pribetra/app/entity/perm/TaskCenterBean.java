/*
 * Holds one task-center response: a main task list, three status buckets (earnable, inProgress,
 * done), daily earning figures, streak counters and free-grid maps. allItems flattens the four
 * task lists into one list in a fixed order: tasks, earnable, inProgress, done. It keeps only the
 * first item seen for each task code, so a task that appears both in the main list and in a bucket
 * shows up once. The other members are plain accessors with no checks.
 */
package cn.pribetra.app.entity.perm;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 任务中心数据：{@code tasks} 与 {@code earnable/inProgress/done} 各桶列表，由 {@link #allItems()} 合并。
 */
public class TaskCenterBean {
    /**
     * Gson's alternate name lets a JSON key "list" fill this field when "tasks" is absent.
     */
    @SerializedName(value = "tasks", alternate = "list")
    private List<TaskCenterItemBean> tasks;
    /**
     * Boxed so that a missing cap stays null and can be told apart from a cap of zero, whereas
     * dailyEarned defaults to 0.
     */
    private Integer dailyCap;
    @SerializedName(value = "dailyEarned", alternate = "todayEarned")
    private int dailyEarned;

    private int streakDays;
    private int streakNextReward;
    /**
     * Each grid is an untyped key/value map and is passed through as is.
     */
    private List<Map<String, Object>> freeGrids;

    private List<TaskCenterItemBean> earnable;
    @SerializedName(value = "inProgress", alternate = "doing")
    private List<TaskCenterItemBean> inProgress;
    private List<TaskCenterItemBean> done;

    /** 依次合并 tasks / earnable / inProgress / done，按 {@code taskCode} 去重（无 code 时以名称加序号为键）。 */
    public List<TaskCenterItemBean> allItems() {
        // Always returns a new list, which is empty when all four sources are null. The one shared
        // seen set is what makes duplicate removal work across all four lists. The call order
        // decides which copy survives.
        ArrayList<TaskCenterItemBean> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        addAll(out, seen, tasks);
        addAll(out, seen, earnable);
        addAll(out, seen, inProgress);
        addAll(out, seen, done);
        return out;
    }

    /**
     * Skips null lists and null items. A code-less item gets a key built from its name and the
     * current output size. For example, a nameless item added while out holds 2 entries gets
     * "name:#2". Because out grows after each add, two code-less items with the same name get
     * different keys, and both are kept.
     */
    private static void addAll(ArrayList<TaskCenterItemBean> out, Set<String> seen, List<TaskCenterItemBean> src) {
        if (src == null) {
            return;
        }
        for (TaskCenterItemBean t : src) {
            if (t == null) {
                continue;
            }
            String code = t.getTaskCode();
            if (code == null || code.isEmpty()) {
                code = "name:" + (t.getTaskName() == null ? "" : t.getTaskName()) + "#" + out.size();
            }
            if (seen.contains(code)) {
                continue;
            }
            seen.add(code);
            out.add(t);
        }
    }

    public Integer getDailyCap() {
        return dailyCap;
    }

    public int getDailyEarned() {
        return dailyEarned;
    }

    public List<TaskCenterItemBean> getDone() {
        return done;
    }

    public List<TaskCenterItemBean> getEarnable() {
        return earnable;
    }

    public List<Map<String, Object>> getFreeGrids() {
        return freeGrids;
    }

    public List<TaskCenterItemBean> getInProgress() {
        return inProgress;
    }

    public int getStreakDays() {
        return streakDays;
    }

    public int getStreakNextReward() {
        return streakNextReward;
    }

    public List<TaskCenterItemBean> getTasks() {
        return tasks;
    }

    public void setDailyCap(Integer dailyCap) {
        this.dailyCap = dailyCap;
    }

    public void setDailyEarned(int dailyEarned) {
        this.dailyEarned = dailyEarned;
    }

    public void setDone(List<TaskCenterItemBean> done) {
        this.done = done;
    }

    public void setEarnable(List<TaskCenterItemBean> earnable) {
        this.earnable = earnable;
    }

    public void setFreeGrids(List<Map<String, Object>> freeGrids) {
        this.freeGrids = freeGrids;
    }

    public void setInProgress(List<TaskCenterItemBean> inProgress) {
        this.inProgress = inProgress;
    }

    public void setStreakDays(int streakDays) {
        this.streakDays = streakDays;
    }

    public void setStreakNextReward(int streakNextReward) {
        this.streakNextReward = streakNextReward;
    }

    public void setTasks(List<TaskCenterItemBean> tasks) {
        this.tasks = tasks;
    }
}
