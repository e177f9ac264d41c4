package cn.pribetra.app.container.note;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

/**
 * Sticker / prop layer renderer: anchors simple-line templates onto the page and renders them onto
 * the paper canvas in one pass.
 *
 * - {@link #add(String, int, int, int, float, int, int)} stores a list of placements, the real
 *   drawing happens only in {@link #draw(Canvas, NoteLayout, NoteStyle, long)}.
 * - Coordinates: anchors and size are 0-1000 abstract units, scaled to the page at draw time; the
 *   box is clamped into the paper and mapped with each template's {@code mapperFor(...)}.
 * - Photo paper (captureKind == "photo"): each template first gets a black shadow offset by 4|4
 *   at 20% alpha, then the main ink.
 */
public final class NotePropRenderer implements NoteCanvasRenderer.NoteLayer {

    /** One entry: which template, where to stick, size, angle, colour+alpha. */
    private static final class Placement {
        final String templateId;
        final int anchorX1000, anchorY1000;
        final int size1000;
        final float rotDeg;
        final int color;
        final int alpha;  // 0..255, explicitly passed in (not carried over from color)

        Placement(String templateId, int ax, int ay, int size, float rotDeg,
                  int color, int alpha) {
            this.templateId = templateId;
            this.anchorX1000 = ax;
            this.anchorY1000 = ay;
            this.size1000 = size;
            this.rotDeg = rotDeg;
            this.color = color;
            this.alpha = alpha;
        }
    }

    /**
     * Placements persist until clear(). Each draw() repeats all of them.
     */
    private final List<Placement> placements = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * One path is reused for every shape, and it is reset before each shape.
     */
    private final Path scratchPath = new Path();

    public NotePropRenderer() {}

    /**
     * Append one placement. Anchor and size are 0-1000 abstract units relative to the page,
     * {@code alpha} is 0-255 overall opacity. Blank template ids are ignored.
     */
    public NotePropRenderer add(String templateId, int ax, int ay, int size1000,
                                float rotDeg, int color, int alpha) {
        if (templateId != null && !templateId.trim().isEmpty()) {
            // The id is trimmed, and anchor, size and alpha are clamped. rotDeg and color are
            // stored as given.
            placements.add(new Placement(templateId.trim(),
                    clamp1000(ax), clamp1000(ay), clamp1000(size1000),
                    rotDeg, color, clampAlpha(alpha)));
        }
        return this;
    }

    /** Clear all pending placements. */
    public void clear() {
        placements.clear();
    }

    @Override
    public void draw(Canvas canvas, NoteLayout layout, NoteStyle style, long seed) {
        if (placements.isEmpty()) return;
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        boolean paperPhoto = "photo".equals(style.captureKind);

        for (Placement p : placements) {
            NoteTemplate tpl = NoteTemplates.byId(p.templateId);
            // Unknown ids are skipped silently.
            if (tpl == null) continue;

            // Side is derived from pageW for both axes, so the box is square. For example, size
            // 250 on pageW 1080 gives 270.
            float side = layout.pageW * (p.size1000 / 1000f);
            float cx = layout.pageW * (p.anchorX1000 / 1000f);
            float cy = layout.pageH * (p.anchorY1000 / 1000f);
            // Start from the anchor top-left, then clamp into paper
            float left = cx - side / 2f;
            float top = cy - side / 2f;
            // The horizontal clamp is left to layout, and the vertical clamp is done here. For
            // example, cy=1900 with side 270 on pageH 1920 moves top from 1765 to 1650.
            left = layout.clampBoxIntoPaper(left, side);
            if (top < 0f) top = 0f;
            else if (top + side > layout.pageH) top = layout.pageH - side;

            NoteTemplate.Mapper m = tpl.mapperFor(left, top, side, 0f);
            // Width scales with side/320 and has a floor of 1.2. For example, lineWidth 3 with
            // side 270 gives about 2.53.
            float lw = Math.max(1.2f, style.lineWidth * (side / 320f));

            int sc = canvas.save();
            // Rotation pivots on the anchor (cx, cy). After clamping, that point need not be the
            // box centre.
            canvas.rotate(p.rotDeg, cx, cy);
            if (paperPhoto) {
                // Back shadow 4|4, 20% alpha (0x33), drawn first as the bottom layer
                drawColoredShapes(canvas, tpl, m, 0xFF000000, 0x33, lw, 4f, 4f, true);
            }
            drawColoredShapes(canvas, tpl, m, p.color, p.alpha, lw, 0f, 0f, false);
            canvas.restoreToCount(sc);
            paint.setAlpha(255);
        }
    }

    @Override
    public int z() {
        return 90;
    }

    @Override
    public boolean ready() {
        // Returns true when at least one placement resolves to a template. An empty list gives
        // false.
        for (Placement p : placements) {
            if (NoteTemplates.byId(p.templateId) != null) return true;
        }
        return false;
    }

    /** Number of placements pending draw (debug / test). */
    public int placementCount() {
        return placements.size();
    }

    // ---- internal ----

    /**
     * Maps each template shape to a path and draws it: filled shapes get a fill plus an outline
     * stroke, open shapes only the stroke. The shadow pass draws filled shapes only.
     */
    private void drawColoredShapes(Canvas canvas, NoteTemplate tpl, NoteTemplate.Mapper m,
                                   int color, int alpha, float lw, float offX, float offY, boolean shadow) {
        int shapes = tpl.shapeCount();
        for (int s = 0; s < shapes; s++) {
            float[] xy = tpl.shapes[s];
            // Shapes with fewer than two points are skipped.
            if (xy == null || xy.length < 4) continue;
            scratchPath.reset();
            // A trailing odd coordinate is ignored.
            for (int k = 0; k + 1 < xy.length; k += 2) {
                float px = m.x(xy[k]) + offX;
                float py = m.y(xy[k + 1]) + offY;
                if (k == 0) scratchPath.moveTo(px, py);
                else scratchPath.lineTo(px, py);
            }
            boolean filled = tpl.isFilled(s);
            if (filled) scratchPath.close();
            // setColor also sets the colour's alpha byte. The setAlpha calls that follow replace
            // it with the placement alpha.
            paint.setColor(color);
            if (filled) {
                // Filled shapes: lighter fill (except in the shadow pass), then the outline stroke.
                paint.setStyle(Paint.Style.FILL);
                // For example, alpha 200 gives a fill at 144. The shadow fill keeps the full 0x33.
                paint.setAlpha(shadow
                        ? alpha
                        : Math.max(0, Math.round(alpha * 0.72f)));
                canvas.drawPath(scratchPath, paint);
            } else if (shadow) {
                continue; // shadow pass skips open shapes
            }
            // Every drawn shape gets this outline, including filled shapes in the shadow pass.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(lw);
            paint.setAlpha(alpha);
            canvas.drawPath(scratchPath, paint);
        }
    }

    private static int clamp1000(int v) {
        if (v < 0) return 0;
        if (v > 1000) return 1000;
        return v;
    }

    private static int clampAlpha(int a) {
        if (a < 0) return 0;
        if (a > 255) return 255;
        return a;
    }
}
