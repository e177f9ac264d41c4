/*
 * Reads and writes boolean notification switches in AppPreferences, where a missing key reads as
 * true, and names two such switches.
 */
package cn.pribetra.app.uilts;

import android.content.Context;

/**
 * 通知偏好（默认开启），存于应用偏好。
 */
public final class NotifySettings {

    private NotifySettings() {
    }

    public static boolean readBooleanSetting(Context context, String key) {
        return AppPreferences.getInstance().getBoolean(key, true);
    }

    public static void writeBooleanSetting(Context context, String key, boolean value) {
        AppPreferences.getInstance().putBoolean(key, value);
    }

    public static boolean isMarketingNotifyEnabled(Context context) {
        // With no stored key, as on a fresh install, marketing notifications therefore count as
        // on.
        return readBooleanSetting(context, "notify_marketing_on");
    }

    public static boolean isUpgradePopupEnabled(Context context) {
        return readBooleanSetting(context, "notify_popup_upgrade_on");
    }
}
