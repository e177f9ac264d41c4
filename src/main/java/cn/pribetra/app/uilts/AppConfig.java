/*
 * Reads settings sent by the backend from local preferences stored under the "app_cfg_" prefix,
 * and checks each value against a default, a clamp range, a time pattern or an allowed set.
 * syncAppConfig fetches the whole batch no more than once every six hours and hands it to
 * saveConfigs, which writes it to preferences. The public readers never use the network, so they
 * only return a new value after a later sync has stored it. Every reader goes through
 * readRawConfig, which turns a value stored with the wrong type into null, so the reader falls
 * back to its default.
 */
package cn.pribetra.app.uilts;

import android.util.Log;

import cn.pribetra.app.entity.learn.AppConfigResp;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 后端可配置项的客户端读取入口。
 *
 * <p>{@link #syncAppConfig()} 拉取配置后按 key 写入本地 SP({@code app_cfg_<key>});
 * 各读取方法只读本地 SP,未配置或值非法时回落到各自的默认值。
 */
public class AppConfig {

    /** 离散允许值清单,格式为 {@code key=v1|v2|...};未列出的 key 不做离散校验。 */
    static final String[] RANGE_RULES = {
            "alarm_anti_sleep_min=0|1|3|5",
    };

    /** 配置项在 SP 中的 key 前缀 */
    private static final String SP_PREFIX = "app_cfg_";

    /** 两次拉取配置的最小间隔(6h) */
    private static final long SYNC_INTERVAL_MS = 6L * 60 * 60 * 1000;

    /**
     * Takes an hour from 0 to 23 and a minute from 0 to 59, each with an optional leading zero. So
     * "7:5" and "07:05" both match and are returned exactly as stored, without normalising, while
     * "24:00" and "22.00" fail.
     */
    private static final Pattern TIME_PATTERN = Pattern.compile("^([01]?[0-9]|2[0-3]):([0-5]?[0-9])$");

    // ───────── 工具开关(布尔)─────────

    public static boolean isSubjectToolsEnabled() {
        return readBoolConfig("subject_tools_enabled", true);
    }

    // ───────── 闹钟套件开关 / 任务组合 ─────────

    /** 睡前检查开关,默认 true。 */
    public static boolean isBedtimeEnabled() {
        return readBoolConfig("bedtime_enabled", true);
    }

    public static int getBedtimeQuestionCount() {
        // Out-of-range values are clamped rather than replaced, so a stored "15" gives 10 and "0"
        // gives 1. A non-numeric value such as "abc" gives the default 3.
        return readIntConfig("bedtime_question_count", 3, 1, 10);
    }

    /** 睡前检查提醒开关,默认关闭。 */
    public static boolean isBedtimeRemindEnabled() {
        return readBoolConfig("bedtime_remind_enabled", false);
    }

    /** 睡前检查提醒时刻(HH:mm),默认 22:00,格式不合法时取默认。 */
    public static String getBedtimeRemindTime() {
        String v = getTrimmedConfig("bedtime_remind_time", "22:00");
        // A stored value of "22.00" fails the pattern and becomes "22:00". A missing or blank
        // value reaches this check already replaced by the default.
        return TIME_PATTERN.matcher(v).matches() ? v : "22:00";
    }

    /** 睡前检查补报告开关,默认关闭。 */
    public static boolean isBedtimeReportEnabled() {
        return readBoolConfig("bedtime_report_enabled", false);
    }

    /** 睡前检查补报告时刻(HH:mm),默认 08:00,格式不合法时取默认。 */
    public static String getBedtimeReportTime() {
        String v = getTrimmedConfig("bedtime_report_time", "08:00");
        return TIME_PATTERN.matcher(v).matches() ? v : "08:00";
    }

    /** 守护报告开关,默认关闭。 */
    public static boolean isGuardianReportEnabled() {
        return readBoolConfig("guardian_report_enabled", false);
    }

    /** 闹钟贪睡间隔(分钟),默认 5,范围 1~30。 */
    public static int getAlarmSnoozeMin() {
        return readIntConfig("alarm_snooze_min", 5, 1, 30);
    }

    /** 闹钟响铃时长上限(分钟),默认 5,范围 1~30。 */
    public static int getAlarmRingCapMin() {
        return readIntConfig("alarm_ring_cap_min", 5, 1, 30);
    }

    /** 闹钟防再睡间隔(分钟),默认 0;只允许 0/1/3/5,不在其中时取 3。 */
    public static int getAlarmAntiSleepMin() {
        // The clamp runs before the discrete check. A stored "9" is clamped to 5, which is
        // allowed, and returned. A stored "4" stays 4, is not in 0|1|3|5, and becomes 3. A missing
        // value gives the default 0, which is allowed.
        int v = readIntConfig("alarm_anti_sleep_min", 0, 0, 5);
        if (!isAllowedValue("alarm_anti_sleep_min", v)) {
            Log.w("AppConfig", "alarm_anti_sleep_min=" + v + " 不在约定的离散域内，就近取 3");
            v = 3;
        }
        return v;
    }

    public static String getAlarmMissionType() {
        // Lowercasing before the comparison lets "Shake" count as "shake". A blank value has
        // already become "quiz" inside getTrimmedConfig.
        String v = getTrimmedConfig("alarm_mission_type", "quiz").toLowerCase(Locale.ROOT);
        if ("quiz".equals(v) || "shake".equals(v) || "photo".equals(v)) {
            return v;
        }
        Log.w("AppConfig", "非法任务类型 alarm_mission_type=" + v + "，用默认 quiz");
        return "quiz";
    }

    public static int getAlarmQuizCount() {
        return readIntConfig("alarm_quiz_count", 1, 1, 5);
    }

    // ───────── 闹钟默认时刻(HH:mm) ─────────

    /** 闹钟默认时刻(HH:mm),未配置或格式不合法时返回空串。 */
    public static String getAlarmDefaultTime() {
        String v = getTrimmedConfig("alarm_default_time", "");
        // Unlike the other time readers, this has no fallback time. Callers must treat an empty
        // string as "no default time set".
        return TIME_PATTERN.matcher(v).matches() ? v : "";
    }

    // ───────── 闹钟音量递增开关 ─────────

    /** 闹钟铃声音量渐增开关,默认关闭。 */
    public static boolean isAlarmEscalateVolume() {
        return readBoolConfig("alarm_escalate_volume", false);
    }

    // ───────── 番茄钟专注时长 / 休息时长 / 自动切换休息 ─────────

    public static int getPomodoroFocusMin() {
        return readIntConfig("pomodoro_focus_min", 25, 1, 120);
    }

    public static int getPomodoroBreakMin() {
        return readIntConfig("pomodoro_break_min", 5, 1, 60);
    }

    public static boolean isPomodoroAutoBreak() {
        return readBoolConfig("pomodoro_auto_break", true);
    }

    /** 番茄钟通知开关,默认 true。 */
    public static boolean isPomodoroNotifyEnabled() {
        return readBoolConfig("pomodoro_notify_enabled", true);
    }

    /** 番茄钟严格程度:loose / standard / strict,默认 standard,非法值按 standard。 */
    public static String getPomodoroStrictMode() {
        String v = getTrimmedConfig("pomodoro_strict_mode", "standard").toLowerCase(Locale.ROOT);
        if ("loose".equals(v) || "standard".equals(v) || "strict".equals(v)) {
            return v;
        }
        Log.w("AppConfig", "非法强度档 pomodoro_strict_mode=" + v + "，用默认 standard");
        return "standard";
    }

    /** 番茄钟守护题数,默认 1,范围 1~5。 */
    public static int getPomodoroGuardQuestions() {
        return readIntConfig("pomodoro_guard_questions", 1, 1, 5);
    }

    // ───────── 番茄钟奖励 ─────────

    /** 番茄钟完成奖励金币数,默认 0,范围 0~100。 */
    public static int getPomodoroCoinReward() {
        return readIntConfig("pomodoro_coin_reward", 0, 0, 100);
    }

    // ───────── 睡前检查奖励 ─────────

    /** 睡前检查完成奖励金币数,默认 0,范围 0~100。 */
    public static int getBedtimeCoinReward() {
        return readIntConfig("bedtime_coin_reward", 0, 0, 100);
    }

    // ───────── 动态推送总开关 ─────────

    /** 动态推送总开关,默认开启。 */
    public static boolean isMomentPushEnabled() {
        return readBoolConfig("moment_push_enabled", true);
    }

    // ───────── 同步(拉 appConfig 写本地 SP)─────────

    /**
     * 拉取 appConfig 写入本地 SP,距上次成功拉取不足 6 小时时跳过;失败时只记录异常。
     */
    public static void syncAppConfig() {
        try {
            AppPreferences sp = AppPreferences.getInstance();
            long now = System.currentTimeMillis();
            // A missing timestamp reads as 0, so the first call always fetches. The timestamp is
            // only written after a successful save, so failed fetches are retried on the next
            // call.
            if (now - sp.getLong("app_cfg_last_fetch", 0) < SYNC_INTERVAL_MS) {
                return;
            }
            String uid = sp.getUserId();
            // A null user id is sent as an empty string, not skipped.
            ApiClients.getIpService().getAppConfig(uid == null ? "" : uid)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<AppConfigResp>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onSuccess(AppConfigResp data) {
                            // The error callbacks do nothing, and a null response returns before
                            // the timestamp is written. In all these cases the six-hour window
                            // does not start.
                            if (data == null) return;
                            try {
                                saveConfigs(data.getConfigs());
                                // The timestamp is written after saveConfigs, so if saving throws,
                                // the next call fetches again.
                                AppPreferences.getInstance().putLong("app_cfg_last_fetch", System.currentTimeMillis());
                            } catch (Exception e) {
                                LogUtils.logIgnored(e);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                        }

                        @Override
                        public void onNetError(int fact, String msg) {
                        }
                    });
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }

    private static String readRawConfig(String key) {
        try {
            // Catching Throwable also covers a ClassCastException when the key was stored with a
            // non-string type. Returning null makes every caller use its own default.
            return AppPreferences.getInstance().getStringOrDefault(SP_PREFIX + key, null);
        } catch (Throwable t) {
            // 类型不对 → 按未下发处理,不抛错
            Log.w("AppConfig", "配置 " + key + " 在 SP 里类型不对，按未下发处理", t);
            return null;
        }
    }

    /** 去首尾空格后非空才用,空/缺失均返默认值。 */
    public static String getTrimmedConfig(String key, String def) {
        String v = readRawConfig(key);
        // A value that is only whitespace counts as missing. A value that is kept comes back
        // trimmed.
        return v == null || v.trim().isEmpty() ? def : v.trim();
    }

    private static boolean readBoolConfig(String key, boolean def) {
        String v = readRawConfig(key);
        if (v == null) return def;
        v = v.trim();
        // Only "1", "0", and "true" or "false" in any case are recognised. Something like "yes" is
        // logged and gives the default.
        if ("1".equals(v) || "true".equalsIgnoreCase(v)) return true;
        if ("0".equals(v) || "false".equalsIgnoreCase(v)) return false;
        Log.w("AppConfig", "非法布尔值 " + key + "=" + v + "，用默认 " + def);
        return def;
    }

    private static int readIntConfig(String key, int def, int min, int max) {
        String v = readRawConfig(key);
        if (v == null) {
            return def;
        }
        try {
            // parseInt accepts only whole numbers in int range. So "3.5" or "99999999999" throw
            // and give the default, not the clamp bound, while "-2" with min 1 gives 1.
            int n = Integer.parseInt(v.trim());
            if (n < min) {
                Log.w("AppConfig", key + "=" + n + " 小于下限 " + min + "，夹取");
                return min;
            }
            if (n > max) {
                Log.w("AppConfig", key + "=" + n + " 大于上限 " + max + "，夹取");
                return max;
            }
            return n;
        } catch (NumberFormatException e) {
            Log.w("AppConfig", "非法数值 " + key + "=" + v + "，用默认 " + def);
            return def;
        }
    }

    /** 按 RANGE_RULES 校验 value 是否落在约定的离散域内。无规则返 true。 */
    private static boolean isAllowedValue(String key, int value) {
        for (String rule : RANGE_RULES) {
            int eq = rule.indexOf('=');
            // Rules with no '=' or with an empty key are skipped.
            if (eq <= 0) continue;
            String k = rule.substring(0, eq);
            if (!k.equals(key)) continue;
            String inner = rule.substring(eq + 1);
            for (String part : inner.split("\\|")) {
                try {
                    // Parts that are not numbers are ignored. A rule made only of such parts
                    // rejects every value.
                    int d = Integer.parseInt(part.trim());
                    if (d == value) {
                        return true;
                    }
                } catch (NumberFormatException ignored) {
                }
            }
            // The first rule whose key matches decides the result. Any later rules for the same
            // key are never read.
            return false;
        }
        // 该 key 未配规则,视为合法
        return true;
    }

    /**
     * 拉到的整批 configs 写入本地 SP(key 为 app_cfg_<key>,值去首尾空格)。
     * key 为空或值为 null 的项跳过。
     *
     * @param configs key → 字符串值
     */
    public static void saveConfigs(java.util.Map<String, String> configs) {
        // Keys missing from a new batch are not removed, so their old values stay in preferences.
        if (configs == null || configs.isEmpty()) return;
        AppPreferences sp = AppPreferences.getInstance();
        int n = 0;
        for (java.util.Map.Entry<String, String> e : configs.entrySet()) {
            if (e == null) continue;
            String k = e.getKey();
            String v = e.getValue();
            if (k == null || k.trim().isEmpty() || v == null) continue;
            // An empty value is still stored, and the readers then treat it as missing and return
            // their defaults.
            sp.putString(SP_PREFIX + k.trim(), v.trim());
            n++;
        }
        Log.i("AppConfig", "配置已同步 " + n + " 项");
    }
}
