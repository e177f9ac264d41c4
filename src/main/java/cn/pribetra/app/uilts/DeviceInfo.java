/*
 * Supplies a device identifier and the installed version name, both read through the application
 * object from AppUtils.getApp.
 */
package cn.pribetra.app.uilts;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

/**
 * 设备标识与应用版本。
 */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    /** 已存的 "device"，否则 ANDROID_ID，都没有时生成一个随机串 */
    public static String getDeviceId() {
        String stored = AppPreferences.getInstance().getStringOrDefault("device", "");
        // A stored value is trimmed and used first; a value of only whitespace counts as absent.
        if (stored != null && !stored.trim().isEmpty()) {
            return stored.trim();
        }
        String id = null;
        try {
            Context context = AppUtils.getApp();
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable ignored) {
            LogUtils.logIgnored(ignored);
        }
        // When no ANDROID_ID is readable, a random UUID without dashes is used, which is 32 hex
        // characters. It is not saved here, so such calls can return a different value each time.
        if (id == null || id.trim().isEmpty()) {
            id = UUID.randomUUID().toString().replace("-", "");
        }
        return id;
    }

    /** 当前版本名；取不到时为空串 */
    public static String getAppVersion() {
        try {
            Context context = AppUtils.getApp();
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Throwable ignored) {
            LogUtils.logIgnored(ignored);
            return "";
        }
    }
}
