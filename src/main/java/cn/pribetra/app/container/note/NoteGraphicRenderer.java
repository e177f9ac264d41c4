/*
 * Collects clip-art placements and strokes them onto a canvas as one layer. add stores the trimmed
 * id, anchor and size clamped to 0..1000, and an index equal to the insertion position. On each
 * call, draw looks up every id through NoteTemplates, skips templates that are not reviewed, and
 * converts the 0..1000 values to pixels with the layout. It then passes the box to drawTemplate.
 * The Paint and Path fields are reused by every draw call, so drawing changes instance state.
 */
package cn.pribetra.app.container.note;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders reviewed small clip-art graphics into a single note layer.
 *
 * <p>Each graphic is declared in 0..1000 coordinates: x and size span the
 * page width and y spans the page HEIGHT. Stroke noise is derived from the
 * template id and the placement index, so a re-render reproduces it exactly.
 */
public final class NoteGraphicRenderer implements NoteCanvasRenderer.NoteLayer {
    private final List<Placement> placements = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    /**
     * A null or blank id is dropped without error, and pen is stored unclamped. The method returns
     * this so calls can be chained.
     */
    public NoteGraphicRenderer add(String templateId, int anchorX1000, int anchorY1000,
                                   int size1000, int pen) {
        if (templateId == null || templateId.trim().isEmpty()) {
            return this;
        }
        // index is the list size before adding, so the first placement gets 0. After clear,
        // numbering restarts and the same indices give the same noise again.
        placements.add(new Placement(templateId.trim(), clamp1000(anchorX1000),
                clamp1000(anchorY1000), clamp1000(size1000), pen, placements.size()));
        return this;
    }

    public void clear() {
        placements.clear();
    }

    @Override
    public boolean ready() {
        // Returns true as soon as any placement resolves to a reviewed template. An empty list, or
        // one holding only unknown or unreviewed ids, gives false.
        for (Placement placement : placements) {
            NoteTemplate template = NoteTemplates.byId(placement.templateId);
            if (template != null && template.reviewed()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int z() {
        return 50;
    }

    @Override
    public void draw(Canvas canvas, NoteLayout layout, NoteStyle style, long seed) {
        if (placements.isEmpty()) {
            return;
        }
        // reset also clears the anti-alias flag set in the constructor, which is why that flag is
        // set again here.
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        for (Placement placement : placements) {
            NoteTemplate template = NoteTemplates.byId(placement.templateId);
            if (template == null || !template.reviewed()) {
                continue;
            }
            // Size and x scale by page width and y by page height: on a 1000 x 1414 page, size 200
            // and anchorY 990 give box 200 and cy 1399.86.
            float box = layout.pageW * (placement.size1000 / 1000f);
            float cx = layout.pageW * (placement.anchorX1000 / 1000f);
            float cy = layout.pageH * (placement.anchorY1000 / 1000f);
            // left/top may fall outside the page near its edges; clamp per
            // axis so the box is drawn at a safe in-paper position instead
            // of off the canvas.
            float left = layout.clampBoxIntoPaper(cx - box / 2f, box);
            float top = cy - box / 2f;
            // In that example, top 1299.86 plus box 200 passes 1414, so top becomes 1214 and the
            // box ends at the page bottom.
            top = top < 0f ? 0f : (top + box > layout.pageH ? layout.pageH - box : top);
            drawTemplate(canvas, template, left, top, box, style, placement);
        }
    }

    private void drawTemplate(Canvas canvas, NoteTemplate template, float left, float top,
                              float box, NoteStyle style, Placement placement) {
        NoteTemplate.Mapper map = template.mapperFor(left, top, box, 0.06f);
        // Jitter grows with the box and with graphicJitter relative to 0.3: a 200 px box gives 3.2
        // px at graphicJitter 0.3 and 6.4 px at 0.6.
        float jitter = Math.max(1f, box * 0.016f) * (style.graphicJitter / 0.3f);
        // lineWidth 2 on a 200 px box gives 1.25, just above the 1.2 floor.
        float strokeBase = Math.max(1.2f, style.lineWidth * (box / 320f));
        // The pen's alpha byte is overwritten by setAlpha before every segment, so only its RGB
        // shows.
        paint.setColor(placement.pen);
        // mask the id hash to its unsigned low 16 bits, then widen to long
        long stable = ((long) template.id.hashCode() & 0xffffL) * 31L
                + (long) placement.index * 131L;
        // Each shape is a flat x,y array. A shape with fewer than two points is skipped, and an
        // odd trailing value is ignored by points = length / 2.
        for (float[] shape : template.shapes) {
            if (shape == null || shape.length < 4) {
                continue;
            }
            int points = shape.length / 2;
            float[] xs = new float[points];
            float[] ys = new float[points];
            for (int i = 0; i < points; i++) {
                // x and y use seeds 977 apart so their offsets do not move together.
                xs[i] = map.x(shape[i * 2]) + NoteNoise.jitter(stable, i * 0.83f, jitter);
                ys[i] = map.y(shape[i * 2 + 1]) + NoteNoise.jitter(stable + 977L, i * 0.91f, jitter);
            }
            for (int i = 0; i < points - 1; i++) {
                // A segment whose hash falls below 0.045 is skipped, so the same gaps return on
                // every render.
                if (NoteNoise.dropout(stable + 31L, i, 0.045f)) {
                    continue;
                }
                // per-stroke width and alpha variation
                paint.setStrokeWidth(strokeBase
                        * NoteRealismMetrics.strokeWidthFactor(stable, i, points));
                int figAlpha = Math.round(255f * NoteRealismMetrics.strokeAlphaFactor(stable, i));
                paint.setAlpha(figAlpha < 0 ? 0 : (figAlpha > 255 ? 255 : figAlpha));
                path.reset();
                path.moveTo(xs[i], ys[i]);
                // Each segment is its own quadratic curve, with the control point at the midpoint
                // shifted by half the jitter.
                float ctrlX = (xs[i] + xs[i + 1]) / 2f
                        + NoteNoise.jitter(stable + 13L, i * 0.57f, jitter * 0.5f);
                float ctrlY = (ys[i] + ys[i + 1]) / 2f
                        + NoteNoise.jitter(stable + 17L, i * 0.53f, jitter * 0.5f);
                path.quadTo(ctrlX, ctrlY, xs[i + 1], ys[i + 1]);
                canvas.drawPath(path, paint);
            }
            paint.setAlpha(255);
        }
    }

    /**
     * Counts every stored placement, including those whose template is unknown or unreviewed.
     */
    public int placementCount() {
        return placements.size();
    }

    private static int clamp1000(int value) {
        return value < 0 ? 0 : (value > 1000 ? 1000 : value);
    }

    private static final class Placement {
        final String templateId;
        final int anchorX1000;
        final int anchorY1000;
        final int size1000;
        final int pen;
        final int index;

        Placement(String templateId, int anchorX1000, int anchorY1000,
                  int size1000, int pen, int index) {
            this.templateId = templateId;
            this.anchorX1000 = anchorX1000;
            this.anchorY1000 = anchorY1000;
            this.size1000 = size1000;
            this.pen = pen;
            this.index = index;
        }
    }
}
