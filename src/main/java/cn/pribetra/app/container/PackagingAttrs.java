/*
 * Resolves colors and text sizes for style tokens in three steps: a RuntimePackaging token value,
 * then a theme attribute, then a resource or literal default. resolveColor and resolveSp carry
 * that lookup, and the named getters supply the token name, attr and default, choosing night
 * variants through ThemeManager.isNight. The background helpers repaint a page root, or a subtree
 * down to four levels, with the bg token color, and they change nothing when no such token exists.
 */
package cn.pribetra.app.container;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import cn.pribetra.app.R;
import cn.pribetra.app.theme.ThemeApplier;
import cn.pribetra.app.theme.ThemeTokens;
import cn.pribetra.app.uilts.ErrorLogger;

/**
 * 样式 token 的读取封装：命中 RuntimePackaging 的 token 时用 token 值，否则回落主题 attr，再回落资源默认值。
 */
public final class PackagingAttrs {

    private PackagingAttrs() {}

    /** 页面根容器背景：有 bg token 且原背景为空或纯色时设为 token 颜色，成功返回 true。 */
    public static boolean applyPageBackground(Context context, View root) {
        if (context == null || root == null) return false;
        // Night mode reads bg_night, otherwise bg; with no token value nothing changes.
        Integer tv = RuntimePackaging.token(ThemeManager.isNight(context) ? "bg_night" : "bg");
        if (tv == null) return false;
        Drawable bg = root.getBackground();
        // Image or gradient backgrounds are left alone; only a null or solid-color background is
        // replaced.
        if (bg != null && !(bg instanceof ColorDrawable)) return false;
        try { root.setBackgroundColor(tv); return true; } catch (Exception e) { return false; }
    }

    /**
     * 页面背景递归覆盖：从 root 起向下最多 4 层，把背景为页面底色的 view（root 背景为空时也算）改为 bg token 颜色并打皮肤标签，返回改动数。
     */
    public static int applyPageBackgroundTree(Context context, View root) {
        if (context == null || root == null) return 0;
        String tokenName = ThemeManager.isNight(context) ? "bg_night" : "bg";
        Integer tv = RuntimePackaging.token(tokenName);
        if (tv == null) return 0;
        int pageBg;
        // If the page base color can't be read, nothing is changed and 0 is returned.
        try { pageBg = ThemeApplier.unwrapResources(context.getResources()).getColor(R.color.color_page_bg); } catch (Exception e) { return 0; }
        // The one-element array is a counter shared across the recursion; it counts changed views,
        // not depth.
        int[] depth = {0};
        applyPageBgRecursive(root, tokenName, tv, pageBg, true, 0, depth);
        return depth[0];
    }

    private static void applyPageBgRecursive(View v, String tokenName, int tohex, int pageBg, boolean isRoot, int dp, int[] depth) {
        // dp is the level below root (root is 0), so levels 0 to 4 are visited and deeper views
        // are skipped.
        if (v == null || dp > 4) return;
        try {
            Drawable bg = v.getBackground();
            // A null background counts only at the root; children with no background are left as
            // they are. Otherwise the color must equal the page base color exactly.
            boolean pageKind = bg == null ? isRoot : (bg instanceof ColorDrawable && ((ColorDrawable) bg).getColor() == pageBg);
            // The skin tag records the token name and color on the view through ThemeApplier.
            if (pageKind) { v.setBackgroundColor(tohex); ThemeApplier.setBackgroundSkinTag(v, tokenName, tohex); depth[0]++; }
            // Children are visited whether or not the parent changed, so page-colored views inside
            // other colors are still found.
            if (v instanceof ViewGroup) { ViewGroup vg = (ViewGroup) v; for (int i = 0; i < vg.getChildCount(); i++) applyPageBgRecursive(vg.getChildAt(i), tokenName, tohex, pageBg, false, dp + 1, depth); }
        } catch (Exception e) { ErrorLogger.logIgnored(e); }
    }

    public static int colorByName(Context context, String tokenName) {
        // A non-color token name falls back to the main text color.
        if (context == null || tokenName == null || !ThemeTokens.isColorToken(tokenName)) {
            return context == null ? R.color.color_text_main : textMain(context);
        }
        // For brand tokens the night flag may alter the name; the attr and color resource come
        // from the plain name.
        return resolveColor(context, ThemeTokens.withNightIfBrand(tokenName, ThemeManager.isNight(context)), ThemeTokens.tokenNameToAttr(tokenName), ThemeTokens.tokenNameToColor(tokenName));
    }

    public static float spByName(Context context, String tokenName) {
        if (context == null || tokenName == null || !ThemeTokens.isTypeScale(tokenName)) {
            // Names that are not type-scale tokens return 0.
            return 0.0f;
        }
        int attr = ThemeTokens.typographyNameToAttr(tokenName);
        int dim = ThemeTokens.typographyNameToDimen(tokenName);
        float fb = 0.0f;
        if (dim != 0) {
            try {
                float sd = context.getResources().getDisplayMetrics().scaledDensity;
                float px = context.getResources().getDimension(dim);
                // The dimen is converted back from px to sp: 39px at scaledDensity 3 gives 13sp. A
                // scaledDensity of 0 leaves the px value.
                fb = sd > 0.0f ? (px / sd) : px;
            } catch (Exception e) {
                ErrorLogger.logIgnored(e);
            }
        }
        // Lookup order is token, theme attr, then the dimen-derived value fb.
        return resolveSp(context, tokenName, attr, fb);
    }

