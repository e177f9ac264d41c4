/*
 * Turns a flat page bitmap into a picture that looks like a photo of paper lying on a desk.
 * compose first paints the desk with drawDesk, as a tint plus either speckles or wavy grain lines.
 * It then gets a paper box and a perspective quad from NoteCapture and draws a blurred, offset
 * copy of the quad as a shadow. Next it warps the page onto the quad, and drawLight adds gradients
 * on top. The Paint, Path and Matrix fields are shared by all these steps, so calls on one
 * instance reuse the same objects.
 */
package cn.pribetra.app.container.note;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * 拍摄感渲染：把平面页合成为“台面上一张纸的实拍”位图——木纹/纸桌台底、
 * 四角透视形变、软阴影、打光暗角。几何参数来自 {@link NoteCapture}。
 */
public final class NoteCaptureRenderer {
    /**
     * Each helper resets this paint before configuring it, but compose reuses it for the page
     * bitmap after drawShadow and only changes its alpha.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final Matrix matrix = new Matrix();

    private void drawDesk(Canvas canvas, int w, int h, NoteStyle style, long seed) {
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(NoteCapture.deskTint(style.deskKind));
        canvas.drawRect(0, 0, w, h, paint);
        if (!"wood".equals(NoteCapture.deskKind(style.deskKind))) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x0A000000);
            // One speckle per 2600 px² of area, capped at 900. For example, 1080×1920 gives
            // 2073600/2600 ≈ 797 dots, while 1200×2000 would give 923 and is cut to 900.
            int dots = Math.min(900, (int) (w * h / 2600f));
            for (int i = 0; i < dots; i++) {
                // The dot index is the noise sample position, so the same seed always gives the
                // same speckle layout. Separate seed offsets for x and y keep the two coordinates
                // from tracking each other. The value*0.5+0.5 step maps a noise value in -1..1
                // into 0..1 before it is scaled to the width.
                float nx = (NoteNoise.fbm(101L + seed, i * 0.71f, 2) * 0.5f + 0.5f) * w;
                float ny = (NoteNoise.fbm(211L + seed, i * 0.83f, 2) * 0.5f + 0.5f) * h;
                canvas.drawCircle(nx, ny, Math.max(0.6f, w * 0.0008f), paint);
            }
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0x1A3A2312);
        int rings = 26;
        float[] ringYs = NoteCapture.woodLineYs(rings, h, seed);
        for (int i = 0; i < rings; i++) {
            float y = ringYs[i];
            // Stroke width is a base of 0.2% of the height plus up to 0.4% more, driven by noise,
            // with a floor of 1 px. For example, at h=1000 a noise value in -1..1 gives a width
            // between 2 and 6 px.
            float sw = Math.max(1f, h * 0.002f
                    + h * 0.004f * (0.5f + 0.5f * NoteNoise.fbm(seed + 71L, i * 0.7f, 2)));
            paint.setStrokeWidth(sw);
            path.reset();
            path.moveTo(0, y);
            for (int seg = 1; seg <= 8; seg++) {
                // Each grain line runs across the width as 8 segments, and every vertex is shifted
                // vertically by jitter with amplitude 1.2% of the height. The i*13 term in the
                // seed makes each line wobble differently.
                float sy = y + NoteNoise.jitter(97L + seed + i * 13L, seg * 0.53f, h * 0.012f);
                path.lineTo(w * seg / 8f, sy);
            }
            canvas.drawPath(path, paint);
        }
    }

    private void drawLight(Canvas canvas, int w, int h, NoteStyle style) {
        float strength = NoteCapture.clampStrength(style.captureStrength);
        // A strength that is effectively zero skips both lighting passes, so the page is left
        // unlit.
        if (strength <= 0.001f) return;
        paint.reset();
        paint.setAntiAlias(true);
        // 右上到左下的明暗渐层，模拟光照方向
        paint.setShader(new LinearGradient(w, 0, 0, h, 0x12FFFFFF, 0x16000000, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint);
        // The vignette runs from transparent at a point just above centre to black at the edge.
        // Its alpha comes from vignetteAlpha, shifted into the top byte. The radius is 0.72 of the
        // longer side, and CLAMP keeps the edge colour beyond that radius.
        paint.setShader(new RadialGradient(w * 0.5f, h * 0.48f, Math.max(w, h) * 0.72f,
                0x00000000, NoteCapture.vignetteAlpha(strength) << 24, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint);
        paint.setShader(null);
    }

    private void drawShadow(Canvas canvas, float[] corners, int h, NoteStyle style, long seed) {
        float[] off = NoteCapture.shadowOffset(style.captureStrength, h);
        float[] shifted = new float[8];
        for (int i = 0; i < 4; i++) {
            shifted[i * 2] = corners[i * 2] + off[0];
            shifted[i * 2 + 1] = corners[i * 2 + 1] + off[1];
        }
        path.reset();
        path.moveTo(shifted[0], shifted[1]);
        path.lineTo(shifted[2], shifted[3]);
        path.lineTo(shifted[4], shifted[5]);
        path.lineTo(shifted[6], shifted[7]);
        path.close();
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x55000000);
        // The blur radius is 1.2% of the height, at least 2 px. The filter is removed right after
        // drawing because compose draws the page with this same paint, and a leftover filter would
        // blur the page too.
        paint.setMaskFilter(new BlurMaskFilter(Math.max(2f, h * 0.012f), BlurMaskFilter.Blur.NORMAL));
        canvas.drawPath(path, paint);
        paint.setMaskFilter(null);
    }

    /**
     * 把平面页合成为拍摄感位图。
     *
     * @param pageBitmap 平面页
     * @param width      输出宽
     * @param height     输出高
     * @param style      风格（含 deskKind / captureStrength；null → 默认风格）
     * @param seed       随机种子（同 seed 同页稳定）
     * @return 合成位图（ARGB_8888）；pageBitmap 为 null 或尺寸非正时原样返回 pageBitmap
     */
    public Bitmap compose(Bitmap pageBitmap, int width, int height, NoteStyle style, long seed) {
        // Invalid input returns the given bitmap itself, not a new one, so callers may get null
        // back.
        if (pageBitmap == null || width <= 0 || height <= 0) return pageBitmap;
        NoteStyle capStyle = style == null ? NoteStyle.defaults() : style;
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        drawDesk(canvas, width, height, capStyle, seed);
        // 贴图长宽比取自平面页位图，高度非正时按 1 处理。
        float pageRatio = pageBitmap.getHeight() <= 0
                ? 1f : (float) pageBitmap.getWidth() / (float) pageBitmap.getHeight();
        float[] paper = NoteCapture.paperBox(width, height, pageRatio, 0.075f);
        float[] corners = NoteCapture.quadCorners(paper, capStyle.captureStrength, seed);
        // The shadow is drawn before the page so the page covers its inner part and only the
        // offset edge shows.
        drawShadow(canvas, corners, height, capStyle, seed);
        matrix.reset();
        // The page corners are listed clockwise from top-left as x,y pairs. setPolyToPoly pairs
        // them by index with the eight values in corners.
        float[] src = new float[]{
                0, 0, pageBitmap.getWidth(), 0,
                pageBitmap.getWidth(), pageBitmap.getHeight(), 0, pageBitmap.getHeight()
        };
        // The fallback maps the page rectangle onto the box spanned by quad points 0 and 2. CENTER
        // keeps the aspect ratio, so the page may not fill that box.
        if (!matrix.setPolyToPoly(src, 0, corners, 0, 4)) {
            // setPolyToPoly 失败时退化为矩形映射
            matrix.setRectToRect(new RectF(src[0], src[1], src[4], src[5]),
                    new RectF(corners[0], corners[1], corners[4], corners[5]), Matrix.ScaleToFit.CENTER);
        }
        // drawShadow left this paint with alpha 0x55. Without resetting alpha to 255, the page
        // would be drawn partly see-through.
        paint.setAlpha(255);
        canvas.drawBitmap(pageBitmap, matrix, paint);
        // Lighting comes last so the gradients shade the desk and the warped page alike.
        drawLight(canvas, width, height, capStyle);
        return out;
    }
}
