/*
 * Holds the static data and side-effect-free helpers that the theme code uses to map resources to
 * token names. Name lists define which color, type-scale, role and weight tokens exist; helpers
 * validate names, pick _night variants, parse hex colors, pack sizes, encode complex dimensions
 * and decide override values. Two tables pair color resource IDs with a per-mille offset and an
 * alpha and are packed into maps that ThemeColors reads to blend brand colors, while two parallel
 * arrays give the name of each themeable color resource. Static fields initialize in text order,
 * so each table sits above the code that builds a map from it.
 */
package cn.pribetra.app.theme;

import cn.pribetra.app.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 主题数据的解析核心，以及主题用到的资源 ID 查找表。
 *
 * <p>Static lookup tables map color, dimen and attr resource IDs to token names, offset and
 * alpha pairs, and grouped ID lists. All state is built once during class initialization and is
 * never changed afterwards.
 */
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
     * Linear, case-sensitive scan; a null name is never a member, and every entry of table must be
     * non-null.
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
        // Rounds half away from zero: radiusDp 12.6 with alpha 0x1F gives r = 13 and (13 << 8) |
        // 0xF = 3343. The upper clamp keeps r << 8 below the sign bit.
        int r = (int) (radiusDp + (radiusDp >= 0 ? 0.5f : -0.5f));
        if (r < 0) r = 0;
        if (r > 0x7fffff) r = 0x7fffff;
        // e.g. alpha 255 is stored as 15.
        return (r << 8) | (alpha & 0xf);
    }

    /** 归一化角色键：未知角色 → null。 */
    public static String normalizeTypeRole(String role) {
        // Takes a type-scale name and returns its role key: "display_l" gives "display",
        // "screen_s" and "module_m" give "title", "body_xl" gives "body". Matching is by prefix
        // except for aux and label, so a role key such as "title", "rhyme" or "digit" gives null.
        if (role == null) return null;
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
        // A null map and an empty map both count as no data.
        return (tokens != null && !tokens.isEmpty())
                || (typography != null && !typography.isEmpty())
                || (fonts != null && !fonts.isEmpty());
    }

    /**
     * Exact match against TYPE_ROLE_NAMES, so "title" passes and "screen" does not.
     */
    public static boolean isTypeRole(String name) {
        return contains(TYPE_ROLE_NAMES, name);
    }

    /** 是否为可由主题覆盖的主题色 token。 */
    public static boolean isColorToken(String name) {
        // e.g. "brand_night" is found in NIGHT_TOKEN_NAMES and "color_ink_night" in
        // COLOR_TOKEN_NAMES.
        return contains(NIGHT_TOKEN_NAMES, name) || contains(COLOR_TOKEN_NAMES, name);
    }

    /**
     * Exact match, so "body_xl" passes but "Body" does not.
     */
    public static boolean isTypeScale(String name) {
        return contains(TYPE_SCALE_NAMES, name);
    }

    /**
     * Only the three weight_ names pass.
     */
    public static boolean isWeightToken(String name) {
        return contains(WEIGHT_NAMES, name);
    }

    /** 名称是否合法：trim 后长度 1..40，仅允许字母、数字、空格、'_'、'-'、'.'。 */
    public static boolean isValidName(String name) {
        if (name == null) return false;
        // Outer spaces are removed before the length check while inner spaces stay allowed, so "
        // Day 2 " passes with length 5. Only ASCII letters pass, so any non-ASCII character
        // rejects the name.
        String s = name.trim();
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
        // e.g. 14 and 14.5 count as equal, 14 and 14.6 do not.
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
        // Worked case: packed 5, baseline 5, modeToggleColor 7, originalColor 3, no current
        // override and fallback 9 take the first branch and, since 5 differs from 9, return 9.
        // With baseline null, override 8 and packed 5, every term of the second test is false and
        // 8 is kept.
        boolean hasFb = baseline != null;
        boolean packedEqualsFb = hasFb && packed == baseline;
        boolean packedEqualsBl = packed == fallback;
        boolean modeSet = hasFb && isSetAndDiffers(modeToggleColor, originalColor);
        if (packedEqualsFb && modeSet) {
            if (currentOverride != null) {
                // currentOverride is unboxed here, so values are compared, not references.
                return (currentOverride == packed) ? null : currentOverride;
            }
            // e.g. no override with packed 5 and fallback 5 gives null, since writing the fallback
            // would change nothing.
            return packedEqualsBl ? null : fallback;
        }
        // e.g. baseline 5, packed 5, fallback 5, modeToggleColor 0 and override 8 skip the first
        // branch, fail every term here, and keep 8.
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
        boolean hasFb = !Float.isNaN(baseline);
        boolean packedEqualsFb = hasFb && nearlyEqual(packed, baseline);
        // Both comparisons use the 0.51 tolerance, e.g. packed 14.3 matches a baseline of 14.
        boolean packedEqualsBl = nearlyEqual(packed, fallback);
        boolean modeSet = hasFb && isSetAndDiffers(modeToggleColor, originalColor);
        if (packedEqualsFb && modeSet) {
            // e.g. override 0f with packed 14 and fallback 16 falls through and returns 16,
            // because 14 and 16 differ by more than 0.51.
            if (currentOverride != null && currentOverride > 0) {
                return nearlyEqual(currentOverride, packed) ? null : currentOverride;
            }
            // With packed 14 and fallback 14.4 this gives null, since the two count as equal.
            return packedEqualsBl ? null : fallback;
        }
        // !(currentOverride > 0) is also true for a NaN override, so NaN is dropped as well.
        if ((hasFb && !packedEqualsBl) || currentOverride == null || !(currentOverride > 0)
                || nearlyEqual(currentOverride, packed)) {
            return null;
        }
        return currentOverride;
    }

    public static boolean isSetAndDiffers(int a, int b) {
        // Zero means unset: (0, 5) is false, (7, 7) is false, (7, 5) is true.
        return a != 0 && a != b;
    }

    /** 夜间且存在 `_night` 变体时返回其名，否则返回基名。 */
    public static String withNightSuffix(String base, boolean isNight) {
        if (base == null) return null;
        // Only names listed in COLOR_TOKEN_NAMES get the suffix: at night "color_ink" becomes
        // "color_ink_night", while "color_ed55" stays as is because no "color_ed55_night" is
        // listed. "brand" and the other brand names are not in that list and stay unchanged;
        // withNightIfBrand handles them.
        String cand = base + "_night";
        return (isNight && contains(COLOR_TOKEN_NAMES, cand)) ? cand : base;
    }

    /**
     * 解析 {@code #RGB} / {@code #RRGGBB} / {@code #AARRGGBB} 为 ARGB int；不可解析返回 {@code null}。
     */
    public static Integer parseHexColor(String raw) {
        if (raw == null) return null;
        // Whitespace around the value is ignored.
        String h = raw.trim();
        // One leading '#' is optional, so "F80" parses like "#F80".
        if (h.startsWith("#")) h = h.substring(1);
        // Other lengths, such as a 4-digit #ARGB form, return null.
        if (h.length() != 3 && h.length() != 6 && h.length() != 8) return null;
        for (int i = 0; i < h.length(); i++) {
            // Rejects non-hex input before parsing, e.g. "GG0000" returns null.
            if (Character.digit(h.charAt(i), 16) < 0) return null;
        }
        try {
            if (h.length() == 3) {
                int r = Integer.parseInt(h.substring(0, 1), 16);
                int g = Integer.parseInt(h.substring(1, 2), 16);
                int b = Integer.parseInt(h.substring(2, 3), 16);
                // Multiplying by 17 repeats the nibble: "#F80" gives channels 255, 136 and 0, i.e.
                // 0xFFFF8800.
                return 0xFF000000 | (r * 17 << 16) | (g * 17 << 8) | (b * 17);
            }
            // Parsed as long because eight digits can exceed Integer.MAX_VALUE, e.g. "FF112233".
            long v = Long.parseLong(h, 16);
            if (h.length() == 6) v |= 0xFF000000L;
            // Keeps the low 32 bits, so an alpha of 0x80 or more makes the int negative.
            return (int) (v & 0xFFFFFFFFL);
        } catch (Exception ignored) {
            return null;
        }
    }

    /** 品牌语义 token（bg / text_main / text_sub / brand / brand_deep）在夜间取 {@code _night} 名。 */
    public static String withNightIfBrand(String tokenName, boolean isNight) {
        if (tokenName == null) return null;
        // Unlike withNightSuffix this checks no name list; the five names always get the suffix at
        // night, e.g. "bg" gives "bg_night" whether or not that token has a value.
        boolean brand = "bg".equals(tokenName) || "text_main".equals(tokenName)
                || "text_sub".equals(tokenName) || "brand".equals(tokenName)
                || "brand_deep".equals(tokenName);
        if (!brand) return tokenName;
        // Names outside the five come back unchanged in either mode, e.g. "color_ink".
        return isNight ? (tokenName + "_night") : tokenName;
    }

    /** factor > 0 时按倍率缩放，否则原样返回。 */
    public static float scaleBy(float packed, float factor) {
        // A factor of 0, a negative factor or NaN all leave packed unchanged.
        return factor > 0 ? packed * factor : packed;
    }

    /** 角色 → 权重 token 名：标题族(display/title)→weight_title，正文族(body/rhyme/digit)
     *  →weight_body，次级(aux)→weight_aux；未知角色 → null。 */
    public static String weightForRole(String role) {
        // Expects a role key as listed in TYPE_ROLE_NAMES or returned by normalizeTypeRole;
        // matching is exact.
        if (role == null) return null;
        if ("display".equals(role) || "title".equals(role)) return "weight_title";
        if ("body".equals(role) || "rhyme".equals(role) || "digit".equals(role)) return "weight_body";
        if ("aux".equals(role)) return "weight_aux";
        return null;
    }

    /** 字重字符串 → 规范值（normal / bold），不支持返 null。 */
    public static String parseFontWeight(String raw) {
        if (raw == null) return null;
        // Trims and lowercases with Locale.US so the result does not depend on the device locale:
        // " Bold " gives "bold", while a numeric weight such as "700" gives null.
        String s = raw.trim().toLowerCase(Locale.US);
        if ("normal".equals(s)) return "normal";
        if ("bold".equals(s)) return "bold";
        return null;
    }

    /** 浮点尺寸按 TypedValue 的 complex 格式编码（unit 如 TypedValue.COMPLEX_UNIT_PX）。 */
    public static int toComplexDimension(float value, int unit) {
        // The sign is handled apart and the magnitude becomes a fixed-point number with 23
        // fraction bits; the radix is then the one that keeps the most precision in a 24-bit
        // mantissa.
        boolean neg = value < 0;
        if (neg) value = -value;
        // Scaling by 1 << 23 turns e.g. 1.5 into 12582912; adding 0.5 before the cast rounds
        // instead of truncating.
        long bits = (long) (value * (1 << 23) + .5f);
        int radix;
        int shift;
        // No fraction bits means a whole number, e.g. 16 becomes mantissa 16 with radix 23p0.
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
            // Larger values keep the integer part only and drop the fraction.
            radix = android.util.TypedValue.COMPLEX_RADIX_23p0;
            shift = 23;
        }
        // Keeps the 24 mantissa bits left after the shift chosen above.
        int mantissa = (int) ((bits >> shift) & android.util.TypedValue.COMPLEX_MANTISSA_MASK);
        // A negative value is stored as the 24-bit two's complement of the mantissa.
        if (neg) mantissa = (-mantissa) & android.util.TypedValue.COMPLEX_MANTISSA_MASK;
        // Mantissa goes above COMPLEX_MANTISSA_SHIFT, radix at COMPLEX_RADIX_SHIFT, and unit in
        // the low bits under COMPLEX_UNIT_MASK.
        return (mantissa << android.util.TypedValue.COMPLEX_MANTISSA_SHIFT)
                | (radix << android.util.TypedValue.COMPLEX_RADIX_SHIFT)
                | (unit & android.util.TypedValue.COMPLEX_UNIT_MASK);
    }

    /**
     * Maps a color resource ID to (offset << 8) | alpha from colorAlphaTable; read by getAlpha and
     * getOffset.
     */
    private static final HashMap<Integer, Integer> colorAlphaMap;
    /**
     * Same packing for colorRangeTable; read by getRangeAlpha and getRangeOffset.
     */
    private static final HashMap<Integer, Integer> colorRangeMap;

    // 每行：{颜色资源 ID, 偏移量, alpha}
    private static final int[][] colorAlphaTable = {
            {R.color.color_brand_solid,                  0, 255},
            {R.color.color_brand_deep_b,               100, 255},
            {R.color.colorPrimaryDark,                   0, 255},
            {R.color.colorPrimaryDeep,                   0, 255},
            {R.color.color_new_price,                    0, 255},
            {R.color.color_primary_text,                 0, 255},
            {R.color.color_primary_dark,                 0, 255},
            {R.color.nurse_brand_deep,                   0, 255},
            {R.color.nurse_cal_today_line_end,           0, 255},
            {R.color.nurse_sbar_bar_end,                 0, 255},
    };

    // 每行：{颜色资源 ID, 偏移量, alpha}
    private static final int[][] colorRangeTable = {
            {R.color.color_fefb,                         20, 255},
            {R.color.nurse_card_mid,                     20, 255},
            {R.color.color_blush_panel_a,                22, 255},
            {R.color.color_hex_fffff7fa,                 31, 255},
            {R.color.color_shell_low,                    31, 255},
            {R.color.nurse_cal_night_bg,                 36, 255},
            {R.color.color_raise_a_mid,                  38, 255},
            {R.color.nurse_hero_mid,                     38, 255},
            {R.color.nurse_result_bg_end,                41, 255},
            {R.color.nurse_scale_strip_bg_end,           41, 255},
            {R.color.color_hex_fffaf5f7,                 44, 255},
            {R.color.nurse_card_end,                     44, 255},
            {R.color.color_hex_fffff5f5,                 50, 255},
            {R.color.nurse_input_end,                    54, 255},
            {R.color.color_hex_fffff5f8,                 63, 255},
            {R.color.guidePageBackground,                63, 255},
            {R.color.color_blush_panel_b,                67, 255},
            {R.color.color_dawn_low,                     67, 255},
            {R.color.color_hex_fffff1f1,                 70, 255},
            {R.color.color_hex_fffff2f0,                 71, 255},
            {R.color.brand_pink_bg,                      78, 255},
            {R.color.color_hex_fff3edef,                 85, 255},
            {R.color.color_hex_fffff0f5,                 93, 255},
            {R.color.nurse_hero_end,                    100, 255},
            {R.color.color_circle_item_background,      101, 255},
            {R.color.color_pink_light,                  101, 255},
            {R.color.color_primary_light,               101, 255},
            {R.color.color_progress_default,            101, 255},
            {R.color.color_report_background,           101, 255},
            {R.color.color_raise_a_low,                 106, 255},
            {R.color.color_rhyme_bg,                    108, 255},
            {R.color.color_brand_soft,                  112, 255},
            {R.color.nurse_brand_soft_start,            112, 255},
            {R.color.nurse_scale_lvl_start,             112, 255},
            {R.color.color_hex_fffdeaf2,                128, 255},
            {R.color.nurse_glass_tag_bg_start,          130, 255},
            {R.color.color_hex_ffe8e3e5,                135, 255},
            {R.color.color_raise_a_line,                148, 255},
            {R.color.nurse_result_border,               178, 255},
            {R.color.nurse_scale_strip_border,          178, 255},
            {R.color.color_hex_ffffe3ea,                180, 255},
            {R.color.color_hex_fff6e2ea,                188, 255},
            {R.color.color_header_start,                208, 255},
            {R.color.color_hex_fff3d3d3,                221, 255},
            {R.color.color_brand_soft_b,                232, 255},
            {R.color.color_brand_soft_deep,             232, 255},
            {R.color.nurse_brand_soft_end,              232, 255},
            {R.color.nurse_glass_tag_bg_end,            232, 255},
            {R.color.nurse_scale_lvl_end,               232, 255},
            {R.color.color_hex_fff4dae6,                235, 255},
            {R.color.color_hex_ffffd6e4,                252, 255},
            {R.color.color_hex_ffffd6e3,                255, 255},
            {R.color.brand_pink_border,                 270, 255},
            {R.color.color_hex_ffffd2df,                284, 255},
            {R.color.color_sign_dialog_background_start, 301, 255},
            {R.color.nurse_brand_border_light,          382, 255},
            {R.color.brand_pink_lighter,                389, 255},
            {R.color.color_hero_rose_low,               400, 255},
            {R.color.color_hex_fff6c0cd,                416, 255},
            {R.color.color_header_end,                  590, 255},
            {R.color.color_hex_fffca0bf,                590, 255},
            {R.color.color_main_theme,                  590, 255},
            {R.color.color_report_circle_middle,        590, 255},
            {R.color.color_sign_dialog_background_end,  590, 255},
            {R.color.legacy_main_theme,                 590, 255},
            {R.color.color_rose_l3,                     603, 255},
            {R.color.brand_pink_mid,                    640, 255},
            {R.color.color_hex_ffff8a65,                695, 255},
            {R.color.color_score_rose_c,                728, 255},
            {R.color.brand_pink_light,                  728, 255},
            {R.color.color_822fff,                      761, 255},
            {R.color.color_ac72ff,                      881, 255},
            {R.color.c_ed7097,                          917, 255},
            {R.color.bottom_bar_select,                1000, 255},
            {R.color.colorAccent,                      1000, 255},
            {R.color.colorPrimary,                     1000, 255},
            {R.color.color_background_end,             1000, 255},
            {R.color.color_background_middle,          1000, 255},
            {R.color.color_brand_50,                   1000, 128},
            {R.color.color_free_price,                 1000, 255},
            {R.color.color_mine_sign_bg,               1000, 255},
            {R.color.color_primary,                    1000, 255},
            {R.color.color_ripple_row,                 1000,  20},
            {R.color.color_tab_active,                 1000, 255},
            {R.color.nurse_brand,                      1000, 255},
            {R.color.nurse_cal_selected_border,        1000, 255},
            {R.color.nurse_cal_today_line_start,       1000, 255},
            {R.color.nurse_sbar_bar_start,             1000, 255},
            {R.color.style_color,                      1000, 255},
            {R.color.color_hex_ffef5a8f,               1032, 255},
    };
    static {
        // Runs after both tables are assigned, because static initializers run in text order and
        // the tables are declared above.
        colorAlphaMap = buildAlphaMap();
        colorRangeMap = buildRangeMap();
    }

    /**
     * Linear scan of textColorSelectorIds, which holds drawable IDs as well as one color ID.
     */
    public static boolean isTextColorSelector(int colorResId) {
        for (int id : textColorSelectorIds) {
            if (id == colorResId) return true;
        }
        return false;
    }

    /**
     * Linear scan of surfaceColorIds; ThemeColors.resolveColor uses it to give these IDs opaque
     * white by day when the bg token is white.
     */
    public static boolean isSurfaceColor(int colorResId) {
        for (int id : surfaceColorIds) {
            if (id == colorResId) return true;
        }
        return false;
    }

    /**
     * The three IDs backed by the bg, brand and brand_deep tokens come first, followed by
     * getAllColorIds; a new array is built on every call.
     */
    public static int[] getPageColorIds() {
        return concat(
                new int[]{R.color.color_page_bg, R.color.color_brand, R.color.color_brand_deep},
                getAllColorIds()
        );
    }

    /**
     * 返回两张表中登记的全部颜色资源 ID（先范围表，后 alpha 表）。
     * 与 {@link #getAlpha(int)} 和 {@link #getOffset(int)} 配合使用。
     */
    public static int[] getAllColorIds() {
        // An ID listed in both tables would appear twice; no duplicates are removed.
        int len = colorRangeTable.length + colorAlphaTable.length;
        int[] result = new int[len];
        // Range-table IDs fill indices 0 to colorRangeTable.length - 1 and alpha-table IDs follow.
        for (int i = 0; i < colorRangeTable.length; i++) {
            result[i] = colorRangeTable[i][0];
        }
        for (int i = 0; i < colorAlphaTable.length; i++) {
            result[colorRangeTable.length + i] = colorAlphaTable[i][0];
        }
        return result;
    }

    /** 获取指定颜色在 alpha 表中的透明度，未定义时返回 255 */
    public static int getAlpha(int colorResId) {
        Integer packed = colorAlphaMap.get(colorResId);
        // The low 8 bits hold the alpha, e.g. {color_brand_deep_b, 100, 255} is packed as 25855
        // and yields 255.
        return (packed != null) ? (packed & 0xFF) : 255;
    }

    /** 获取指定颜色在 alpha 表中的偏移量，未定义时返回 -1 */
    public static int getOffset(int colorResId) {
        Integer packed = colorAlphaMap.get(colorResId);
        // Offsets in the table are non-negative, so the arithmetic shift gives them back: 25855 >>
        // 8 = 100.
        return (packed != null) ? (packed >> 8) : -1;
    }

    /** 获取范围表中颜色的 alpha，未定义时返回 255 */
    public static int getRangeAlpha(int colorResId) {
        Integer packed = colorRangeMap.get(colorResId);
        // e.g. color_ripple_row is packed from {1000, 20} and yields 20.
        return (packed != null) ? (packed & 0xFF) : 255;
    }

    /** 获取范围表中颜色的偏移量，-1 表示未在表中定义 */
    public static int getRangeOffset(int colorResId) {
        Integer packed = colorRangeMap.get(colorResId);
        // e.g. color_brand_50 is packed as (1000 << 8) | 128 = 256128 and yields 1000.
        return (packed != null) ? (packed >> 8) : -1;
    }

    // ═══════════════════════════════════════════════════════════════
    //  工具方法
    // ═══════════════════════════════════════════════════════════════

    private static HashMap<Integer, Integer> buildAlphaMap() {
        // Capacity twice the row count keeps the map under the default load factor without
        // rehashing; if an ID appeared in two rows, the later row would win.
        HashMap<Integer, Integer> map = new HashMap<>(colorAlphaTable.length * 2);
        for (int[] row : colorAlphaTable) {
            // row[2] is masked to 8 bits so it cannot spill into the offset bits.
            map.put(row[0], (row[1] << 8) | (row[2] & 0xFF));
        }
        return map;
    }

    /**
     * Same packing as buildAlphaMap; an offset as large as 1032 still fits above the alpha byte.
     */
    private static HashMap<Integer, Integer> buildRangeMap() {
        HashMap<Integer, Integer> map = new HashMap<>(colorRangeTable.length * 2);
        for (int[] row : colorRangeTable) {
            map.put(row[0], (row[1] << 8) | (row[2] & 0xFF));
        }
        return map;
    }

    /**
     * Called only from the colorNameById initializer, after both arrays are set.
     */
    private static HashMap<Integer, String> buildNameMap() {
        HashMap<Integer, String> map = new HashMap<>(colorResIds.length * 2);
        // Pairs the arrays by index, so colorResIds and colorResNames must keep the same order; a
        // shorter colorResNames throws during class initialization, while surplus names are
        // ignored.
        for (int i = 0; i < colorResIds.length; i++) {
            map.put(colorResIds[i], colorResNames[i]);
        }
        return map;
    }

    /**
     * Also appended last in getAllThemeColorIds.
     */
    private static final int[] surfaceColorIds = {
            R.color.color_surface_tile,
            R.color.color_surface_tile_deep,
            R.color.color_surface_raise,
    };

    /**
     * Mixes R.drawable and R.color IDs; only isTextColorSelector reads it.
     */
    private static final int[] textColorSelectorIds = {
            R.drawable.bottom_view_text_color,
            R.drawable.tab_icon_color,
            R.drawable.tab_text_color,
            R.drawable.exercise_view_text_color,
            R.drawable.text_color_selector,
            R.drawable.checked_999999_ff7a8f,
            R.color.btn_primary_text,
    };

    /** 颜色 → 主题令牌名称，未匹配返回 null */
    public static String colorToTokenName(int colorResId) {
        if (colorResId == 0) return null;
        // Returns the day token name; ThemeColors adds the _night suffix through withNightIfBrand.
        if (colorResId == R.color.color_brand)       return "brand";
        if (colorResId == R.color.color_brand_deep)  return "brand_deep";
        if (colorResId == R.color.color_page_bg)     return "bg";
        if (colorResId == R.color.color_text_main)   return "text_main";
        if (colorResId == R.color.color_text_sub)    return "text_sub";
        return null;
    }

    /** 主题令牌名称（含 _night 变体）→ 颜色资源 ID，未匹配返回 0 */
    public static int tokenNameToColor(String tokenName) {
        if (tokenName == null) return 0;
        // Day and night names map to the same resource ID, so colorToTokenName gives back only the
        // day name.
        if ("brand".equals(tokenName) || "brand_night".equals(tokenName)) {
            return R.color.color_brand;
        }
        if ("brand_deep".equals(tokenName) || "brand_deep_night".equals(tokenName)) {
            return R.color.color_brand_deep;
        }
        if ("bg".equals(tokenName) || "bg_night".equals(tokenName)) {
            return R.color.color_page_bg;
        }
        if ("text_main".equals(tokenName) || "text_main_night".equals(tokenName)) {
            return R.color.color_text_main;
        }
        if ("text_sub".equals(tokenName) || "text_sub_night".equals(tokenName)) {
            return R.color.color_text_sub;
        }
        return 0;
    }

    /** 令牌名称 → 颜色 attr id；brand 与 brand_deep 不接受 _night 变体 */
    public static int tokenNameToAttr(String tokenName) {
        if (tokenName == null) return 0;
        if ("brand".equals(tokenName))        return R.attr.packaging_token_brand;
        if ("brand_deep".equals(tokenName))   return R.attr.packaging_token_brand_deep;
        // For text_main, text_sub and bg, the day and night names share one attr.
        if ("text_main".equals(tokenName) || "text_main_night".equals(tokenName)) return R.attr.packaging_token_text_main;
        if ("text_sub".equals(tokenName) || "text_sub_night".equals(tokenName)) return R.attr.packaging_token_text_sub;
        if ("bg".equals(tokenName) || "bg_night".equals(tokenName))   return R.attr.packaging_token_bg;
        return 0;
    }

    // ── 排版尺度映射 ──

    /** 排版令牌名 → dimens.xml 的资源 ID。
     * 从 {@link #TYPE_SCALE_NAMES} 派生。 */
    public static int[] getTypographyDimenIds() {
        // The result has the same length and order as ThemeTokens.TYPE_SCALE_NAMES. A name that
        // typographyNameToDimen does not know leaves 0 at its index.
        String[] names = ThemeTokens.TYPE_SCALE_NAMES;
        int[] ids = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            ids[i] = typographyNameToDimen(names[i]);
        }
        return ids;
    }

    /** 排版令牌名 → dimen 资源 ID，未匹配返回 0 */
    public static int typographyNameToDimen(String tokenName) {
        // Exact, case-sensitive match; every name in TYPE_SCALE_NAMES has a branch here, so
        // getTypographyDimenIds has no 0 entries for the current list.
        if (tokenName == null) return 0;
        if ("display".equals(tokenName))    return R.dimen.ts_display;
        if ("display_s".equals(tokenName))   return R.dimen.ts_display_s;
        if ("display_m".equals(tokenName))   return R.dimen.ts_display_m;
        if ("display_l".equals(tokenName))   return R.dimen.ts_display_l;
        if ("screen".equals(tokenName))      return R.dimen.ts_screen;
        if ("screen_s".equals(tokenName))     return R.dimen.ts_screen_s;
        if ("screen_m".equals(tokenName))     return R.dimen.ts_screen_m;
        if ("screen_l".equals(tokenName))     return R.dimen.ts_screen_l;
        if ("module".equals(tokenName))    return R.dimen.ts_module;
        if ("module_s".equals(tokenName))   return R.dimen.ts_module_s;
        if ("module_m".equals(tokenName))   return R.dimen.ts_module_m;
        if ("body".equals(tokenName))       return R.dimen.ts_body;
        if ("body_s".equals(tokenName))      return R.dimen.ts_body_s;
        if ("body_l".equals(tokenName))      return R.dimen.ts_body_l;
        if ("body_xl".equals(tokenName))     return R.dimen.ts_body_xl;
        if ("aux".equals(tokenName))           return R.dimen.ts_aux;
        if ("label".equals(tokenName))       return R.dimen.ts_label;
        return 0;
    }

    /** 排版尺度 dimen resource ID → token-name 反向映射。 */
    public static String dimenToTypographyName(int dimenResId) {
        // Without this guard, 0 would match the first name in TYPE_SCALE_NAMES that
        // typographyNameToDimen maps to 0.
        if (dimenResId == 0) return null;
        // Only names listed in TYPE_SCALE_NAMES can be found. If two names share a dimen ID, the
        // first one wins.
        for (String name : ThemeTokens.TYPE_SCALE_NAMES) {
            // Each candidate re-runs the whole chain in typographyNameToDimen, so one lookup may
            // take many string comparisons.
            if (typographyNameToDimen(name) == dimenResId) return name;
        }
        return null;
    }

    /** 排版令牌名 → 排版 attr id，未匹配返回 0 */
    public static int typographyNameToAttr(String tokenName) {
        if (tokenName == null) return 0;
        // Covers the same names as typographyNameToDimen, so a name known to one is known to the
        // other.
        if ("display".equals(tokenName))   return R.attr.packaging_typography_display;
        if ("display_s".equals(tokenName))   return R.attr.packaging_typography_display_s;
        if ("display_m".equals(tokenName))   return R.attr.packaging_typography_display_m;
        if ("display_l".equals(tokenName))   return R.attr.packaging_typography_display_l;
        if ("screen".equals(tokenName))      return R.attr.packaging_typography_screen;
        if ("screen_s".equals(tokenName))     return R.attr.packaging_typography_screen_s;
        if ("screen_m".equals(tokenName))     return R.attr.packaging_typography_screen_m;
        if ("screen_l".equals(tokenName))     return R.attr.packaging_typography_screen_l;
        if ("module".equals(tokenName))    return R.attr.packaging_typography_module;
        if ("module_s".equals(tokenName))   return R.attr.packaging_typography_module_s;
        if ("module_m".equals(tokenName))   return R.attr.packaging_typography_module_m;
        if ("body".equals(tokenName)) return R.attr.packaging_typography_body;
        if ("body_s".equals(tokenName))     return R.attr.packaging_typography_body_s;
        if ("body_l".equals(tokenName))     return R.attr.packaging_typography_body_l;
        if ("body_xl".equals(tokenName))     return R.attr.packaging_typography_body_xl;
        if ("aux".equals(tokenName)) return R.attr.packaging_typography_aux;
        if ("label".equals(tokenName)) return R.attr.packaging_typography_label;
        return 0;
    }

    /** 返回所有参与主题的颜色资源 ID。 */
    public static int[] getAllThemeColorIds() {
        // 5 个令牌颜色 + 两张表中的颜色 + 具名颜色 + surface 颜色。
        int[] mapped = {
            R.color.color_brand,        R.color.color_brand_deep,
            R.color.color_page_bg,      R.color.color_text_main,
            R.color.color_text_sub,
        };
        // Order is the five token-backed IDs, range table, alpha table, named colors, then surface
        // colors; each concat builds a new array and duplicates are kept.
        return concat(concat(concat(mapped, getAllColorIds()), colorResIds), surfaceColorIds);
    }

    private static int[] concat(int[] a, int[] b) {
        // Copies a then b into a fresh array; neither input is changed.
        int[] r = new int[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }


    /** 颜色资源 ID → 资源名称；为 0 或未登记时返回 null。 */
    public static String colorIdToName(int colorResId) {
        if (colorResId == 0) return null;
        // Returns a name from colorResNames, which ThemeColors.resolveColor passes through
        // withNightSuffix to pick the token.
        return colorNameById.get(colorResId);
    }

    /** 文本相关的颜色资源 ID */
    public static int[] getTextColorIds() {
        // A new array on each call, so changes by a caller do not reach later calls.
        return new int[]{
                R.color.color_text_main,
                R.color.color_text_sub,
                R.color.color_brand,
                R.color.color_brand_deep,
        };
    }

    /**
     * Names double as token base names: resolveColor looks each up in RuntimePackaging, with
     * _night added at night when COLOR_TOKEN_NAMES lists that variant.
     */
    private static final String[] colorResNames = {
            "color_ed55", "color_f2b5", "color_ed6a", "color_ed80",
            "color_mark_solid", "color_f6a3", "color_f37c", "color_ffeab6",
            "color_ink", "color_text_body_soft", "color_gold_deep",
            "color_gold_light", "color_gold_mid", "color_warn_yellow",
            "color_danger_red", "color_yellow_light", "color_red_light",
            "color_bad", "color_coin", "color_warn",
            "color_dawn_mid", "color_blush_edge", "color_blush_line", "color_blush_tile",
            "color_score_low", "color_score_mid", "color_score_pointer",
            "color_score_scale_dash", "color_score_rose_a",
            "color_danger_soft",
            "color_err_deep", "color_danger", "color_warn_soft", "color_warn_line",
            "color_success", "color_success_green", "color_score_success",
            "color_success_soft", "color_green_light",
            "nurse_green", "color_trade_red", "color_trade_red_deep",
            "color_tag_gold_tint", "color_tag_red_tint",
            "color_eye_bg", "color_eye_text", "c_4A3F35", "c_B8860B", "c_C21F2E", "c_FFCC44",
            "color_hex_ffefd9a8", "color_hex_ffffa940", "color_hex_fffa8c16",
            "color_hex_ffffb300", "color_hex_ffffb800",
            "color_hex_ffffd76a", "color_hex_ffff8ca1",
            "color_hex_fff59a23", "color_hex_ffe24b4a",
            "color_hex_ffc79a3a",
            "color_hex_ffe2c268", "color_hex_fffff8e6",
            "color_hex_fffff0d9", "color_hex_ffff9500", "color_hex_ffffaa00",
            "color_hex_ffff4d4f", "legacy_warn_soft", "legacy_text_body_soft", "nurse_text_body_soft", "nurse_danger", "nurse_danger_soft", "nurse_danger_border", "nurse_warn",
            "nurse_input_start", "nurse_alert_bg_end", "nurse_alert_border",
            "color_eyecare_tint",
            "color_text_strong", "color_table_title", "color_3333",
     "nurse_alert_bg_start", "nurse_hairline",
            "color_bg", "color_surface_card", "color_text_muted",
    };

    /**
     * Parallel to colorResNames by index.
     */
    private static final int[] colorResIds = {
            R.color.color_ed55, R.color.color_f2b5, R.color.color_ed6a, R.color.color_ed80,
            R.color.color_mark_solid, R.color.color_f6a3, R.color.color_f37c, R.color.color_ffeab6,
            R.color.color_ink, R.color.color_text_body_soft, R.color.color_gold_deep,
            R.color.color_gold_light, R.color.color_gold_mid, R.color.color_warn_yellow,
            R.color.color_danger_red, R.color.color_yellow_light, R.color.color_red_light,
            R.color.color_bad, R.color.color_coin, R.color.color_warn,
            R.color.color_dawn_mid, R.color.color_blush_edge, R.color.color_blush_line, R.color.color_blush_tile,
            R.color.color_score_low, R.color.color_score_mid, R.color.color_score_pointer,
            R.color.color_score_scale_dash, R.color.color_score_rose_a,
            R.color.color_danger_soft,
            R.color.color_err_deep, R.color.color_danger, R.color.color_warn_soft, R.color.color_warn_line,
            R.color.color_success, R.color.color_success_green, R.color.color_score_success,
            R.color.color_success_soft, R.color.color_green_light,
            R.color.nurse_green, R.color.color_trade_red, R.color.color_trade_red_deep,
            R.color.color_tag_gold_tint, R.color.color_tag_red_tint,
            R.color.color_eye_bg, R.color.color_eye_text, R.color.c_4A3F35, R.color.c_B8860B, R.color.c_C21F2E,
            R.color.c_FFCC44,
            R.color.color_hex_ffefd9a8, R.color.color_hex_ffffa940, R.color.color_hex_fffa8c16,
            R.color.color_hex_ffffb300, R.color.color_hex_ffffb800,
            R.color.color_hex_ffffd76a, R.color.color_hex_ffff8ca1,
            R.color.color_hex_fff59a23, R.color.color_hex_ffe24b4a,
            R.color.color_hex_ffc79a3a,
            R.color.color_hex_ffe2c268, R.color.color_hex_fffff8e6,
            R.color.color_hex_fffff0d9, R.color.color_hex_ffff9500, R.color.color_hex_ffffaa00,
            R.color.color_hex_ffff4d4f, R.color.legacy_warn_soft, R.color.legacy_text_body_soft, R.color.nurse_text_body_soft, R.color.nurse_danger, R.color.nurse_danger_soft, R.color.nurse_danger_border, R.color.nurse_warn,
            R.color.nurse_input_start, R.color.nurse_alert_bg_end, R.color.nurse_alert_border,
            R.color.color_eyecare_tint,
            R.color.color_text_strong, R.color.color_table_title, R.color.color_3333,
     R.color.nurse_alert_bg_start, R.color.nurse_hairline,
            R.color.color_bg, R.color.color_surface_card, R.color.color_text_muted,
    };

    // 须在 colorResIds 与 colorResNames 之后初始化
    private static final HashMap<Integer, String> colorNameById = buildNameMap();

}
