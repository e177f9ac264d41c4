/*
 * Draws a 720×1080 share poster. The three public methods turn their data into an array of text
 * lines plus a QR bitmap, and render paints these onto a new white bitmap. Lines are wrapped to
 * the width inside the 48-pixel margin and stacked from the top. The QR code is centred near the
 * bottom edge. Each call allocates a fresh bitmap that the caller owns.
 */
package cn.pribetra.app.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import cn.pribetra.app.R;

/** 分享海报：白底卡片，上方文字，下方二维码，画成一张位图。 */
final class SharePosterRenderer {
    private static final int WIDTH = 720;
    private static final int HEIGHT = 1080;
    private static final int PAD = 48;

    static final class DefaultPosterData {
        String title;
        String description;
        Bitmap qrCode;
    }

    static final class BrandPosterData {
        String code;
        Bitmap qrCode;
    }

    static final class ScorePosterData {
        String score;
        String highlights;
        String description;
        Bitmap qrCode;
    }

    private SharePosterRenderer() {
    }

    static Bitmap renderDefaultPoster(Context context, DefaultPosterData data) {
        return render(context, new String[]{data.title, data.description}, data.qrCode);
    }

    static Bitmap renderBrandPoster(Context context, BrandPosterData data) {
        // The brand poster always puts the app name in the large first line, with the code on the
        // line below it.
        return render(context, new String[]{context.getString(R.string.app_name), data.code}, data.qrCode);
    }

    static Bitmap renderScorePoster(Context context, ScorePosterData data) {
        return render(context, new String[]{data.score, data.highlights, data.description}, data.qrCode);
    }

    /** 第一行加粗放大，其余逐行折行绘制；空行跳过。 */
    private static Bitmap render(Context context, String[] lines, Bitmap qrCode) {
        Bitmap poster = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(poster);
        canvas.drawColor(context.getResources().getColor(R.color.white));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(context.getResources().getColor(R.color.color_text_main));
        float y = PAD;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i] == null || lines[i].trim().isEmpty()) continue;
            paint.setTextSize(i == 0 ? 48 : 32);
            paint.setTypeface(i == 0 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            String text = lines[i].trim();
            while (!text.isEmpty()) {
                // breakText counts how many characters fit in 624 pixels (720 minus two 48-pixel
                // margins); the minimum of 1 keeps the loop moving when even one character is too
                // wide.
                int n = Math.max(1, paint.breakText(text, true, WIDTH - 2 * PAD, null));
                // y is the text baseline and moves down by 1.4 times the text size before each
                // row, so a first 48-pixel row lands at 48 + 67.2 = 115.2.
                y += paint.getTextSize() * 1.4f;
                canvas.drawText(text, 0, n, PAD, y, paint);
                text = text.substring(n);
            }
        }
        if (qrCode != null) {
            // The code is a square half the poster's width, centred: 360 pixels from x 180 to 540
            // and from y 672 to 1032, leaving 48 pixels below it.
            int size = WIDTH / 2;
            int left = (WIDTH - size) / 2;
            int top = HEIGHT - PAD - size;
            canvas.drawBitmap(qrCode, null, new Rect(left, top, left + size, top + size), null);
        }
        return poster;
    }
}
