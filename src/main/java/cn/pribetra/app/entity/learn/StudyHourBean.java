/*
 * Stores study-time counters as doubles and hands them out as ints: second totals are divided by
 * 60 and rounded to minutes, and counts are rounded as they are. There are no setters, so the
 * values only arrive from outside the class.
 */
package cn.pribetra.app.entity.learn;

/**
 * 学习工坊 · 学时统计。
 * <p>
 * 各字段用 {@code double} 接收、展示用四舍五入取整。
 */
public class StudyHourBean {

    /** 累计总学时（秒） */
    private double totalSeconds;
    /** 学习记录行数 */
    private double recordCount;
    /** 今日学时（秒） */
    private double todaySeconds;
    /** 可认证学时（条数） */
    private double certifiableCount;

    /** 累计总学时（分钟） */
    public int getTotalMinutes() {
        // Example: 89 s gives 1.48 and rounds to 1, while 150 s gives 2.5 and rounds to 3, because
        // Math.round rounds halves up.
        return (int) Math.round(totalSeconds / 60d);
    }

    /** 累计总学时（秒，保留精度） */
    public double getTotalSeconds() {
        return totalSeconds;
    }

    public int getRecordCount() {
        return (int) Math.round(recordCount);
    }

    /** 今日学时（分钟） */
    public int getTodayMinutes() {
        return (int) Math.round(todaySeconds / 60d);
    }

    public int getCertifiableCount() {
        return (int) Math.round(certifiableCount);
    }
}
