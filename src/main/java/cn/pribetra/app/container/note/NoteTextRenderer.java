/*
 * Draws queued text lines as a handwriting layer on a ruled note canvas. Callers queue lines with
 * add or addCorrected, then draw walks them one row at a time, wrapping characters that would
 * cross the right edge onto the next row. Each character goes through drawGlyphPasses, which
 * applies deterministic per-character jitter keyed by the seed, and paintChar, which draws either
 * with a typeface through Paint or with the HandwriteRenderer engine. draw sets the typeface, dent
 * and paperTint fields that the per-character code reads afterwards. The path and tapePaint
 * objects are reused by every ink and tape routine.
 */
package cn.pribetra.app.container.note;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

import app.explain.HandwriteRenderer;

/**
 * 横线纸手写文字层。
 *
 * <p>逐字随性（确定性，全靠 {@link NoteNoise} + 种子派生）：
 * <ul>
 *   <li>每字 dx/dy、旋转、缩放与浓淡各不相同；每行基线与倾角也略有起伏。
 *   <li>按 {@link Line#restroke} 多轮重描（{@link NoteRetrace}），最后一轮按笔压加深、加粗。
 *   <li>压痕开启时，每字先画一道阴影与一道高光（{@link NoteDent}）。
 *   <li>带涂改的行：原字上贴遮瑕色块并划涂改墨，再在其上写改写后的文字。
 * </ul>
 */
public final class NoteTextRenderer implements NoteCanvasRenderer.NoteLayer {

    /** elapsed ≤ 0 时使用的静态时刻（足够大 → 笔画全部显示）。 */
    public static final long STATIC_ELAPSED_MS = 1_000_000L;

    /** 单字书写时长（毫秒），再按行 scale 缩放。 */
    private static final float CHAR_DURATION_MS = 520f;

    /** 遮瑕色块颜色。 */
    private static final int TAPE_COLOR = 0xFFF1EEE6;

    /** 手写引擎（懒建）。 */
    private HandwriteRenderer hw;
    /** 当前引擎对应的字号；未建时为 -1。 */
    private float hwGlyph = -1f;

    /** ready() 探测引擎时使用的字号。 */
    private static final float HW_PROBE_SIZE = 48f;

    /**
     * One queued line. The constructors normalise their inputs, and hasCorrection guards every
     * correction index that draw uses.
     */
    public static final class Line {
        public final String text;
        public final int pen;
        public final int indentUnits;
        public final float scale;
        /** 描摹轮次（已夹取）。 */
        public final int restroke;
        /** 涂改起止下标（左闭右开）；{@code <0} = 本行无描改。 */
        public final int correctedFrom;
        public final int correctedTo;
        /** 改写后的文字（无描改时为空串）。 */
        public final String rewrite;

        /**
         * Defaults to one stroke pass and no correction, where -1, -1 and an empty rewrite mean
         * none.
         */
        public Line(String text, int pen, int indentUnits, float scale) {
            this(text, pen, indentUnits, scale, 1, -1, -1, "");
        }

        public Line(String text, int pen, int indentUnits, float scale, int restroke) {
            this(text, pen, indentUnits, scale, restroke, -1, -1, "");
        }

        public Line(String text, int pen, int indentUnits, float scale, int restroke,
                    int correctedFrom, int correctedTo, String rewrite) {
            this.text = text != null ? text : "";
            this.pen = pen;
            this.indentUnits = indentUnits;
            // A zero or negative scale becomes 1. Scale later divides the per-character animation
            // time.
            this.scale = scale <= 0f ? 1f : scale;
            this.restroke = NoteRetrace.clampPasses(restroke);
            this.correctedFrom = correctedFrom;
            this.correctedTo = correctedTo;
            this.rewrite = rewrite != null ? rewrite : "";
        }

        /**
         * Requires 0 ≤ from < to ≤ text.length(). For text "abcd", from 1 and to 3 is valid, while
         * to 5 is rejected. This keeps the xs lookups in draw inside the array.
         */
        boolean hasCorrection() {
            return correctedFrom >= 0 && correctedTo > correctedFrom
                    && correctedTo <= text.length();
        }