    /** 主字面 sp（无 token → 13）。 */
    public static float bodySp(Context context) { return resolveSp(context, "body", R.attr.packaging_typography_body, 13f); }

    /** 大标题字面 sp（无 token → 28）。 */
    public static float displaySp(Context context) { return resolveSp(context, "display", R.attr.packaging_typography_display, 28f); }

    /** 屏幕标题字面 sp（无 token → 19）。 */
    public static float screenSp(Context context) { return resolveSp(context, "screen", R.attr.packaging_typography_screen, 19f); }

    /** 辅文/注释字面 sp（无 token → 11）。 */
    public static float auxSp(Context context) { return resolveSp(context, "aux", R.attr.packaging_typography_aux, 11f); }

    /** 模块标题字面 sp（无 token → 18）。 */
    public static float moduleSp(Context context) { return resolveSp(context, "module", R.attr.packaging_typography_module, 18f); }

    /** 标签/微注字面 sp（无 token → 10）。 */
    public static float labelSp(Context context) { return resolveSp(context, "label", R.attr.packaging_typography_label, 10f); }

    /** 主文字颜色（token 名 text_main/text_main_night → 无 token 回落 color_text_main）。 */
    public static int textMain(Context context) { return resolveColor(context, ThemeManager.isNight(context) ? "text_main_night" : "text_main", R.attr.packaging_token_text_main, R.color.color_text_main); }

    /** 次文字颜色（token 名 text_sub/text_sub_night → 无 token 回落 color_text_sub）。 */
    public static int textSub(Context context) { return resolveColor(context, ThemeManager.isNight(context) ? "text_sub_night" : "text_sub", R.attr.packaging_token_text_sub, R.color.color_text_sub); }

    /** 品牌主色（无 token → color_brand）。 */
    public static int brand(Context context) { return resolveColor(context, "brand", R.attr.packaging_token_brand, R.color.color_brand); }

    /** 品牌深色（无 token → color_brand_deep）。 */
    public static int brandDeep(Context context) { return resolveColor(context, "brand_deep", R.attr.packaging_token_brand_deep, R.color.color_brand_deep); }

    /** 页面底色（token 名 bg/bg_night → 无 token 回落 color_page_bg）。 */
    public static int bg(Context context) { return resolveColor(context, ThemeManager.isNight(context) ? "bg_night" : "bg", R.attr.packaging_token_bg, R.color.color_page_bg); }

    public static int resolveColor(Context context, String tokenName, int attr, int colorRes) {
        if (context == null) return colorRes;
        // A token value wins over the theme and resources.
        Integer tokenValue = RuntimePackaging.token(tokenName);
        if (tokenValue != null) return tokenValue;
        TypedValue tv = new TypedValue();
        try {
            // resolveAttribute follows references, and only color-int types are accepted; other
            // types fall through to the resource color.
            if (context.getTheme().resolveAttribute(attr, tv, true)
                    && tv.type >= TypedValue.TYPE_FIRST_COLOR_INT
                    && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                return tv.data;
            }
        } catch (Exception e) { ErrorLogger.logIgnored(e); }
        // Last step: the color resource passed by the caller.
        return context.getResources().getColor(colorRes);
    }

    public static float resolveSp(Context context, String tokenName, int attr, float fallbackSp) {
        if (context == null) return fallbackSp;
        Float tokenValue = RuntimePackaging.sp(tokenName);
        if (tokenValue != null) return tokenValue;
        TypedValue tv = new TypedValue();
        try {
            // Only dimension-typed attrs are used; other types drop to fallbackSp.
            if (context.getTheme().resolveAttribute(attr, tv, true) && tv.type == TypedValue.TYPE_DIMENSION) {
                float px = TypedValue.complexToFloat(tv.data);
                int dimType = tv.data & TypedValue.COMPLEX_UNIT_MASK;
                // Example: 16dp at density 3 and scaledDensity 3.3 gives 16*3/3.3 ≈ 14.5sp. Any
                // other unit's number, such as 14sp, is returned unchanged.
                float sd = context.getResources().getDisplayMetrics().scaledDensity;
                // dp 值按 density/scaledDensity 换算为 sp
                if (dimType == TypedValue.COMPLEX_UNIT_DIP)
                    return sd > 0 ? px * context.getResources().getDisplayMetrics().density / sd : px;
                return px;
            }
        } catch (Exception e) { ErrorLogger.logIgnored(e); }
        // Used when the context is valid but neither a token nor a dimension attr exists, or
        // lookup throws.
        return fallbackSp;
    }
}
