/*
 * Glide bitmap transformation that cuts the largest centred square out of an image, paints it as a
 * circle and strokes a ring over the circle's edge. The ring's width and colour come from the
 * constructor and are kept in a reusable Paint. Glide calls transform, which passes the work to
 * cropCircle. equals, hashCode and updateDiskCacheKey all use the border width and colour, so
 * Glide caches results separately for each border.
 */
package app.ui.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

/**
 * 将图片裁剪为带边框的圆形
 */
public class CircleCropTransform extends BitmapTransformation {
    //边框宽度
    private float borderWidth;
    private int borderColor;
    private Paint borderPaint;

    /**
     * The full class name, combined with the border width and colour for hashCode and the disk
     * cache key.
     */
    private final String id = getClass().getName();/* 全类名 */;

    /**
     * Builds the stroke paint once so each transform reuses it; the stroke width equals the border
     * width.
     */
    public CircleCropTransform(float borderWidth,int borderColor) {
        super();
        this.borderWidth = borderWidth;
        this.borderColor = borderColor;

        this.borderPaint = new Paint();
        this.borderPaint.setColor(borderColor);
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setAntiAlias(true);//抗锯齿
        this.borderPaint.setStrokeWidth(borderWidth);
        this.borderPaint.setDither(true);//防抖动
    }

    /**
     * The square side is the shorter edge and the offsets centre it; e.g. a 200x100 source gives
     * size 100, x offset 50 and y offset 0, so the middle 100x100 region is kept.
     */
    private Bitmap cropCircle(BitmapPool pool, Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());

        int width = (source.getWidth() - size) / 2;
        int height = (source.getHeight() - size) / 2;

        Bitmap squared = Bitmap.createBitmap(source, width, height, size, size);

        // 保存目标 Bitmap
        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
        // Reuses a pooled bitmap of the same size and config when there is one; this branch
        // creates a new bitmap otherwise.
        if (result == null) {
            result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();

        paint.setShader(new BitmapShader(squared, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));//着色
        paint.setAntiAlias(true);//抗锯齿

        // The ring is drawn at radius minus half the border width because a stroke is centred on
        // its path; e.g. size 100 and border 4 draw at radius 48, covering 46 to 50, so the ring
        // stays inside the bitmap.
        float cx = size/2f;
        float cy = size/2f;
        float radius = size / 2f;

        //画内圆
        canvas.drawCircle(cx, cy, radius, paint);

        //画边框
        canvas.drawCircle(cx, cy, radius-borderWidth/2, borderPaint);

        return result;
    }

    /**
     * outWidth and outHeight are ignored, so the result's side is always the source's shorter
     * edge.
     */
    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        return cropCircle(pool, toTransform);
    }

    /**
     * Equality depends on the type, the border width and the border colour, so instances with
     * different borders have different cache keys.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof CircleCropTransform) {
            CircleCropTransform other = (CircleCropTransform) o;
            return Float.compare(other.borderWidth, borderWidth) == 0 && other.borderColor == borderColor;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same width and colour as equals, so equal instances hash alike; id is the same
        // for every instance of this class.
        return 31 * (31 * id.hashCode() + Float.floatToIntBits(borderWidth)) + borderColor;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Writes the class name, width and colour joined by "|", e.g. a 4f border gives a key
        // containing "|4.0|".
        messageDigest.update((id + "|" + borderWidth + "|" + borderColor).getBytes(Key.CHARSET));
    }

}
