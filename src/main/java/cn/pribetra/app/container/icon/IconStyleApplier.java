/*
 * Turns a known icon name into a self-drawn StyledIconDrawable, either set straight onto an
 * ImageView (applyByName, returning APPLIED or SKIP) or handed back for a resource id (styledFor,
 * returning null on skip). Both paths share one sequence: pick the style, look up the glyph,
 * resolve brand, mono and deep colors from ThemeColors or theme attributes, narrow palette tint
 * through paletteGate, build an IconPaintPlan, then the drawable. Logging shares static state:
 * sAsked caps entry probes, and sLogged deduplicates both success and skip lines.
 */
package cn.pribetra.app.container.icon;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import cn.pribetra.app.R;
import cn.pribetra.app.container.layout.LayoutStore;
import cn.pribetra.app.theme.ThemeColors;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 图标风格化的接缝，只决定"怎么画"：
 * {@link #apply} 把语义名称成形为 {@link StyledIconDrawable} 写入 ImageView；
 * {@link #styledFor} 返回代换用的 drawable。未配置风格、无 glyph、无颜色或任何异常时跳过，
 * 保留调用方已设好的旧图标。
 *
 * <p>{@link #probeIn} 记录入口日志，总计 {@value #PROBE_MAX} 次软帽；跳过原因与成形结果
 * 按签名去重，各记一行。
 */
public final class IconStyleApplier {

    /**
     * Return codes of apply and applyByName; only APPLIED means the ImageView received a new
     * drawable.
     */
    public static final int APPLIED = 1;
    public static final int SKIP = 0;
    private static final String TAG = "IconStyleApplier";
    /**
     * Soft cap on entry probe lines across both entry points; skip and success lines are not
     * counted against it.
     */
    private static final int PROBE_MAX = 1500;
    /** 日志去重（logOnce 与 skip 共用）。 */
    private static final Set<String> sLogged = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Counts every probe call, including those past the cap, so it keeps rising after logging
     * stops.
     */
    private static final AtomicInteger sAsked = new AtomicInteger();

    private IconStyleApplier() {
    }

    public static int apply(ImageView iv, int resId) {
        return apply(iv, resId, null);
    }

    /** @return {@link #APPLIED} 成形；{@link #SKIP} 不动 */
    public static int apply(ImageView iv, int resId, IconStyle style) {
        // A null name from an unknown resId is still passed on, so the skip is decided and logged
        // further down.
        if (iv == null || resId == 0) return SKIP;
        return applyByName(iv, IconRegistry.nameOf(resId), style);
    }

    public static int applyByName(ImageView iv, String name) {
        return applyByName(iv, name, null);
    }

    /** 单已知 name 的成形路径。 */
    public static int applyByName(ImageView iv, String name, IconStyle style) {
        if (iv == null) return SKIP;
        // The probe is logged before any check, with resId 0 because only the name is known on
        // this path.
        probeIn("apply", 0, name, true);
        try {
            // An explicitly passed style wins; the global layout style is only the fallback.
            if (style == null) style = LayoutStore.global().iconStyle;
            if (style == null) return skipInt(name, "apply:no-style");
            // The name is normalized before the glyph lookup.
            IconGlyph glyph = IconGlyphData.get(IconRegistry.normalize(name));
            if (glyph == null) return skipInt(name, "apply:no-glyph");

            boolean dark = isNight(iv);
            // Brand comes from ThemeColors first and from the view's theme attribute only if that
            // yields null; mono has no such first source.
            Integer brand = ThemeColors.resolveColor(R.color.color_brand, dark);
            if (brand == null) brand = themeColorOf(iv, R.attr.packaging_token_brand);
            Integer mono = themeColorOf(iv, R.attr.packaging_token_text_sub);
            if (brand == null || mono == null)
                return skipInt(name, "apply:no-color brand=" + brand + " mono=" + mono);
            Integer brandDeep = ThemeColors.brandDeepFor(R.color.color_brand_deep, dark);
            if (brandDeep == null) brandDeep = themeColorOf(iv, R.attr.packaging_token_brand_deep);
            // Without a deep brand color, the plain brand color is reused for it.
            int deep = brandDeep != null ? brandDeep : brand;

            IconPaintPlan plan = IconPaintPlan.of(glyph, paletteGate(name, style), brand, mono, deep, name, dark);
            if (plan == null) return skipInt(name, "apply:no-plan");
            // Screen density sets the drawable's intrinsic size and stroke width.
            StyledIconDrawable sd = StyledIconDrawable.of(plan, iv.getResources().getDisplayMetrics().density);
            if (sd == null) return skipInt(name, "apply:no-drawable");

            iv.setImageDrawable(sd);
            iv.setImageTintList(null); // 清除 ImageView 自身 tint，保留 drawable 自带配色
            logOnce(name, style, plan);
            return APPLIED;
        } catch (Throwable t) {
            Log.w(TAG, "icon style skipped, keep legacy icon");
            return skipInt(name, "apply:throw " + t.getClass().getSimpleName());
        }
    }

    /** 风格化是否已配置。 */
    public static boolean configured() {
        try {
            return LayoutStore.global().iconStyle != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 以真实 uiMode 判定夜间模式。 */
    private static boolean isNight(View view) {
        try {
            // Only the night bits of uiMode are compared, so other uiMode flags do not affect the
            // result.
            return (view.getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        } catch (Throwable t) {
            return false;
        }
    }

    private static void logOnce(String name, IconStyle style, IconPaintPlan plan) {
        // One line per name and style description pair; applying the same icon again with an
        // unchanged style logs nothing.
        String key = name + '|' + style.describe();
        if (!sLogged.add(key)) return;
        Log.i(TAG, "icon styled: " + name + ' ' + style.describe() + " -> " + plan.describe());
    }

    /**
     * palette 只对彩色条目图标（{@link IconRegistry#isColoredEntryName}）保留，
     * 其余图标降为 mono。
     */
    private static IconStyle paletteGate(String name, IconStyle style) {
        // Only a palette tint is ever changed: for example, a style with tint "palette" on a name
        // that is not a colored entry comes back as withTint("mono"), while a colored entry, any
        // other tint, or a null style is returned as given.
        return style == null || !"palette".equals(style.tint)
                || IconRegistry.isColoredEntryName(name) ? style : style.withTint("mono");
    }

    /** 逐次记录入口（软帽防刷屏），不去重。 */
    private static void probeIn(String stage, int resId, String name, boolean isNonSompArch) {
        // Stops logging once PROBE_MAX calls have been made.
        if (sAsked.getAndIncrement() >= PROBE_MAX) return;
        Log.i(TAG, "probe " + stage + ": 0x" + Integer.toHexString(resId)
                + " name=" + name + " theme=" + (isNonSompArch ? 1 : 0));
    }

    /** 未代换的原因按 (name,reason) 去重记一行，并返回 null。 */
    private static Drawable skip(String name, String reason) {
        // The "skip|" prefix keeps these keys apart from logOnce keys in the shared set, so each
        // (name, reason) pair is logged once.
        if (sLogged.add("skip|" + name + '|' + reason))
            Log.i(TAG, "probe skip: " + name + ' ' + reason);
        return null;
    }

    private static int skipInt(String name, String reason) {
        skip(name, reason);
        return SKIP;
    }

    /**
     * 给资源图标路径代换 styled drawable；返回 null 时调用方沿用原图。
     */
    public static Drawable styledFor(Resources res, Resources.Theme theme, int id,
                                     float scale, boolean isNight) {
        // Returning null here tells the caller to keep its own drawable.
        if (id == 0) return null;
        String name = IconRegistry.nameOf(id);
        if (name == null) return null;                   // 非已知图标，不代换
        // Whether a theme was given is logged as theme=1 or 0.
        probeIn("res", id, name, theme != null);
        try {
            IconStyle style = LayoutStore.global().iconStyle;
            // Unlike applyByName, this path also needs style.style to be set and always uses the
            // global style.
            if (style == null || style.style == null)
                return skip(name, "res:no-style");
            IconGlyph glyph = IconGlyphData.get(name);
            if (glyph == null) return skip(name, "res:no-glyph");
            Integer brand = ThemeColors.resolveColor(R.color.color_brand, isNight);
            if (brand == null)
                brand = themeColorOf(res, theme, R.attr.packaging_token_brand);
            Integer brandDeep = ThemeColors.brandDeepFor(R.color.color_brand_deep, isNight);
            if (brandDeep == null)
                brandDeep = themeColorOf(res, theme, R.attr.packaging_token_brand_deep);
            Integer mono = themeColorOf(res, theme, R.attr.packaging_token_text_sub);
            if (brand == null || mono == null)
                return skip(name, "res:no-color brand=" + brand + " mono=" + mono
                        + " theme=" + (theme != null ? 1 : 0));
            int deep = brandDeep != null ? brandDeep : brand;
            // Night mode comes from the caller here rather than from a view's configuration.
            IconPaintPlan plan = IconPaintPlan.of(glyph, paletteGate(name, style), brand, mono, deep,
                    name, isNight);
            if (plan == null) return skip(name, "res:no-plan");
            // The caller's scale takes the place of screen density.
            StyledIconDrawable sd = StyledIconDrawable.of(plan, scale);
            if (sd == null) return skip(name, "res:no-drawable");
            logOnce(name, style, plan);
            return sd;
        } catch (Throwable t) {
            Log.w(TAG, "icon style skipped, keep legacy icon");
            return skip(name, "res:throw " + t.getClass().getSimpleName());
        }
    }

    /** 从主题属性解析颜色；解析不到返 null。 */
    static Integer themeColorOf(Resources res, Resources.Theme theme, int attr) {
        if (res == null || theme == null) return null;
        try {
            TypedValue tv = new TypedValue();
            // resolveRefs is true, so attribute references are followed to a final value.
            if (!theme.resolveAttribute(attr, tv, true)) return null;
            // An inline color value is returned directly; otherwise a referenced color resource is
            // loaded, and a value that is neither gives null.
            if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT
                    && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                return tv.data;
            }
            return tv.resourceId != 0 ? res.getColor(tv.resourceId) : null;
        } catch (Throwable t) {
            Log.w(TAG, "token not resolvable, skip icon styling");
            return null;
        }
    }

    public static Integer themeColorOf(View v, int attr) {
        if (v == null) return null;
        try {
            // Uses the theme of the view's own context, so a themed wrapper context affects the
            // colors.
            return themeColorOf(v.getResources(), v.getContext().getTheme(), attr);
        } catch (Throwable t) {
            return null;
        }
    }
}
