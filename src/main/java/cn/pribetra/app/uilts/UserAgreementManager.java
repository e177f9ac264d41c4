/*
 * Keeps the user's agreement flag in AppPreferences, a per-process flag for whether the agreement
 * dialog was shown, and an identity lookup that depends on agreement. isAgreed gates both
 * getUserOrDeviceId and EventTracker's uploads. setAgreed also clears the cached ANDROID_ID, so
 * the next lookup reads it again. showAgreementIfNeeded shows the dialog at most once per process
 * and tells callers whether to stop their flow.
 */
package cn.pribetra.app.uilts;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import cn.pribetra.app.view.dialog.UserAgreementAndPolicyDialog;

import java.util.UUID;

/**
 * 用户协议/隐私政策管理器
 * 负责用户协议状态的持久化存储及协议弹窗逻辑
 */
public final class UserAgreementManager {

    /**
     * 当前进程中是否已展示过协议/隐私弹窗：本次应用启动只展示一次
     */
    private static boolean sHasShownPolicyDialog = false;

    /**
     * Setting the flag from outside makes showAgreementIfNeeded return true without opening the
     * dialog while agreement is missing.
     */
    public static void markDialogShown() {
        sHasShownPolicyDialog = true;
    }

    public static boolean isDialogShown() {
        return sHasShownPolicyDialog;
    }

    public static void revokeAgreement() {
        setAgreed(false);
    }

    /**
     * 设置用户是否同意协议，并清除缓存的设备 ID
     *
     * @param agreed true：已同意；false：未同意
     */
    public static void setAgreed(boolean agreed) {
        AppPreferences.getInstance().putBoolean("is_agree", agreed);
        // Clearing the cache makes getUserOrDeviceId read ANDROID_ID again after the agreement
        // state changes.
        cachedDeviceId = null;
    }

    /**
     * 是否已同意协议
     */
    public static boolean isAgreed() {
        return AppPreferences.getInstance().getBoolean("is_agree", false);
    }

    /**
     * 未同意协议时使用的临时身份串（仅在进程内生效），每次进程启动重新生成
     */
    private static final String ANONYMOUS_ID = "anon" + UUID.randomUUID().toString().replace("-", "");

    /** 设备 ID 缓存（Settings 读取结果，避免重复读取） */
    private static volatile String cachedDeviceId;

    /**
     * 获取当前用户/设备 ID
     *
     * 未同意协议时：返回进程内临时串（重启不保留）
     * 已同意时：依次返回 userId > device > ANDROID_ID > 空串
     */
    public static String getUserOrDeviceId(Context context) {
        if (context == null) {
            return "";
        }

        // The anonymous id is "anon" plus 32 hex digits, fixed when the class loads, so it stays
        // the same within one process.
        if (!isAgreed()) {
            // 未同意协议：仅返回进程内临时随机串
            return ANONYMOUS_ID;
        }

        try {
            String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            // "0" counts as no logged-in user, and the value is trimmed, so " 0 " also falls
            // through to device; a thrown exception falls through as well.
            if (userId != null && !userId.trim().isEmpty() && !"0".equals(userId.trim())) {
                return userId.trim();
            }
        } catch (Throwable ignored) {
            LogUtils.logIgnored(ignored);
        }

        try {
            String device = AppPreferences.getInstance().getStringOrDefault("device", "");
            if (device != null && !device.trim().isEmpty()) {
                return device.trim();
            }
        } catch (Throwable ignored) {
            LogUtils.logIgnored(ignored);
        }

        // ANDROID_ID 仅作兜底，不持久化
        String d = cachedDeviceId;
        if (d != null) {
            return d;
        }
        // ANDROID_ID is read at most once per cache reset; a failure caches an empty string, so it
        // isn't retried until setAgreed clears the cache.
        try {
            String androidId = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            d = androidId != null ? androidId : "";
        } catch (Throwable ignore) {
            LogUtils.logIgnored(ignore);
            d = "";
        }
        cachedDeviceId = d;
        return d;
    }

    /**
     * 全局检测是否需要显示协议弹窗，只有在未同意时且本次启动还未弹过才弹
     *
     * @return true 表示尚未同意协议（本次触发了弹窗或此前已弹过），调用者应不继续执行其他流程（如数据加载）；
     *         false 表示无需弹窗，流程照常继续
     */
    public static boolean showAgreementIfNeeded(Activity activity) {
        // A null activity returns false, so the caller continues its flow even though agreement
        // may be missing.
        if (activity == null || isAgreed()) {
            return false;
        }
        if (sHasShownPolicyDialog) {
            // 本次已弹过：不再重复弹
            return true;
        }
        // The flag is set before the dialog is built, so if construction or show throws, no dialog
        // is tried again in this process and the method still returns true.
        sHasShownPolicyDialog = true;

        try {
            final UserAgreementAndPolicyDialog dialog = new UserAgreementAndPolicyDialog(activity);

            // 不同意：关闭弹窗
            dialog.setDisagreementListener(dialog::dismiss);

            // 同意：关闭弹窗并重建 Activity（流程重新触发）
            dialog.setAgreementListener(() -> {
                // This listener only dismisses the dialog and recreates the activity; it stores no
                // agreement flag itself.
                dialog.dismiss();
                try {
                    activity.recreate();
                } catch (Throwable ignored) {
                    LogUtils.logIgnored(ignored);
                }
            });

            dialog.show();
        } catch (Throwable ignored) {
            LogUtils.logIgnored(ignored);
        }
        return true;
    }
}
