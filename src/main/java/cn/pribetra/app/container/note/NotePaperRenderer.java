package cn.pribetra.app.container.note;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import java.io.File;

/**
 * Paper renderer: paint (paper body + ruling + margin red line) + discrete grain,
 * raster scan lines, full-screen mottle, paper yellowing and lighting/shadow.
 *
 * <p>When a page carries a real paper texture (NoteStyle.paperImage) the photo replaces the
 * paper body and ruling; grain, scan lines, noise, yellow and light still draw on top.
 */
public final class NotePaperRenderer {

    /**
     * One Paint is shared by every layer, and each layer starts with reset(). Without that, a
     * shader, stroke width or alpha left by the previous layer would carry into the next one.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Context ctx;
    /**
     * Cache key for paperImage. It is updated before decoding, so a failed decode stays cached as
     * null and is not retried every frame until the path changes.
     */
    private String paperImageKey = "";
    private Bitmap paperImage;

    /** Enable the real paper photo (resolve relative paths against internal/images/). */
    public NotePaperRenderer bind(Context app) {
        // Only the application context is kept. With a null context, relative paths are not
        // rebased onto images/.
        this.ctx = app == null ? null : app.getApplicationContext();
        return this;
    }

    /** Draw the paper background + ruling + margin + overlays into the (0,0,pageW,pageH) region. */
    public void drawPaper(Canvas canvas, NoteLayout layout, NoteStyle style) {
        RectF rect = new RectF(0, 0, layout.pageW, layout.pageH);
        // Corner radius is 1.2% of page width with a floor of 6px. For example, pageW 1080 gives
        // 12.96.
        float r = Math.max(6f, layout.pageW * 0.012f);
        // Real paper photo (when the file is readable): replaces body and ruling, overlays still apply.
        if (drawImagePaper(canvas, layout, style, rect, r)) {
            drawGrain(canvas, layout, style);
            drawScanLines(canvas, layout, style);
            drawNoise(canvas, layout, style);
            drawYellow(canvas, layout, style);
            drawLight(canvas, layout, style);
            return;
        }
        // Paper body (base)
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(style.paperTint);
        canvas.drawRoundRect(rect, r, r, paint);
        // Grain (on the body)
        drawGrain(canvas, layout, style);
        // Ruling, red margin line, border
        drawRules(canvas, layout, style);
        // The margin line is drawn only on ruled kinds, across the full page height at
        // layout.redLineX.
        if ("lined".equals(layout.paperKind) || "grid".equals(layout.paperKind) || "stripe".equals(layout.paperKind)) {
            paint.reset();
            paint.setAntiAlias(true);
            paint.setColor(NotePalette.redLineColor(layout.paperKind));
            // For example, pageW 1080 gives a stroke width of 1.296, and narrow pages stay at 1px.
            paint.setStrokeWidth(Math.max(1f, layout.pageW * 0.0012f));
            canvas.drawLine(layout.redLineX, 0, layout.redLineX, layout.pageH, paint);
        }
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, layout.pageW * 0.0015f));
        // The border is black at alpha 0x22, roughly 13% opacity.
        paint.setColor(0x22000000);
        canvas.drawRoundRect(rect, r, r, paint);
        // Raster scan lines + full-screen mottle + paper yellowing (on the body+ruling)
        drawScanLines(canvas, layout, style);
        drawNoise(canvas, layout, style);
        drawYellow(canvas, layout, style);
        // Photo paper: gentle vignette + faint dark top strip
        if ("photo".equals(style.captureKind)) {
            paint.reset();
            paint.setAntiAlias(true);
            paint.setShader(new LinearGradient(0, 0, layout.pageW, layout.pageH,
                    0x14FFFFFF, 0x18000000, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(rect, r, r, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x0A000000);
            canvas.drawRect(0, 0, layout.pageW, layout.pageH * 0.06f, paint);
        }
        // Light + shadow last, so it floats above yellow/scanlines
        drawLight(canvas, layout, style);
    }

    /**
     * Real paper photo: centre crop (CENTER_CROP), clipped to the rounded paper rect; returns
     * whether it actually drew (false when the path is empty / file unreadable → caller falls
     * back to the hand-drawn paper body).
     * The Bitmap is cached by path so it is not re-decoded every frame.
     */
    private boolean drawImagePaper(Canvas canvas, NoteLayout layout, NoteStyle style, RectF rect, float r) {
        String path = style.paperImage;
        if (path == null || path.trim().isEmpty()) return false;
        // The path is compared exactly and is not trimmed. A path that differs only by whitespace
        // triggers a fresh load.
        if (!path.equals(paperImageKey)) {
            paperImageKey = path;
            paperImage = loadImage(path);
        }
        if (paperImage == null) return false;
        paint.reset();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        // Centre crop: scale so the whole page is filled (instead of stretching to distort),
        // excess crops evenly on all sides
        float bw = paperImage.getWidth(), bh = paperImage.getHeight();
        float scale = Math.max(layout.pageW / bw, layout.pageH / bh);
        float dw = bw * scale, dh = bh * scale;
        float dx = (layout.pageW - dw) / 2f, dy = (layout.pageH - dh) / 2f;
        // The clip is undone by restoreToCount, so grain, noise, yellow and light are not limited
        // to the rounded rect.
        int sc = canvas.save();
        Path clip = new Path();
        clip.addRoundRect(rect, r, r, Path.Direction.CW);
        canvas.clipPath(clip);
        canvas.drawBitmap(paperImage, dx, dy, paint);
        canvas.restoreToCount(sc);
        return true;
    }

    /** Decodes the paper image; relative paths resolve against internal/images/. Null on any failure. */
    private Bitmap loadImage(String path) {
        try {
            File f = new File(path);
            // Absolute paths are used as given. Relative paths resolve under filesDir/images when
            // a context is bound.
            if (!f.isAbsolute() && ctx != null) {
                f = new File(new File(ctx.getFilesDir(), "images"), path);
            }
            // A missing path or a directory returns null without attempting a decode.
            if (!f.isFile()) return null;
            return BitmapFactory.decodeFile(f.getAbsolutePath());
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Discrete grain: big faint mottles + fine micro lines at a random angle per particle,
     * positioned by fbm channels of a fixed seed. Scaled by the grain dial; dark paper switches
     * to bright flecks.
     */
    private void drawGrain(Canvas canvas, NoteLayout layout, NoteStyle style) {
        // A clamped grain of 0.001 or less draws nothing at all.
        float g = NotePalette.clampGrain(style.grain);
        if (g <= 0.001f) return;
        boolean dark = "dark".equals(layout.paperKind);
        // Fixed seeds make the grain identical on every redraw. Dark and light paper get different
        // patterns.
        long seed = dark ? 8629817645L : 539363602L; // fixed seed base per paper brightness
        // 1) Big faint mottle
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        // v*0.5+0.5 maps an fbm value of -1..1 onto 0..1. The radius then spans 2.5%..8% of pageW.
        for (int i = 0; i < 16; i++) {
            float fx = NoteNoise.fbm(seed + 11L, i * 1.7f, 2) * 0.5f + 0.5f;
            float fy = NoteNoise.fbm(seed + 23L, i * 1.3f, 2) * 0.5f + 0.5f;
            float rad = layout.pageW * (0.025f + 0.055f * (NoteNoise.fbm(seed + 37L, i * 0.9f, 2) * 0.5f + 0.5f));
            // For example, dark paper with g=0.5 gives round(6*0.5*4)=12, capped to 10. Light
            // paper gives 8. The mottle therefore never exceeds alpha 10.
            int a = Math.round((dark ? 6f : 4f) * g * 4f);
            paint.setColor((Math.min(a, 10) << 24) | (dark ? 0xFFFFFF : 0x000000));
            canvas.drawCircle(fx * layout.pageW, fy * layout.pageH, rad, paint);
        }
        // 2) Fine micro lines at a random angle per particle; count runs off the area and the
        //    grain dial, capped at 1200
        int count = (int) (layout.pageW * layout.pageH / 5200f * g);
        if (count > 1200) count = 1200;
        // Antialiasing is off so the hairlines stay crisp single-pixel marks.
        paint.setAntiAlias(false);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(0.8f, layout.pageW * 0.0007f));
        // At g=1, light paper gives round(9*1.6)=14 and dark paper gives 19. Both stay under the
        // cap of 26.
        int a2 = Math.round((dark ? 12f : 9f) * (g + 0.6f));
        paint.setColor((Math.min(a2, 26) << 24) | (dark ? 0xFFFFFF : 0x000000));
        for (int i = 0; i < count; i++) {
            float fx = NoteNoise.fbm(seed + 101L, i * 0.71f, 2) * 0.5f + 0.5f;
            float fy = NoteNoise.fbm(seed + 211L, i * 0.83f, 2) * 0.5f + 0.5f;
            float ang = NoteNoise.fbm(seed + 307L, i * 0.53f, 2) * (float) Math.PI; // scatter in any direction
            float len = layout.pageW * (0.004f + 0.010f * (NoteNoise.fbm(seed + 401L, i * 0.47f, 2) * 0.5f + 0.5f));
            float x = fx * layout.pageW, y = fy * layout.pageH;
            canvas.drawLine(x, y, x + (float) Math.cos(ang) * len, y + (float) Math.sin(ang) * len, paint);
        }
    }

    /**
     * Stationery ruling with one uniform step (layout.lineH, grid = half):
     *  - lined/grid: horizontal lines every step from marginTop, starting at contentLeft;
     *  - grid/stripe: vertical lines every step from contentLeft to contentRight;
     *  - other kinds: no ruling.
     */
    private void drawRules(Canvas canvas, NoteLayout layout, NoteStyle style) {
        String kind = layout.paperKind;
        boolean hasLine = "lined".equals(kind) || "grid".equals(kind);
        boolean hasVGrid = "grid".equals(kind) || "stripe".equals(kind);
        if (!hasLine && !hasVGrid) return;

        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, layout.pageW * 0.0012f));
        // One uniform row step (consistent between the horizontal and vertical grid).
        int step = lineStep(layout, kind);
        if (hasLine) {
            paint.setColor(NotePalette.gridLineColor(kind, false));
            // Rows run from marginTop up to and including contentBottom. Each line starts at
            // contentLeft and runs to the page's right edge.
            for (int ly = layout.marginTop; ly <= layout.contentBottom(); ly += step) {
                canvas.drawLine(layout.contentLeft(), ly, layout.pageW, ly, paint);
            }
        }
        if (hasVGrid) {
            paint.setColor(NotePalette.gridLineColor(kind, true));
            // Columns run from contentLeft up to and including contentRight. Each spans the full
            // page height.
            for (int gx = layout.contentLeft(); gx <= layout.contentRight(); gx += step) {
                canvas.drawLine(gx, 0, gx, layout.pageH, paint);
            }
        }
    }


    /**
     * Full-screen mottle: small fixed-grey dots at fbm-hashed positions across the whole page.
     * Count ≈ area/900×noise (capped at 3000), alpha = NoteTone.noiseAlpha; nothing when the
     * alpha is 0.
     */
    private void drawNoise(Canvas canvas, NoteLayout layout, NoteStyle style) {
        int a = NoteTone.noiseAlpha(style.noise);
        if (a <= 0) return;
        // Count runs off the area, noise modulates (noise=0 → count 0)
        float noise = NoteTone.clamp(style.noise);
        // For example, 1080×1920 at noise 1 gives 2304 dots. The 3000 cap applies above about 2.7M
        // px at full noise.
        int count = (int) (layout.pageW * layout.pageH / 900f * noise);
        count = Math.min(count, 3000); // safety cap
        paint.reset();
        paint.setAntiAlias(false);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor((a << 24) | 0x101010);
        float rv = Math.max(0.6f, layout.pageW * 0.0007f);
        for (int i = 0; i < count; i++) {
            // Location = two independent fbm channels
            float fx = NoteNoise.fbm(539369103L, i * 0.71f, 2) * 0.5f + 0.5f;
            float fy = NoteNoise.fbm(539370209L, i * 0.83f, 2) * 0.5f + 0.5f;
            canvas.drawCircle(fx * layout.pageW, fy * layout.pageH, rv, paint);
        }
    }

    /**
     * Raster scan lines: evenly spaced faint dark horizontal lines over the whole page, every
     * period rows (period = NoteTone.scanLinePeriod, at least 4). Alpha 0 = nothing; aa off.
     */
    private void drawScanLines(Canvas canvas, NoteLayout layout, NoteStyle style) {
        int a = NoteTone.scanLineAlpha(style.scanline);
        if (a <= 0) return;
        // The floor of 4 keeps the loop step positive.
        int period = Math.max(4, NoteTone.scanLinePeriod(style.scanline));
        paint.reset();
        paint.setAntiAlias(false);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, layout.pageW * 0.0008f));
        paint.setColor((a << 24) | 0x202020);
        // Lines start at y=0. A line at pageH is never drawn.
        for (int y = 0; y < layout.pageH; y += period) {
            canvas.drawLine(0, y, layout.pageW, y, paint);
        }
    }

    /**
     * Paper yellowing: fills the whole page with NoteTone.yellowOverlay(yellow); a colour of 0
     * draws nothing.
     */
    private void drawYellow(Canvas canvas, NoteLayout layout, NoteStyle style) {
        int c = NoteTone.yellowOverlay(style.yellow);
        // A colour of 0 is fully transparent, so it is treated as off.
        if (c == 0) return;
        paint.reset();
        paint.setAntiAlias(false);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(c);
        canvas.drawRect(0, 0, layout.pageW, layout.pageH, paint);
    }

    /** One uniform row step (writing-baseline grid): grid = lineH/2, otherwise lineH, ≥8px. */
    private int lineStep(NoteLayout layout, String kind) {
        boolean grid = "grid".equals(kind);
        // The floor of 8 keeps the ruling loops advancing even when lineH is 0 or negative. For
        // example, lineH 40 gives 20 for grid and 40 otherwise, and lineH 10 on grid gives 8.
        int base = grid ? Math.max(8, layout.lineH / 2) : Math.max(8, layout.lineH);
        return base;
    }

    /**
     * Light + shadow from NoteLight: a directional contrast gradient, an elliptical highlight
     * spot and a shadow band along the same direction. Skipped below strength 0.05.
     */
    private void drawLight(Canvas canvas, NoteLayout layout, NoteStyle style) {
        float strength = NoteLight.clamp(style.lightStrength);
        if (strength < 0.05f) return;
        String kind = NoteLight.kind(style.lightKind);
        // The gradient vector is scaled per axis by page size, so on a non-square page the
        // on-screen angle differs from gradientDeg. For example, 45° on 1080×1920 gives (764,
        // 1358).
        double angle = Math.toRadians(NoteLight.gradientDeg(kind));
        float gx = (float) Math.cos(angle) * layout.pageW;
        float gy = (float) Math.sin(angle) * layout.pageH;
        int contrastAlpha = NoteLight.contrastAlpha(strength, kind);
        if (contrastAlpha > 0) {
            paint.reset();
            paint.setAntiAlias(true);
            // The gradient runs from white at contrastAlpha at the origin to black 0x18 at (gx,
            // gy). CLAMP holds the end colours beyond that range.
            paint.setShader(new LinearGradient(0, 0, gx, gy, (contrastAlpha << 24) | 0xFFFFFF, 0x18000000,
                    Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, layout.pageW, layout.pageH, paint);
            paint.setShader(null);
        }
        int spotAlpha = NoteLight.spotAlpha(strength, kind);
        if (spotAlpha > 0) {
            // The fixed seed keeps the spot in place across redraws. spot gives x and y as page
            // fractions and a radius as a fraction of the longer side.
            float[] spot = NoteLight.spot(strength, 539363602L);
            float sx = spot[0] * layout.pageW;
            float sy = layout.pageH * spot[1];
            float sr = spot[2] * Math.max(layout.pageW, layout.pageH);
            int sc = canvas.save();
            // Flatten the spot vertically into an ellipse
            canvas.scale(1f, 0.72f, sx, sy);
            paint.reset();
            paint.setAntiAlias(true);
            // The radius has a floor of 8px so the gradient never degenerates.
            paint.setShader(new RadialGradient(sx, sy, Math.max(8f, sr), (spotAlpha << 24) | 0xFFFFFF, 0x00FFFFFF,
                    Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, layout.pageW, layout.pageH, paint);
            paint.setShader(null);
            canvas.restoreToCount(sc);
        }
        int shadowAlpha = NoteLight.shadowAlpha(strength, kind);
        if (shadowAlpha > 0) {
            float[] band = NoteLight.shadowBand(strength, kind, 539363602L);
            float start = band[0];
            // A start of 1 or more places the band past the end of the light vector, so it is
            // skipped.
            if (start < 1f) {
                float end = band[1];
                paint.reset();
                paint.setAntiAlias(true);
                // The shadow is transparent at the start fraction and reaches shadowAlpha black at
                // the end fraction along the same light vector.
                paint.setShader(new LinearGradient(gx * start, gy * start, gx * end, gy * end, 0, shadowAlpha << 24,
                        Shader.TileMode.CLAMP));
                canvas.drawRect(0, 0, layout.pageW, layout.pageH, paint);
                paint.setShader(null);
            }
        }
    }
}
