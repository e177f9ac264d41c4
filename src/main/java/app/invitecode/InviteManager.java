/*
 * Saves, normalizes and binds invite codes for the logged-in user through the bindInvite service.
 * A code that arrives before login is stored under the pending key by savePendingInviteCode.
 * bindPendingInvite later pairs it with the stored user id and clears it once onSuccess runs, so a
 * network error keeps it for another try. bindInviteCode binds a typed code at once and reports
 * bad input or a missing login by toast. Preference access, toasts and event tracking each catch
 * their own failures and only log.
 */
package app.invitecode;

import android.app.Activity;
import android.util.Log;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.InviteBindBean;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.uilts.EventTracker;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.Locale;

public final class InviteManager {
    private static final String TAG = "app-invite";
    /**
     * Holds the normalized code awaiting binding; clearing writes "" rather than removing the key,
     * and getPendingInviteCode reads that as nothing pending.
     */
    private static final String KEY_PENDING_INVITE = "pending_invite_code";
    /**
     * An empty or missing value here is treated as not logged in by both bind paths.
     */
    private static final String KEY_USER_ID = "user_id";

    /**
     * Invalid input is dropped silently and leaves any earlier pending code in place; a valid code
     * overwrites it, e.g. " ab-12 cd " is stored as "AB12CD".
     */
    public static void savePendingInviteCode(String rawInviteCode) {
        try {
            String inviteCode = normalizeInviteCode(rawInviteCode);
            if (inviteCode.isEmpty()) {
                return;
            }
            AppPreferences.getInstance().putString(KEY_PENDING_INVITE, inviteCode);
            Log.i(TAG, "pending invite code saved");
        } catch (Throwable e) {
            Log.w(TAG, "savePending fail", e);
        }
    }

    /**
     * Does nothing without a pending code or a user id, so it can be called repeatedly, for
     * example after each login, until a bind gets a response.
     */
    public static void bindPendingInvite(final Activity activity) {
        String inviteCode = getPendingInviteCode();
        if (inviteCode.isEmpty()) {
            return;
        }
        String userId;
        try {
            userId = AppPreferences.getInstance().getString(KEY_USER_ID, "");
        } catch (Throwable e) {
            Log.w(TAG, "read userId fail", e);
            return;
        }
        if (userId == null || userId.isEmpty()) {
            // The code stays stored until a user is logged in.
            Log.i(TAG, "no userId yet, keep pending");
            return;
        }
        // The pending path tracks the code itself as the value, while the manual path tracks
        // "manual".
        trackInviteEvent("invite_bind_click", inviteCode);
        ApiClients.getIpService().bindInvite(userId, inviteCode)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<InviteBindBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(InviteBindBean bean) {
                        // Cleared before the result is shown and whatever bean.isSuccess says, so
                        // a code the server rejects is not retried.
                        clearPendingInvite();
                        showBindResult(activity, bean);
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        Log.w(TAG, "bindInvite net error " + code + " " + msg);
                        // The pending code is kept for a later call, and no toast is shown because
                        // this path runs without user input.
                        trackInviteEvent("invite_bind_netfail", String.valueOf(code));
                    }
                });
    }

    /**
     * Manual entry never reads or changes the pending key.
     */
    public static void bindInviteCode(final Activity activity, String rawInviteCode) {
        final String inviteCode = normalizeInviteCode(rawInviteCode);
        if (inviteCode.isEmpty()) {
            // With a null activity the message is "", which showToast skips.
            showToast(activity, activity == null ? "" : activity.getString(R.string.invite_code_invalid));
            return;
        }
        String userId;
        try {
            userId = AppPreferences.getInstance().getString(KEY_USER_ID, "");
        } catch (Throwable e) {
            Log.w(TAG, "read userId fail", e);
            return;
        }
        if (userId == null || userId.isEmpty()) {
            showToast(activity, activity == null ? "" : activity.getString(R.string.invite_code_need_login));
            return;
        }
        trackInviteEvent("invite_bind_click", "manual");
        ApiClients.getIpService().bindInvite(userId, inviteCode)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<InviteBindBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(InviteBindBean bean) {
                        showBindResult(activity, bean);
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        Log.w(TAG, "bindNow net error " + code + " " + msg);
                        trackInviteEvent("invite_bind_netfail", String.valueOf(code));
                        // The network message is shown as is; a blank one is dropped by showToast.
                        showToast(activity, msg);
                    }
                });
    }

    /**
     * Stores the user's own code; invalid input is ignored and the previous cached value stays.
     */
    public static void cacheMyInviteCode(String rawInviteCode) {
        try {
            String inviteCode = normalizeInviteCode(rawInviteCode);
            if (!inviteCode.isEmpty()) {
                AppPreferences.getInstance().putString("cached_my_invite_code", inviteCode);
            }
        } catch (Throwable e) {
            Log.w(TAG, "cacheMyCode fail", e);
        }
    }

    public static String getCachedMyInviteCode() {
        try {
            String value = AppPreferences.getInstance().getString("cached_my_invite_code", "");
            return value == null ? "" : value.trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Writing "" is enough because getPendingInviteCode and bindPendingInvite treat an empty value
     * as no code.
     */
    public static void clearPendingInvite() {
        try {
            AppPreferences.getInstance().putString(KEY_PENDING_INVITE, "");
        } catch (Throwable e) {
            Log.w(TAG, "clearPending fail", e);
        }
    }

    private static void showBindResult(Activity activity, InviteBindBean bean) {
        // Success needs a non-null bean reporting isSuccess; a server message takes priority over
        // the default text, and a failure with a blank message is only tracked, never toasted.
        boolean success = bean != null && bean.isSuccess();
        String msg = bean == null ? "" : bean.getMsg();
        trackInviteEvent(success ? "invite_bind" : "invite_bind_fail", msg);
        if (msg != null && !msg.trim().isEmpty()) {
            showToast(activity, msg);
        } else if (success) {
            showToast(activity, activity == null ? "" : activity.getString(R.string.invite_bind_ok));
        }
    }

    // Keeps only letters and digits, upper-cased; returns "" unless 4 to 12 characters remain.
    private static String normalizeInviteCode(String value) {
        if (value == null) {
            return "";
        }
        // Locale.ROOT keeps upper-casing independent of the device language; e.g. "ab 12-cd"
        // becomes "AB12CD" (6 chars, kept) and "a-b" becomes "AB" (2 chars, rejected below).
        String code = value.trim().toUpperCase(Locale.ROOT).replaceAll("[^0-9A-Za-z]", "");
        // Length is checked after filtering, so separators do not count toward the 4 to 12 limit.
        if (code.length() < 4 || code.length() > 12) {
            return "";
        }
        return code;
    }

    private static String getPendingInviteCode() {
        try {
            String value = AppPreferences.getInstance().getString(KEY_PENDING_INVITE, "");
            return value == null ? "" : value.trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static void showToast(Activity activity, String msg) {
        // Null activity, null or blank text all skip the toast.
        if (activity == null || msg == null || msg.trim().isEmpty()) {
            return;
        }
        try {
            AppUtils.showToast(activity, msg);
        } catch (Throwable e) {
            Log.w(TAG, "toast fail", e);
        }
    }

    private static void trackInviteEvent(String eventType, String value) {
        try {
            // All events share the fixed "business" and "login" arguments; a null value is sent as
            // "".
            EventTracker.trackEvent("business", eventType, "login", "", value == null ? "" : value, "");
        } catch (Throwable e) {
            Log.w(TAG, "track fail " + eventType, e);
        }
    }
}
