/*
 * Draws a before/after comparison of two bitmaps split by a vertical divider the user drags. Both
 * bitmaps are scaled into one shared, centred rectangle. The part of the view left of splitRatio
 * times the width shows the original, and the rest shows the restored image. onTouchEvent writes
 * splitRatio from the touch x and invalidates, and onDraw reads it to place the clips, divider,
 * handle and labels.
 */
package app.restore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drag-to-compare preview: left = original (gray bg), right = restored (white paper).
 */
public class ComparePreviewView extends View {

    private Bitmap originalBitmap;
    private Bitmap restoredBitmap;
    /**
     * Fraction of the view width, measured from the left, where the divider sits. Touch input
     * keeps it in 0.02–0.98, while setShowRestoredOnly writes 0 or 0.5 directly.
     */
    private float splitRatio = 0.5f;
    private boolean dragging = false;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint dividerPaint = new Paint();
    private final Paint handlePaint = new Paint();
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float density;

    public ComparePreviewView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        dividerPaint.setColor(0xFFF5333F);
        dividerPaint.setStrokeWidth(2.5f * density);
        dividerPaint.setAntiAlias(true);

        handlePaint.setColor(0xFFFFFFFF);
        handlePaint.setAntiAlias(true);

        labelPaint.setColor(0xFFFFFFFF);
        labelPaint.setTextSize(11f * density);
        labelPaint.setAntiAlias(true);

        setBackgroundColor(0xFFFFFFFF);
    }

    private float clampRatio(float r) {
        // Keeps dragged positions 2% inside each edge, so 0.001 becomes 0.02 and 1.3 becomes 0.98.
        // A dragged divider therefore always passes onDraw's 0.005–0.995 visibility test.
        return Math.max(0.02f, Math.min(0.98f, r));
    }

    public void setBitmaps(Bitmap original, Bitmap restored) {
        this.originalBitmap = original;
        this.restoredBitmap = restored;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float w = getWidth();
        float h = getHeight();

        // White background (full view)
        canvas.drawColor(0xFFFFFFFF);

        if (originalBitmap == null && restoredBitmap == null) return;

        // Scale to fit
        Bitmap bmp = originalBitmap != null ? originalBitmap : restoredBitmap;
        // Fit-inside scaling uses whichever bitmap is present, the original first. For example, a
        // 1080x1920 view and a 2000x1000 bitmap give scale min(0.54, 1.92) = 0.54, a 1080x540
        // image, dx 0 and dy 690.
        float scale = Math.min(w / bmp.getWidth(), h / bmp.getHeight());
        float dw = bmp.getWidth() * scale;
        float dh = bmp.getHeight() * scale;
        float dx = (w - dw) / 2f;
        float dy = (h - dh) / 2f;

        // Both bitmaps are drawn into this one rectangle, so a restored bitmap of different
        // proportions is stretched to the same box and the two halves stay aligned.
        RectF destRect = new RectF(dx, dy, dx + dw, dy + dh);

        // === Left side: Original (gray background) ===
        canvas.save();
        // Clipping lets the whole bitmap be drawn while only the slice left of the split shows.
        // save/restore stops the clip from affecting the right side.
        canvas.clipRect(0, 0, w * splitRatio, h);
        if (originalBitmap != null) {
            canvas.drawBitmap(originalBitmap, null, destRect, bitmapPaint);
        } else {
            // Gray background for original
            canvas.drawColor(0xFFF2F3F7);
        }
        canvas.restore();

        // === Right side: Restored (white paper) ===
        canvas.save();
        canvas.clipRect(w * splitRatio, 0, w, h);
        canvas.drawColor(0xFFFFFFFF);
        if (restoredBitmap != null) {
            canvas.drawBitmap(restoredBitmap, null, destRect, bitmapPaint);
        }
        canvas.restore();

        // === Divider line ===
        if (splitRatio > 0.005f && splitRatio < 0.995f) {
            float lineX = w * splitRatio;
            canvas.drawLine(lineX, 0, lineX, h, dividerPaint);

            // Drag handle
            float cy = h / 2f;
            float radius = 20f * density;

            canvas.drawCircle(lineX, cy, radius, handlePaint);

            // Arrows
            Paint arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            arrowPaint.setColor(0xFFF5333F);
            Path path = new Path();
            // Each triangle is 14 dp tall, with its base 6 dp from the line and its tip 1 dp from
            // it, so both arrows point inward at the divider.
            path.moveTo(lineX - 6 * density, cy - 7 * density);
            path.lineTo(lineX - 6 * density, cy + 7 * density);
            path.lineTo(lineX - 1 * density, cy);
            path.close();
            canvas.drawPath(path, arrowPaint);

            path.reset();
            path.moveTo(lineX + 6 * density, cy - 7 * density);
            path.lineTo(lineX + 6 * density, cy + 7 * density);
            path.lineTo(lineX + 1 * density, cy);
            path.close();
            canvas.drawPath(path, arrowPaint);

            // === Labels ===
            float labelY = dy + 20 * density;
            canvas.drawText("原图", dx + 10 * density, labelY, labelPaint);
            // The right label is right-aligned to its x. Alignment is then put back to LEFT
            // because labelPaint is shared and the next frame draws the left label with it first.
            labelPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("还原后", dx + dw - 10 * density, labelY, labelPaint);
            labelPaint.setTextAlign(Paint.Align.LEFT);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                float dx = Math.abs(event.getX() - getWidth() * splitRatio);
                // 按下即进入拖拽状态，分割线跳到触点位置
                dragging = true;
                // Dividing by at least 1 avoids an infinite or NaN ratio when the width is still
                // 0. For example, x 540 on a 1080 px view gives 0.5, and x 5 gives 0.0046, which
                // is clamped to 0.02.
                splitRatio = clampRatio(event.getX() / Math.max(1, getWidth()));
                invalidate();
                return true; // 消费事件
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    splitRatio = clampRatio(event.getX() / Math.max(1, getWidth()));
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // 松手/取消时释放拖拽状态
                dragging = false;
                return true;
        }
        return super.onTouchEvent(event);
    }

    /** Pins the split fully to the left edge (no divider) when true, otherwise back to the middle. */
    public void setShowRestoredOnly(boolean restoredOnly) {
        if (restoredOnly) {
            // 0.0 is outside the 0.02–0.98 drag range, so only this method can set it. The next
            // touch clamps the value back into that range.
            splitRatio = 0.0f;
        } else {
            splitRatio = 0.5f;
        }
        dragging = false;
        invalidate();
    }
}
