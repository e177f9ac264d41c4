/*
 * Lists the exit kinds and maps configuration strings to them.
 */
package app.layer;

import java.util.Locale;

/**
 * 出口类型；{@link #code()} 是配置里使用的小写标识。
 */
public enum ExitKind {
    DRILL("drill"), CROSS("cross"), LOOP("loop"), UP("up"),
    SIBLING("sibling"), PARALLEL("parallel"), BRANCH("branch"),
    DEEPLINK("deeplink");

    private final String code;

    ExitKind(String code) {
        this.code = code;
    }

    /**
     * 从 code 解析 kind（忽略大小写与首尾空白）；null 或未知 → null。
     * 非空的未知码记入 {@link DebugLog}。
     */
    public static ExitKind fromCode(String code) {
        if (code == null) return null;
        String key = code.trim().toLowerCase(Locale.ROOT);
        // Linear scan over the constants, comparing each code with the normalized key; " Drill "
        // resolves to DRILL.
        for (ExitKind k : values()) if (k.code.equals(key)) return k;
        // Blank input returns null without a log entry; an unknown code such as "jump" is logged
        // and also returns null.
        if (!key.isEmpty()) DebugLog.log("ExitKind", "未知 exit kind=\"" + code + "\" → 忽略该边（请核对配置拼写）");
        return null;
    }

    public String code() {
        return code;
    }

    /** 枚举值个数。 */
    public static final int COUNT = ExitKind.values().length;
}
