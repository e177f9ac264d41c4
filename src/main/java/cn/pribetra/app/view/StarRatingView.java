/*
 * Draws a row of gold star outlines, fills each star by how much of the rating reaches it, and
 * lets the user set the rating by touching or dragging. onMeasure asks for the unscaled row size.
 * onDraw and updateRatingFromX both recompute the same shrink-to-fit layout from the current width
 * and padding, so a touch lands on the star drawn at that spot. Touch changes go through
 * setRatingInternal, which clamps, redraws and notifies the listener; setRating clamps and redraws
 * without notifying.
 */
package cn.pribetra.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import cn.pribetra.app.R;

public class StarRatingView extends View {
    /**
     * Ten alternating outer and inner points of a star outline, with x from 2 to 22 and y from 2
     * to 21.02. starPath subtracts 2 from each, so the shape is 20 units wide from its left edge.
     */
    private static final float[] starPathX = {12f, 15.09f, 22f, 17f, 18.18f, 12f, 5.82f, 7f, 2f, 8.91f};
    private static final float[] starPathY = {2f, 8.26f, 9.27f, 14.14f, 21.02f, 17.77f, 21.02f, 14.14f, 9.27f, 8.26f};

    private final Paint fillPaint;
    private final Paint strokePaint;
    /**
     * Pixels per dp; setStarSize and setGap take dp values and convert them with it.
     */
    private final float density;

    private int starCount = 5;
    private float rating;
    private float starSize;
    private float gap;
    private boolean editable = true;
    /**
     * Affects only touch input: when off, a touch rounds to whole stars, but setRating can still
     * store any fractional value.
     */
    private boolean halfStarEnabled;
    private OnRatingChangeListener ratingListener;

    public StarRatingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StarRatingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = getResources().getDisplayMetrics().density;
        starSize = density * 15f;
        gap = density * 2.5f;

