package cn.pribetra.app.theme;

import java.util.Locale;
import java.util.Map;

/** 主题数据的纯解析核心：无 Android 依赖。 */
public final class ThemeTokens {

    /** 有 `_night` 变体的品牌语义 token。 */
    public static final String[] NIGHT_TOKEN_NAMES = {
            "brand", "brand_night", "brand_deep", "brand_deep_night",
            "bg", "bg_night", "text_main", "text_main_night", "text_sub", "text_sub_night"
    };

    /** 可由主题覆盖的颜色 token 名（含 `_night` 变体）。 */
    public static final String[] COLOR_TOKEN_NAMES = {
            "color_ed55", "color_f2b5", "color_ed6a", "color_ed80",
            "color_mark_solid", "color_f6a3", "color_f37c", "color_ffeab6",
            "color_ink", "color_text_body_soft", "color_gold_deep",
            "color_gold_light", "color_gold_mid", "color_warn_yellow", "color_danger_red",
            "color_yellow_light", "color_red_light", "color_bad", "color_coin",
            "color_warn", "color_dawn_mid", "color_blush_edge", "color_blush_line",
            "color_blush_tile",
            "color_score_low", "color_score_mid", "color_score_pointer", "color_score_scale_dash",
            "color_score_rose_a",
            "color_danger_soft", "color_err_deep", "color_danger",
            "color_warn_soft", "color_warn_line",
            "color_success", "color_success_green", "color_score_success", "color_success_soft",
            "color_green_light", "nurse_green",
            "color_trade_red", "color_trade_red_deep", "color_tag_gold_tint",
            "color_tag_red_tint", "color_eye_bg", "color_eye_text",
            "c_4A3F35", "c_B8860B", "c_C21F2E", "c_FFCC44",
            // #RRGGBB 字面量对应的 token（命名：hex_<argb8>）
            "color_hex_ffefd9a8", "color_hex_ffffa940", "color_hex_fffa8c16", "color_hex_ffffb300",
            "color_hex_ffffb800", "color_hex_ffffd76a", "color_hex_ffff8ca1", "color_hex_fff59a23",
            "color_hex_ffe24b4a", "color_hex_ffc79a3a", "color_hex_ffe2c268", "color_hex_fffff8e6",
            "color_hex_fffff0d9", "color_hex_ffff9500", "color_hex_ffffaa00", "color_hex_ffff4d4f",
            "legacy_warn_soft", "legacy_text_body_soft",
            "nurse_text_body_soft", "nurse_danger", "nurse_danger_soft", "nurse_danger_border",
            "nurse_warn", "nurse_input_start", "nurse_alert_bg_end", "nurse_alert_border",
            "color_eyecare_tint", "color_text_strong", "color_table_title", "color_3333",
            "nurse_alert_bg_start", "nurse_hairline",
            // 夜间变体
            "color_ffeab6_night", "color_ink_night", "color_text_body_soft_night",
            "color_gold_deep_night", "color_gold_mid_night", "color_yellow_light_night",
            "color_danger_soft_night", "color_err_deep_night", "color_danger_night",
            "color_warn_soft_night", "color_warn_line_night",
            "color_success_night", "color_score_success_night", "color_success_soft_night",
            "color_trade_red_deep_night", "color_eye_text_night",
            "color_hex_ffffa940_night", "color_hex_ffffd76a_night",
            "color_hex_fffff8e6_night", "color_hex_fffff0d9_night",
            "color_hex_ffffaa00_night",
            "nurse_input_start_night", "nurse_alert_bg_end_night", "nurse_alert_border_night",
            "color_text_strong_night", "color_table_title_night", "color_3333_night",
            "nurse_alert_bg_start_night", "nurse_hairline_night",
            "color_bg",
            "color_surface_card",
            "color_text_muted",
    };

    /** 字阶标度 token 名。 */
    public static final String[] TYPE_SCALE_NAMES = {
            "display", "display_s", "display_m", "display_l",
            "screen", "screen_s", "screen_m", "screen_l",
            "module", "module_s", "module_m",
            "body", "body_s", "body_l", "body_xl",
            "aux", "label"
    };

