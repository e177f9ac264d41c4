/*
 * Draws hand-sketched illustration cards onto an Android Canvas. Polylines get a small wobble and
 * grow stroke by stroke as a progress value goes from 0 to 1, and handwritten captions and arrowed
 * labels are added around them. drawIllustration is the card entry point: it draws either a parsed
 * diagram map through drawDiagram or a built-in preset coordinate set through drawShape, then fans
 * up to four tag boxes out from the centre. drawNotes writes up to three lines through its own
 * HandwriteRenderer. Every method shares one Paint and sets the style, colour and width it needs
 * before drawing, while caption widths come from a per-character estimate rather than from the
 * Paint.
 */
package app.explain;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

import androidx.core.content.ContextCompat;

import cn.pribetra.app.R;

import java.util.List;
import java.util.Map;

/**
 * 示意图渲染器：按语义 JSON 结构绘制手绘风格的线稿与批注。
 *
 *   DIAGRAM : {"shapes":[{"pts":[x,y,...]}, ...],
 *              "labels":[{"t":"文字","x":..,"y":..,"side":"L|R"}, ...]}
 *
 * 渲染时自动适配到目标区域内并留边距，笔触带抖动并按进度逐笔生长。
 * 无示意图结构时退回内置预设形态。
 */
public class IllustrationDrawer {

    /**
     * Used for colour lookups, font assets and constructing both handwriting renderers.
     */
    private final Context context;
    /**
     * Multiplier applied to pen widths, text sizes, gaps and arrowheads, so one drawer can target
     * different display densities.
     */
    private final float scale;
    /**
     * Built once with fixed sizes and only used by drawNotes; its 16.5 × scale size equals the
     * line height drawNotes uses.
     */
    private final HandwriteRenderer strokeRenderer;
    /**
     * Shared by all drawing methods, so each one must set its own style, colour and width;
     * drawPartialStroke also resets alpha to 255 so later draws are not left translucent.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Created lazily by drawCaption on first use and reused for every later caption.
     */
    private HandwriteRenderer labelRenderer;
    /**
     * Stays null until loadTypeface finds a font; only drawLabelText applies it.
     */
    private Typeface typeface;
    /**
     * Caption glyph size; measureTextWidth and the vertical caption offsets both derive from it.
     */
    private final float textSize;

    public IllustrationDrawer(Context context, float scale) {
        this.context = context;
        this.scale = scale;
        this.strokeRenderer = new HandwriteRenderer(context, 16.5f * scale, 1.4f * scale);
        this.textSize = 13f * scale;
    }

