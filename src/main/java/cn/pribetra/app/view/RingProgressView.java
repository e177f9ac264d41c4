/*
 * Draws a circular progress ring: a full-circle track and, over it, a bar arc that starts at
 * twelve o'clock and runs clockwise for the current percentage. setProgress and setPercent both
 * store an integer from 0 to 100 and request a redraw; onDraw turns that value into the arc's
 * sweep.
 */
package cn.pribetra.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cn.pribetra.app.R;

/**
 * 圆形进度环视图。
 */
public class RingProgressView extends View {

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /**
     * 9 dp in pixels; half of it is also the inset that keeps the stroke inside the view.
     */
    private final float strokeWidth;

    private int progress;

    public RingProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RingProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        strokeWidth = 9f * context.getResources().getDisplayMetrics().density;
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(strokeWidth);
        track.setStrokeCap(Paint.Cap.ROUND);

        track.setColor(context.getResources().getColor(R.color.color_brand_soft_b));
        track.setAlpha(0xFF);
        bar.setStyle(Paint.Style.STROKE);
        bar.setStrokeWidth(strokeWidth);
        bar.setStrokeCap(Paint.Cap.ROUND);

        bar.setColor(context.getResources().getColor(R.color.color_brand_deep));
    }

    public void setProgress(int current, int total) {
        // Rounds to the nearest percent and clamps it: 1 of 3 gives 33, 5 of 4 gives 100, and a
        // total of zero or less gives 0.
        progress = total <= 0 ? 0 : Math.max(0, Math.min(100, Math.round(current * 100f / total)));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on its path, so insetting by half the width keeps it within the
        // view's bounds.
        float inset = strokeWidth / 2f;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, 0f, 360f, false, track);
        if (progress > 0) {
            // -90 degrees is twelve o'clock; progress 33 sweeps 118.8 degrees clockwise.
            canvas.drawArc(bounds, -90f, 360f * progress / 100f, false, bar);
        }
    }

    public void setPercent(int percent) {
        // Clamps without rounding, e.g. 130 becomes 100 and -5 becomes 0.
        progress = Math.max(0, Math.min(100, percent));
        invalidate();
    }
}