        /**
         * The range is half-open, so for the range 1 to 3 only indices 1 and 2 count as corrected.
         */
        boolean isCorrected(int charIndex) {
            return hasCorrection()
                    && charIndex >= correctedFrom && charIndex < correctedTo;
        }
    }

    private final Context ctx;
    private final List<Line> lines = new ArrayList<>();
    /** 随性种子（外注或自动派生）；换种子整卷随性模式变化。 */
    private long seed;

    /** 本卷选定的字体（本次 draw 确定）。 */
    private Typeface typeface;
    /** 笔压（决定最后一轮的加深与加粗重描）。 */
    private float power = 0.6f;
    /** 压痕强度（本次 draw 确定）。 */
    private float dent;
    private boolean dentOn;
    /** 纸张底色，用于压痕高光。 */
    private int paperTint = 0xFFF2EFE8;

    private final Path path = new Path();
    private final Paint fontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public NoteTextRenderer(Context context) {
        // Only the application context is kept. A null context makes ready() false and engine()
        // return null.
        this.ctx = context == null ? null : context.getApplicationContext();
    }

    /** 随性种子（0=自动从内容派生）。 */
    public NoteTextRenderer setSeed(long s) { this.seed = s == 0 ? 0L : s; return this; }

    public NoteTextRenderer add(String text, int pen, int indentUnits, float scale) {
        // Blank or null text is never queued, so it never uses up a ruled row.
        if (text == null || text.trim().isEmpty()) return this;
        lines.add(new Line(text, pen, indentUnits, scale));
        return this;
    }

    /** 同 {@link #add}，但显式指定本行描摹轮次。 */
    public NoteTextRenderer add(String text, int pen, int indentUnits, float scale, int restroke) {
        if (text == null || text.trim().isEmpty()) return this;
        lines.add(new Line(text, pen, indentUnits, scale, restroke));
        return this;
    }

    /** 同 {@link #add}，但登记一段涂改：原文 {@code [from,to)} 处描改为 {@code rewrite}。 */
    public NoteTextRenderer addCorrected(String text, int pen, int indentUnits, float scale,
                                         int restroke, int correctedFrom, int correctedTo,
                                         String rewrite) {
        if (text == null || text.trim().isEmpty()) return this;
        lines.add(new Line(text, pen, indentUnits, scale, restroke,
                correctedFrom, correctedTo, rewrite));
        return this;
    }

    /** 清空所有行并重置种子。 */
    public void clear() { lines.clear(); seed = 0L; }

    /** 是否已存在可渲染字（引擎就绪 + 至少一条非空文字）。 */
    @Override
    public boolean ready() {
        if (ctx == null || lines.isEmpty()) return false;
        // Reuses the cached engine or builds one at the probe size. That engine stays cached, and
        // draw rebuilds it if its glyph size differs by more than 0.5.
        HandwriteRenderer probe = hw != null ? hw : engine(HW_PROBE_SIZE);
        return probe != null && probe.getDataLineCount() > 0;
    }

    /** 本卷横线尺寸对应的单字字号。 */
    public int glyphSizeFor(NoteLayout layout, NoteStyle style) {
        return NoteLayout.glyphSizeFor(layout.lineH, style.sizeScale);
    }

    /** 当前引擎字号（未建时为 -1）。 */
    public float engineGlyphSize() { return hwGlyph; }

    /** 当前行数。 */
    public int lineTotal() { return lines.size(); }

    // ── 绘制 ───────────────────────────────────────────────────────

    /** 图层叠放次序。 */
    @Override
    public int z() {
        return 40;
    }