    // 内置预设形态：线稿折线坐标
    private static final float[][] PRESET_MOLECULE = {
            {512, 180, 700, 290, 700, 510, 512, 620, 324, 510, 324, 290, 512, 180},
            {324, 290, 512, 180},
            {512, 620, 700, 510},
            {512, 180, 640, 236},
            {700, 290, 860, 200},
            {860, 200, 930, 160},
            {930, 160, 900, 240, 860, 200},
            {860, 240, 940, 280},
            {700, 510, 840, 600},
            {840, 600, 920, 560},
            {840, 600, 820, 690},
            {324, 400, 200, 400},
            {200, 400, 120, 360},
            {200, 400, 200, 480},
            {512, 620, 512, 760},
            {512, 760, 440, 820},
            {512, 760, 580, 820},
            {440, 820, 380, 880},
            {580, 820, 640, 880},
            {930, 160, 980, 120},
            {920, 560, 980, 600},
            {120, 360, 60, 320},
            {640, 880, 700, 840},
    };
    /**
     * Each row is one polyline of x,y pairs in a shared source space; drawShape stretches the
     * bounding box of the whole set to its target square, so only relative positions matter.
     */
    private static final float[][] PRESET_FLOW = {
            {120, 420, 120, 300, 380, 300, 380, 420, 120, 420},
            {380, 360, 470, 360}, {470, 360, 420, 330, 420, 390, 470, 360},
            {470, 300, 470, 420, 740, 420, 740, 300, 470, 300},
            {740, 360, 830, 360}, {830, 360, 780, 330, 780, 390, 830, 360},
            {830, 300, 830, 180, 1090, 180, 1090, 300, 830, 300},
            {470, 300, 470, 180, 180, 180, 180, 300, 470, 300},
            {830, 420, 830, 540, 1090, 540, 1090, 420, 830, 420},
            {1090, 540, 1090, 640, 120, 640, 120, 540, 1090, 540},
            {180, 180, 180, 120}, {470, 180, 470, 120},
            {1090, 180, 1140, 160}, {830, 540, 1140, 540},
            {620, 360, 620, 180}, {700, 360, 700, 180},
            {160, 300, 160, 540}, {380, 180, 380, 300},
    };
    private static final float[][] PRESET_BOOK = {
            {220, 300, 220, 760, 500, 720, 780, 760, 780, 300, 500, 340, 220, 300},
            {500, 340, 500, 720},
            {280, 420, 440, 400}, {280, 500, 440, 480}, {560, 420, 720, 400},
    };
    private static final float[][] PRESET_FLASK = {
            {440, 180, 440, 420, 300, 700, 320, 780, 700, 780, 720, 700, 580, 420, 580, 180},
            {420, 180, 600, 180},
            {360, 620, 640, 620},
            {470, 520, 450, 560, 500, 580},
    };
    private static final float[][] PRESET_FRUIT = {
            {512, 180, 430, 190, 330, 260, 260, 380, 250, 530, 300, 690, 420, 800, 560, 820,
                    700, 760, 790, 640, 820, 480, 780, 330, 680, 230, 560, 185, 512, 180},
            {512, 180, 500, 90, 540, 40},
            {540, 60, 660, 20, 760, 60, 700, 140, 580, 120},
            {430, 420, 390, 540, 420, 660},
    };
    private static final float[][] PRESET_ORGAN = {
            {300, 200, 220, 380, 240, 560, 320, 720, 480, 780, 640, 720, 720, 540, 700, 340,
                    620, 220, 460, 160, 320, 180, 300, 200},
            {460, 160, 480, 60, 560, 40},
            {480, 60, 600, 20},
            {340, 300, 420, 420, 360, 560, 460, 660},
            {620, 220, 760, 180, 840, 240},
    };

    /**
     * Maps a type name to its preset; unknown names fall through to the molecule set, so the
     * result is never null.
     */
    private static float[][] presetFor(String type) {
        // A null type becomes the empty string, because switching on a null String would throw.
        switch (type == null ? "" : type) {
            case "flow":
                return PRESET_FLOW;
            case "book":
                return PRESET_BOOK;
            case "flask":
                return PRESET_FLASK;
            case "fruit":
                return PRESET_FRUIT;
            case "organ":
                return PRESET_ORGAN;
            case "molecule":
            default:
                return PRESET_MOLECULE;
        }
    }

