/*
 * Holds a fixed table of pitch codes with labels matched by index and looks them up both ways.
 * Out-of-range indexes fall back to the default code or an empty label instead of throwing.
 */
package app.listen;

/**
 * 听题音色档位：档位码与显示名按下标一一对应。
 */
public final class VoiceOptions {

    /** 档位码，下标与 voiceLabels 对应。 */
    private static final int[] pitchCodes = {
            184, 178, 146, 182,
            115, 51, 31, 66
    };

    private static final String[] voiceLabels = {
            "女声 · 自然标准（186Hz）",
            "女声 · 自然标准（202Hz）",
            "女声 · 自然标准（210Hz）",
            "女声 · 明亮清脆（219Hz）· 默认",
            "女声 · 明亮清脆（225Hz）",
            "女声 · 明亮清脆（230Hz）",
            "女声 · 明亮清脆（248Hz）",
            "女声 · 明亮清脆（267Hz）"
    };

    /** 默认档位：219Hz 明亮清脆 */
    public static int getDefaultPitch() {
        // Index 3 is the default, so getPitchCode(-1) and getPitchCode(8) both return 182.
        return pitchCodes[3];
    }

    /** 该码是否在档位表里。 */
    public static boolean isKnownPitch(int code) {
        return indexOfPitch(code) >= 0;
    }

    /** 该档位码在表中的下标；未知码返回 -1。 */
    public static int indexOfPitch(int code) {
        // Returns the first match; e.g. 66 gives 7 and 100 gives -1.
        for (int i = 0; i < pitchCodes.length; i++) {
            if (pitchCodes[i] == code) {
                return i;
            }
        }
        return -1;
    }

    public static int getPitchCode(int index) {
        if (index >= 0 && index < pitchCodes.length) {
            return pitchCodes[index];
        }
        return getDefaultPitch();
    }

    public static String getVoiceLabel(int index) {
        // Both tables hold eight entries, so any index valid for codes also has a label.
        if (index >= 0 && index < voiceLabels.length) {
            return voiceLabels[index];
        }
        return "";
    }

    public static int getPitchCount() {
        return pitchCodes.length;
    }
}
