package app.restore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * The photographed page before restoring: the picture fitted to the view, turned in quarter turns,
 * with the crop frame around the whole page.
 */
public class CropView extends View {
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap bitmap;
    private int quarterTurns;

    public CropView(Context context) {
        super(context);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    /** Back to the whole page, unturned. */
    public void reset() {
        quarterTurns = 0;
        invalidate();
    }

    /** A quarter turn clockwise. */
    public void rotate() {
        quarterTurns = (quarterTurns + 1) % 4;
        invalidate();
    }

    /** The page as framed: the whole picture turned by the quarter turns; null without a picture. */
    public Bitmap getCroppedBitmap() {
        if (bitmap == null) return null;
        if (quarterTurns == 0) return bitmap;
        Matrix m = new Matrix();
        m.postRotate(90f * quarterTurns);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return;
        boolean sideways = quarterTurns % 2 == 1;
        float bw = sideways ? bitmap.getHeight() : bitmap.getWidth();
        float bh = sideways ? bitmap.getWidth() : bitmap.getHeight();
        float scale = Math.min(getWidth() / bw, getHeight() / bh);
        Matrix m = new Matrix();
        m.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
        m.postRotate(90f * quarterTurns);
        m.postScale(scale, scale);
        m.postTranslate(getWidth() / 2f, getHeight() / 2f);
        canvas.drawBitmap(bitmap, m, bitmapPaint);
        float w = bw * scale;
        float h = bh * scale;
        float left = (getWidth() - w) / 2f;
        float top = (getHeight() - h) / 2f;
        canvas.drawRect(new RectF(left, top, left + w, top + h), framePaint);
    }
}