    /**
     * 示意图卡片：有 DIAGRAM 结构时按结构绘制，否则绘制预设形态；
     * 再从中心沿扇形方向以箭头引出最多 4 个标签，随 progress 逐个出现。
     */
    public void drawIllustration(Canvas canvas, String type, List<String> tags, String title,
                                 float left, float top, float size, float progress, Object diagram) {
        // Without tags nothing is drawn at all, not even the shape or title.
        if (tags == null || tags.isEmpty()) return;
        loadTypeface();
        int count = Math.min(4, tags.size());
        float countF = count;
        // Tags appear one at a time: with 4 tags and progress 0.3, ceil(1.2) = 2 are shown;
        // progress 0 still shows one because of the max with 1.
        int shown = Math.max(1, (int) Math.ceil(Math.max(0f, Math.min(1f, progress)) * countF));
        float radius = size * 0.5f;
        float cx = left + radius;
        float cy = top + radius;
        // Tag arrows run from this inner circle (0.36 × size) out to the card edge (0.5 × size);
        // for size 200 that is 72 px to 100 px from the centre.
        float innerR = size * 0.36f;
        // A diagram map takes priority over the preset type and is fitted into a centred square of
        // 0.7 × size.
        if (diagram != null) {
            float box = size * 0.7f;
            float half = box / 2f;
            float boxLeft = cx - half;
            float boxTop = cy - half;
            if (title != null && !title.isEmpty()) {
                drawLabelText(canvas, title, boxLeft, boxTop - 3f * scale, scale * 12.5f,
                        ContextCompat.getColor(context, R.color.c_C21F2E));
            }
            drawDiagram(canvas, diagram, boxLeft, boxTop, box, progress);
        } else {
            float shapeSize = size * 0.56f;
            // The shape square starts 0.46 of its height above centre, so it spans cy − 0.46s to
            // cy + 0.54s and sits slightly low.
            float shapeTop = cy - 0.46f * shapeSize;
            drawShape(canvas, type != null ? type : "molecule", cx - shapeSize / 2f, shapeTop, shapeSize,
                    progress, (long) cx);
            if (title != null && !title.isEmpty()) {
                drawLabelText(canvas, title, left + 4f * scale, shapeTop - scale * 2f, scale * 13f,
                        ContextCompat.getColor(context, R.color.c_C21F2E));
            }
        }
        for (int i = 0; i < shown && i < count; i++) {
            float index = i;
            // 标签方向均匀分布在 -0.9π 起、跨度 1.8π 的扇形内
            double angle = -2.8274333f + (index + 0.5f) * 5.6548667f / Math.max(1f, countF);
            float startX = cx + (float) Math.cos(angle) * innerR;
            float startY = cy + (float) Math.sin(angle) * innerR;
            float endX = (float) Math.cos(angle) * radius + cx;
            float endY = cy + (float) Math.sin(angle) * radius;
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(ContextCompat.getColor(context, R.color.c_1A3F9F));
            paint.setStrokeWidth(scale * 1.4f);
            canvas.drawLine(startX, startY, endX, endY, paint);
            // The recomputed direction equals angle, since start and end lie on the same ray from
            // the centre.
            float dir = (float) Math.atan2(endY - startY, endX - startX);
            float head = scale * 5f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(ContextCompat.getColor(context, R.color.c_1A3F9F));
            Path arrow = new Path();
            arrow.moveTo(endX, endY);
            // Each arrowhead wing is set 0.5 rad off the line direction and reaches back head = 5
            // × scale from the tip.
            double wing1 = dir - 0.5f;
            arrow.lineTo(endX - (float) Math.cos(wing1) * head, endY - (float) Math.sin(wing1) * head);
            double wing2 = dir + 0.5f;
            arrow.lineTo(endX - (float) Math.cos(wing2) * head, endY - (float) Math.sin(wing2) * head);
            arrow.close();
            canvas.drawPath(arrow, paint);
            String tag = tags.get(i);
            // The estimated text width plus 18 × scale padding, capped at 0.62 × size so long tags
            // cannot exceed the card.
            float boxW = Math.min(measureTextWidth(tag) + scale * 18f, 0.62f * size);
            float boxH = scale * 19f;
            float halfW = boxW / 2f;
            // Keeps the box horizontally inside [left, left + size − boxW]; vertically it is only
            // kept below top.
            float boxX = Math.max(left, Math.min(endX - halfW, left + size - boxW));
            float boxY = Math.max(top, endY - boxH / 2f);
            fillRoundRect(canvas, boxX, boxY, boxW, boxH, ContextCompat.getColor(context, R.color.c_F4F8FF));
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(ContextCompat.getColor(context, R.color.c_9AA7B8));
            paint.setStrokeWidth(scale * 1.0f);
            canvas.drawRoundRect(boxX, boxY, boxX + boxW, boxY + boxH, scale * 6f, scale * 6f, paint);
            // Later tags get a smaller elapsed value: at progress 0.5 with 4 tags, tag 1 receives
            // (0.5 − 0.25) × 60000 = 15000.
            drawCaption(canvas, tag, boxX + halfW, boxY + boxH * 0.72f,
                    (long) ((progress - index / Math.max(1, count)) * 60000f));
        }
    }