    @Override
    public void draw(Canvas canvas, NoteLayout layout, NoteStyle style, long elapsedMs) {
        // Iterates over a snapshot, so lines added during drawing do not affect this pass.
        List< Line> src = new ArrayList<>(lines);
        if (src.isEmpty()) return;

        final NoteStyle s = style;

        final int glyphSize = NoteLayout.glyphSizeFor(layout.lineH, s.sizeScale);

        // 本卷字体、压痕强度与纸张底色。
        typeface = NoteFonts.typeface(ctx, s.fontId);
        // These three fields are set for this draw and read later by drawGlyphPasses for the dent
        // shadow and highlight.
        dent = NoteDent.clamp(s.dentStrength);
        dentOn = NoteDent.enabled(dent);
        paperTint = s.paperTint;

        fontPaint.setSubpixelText(true);

        // Uses the same 0.05 power threshold that enables last-pass deepening and ink dots.
        fontPaint.setAntiAlias(power > 0.05f);

        // A missing engine aborts the whole layer, even when a typeface would have been enough.
        HandwriteRenderer glyphEngine = engine(glyphSize);
        if (glyphEngine == null) return;

        // An elapsed time of zero or less is replaced by the static time, so every stroke is fully
        // revealed.
        long t = elapsedMs > 0 ? elapsedMs : STATIC_ELAPSED_MS;
        long phrase = seed();

        int row = 0;
        int total = layout.lineCount();
        for (Line ln : src) {
            if (row >= total) break;
            // The baseline jitter is keyed only by seed and row. Wrapped rows recompute it with
            // the same formula, so a given row always gets the same offset across frames.
            float baseline = layout.lineOriginY(row)
                    + NoteNoise.jitter(phrase + 101L, row * 1.31f, layout.lineH * 0.16f);
            // This per-row tilt is in degrees, as canvas.rotate expects.
            float rowRot = NoteNoise.jitter(phrase + 211L, row * 0.97f, 1.1f);
            float penX = layout.indentX(ln.indentUnits, glyphSize);
            // If the indent start already fails the ink check, the line is skipped but still uses
            // up its row.
            if (!layout.inkFitsRight(Math.round(penX))) { row++; continue; }

            int save = canvas.save();
            canvas.rotate(rowRot, layout.contentLeft(), baseline + 0.5f * glyphSize);
            String text = ln.text;
            // Records the x position of each drawn character. Entries for skipped or undrawn
            // characters stay 0, which the correction block reads as not drawn.
            float[] xs = new float[text.length()];
            for (int c = 0; c < text.length(); c++) {
                char ch = text.charAt(c);
                // The ASCII space, the ideographic space and the middle dot advance the pen by
                // half a glyph and draw nothing.
                if (ch == ' ' || ch == '　' || ch == '·') {
                    penX += 0.5f * glyphSize;
                    continue;
                }
                // Restores the previous row's rotation before moving down. A wrapped continuation
                // starts at the content's left edge, not at the indent. If no rows remain, the
                // rest of the layer is dropped.
                if (penX + glyphSize > layout.contentRight()) {
                    canvas.restoreToCount(save);
                    // 折到下一行继续写；行数用尽则整层结束。
                    row++;
                    if (row >= total) return;
                    baseline = layout.lineOriginY(row)
                            + NoteNoise.jitter(phrase + 101L, row * 1.31f, layout.lineH * 0.16f);
                    rowRot = NoteNoise.jitter(phrase + 211L, row * 0.97f, 1.1f);
                    penX = layout.contentLeft();
                    save = canvas.save();
                    canvas.rotate(rowRot, layout.contentLeft(), baseline + 0.5f * glyphSize);
                }
                // Stops this line's remaining characters once the pen position fails the
                // right-edge ink check.
                if (!layout.inkFitsRight(Math.round(penX))) break;
                xs[c] = penX;
                drawGlyphPasses(canvas, glyphEngine, ch, penX, baseline, glyphSize, ln, phrase,
                        c, t, ln.isCorrected(c));
                // Advances 1.1 glyphs scaled by a jitter of amplitude 0.22. For example, a 40 px
                // glyph with jitter 0.1 gives 40 × 1.1 × 1.1 = 48.4 px.
                penX += glyphSize * 1.1f * (1f + NoteNoise.jitter(phrase + 701L, c * 0.41f, 0.22f));
            }
            // 描改：先在原字上贴遮瑕色块并划涂改墨，再在其上写改写后的文字。
            if (ln.hasCorrection()) {
                // hasCorrection guarantees that both indices fall inside xs.
                float fx = xs[ln.correctedFrom];
                float lastX = xs[ln.correctedTo - 1];
                // A 0 entry falls back to the content's left edge. The cover reaches 1.15 glyphs
                // past the last character, so fx 120, lastX 200 and glyph 40 give a span from 120
                // to 246.
                float fromX = fx > 0 ? fx : layout.contentLeft();
                float toX = (lastX > 0 ? lastX : fromX) + glyphSize * 1.15f;
                float scribbleBaseline = baseline;
                int scribbleColor = ln.pen;
                // The tape goes down first, then the scribble on top of it, then the rewrite on
                // top of both.
                drawTape(canvas, fromX, toX, scribbleBaseline, glyphSize, phrase);
                drawScribble(canvas, fromX, toX, scribbleBaseline, glyphSize, scribbleColor, phrase);

                // The rewrite uses a shifted seed, so its jitter differs from the original glyphs.
                // It is never ghosted and advances a fixed 1.1 glyphs with no jitter.
                float rx = fromX;
                for (int c = 0; c < ln.rewrite.length(); c++) {
                    char ch = ln.rewrite.charAt(c);
                    if (ch == ' ' || ch == '　') {
                        rx += 0.5f * glyphSize;
                        continue;
                    }
                    if (rx + glyphSize > layout.contentRight()) break;
                    drawGlyphPasses(canvas, glyphEngine, ch, rx,
                            scribbleBaseline, glyphSize, ln, phrase + 9001L,
                            ln.correctedFrom + c, t, false);
                    rx += glyphSize * 1.1f;
                }
            }
            // Restoring after the correction keeps the tape and rewrite in the same rotated row
            // frame as the original glyphs.
            canvas.restoreToCount(save);
            row++;
        }
    }

