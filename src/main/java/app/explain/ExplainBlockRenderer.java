/*
 * Draws animated handwritten explanation blocks onto an Android Canvas: titles, blue written
 * lines, token grids, list rows, sketches and red emphasis marks. Each public draw method takes a
 * progress value and draws only the part reached so far, so callers redraw each frame with rising
 * progress. All layout comes from the display density d through small helpers such as lineHeight,
 * lineGap and marginLeft. Rows inside a frame sit at top + row × (lineHeight + lineGap). One
 * shared Paint is reconfigured before each stroke, and three handwriting painters are created
 * lazily on first use and then reused.
 */
package app.explain;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;

import androidx.core.content.ContextCompat;

import cn.pribetra.app.R;
import cn.pribetra.app.view.explain.model.ExplainMark;
import cn.pribetra.app.view.explain.model.WriteBlock;
import cn.pribetra.app.view.explain.model.WriteLine;

import java.util.List;

/**
 * 模块化讲解 Block 渲染器。
 * 使用 Android Canvas 绘制手写文字、草图与着重标记。
 */
public class ExplainBlockRenderer {

    private final Context ctx;
    /**
     * Screen density from the display metrics; every size in this class is a dp value multiplied
     * by it.
     */
    private final float d;          // density
    /**
     * Shared stroke paint; each method sets the style, width and color it needs before drawing,
     * because settings from earlier calls stay on it.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private HandwriteRenderer bodyPainter;   // 正文字号
    private HandwriteRenderer titlePainter;  // 长标题(小号)
    private HandwriteRenderer tokenPainter;  // 格子 / 小字
    private final IllustrationDrawer sketchPainter;

    /**
     * Ink colors resolved once from resources in the constructor.
     */
    private final int cRed, cBlue, cGreen;

    public ExplainBlockRenderer(Context ctx) {
        this.ctx = ctx;
        this.d = ctx.getResources().getDisplayMetrics().density;
        this.sketchPainter = new IllustrationDrawer(ctx, this.d);
        this.cRed = ContextCompat.getColor(ctx, R.color.c_C21F2E);
        this.cBlue = ContextCompat.getColor(ctx, R.color.c_1A3F9F);
        this.cGreen = ContextCompat.getColor(ctx, R.color.c_1E7A34);
    }

    /**
     * 16.5 dp per text row; with lineGap the row pitch is 29 dp, e.g. 87 px at density 3.
     */
    private float lineHeight() {
        return 16.5f * d;
    }

    private float lineGap() {
        return 12.5f * d;
    }

    /**
     * Left column reserved for the title: 18 dp plus 3.2 line heights, i.e. 18 + 52.8 = 70.8 dp.
     */
    private float marginLeft() {
        return 18f * d + lineHeight() * 3.2f;
    }

    private float sketchWidth() {
        return 176f * d;
    }

    private float sketchGap() {
        return 12.5f * d;
    }

    // ===== 着重号 =====