    /** 按预设形态名逐笔绘出线稿，progress 0~1 */
    public void drawShape(Canvas canvas, String type, float left, float top,
                          float size, float progress, long seed) {
        // Preset bounds are measured on every call; each axis is then scaled separately, so
        // presets are stretched to a square rather than kept in proportion.
        float[][] shapes = presetFor(type);
        if (shapes == null || shapes.length == 0) return;
        float minX = 1e9f, maxX = -1e9f, minY = 1e9f, maxY = -1e9f;
        for (float[] sh : shapes) {
            for (int i = 0; i < sh.length; i += 2) {
                minX = Math.min(minX, sh[i]); maxX = Math.max(maxX, sh[i]);
                minY = Math.min(minY, sh[i + 1]); maxY = Math.max(maxY, sh[i + 1]);
            }
        }
        // Flooring the extents at 1 avoids division by zero for a preset that is flat on one axis.
        float bw = Math.max(1, maxX - minX), bh = Math.max(1, maxY - minY);
        float fit = size * 0.92f;
        float total = 0;
        for (float[] sh : shapes) total += measurePolyline(sh);
        // Progress is turned into a length budget across all polylines, which are drawn in array
        // order.
        float targetLen = total * Math.max(0f, Math.min(1f, progress));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        float consumed = 0;
        for (float[] sh : shapes) {
            float len = measurePolyline(sh);
            // Checked before drawing, so progress 0 draws nothing and every polyline after the
            // budget is used up is skipped.
            if (consumed >= targetLen) break;
            float part = Math.min(len, targetLen - consumed) / Math.max(1, len);
            // Growth is counted in vertices, not exact length: a 5-point polyline with part 0.6
            // draws round(4 × 0.6) = 2 segments, and a started polyline always draws at least one.
            int upto = Math.max(1, Math.round((sh.length / 2 - 1) * part));
            drawPartialStroke(canvas, sh, upto, left, top, minX, minY, bw, bh, fit, seed, 1f);
            // A nearly complete polyline gets a second, faint pass shifted by (3, 2) px with a
            // different seed, giving a doubled pencil line.
            if (part >= 0.97f) {
                drawPartialStroke(canvas, sh, upto, left + 3f, top + 2f, minX, minY, bw, bh, fit, seed + 17, 0.4f);
            }
            consumed += len;
        }
    }

