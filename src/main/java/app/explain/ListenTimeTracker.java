/*
 * Keeps per-user listening time in a private SharedPreferences file under two keys. One is a today
 * total, stored as the local date plus ':' and milliseconds, which restarts when the date changes;
 * the other is a pending total in plain milliseconds. addListenTime raises both. reportListenTime
 * sends the pending total to TaskEventReporter as whole minutes, with a callback that subtracts
 * exactly those minutes from the pending total. Every public method does nothing, or returns 0,
 * when the user id is empty.
 */
package app.explain;

import android.content.Context;
import android.content.SharedPreferences;

import cn.pribetra.app.container.TaskEventReporter;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 听题时长任务：按用户在 SharedPreferences 中记录听题时长（毫秒）
 * t_ 前缀为今日累计（带日期），p_ 前缀为待上报累计
 */
public final class ListenTimeTracker {

    private static final String SP_NAME = "explain_listen_task";
    private static final String KEY_PREFIX_PENDING = "p_";
    private static final String KEY_PREFIX_TODAY = "t_";

    /**
     * 累加一次听题时长（毫秒，单次最多 10000）
     */
    public static void addListenTime(Context context, long millis) {
        // Single additions that are non-positive or above 10 seconds are dropped.
        if (context == null || millis <= 0 || millis > 10000L) return;
        String userId = getUserId();
        if (userId.isEmpty()) return;

        try {
            SharedPreferences sp = getPrefs(context);
            String todayKey = KEY_PREFIX_TODAY + userId;
            String pendingKey = KEY_PREFIX_PENDING + userId;

            String todayDate = getTodayDate();
            String storedToday = sp.getString(todayKey, "");
            long today = 0L;
            // A stored value from an earlier date is ignored, so the today count restarts at
            // millis while the pending count keeps its old total. For example, today's date
            // followed by :5000, plus 2000, becomes today's date followed by :7000.
            if (storedToday.startsWith(todayDate + ":")) {
                today = parseStoredTime(storedToday.substring((todayDate + ":").length()));
            }
            long pending = parseStoredTime(sp.getString(pendingKey, ""));

            sp.edit()
                    .putString(todayKey, todayDate + ":" + (today + millis))
                    .putString(pendingKey, String.valueOf(pending + millis))
                    .apply();
        } catch (Throwable ignored) {
            LogUtils.logIgnored(ignored);
        }
    }

    /**
     * 按整分钟上报累计听题时长；不足一分钟不报
     * 上报回调中从待上报时长扣除已上报部分（今日时长不变）
     */
    public static void reportListenTime(Context context, boolean force) {
        if (context == null) return;
        String userId = getUserId();
        if (userId.isEmpty()) return;

        // Only whole minutes are reported. A pending 150000 ms is 150 s, so 2 minutes are sent and
        // 120000 ms is later subtracted, leaving 30000 ms for the next report.
        int durationSec = (int) (getStoredTime(context) / 1000);
        int minutes = durationSec / 60;

        if (minutes <= 0) return;
        if (!force && durationSec < 60) return;

        // The application context and a final copy of the user id are captured for the callback,
        // so it subtracts from the user who was current when the report was made.
        final Context appContext = context.getApplicationContext();
        final String finalUserId = userId;

        TaskEventReporter.report(
                "do_listen",
                minutes,
                TaskEventReporter.todayBizDate(),
                TaskEventReporter.nextSeq("do_listen"),
                new Runnable() {
                    @Override
                    public void run() {
                        subtractListenTime(appContext, finalUserId, minutes * 60L * 1000L);
                    }
                }
        );
    }

    /**
     * 从累积计数中减去已上报的时长
     */
    private static void subtractListenTime(Context context, String userId, long amount) {
        if (context == null || userId == null || userId.isEmpty() || amount <= 0) return;
        try {
            SharedPreferences sp = getPrefs(context);
            String pendingKey = KEY_PREFIX_PENDING + userId;
            // Subtracts from the value read now, not from the value that was reported, so time
            // added between report and callback is kept; the result is floored at 0.
            long pending = parseStoredTime(sp.getString(pendingKey, ""));
            sp.edit()
                    .putString(pendingKey, String.valueOf(Math.max(0L, pending - amount)))
                    .apply();
        } catch (Throwable ignored) {
            LogUtils.logIgnored(ignored);
        }
    }

    /**
     * Null, blank or non-numeric values count as 0, so a corrupt entry reads as no time instead of
     * throwing.
     */
    private static long parseStoredTime(String value) {
        if (value == null || value.isEmpty()) return 0L;
        try {
            return Long.parseLong(value.trim());
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * 获取待上报的累计听题时长（毫秒）
     */
    public static long getStoredTime(Context context) {
        if (context == null) return 0L;
        String userId = getUserId();
        if (userId.isEmpty()) return 0L;
        try {
            SharedPreferences sp = getPrefs(context);
            return parseStoredTime(sp.getString(KEY_PREFIX_PENDING + userId, ""));
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 获取今日已听时长（毫秒，不随上报清零）
     */
    public static long getTodayTime(Context context) {
        if (context == null) return 0L;
        String userId = getUserId();
        if (userId.isEmpty()) return 0L;
        try {
            SharedPreferences sp = getPrefs(context);
            String storedToday = sp.getString(KEY_PREFIX_TODAY + userId, "");
            String today = getTodayDate();
            if (storedToday.startsWith(today + ":")) {
                return parseStoredTime(storedToday.substring((today + ":").length()));
            }
            return 0L;
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * 获取今日已听时长（秒，不随上报清零）
     */
    public static int getTodaySeconds(Context context) {
        return (int) (getTodayTime(context) / 1000);
    }

    // ================ 内部工具 ================

    private static String getUserId() {
        try {
            // Any failure or a null id yields an empty string, which the public methods treat as
            // no user.
            String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            return uid == null ? "" : uid.trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String getTodayDate() {
        // The date uses the device's default time zone, so the day boundary for the today counter
        // follows local time.
        return new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());
    }
}
