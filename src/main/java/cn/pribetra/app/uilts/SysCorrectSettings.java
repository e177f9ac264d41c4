/*
 * Stores the auto-correct switch and reads the correction count through the shared AppPreferences
 * singleton.
 */
package cn.pribetra.app.uilts;

import android.content.Context;

/**
 * 持续系统矫正：开关与已矫正次数，存于应用偏好。
 */
public final class SysCorrectSettings {

    private static final String KEY_ENABLED = "sys_correct_on";
    private static final String KEY_COUNT = "sys_correct_count";

    private SysCorrectSettings() {
    }

    public static boolean isAutoCorrectEnabled(Context context) {
        // Defaults to true, so correction stays on until the user turns it off.
        return AppPreferences.getInstance().getBoolean(KEY_ENABLED, true);
    }

    public static void setAutoCorrectEnabled(Context context, boolean enabled) {
        AppPreferences.getInstance().putBoolean(KEY_ENABLED, enabled);
    }

    public static int getCorrectCount() {
        // Nothing in this class writes the count; it reads 0 until a value is stored under this
        // key.
        return AppPreferences.getInstance().getIntOrDefault(KEY_COUNT, 0);
    }
}
