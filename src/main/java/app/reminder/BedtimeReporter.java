/*
 * saveReportStats records each day's question totals under today's date. scheduleReport arms or
 * cancels a broadcast alarm at the configured report time, using its own action and request code.
 * showDailyReport adds the user's streak to the saved counts and posts the summary. Any failure in
 * these steps is logged and otherwise swallowed.
 */
package app.reminder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.learn.BedtimeActivity;
import cn.pribetra.app.uilts.AppConfig;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.uilts.StreakUtils;

/**
 * 睡前模式"次日早报"——推送昨日做题汇总。
 * <p>
 * 跟 BedtimeNotifier 互补：
 * <ul>
 *   <li>BedtimeNotifier 在用户设定的"提醒时间"推选题提醒</li>
 *   <li>本类在用户设定的"早报时间"推昨日做题汇总</li>
 * </ul>
 * <p>
 * 昨日统计保存在 bedtime_last_*，仅当最近一次数据是昨天时才发通知。
 */
public final class BedtimeReporter {

    private static final String CHANNEL_ID = "bedtime_report_channel";
    private static final int NOTIFY_ID = 6104;
    private static final String ACTION_REPORT = "com.example.app.action.BEDTIME_REPORT";
    private static final int REPORT_REQ_CODE = 20261010;   // 独立 requestCode，和 reminder 区分

    /**
     * 落盘已做题 / 已对统计。
     * <p>
     * 每次落盘带今天日期。
     */
    public static void saveReportStats(Context ctx, int total, int right) {
        try {
            AppPreferences p = AppPreferences.getInstance();
            String today = StreakUtils.today();
            // Each save overwrites the previous one, so only the latest stats of a day survive.
            // Negative counts are clamped to zero, so -3 is stored as 0.
            p.putString("bedtime_last_date", today);
            p.putInt("bedtime_last_total", Math.max(0, total));
            p.putInt("bedtime_last_right", Math.max(0, right));
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    /**
     * 按设置的"早报时间"在系统 AlarmManager 挂闹钟；早报关闭时取消。
     */
    public static void scheduleReport(Context ctx) {
        // A null context does nothing. When the report is disabled, the cancel uses the same
        // action and code as the alarm armed below, so it matches.
        if (ctx == null) return;
        if (!AppConfig.isBedtimeReportEnabled()) {
            AlarmScheduler.cancelAlarm(ctx, ACTION_REPORT, REPORT_REQ_CODE);
            return;
        }
        AlarmScheduler.scheduleAlarmAt(ctx, AppConfig.getBedtimeReportTime(),
                ACTION_REPORT, REPORT_REQ_CODE);
    }

    /**
     * 发昨日做题早报。
     * <p>
     * 无昨日数据则不发。
     */
    public static void showDailyReport(Context ctx) {
        try {
            AppPreferences p = AppPreferences.getInstance();
            // 校验：最近一次数据是不是昨天
            String yesterday = StreakUtils.dateStringOffset(-1);
            // Stats saved today wait for the next day's report, and stats two or more days old are
            // never sent. This needs both date helpers to produce the same string format.
            String lastDate = p.getStringOrDefault("bedtime_last_date", "");
            if (!yesterday.equals(lastDate)) {
                // 不是昨天的数据 → 不发
                return;
            }
            // A count that was never saved reads as zero.
            int total = p.getIntOrDefault("bedtime_last_total", 0);
            int right = p.getIntOrDefault("bedtime_last_right", 0);
            // The streak is looked up for the trimmed saved user id, or for an empty id when none
            // can be read.
            String uid = loadUserId();
            int streak = StreakUtils.getStreak(uid);

            NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID,
                    ctx.getString(R.string.st_bedtime_report_channel),
                    NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription(ctx.getString(R.string.st_bedtime_report_channel_desc));
            nm.createNotificationChannel(ch);

            Intent launch = new Intent(ctx, BedtimeActivity.class);
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            // This number repeats REPORT_REQ_CODE's value, but here it keys an activity
            // PendingIntent rather than the report broadcast.
            PendingIntent pi = PendingIntent.getActivity(ctx, 20261010, launch, flags);

            // The same formatted text fills both the collapsed line and the expanded big-text
            // view, so a long summary is still shown in full when expanded.
            Notification n = new Notification.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.app_logo)
                .setContentTitle(ctx.getString(R.string.st_bedtime_report_title))
                .setContentText(ctx.getString(R.string.st_bedtime_report_fmt, right, total, streak))
                .setStyle(new Notification.BigTextStyle().bigText(ctx.getString(
                    R.string.st_bedtime_report_fmt, right, total, streak)))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();

            // NOTIFY_ID differs from the reminder's id, so the report and the reminder can be
            // shown at the same time.
            nm.notify(NOTIFY_ID, n);
            Log.i("BedtimeReport", "已发早报 right=" + right
                + "/" + total + " streak=" + streak);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    private static String loadUserId() {
        try {
            String id = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            if (id != null) {
                return id.trim();
            }
        } catch (Throwable ignore) {
            // 读取失败时返回空字符串
        }
        return "";
    }
}
