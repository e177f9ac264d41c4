/*
 * Glide transformation that redraws a bitmap with rounded corners at its own size. The constructor
 * converts the dp radius to pixels once, and transform draws the source through a clamped shader
 * into an ARGB_8888 bitmap taken from Glide's pool, or a new one.
 */
package cn.pribetra.app.uilts;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

public class RoundedBitmapTransform extends BitmapTransformation {

    private final float cornerRadiusPx;


    /**
     * Uses the system display density, e.g. 8 dp at density 3.0 gives a 24 px radius.
     */
    public RoundedBitmapTransform(int cornerRadiusDp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        cornerRadiusPx = cornerRadiusDp * density;
    }

    /**
     * 将 bitmap 绘制为圆角图片
     *
     * @param pool        复用池
     * @param source      原始的
     * @param outWidth    宽（未使用）
     * @param outHeight   高（未使用）
     * @return 圆角处理后的
     */
    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap source, int outWidth, int outHeight) {
        return toRoundedBitmap(pool, source);
    }

    private Bitmap toRoundedBitmap(@NonNull BitmapPool pool, Bitmap source) {
        if (source == null) return null;
        // The output matches the source size and ignores outWidth and outHeight; ARGB_8888 keeps
        // an alpha channel, so the corners outside the rounded shape can stay transparent.
        Bitmap bitmap = pool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);

        RectF rectF = new RectF(0f, 0f, source.getWidth(), source.getHeight());
        // Only the rounded rectangle is painted, and the shader maps source pixels one to one from
        // the origin, so the image is clipped, not scaled.
        canvas.drawRoundRect(rectF, cornerRadiusPx, cornerRadiusPx, paint);

        return bitmap;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
    }

}