    /**
     * 逐字描摹：可选的压痕（阴影 + 高光），再按描摹轮次逐轮叠画，每轮带微散布；
     * 最后一轮按笔压加深并错位再拓一道墨；极少数字留一个墨点。
     * 被涂改的原字（{@code corrected}）整体压淡。
     */
    private void drawGlyphPasses(Canvas canvas, HandwriteRenderer engine, char ch,
                                 float x, float y, int glyphSize, Line ln, long phrase,
                                 int charIndex, long t, boolean corrected) {
        // 逐字微散布 + 轻微旋转/缩放。
        float dx = NoteNoise.jitter(phrase + 307L, charIndex * 0.73f, glyphSize * 0.05f);
        float dy = NoteNoise.jitter(phrase + 401L, charIndex * 0.67f, glyphSize * 0.07f);
        // The +12 gives most characters a shared slant, with 7.5 degrees of jitter around it.
        float rot = NoteNoise.jitter(phrase + 503L, charIndex * 0.59f, 7.5f) + 12f;
        // 极个别字换用另一组较小的旋转。
        if (NoteNoise.hash01(phrase + 5501L, charIndex) < 0.06f) {
            // Characters whose hash falls below 0.06 drop the +12 slant and get a smaller rotation
            // around zero.
            rot = NoteNoise.jitter(phrase + 5507L, charIndex * 0.31f, 4f);
        }
        float sc = 1f + NoteNoise.jitter(phrase + 601L, charIndex * 0.47f, 0.18f);
        // 轻重不均（本字笔画统一一档，浓是浓齐、淡是淡齐）。
        float tone = NoteNoise.fbm(phrase + 809L, charIndex * 0.37f, 2);
        // For tone in -1..1 this maps to alpha 236..255. For example, tone 0 gives round(9.5) =
        // 10, so alpha 246.
        int baseA = Math.round((tone * 0.5f + 0.5f) * 19) + 236;   // ~0.926–1.0
        if (corrected) baseA = NoteTape.ghostAlpha(baseA);  // 被涂改的原字压淡
        // Clamps again because restroke is a public field of Line.
        int loops = NoteRetrace.clampPasses(ln.restroke);
        // 压痕：阴影与高光各反向偏移一次。
        if (dentOn) {
            float offsetPx = NoteDent.offsetPx(dent, glyphSize);
            // Uses the pass-0 offsets so the dent sits under the first stroke pass.
            float px = x + dx + NoteRetrace.passDx(phrase, charIndex, 0, glyphSize);
            float py = y + dy + NoteRetrace.passDy(phrase, charIndex, 0, glyphSize);
            int save = canvas.save();
            canvas.translate(px, py);
            float cx = glyphSize * 0.5f;
            // Rotation and scale pivot on the glyph box centre, and cx serves for both axes
            // because the box is square.
            canvas.rotate(rot, cx, cx);
            canvas.scale(sc, sc, cx, cx);
            // The shadow is near-black, and the highlight takes the paper tint's RGB. Each gets
            // its alpha from the dent strength.
            int shadow = (NoteDent.shadowAlpha(dent) << 24) | 0x101010;
            int highlight = (NoteDent.highlightAlpha(dent) << 24)
                    | (NoteDent.highlightColor(paperTint) & 0x00FFFFFF);
            float offsetX = NoteDent.offsetX(offsetPx);
            // The shadow and highlight use opposite offsets, giving a pressed-in look.
            paintChar(canvas, ch, -offsetX, -offsetPx, glyphSize, shadow, t, ln.scale);
            paintChar(canvas, ch, offsetX, offsetPx, glyphSize, highlight, t, ln.scale);
            canvas.restoreToCount(save);
        }
        for (int pass = 0; pass < loops; pass++) {
            float px = x + dx + NoteRetrace.passDx(phrase, charIndex, pass, glyphSize);
            float py = y + dy + NoteRetrace.passDy(phrase, charIndex, pass, glyphSize);
            float pr = rot + NoteRetrace.passRot(phrase, charIndex, pass);
            float ps = sc * NoteRetrace.passScale(phrase, charIndex, pass);
            int a = NoteRetrace.passAlpha(pass, loops, baseA);
            // Keeps the pen's RGB and replaces its alpha with the alpha for this pass.
            int color = (ln.pen & 0x00FFFFFF) | ((a & 0xFF) << 24);
            // 最后一轮：压痕开启时不透明；有笔压时按力度加深。
            if (dentOn && pass >= loops - 1) {
                // With dent on, the last pass is fully opaque so it covers the dent marks.
                color = (ln.pen & 0x00FFFFFF) | 0xFF000000;
            }
            // Checked after the dent rule, so deepening by pen power wins on the last pass.
            if (power > 0.05f && pass >= loops - 1) {
                color = (deepen(ln.pen, power) & 0x00FFFFFF) | 0xFF000000;
            }
            int save = canvas.save();
            canvas.translate(px, py);
            float cx = glyphSize * 0.5f;
            canvas.rotate(pr, cx, cx);
            canvas.scale(ps, ps, cx, cx);
            paintChar(canvas, ch, 0, 0, glyphSize, color, t, ln.scale);
            // 笔压：最后一笔错位再拓一道墨，显得更粗。
            if (power > 0.15f && pass >= loops - 1) {
                // The doubled stroke is offset by power × 0.25 on both axes, so power 0.6 shifts
                // it 0.15 units in the scaled glyph space.
                paintChar(canvas, ch, power * 0.25f, power * 0.25f, glyphSize, color, t, ln.scale);
            }
            canvas.restoreToCount(save);
        }
        // 重笔墨点：极少数字上留一个墨点。
        if (power > 0.05f
                && NoteNoise.hash01(phrase + 8801L, charIndex) < 0.06f) {
            // With hash values in 0..1, the dot radius spans 0.055–0.11 glyph, placed at 0.20–0.75
            // across and 0.25–0.85 down.
            float dr = glyphSize * (0.055f + 0.055f * NoteNoise.hash01(phrase + 8817L, charIndex));
            float ox = x + dx + glyphSize * (0.20f + 0.55f * NoteNoise.hash01(phrase + 8807L, charIndex));
            float oy = y + dy + glyphSize * (0.25f + 0.6f * NoteNoise.hash01(phrase + 8811L, charIndex));
            // The reset is needed because drawScribble and drawTape leave their own style and
            // stroke settings on the shared paint.
            tapePaint.reset();
            tapePaint.setAntiAlias(true);
            tapePaint.setStyle(Paint.Style.FILL);
            tapePaint.setColor(deepen(ln.pen, Math.max(0.5f, power)));
            // The alpha is set after setColor, because setColor also overwrites alpha.
            tapePaint.setAlpha(195);
            canvas.drawCircle(ox, oy, dr, tapePaint);
        }
    }

