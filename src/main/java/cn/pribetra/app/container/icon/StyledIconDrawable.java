/*
 * Draws an icon from IconPaintPlan data: of() parses every glyph path once and fixes its fill
 * rule, and draw() maps the 24-unit glyph space onto the bounds. Each path is drawn with its own
 * color from the plan, either filled or stroked depending on plan.mode. The intrinsic size and
 * stroke width are derived from a viewport of 24 units times density.
 */
package cn.pribetra.app.container.icon;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.PathParser;

/**
 * 风格化图标的自绘 {@link Drawable}。FILL 与 STROKE（{@code plan.mode == 1}）共用一组预建
 * {@link Path}；按 bounds 短边等比缩放并居中。
 */
public final class StyledIconDrawable extends Drawable {

    private final IconPaintPlan plan;
    private final Path[] paths;
    private final float viewportPx;      // intrinsic & 笔宽换算的视口像素边长
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private StyledIconDrawable(IconPaintPlan plan, Path[] paths, float viewportPx) {
        this.plan = plan;
        this.paths = paths;
        this.viewportPx = viewportPx;
    }

    public static StyledIconDrawable of(IconPaintPlan plan, float density) {
        if (plan == null) return null;
        try {
            IconGlyph glyph = plan.glyph;
            int count = glyph.count();
            Path[] paths = new Path[count];
            for (int i = 0; i < count; i++) {
                Path path = PathParser.createPathFromPathData(glyph.path(i));
                paths[i] = path;
                // One path data string that fails to parse makes the whole drawable unavailable,
                // so callers skip styling.
                if (path == null) return null;
                path.setFillType(
                        glyph.evenOdd(i) ? Path.FillType.EVEN_ODD : Path.FillType.WINDING);
            }
            // A density of zero or below is treated as 1; for example, density 3 gives a 72 px
            // viewport.
            float viewport = 24f * (density <= 0f ? 1f : density);
            return new StyledIconDrawable(plan, paths, viewport);
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (canvas == null || bounds.isEmpty()) return;
        // Example: 96x48 bounds at scale 1 give size 48 and unit 2, and the glyph is translated so
        // its 48 px square is centered in the bounds.
        float size = Math.min(bounds.width(), bounds.height()) * (float) plan.scale;
        float unit = size / 24f;
        if (unit <= 0f) return;

        int save = canvas.save();
        try {
            canvas.translate(bounds.exactCenterX() - size / 2f,
                    bounds.exactCenterY() - size / 2f);
            canvas.scale(unit, unit);
            if (plan.mode == 1) { // 描边：笔宽换算回视口单位，随缩放保持一致
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);
                // The stroke is strokeDp times density in pixels, divided by unit because the
                // canvas is already scaled; for example, strokeDp 2 at density 3 with unit 2 sets
                // 3, which draws as 6 px.
                paint.setStrokeWidth((float) (plan.strokeDp * (viewportPx / 24f) / unit));
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setStrokeWidth(0f);
            }
            for (int i = 0; i < paths.length; i++) {
                // plan.colors must hold at least one entry per path.
                paint.setColor(plan.colors[i]);
                canvas.drawPath(paths[i], paint);
            }
        } finally {
            canvas.restoreToCount(save);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // Example: density 2.75 and scale 1 give round(66) = 66 px.
        return Math.round(viewportPx * (float) plan.scale);
    }

    @Override
    public int getIntrinsicHeight() {
        return Math.round(viewportPx * (float) plan.scale);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    @SuppressWarnings("deprecation")
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public IconPaintPlan plan() {
        return plan;
    }
}