        int goldColor = ContextCompat.getColor(context, R.color.color_gold_deep);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(goldColor);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(goldColor);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        updateStrokeWidth();
    }

    public interface OnRatingChangeListener {
        void onRatingChanged(StarRatingView ratingView, float rating);
    }

    public float getRating() {
        return rating;
    }

    public int getStarCount() {
        return starCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (starCount <= 0) return;

        float requestedWidth = starCount * starSize + Math.max(0, starCount - 1) * gap;
        float availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // Stars shrink only when the row is wider than the content area. For example, 5 stars of
        // 15dp with 2.5dp gaps request 85dp, and 68dp of room gives a scale of 0.8. A zero or
        // negative width keeps the scale at 1.
        float scale = availableWidth > 0 && requestedWidth > availableWidth ? availableWidth / requestedWidth : 1f;

        float actualStarSize = starSize * scale;
        float actualGap = gap * scale;
        float actualWidth = starCount * actualStarSize + Math.max(0, starCount - 1) * actualGap;

        // Centers the row when there is spare room; otherwise the row starts at the left padding.
        float startX = getPaddingLeft() + Math.max(0f, (availableWidth - actualWidth) / 2f);
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float centerY = getPaddingTop() + contentHeight / 2f;
        // The outline is 19.02 of 20 units tall, so its height is 0.951 of its width. Subtracting
        // half of that (0.4755) from centerY centers the star vertically.
        float top = centerY - 0.4755f * actualStarSize;

        for (int index = 0; index < starCount; index++) {
            float left = startX + index * (actualStarSize + actualGap);
            // How much of this star the rating covers. A rating of 2.5 gives 1.5 at index 1
            // (full), 0.5 at index 2 (half) and -0.5 at index 3 (outline only).
            float fill = rating - index;

            if (fill <= 0f) {
                canvas.drawPath(starPath(left, top, actualStarSize / 20f), strokePaint);
                continue;
            }

            if (fill >= 1f) {
                canvas.drawPath(starPath(left, top, actualStarSize / 20f), fillPaint);
                continue;
            }

            Path outlinePath = starPath(left, top, actualStarSize / 20f);
            canvas.drawPath(outlinePath, strokePaint);

            // For a partial star, the outline is stroked and the fill is clipped to the left
            // fraction of the star's width. The clip's 0.55 half-height exceeds the star's 0.4755,
            // so nothing is cut vertically. Restoring the save count removes the clip before the
            // next star.
            int saveCount = canvas.save();
            try {
                canvas.clipRect(left, centerY - actualStarSize * 0.55f,
                        left + actualStarSize * fill, centerY + actualStarSize * 0.55f);
                canvas.drawPath(outlinePath, fillPaint);
            } finally {
                canvas.restoreToCount(saveCount);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float width = starCount * starSize + Math.max(0, starCount - 1) * gap;
        // Height is one star plus padding; resolveSize then honors an exact or at-most limit from
        // the parent.
        float height = starSize;
        int measuredWidth = Math.round(width) + getPaddingLeft() + getPaddingRight();
        int measuredHeight = Math.round(height) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(
                resolveSize(measuredWidth, widthMeasureSpec),
                resolveSize(measuredHeight, heightMeasureSpec)
        );
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false when not editable or disabled leaves the gesture to the parent.
        if (!editable || !isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                updateRatingFromX(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
                updateRatingFromX(event.getX());
                // Calling performClick on release lets click listeners and accessibility services
                // see the rating gesture.
                performClick();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setGap(float gap) {
        // Takes dp, stores pixels and floors the value at 0. It relayouts because the measured
        // width depends on the gap.
        this.gap = Math.max(0f, gap * density);
        requestLayout();
        invalidate();
    }

    public void setHalfStarEnabled(boolean enabled) {
        halfStarEnabled = enabled;
    }

    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        ratingListener = listener;
    }

    public void setRating(float rating) {
        // Clamped to the range 0 to starCount; unlike touch changes, this path does not notify the
        // listener.
        float nextRating = clampRating(rating);
        if (nextRating != this.rating) {
            this.rating = nextRating;
            invalidate();
        }
    }

    public void setStarCount(int count) {
        starCount = Math.max(0, count);
        // Shrinking the star count also lowers a rating that no longer fits.
        rating = Math.min(rating, starCount);
        requestLayout();
        invalidate();
    }

    public void setStarSize(float starSize) {
        // Converts from dp with a floor of 4dp, and the stroke width follows the new size.
        this.starSize = Math.max(4f * density, starSize * density);
        updateStrokeWidth();
        requestLayout();
        invalidate();
    }

    private void updateRatingFromX(float x) {
        if (starCount <= 0) return;

        // Must match the layout math in onDraw so the touched x maps to the star drawn there.
        float requestedWidth = starCount * starSize + Math.max(0, starCount - 1) * gap;
        float availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float scale = availableWidth > 0 && requestedWidth > availableWidth ? availableWidth / requestedWidth : 1f;
        float actualStarSize = starSize * scale;
        float actualGap = gap * scale;
        float actualWidth = starCount * actualStarSize + Math.max(0, starCount - 1) * actualGap;
        float startX = getPaddingLeft() + Math.max(0f, (availableWidth - actualWidth) / 2f);
        float relativeX = x - startX;

        if (relativeX < 0f) {
            setRatingInternal(0f);
            return;
        }

        // Each slot spans a star plus the gap after it. A touch in a gap gives starProgress above
        // 1, which counts as the whole star.
        int index = (int) (relativeX / (actualStarSize + actualGap));
        if (index >= starCount) {
            setRatingInternal(starCount);
            return;
        }

        float starLeft = index * (actualStarSize + actualGap);
        float starProgress = (relativeX - starLeft) / actualStarSize;
        float nextRating = index;
        // Within a star, a progress of 0.2 or less gives index stars and 0.8 or more gives
        // index+1. In between, 0.3 yields index+0.5 with half stars on and index with them off,
        // while 0.6 yields index+1 in both modes.
        if (starProgress <= 0.2f) {
            nextRating = index;
        } else if (starProgress >= 0.8f) {
            nextRating = index + 1f;
        } else if (halfStarEnabled) {
            nextRating = index + (starProgress >= 0.5f ? 1f : 0.5f);
        } else {
            nextRating = index + (starProgress >= 0.5f ? 1f : 0f);
        }
        setRatingInternal(nextRating);
    }

    private void setRatingInternal(float nextRating) {
        nextRating = clampRating(nextRating);
        // Skips the redraw and callback when the clamped value is unchanged, so dragging within
        // one step notifies only once.
        if (nextRating == rating) return;

        rating = nextRating;
        invalidate();
        if (ratingListener != null) {
            ratingListener.onRatingChanged(this, rating);
        }
    }

    private float clampRating(float value) {
        if (value < 0f) return 0f;
        return Math.min(value, starCount);
    }

    private Path starPath(float left, float top, float scale) {
        Path path = new Path();
        path.moveTo(left + (starPathX[0] - 2f) * scale, top + (starPathY[0] - 2f) * scale);
        for (int i = 1; i < starPathX.length; i++) {
            path.lineTo(left + (starPathX[i] - 2f) * scale, top + (starPathY[i] - 2f) * scale);
        }
        path.close();
        return path;
    }

    private void updateStrokeWidth() {
        if (strokePaint != null) {
            // The stroke is 8% of the star size but never thinner than one dp's worth of pixels.
            strokePaint.setStrokeWidth(Math.max(density, starSize * 0.08f));
        }
    }
}