    /** 按力度把颜色压暗（最多暗 45%），结果不透明。 */
    private static int deepen(int color, float amount) {
        // The amount is clamped to 0..1, so darkening tops out at 45%. For example, amount 0.6
        // gives k = 0.73, and red 200 becomes 146.
        float k = 1f - Math.max(0f, Math.min(1f, amount)) * 0.45f;
        int r = Math.round(((color >> 16) & 0xFF) * k);
        int g = Math.round(((color >> 8) & 0xFF) * k);
        int b = Math.round((color & 0xFF) * k);
        // Any input alpha is discarded, and the result is opaque.
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /** 涂改墨：在原字上来回划几道微起伏的折线。 */
    private void drawScribble(Canvas canvas, float fromX, float toX, float baseline,
                              int glyphSize, int pen, long phrase) {
        // Only the seed feeds this hash, so every scribble in one draw has the same stroke count.
        // The same holds for the stroke shapes, since the jitters below are keyed by seed and
        // stroke index only.
        int strokes = 5 + Math.round(NoteNoise.hash01(phrase + 7701L, 7) * 3); // 5~8 画
        float span = glyphSize * 0.92f;
        tapePaint.reset();
        tapePaint.setAntiAlias(true);
        tapePaint.setStyle(Paint.Style.STROKE);
        tapePaint.setStrokeCap(Paint.Cap.ROUND);
        // The stroke width never drops below 1.1 px.
        tapePaint.setStrokeWidth(Math.max(1.1f, glyphSize * 0.075f));
        tapePaint.setColor(pen);
        tapePaint.setAlpha(215);
        for (int i = 0; i < strokes; i++) {
            // Spreads the strokes evenly over 0.92 glyph, starting 0.05 glyph below the baseline.
            // With 5 strokes and glyph 40, the first lies at baseline + 2 + 3.68 = 5.68.
            float ly = baseline + glyphSize * 0.05f + span * ((i + 0.5f) / strokes)
                    + NoteNoise.jitter(phrase + 7103L + i * 31L, i * 0.7f, glyphSize * 0.06f);
            // The start and end points jitter independently, so the strokes overshoot or
            // undershoot the covered span unevenly.
            float la = -NoteNoise.jitter(phrase + 7207L + i * 17L, i * 0.5f, glyphSize * 0.18f);
            float lb = NoteNoise.jitter(phrase + 7309L + i * 23L, i * 0.6f, glyphSize * 0.18f);
            path.reset();
            path.moveTo(fromX + la, ly);
            // 单画微起伏（折线近似），比直线更像手绘划描。
            int segs = 3;
            // Three segments interpolate x linearly from start to end, and each vertex gets up to
            // 0.1 glyph of y jitter.
            for (int s = 1; s <= segs; s++) {
                float frac = s / (float) segs;
                float jy = ly + NoteNoise.jitter(phrase + 7401L + i * 41L, s * 0.9f,
                        glyphSize * 0.1f);
                path.lineTo(fromX + la + (toX + lb - fromX - la) * frac, jy);
            }
            canvas.drawPath(path, tapePaint);
        }
    }

    /** 涂改遮瑕色块：覆在原字上（原笔迹被盖住、而非删除）。 */
    private void drawTape(Canvas canvas, float fromX, float toX, float baseline,
                          int glyphSize, long phrase) {
        // The tape quad is centred half a glyph below the baseline, across the glyph body.
        float cap = baseline + glyphSize * 0.5f;
        float[] quad = NoteTape.quad(fromX, toX, cap, glyphSize, phrase);
        path.reset();
        path.moveTo(quad[0], quad[1]);
        path.lineTo(quad[2], quad[3]);
        path.lineTo(quad[4], quad[5]);
        path.lineTo(quad[6], quad[7]);
        path.close();
        // No reset here, so settings left by earlier uses of tapePaint carry over except style and
        // colour.
        tapePaint.setStyle(Paint.Style.FILL);
        tapePaint.setColor(TAPE_COLOR);
        tapePaint.setAlpha(NoteTape.coverAlpha(220));
        canvas.drawPath(path, tapePaint);
    }

    /**
     * Shared by the ink dots, scribbles and tape.
     */
    private final Paint tapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** 懒建/重建手写引擎（字号变化超过 0.5 时重建；失败返回 null）。 */
    private HandwriteRenderer engine(float glyphSize) {
        if (ctx == null) return null;
        // The engine is rebuilt only when the size drifts by more than 0.5. For example, a probe
        // at 48 followed by a draw at 40 causes a rebuild.
        if (hw == null || Math.abs(hwGlyph - glyphSize) > 0.5f) {
            try {
                hw = new HandwriteRenderer(ctx, glyphSize,
                        Math.max(1.2f, glyphSize * 0.075f));
                hw.setColor(NotePalette.penColor("black"));
                hwGlyph = glyphSize;
            } catch (Throwable ignored) {
                hw = null;
                hwGlyph = -1f;
            }
        }
        return hw;
    }

    /**
     * 单字落点：本卷有字体时用 {@link Paint} 直绘；否则交给手写引擎按时长逐笔揭示。
     */
    private void paintChar(Canvas canvas, char ch, float cx, float cy, int glyphSize,
                           int color, long elapsedMs, float penScale) {
        String str = String.valueOf(ch);

        // The typeface branch ignores elapsed time and draws the whole character at once.
        if (typeface != null) {
            fontPaint.setTypeface(typeface);
            fontPaint.setTextSize(glyphSize);
            fontPaint.setColor(color);
            // drawText takes a baseline, so the glyph top sits near cy and the baseline falls 0.86
            // glyph below it.
            canvas.drawText(str, cx, cy + glyphSize * 0.86f, fontPaint);
            return;
        }
        // Called at the same size as draw, so this normally returns the cached engine.
        HandwriteRenderer glyphEngine = engine(glyphSize);
        if (glyphEngine == null) return;

        int save = canvas.save();
        canvas.translate(cx, cy);
        glyphEngine.setColor(color);
        // A larger scale writes faster, and the time is capped at twice the base. Scale 2 gives
        // 260 ms, while scale 0.2 uses the 0.5 floor and gives 1040 ms.
        float animMs = CHAR_DURATION_MS / Math.max(0.5f, penScale);
        glyphEngine.drawText(canvas, str, animMs, 0f, elapsedMs, 0f);
        canvas.restoreToCount(save);
    }

    /** 未外注种子 → 由内容稳定派生并缓存（同一封 → 同一次随性相位）。 */
    private long seed() {
        // A non-zero seed is cached, so lines added later do not change it until clear() resets it
        // to 0.
        if (seed != 0L) return seed;
        long acc = 539363602L;
        // Polynomial hash over the line texts, so reordering the lines changes the seed.
        for (Line l : lines) acc = acc * 31L + l.text.hashCode();
        // 0 is reserved to mean derive automatically, so a hash of 0 is replaced with a fixed
        // constant.
        seed = acc == 0L ? 24301L : acc;
        return seed;
    }
}
