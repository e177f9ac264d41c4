/*
 * Stores a list of daily alarm times and an on/off flag in app preferences, and turns them into
 * one-shot AlarmManager broadcasts to AlarmReceiver. The times are kept as a JSON string list. The
 * add, remove and enable calls save the list or flag and then call rescheduleAll, which cancels
 * the alarm for every saved time before arming the next occurrence of each. Other classes use the
 * separate scheduleAlarmAt and cancelAlarm pair, keyed by their own action and request code.
 * Helpers also report exact-alarm permission and open the matching settings screen.
 */
package app.reminder;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.system.alarm.AlarmFireService;
import cn.pribetra.app.system.alarm.AlarmReceiver;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class AlarmScheduler {

    /**
     * Preference keys for the enabled flag and the JSON-encoded list of time strings.
     */
    private static final String PREF_ALARM_ON     = "study_alarm_on";
    private static final String PREF_ALARM_TIMES  = "study_alarm_times";
    private static final Gson GSON = new Gson();

    /**
     * 添加闹钟时间；功能已启用时重新调度。
     *
     * @param context 调用上下文
     * @param timeStr 时间字符串，如 "08:30"
     */
    public static void addAlarmTime(Context context, String timeStr) {
        List<String> times = loadAlarmTimes();
        // Null, empty and exact-duplicate strings are ignored, so "8:30" and "08:30" count as two
        // different times.
        if (timeStr == null || timeStr.isEmpty() || times.contains(timeStr)) {
            return;
        }

        times.add(timeStr);
        // The sort compares strings, so only zero-padded "HH:mm" values come out in clock order.
        Collections.sort(times);
        saveAlarmTimes(times);

        // 如果功能已启用，立即重新调度
        if (isAlarmEnabled()) {
            rescheduleAll(context);
        }
    }

    /**
     * 在指定时间调度一个闹钟 PendingIntent。
     * <p>
     * 如果该时间已经过去，则安排在明天同一时间。
     *
     * @param context     调用上下文
     * @param timeStr     时间字符串，如 "08:30"
     * @param action      要接收的广播 Action
     * @param requestCode 用于区分不同闹钟的 requestCode
     */
    public static void scheduleAlarmAt(Context context, String timeStr, String action, int requestCode) {
        try {
            if (context == null || timeStr == null || action == null) return;

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;

            // "7" is read as 07:00, because a missing minute part becomes zero. Text that does not
            // parse as numbers throws, and the outer catch logs it with nothing scheduled.
            String[] parts = timeStr.split(":");
            int hour = Integer.parseInt(parts[0].trim());
            int minute = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;

            // Builds today's date at the given hour and minute with seconds zeroed. At 09:00:20 a
            // "09:00" request is already past and moves to 09:00 tomorrow, while "21:15" stays
            // today.
            Calendar alarm = Calendar.getInstance();
            alarm.set(Calendar.HOUR_OF_DAY, hour);
            alarm.set(Calendar.MINUTE, minute);
            alarm.set(Calendar.SECOND, 0);
            alarm.set(Calendar.MILLISECOND, 0);

            // 如果时间已过，安排在明天
            if (alarm.getTimeInMillis() <= System.currentTimeMillis()) {
                alarm.add(Calendar.DAY_OF_YEAR, 1);
            }

            // A repeated call with the same action and request code yields a matching
            // PendingIntent, so AlarmManager replaces the earlier alarm instead of adding a second
            // one.
            PendingIntent pi = createPendingIntent(context, action, requestCode);

            // 优先精确触发（空闲时也允许）
            try {
                // On Android 12 and later this throws SecurityException when exact alarms are not
                // permitted, and the catch then arms an inexact alarm for the same moment.
                am.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        alarm.getTimeInMillis(),
                        pi
                );
            } catch (SecurityException e) {
                // 兜底：非精确也可
                am.set(AlarmManager.RTC_WAKEUP, alarm.getTimeInMillis(), pi);
            }

            Log.i("AlarmScheduler", "armDailyAt " + action + " at=" + alarm.getTimeInMillis());
        } catch (Exception ignore) {LogUtils.logIgnored(ignore);
        }
    }

    /**
     * 为指定时间调度闹钟（优先精确闹钟，无权限时降级为非精确）。
     *
     * @param context 调用上下文
     * @param timeStr 时间字符串，如 "08:30"
     */
    public static void scheduleDailyAlarm(Context context, String timeStr) {
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;

            // The parts are parsed without trimming, so " 8:30" fails. Such an exception is only
            // logged, and no alarm is armed.
            String[] parts = timeStr.split(":");
            int hour = Integer.parseInt(parts[0]);
            int minute = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;

            Calendar alarm = Calendar.getInstance();
            alarm.set(Calendar.HOUR_OF_DAY, hour);
            alarm.set(Calendar.MINUTE, minute);
            alarm.set(Calendar.SECOND, 0);
            alarm.set(Calendar.MILLISECOND, 0);

            // 如果时间已过，安排在明天
            if (alarm.getTimeInMillis() <= System.currentTimeMillis()) {
                alarm.add(Calendar.DAY_OF_YEAR, 1);
            }

            // Each time string gets its own PendingIntent, so several daily times can be armed
            // side by side.
            PendingIntent pi = createAlarmIntent(context, timeStr);

            try {
                am.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        alarm.getTimeInMillis(),
                        pi
                );
                // Records only the outcome of the latest call; with several saved times it
                // reflects the last one scheduled.
                fallbackActive = false;
            } catch (SecurityException se) {
                // 降级为非精确
                am.set(AlarmManager.RTC_WAKEUP, alarm.getTimeInMillis(), pi);
                fallbackActive = true;
                Log.i("AlarmScheduler", "exact alarm denied → fallback to inexact, at=" + alarm.getTimeInMillis());
            }

        } catch (SecurityException se) {
            // 缺少精确闹钟权限：提示用户
            Toast.makeText(context, context.getString(R.string.copy_java_alarm_scheduler_001), Toast.LENGTH_SHORT).show();
        } catch (Exception ignore) {LogUtils.logIgnored(ignore);
        }
    }

    /**
     * 取消所有已调度的闹钟。
     * <p>
     * 遍历存储的时间列表，逐个取消对应的 PendingIntent。
     *
     * @param context 调用上下文
     */
    public static void cancelAllAlarms(Context context) {
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;

            // Only times still in the saved list are cancelled, so a time must be cancelled before
            // it is removed. Extras are ignored when PendingIntents are matched, so rebuilding the
            // intent from the time string finds the armed alarm.
            List<String> times = loadAlarmTimes();
            for (String timeStr : times) {
                PendingIntent pi = createAlarmIntent(context, timeStr);
                am.cancel(pi);
                pi.cancel();
            }
        } catch (Exception ignore) {LogUtils.logIgnored(ignore);
        }
    }

    /**
     * Undoes scheduleAlarmAt. The action and request code must equal the ones used there, or
     * nothing matches. A null context or action returns quietly.
     */
    public static void cancelAlarm(Context context, String action, int requestCode) {
        try {
            if (context == null || action == null) return;

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;

            PendingIntent pi = createPendingIntent(context, action, requestCode);
            am.cancel(pi);
            pi.cancel();
        } catch (Exception ignore) {LogUtils.logIgnored(ignore);
        }
    }

    /**
     * Targets AlarmReceiver with only the action set. UPDATE_CURRENT keeps one PendingIntent per
     * action and code pair. FLAG_IMMUTABLE is the explicit mutability flag that apps targeting
     * Android 12 and later must pass.
     */
    private static PendingIntent createPendingIntent(Context context, String action, int requestCode) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(action);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }

    /**
     * 立即启动前台服务。
     *
     * @param context 调用上下文
     */
    public static void startAlarmService(Context context) {
        try {
            Intent serviceIntent = new Intent(context, AlarmFireService.class);
            // Any exception from starting the service becomes a short toast instead of
            // propagating.
            context.startForegroundService(serviceIntent);
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.copy_java_alarm_scheduler_002), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 为指定时间创建或复用闹钟 PendingIntent。
     *
     * @param context 调用上下文
     * @param timeStr 时间字符串，如 "08:30"
     * @return PendingIntent 实例
     */
    private static PendingIntent createAlarmIntent(Context context, String timeStr) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        // All saved times share this action, and the time itself travels in the alarm_hhmm extra.
        // The request code is derived from the time string's hash, so the same string always
        // rebuilds the same PendingIntent, which cancelAllAlarms relies on.
        intent.setAction("com.example.app.action.ALARM_FIRE");
        intent.putExtra("alarm_hhmm", timeStr);

        // 按时间生成稳定的 requestCode
        int requestCode = Math.abs(("alarm_" + timeStr).hashCode());

        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }

    // ========== Helpers (preferences + Gson) ==========

    // 是否已降级为非精确闹钟
    private static volatile boolean fallbackActive = false;

    /**
     * Callers modify and save the returned list. A missing or empty preference, JSON that decodes
     * to null, or any parse error each give a fresh empty list.
     */
    public static List<String> loadAlarmTimes() {
        String json = AppPreferences.getInstance().getStringOrDefault(PREF_ALARM_TIMES, "");
        if (json == null || json.isEmpty()) {
            return new ArrayList<>();
        }
        try {
            Type type = new TypeToken<List<String>>() {
            }.getType();
            List<String> times = GSON.fromJson(json, type);
            return times == null ? new ArrayList<>() : times;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    public static boolean isAlarmEnabled() {
        // The feature counts as off until the flag has been written.
        return AppPreferences.getInstance().getBoolean(PREF_ALARM_ON, false);
    }

    /**
     * 返回 true 表示当前不允许精确闹钟，需要引导用户授权。
     */
    public static boolean canScheduleExactAlarms(Context context) {
        // Returns true only on API 31 or later, when the manager exists and reports that exact
        // alarms are not allowed. Older releases, a missing manager and any error all give false.
        if (Build.VERSION.SDK_INT < 31) return false; // 31+ 才有该权限
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            return (am != null) && !am.canScheduleExactAlarms();
        } catch (Throwable e) {
            return false; // 保守降级
        }
    }

    /**
     * Returns true as soon as one settings activity starts without throwing. It tries the
     * exact-alarm screen first on API 31 and later, then the app details screen. It returns false
     * only for a null context or when every attempt fails.
     */
    public static boolean openAlarmSettings(Context context) {
        if (context == null) return false;

        // Android 12+ 直接拉系统“精确闹钟”设置页
        if (Build.VERSION.SDK_INT >= 31) {
            try {
                Intent it = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                it.setData(Uri.fromParts("package", context.getPackageName(), null));
                // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
                if (!(context instanceof Activity)) it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(it);
                return true;
            } catch (Throwable ignore) {LogUtils.logIgnored(ignore);
            }
        }

        // 旧版或兜底：跳应用详情设置页
        try {
            Intent it = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            it.setData(Uri.fromParts("package", context.getPackageName(), null));
            if (!(context instanceof Activity)) it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(it);
            return true;
        } catch (Throwable e) {LogUtils.logIgnored(e);
            return false;
        }
    }

    /**
     * 删除指定时间的闹钟并在需要时重新调度剩余闹钟。
     *
     * @param context 调用上下文
     * @param timeStr 时间字符串，如 "08:30"
     */
    public static void removeAlarmTime(Context context, String timeStr) {
        // The cancel must come before the list changes, because cancelAllAlarms only knows the
        // times still saved; otherwise the deleted time's alarm would stay armed.
        cancelAllAlarms(context);
        List<String> times = loadAlarmTimes();
        // A time that is not in the list leaves the list unchanged, but the list is still saved.
        times.remove(timeStr);
        saveAlarmTimes(times);

        if (isAlarmEnabled()) {
            // 若功能开启，重新调度剩余的闹钟
            rescheduleAll(context);
        }
    }

    private static void saveAlarmTimes(List<String> times) {
        // Overwrites the whole stored list with its JSON form.
        AppPreferences.getInstance().putString(PREF_ALARM_TIMES, GSON.toJson(times));
    }

    /**
     * 基于当前开关与已保存的时间重新调度闹钟：先清后排可确保幂等。
     *
     * @param context 调用上下文
     */
    public static void rescheduleAll(Context context) {
        // The flag is checked after cancelling, so a disabled feature ends with no saved-time
        // alarm armed.
        cancelAllAlarms(context);
        if (!isAlarmEnabled()) return;
        List<String> times = loadAlarmTimes();
        for (String timeStr : times) scheduleDailyAlarm(context, timeStr);
    }

    /**
     * 启用/停用闹钟并保存设置。启用后立即重新调度。
     *
     * @param context 调用上下文
     * @param enabled true 表示启用；false 表示停用并取消所有闹钟
     */
    public static void setAlarmEnabled(Context context, boolean enabled) {
        // The flag is saved first because rescheduleAll re-reads it and would otherwise return
        // early on a stale false.
        AppPreferences.getInstance().putBoolean(PREF_ALARM_ON, enabled);
        if (enabled) {
            rescheduleAll(context);
        } else {
            cancelAllAlarms(context);
        }
    }
}
