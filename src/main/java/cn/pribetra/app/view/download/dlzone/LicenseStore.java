/*
 * Keeps one offline license in a private preferences file, as an expiry time in epoch milliseconds
 * plus the owning user id. renewLicense writes a new expiry only when it has a user id and a
 * positive day count. The other methods compare the stored expiry with the current clock, and
 * deleteLicense clears both values.
 */
package cn.pribetra.app.view.download.dlzone;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 下载区离线证书：记录证书归属账号与到期时间；到期后离线内容不能打开，需联网向服务端续期。
 * 只有服务端给出的有效天数（&gt;0）且已登录时才续期；没给天数时证书保持原样（不会凭空生成）。
 */
public final class LicenseStore {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final String PREFS = "dlzone_license";

    private LicenseStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 按服务端给的天数续期到今天起 expireDays 天后；返回当前证书的到期时间（毫秒，无证书为 0）。 */
    public static long renewLicense(Context context, String userId, int expireDays) {
        if (userId != null && !userId.isEmpty() && expireDays > 0) {
            // DAY_MS is a long, so the product is computed in long arithmetic: 30 days adds
            // 2,592,000,000 ms without int overflow.
            long expireAt = System.currentTimeMillis() + expireDays * DAY_MS;
            prefs(context).edit().putLong("expire_at", expireAt).putString("user_id", userId).apply();
            return expireAt;
        }
        // Otherwise the stored expiry is returned unchanged, or 0 when none was ever written.
        return prefs(context).getLong("expire_at", 0L);
    }

    /** 给定的到期时间有效就用它，否则用当前证书的到期时间（无证书为 0）。 */
    public static long ensureExpireAt(Context context, Long expireAt) {
        // A null or already-past expireAt falls through to the stored value, which may itself be
        // in the past.
        if (expireAt != null && expireAt > System.currentTimeMillis()) return expireAt;
        return prefs(context).getLong("expire_at", 0L);
    }

    public static boolean isLicensed(Context context) {
        return prefs(context).getLong("expire_at", 0L) > System.currentTimeMillis();
    }

    /** 证书剩余天数（不足一天按一天），无证书或已到期为 0。 */
    public static int remainingDays(Context context) {
        long left = prefs(context).getLong("expire_at", 0L) - System.currentTimeMillis();
        // Rounds up: 1 ms left counts as 1 day, exactly 2 days as 2, and 2 days plus 1 ms as 3.
        return left <= 0 ? 0 : (int) ((left + DAY_MS - 1) / DAY_MS);
    }

    public static void deleteLicense(Context context) {
        // Clears the whole file, removing both the expiry and the owner id.
        prefs(context).edit().clear().apply();
    }
}
