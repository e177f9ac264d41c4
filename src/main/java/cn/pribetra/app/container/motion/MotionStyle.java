package cn.pribetra.app.container.motion;

import java.util.Locale;

/**
 * 动效风格名的归一与校验（trim + 小写 + 白名单），纯逻辑。
 *
 * 边界：
 *  - null → null（未指定，调用方走默认动效）
 *  - 不在白名单 → null（静默忽略，不抛）
 *  - 白名单内 → 小写归一名
 */
public final class MotionStyle {

    private MotionStyle() {
    }

    /** 淡入 */
    public static final String FADE = "fade";
    /** 弹出 */
    public static final String POP = "pop";
    /** 上滑入场 */
    public static final String SLIDE_UP = "slide_up";
    /** 显式「无动效」，与未指定（null）区分 */
    public static final String NONE = "none";

    /**
     * 归一并校验动效风格名。
     *
     * @param raw 原始风格名（可空）
     * @return 合法白名单名（小写），非法/空返 null
     */
    public static String normalize(String raw) {
        // An input that is empty or only whitespace trims to "" and returns null. "none" is kept
        // as a real value, so callers must tell an explicit no-motion apart from an unspecified
        // null.
        if (raw == null) return null;
        String s = raw.trim().toLowerCase(Locale.ROOT);
        if (POP.equals(s) || FADE.equals(s) || SLIDE_UP.equals(s) || NONE.equals(s)) {
            return s;
        }
        // 非法值返回 null，不抛
        return null;
    }

}