    /**
     * 渲染 DIAGRAM 结构：shapes 折线 + labels 标注。progress 0~1。
     */
    @SuppressWarnings("unchecked")
    public void drawDiagram(Canvas canvas, Object diagram, float left, float top,
                            float size, float progress) {
        if (diagram == null) return;
        loadTypeface();
        List<Object> shapes = null, labels = null;
        Map<String, Object> d;
        try {
            // Only the Map check is real at runtime; anything that is not a Map throws
            // ClassCastException here and nothing is drawn.
            d = (Map<String, Object>) diagram;
        } catch (Exception e) {
            return;
        }
        Object s = d.get("shapes");
        Object l = d.get("labels");
        if (s instanceof List) shapes = (List<Object>) s;
        if (l instanceof List) labels = (List<Object>) l;
        // 计算源坐标边界
        double sMinX = 1e9, sMaxX = -1e9, sMinY = 1e9, sMaxY = -1e9;
        // Bounds are taken from all shape points, and label anchors are added below, so both fit
        // inside the square.
        if (shapes != null) for (Object so : shapes) {
            if (!(so instanceof Map)) continue;
            Object pts = ((Map<?, ?>) so).get("pts");
            if (!(pts instanceof List)) continue;
            List<?> p = (List<?>) pts;
            // The loop reads whole pairs only, so a trailing unpaired coordinate is ignored.
            for (int i = 0; i + 1 < p.size(); i += 2) {
                float x = (float) toDouble(p.get(i)), y = (float) toDouble(p.get(i + 1));
                sMinX = Math.min(sMinX, x); sMaxX = Math.max(sMaxX, x);
                sMinY = Math.min(sMinY, y); sMaxY = Math.max(sMaxY, y);
            }
        }
        if (labels != null) for (Object lo : labels) {
            if (!(lo instanceof Map)) continue;
            Map<?, ?> lm = (Map<?, ?>) lo;
            double x = toDouble(lm.get("x")), y = toDouble(lm.get("y"));
            sMinX = Math.min(sMinX, x); sMaxX = Math.max(sMaxX, x);
            sMinY = Math.min(sMinY, y); sMaxY = Math.max(sMaxY, y);
        }
        // Still inverted only when no point was found at all, because the start values are ±1e9.
        if (sMaxX < sMinX || sMaxY < sMinY) return;
        float bw = (float) (sMaxX - sMinX), bh = (float) (sMaxY - sMinY);
        // One uniform scale keeps diagram proportions: size 200 with bounds 100 × 50 gives fit =
        // min(1.84, 3.68) = 1.84, a 184 × 92 drawing.
        float fit = Math.min(0.92f * size / Math.max(1, bw), 0.92f * size / Math.max(1, bh));
        float ox = left + (size - bw * fit) / 2f - (float) sMinX * fit;
        float oy = top + (size - bh * fit) / 2f - (float) sMinY * fit;
        // Free horizontal margin on each side after centring; in that example (200 − 184) / 2 = 8,
        // and side labels are centred inside it.
        float sidePad = Math.max(0f, (size - bw * fit) / 2f);
        float headPad = Math.max(0f, (size - bh * fit) / 2f);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // 图形在约 66% 进度内逐笔生长完毕，批注随后依次出现
        float diagramPart = Math.max(0f, Math.min(1f, progress / 0.66f));

        // 1) 线稿图形（受 diagramPart 牵引逐笔成图）
        float total = 0;
        // Total length of all valid polylines, measured before drawing so diagramPart can be
        // spread across them in order.
        if (shapes != null) {
            for (Object so : shapes) {
                if (!(so instanceof Map)) continue;
                Object pts = ((Map<?, ?>) so).get("pts");
                if (pts instanceof List) total += measureListPolyline((List<?>) pts);
            }
        }
        float targetLen = total * diagramPart;
        // The jitter seed comes from the box's left edge, so the wobble stays stable between
        // frames.
        long seed = (long) left;
        if (shapes != null) {
            float consumed = 0;
            for (Object so : shapes) {
                if (!(so instanceof Map)) continue;
                Object pts = ((Map<?, ?>) so).get("pts");
                if (!(pts instanceof List)) continue;
                List<?> p = (List<?>) pts;
                float len = measureListPolyline(p);
                // Once the budget is used up, the remaining polylines are left undrawn.
                if (consumed >= targetLen) break;
                // A zero-length polyline counts as complete instead of dividing by zero.
                float part = len > 0f ? Math.min(len, targetLen - consumed) / len : 1f;
                // Segment count is clamped to [0, points − 1]: 6 points at part 0.5 give
                // round(2.5) = 3; unlike drawShape, zero segments draws nothing.
                int segs = Math.max(0, Math.min(p.size() / 2 - 1, Math.round((p.size() / 2 - 1) * part)));
                drawWobblyStroke(canvas, p, segs, ox, oy, fit, seed);
                consumed += len;
            }
        }

        // 2) 批注标签：进度超过 0.52 后按顺序依次显现
        if (labels != null && progress > 0.52f) {
            int count = labels.size();
            for (int i = 0; i < count; i++) {
                Object lo = labels.get(i);
                if (!(lo instanceof Map)) continue;
                Map<?, ?> lm = (Map<?, ?>) lo;
                // Appearance thresholds are spread evenly below 0.96: with 3 labels they are 0.63,
                // 0.74 and 0.85.
                float appear = 0.52f + 0.44f * (i + 1) / (count + 1);
                if (progress < appear) continue;
                String t = lm.get("t") == null ? "" : lm.get("t").toString();
                // Labels with empty or missing text are skipped, though their anchors still
                // counted toward the bounds.
                if (t.isEmpty()) continue;
                float x = ox + (float) toDouble(lm.get("x")) * fit;
                float y = oy + (float) toDouble(lm.get("y")) * fit;
                // Time since this label's threshold: label 0 of 3 at progress 0.8 gets (0.8 −
                // 0.63) × 30000 = 5100.
                long ms = (long) ((progress - appear) * 30000f);
                // side 为 L/R 时在左/右侧写批注并画箭头指向图点，其余情况直接写在图点处
                Object sideV = lm.get("side");
                String side = sideV != null ? sideV.toString() : null;
                if ("L".equals(side) || "R".equals(side)) {
                    float textW = measureTextWidth(t);
                    // tx is the caption's horizontal centre, placed in the middle of the left or
                    // right margin beside the drawing.
                    float tx = "R".equals(side) ? left + size - sidePad / 2f : left + sidePad / 2f;
                    // The caption row follows the anchor's y but is kept 4 px inside the square's
                    // top and bottom.
                    float ty = Math.max(top + 4f, Math.min(top + size - 4f, y));
                    // drawCaption shifts up by a full textSize, so adding 0.42 × textSize roughly
                    // centres the text on ty.
                    float txtY = ty + textSize * 0.42f;
                    // The arrow starts 3 × scale beyond the caption edge that faces the drawing
                    // and ends at the anchor point.
                    drawArrow(canvas, "R".equals(side) ? tx - textW / 2f - 3f * scale : tx + textW / 2f + 3f * scale, ty, x, y);
                    drawCaption(canvas, t, tx, txtY, ms);
                } else {
                    drawCaption(canvas, t, x, y, ms);
                }
            }
        }
    }