    /** 字体角色键。 */
    public static final String[] TYPE_ROLE_NAMES = {
            "display", "title", "body", "aux", "rhyme", "digit"
    };

    /** 字重 token 名。 */
    public static final String[] WEIGHT_NAMES = {
            "weight_title", "weight_body", "weight_aux"
    };

    /**
     * Linear scan with equals. A null name is never found, and no table may hold a null entry
     * because equals is called on each entry.
     */
    private static boolean contains(String[] table, String name) {
        if (name == null) return false;
        for (String s : table) if (s.equals(name)) return true;
        return false;
    }

    /**
     * 把尺寸（四舍五入，钳到 0..8388607）左移 8 位，与 {@code alpha} 的低 4 位打包为一个 int。
     */
    public static int packSizeAndFlags(float radiusDp, int alpha) {
        // Rounds half away from zero (2.5 → 3, -2.5 → -3), and negatives then clamp to 0. For
        // example, radius 12.4 with alpha 0x1f packs to 12 << 8 | 0xf = 0xC0F, since only alpha's
        // low 4 bits are kept.
        int r = (int) (radiusDp + (radiusDp >= 0 ? 0.5f : -0.5f));
        if (r < 0) r = 0;
        // 0x7fffff is the largest size that still fits below the sign bit after the shift left by
        // 8.
        if (r > 0x7fffff) r = 0x7fffff;
        return (r << 8) | (alpha & 0xf);
    }

    /** 归一化角色键：未知角色 → null。 */
    public static String normalizeTypeRole(String role) {
        if (role == null) return null;
        // Prefix match, so "display_m" and any other name starting with "display" all map to
        // "display". "aux" and "label" must match exactly.
        if (role.startsWith("display")) return "display";
        if (role.startsWith("screen") || role.startsWith("module")) return "title";
        if (role.startsWith("body")) return "body";
        if ("aux".equals(role) || "label".equals(role)) return "aux";
        return null;
    }

    /** 是否含任一有效主题数据（token / typography / font）。 */
    public static boolean hasAnyTokens(Map<String, Integer> tokens,
                                       Map<String, Float> typography,
                                       Map<String, String> fonts) {
        return (tokens != null && !tokens.isEmpty())
                || (typography != null && !typography.isEmpty())
                || (fonts != null && !fonts.isEmpty());
    }

    public static boolean isTypeRole(String name) {
        return contains(TYPE_ROLE_NAMES, name);
    }

    /** 是否为可由主题覆盖的主题色 token。 */
    public static boolean isColorToken(String name) {
        // Brand names and their night forms count too, so "bg_night" is a color token here.
        return contains(NIGHT_TOKEN_NAMES, name) || contains(COLOR_TOKEN_NAMES, name);
    }

    public static boolean isTypeScale(String name) {
        return contains(TYPE_SCALE_NAMES, name);
    }

    public static boolean isWeightToken(String name) {
        return contains(WEIGHT_NAMES, name);
    }

