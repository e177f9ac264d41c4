/*
 * Gates study-moment notifications: enabling needs both the app config switch and a local
 * preference that defaults to on. shouldNotifyNow allows one notification per 60 seconds by
 * storing the last allowed time.
 */
package cn.pribetra.app.uilts;

/** 防刷 + 开关。 */
public class StudyMomentGate {

    /** 开关：总开关且本地开关开启才生效 */
    public static boolean isStudyMomentEnabled() {
        return AppConfig.isMomentPushEnabled() && AppPreferences.getInstance().getBoolean("study_moment_on", true);
    }

    /** 防刷：两次通知间隔 ≥ 60 秒 */
    public static boolean shouldNotifyNow() {
        long now = System.currentTimeMillis();
        long last = AppPreferences.getInstance().getLong("study_moment_last_ts", 0L);
        if (now - last < 60000L) return false;
        AppPreferences.getInstance().putLong("study_moment_last_ts", now);
        return true;
    }
}
