/*
 * Turns color and font-size resource IDs into theme values taken from RuntimePackaging for day or
 * night; a null result tells callers to keep the resource's own value. resolveColor tries, in
 * order, a white day-surface shortcut, then the ID's color name from ThemeTokens, then the five
 * brand token names. After that it blends brand toward the background by the range table, or
 * blends brand_deep toward black by the alpha table. fallbackBg is the only state this class
 * writes.
 */
package cn.pribetra.app.theme;

import cn.pribetra.app.container.RuntimePackaging;

import java.util.Map;

/**
 * 运行期按日 / 夜解析主题色与字号。
 */
public final class ThemeColors {

    /** 夜间无 bg_night token 时的混色底色（0 = 未设置）。 */
    private static volatile int fallbackBg = 0;

    public static boolean hasThemeData() {
        return ThemeTokens.hasAnyTokens(RuntimePackaging.tokens(),
                RuntimePackaging.typography(), RuntimePackaging.fonts());
    }

    public static String describe() {
        Map<String, Integer> mm = RuntimePackaging.tokens();
        Map<String, Float> tt = RuntimePackaging.typography();
        return "token=" + (mm != null ? mm.size() : 0)
                + " typography=" + (tt != null ? tt.size() : 0)
                + " font=" + RuntimePackaging.fonts().size();
    }

    public static void setFallbackBg(int day) {
        // Zero is ignored, so once set the value cannot be cleared.
        if (day != 0) fallbackBg = day;
    }

    /**
     * 把颜色资源解析为当前日 / 夜主题色。返回 null 表示不覆盖（保留资源默认色）。
     */
    public static Integer resolveColor(int resId, boolean isNight) {
        if (resId == 0) return null;
        // 日间底色资源：bg token 为白色时直接取不透明白。
        boolean brandSurface = !isNight && ThemeTokens.isSurfaceColor(resId);
        Integer surface = brandSurface ? RuntimePackaging.token("bg") : null;
        if (brandSurface && surface != null
                && (surface & 0x00ffffff) == 0x00ffffff) {
            return -1;
        }
        // 先按资源 → 主题色 token 名表解析。
        String base = ThemeTokens.colorIdToName(resId);
        if (base != null) {
            // A token missing here falls through to the later steps instead of returning null.
            Integer v = RuntimePackaging.token(ThemeTokens.withNightSuffix(base, isNight));
            if (v != null) return v;
        }
        // 再按资源 → 品牌语义 token 名解析；token 缺失返回 null。
        String tokenName = ThemeTokens.colorToTokenName(resId);
        if (tokenName != null) {
            // This returns even when the token is missing, so the five brand IDs never reach the
            // blending steps.
            return RuntimePackaging.token(ThemeTokens.withNightIfBrand(tokenName, isNight));
        }

        // brand 与底色按千分比混合；不在该表内时改用 brand_deep 的混合。
        int brandAlphaPermille = ThemeTokens.getRangeOffset(resId);
        if (brandAlphaPermille < 0) return brandDeepFor(resId, isNight);
        Integer brand = RuntimePackaging.token(
                ThemeTokens.withNightIfBrand("brand", isNight));
        if (brand == null && isNight) brand = RuntimePackaging.token("brand");
        if (brand == null) return null;
        return blendWithBackground(brand, brandAlphaPermille,
                ThemeTokens.getRangeAlpha(resId), isNight);
    }

    /** 从底色（bg / bg_night，缺省为回退底色或白）向 token 色按千分比混合，alpha 取低 8 位。 */
    private static int blendWithBackground(int tokenColor, int permille, int alpha, boolean isNight) {
        Integer bg = RuntimePackaging.token(isNight ? "bg_night" : "bg");
        int bgRgb = bg != null ? bg : (isNight && fallbackBg != 0 ? fallbackBg : 0xFFFFFFFF);
        // e.g. permille 200 on a white background with a token red channel of 224 gives 255 + (224
        // - 255) * 0.2 = 248.8, rounded to 249. Offsets above 1000, such as 1032, step past the
        // token color and channel clamps the result.
        float ratio = permille / 1000f;
        int rR = bgRgb >> 16 & 255; int rG = bgRgb >> 8 & 255; int rB = bgRgb & 255;
        int tR = tokenColor >> 16 & 255; int tG = tokenColor >> 8 & 255; int tB = tokenColor & 255;
        int fR = channel(rR, tR, ratio); int fG = channel(rG, tG, ratio); int fB = channel(rB, tB, ratio);
        // Alpha comes from the table, e.g. 128 for color_brand_50 and 20 for color_ripple_row.
        return ((alpha & 255) << 24) | (fR << 16) | (fG << 8) | fB;
    }

    public static Integer brandDeepFor(int resId, boolean isNight) {
        int permille = ThemeTokens.getOffset(resId);
        if (permille < 0) return null;
        Integer deep = RuntimePackaging.token(
                ThemeTokens.withNightIfBrand("brand_deep", isNight));
        // At night the day token stands in when brand_deep_night is absent.
        if (deep == null && isNight) deep = RuntimePackaging.token("brand_deep");
        if (deep == null) return null;
        return blendColor(deep, permille, ThemeTokens.getAlpha(resId));
    }

    /** 把字号资源解析为 sp。null=不覆盖。 */
    public static Float resolveFontSize(int resId) {
        if (resId == 0) return null;
        String base = ThemeTokens.dimenToTypographyName(resId);
        if (base == null) return null;
        return RuntimePackaging.sp(base);
    }

    /** 色 token 的大写 hex（"#RRGGBB"，不含 alpha）；无此 token 返回 null。 */
    public static String tokenHex(String tokenName) {
        Integer c = RuntimePackaging.token(tokenName);
        if (c == null) return null;
        // e.g. 0x80FF0000 gives "#FF0000".
        return String.format("#%06X", c & 0x00FFFFFF);
    }

    /** token 色按千分比向黑色混合，alpha 取低 8 位。 */
    private static int blendColor(int tokenColor, int permille, int alpha) {
        // e.g. permille 100 turns a channel of 200 into 200 - 200 * 0.1 = 180; permille 0 keeps
        // the color.
        float ratio = permille / 1000f;
        int rr = channel(tokenColor >> 16 & 255, 0, ratio);
        int gg = channel(tokenColor >> 8 & 255, 0, ratio);
        int bb = channel(tokenColor & 255, 0, ratio);
        return ((alpha & 255) << 24) | (rr << 16) | (gg << 8) | bb;
    }

    private static int channel(int a, int b, float ratio) {
        // Rounds the linear step and clamps to 0..255, which matters when ratio lies outside 0..1.
        int v = Math.round(a + (b - a) * ratio);
        if (v < 0) v = 0;
        if (v > 255) v = 255;
        return v;
    }
}
