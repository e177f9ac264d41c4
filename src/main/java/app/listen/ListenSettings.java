/*
 * Reads and writes the listening-mode preferences through the AppPreferences singleton, each under
 * a fixed key. Every getter falls back to its default when the read throws or the stored value
 * fails its check, and every setter passes failures to LogUtils.logIgnored instead of throwing.
 * Setters clamp or reject bad input before storing, so stored values normally pass the getter
 * checks when read back. Voice settings are kept per role through sidKey, defaultSid and
 * isValidSid, which all use the same role numbers 0 to 3.
 */
package app.listen;

import android.content.Context;

import cn.pribetra.app.R;
import cn.pribetra.app.app.HjApplication;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;

/**
 * 听题设置（持久化到 AppPreferences）。
 */
public final class ListenSettings {

    // ============ 自动连播 ============

    public static boolean isAutoplay() {
        try {
            return AppPreferences.getInstance().getBoolean("listen_autoplay", false);
        } catch (Throwable t) {
            return false;
        }
    }

    public static void setAutoplay(boolean on) {
        try {
            AppPreferences.getInstance().putBoolean("listen_autoplay", on);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    // ============ 语速（合法范围 0.3~3.0，默认 0.85） ============

    public static float getTtsSpeed() {
        try {
            float v = AppPreferences.getInstance().getFloat("tts_speed", 0.85f);
            // Both bounds are exclusive: a stored 0.3 or 3.0 is replaced by 0.85, as is anything
            // outside them.
            return v > 0.3f && v < 3.0f ? v : 0.85f;
        } catch (Throwable t) {
            return 0.85f;
        }
    }

    /** 预置语速选项 */
    public static final float[] SPEED_OPTIONS = {0.75f, 0.85f, 1.0f, 1.25f, 1.5f};

    /** 语速格式化，如 0.85x、1.0x。 */
    public static String formatSpeed(float v) {
        // Two decimals, then a trailing .00 is cut to one: 1.0 gives "1.00x" and then "1.0x", 0.85
        // stays "0.85x", and 1.5 stays "1.50x". Locale.US keeps the dot as the separator whatever
        // the device locale.
        return String.format(java.util.Locale.US, "%.2fx", v).replace(".00x", ".0x");
    }

    /**
     * Out-of-range input is stored as the default 0.85 rather than rejected. The bounds are the
     * same exclusive ones getTtsSpeed uses, so a later read returns exactly what was stored.
     */
    public static void setTtsSpeed(float old) {
        try {
            // ensure 合法范围
            float v = old > 0.3f && old < 3.0f ? old : 0.85f;
            AppPreferences.getInstance().putFloat("tts_speed", v);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    /** 语速档位标签：0→慢 / 2→快 / 其他→中。 */
    public static String getSpeedLabel(int level) {
        // Level 1 and any value not listed, negatives included, both map to the middle label.
        switch (level) {
            case 0:  return HjApplication.getInstance().getString(R.string.listen_speed_low);
            case 2:  return HjApplication.getInstance().getString(R.string.listen_speed_high);
            case 1:
            default: return HjApplication.getInstance().getString(R.string.listen_speed_mid);
        }
    }

    // ============ 思考时间 ============

    private static final int[] THINK_OPTIONS = {5, 8, 12};
    public static final String[] CHATTY_LABELS = {"cd5", "cd4", "cd3", "cd2", "cd1"};
    public static final int[] PAUSE_OPTIONS = {3, 5, 10};

    public static int getThinkSeconds() {
        try {
            int v = AppPreferences.getInstance().getIntOrDefault("listen_think_sec", 5);
            // Zero or negative stored values are treated as unset and read as 5 seconds.
            return v > 0 ? v : 5;
        } catch (Throwable t) {
            return 5;
        }
    }

    public static void setThinkSeconds(int sec) {
        try {
            AppPreferences.getInstance().putInt("listen_think_sec", sec <= 0 ? 5 : sec);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    public static int getChattyLevel() {
        try {
            int v = AppPreferences.getInstance().getIntOrDefault("listen_chatty", 1);
            // Valid levels are the indices of THINK_OPTIONS, 0 to 2; anything else reads as level
            // 1.
            return (v >= 0 && v < THINK_OPTIONS.length) ? v : 1;
        } catch (Throwable t) {
            return 1;
        }
    }

    public static void setChattyLevel(int level) {
        try {
            AppPreferences.getInstance().putInt("listen_chatty",
                    (level >= 0 && level < THINK_OPTIONS.length) ? level : 1);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    /** 思考倒计时秒数（根据档位）。 */
    public static int getChattyThreshold() {
        // The index stays in bounds because getChattyLevel only returns 0 to 2: the default level
        // 1 gives 8 seconds, level 0 gives 5 and level 2 gives 12.
        return THINK_OPTIONS[getChattyLevel()];
    }

    // ============ 音效开关 ============

    public static boolean isSfxEnabled() {
        try {
            return AppPreferences.getInstance().getBoolean("listen_sfx", true);
        } catch (Throwable t) {
            return true;
        }
    }

    public static void setSfxEnabled(boolean on) {
        try {
            AppPreferences.getInstance().putBoolean("listen_sfx", on);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    // ============ 是否朗读答案 ============

    public static boolean isReadAnswer() {
        try {
            return AppPreferences.getInstance().getBoolean("listen_read_answer", false);
        } catch (Throwable t) {
            return false;
        }
    }

    public static void setReadAnswer(boolean on) {
        try {
            AppPreferences.getInstance().putBoolean("listen_read_answer", on);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    public static boolean isDialogMode() {
        try {
            // Defaults to true, also when the read throws.
            return AppPreferences.getInstance().getBoolean("listen_dialog_mode", true);
        } catch (Throwable th) {
            return true;
        }
    }

    // ============ 音色（stem/option/answer/student） ============

    /** 按角色（0=stem, 1=option, 2=answer, 3=student）读取音色设置，无效时取默认值 */
    public static int getSidValue(int sid) {
        // Roles outside 0 to 3 have no key and get defaultSid's value without reading preferences.
        // A stored value that fails isValidSid also falls back to that default.
        final String key = sidKey(sid);
        int def = defaultSid(sid);
        if (key == null) return def;
        try {
            int v = AppPreferences.getInstance().getIntOrDefault(key, def);
            return isValidSid(sid, v) ? v : def;
        } catch (Throwable t) {
            return def;
        }
    }

    public static void setSid(int sid, int value) {
        final String key = sidKey(sid);
        // Unknown roles and values that fail validation are dropped without any log, so the
        // previous setting stays in place.
        if (key == null || !isValidSid(sid, value)) return;
        try {
            AppPreferences.getInstance().putInt(key, value);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    public static int defaultSid(int sid) {
        // Every role except 3 defaults to 182, unknown roles included; role 3 defaults to 31.
        if (sid == 1) return 182;   // option
        if (sid == 2) return 182;   // answer
        if (sid == 3) return 31;   // student
        return 182;
    }

    /** 首次调用返回答案开关提示并记为已展示，之后返回默认文案。 */
    public static String getHintOrDefault(Context ctx, String defaultHint) {
        try {
            // The flag is set before the hint is returned, so the hint text comes back only from
            // the first call that finds the flag unset; later calls get defaultHint.
            if (!isHintAnswerShown()) {
                setHintAnswerShown(true);
                return "想听答案与解析？点控制条上的「不含答案」开关";
            }
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
        return defaultHint;
    }

    public static boolean isHintAnswerShown() {
        try {
            return AppPreferences.getInstance().getBoolean("listen_hint_answer_shown", false);
        } catch (Throwable t) { return false; }
    }

    public static void setHintAnswerShown(boolean on) {
        try {
            AppPreferences.getInstance().putBoolean("listen_hint_answer_shown", on);
        } catch (Throwable t) { LogUtils.logIgnored(t); }
    }

    /**
     * Maps a role number to its preference key. Null marks an unknown role, and both callers test
     * for it.
     */
    private static String sidKey(int sid) {
        if (sid == 0)
            return "listen_sid_stem";
        if (sid == 1)
            return "listen_sid_option";
        if (sid == 2)
            return "listen_sid_answer";
        if (sid == 3)
            return "listen_sid_student";
        return null;
    }

    /** sid 3 按发言人校验，其余按音色校验。 */
    private static boolean isValidSid(int sid, int v) {
        // Role 3 values are checked against SpeakerOptions and all other roles against
        // VoiceOptions, so the same number can be valid for one role and not for another.
        if (sid == 3)
            return SpeakerOptions.containsSpeaker(v);
        return VoiceOptions.isKnownPitch(v);
    }
}
