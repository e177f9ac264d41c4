/*
 * Stores the minor-mode settings in AppPreferences: the on switch, minutes used today, the daily
 * limit, the night-mode switch and a passcode. Used minutes are tagged with the date they were
 * counted on, so reads on a new day return 0 and the next write starts over. getBlockMessage
 * decides whether the limit or the night window applies. checkAndBlock turns that into UI: a
 * passcode prompt for a night-only block with a 4-digit passcode set, otherwise a toast and
 * finish. Every preference read falls back to a default on exception.
 */
package cn.pribetra.app.uilts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import cn.pribetra.app.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 青少年模式本地管理，存本地 AppPreferences。
 * 功能：累计使用时长、每日上限(30/60/120)、夜间模式(22:00-次日6:00, 4位密码解锁)。
 * {@link #checkAndBlock} 封装时间+夜间判断与拦截 UI。
 */
public final class MinorModeManager {

    private static final String KEY_MINOR_ON = "minor_mode_on";        // boolean
    private static final String KEY_USED_MIN = "minor_used_min";       // 当日已用分钟
    private static final String KEY_USED_DAY = "minor_used_day";       // yyyy-MM-dd，换天清零
    private static final String KEY_LIMIT_MIN = "minor_limit_min";     // 每日上限 30/60/120
    private static final String KEY_NIGHT_ON = "minor_night_on";       // boolean
    private static final String KEY_PASSCODE = "minor_passcode";       // 4 位数字密码

    /** 上限档位：30 / 60(1 小时) / 120(2 小时) 分钟 */
    public static final int[] limitOptions = {30, 60, 120};

    private static String today() {
        // Formatted in the device's default time zone, so the day rollover follows the device
        // clock.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
    }

    // ==================== 青少年模式开关 ====================

    public static boolean isMinorModeOn(Context c) {
        try {
            return AppPreferences.getInstance().getBoolean(KEY_MINOR_ON, false);
        } catch (Exception e) {
            return false;
        }
    }

    public static void setMinorModeOn(Context c, boolean on) {
        try {
            AppPreferences.getInstance().putBoolean(KEY_MINOR_ON, on);
        } catch (Exception ignore) {
        }
    }

    // ==================== 每日累计时长（跨天自动清零） ====================

    /** 当日已用分钟。换天自动从 0 重新计。 */
    public static int getUsedMinutes(Context c) {
        try {
            String day = AppPreferences.getInstance().getStringOrDefault(KEY_USED_DAY, "");
            // A stale or missing date means the stored count is from an earlier day; it is
            // ignored, not deleted.
            if (!today().equals(day)) {
                return 0;
            }
            return AppPreferences.getInstance().getIntOrDefault(KEY_USED_MIN, 0);
        } catch (Exception e) {
            return 0;
        }
    }

    /** 累加使用时长（毫秒→分钟，不足一分钟不计，换天自动重置）。 */
    public static void addUsedTime(Context c, long durationMs) {
        // Integer division drops the remainder: 179000 ms becomes 2 minutes, and 59000 ms becomes
        // 0, which returns without writing.
        int min = (int) (durationMs / 60000L);
        if (min <= 0) {
            return;
        }
        try {
            // getUsedMinutes yields 0 on a new day, so the sum restarts. Writing today's date
            // alongside the count marks it as current.
            int cur = getUsedMinutes(c) + min;
            AppPreferences.getInstance().putString(KEY_USED_DAY, today());
            AppPreferences.getInstance().putInt(KEY_USED_MIN, cur);
        } catch (Exception ignore) {
        }
    }

    // ==================== 夜间模式 ====================

    public static boolean isNightModeOn(Context c) {
        try {
            return AppPreferences.getInstance().getBoolean(KEY_NIGHT_ON, false);
        } catch (Exception e) {
            return false;
        }
    }

    public static void setNightModeOn(Context c, boolean on) {
        try {
            AppPreferences.getInstance().putBoolean(KEY_NIGHT_ON, on);
        } catch (Exception ignore) {
        }
    }

    /** 是否处于夜间时段：22:00 - 次日 06:00（跨 0 点区间） */
    public static boolean isNightTime() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Hours 22, 23 and 0 through 5 count as night; from 06:00 on it is day.
        return hour >= 22 || hour < 6;
    }

    public static String getPasscode(Context c) {
        try {
            return AppPreferences.getInstance().getStringOrDefault(KEY_PASSCODE, "");
        } catch (Exception e) {
            return "";
        }
    }

    public static void setPasscode(Context c, String passcode) {
        try {
            AppPreferences.getInstance().putString(KEY_PASSCODE, passcode == null ? "" : passcode);
        } catch (Exception ignore) {
        }
    }

    public static boolean hasPasscode(Context c) {
        String p = getPasscode(c);
        // Only the length is checked, so any 4-character string counts; the empty default does
        // not.
        return p != null && p.length() == 4;
    }

    // ==================== 每日上限 ====================

    public static int getLimitMinutes(Context c) {
        try {
            // An unset limit defaults to 60 minutes.
            return AppPreferences.getInstance().getIntOrDefault(KEY_LIMIT_MIN, 60);
        } catch (Exception e) {
            return 60;
        }
    }

    public static void setLimitMinutes(Context c, int minutes) {
        try {
            AppPreferences.getInstance().putInt(KEY_LIMIT_MIN, minutes);
        } catch (Exception ignore) {
        }
    }

    // ==================== 拦截判断 + UI ====================

    /** 命中拦截（时长超限 / 夜间时段）一句提示，否则 null。 */
    public static String getBlockMessage(Context c) {
        if (!isMinorModeOn(c)) {
            return null;
        }
        // The limit check comes before the night check, so the message names the limit when both
        // apply.
        if (getUsedMinutes(c) >= getLimitMinutes(c)) {
            return c.getString(R.string.copy_minor_block_limit, getLimitMinutes(c));
        }
        if (isNightModeOn(c) && isNightTime()) {
            return c.getString(R.string.copy_minor_block_night);
        }
        return null;
    }

    /**
     * 命中拦截则弹框告知用户并 finish()本页面，返回 true；未命中返回 false。
     * 仅因夜间时段命中且已设 4 位密码 → 弹密码输入框，答对不拦；答错/取消都 finish()。
     */
    public static boolean checkAndBlock(Activity act) {
        if (!isMinorModeOn(act)) {
            return false;
        }
        String msg = getBlockMessage(act);
        if (msg == null) {
            return false;
        }
        // Recomputes which branch getBlockMessage took: night is true only when the limit is not
        // reached, mirroring its order.
        boolean night = !(getUsedMinutes(act) >= getLimitMinutes(act)) && isNightModeOn(act) && isNightTime();
        if (night && hasPasscode(act)) {
            EditText input = new EditText(act);
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            input.setHint(R.string.copy_minor_passcode_hint);
            new AlertDialog.Builder(act)
                    .setTitle(R.string.copy_minor_passcode_title)
                    .setView(input)
                    .setCancelable(false)
                    .setPositiveButton(R.string.copy_minor_ok,
                            (d, w) -> verifyPasscode(input, act, d, w))
                    .setNegativeButton(R.string.copy_minor_cancel,
                            (d, w) -> exitOnCancel(act, msg, d, w))
                    .show();
            // 是否放行由弹框决定，这里返回 true=已处理
            return true;
        }
        // Limit blocks, and night blocks without a 4-digit passcode, end here with the message and
        // a finish.
        Toast.makeText(act, msg, Toast.LENGTH_LONG).show();
        act.finish();
        return true;
    }

    private static void verifyPasscode(EditText input, Activity act, DialogInterface d, int w) {
        String typed = input.getText() == null ? "" : input.getText().toString().trim();
        // A correct entry just lets the dialog close and the activity stay. Unlike MinorModeGuard,
        // it sets no unlock flag, so the next check prompts again.
        if (typed.equals(getPasscode(act))) {
            return; // 答对 → 不拦，放行
        }
        Toast.makeText(act, R.string.copy_minor_passcode_wrong, Toast.LENGTH_SHORT).show();
        act.finish();
    }

    private static void exitOnCancel(Activity act, String msg, DialogInterface d, int w) {
        // Cancel shows the original block message before finishing.
        Toast.makeText(act, msg, Toast.LENGTH_LONG).show();
        act.finish();
    }
}
