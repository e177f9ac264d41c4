/*
 * Clips an ImageView to a rounded rectangle covering its whole bounds before the normal image
 * drawing runs, so the picture's corners are cut off. The radius is fixed at construction: 3.0F is
 * passed to AppUtils.dpToPxWithContext when the view is built in code, and 5.0F when it is built
 * with attributes.
 */
package cn.pribetra.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import cn.pribetra.app.uilts.AppUtils;

/**
 * 圆角图片 ImageView
 * 在视图层做通用的圆角裁剪。
 */
public class RoundCornerImageView extends AppCompatImageView {

    private int cornerRadius;

    public RoundCornerImageView(Context context) {
        super(context);
        cornerRadius = AppUtils.dpToPxWithContext(context, 3.0F);
    }

    public RoundCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cornerRadius = AppUtils.dpToPxWithContext(context, 5.0F);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path path = new Path();
        int width = getWidth();
        int height = getHeight();
        RectF rect = new RectF(0, 0, width, height);

        path.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);

        // The clip must come before super.onDraw, or the image is drawn unclipped; the path is
        // rebuilt on each draw so it follows the current size.
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
