/*
 * Counts exports per user per calendar month in a private SharedPreferences file. The key combines
 * the current month with the user id, so a new month or a different account starts at zero without
 * any reset. remainingQuota subtracts the stored count from the limit, which depends on VIP
 * status, and tryConsumeQuota checks the remainder before incrementing the count.
 */
package cn.pribetra.app.view.download.dlzone;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.CoinManager;

/**
 * 导出的本地月配额：免费用户每月 1 份，会员每月 5 份（按本地真实会员有效期），按用户、按月计数；导出成功后才占额。
 */
public final class ExportQuota {

    private static final String PREF_NAME = "export_quota";
    private static final int FREE_LIMIT = 1;
    private static final int MEMBER_LIMIT = 5;

    private ExportQuota() {
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** 本月、本用户的计数键，如 used_202612_42 */
    private static String usedKey() {
        String uid = "";
        try {
            // A failure reading the id is swallowed, and the key falls back to "default", one
            // counter shared by every such case.
            uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        } catch (Throwable ignored) {
        }
        String month = new SimpleDateFormat("yyyyMM", Locale.CHINA).format(new Date());
        // Keys for past months are never removed here; they simply stop being read.
        return "used_" + month + "_" + (uid == null || uid.isEmpty() ? "default" : uid);
    }

    public static int monthlyLimit(Context ctx) {
        return CoinManager.isVip(ctx) ? MEMBER_LIMIT : FREE_LIMIT;
    }

    public static int remainingQuota(Context ctx) {
        // Clamped at 0: someone who used 5 exports as a member and then lost membership has a
        // limit of 1, and 1 - 5 would be -4.
        return Math.max(0, monthlyLimit(ctx) - prefs(ctx).getInt(usedKey(), 0));
    }

    /** 还有余额时占 1 份并返回 true；用完返回 false */
    public static boolean tryConsumeQuota(Context ctx) {
        if (remainingQuota(ctx) <= 0) return false;
        String key = usedKey();
        // Reads the count again and stores count+1 with apply, which updates the in-memory value
        // at once and writes to disk in the background.
        prefs(ctx).edit().putInt(key, prefs(ctx).getInt(key, 0) + 1).apply();
        return true;
    }
}
