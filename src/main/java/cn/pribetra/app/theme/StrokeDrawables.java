/*
 * Recolors the stroke of a GradientDrawable with a theme color for day or night, using the stroke
 * settings declared in the drawable's own XML. applyStroke gets a StrokeStyle from
 * loadStrokeStyle, which reads CACHE by drawable ID or else runs parseStrokeXml. It then asks
 * ThemeColors.resolveColor for the color, converts the dp sizes to pixels and calls setStroke on
 * the mutated drawable. CACHE is the only shared state and every access locks on it; any missing
 * piece or thrown error leaves the drawable as it was.
 */
package cn.pribetra.app.theme;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;

import cn.pribetra.app.uilts.LogUtils;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * 按当前日 / 夜主题色给 GradientDrawable 的描边着色。
 *
 * <p>描边配置取自 drawable XML 中 shape 下首个 stroke；颜色解不出主题色时原样返回不染。</p>
 */
public final class StrokeDrawables {

    /** 解析出的 stroke 配置：颜色资源，以及 dp 单位的宽度 / 虚线长度 / 虚线间隔。 */
    private static final class StrokeStyle {
        /**
         * Zero means no themeable color was found, and loadStrokeStyle then reports no style.
         */
        int colorRes;
        /**
         * Stays 0 when the stroke has no width attribute, and applyStroke skips a width of 0 or
         * less.
         */
        float width;
        float dashWidth;
        float dashGap;
    }

    /** 按 drawable 资源 ID 缓存解析结果（无 stroke 色的结果也缓存）。 */
    private static final Map<Integer, StrokeStyle> CACHE = new HashMap<>();

    /** dp → 像素。 */
    private static int dpToPx(Resources res, float dp) {
        // applyDimension scales by display density before rounding, e.g. 1dp at density 2.625
        // gives 2.625, rounded to 3, while 0.1dp at density 1 rounds to 0.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics()));
    }

    /** 取配置值开头的浮点（容 dimen/int 写法）。 */
    private static float parseLeadingFloat(String v, float def) {
        if (v == null) return def;
        try {
            // 容 "2.5dp"/"3"/"48.0"：取开头数字段。
            int end = 0;
            // Any unit suffix is dropped and the number is taken as dp: "2.5dp" stops at index 3
            // and parses "2.5". A prefix that is not a valid float, such as "1-2", throws and the
            // catch returns def.
            while (end < v.length() && (Character.isDigit(v.charAt(end)) || v.charAt(end) == '.' || v.charAt(end) == '-')) {
                end++;
            }
            return end == 0 ? def : Float.parseFloat(v.substring(0, end));
        } catch (Throwable t) {
            return def;
        }
    }

    /**
     * Returns the cached or freshly parsed style, or null when it has no colorRes. Lookup and
     * store are two separate locked sections, so two threads may both parse the same ID; the later
     * put wins.
     */
    private static StrokeStyle loadStrokeStyle(Resources res, int oldId) {
        synchronized (CACHE) {
            StrokeStyle cached = CACHE.get(oldId);
            if (cached != null) return cached.colorRes == 0 ? null : cached;
        }
        // Parsing runs outside the lock so reading XML does not block other callers.
        StrokeStyle style = parseStrokeXml(res, oldId);
        synchronized (CACHE) { CACHE.put(oldId, style); }
        return style.colorRes == 0 ? null : style;
    }

    /**
     * 解析 drawable XML：首个标签须为 shape，只收其下首个 stroke；
     * 颜色须为可解析为主题色的资源引用，否则不着色。
     */
    private static StrokeStyle parseStrokeXml(Resources res, int oldId) {
        StrokeStyle s = new StrokeStyle();
        XmlResourceParser p = null;
        try {
            p = res.getXml(oldId);
            if (p == null) return s;
            int event;
            boolean inShape = false;
            while ((event = p.next()) != XmlPullParser.END_DOCUMENT) {
                if (event != XmlPullParser.START_TAG) continue;
                String name = p.getName();
                if (!inShape) {
                    // A root of any other kind, such as a selector, yields the empty style at
                    // once.
                    if (!"shape".equals(name)) return s;
                    inShape = true;
                    continue;
                }
                if (!"stroke".equals(name)) continue;
                for (int i = 0; i < p.getAttributeCount(); i++) {
                    String attr = p.getAttributeName(i);
                    if ("color".equals(attr)) {
                        // Yields 0 when the value is not a resource reference, such as an inline
                        // hex color.
                        int ref = p.getAttributeResourceValue(i, 0);
                        if (ref == 0) return s; // 硬编码色字面量 → 不着色
                        // 解不出主题色 → 不着色。
                        if (ThemeColors.resolveColor(ref, false) == null) return s;
                        // The check uses the day color only; the color for the actual mode is
                        // resolved later in applyStroke.
                        s.colorRes = ref;
                    } else if ("width".equals(attr)) {
                        s.width = parseLeadingFloat(p.getAttributeValue(i), s.width);
                    } else if ("dashWidth".equals(attr)) {
                        s.dashWidth = parseLeadingFloat(p.getAttributeValue(i), 0f);
                    } else if ("dashGap".equals(attr)) {
                        s.dashGap = parseLeadingFloat(p.getAttributeValue(i), 0f);
                    }
                }
                return s; // 只收首个 stroke
            }
        } catch (Throwable ignore) {
        } finally {
            if (p != null) {
                try { p.close(); } catch (Throwable ignore) {
                    LogUtils.logIgnored(ignore);
                }
            }
        }
        return s;
    }

    /**
     * 对 {@code target} 的 GradientDrawable 按当前主题设 stroke（按资源 id 查描边配置）。
     *
     * @param appearance 是否夜间
     * @return 着色后的 drawable；未着色则原样返回
     */
    public static Drawable applyStroke(Resources res, int oldId, Drawable target, boolean appearance) {
        try {
            if (target == null || oldId == 0 || res == null) return target;
            if (!(target instanceof GradientDrawable)) return target;

            StrokeStyle style = loadStrokeStyle(res, oldId);
            if (style == null) return target;
            int cr = style.colorRes;
            if (cr == 0) return target;
            Integer sc = ThemeColors.resolveColor(cr, appearance);
            if (sc == null) return target;

            GradientDrawable mds = (GradientDrawable) target;
            float dw = style.width;
            if (dw <= 0) return target;
            int ww = dpToPx(res, dw);
            if (ww <= 0) return target;

            // mutate keeps the new stroke from reaching other drawables loaded from the same
            // resource that share its state.
            target.mutate();
            // A dash is drawn only when dashWidth is positive; the gap is passed even when it is
            // 0.
            if (style.dashWidth > 0) {
                mds.setStroke(ww,
                        sc,
                        dpToPx(res, style.dashWidth),
                        dpToPx(res, style.dashGap));
            } else {
                mds.setStroke(ww, sc);
            }
            return target;
        } catch (Throwable ignore) {
            return target;
        }
    }
}
