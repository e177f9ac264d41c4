/*
 * Returns the device key by handing straight to UserAgreementManager.getUserOrDeviceId, so both
 * always give the same value.
 */
package cn.pribetra.app.uilts;

import android.content.Context;

/**
 * Stable device seed: the one {@link UserAgreementManager#getUserOrDeviceId} gives (userId, then the stored device, then ANDROID_ID).
 */
public final class DeviceIds {

    private DeviceIds() {
    }

    public static String deviceId(Context context) {
        return UserAgreementManager.getUserOrDeviceId(context);
    }
}
