/*
 * Draws a circular progress ring. It paints a full track circle first, then an arc from 12 o'clock
 * that runs clockwise for progress times sweepAngle degrees, in a brand sweep gradient or one
 * solid color. setProgress, setStrokeWidthDp and setTrackColor each end with invalidate, so onDraw
 * rebuilds the geometry from the current size every time.
 */
package app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.view.View;

import cn.pribetra.app.R;

/**
 * 圆弧进度条 View
 * - sweep 起点：12 点钟方向（-90°），顺时针绘制 progress * sweepAngle
 * - 渐变模式：品牌色 → 深品牌色，扫描式（SweepGradient）
 * - 非渐变模式：纯色
 */
public class ArcProgressView extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    private float progress = 0f;            // 0..1
    /**
     * onDraw uses this to turn progress into degrees; at 360, progress 0.25 gives a 90° arc.
     */
    private int sweepAngle = 360;           // 默认满圆
    private boolean useGradient = true;     // 是否使用渐变

    private int neutralColor; // 非渐变模式纯色

    public ArcProgressView(Context context) {
        super(context);
        // This is only the starting solid color, because each setProgress call replaces it.
        neutralColor = context.getResources().getColor(R.color.color_text_muted);
        initPaints();
    }

    private void initPaints() {
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setColor(getResources().getColor(R.color.color_hairline));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setProgress(float p, boolean gradient, int neutralColor) {
        // Clamps the value into 0..1, so 1.3 draws as a full ring and -0.2 as an empty one.
        this.progress = Math.max(0f, Math.min(1f, p));
        this.useGradient = gradient;
        this.neutralColor = neutralColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // Skips drawing until layout has given the view a size.
        if (w <= 0 || h <= 0) return;

        float strokeW = arcPaint.getStrokeWidth();
        // Subtracts half the stroke so the stroke stays inside the view. For example, a 200x100 px
        // view with a 10 px stroke gets radius 45 around (100, 50).
        float radius = Math.min(w, h) / 2f - strokeW / 2f;
        float cx = w / 2f;
        float cy = h / 2f;
        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);

        // 底部轨道
        // The track is always a full circle, whatever sweepAngle is.
        canvas.drawArc(arcBounds, 0, 360, false, trackPaint);

        float progressAngle = progress * sweepAngle;
        // At zero progress only the track is drawn.
        if (progressAngle <= 0) return;

        // 进度弧：扫描渐变或纯色
        if (useGradient) {
            SweepGradient sweep = new SweepGradient(cx, cy,
                    new int[]{
                            getResources().getColor(R.color.color_brand),
                            getResources().getColor(R.color.color_brand_deep)
                    }, null);
            // A SweepGradient starts at 3 o'clock, so rotating it -90° about the center makes the
            // brand color begin where the arc begins.
            Matrix rotate = new Matrix();
            rotate.setRotate(-90, cx, cy);
            sweep.setLocalMatrix(rotate);
            arcPaint.setShader(sweep);
        } else {
            arcPaint.setShader(null);
            // The shader must be cleared, or it would override this color.
            arcPaint.setColor(neutralColor);
        }
        // 从 12 点钟方向顺时针绘制
        canvas.drawArc(arcBounds, -90, progressAngle, false, arcPaint);
    }

    public void setStrokeWidthDp(float dp) {
        // Converts dp to pixels, so 4 dp at density 2.5 becomes 10 px. Both paints get the same
        // width so the arc lies on the track, and onDraw sizes the radius from it.
        float strokeW = dp * getResources().getDisplayMetrics().density;
        trackPaint.setStrokeWidth(strokeW);
        arcPaint.setStrokeWidth(strokeW);
        invalidate();
    }

    public void setTrackColor(int color) {
        trackPaint.setColor(color);
        invalidate();
    }
}
