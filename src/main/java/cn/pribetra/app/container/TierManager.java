/*
 * Chooses one of four UI size tiers and turns it into a font scale. A tier set through setTier is
 * used only while the user-set flag is on. Otherwise getTier uses a tier stored by
 * applyRemoteTier, which can only be senior, standard or refined, or standard when none is stored.
 * Stored values outside the four constants, a null context and read errors all fall back to
 * standard. getFontScale multiplies the tier's base factor by the system font scale, which is
 * clamped to between 1.0 and 1.3 and cached after the first successful read.
 */
package cn.pribetra.app.container;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;

public final class TierManager {
    /**
     * Tier values are stored as plain ints; getTier accepts only these four and maps everything
     * else to standard.
     */
    public static final int TIER_SENIOR = 0;
    public static final int TIER_STANDARD = 1;
    public static final int TIER_REFINED = 2;
    public static final int TIER_LARGE = 3;

    /**
     * Preference keys: the user's tier, the user-set flag, the remote tier and the flag saying a
     * remote tier was stored.
     */
    private static final String SP_KEY_TIER = "ui_tier";
    private static final String SP_KEY_USER_SET = "ui_tier_user_set";
    private static final String SP_KEY_REMOTE_TIER = "ui_tier_remote_value";
    private static final String SP_KEY_REMOTE_SET = "ui_tier_remote_set";

    private TierManager() {
    }

    public static void setTier(Context context, int tier) {
        // The tier is not validated; a value such as 7 is saved and the flag is raised, after
        // which getTier reports standard.
        try {
            AppPreferences.getInstance().putInt(SP_KEY_TIER, tier);
            AppPreferences.getInstance().putBoolean(SP_KEY_USER_SET, true);
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }

    public static int getTier(Context context) {
        // A null context gives standard before preferences are read, although the reads below do
        // not use the context.
        if (context == null) return TIER_STANDARD;
        try {
            boolean userSet = AppPreferences.getInstance().getBoolean(SP_KEY_USER_SET, false);
            // Until the user picks a tier this returns the stored remote tier, or standard if none.
            if (!userSet) {
                if (AppPreferences.getInstance().getBoolean(SP_KEY_REMOTE_SET, false)) {
                    int remote = AppPreferences.getInstance().getIntOrDefault(SP_KEY_REMOTE_TIER, TIER_STANDARD);
                    // Only applyRemoteTier writes this key in this class, and it never stores
                    // TIER_LARGE, so the check guards against other stored values.
                    if (remote == TIER_SENIOR || remote == TIER_STANDARD || remote == TIER_REFINED || remote == TIER_LARGE) {
                        return remote;
                    }
                }
                return TIER_STANDARD;
            }
            // Reached only when the user-set flag is on; clearUserSet turns the flag off without
            // erasing this saved value.
            int saved = AppPreferences.getInstance().getIntOrDefault(SP_KEY_TIER, TIER_STANDARD);
            if (saved == TIER_SENIOR || saved == TIER_STANDARD || saved == TIER_REFINED || saved == TIER_LARGE) {
                return saved;
            }
        } catch (Exception ignore) {
        }
        return TIER_STANDARD;
    }

    public static boolean hasExplicitTier(Context context) {
        try {
            // This is true if either the user chose a tier or a remote one was stored.
            return AppPreferences.getInstance().getBoolean(SP_KEY_USER_SET, false)
                || AppPreferences.getInstance().getBoolean(SP_KEY_REMOTE_SET, false);
        } catch (Exception ignore) {
            return false;
        }
    }

    public static boolean applyRemoteTier(Context context, String remoteTierCode) {
        if (context == null || remoteTierCode == null) return false;
        try {
            int target;
            // Codes are matched ignoring case, so "ELDER_LOW" works. No code maps to TIER_LARGE,
            // and an unknown code returns false and leaves the stored values untouched.
            if ("elder_low".equalsIgnoreCase(remoteTierCode)) {
                target = TIER_SENIOR;
            } else if ("standard".equalsIgnoreCase(remoteTierCode)) {
                target = TIER_STANDARD;
            } else if ("premium".equalsIgnoreCase(remoteTierCode)) {
                target = TIER_REFINED;
            } else {
                return false;
            }
            // This does not affect a tier chosen by the user; while the user-set flag is on,
            // getTier ignores the remote value.
            AppPreferences.getInstance().putBoolean(SP_KEY_REMOTE_SET, true);
            AppPreferences.getInstance().putInt(SP_KEY_REMOTE_TIER, target);
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }

    public static void clearUserSet() {
        try {
            AppPreferences.getInstance().putBoolean(SP_KEY_USER_SET, false);
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }

    public static float getFontScale(Context context) {
        int tier = getTier(context);
        float base;
        // For example, senior with a system scale of 1.3 gives 1.20 × 1.3 = 1.56, and refined with
        // 1.0 gives 0.8.
        switch (tier) {
            case TIER_SENIOR:
                base = 1.20f;
                break;
            case TIER_REFINED:
                base = 0.80f;
                break;
            case TIER_LARGE:
                base = 1.10f;
                break;
            default:
                base = 1.0f;
                break;
        }
        return base * systemFontScale(context);
    }

    /**
     * The value -1 means not read yet. The field is volatile, so other threads see the cached
     * value once it is written.
     */
    private static volatile float sSystemFontScale = -1f;

    // 读取并缓存系统字体缩放，限制在 [1.0, 1.3]
    public static float systemFontScale(Context context) {
        float cached = sSystemFontScale;
        // Once a value is cached, the context is ignored and later changes to the system setting
        // are not picked up in this process.
        if (cached > 0f) return cached;
        if (context == null) return 1f;
        try {
            float v = android.provider.Settings.System.getFloat(
                context.getContentResolver(),
                android.provider.Settings.System.FONT_SCALE,
                1.0f
            );
            // Clamped into range: 0.85 becomes 1.0 and 1.5 becomes 1.3, so the system setting can
            // only enlarge text, by at most 30%.
            if (v < 1.0f) v = 1.0f;
            if (v > 1.3f) v = 1.3f;
            sSystemFontScale = v;
            return v;
        } catch (Exception e) {
            android.util.Log.w("TierManager", "systemFontScale 读取失败：" + e);
            return 1f;
        }
    }

    public static String getTierName(int tier) {
        // Returns the display label for a tier; standard and any unknown value get the default
        // label.
        switch (tier) {
            case TIER_SENIOR:
                return "大字号";
            case TIER_REFINED:
                return "小字号";
            case TIER_LARGE:
                return "较大字号";
            default:
                return "标准";
        }
    }
}