    /** 红色竖向手绘波浪线 */
    private void drawWave(Canvas cv, float x0, float y0, float length, long salt) {
        // Waves shorter than 6 dp are skipped, so the title wave appears only once it has grown
        // past that.
        if (length < 6f * d) return;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.1f * d);
        paint.setColor(cRed);
        Path p = new Path();
        // About one vertex per 2 dp, with at least 8; e.g. a 40 dp wave gets 20 segments.
        int n = Math.max(8, Math.round(length / (2f * d)));
        for (int i = 0; i <= n; i++) {
            float v = (float) i / n;
            float y = y0 + v * length;
            float u = v - 0.5f;
            // At both ends (u = ±0.5) bow is 0 and the curve sits at x0 + 6 dp; at mid-length bow
            // is 6 dp, pulling it to x0. Inside the middle 24% (|u| < 0.12), node pulls it up to
            // 5.28 dp further left, and jit adds a ±0.5 dp wobble keyed by salt.
            float bow = (1 - (float) Math.pow(Math.abs(u) * 2f, 0.7f)) * 6f * d;
            float node = Math.abs(u) < 0.12f ? (44f * (0.12f - Math.abs(u))) * d : 0f;
            float jit = (float) Math.sin(i * 0.6f + salt) * 0.5f * d;
            float x = x0 + 6f * d - bow - node + jit;
            if (i == 0) p.moveTo(x, y); else p.lineTo(x, y);
        }
        cv.drawPath(p, paint);
    }

    /** 带抖动的不规则手绘环 */
    private void drawCircleMark(Canvas cv, RectF r, long salt, float prog, int ink, float strokeW) {
        if (r == null) return;
        float cx = r.centerX(), cy = r.centerY();
        // Radii exceed half the frame, at 45% of the width plus 2 dp and half the height plus 1
        // dp, so the ring surrounds the marked box.
        float rx = r.width() * 0.45f + 2f * d;
        float ry = r.height() * 0.50f + 1f * d;
        Path p = new Path();
        int n = 42;
        // Only k of the 42 segments are added. For example, prog 0.5 gives k = 21, a half ring
        // that starts at the top (angle −π/2) and runs clockwise on screen.
        int k = Math.round(Math.min(1f, prog) * n);
        for (int i = 0; i <= k; i++) {
            float t = (float) i / n;
            float a = t * (float) Math.PI * 2f - (float) Math.PI / 2f;
            // Two sine terms seeded by salt add a wobble of up to about ±1.9 dp per axis; the same
            // salt gives the same shape on every frame.
            float dx = (float) (1.2f * Math.sin(i * 0.55f + salt) * d + 0.7f * Math.sin(i * 0.18f + salt) * d);
            float dy = (float) (1.2f * Math.cos(i * 0.5f + salt * 1.3f) * d + 0.7f * Math.cos(i * 0.21f + salt) * d);
            float x = cx + rx * (float) Math.cos(a) + dx;
            float y = cy + ry * (float) Math.sin(a) + dy;
            if (i == 0) p.moveTo(x, y); else p.lineTo(x, y);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // The 0.7 px floor keeps very thin strokes visible.
        paint.setStrokeWidth(Math.max(0.7f, strokeW * d));
        paint.setColor(ink);
        cv.drawPath(p, paint);
    }

    /** 画一个动画中的着重标记(对准 frame)。 */
    public void drawMark(Canvas cv, ExplainMark m, float prog, RectF frame) {
        if (m == null || frame == null) return;
        // Marks from the two reading modules are reading marks: their circles use the wobbly ring,
        // and they never get the trailing underline.
        final boolean reading = "读题".equals(m.moduleId) || "读选项".equals(m.moduleId);
        if (reading && m.type == ExplainMark.Type.CIRCLE) {
            drawCircleMark(cv, frame, m.startMs, prog, ExplainMark.ink(m.color), m.strokeWidth);
            return;
        }
        // Other marks are revealed by arc length: PathMeasure copies the first prog fraction of
        // the full path, e.g. prog 0.25 on a 200 px path draws 50 px.
        Path full = MarkPaths.buildPath(m, frame, d);
        if (full == null || full.isEmpty()) return;
        PathMeasure pm = new PathMeasure(full, false);
        float len = pm.getLength();
        if (len <= 0) return;
        Path draw = new Path();
        pm.getSegment(0, len * Math.min(1f, prog), draw, true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(Math.max(1f, m.strokeWidth * d));
        paint.setColor(ExplainMark.ink(m.color));
        cv.drawPath(draw, paint);
        if (m.type == ExplainMark.Type.CHECK) paint.setColor(cGreen);
        // For non-reading circles and crosses, the red underline starts at prog 0.5 and is
        // complete at about 0.955, where (prog − 0.5) × 2.2 reaches 1. It reaches 4 dp past each
        // side of the frame and sits 7 dp below it.
        if (!reading && (m.type == ExplainMark.Type.CIRCLE || m.type == ExplainMark.Type.CROSS) && prog > 0.5f) {
            drawUnderline(cv, frame.left - 4 * d, frame.bottom + 7 * d, frame.right + 4 * d,
                    Math.min(1f, (prog - 0.5f) * 2.2f), m.startMs);
        }
    }

    // ===== 环纹 =====

    /** 逐层展开的三圈同心手绘环 */
    public void drawCheckRings(Canvas cv, RectF frame, long salt, float prog) {
        if (frame == null) return;
        float cx = frame.centerX(), cy = frame.centerY();
        float baseX = frame.width() / 2f + 5f * d;
        float baseY = frame.height() / 2f + 3f * d;
        // Each of the three rings gets its own extra radius and phase offset, so the rings do not
        // overlap exactly.
        float[] offs = {4f * d, 9f * d, 2f * d};
        float[] salts = {0f, 31f, 66f};
        for (int i = 0; i < 3; i++) {
            // Ring i starts when prog passes 0.26 × i and closes 0.22 later. Ring 0 spans 0 to
            // 0.22, ring 1 spans 0.26 to 0.48 and ring 2 spans 0.52 to 0.74. For example, prog
            // 0.37 gives ring 1 a pr of 0.5, a half ring.
            float pr = (prog - i * 0.26f) / 0.22f; // 每层延迟 0.26, 用 0.22 展开
            if (pr <= 0) continue;
            float rx = baseX + offs[i], ry = baseY + offs[i] * 0.65f;
            Path p = new Path();
            int n = 40, k = Math.round(Math.min(1f, pr) * n);
            for (int j = 0; j <= k; j++) {
                float ang = (float) j / n * (float) Math.PI * 2f - (float) Math.PI / 2f;
                float dx = (float) (1.3f * Math.sin(j * 0.6f + salt + salts[i]) * d + 0.8f * Math.sin(j * 0.17f + salt) * d);
                float dy = (float) (1.3f * Math.cos(j * 0.5f + salt + salts[i]) * d + 0.8f * Math.cos(j * 0.2f + salt) * d);
                float x = cx + rx * (float) Math.cos(ang) + dx;
                float y = cy + ry * (float) Math.sin(ang) + dy;
                if (j == 0) p.moveTo(x, y); else p.lineTo(x, y);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.3f * d);
            paint.setColor(cRed);
            cv.drawPath(p, paint);
            // Once a ring is 85% drawn, a fainter pass (alpha 120) retraces the same k points 1.5
            // dp right and 1 dp wider, giving a doubled line. Alpha is reset to 255 afterwards
            // because the paint is shared.
            if (pr >= 0.85f) {
                paint.setStrokeWidth(1f * d);
                paint.setAlpha(120);
                Path p2 = new Path();
                for (int j = 0; j <= k; j++) {
                    float ang = (float) j / n * (float) Math.PI * 2f - (float) Math.PI / 2f;
                    float x = cx + 1.5f * d + (rx + 1f * d) * (float) Math.cos(ang)
                            + (float) Math.sin(j * 0.5f + salt + 13) * 1.4f * d;
                    float y = cy + (ry + 1f * d) * (float) Math.sin(ang)
                            + (float) Math.cos(j * 0.4f + salt + 13) * 1.4f * d;
                    if (j == 0) p2.moveTo(x, y); else p2.lineTo(x, y);
                }
                cv.drawPath(p2, paint);
                paint.setAlpha(255);
            }
        }
    }

    // ===== 手写行=====

    /** 手写一行(蓝)。 */
    public void drawWriteLine(Canvas cv, RectF frame, WriteBlock blk, int idx, float prog) {
        if (blk == null || blk.lines == null || idx >= blk.lines.size()) return;
        WriteLine ln = blk.lines.get(idx);
        if (ln.txt == null || ln.txt.isEmpty()) return;
        float x = frame.left + marginLeft();
        // Row idx sits idx × (lineHeight + lineGap) below the frame top, e.g. row 2 at 58 dp.
        float y = frame.top + idx * (lineHeight() + lineGap());
        // Per-character durations are copied into an int array; a null list becomes an empty
        // array.
        int[] durs = new int[ln.durs == null ? 0 : ln.durs.size()];
        for (int i = 0; i < durs.length; i++) durs[i] = ln.durs.get(i);
        cv.save();
        cv.translate(x, y);
        ensureBodyPainter();
        bodyPainter.setColor(cBlue);
        // The text width is limited to the frame right of the margin, but never below 60 dp.
        float maxW = Math.max(60 * d, frame.width() - marginLeft());
        // Progress becomes elapsed milliseconds of the line's totalMs, e.g. totalMs 2000 at prog
        // 0.3 gives 600 ms; a totalMs of 0 or less counts as 1.
        float budget = Math.max(1, ln.totalMs) * prog;
        bodyPainter.drawWithDurations(cv, ln.txt, durs, 12, (long) budget, maxW);
        cv.restore();
    }

    // ===== 草图=====

    public void drawSketchBlock(Canvas cv, RectF frame, WriteBlock blk, float prog) {
        if (blk == null) return;
        // The x matches marginLeft. The sketch starts 6 dp plus three row pitches (built with
        // sketchGap) below the top, leaving the space above for the note.
        float x = frame.left + lineHeight() * 3.2f + 18f * d;
        float y = frame.top + 6f * d + (lineHeight() + sketchGap()) * 3.0f;
        // The first half of prog draws the sketch: sketchProg goes from 0 to 1 as prog goes from 0
        // to 0.5, and it keeps rising past 1 after that.
        float sketchProg = prog / 0.5f; // 0.0~0.5 画草图, 0.5~1.0 批注
        // With node data the named illustration is drawn from those nodes. Otherwise a shape is
        // drawn by name alone, with startMs mod 89 (0 to 88) as its last argument. A null name
        // falls back to "molecule".
        if (blk.sketchNodes != null && !blk.sketchNodes.isEmpty()) {
            sketchPainter.drawIllustration(cv, blk.sketchName == null ? "molecule" : blk.sketchName,
                    blk.sketchNodes, blk.sketchKw, x, y + 4f * d, sketchWidth(), sketchProg,
                    blk.sketchFig);
        } else {
            sketchPainter.drawShape(cv, blk.sketchName == null ? "molecule" : blk.sketchName,
                    x, y + 6f * d, sketchWidth(), sketchProg, blk.startMs % 89);
        }
        // Notes use the second half of prog, e.g. prog 0.75 gives noteProg 0.5; a null note draws
        // nothing.
        float noteProg = (prog - 0.5f) / 0.5f;
        if (noteProg > 0 && blk.note != null) {
            sketchPainter.drawNotes(cv, java.util.Collections.singletonList(blk.note), x, frame.top + 6f * d, sketchWidth(), noteProg);
        }
    }

    // ===== 格子=====

    public void drawTokenGrid(Canvas cv, RectF frame, WriteBlock blk, int row, float prog) {
        if (blk == null || blk.lines == null || row < 0 || row >= blk.lines.size()) return;
        String txt = blk.lines.get(row).txt;
        if (txt == null || txt.isEmpty()) return;
        // The column count is the largest cell count over all lines of the block, so every row
        // gets the same column widths.
        int ncols = 1;
        for (WriteLine wl : blk.lines) {
            if (wl.txt != null) ncols = Math.max(ncols, splitCells(wl.txt).length);
        }
        if (ncols < 1) ncols = 1;
        float x0 = frame.left + marginLeft();
        float gtotal = Math.max(60 * d, frame.width() - marginLeft() - 4 * d);
        // E.g. a 300 dp grid over 3 columns gives 100 dp cells.
        float cw = gtotal / ncols;
        float ty = frame.top + row * (lineHeight() + lineGap());
        Paint lp = new Paint(Paint.ANTI_ALIAS_FLAG);
        lp.setColor(ContextCompat.getColor(ctx, R.color.c_1A3F9F));
        lp.setStrokeWidth(1f * d);
        // Only the inner separators are drawn (ncols − 1 lines), plus a baseline across the full
        // grid width.
        for (int c = 1; c < ncols; c++) {
            cv.drawLine(x0 + c * cw, ty + 1f * d, x0 + c * cw, ty + lineHeight() * 0.92f, lp);
        }
        cv.drawLine(x0, ty + lineHeight() * 0.98f, x0 + gtotal, ty + lineHeight() * 0.98f, lp);

        String[] cells = splitCells(txt);
        int total = 0;
        for (String c : cells) total += c.length();
        if (total <= 0) return;
        // typed counts characters across all of the row's cells, e.g. 10 characters at prog 0.45
        // give 4.
        int typed = Math.max(0, Math.min(total, (int) (total * prog)));
        HandwriteRenderer byColor = getTokenPainter();
        byColor.setColor(cBlue);
        // idx counts the characters in earlier cells, so each cell shows typed minus idx
        // characters, limited to its own length. With cells "ab" and "cde" and typed 4, the first
        // cell shows 2 and the second shows 2.
        int remain = typed, idx = 0;
        for (String cell : cells) {
            int ctyped = Math.max(0, Math.min(cell.length(), remain - idx));
            if (ctyped > 0) {
                int[] durs = new int[ctyped];
                // Each character gets 130 ms, and the budget is ctyped × 140 + 240 ms, which is
                // more than the durations add up to. Progress here comes from how many characters
                // are passed, not from the budget.
                for (int i = 0; i < ctyped; i++) durs[i] = 130;
                cv.save();
                cv.translate(x0 + 3 * d, ty + 2 * d);
                byColor.drawWithDurations(cv, cell.substring(0, ctyped), durs, 8,
                        ctyped * 140L + 240, Math.max(10 * d, cw - 5 * d));
                cv.restore();
            }
            // x0 is advanced locally to the next cell's left edge.
            x0 += cw;
            idx += cell.length();
        }
    }

    private static String[] splitCells(String txt) {
        // Splits on an ASCII '|' or a full-width '｜'. String.split drops trailing empty cells, so
        // "a|b|" gives two cells.
        return txt.split("[｜|]");
    }

    // ===== 列表行=====

    /** 单列条目: 首行画竖线, 每行一个红色圆点, 其后蓝色手写。 */
    public void drawLeadIn(Canvas cv, RectF frame, WriteBlock blk, int row, float prog) {
        if (blk == null || blk.lines == null || row < 0 || row >= blk.lines.size()) return;
        String txt = blk.lines.get(row).txt;
        float x0 = frame.left + marginLeft();
        float ty = frame.top + row * (lineHeight() + lineGap());
        float yMid = ty + lineHeight() * 0.55f;
        Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        ink.setColor(ContextCompat.getColor(ctx, R.color.c_1A3F9F));
        ink.setStrokeWidth(1.2f * d);
        // Only row 0 draws the vertical rule, which spans the whole frame height inset by 4 dp.
        if (row == 0) cv.drawLine(x0, frame.top + 4 * d, x0, frame.bottom - 4 * d, ink);
        // The red dot grows with prog to a 2.6 dp radius at prog 1.
        float dotR = 2.6f * d * Math.min(1f, prog);
        Paint dp = new Paint(Paint.ANTI_ALIAS_FLAG);
        dp.setColor(cRed);
        cv.drawCircle(x0, yMid, Math.max(0f, dotR), dp);
        // Text starts only after prog 0.05, so the dot shows first.
        if (prog <= 0.05f || txt == null || txt.isEmpty()) return;
        int n = txt.length();
        // E.g. 12 characters at prog 0.5 give 6 typed.
        int typed = Math.max(0, Math.min(n, (int) (prog * n)));
        if (typed <= 0) return;
        HandwriteRenderer byColor = getTokenPainter();
        byColor.setColor(cBlue);
        int[] durs = new int[typed];
        for (int i = 0; i < typed; i++) durs[i] = 130;
        // Text begins 12 dp right of the rule and is given at least 20 dp of width.
        float mw = Math.max(20 * d, (frame.right) - (x0 + 12 * d));
        cv.save();
        cv.translate(x0 + 12 * d, yMid - lineHeight() * 0.5f);
        byColor.drawWithDurations(cv, txt.substring(0, typed), durs, 8, typed * 140L + 240, mw);
        cv.restore();
    }

    // ===== 标题=====

    /** 标题: 逐字红色手写, 之后在左侧画竖向波浪线。 */
    public void drawTitle(Canvas cv, RectF frame, WriteBlock blk, float prog) {
        if (blk == null || blk.title == null) return;
        int n = blk.title.length();
        if (n <= 0) return;
        float slotH = Math.max(24 * d, frame.height() - 6 * d);
        // The row is centered vertically in the slot, whose height is the frame height minus 6 dp,
        // at least 24 dp.
        float y = frame.top + 2 * d + Math.max(0f, (slotH - lineHeight()) / 2f);
        ensureBodyPainter();
        boolean vert = n > 2;
        // Titles longer than two characters use the smaller title painter, with steps that fit all
        // n characters within the margin less 6 dp. Shorter titles use the body painter, with
        // steps of 3 dp plus 1.4 line heights.
        float step = vert ? (marginLeft() - 6 * d) / n : 3 * d + lineHeight() * 1.4f;
        float span = vert ? 0.16f : 0.22f;
        HandwriteRenderer tp = vert ? getTitlePainter() : bodyPainter;
        for (int i = 0; i < n; i++) {
            // Character i starts at prog i × span and needs 0.55 of prog to finish; with span
            // 0.16, character 2 starts at 0.32 and completes at 0.87. The loop stops at the first
            // character that has not started, because all later ones start later still.
            float charP = (prog - i * span) / 0.55f;
            if (charP <= 0) break;
            cv.save();
            cv.translate(frame.left + i * step, y);
            tp.setColor(cRed);
            // The character's progress is passed as elapsed time out of 420 ms.
            tp.drawText(cv, String.valueOf(blk.title.charAt(i)), 420f, 0, (long) (Math.min(1f, charP) * 420f), 2.2f * lineHeight());
            cv.restore();
        }
        // After prog 0.55 the red wave grows down the margin and reaches the full slot height at
        // prog 1.
        if (prog > 0.55f) {
            float waveW = 0.45f;
            drawWave(cv, frame.left + lineHeight() * 3.2f + 2 * d, frame.top + 2 * d, slotH * Math.min(1f, (prog - 0.55f) / waveW), blk.startMs);
        }
    }

    /**
     * Painters are built once with density-based sizes: the body painter uses the full line
     * height, the title painter 72% and the token painter 90%.
     */
    private void ensureBodyPainter() {
        if (bodyPainter == null) {
            bodyPainter = new HandwriteRenderer(ctx, lineHeight(), 1.6f * d);
        }
    }

    private HandwriteRenderer getTitlePainter() {
        if (titlePainter == null) {
            titlePainter = new HandwriteRenderer(ctx, lineHeight() * 0.72f, 1.4f * d);
        }
        return titlePainter;
    }

    private HandwriteRenderer getTokenPainter() {
        if (tokenPainter == null) {
            tokenPainter = new HandwriteRenderer(ctx, lineHeight() * 0.9f, 1.2f * d);
        }
        return tokenPainter;
    }

    private void drawUnderline(Canvas cv, float x0, float y, float x1, float prog, long salt) {
        if (prog <= 0) return;
        float span = x1 - x0;
        // About one vertex per 7 dp, with at least 8, so k of the n segments reveal the line from
        // left to right.
        int n = Math.max(8, Math.round(span / (7f * d)));
        int k = Math.round(Math.min(1f, prog) * n);
        Path p = new Path();
        for (int i = 0; i <= k; i++) {
            float t = (float) i / n;
            float x = x0 + t * span;
            // Two sines give up to ±3.6 dp of vertical wobble, seeded by salt so each mark keeps
            // its own shape.
            float dy = (float) (2.4 * Math.sin(t * Math.PI * 3 + salt) * d
                    + 1.2 * Math.sin(t * Math.PI * 1.3 + salt * 1.7) * d);
            if (i == 0) p.moveTo(x, y + dy); else p.lineTo(x, y + dy);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f * d);
        paint.setColor(cRed);
        cv.drawPath(p, paint);
    }
}
