/*
 * Keeps a per-user coin balance and VIP expiry timestamp in the private "coin_local" preferences
 * file. Keys carry the current user id as a suffix, so different accounts on one device don't
 * share values. Access checks try TicketCache first and fall back to whether the stored expiry is
 * still in the future. syncVipExpiry turns a server date into an end-of-day Shanghai timestamp and
 * only ever moves it later; an empty date clears it.
 */
package cn.pribetra.app.uilts;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class CoinManager {

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("coin_local", Context.MODE_PRIVATE);
    }

    private static String currentUserId(Context context) {
        String userId = "";
        try {
            userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
        // A missing, null or empty id maps to "default", so use without a user id reads and writes
        // one shared key pair, e.g. "balance_default".
        return (userId == null || userId.isEmpty()) ? "default" : userId;
    }

    private static String balanceKey(Context context) {
        return "balance_" + currentUserId(context);
    }

    private static String vipExpireKey(Context context) {
        return "vip_expire_ts_" + currentUserId(context);
    }

    /** 当前余额，初始 100 */
    public static int getBalance(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // The first read for a user writes the starting 100, so later writes build on a stored
        // value.
        if (!prefs.contains(balanceKey(context))) {
            prefs.edit().putInt(balanceKey(context), 100).apply();
        }
        return prefs.getInt(balanceKey(context), 100);
    }

    /** 会员有效期是否未过 */
    public static boolean isVip(Context context) {
        return getVipExpireTime(context) > System.currentTimeMillis();
    }

    /**
     * 是否有权访问该资源：{@link TicketCache} 中有票据直接放行；否则再看会员有效期。
     */
    public static boolean hasAccess(Context context, String ticketId, String ticketName) {
        try {
            // Any failure in the ticket lookup is swallowed, and the VIP check decides instead.
            if (TicketCache.hasTicket(ticketId, ticketName)) return true;
        } catch (Throwable e) {
            LogUtils.logIgnored(e);
        }
        return isVip(context);
    }

    /** 增加余额；amount 不大于 0 时不改动并返回 false */
    public static boolean addBalance(Context context, int amount) {
        if (amount <= 0) return false;
        // Read-modify-write through getBalance, so a user with no stored value starts from 100:
        // adding 20 stores 120.
        int newBalance = getBalance(context) + amount;
        getPrefs(context).edit().putInt(balanceKey(context), newBalance).apply();
        return true;
    }

    /** 设置余额（不小于 0） */
    public static void setBalance(Context context, int amount) {
        try {
            getPrefs(context).edit().putInt(balanceKey(context), Math.max(0, amount)).apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * 同步会员有效期。
     * dateText=有效期至 yyyy-MM-dd（北京时间，按当天结束计，只延长不缩短）；null/空=非会员，直接清掉本地旧值。
     */
    public static void syncVipExpiry(Context context, String dateText) {
        if (context == null) return;
        if (dateText == null || dateText.trim().isEmpty()) {
            clearVipExpiry(context);
            Log.i("CoinManager", "vip sync: server says NOT vip -> local cleared");
            return;
        }
        try {
            java.text.DateFormat df = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA);
            df.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Shanghai"));
            java.util.Date parsed = df.parse(dateText.trim());
            if (parsed == null) return;
            // Parsing yields midnight Shanghai time of that day; adding one day minus 1 ms gives
            // the last millisecond of the same day.
            long endOfDay = parsed.getTime() + 24L * 60 * 60 * 1000 - 1;
            // Only a later end time is written, so an earlier server date never shortens an
            // existing expiry. Unparseable text ends in the catch and leaves the value untouched.
            if (endOfDay > getVipExpireTime(context)) {
                getPrefs(context).edit().putLong(vipExpireKey(context), endOfDay).apply();
            }
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }

    public static long getVipExpireTime(Context context) {
        // Returns 0 when the expiry was never synced or was cleared, which isVip reads as expired.
        return getPrefs(context).getLong(vipExpireKey(context), 0);
    }

    /** 清空本地会员有效期 */
    public static void clearVipExpiry(Context context) {
        try {
            getPrefs(context).edit().remove(vipExpireKey(context)).apply();
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }

    /** 会员有效期内视为已解锁 */
    public static boolean isUnlocked(Context context) {
        return isVip(context);
    }

    /** 保存服务端下发的会员有效期（同 {@link #syncVipExpiry}） */
    public static void saveVipEnd(Context context, String vipEnd) {
        syncVipExpiry(context, vipEnd);
    }
}
