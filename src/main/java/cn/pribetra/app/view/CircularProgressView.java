/*
 * Draws a percentage ring in onDraw, sized from the smaller side and centred in the view: a
 * stroked outer circle, a filled inner disc, a round-capped progress arc and centred text.
 * setProgress clamps the value and invalidates the view to trigger a redraw. Colors are loaded
 * from resources when the view is constructed.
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
 * A ring showing a percentage: the outer ring, the inner disc, the progress arc from the top
 * clockwise and the percent in the middle. The color fields are the ones the theme applier
 * recolors by name.
 */
public class CircularProgressView extends View {
    private int outRoundColor;
    private int inRoundColor;
    private int progressBarColor;
    private int textColor;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;

    public CircularProgressView(Context context) {
        this(context, null);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        outRoundColor = getResources().getColor(R.color.color_hairline);
        inRoundColor = getResources().getColor(R.color.white);
        progressBarColor = getResources().getColor(R.color.color_brand);
        textColor = getResources().getColor(R.color.color_text_main);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        // Round caps give the arc rounded ends that reach slightly past its start and end.
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Percent shown, kept within 0..100. */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        // Skips drawing before layout, while width or height is still 0.
        if (size <= 0) return;
        // The stroke is a twelfth of the size: a 120px view gets a 10px stroke and a ring radius
        // of 60 - 5 = 55, which keeps the stroke inside the bounds.
        float stroke = size / 12f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = size / 2f - stroke / 2f;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(outRoundColor);
        canvas.drawCircle(cx, cy, r, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(inRoundColor);
        // The disc radius stops at the stroke's inner edge (55 - 5 = 50 in that example), so the
        // fill does not cover the outer ring.
        canvas.drawCircle(cx, cy, r - stroke / 2f, mPaint);
        mProgressPaint.setStrokeWidth(stroke);
        mProgressPaint.setColor(progressBarColor);
        // Starts at -90 degrees, the top, and sweeps clockwise 3.6 degrees per percent: 25 gives a
        // 90-degree quarter arc.
        canvas.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), -90f, 360f * progress / 100f, false, mProgressPaint);
        mPaint.setColor(textColor);
        mPaint.setTextSize(size / 4.5f);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // Ascent is negative, so shifting the baseline by half of descent+ascent centres the
        // glyphs vertically on cy.
        canvas.drawText(progress + "%", cx, cy - (mPaint.descent() + mPaint.ascent()) / 2f, mPaint);
    }
}