    /** 侧写批注的箭头：从批注处以弧线指向图点 */
    private void drawArrow(Canvas canvas, float x1, float y1, float x2, float y2) {
        // Arrows shorter than 2 px are skipped, since the unit vector below would be meaningless.
        float dx = x2 - x1, dy = y2 - y1;
        float len = (float) Math.hypot(dx, dy);
        if (len < 2) return;
        float ux = dx / len, uy = dy / len;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(scale * 1.2f);
        paint.setColor(ContextCompat.getColor(context, R.color.c_3D62A5));
        Path path = new Path();
        path.moveTo(x1, y1);
        // The control point sits 2.5 × scale off the midpoint along the perpendicular (uy, −ux),
        // giving a slight bow.
        path.quadTo((x1 + x2) / 2f + uy * 2.5f * scale, (y1 + y2) / 2f - 2.5f * ux * scale, x2, y2);
        canvas.drawPath(path, paint);
        float head = 4.5f * scale, wing = 0.6f * head;
        // The arrowhead base lies head back along the line, with wings ±0.6 × head across it; at
        // scale 2 that is 9 px back and 5.4 px out.
        float bx = x2 - ux * head, by = y2 - uy * head;
        Path arrow = new Path();
        arrow.moveTo(x2, y2); arrow.lineTo(bx + (-uy) * wing, by + ux * wing);
        arrow.lineTo(bx - (-uy) * wing, by - ux * wing); arrow.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(context, R.color.c_2A559F));
        canvas.drawPath(arrow, paint);
    }

    /**
     * Writes up to three note lines, each handed to strokeRenderer with a per-character duration
     * array.
     */
    public void drawNotes(Canvas canvas, List<String> notes, float left, float top, float width, float progress) {
        if (notes == null || notes.isEmpty()) return;
        float lineH = 16.5f * scale;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(context, R.color.c_1A3F9F));
        // The seed tracks progress, for example 0.5 gives 2100, so it changes as progress
        // advances.
        long seed = (long) (4200 * progress);
        int count = Math.min(3, notes.size());
        for (int index = 0; index < count; index++) {
            String note = notes.get(index);
            if (note == null || note.isEmpty()) continue;
            // Rows are 12.5 × scale + lineH = 29 × scale apart; a skipped null or empty note still
            // keeps its row.
            float y = top + 8 * scale + index * (12.5f * scale + lineH);
            int[] lens = new int[note.length()];
            for (int i = 0; i < lens.length; i++) lens[i] = 280; // 每字笔画时长
            canvas.save();
            canvas.translate(left + 6 * scale, y);
            strokeRenderer.setColor(ContextCompat.getColor(context, R.color.c_1A3F9F));
            strokeRenderer.drawWithDurations(canvas, note, lens, 8, seed, scale * 200f);
            canvas.restore();
        }
    }

    /**
     * Tries three bundled font assets in order and keeps the first that loads; if all fail,
     * typeface stays null and loading is retried on the next call.
     */
    private void loadTypeface() {
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/luoxi.ttf");
            } catch (Exception e) {
                typeface = null;
            }
            // 首选字体加载失败时依次尝试 muyao、lxgw
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/muyao.ttf");
                } catch (Exception e) {
                    typeface = null;
                }
            }
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/lxgw.ttf");
                } catch (Exception e) {
                    typeface = null;
                }
            }
        }
    }

    /**
     * Estimates width per character instead of measuring glyphs: spaces, the ideographic space and
     * the middle dot count 0.5 em, characters below U+2E80 0.62 em, all others 1.1 em.
     */
    private float measureTextWidth(String t) {
        float r = textSize;
        float w = 0;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            // With textSize 13, "AB中" measures 8.06 + 8.06 + 14.3 = 30.42.
            w += (c == ' ' || c == '　' || c == '·') ? r * 0.5f : (c < 0x2E80) ? r * 0.62f : r * 1.1f;
        }
        return w;
    }

    /**
     * Accepts any Number; anything else is parsed from its string form, so "12.5" works while null
     * or non-numeric input throws from here.
     */
    private static double toDouble(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        return Double.parseDouble(o.toString());
    }

    private void drawLabelText(Canvas c, String t, float x, float y, float size, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        // A null typeface here means the platform default.
        paint.setTypeface(typeface);
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.LEFT);
        c.drawText(t, x, y, paint);
        // Cleared again so later text drawn with the shared Paint starts from the default face.
        paint.setTypeface(null);
    }

    // ----- internals -----

    private float measurePolyline(float[] pts) {
        // Sum of segment lengths: {0,0, 3,4, 3,8} gives 5 + 4 = 9.
        float total = 0;
        for (int i = 2; i < pts.length; i += 2) total += (float) Math.hypot(pts[i] - pts[i - 2], pts[i + 1] - pts[i - 1]);
        return total;
    }

    private float measureListPolyline(List<?> pts) {
        float total = 0;
        // Same as measurePolyline but reads boxed values and ignores an unpaired trailing
        // coordinate.
        for (int i = 2; i + 1 < pts.size(); i += 2) {
            total += (float) Math.hypot(toDouble(pts.get(i)) - toDouble(pts.get(i - 2)), toDouble(pts.get(i + 1)) - toDouble(pts.get(i - 1)));
        }
        return total;
    }

    /**
     * Draws the first upto segments of a preset polyline, normalising each point by the preset's
     * bounds into a fit-sized square at (left, top).
     */
    private void drawPartialStroke(Canvas canvas, float[] sh, int upto, float left, float top,
                                   float minX, float minY, float bw, float bh, float fit,
                                   long seed, float alpha) {
        Path path = new Path();
        float lastX = 0, lastY = 0;
        for (int i = 0; i <= upto; i++) {
            // Each axis is divided by its own extent, so the preset fills the square on both axes.
            float x0 = left + (sh[i * 2] - minX) / bw * fit;
            float y0 = top + (sh[i * 2 + 1] - minY) / bh * fit;
            // 手绘抖动
            float jx = (float) (Math.sin(i * 0.47 + seed) * 3.2 + Math.sin(i * 0.13 + seed * 1.7) * 1.6);
            float jy = (float) (Math.cos(i * 0.36 + seed) * 2.6);
            float x = x0 + jx, y = y0 + jy;
            if (i == 0) path.moveTo(x, y);
            else {
                // Each segment is drawn as a quadratic curve through a slightly shifted midpoint,
                // softening the corners.
                float px = (lastX + x) / 2 + (float) Math.sin(i * 0.6 + seed) * 1.8f;
                float py = (lastY + y) / 2 + (float) Math.cos(i * 0.5 + seed) * 1.8f;
                path.quadTo(px, py, x, y);
            }
            lastX = x; lastY = y;
        }
        paint.setColor(ContextCompat.getColor(context, R.color.c_1A3F9F));
        // Alpha 1 draws the main line at width 2.6 and alpha 0.4 draws the lighter shadow pass at
        // width 1.2.
        paint.setAlpha((int) (255 * alpha));
        paint.setStrokeWidth(alpha >= 1f ? 2.6f : 1.2f);
        canvas.drawPath(path, paint);
        paint.setAlpha(255);
    }

    /** 笔尖抖动折线：沿 points 取前 segsUpto 段的折线生长 */
    private void drawWobblyStroke(Canvas c, List<?> pts, int segsUpto, float ox, float oy, float scale, long seed) {
        // The parameter scale here is the diagram fit factor and hides the field, which is why the
        // pen width below uses this.scale.
        if (segsUpto <= 0) return;
        Path path = new Path();
        float px = 0, py = 0;
        for (int i = 0; i <= segsUpto; i++) {
            // ox and oy already include the minimum-bound offset, so raw source coordinates
            // multiply straight into place.
            float x = ox + (float) toDouble(pts.get(2 * i)) * scale;
            float y = oy + (float) toDouble(pts.get(2 * i + 1)) * scale;
            x += (float) (Math.sin(seed + i * 0.5) * 1.9 + Math.sin(seed * 1.7 + i * 0.14) * 1.0);
            y += (float) (Math.cos(seed + i * 0.4) * 1.7);
            if (i == 0) path.moveTo(x, y);
            else {
                float cx = (px + x) / 2 + (float) Math.sin(i * 0.6 + seed) * 1.3f;
                float cy = (py + y) / 2 + (float) Math.cos(i * 0.5 + seed) * 1.3f;
                path.quadTo(cx, cy, x, y);
            }
            px = x; py = y;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.1f * this.scale);
        paint.setColor(ContextCompat.getColor(context, R.color.c_1A3F9F));
        c.drawPath(path, paint);
    }

    /**
     * Centres text horizontally on x using the estimated width, with its top at y − textSize; ms
     * is passed unchanged to the renderer.
     */
    private void drawCaption(Canvas c, String text, float x, float y, long ms) {
        if (text == null || text.isEmpty()) return;
        if (labelRenderer == null) {
            labelRenderer = new HandwriteRenderer(context, textSize, 1.45f * scale);
            labelRenderer.setColor(ContextCompat.getColor(context, R.color.c_12377F));
        }
        float w = measureTextWidth(text);
        c.save();
        c.translate(x - w / 2f, y - textSize);
        labelRenderer.drawTextSimple(c, text, 210f, 120f, ms);
        c.restore();
    }

    /**
     * Fills the tag box background with a fixed 8 × scale corner radius.
     */
    private void fillRoundRect(Canvas c, float x, float y, float w, float h, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        float r = 8f * scale;
        c.drawRoundRect(x, y, x + w, y + h, r, r, paint);
    }
}