    /** 名称是否合法：trim 后长度 1..40，仅允许字母、数字、空格、'_'、'-'、'.'。 */
    public static boolean isValidName(String name) {
        if (name == null) return false;
        String s = name.trim();
        // Length is checked after trimming, so a name that is only whitespace fails. Inner spaces
        // are allowed.
        if (s.length() < 1 || s.length() > 40) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == ' ' || c == '_' || c == '-' || c == '.';
            if (!ok) return false;
        }
        return true;
    }

    /** 两个尺寸是否视为相等（差值 < 0.51）。 */
    public static boolean nearlyEqual(float a, float b) {
        // Sizes half a step apart still compare equal: 14 and 14.5 are equal, 14 and 14.6 are not.
        return Math.abs(a - b) < 0.51f;
    }

    /**
     * 单个 int 资源的覆盖解析，返回要写入的覆盖值（{@code null} = 无覆盖）。
     * <ul>
     *   <li>包值 == baseline 且 modeToggleColor 已设且不同于 originalColor：已有覆盖时，
     *       覆盖 == 包值 → null，否则保留覆盖；无覆盖时包值 ≠ fallback → fallback，否则 null。</li>
     *   <li>其它：有 baseline 且包值 ≠ fallback、无覆盖或覆盖 == 包值 → null；否则保留覆盖。</li>
     * </ul>
     */
    public static Integer resolveIntOverride(int packed, int fallback, Integer currentOverride,
                                             Integer baseline, int modeToggleColor,
                                             int originalColor) {
        // packedEqualsFb compares against baseline and packedEqualsBl against fallback. Read them
        // by the code, not by the suffix.
        boolean hasFb = baseline != null;
        boolean packedEqualsFb = hasFb && packed == baseline;
        boolean packedEqualsBl = packed == fallback;
        boolean modeSet = hasFb && isSetAndDiffers(modeToggleColor, originalColor);
        // Example: baseline 10, packed 10, modeToggleColor 5, originalColor 3. With no override
        // and fallback 12 this returns 12. With override 10 it returns null.
        if (packedEqualsFb && modeSet) {
            if (currentOverride != null) {
                // Integer compared with int unboxes, so this compares values, not identity.
                return (currentOverride == packed) ? null : currentOverride;
            }
            return packedEqualsBl ? null : fallback;
        }
        // Outside the mode branch, a baseline plus a packed value different from fallback drops
        // any existing override.
        if ((hasFb && !packedEqualsBl) || currentOverride == null || currentOverride == packed) {
            return null;
        }
        return currentOverride;
    }

    /**
     * sp 字号的覆盖解析。{@code baseline} 为 NaN 表示无 baseline；
     * 策略同 {@link #resolveIntOverride}，只认正的覆盖值，浮点按 {@link #nearlyEqual} 容差。
     */
    public static Float resolveFloatOverride(float packed, float fallback, Float currentOverride,
                                             float baseline, int modeToggleColor,
                                             int originalColor) {
        // A NaN baseline means none. Comparisons against NaN would be false anyway.
        boolean hasFb = !Float.isNaN(baseline);
        boolean packedEqualsFb = hasFb && nearlyEqual(packed, baseline);
        boolean packedEqualsBl = nearlyEqual(packed, fallback);
        boolean modeSet = hasFb && isSetAndDiffers(modeToggleColor, originalColor);
        if (packedEqualsFb && modeSet) {
            if (currentOverride != null && currentOverride > 0) {
                return nearlyEqual(currentOverride, packed) ? null : currentOverride;
            }
            return packedEqualsBl ? null : fallback;
        }
        // !(x > 0) is also true for NaN, so NaN, zero and negative overrides all count as absent.
        if ((hasFb && !packedEqualsBl) || currentOverride == null || !(currentOverride > 0)
                || nearlyEqual(currentOverride, packed)) {
            return null;
        }
        return currentOverride;
    }

    public static boolean isSetAndDiffers(int a, int b) {
        // 0 means unset and never counts as set, whatever b is.
        return a != 0 && a != b;
    }

    /** 夜间且存在 `_night` 变体时返回其名，否则返回基名。 */
    public static String withNightSuffix(String base, boolean isNight) {
        if (base == null) return null;
        String cand = base + "_night";
        // Only COLOR_TOKEN_NAMES is consulted. A brand name like "brand" never gets the suffix
        // here; brand names go through withNightIfBrand.
        return (isNight && contains(COLOR_TOKEN_NAMES, cand)) ? cand : base;
    }

    /**
     * 解析 {@code #RGB} / {@code #RRGGBB} / {@code #AARRGGBB} 为 ARGB int；不可解析返回 {@code null}。
     */
    public static Integer parseHexColor(String raw) {
        if (raw == null) return null;
        String h = raw.trim();
        if (h.startsWith("#")) h = h.substring(1);
        // A single leading '#' is optional. Every length other than 3, 6 or 8 digits is rejected.
        if (h.length() != 3 && h.length() != 6 && h.length() != 8) return null;
        for (int i = 0; i < h.length(); i++) {
            if (Character.digit(h.charAt(i), 16) < 0) return null;
        }
        try {
            if (h.length() == 3) {
                int r = Integer.parseInt(h.substring(0, 1), 16);
                int g = Integer.parseInt(h.substring(1, 2), 16);
                int b = Integer.parseInt(h.substring(2, 3), 16);
                // Each nibble is doubled by *17, which binds tighter than <<. For example, "#F80"
                // gives 0xFFFF8800.
                return 0xFF000000 | (r * 17 << 16) | (g * 17 << 8) | (b * 17);
            }
            // Parsed as long because 8-digit values above 7FFFFFFF overflow Integer.parseInt. For
            // example, "#80FF0000" becomes the negative int 0x80FF0000.
            long v = Long.parseLong(h, 16);
            // Six-digit colors get opaque alpha.
            if (h.length() == 6) v |= 0xFF000000L;
            return (int) (v & 0xFFFFFFFFL);
        } catch (Exception ignored) {
            return null;
        }
    }

    /** 品牌语义 token（bg / text_main / text_sub / brand / brand_deep）在夜间取 {@code _night} 名。 */
    public static String withNightIfBrand(String tokenName, boolean isNight) {
        if (tokenName == null) return null;
        boolean brand = "bg".equals(tokenName) || "text_main".equals(tokenName)
                || "text_sub".equals(tokenName) || "brand".equals(tokenName)
                || "brand_deep".equals(tokenName);
        if (!brand) return tokenName;
        // The suffix is added without checking that the night token exists.
        return isNight ? (tokenName + "_night") : tokenName;
    }

    /** factor > 0 时按倍率缩放，否则原样返回。 */
    public static float scaleBy(float packed, float factor) {
        // A factor that is zero, negative or NaN leaves the value unchanged.
        return factor > 0 ? packed * factor : packed;
    }

    /** 角色 → 权重 token 名：标题族(display/title)→weight_title，正文族(body/rhyme/digit)
     *  →weight_body，次级(aux)→weight_aux；未知角色 → null。 */
    public static String weightForRole(String role) {
        // Expects normalized roles. A raw scale name like "body_s" returns null, and
        // normalizeTypeRole never yields "rhyme" or "digit".
        if (role == null) return null;
        if ("display".equals(role) || "title".equals(role)) return "weight_title";
        if ("body".equals(role) || "rhyme".equals(role) || "digit".equals(role)) return "weight_body";
        if ("aux".equals(role)) return "weight_aux";
        return null;
    }

    /** 字重字符串 → 规范值（normal / bold），不支持返 null。 */
    public static String parseFontWeight(String raw) {
        if (raw == null) return null;
        // Locale.US keeps the lowercasing independent of the device locale.
        String s = raw.trim().toLowerCase(Locale.US);
        if ("normal".equals(s)) return "normal";
        if ("bold".equals(s)) return "bold";
        return null;
    }

    /** 浮点尺寸按 TypedValue 的 complex 格式编码（unit 如 TypedValue.COMPLEX_UNIT_PX）。 */
    public static int toComplexDimension(float value, int unit) {
        boolean neg = value < 0;
        if (neg) value = -value;
        long bits = (long) (value * (1 << 23) + .5f);
        int radix;
        int shift;
        if ((bits & 0x7fffff) == 0) {
            radix = android.util.TypedValue.COMPLEX_RADIX_23p0;
            shift = 23;
        } else if ((bits & 0xffffffffff800000L) == 0) {
            radix = android.util.TypedValue.COMPLEX_RADIX_0p23;
            shift = 0;
        } else if ((bits & 0xffffffff80000000L) == 0) {
            radix = android.util.TypedValue.COMPLEX_RADIX_8p15;
            shift = 8;
        } else if ((bits & 0xffffff8000000000L) == 0) {
            radix = android.util.TypedValue.COMPLEX_RADIX_16p7;
            shift = 16;
        } else {
            radix = android.util.TypedValue.COMPLEX_RADIX_23p0;
            shift = 23;
        }
        int mantissa = (int) ((bits >> shift) & android.util.TypedValue.COMPLEX_MANTISSA_MASK);
        if (neg) mantissa = (-mantissa) & android.util.TypedValue.COMPLEX_MANTISSA_MASK;
        return (mantissa << android.util.TypedValue.COMPLEX_MANTISSA_SHIFT)
                | (radix << android.util.TypedValue.COMPLEX_RADIX_SHIFT)
                | (unit & android.util.TypedValue.COMPLEX_UNIT_MASK);
    }
}
