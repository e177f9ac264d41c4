/*
 * Draws a drawable through an image matrix that starts fitted and centered inside the padded view.
 * Pinching scales it around the pinch focus, between that fit scale and six times it. A single
 * finger drags it only while it is zoomed past the fit scale. Each touch event goes first to both
 * detectors and then to the drag handling in onTouchEvent; all three change the shared matrix,
 * scale and last-position fields. A double tap or a size change calls fitToView, which rebuilds
 * the matrix from scratch.
 */
package cn.pribetra.app.system.activity.dlzone;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view with pinch zoom, double-tap reset to fit, and dragging while zoomed in.
 */
public class ZonePageView extends AppCompatImageView {
    /**
     * Pinch, drag and fit all change this one matrix, and after each change it is pushed to the
     * view with setImageMatrix.
     */
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    /**
     * Zoom relative to the drawable's intrinsic pixels; onScale keeps it between minScale and six
     * times minScale.
     */
    private float scale = 1f;
    /**
     * Fit scale set by fitToView; it stays 1 until a drawable and a nonzero content size are both
     * known.
     */
    private float minScale = 1f;
    private float lastX;
    private float lastY;
    /**
     * Offset written by fitToView and by each drag; pinch scaling around a focus point leaves it
     * unchanged.
     */
    private float translateX = 0f;
    private float translateY = 0f;

    public ZonePageView(Context context) { this(context, null); }
    public ZonePageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The image matrix only affects drawing while the scale type is MATRIX.
        setScaleType(ImageView.ScaleType.MATRIX);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                // Example: scale 2, minScale 0.5, pinch factor 1.8 gives 3.6, clamped to 3.0 (0.5
                // × 6); the applied factor is then 3.0 / 2 = 1.5.
                float newScale = clamp(scale * detector.getScaleFactor(), minScale, minScale * 6f);
                float factor = newScale / scale;
                scale = newScale;
                // A relative postScale around the focus keeps earlier drags and zooms and holds
                // the focus point still on screen.
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDoubleTap(MotionEvent e) {
                fitToView();
                return true;
            }
        });
    }

    private static float clamp(float v, float min, float max) { return v < min ? min : (v > max ? max : v); }

    public void fitToView() {
        // The matrix is cleared here, but the view only gets a new matrix when the drawable and
        // the content size are both valid.
        scale = minScale;
        matrix.reset();
        Drawable d = getDrawable();
        if (d != null) {
            int vw = getWidth() - getPaddingLeft() - getPaddingRight();
            int vh = getHeight() - getPaddingTop() - getPaddingBottom();
            int iw = d.getIntrinsicWidth();
            int ih = d.getIntrinsicHeight();
            if (iw > 0 && ih > 0 && vw > 0 && vh > 0) {
                // Example: 1000x800 content area and a 2000x1000 image give scaleW 0.5 and scaleH
                // 0.8, so minScale is 0.5; the scaled image is 1000x500, giving dx = padLeft and
                // dy = 150 + padTop.
                float scaleW = (float) vw / iw;
                float scaleH = (float) vh / ih;
                minScale = Math.min(scaleW, scaleH);
                scale = minScale;
                float dx = (vw - iw * minScale) / 2f + getPaddingLeft();
                float dy = (vh - ih * minScale) / 2f + getPaddingTop();
                // Scale about the origin first, then shift, so the translation is in screen pixels
                // and is not scaled.
                matrix.setScale(minScale, minScale);
                matrix.postTranslate(dx, dy);
                translateX = dx; translateY = dy;
                setImageMatrix(matrix);
            }
        }
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view's size, so it is recomputed each time the size changes.
        fitToView();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to both detectors before the drag logic, and the method always returns
        // true so the view gets the rest of the gesture.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX(); lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // the last position is only tracked while dragging a zoomed-in image
                if (!scaleDetector.isInProgress() && scale > minScale * 1.01f) {
                    // The 1% margin keeps a pinch that returns to about minScale from counting as
                    // zoomed; while a pinch is active, movement belongs to the scale detector.
                    float dx = event.getX() - lastX;
                    float dy = event.getY() - lastY;
                    translateX += dx; translateY += dy;
                    matrix.postTranslate(dx, dy);
                    setImageMatrix(matrix);
                    // Moving the reference point on every move makes each dx/dy the change since
                    // the last event, not since touch down.
                    lastX = event.getX(); lastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Continue the drag from the pointer that stays down.
                int keep = event.getActionIndex() == 0 ? 1 : 0;
                // Example: with two fingers down, lifting index 0 keeps index 1, and lifting index
                // 1 keeps index 0; otherwise the next move would jump by the gap between the
                // fingers.
                lastX = event.getX(keep); lastY = event.getY(keep);
                break;
        }
        return true;
    }
}
