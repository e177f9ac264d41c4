/*
 * Wraps a drawable so that it is recolored to a theme color each time it is drawn. wrap mutates
 * the inner drawable and keeps the application context. Each draw resolves the color for the
 * current day or night mode, falling back to the resource color, and applies an SRC_IN filter only
 * when that color differs from the last one applied.
 */
package cn.pribetra.app.theme;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import cn.pribetra.app.container.ThemeManager;
import cn.pribetra.app.uilts.LogUtils;

/**
 * 按主题颜色重新着色被包装 drawable 的装饰器。
 *
 * <p>颜色在每次绘制时按日间/夜间模式解析，仅在颜色变化时以
 * {@link PorterDuff.Mode#SRC_IN} 颜色过滤器重新设置。</p>
 */
public final class TintedDrawable extends android.graphics.drawable.DrawableWrapper {

    private final Context context;
    private final int colorRes;
    /**
     * Caches the last filter color so that repeated draws with an unchanged theme skip
     * setColorFilter.
     */
    private int appliedColor = 0x80000000; // 尚未设置过滤器时的标记值

    private TintedDrawable(Context context, Drawable wrapped, int colorRes) {
        super(wrapped);
        this.context = context;
        this.colorRes = colorRes;
    }

    /** 包装非 null 的 drawable；传入 null 时返回 null。 */
    public static Drawable wrap(Context ctx, Drawable wrapped, int colorRes) {
        if (wrapped == null) return null;
        Context appCtx = ctx != null ? ctx.getApplicationContext() : null;
        // mutate() keeps the color filter from affecting other drawables that share the same
        // constant state.
        return new TintedDrawable(appCtx, wrapped.mutate(), colorRes);
    }

    @Override
    public void draw(Canvas canvas) {
        Drawable inner = getDrawable();
        // With a null context no tint is applied, but super.draw still draws the inner drawable.
        if (inner != null && context != null) {
            try {
                boolean isNight = ThemeManager.isNight(context);
                Integer themeColor = ThemeColors.resolveColor(colorRes, isNight);
                int color = themeColor != null
                        ? themeColor
                        : context.getResources().getColor(colorRes);
                // 颜色变化时只设置滤镜
                if (color != appliedColor) {
                    inner.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    appliedColor = color;
                }
            } catch (Throwable ignore) {
                // If resolving the color fails, the previous filter stays in place and drawing
                // continues.
                LogUtils.logError(ignore);
            }
        }
        super.draw(canvas);
    }
}
