/*
 * Renders text as animated handwriting on an Android Canvas, revealing each character over time
 * from per-character stroke data that is read from assets/write-data.txt when the object is built.
 * The public draw methods turn elapsed milliseconds into a start time for each character and lay
 * characters out left to right, with optional wrapping. They then pass a 0–1 progress to
 * drawGlyph. That progress is shared out over a glyph's strokes in proportion to each stroke's ink
 * length, so long strokes take longer. If a handwriting font loaded, the font's own glyph is shown
 * through a clip built from the strokes drawn so far; otherwise the stroke polylines are drawn
 * directly.
 */
package app.explain;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;

import cn.pribetra.app.uilts.LogUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * 手写文字渲染器 — 直接用 Canvas 按笔顺数据绘制笔画
 * 数据来源: assets/write-data.txt
 * 有手写字体时按笔画进度裁剪字体轮廓渲染
 */
public class HandwriteRenderer {

    /**
     * One pen stroke stored as a flat array x0, y0, x1, y1, … in the data's own coordinates. Its
     * length is the summed segment length and serves as the stroke's share of the glyph's drawing
     * time.
     */
    private static class Stroke {
        final float[] points;
        final float length;
        Stroke(float[] points) {
            this.points = points;
            this.length = pathLength(points, 0, points.length / 2);
        }
    }

    /**
     * Parsed strokes of one character plus their bounding box over every point, with bounds[0] =
     * {minX, minY} and bounds[1] = {maxX, maxY}. The draw methods map this box onto the
     * character's square, so the glyph fills it in both axes whatever its aspect ratio.
     */
    private static class Glyph {
        final Stroke[] strokes;
        final float[][] bounds;
        Glyph(Stroke[] strokes) {
            this.strokes = strokes;
            // The sentinels start inverted so the first point sets all four values; with no points
            // they stay at ±1e9.
            float minX = 1e9f, maxX = -1e9f, minY = 1e9f, maxY = -1e9f;
            for (Stroke s : strokes) {
                for (int i = 0; i < s.points.length; i += 2) {
                    minX = Math.min(minX, s.points[i]);
                    maxX = Math.max(maxX, s.points[i]);
                    minY = Math.min(minY, s.points[i + 1]);
                    maxY = Math.max(maxY, s.points[i + 1]);
                }
            }
            this.bounds = new float[][]{{minX, minY}, {maxX, maxY}};
        }
    }

    /**
     * Parsed glyphs keyed by the one-character string. Only successful parses are stored, so a
     * failed lookup is searched and parsed again on every call.
     */
    private final Map<String, Glyph> glyphCache = new HashMap<>();
    /**
     * Raw lines of write-data.txt, filled once in the constructor. They are expected to be sorted
     * by their first character for the binary search in loadGlyph.
     */
    private final List<String> dataLines = new ArrayList<>();
    private int cursor = 0;
    private final Context context;
    /**
     * Side of the square each character is drawn into, in canvas units. It also drives spacing
     * (1.1× advance, 1.15× line height) and the text sizes.
     */
    private final float charSize;
    private final float strokeWidth;
    private final Paint strokePaint;
    private final Paint shadowPaint;
    private float colorR, colorG, colorB;
    private final Paint fillPaint;

    // 手写字体相关
    private final Paint fillTextPaint;
    private final Paint textPaint, outlinePaint, textOutlinePaint, outlineTextPaint;
    /**
     * Reusable paths for the clip render: strokePath holds the visible stroke centrelines and
     * fillPath the widened outline used as the clip. They are shared across calls, so renders on
     * one instance must not run concurrently.
     */
    private final Path strokePath, fillPath;
    private final float outlineWidth;
    /**
     * Null when no handwriting font asset could be loaded. drawGlyph uses this to choose between
     * font clipping and plain stroke drawing.
     */
    private Typeface typeface;
    private Bitmap cachedBitmap;

    public HandwriteRenderer(Context ctx, float charSize, float sw) {
        this.context = ctx;
        this.charSize = charSize;
        this.strokeWidth = sw;

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeWidth(sw);

        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setStrokeCap(Paint.Cap.ROUND);
        shadowPaint.setStrokeJoin(Paint.Join.ROUND);
        shadowPaint.setStrokeWidth(sw * 0.7f);
        shadowPaint.setAlpha(26);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);

        fillTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillTextPaint.setStyle(Paint.Style.FILL);
        fillTextPaint.setTextSize(charSize * 0.9f);

        // 加载手写字体做字体轮廓渲染
        typeface = loadTypeface();
        // fillTextPaint falls back to the default typeface so that characters without stroke data
        // still render when no handwriting font loaded.
        Typeface tf = typeface != null ? typeface : Typeface.DEFAULT;
        fillTextPaint.setTypeface(tf);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // textPaint may receive a null typeface, but it is only drawn with in drawGlyphWithClip,
        // which runs only when typeface is non-null.
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(charSize);

        // 轮廓线宽
        outlineWidth = Math.max(1.1f, charSize * 0.065f);

        // Stroked copy of the text, drawn under the fill to thicken the font glyph. Its width is
        // outlineWidth = max(1.1, 0.065·charSize), e.g. 2.6 for charSize 40.
        textOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textOutlinePaint.setTypeface(typeface != null ? typeface : Typeface.DEFAULT);
        textOutlinePaint.setTextSize(charSize);
        textOutlinePaint.setStyle(Paint.Style.STROKE);
        textOutlinePaint.setStrokeCap(Paint.Cap.ROUND);
        textOutlinePaint.setStrokeJoin(Paint.Join.ROUND);
        textOutlinePaint.setStrokeWidth(outlineWidth);

        // 无笔顺数据时整字绘制用的描边画笔
        outlineTextPaint = new Paint(fillTextPaint);
        outlineTextPaint.setStyle(Paint.Style.STROKE);
        outlineTextPaint.setStrokeCap(Paint.Cap.ROUND);
        outlineTextPaint.setStrokeJoin(Paint.Join.ROUND);
        outlineTextPaint.setStrokeWidth(outlineWidth);

        outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeCap(Paint.Cap.ROUND);
        outlinePaint.setStrokeJoin(Paint.Join.ROUND);
        // Width of the reveal band around each stroke centreline in clip mode: max(2·sw,
        // 0.30·charSize), e.g. sw 3 and charSize 40 give 12. Its color never matters because it
        // only feeds getFillPath.
        outlinePaint.setStrokeWidth(Math.max(sw * 2f, charSize * 0.30f));

        strokePath = new Path();
        fillPath = new Path();

        // Reads the whole stroke data file up front. If that fails, the list stays empty and every
        // character takes the fallback whole-text path.
        loadDataLines(ctx);
        cachedBitmap = null;
    }

    /**
     * Applies one color to the six stroke and text paints; fillPaint and outlinePaint keep their
     * defaults. The RGB channels are also kept as 0–1 fractions, e.g. 0xFF8040 gives 1.0, about
     * 0.502 and about 0.251.
     */
    public void setColor(int color) {
        strokePaint.setColor(color);
        shadowPaint.setColor(color);
        fillTextPaint.setColor(color);
        textPaint.setColor(color);
        textOutlinePaint.setColor(color);
        outlineTextPaint.setColor(color);
        colorR = ((color >> 16) & 0xFF) / 255f;
        colorG = ((color >> 8) & 0xFF) / 255f;
        colorB = (color & 0xFF) / 255f;
    }

    // ===== 公共 API =====

    public void drawTextSimple(Canvas canvas, String text, float charDuration, float charGap, long elapsedMs) {
        // Same as drawText with maxWidth 0, which turns line wrapping off.
        drawText(canvas, text, charDuration, charGap, elapsedMs, 0);
    }

    // 手写文字逐字渐显：durations 为每个字的时长（缺省 520ms，最少 120ms），字间再加 defaultDur
    // · 和空格跳过，超过 maxWidth 自动换行；有笔顺数据的字按笔画渐显，没有的直接整字绘制
    public void drawWithDurations(Canvas canvas, String text, int[] durations, int defaultDur, long elapsedMs, float maxWidth) {
        // Exceptions from layout or drawing are logged and swallowed, so a failed frame does not
        // propagate out of the caller's draw pass.
        try { drawTimedChars(canvas, text, durations, defaultDur, elapsedMs, maxWidth); }
        catch (Exception e) { Log.e("Handwrite", "drawDurs fail: " + e.getMessage(), e); }
    }

    public void drawText(Canvas canvas, String text, float charDuration, float charGap, long elapsedMs, float maxWidth) {
        try { drawTextByTiming(canvas, text, charDuration, charGap, elapsedMs, maxWidth); }
        catch (Exception e) { Log.e("Handwrite", "draw fail: " + e.getMessage(), e); }
    }

    /**
     * Zero means the data file could not be read or is empty, so no character will animate by
     * strokes.
     */
    public int getDataLineCount() { return dataLines.size(); }

    // ===== 核心渲染 =====

    // 手写文字排版渐显（每个字用自己的笔顺数据）
    private void drawTimedChars(Canvas canvas, String text, int[] durations, int defaultDur, long elapsedMs, float maxWidth) {
        // Walks the text once per frame, keeping a running start time cStart. Each character
        // becomes visible once elapsedMs passes its start. The loop stops at the first character
        // whose start is still ahead or whose animation is not yet near its end.
        if (text == null || text.isEmpty()) return;
        float charW = charSize * 1.15f;
        float startX = 0, startY = 0;
        float x = startX, y = startY;
        long cStart = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Separators take half a character of width and add defaultDur to the timeline, but
            // draw nothing.
            if (ch == '·' || ch == ' ' || ch == '　') { x += charSize * 0.5f; cStart += defaultDur; continue; }
            Glyph glyph = loadGlyph(ch);
            // Characters without stroke data are drawn whole, outline then fill, as soon as the
            // loop reaches them, with no time check. They advance x by 0.8·charSize and the
            // timeline by defaultDur, and the wrap check below does not apply to them.
            if (glyph == null) {
                try {
                    canvas.drawText(String.valueOf(ch), x, y + charSize, outlineTextPaint);
                    canvas.drawText(String.valueOf(ch), x, y + charSize, fillTextPaint);
                } catch (Exception e) { LogUtils.logIgnored(e); }
                x += charSize * 0.8f; cStart += defaultDur;
                continue;
            }
            // Wraps before a glyph that would cross maxWidth: x returns to the left edge and y
            // moves down by 1.15·charSize. A maxWidth of 0 or less disables wrapping.
            if (maxWidth > 0 && x + charSize * 1.1f > maxWidth) { x = startX; y += charW; }
            // The duration is indexed by the character's position in text, separators included.
            // Example: with durations {300} and defaultDur 200, character 0 gets 300 ms and a
            // glyph at index 1 starts at cStart 500. A missing entry gives 520, and values below
            // 120 are raised to 120.
            int dur = (durations != null && i < durations.length) ? Math.max(120, durations[i]) : 520;
            long cEnd = cStart + dur + defaultDur; // 下一个字的起始 cStart
            long since = elapsedMs - cStart;
            if (since < 0) break; // 还没到这个字
            RectF rect = new RectF(x, y, x + charSize, y + charSize);
            // The loop continues only once since reaches dur + 0.6·defaultDur, which is 420 ms in
            // the example above. At elapsedMs 450 the loop moves on, but the next character (since
            // 450 − 500 = −50) then stops it through its own start check.
            boolean early = since >= dur + defaultDur * 0.6f; // 接近末尾就提早开始后一个字
            if (since >= dur) {
                drawGlyph(canvas, String.valueOf(ch), glyph, rect, 1f); // 这个字已完整
            } else {
                // Progress is since/dur, e.g. 150 ms into a 300 ms character gives 0.5.
                drawGlyph(canvas, String.valueOf(ch), glyph, rect, since / (float) dur); // 画到当前进度
                if (since < dur) getPenPosition(glyph, rect, since / (float) dur);
            }
            x += charSize * 1.1f;
            cStart = cEnd;
            if (!early) break; // 后一个字还未开始
        }
    }

    /**
     * Reveals the handwriting font's glyph for text inside rect. The glyph is centred horizontally
     * and vertically, then clipped to a band around the strokes drawn so far, so it appears to be
     * written in stroke order.
     */
    private void drawGlyphWithClip(Canvas canvas, String text, Glyph glyph, RectF rect, float t) {
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // ascent is negative, so this baseline puts the middle of the ascent–descent span on the
        // rect's centre line.
        float baseline = rect.centerY() - (fm.ascent + fm.descent) / 2.0f;
        float drawX = rect.left + (rect.width() - textPaint.measureText(text)) / 2.0f;
        if (t >= 0.99f) { // 笔画画完，整字直接画
            canvas.drawText(text, drawX, baseline, textOutlinePaint);
            canvas.drawText(text, drawX, baseline, textPaint);
            return;
        }
        if (!buildClipPath(glyph, rect, t)) return; // 还没笔，啥都不画，不露整字
        fillPath.reset();
        // Turns the centreline path into the area a stroke of outlinePaint's width would cover, so
        // the clip is a thick band rather than a hairline.
        outlinePaint.getFillPath(strokePath, fillPath);
        // Saving and restoring around the clip keeps later characters from being clipped to this
        // one's band.
        int sc = canvas.save();
        canvas.clipPath(fillPath);
        canvas.drawText(text, drawX, baseline, textOutlinePaint);
        canvas.drawText(text, drawX, baseline, textPaint);
        canvas.restoreToCount(sc);
    }

    // 画到第t处：只把“已画到的笔画段”加进 strokePath（坐标转canvas），供描边做clip。没画到返回false。
    private boolean buildClipPath(Glyph glyph, RectF rect, float progress) {
        // Uses the same box mapping as drawGlyph: data minX lands on rect.left, minY on
        // rect.bottom, and maxY near rect.top through the negative scaleY. The +0.001 keeps a flat
        // glyph from dividing by zero.
        float gw = rect.width(), gh = rect.height(), ox = rect.left;
        float gx0 = glyph.bounds[0][0];
        float offsetX = ox - gx0 * gw / (glyph.bounds[1][0] - gx0 + 0.001f);
        float scaleY = gh / (glyph.bounds[1][1] - glyph.bounds[0][1] + 0.001f) * -1;
        float offsetY = rect.bottom - (glyph.bounds[0][1] * scaleY);
        float scaleX = gw / (glyph.bounds[1][0] - gx0 + 0.001f);
        float totalDur = totalDuration(glyph);
        // Progress is turned into an ink length. With stroke lengths 30 and 70 and progress 0.5,
        // remains is 50, so stroke 0 is whole and stroke 1 shows 20 of its 70 units.
        float remains = totalDur * Math.min(1.0f, progress);
        strokePath.reset();
        boolean any = false;
        for (int si = 0; si < glyph.strokes.length; si++) {
            Stroke s = glyph.strokes[si];
            float start = durationBefore(glyph, si);
            if (start >= remains) break;
            float visWt = Math.min(s.length, remains - start);
            float ratio = s.length <= 0 ? 1 : visWt / s.length;
            int totalPts = s.points.length / 2;
            // The visible length is converted to a point count, not an exact arc position. Stroke
            // 1 above with 8 points gives (int)(8·0.2857) = 2, so points 0 to 2 are added.
            int vis = (int) (totalPts * ratio);
            // Clamps to the last point. For a stroke with no points this gives −1, and the stroke
            // is skipped before its first point is read.
            if (vis > totalPts - 1) vis = totalPts - 1;
            if (vis < 0) continue;
            strokePath.moveTo(offsetX + s.points[0] * scaleX, offsetY + s.points[1] * scaleY);
            for (int j = 1; j <= vis; j++)
                strokePath.lineTo(offsetX + s.points[j * 2] * scaleX, offsetY + s.points[j * 2 + 1] * scaleY);
            any = true;
        }
        return any;
    }

    /**
     * Draws a glyph at a progress from 0 to 1. With a loaded font it delegates to the clip render;
     * otherwise each started stroke is drawn as a polyline up to the point its share of ink length
     * reaches. Progress 0 draws nothing, because the first stroke's start of 0 is not below 0.
     */
    private void drawGlyph(Canvas canvas, String text, Glyph glyph, RectF rect, float progress) {
        if (typeface != null) { drawGlyphWithClip(canvas, text, glyph, rect, progress); return; }
        float gw = rect.width(), gh = rect.height(), ox = rect.left;
        float gx0 = glyph.bounds[0][0];
        // 本地最小 x 对齐到字框左边 → offsetX = rect.left - gx0 * scaleX
        float offsetX = ox - gx0 * gw / (glyph.bounds[1][0] - gx0 + 0.001f);
        // Y 轴翻转：本地最小 y 对齐到字框底部
        float scaleY = gh / (glyph.bounds[1][1] - glyph.bounds[0][1] + 0.001f) * -1;
        float offsetY = rect.bottom - (glyph.bounds[0][1] * scaleY);
        // X 轴按笔迹宽度缩放到字框宽
        float scaleX = gw / (glyph.bounds[1][0] - gx0 + 0.001f);

        float totalDur = totalDuration(glyph);
        float curDur = totalDur * Math.min(1.0f, progress);

        for (int si = 0; si < glyph.strokes.length; si++) {
            Stroke s = glyph.strokes[si];
            float start = durationBefore(glyph, si);
            // Strokes are consumed in file order, so a later stroke starts only after all earlier
            // ones are complete.
            if (start >= curDur) break;
            float visWt = Math.min(s.length, curDur - start);
            float ratio = s.length <= 0 ? 1 : visWt / s.length;
            int totalPts = s.points.length / 2;
            int vis = (int) (totalPts * ratio);
            int endIdx = Math.min(totalPts - 1, vis);
            drawStrokes(canvas, s.points, 0, endIdx, offsetX, offsetY, scaleX, scaleY, strokePaint);
        }
    }

    /**
     * Draws pts[from..to] as one open polyline mapped into canvas space. Indices are clamped to
     * the array, and a range that ends before it starts draws nothing.
     */
    private void drawStrokes(Canvas canvas, float[] pts, int from, int to,
                             float ox, float oy, float sx, float sy, Paint paint) {
        int total = pts.length / 2;
        if (from < 0) from = 0;
        if (to > total - 1) to = total - 1;
        if (to < from || total <= 0) return;

        Path path = new Path();
        path.moveTo(ox + pts[from * 2] * sx, oy + pts[from * 2 + 1] * sy);
        for (int i = from + 1; i <= to; i++) {
            path.lineTo(ox + pts[i * 2] * sx, oy + pts[i * 2 + 1] * sy);
        }
        canvas.drawPath(path, paint);
    }

    /**
     * Finds where the pen is at the given progress and returns {x, y, angle} in canvas space, the
     * angle in radians along the current segment with Y flipped. Example: lengths 30 and 70 at
     * progress 0.5 give curDur 50, so stroke 1 is chosen with targetLen 20 and the point 20 units
     * along its polyline is interpolated.
     */
    private float[] getPenPosition(Glyph glyph, RectF rect, float progress) {
        float gw = rect.width(), gh = rect.height(), ox = rect.left;
        float gx0 = glyph.bounds[0][0];
        // 本地最小 x 对齐到字框左边 → offsetX = rect.left - gx0 * scaleX
        float offsetX = ox - gx0 * gw / (glyph.bounds[1][0] - gx0 + 0.001f);
        // Y 轴翻转：本地最小 y 对齐到字框底部
        float scaleY = gh / (glyph.bounds[1][1] - glyph.bounds[0][1] + 0.001f) * -1;
        float offsetY = rect.bottom - (glyph.bounds[0][1] * scaleY);
        // X 轴按笔迹宽度缩放到字框宽
        float scaleX = gw / (glyph.bounds[1][0] - gx0 + 0.001f);

        float totalDur = totalDuration(glyph);
        float curDur = totalDur * Math.min(1.0f, progress);

        float startDur = 0;
        for (int si = 0; si < glyph.strokes.length; si++) {
            Stroke s = glyph.strokes[si];
            float endDur = startDur + s.length;
            // The first stroke whose cumulative end reaches curDur holds the pen; at progress 0
            // that is stroke 0 at its first point.
            if (endDur >= curDur) {
                float t = Math.max(0, Math.min(1, (curDur - startDur) / (s.length + 0.0001f)));
                float targetLen = s.length * t;
                float accLen = 0, px = 0, py = 0, dx = 0, dy = 0;
                int totalPts = s.points.length / 2;
                for (int j = 1; j < totalPts; j++) {
                    dx = s.points[j * 2] - s.points[(j - 1) * 2];
                    dy = s.points[j * 2 + 1] - s.points[(j - 1) * 2 + 1];
                    float segLen = (float) Math.sqrt(dx * dx + dy * dy);
                    float nextLen = accLen + segLen;
                    // The last segment is taken even if targetLen was not reached, which covers
                    // float rounding at the stroke's end.
                    if (nextLen >= targetLen || j == totalPts - 1) {
                        float segT = Math.max(0, Math.min(1, segLen > 0 ? (targetLen - accLen) / segLen : 0));
                        px = s.points[(j - 1) * 2] + dx * segT;
                        py = s.points[(j - 1) * 2 + 1] + dy * segT;
                        break;
                    }
                    accLen = nextLen;
                }
                float penX = offsetX + px * scaleX;
                float penY = offsetY + py * scaleY;
                float dirAngle = (float) Math.atan2(-dy, dx); // Y 轴翻转，故取 -dy
                return new float[]{penX, penY, dirAngle};
            }
            startDur = endDur;
        }
        // Reached only when no stroke ends at or after curDur, e.g. for a glyph with no strokes.
        // The pen then sits at the rect centre pointing along +x.
        return new float[]{rect.left + rect.width() * 0.5f, rect.top + rect.height() * 0.5f, 0};
    }

    // ===== 字形渐进渲染 =====

    // 每个字固定时长 charDuration，第 ci 个字在 ci * (charDuration + charGap) 时开始
    private void drawTextByTiming(Canvas canvas, String text, float charDuration, float charGap, long elapsedMs, float maxWidth) {
        // Fixed-timing variant: character ci starts at ci·(charDuration + charGap) ms, counting
        // separators and characters without stroke data too. For example, 400 and 100 put index 2
        // at 1000 ms. The sum is truncated to whole milliseconds before multiplying.
        if (text == null || text.isEmpty()) return;
        float charWidth = charSize * 1.15f;
        float x = 0, y = 0;

        for (int ci = 0; ci < text.length(); ci++) {
            char ch = text.charAt(ci);
            // Separators only advance x; their time slot is still reserved, because start times
            // come from the index ci.
            if (ch == '·' || ch == ' ' || ch == '　') { x += charSize * 0.5f; continue; }
            Glyph glyph = loadGlyph(ch);
            if (glyph == null) {
                try {
                    canvas.drawText(String.valueOf(ch), x, y + charSize, outlineTextPaint);
                    canvas.drawText(String.valueOf(ch), x, y + charSize, fillTextPaint);
                } catch (Exception e) { LogUtils.logIgnored(e); }
                x += charSize * 0.8f;
                continue;
            }

            if (maxWidth > 0 && x + charSize * 1.1f > maxWidth) { x = 0; y += charWidth; }

            long since = elapsedMs - (long) ci * (long) (charDuration + charGap);
            if (since < 0) return;

            RectF rect = new RectF(x, y, x + charSize, y + charSize);
            // Moves on to the next character only after since reaches charDuration + 0.6·charGap,
            // e.g. 460 ms with 400 and 100. The next character's own start check still applies.
            boolean early = since >= charDuration + 0.6f * charGap;

            if (since >= charDuration) {
                // Past its duration the character is drawn complete, with min capping the progress
                // at 1.
                drawGlyph(canvas, String.valueOf(ch), glyph, rect, Math.min(1f, since / charDuration));
            } else {
                float p = since / charDuration;
                drawGlyph(canvas, String.valueOf(ch), glyph, rect, p);
                getPenPosition(glyph, rect, p);
            }
            x += charSize * 1.1f;
            if (!early) return;
        }
    }

    // ===== 数据加载 =====

    private Glyph loadGlyph(char ch) {
        // Looks up a character's strokes in three steps: the cache, then a binary search of the
        // sorted lines by first char, then a JSON parse of the text after the first space. That
        // text must be an array of flat [x0, y0, x1, y1, …] arrays, one per stroke.
        String key = String.valueOf(ch);
        Glyph cached = glyphCache.get(key);
        if (cached != null) return cached;

        // The search and parse run under the dataLines lock; the cache read above is outside it.
        synchronized (dataLines) {
            // 二分查找：数据行按首字符升序排列
            int lo = 0, hi = dataLines.size() - 1, idx = -1;
            while (lo <= hi) {
                int mid = (lo + hi) >>> 1;
                String line = dataLines.get(mid);
                // Null or empty lines are treated as smaller than any character, which moves the
                // search right.
                if (line == null || line.isEmpty()) { lo = mid + 1; continue; }
                char firstCh = line.charAt(0);
                if (firstCh == ch) { idx = mid; break; }
                // Comparison is by UTF-16 code unit, so the file's order must match char ordering
                // for entries to be found.
                if (firstCh < ch) lo = mid + 1;
                else hi = mid - 1;
            }
            if (idx < 0) return null;

            String line = dataLines.get(idx);
            // With no space in the line, sp is −1 and the whole line is passed to the parser.
            int sp = line.indexOf(' ');
            try {
                JSONArray arr = new JSONArray(line.substring(sp + 1));
                Stroke[] strokes = new Stroke[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    JSONArray pa = arr.getJSONArray(i);
                    float[] pts = new float[pa.length()];
                    for (int j = 0; j < pa.length(); j++) {
                        pts[j] = (float) pa.getDouble(j);
                    }
                    strokes[i] = new Stroke(pts);
                }
                Glyph glyph = new Glyph(strokes);
                glyphCache.put(key, glyph);
                return glyph;
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Reads every line of the asset as UTF-8 into dataLines. On any error the stack trace is
     * printed and the lines read so far remain.
     */
    private void loadDataLines(Context ctx) {
        try {
            InputStream is = ctx.getAssets().open("write-data.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) dataLines.add(line);
            reader.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ===== 工具方法 =====

    private static float pathLength(float[] pts, int from, int to) {
        // Sums the Euclidean distances between consecutive points from index from up to to − 1,
        // where to is an exclusive point count. Points (0,0), (3,4), (3,10) give 5 + 6 = 11, and
        // fewer than two points give 0.
        float len = 0;
        for (int i = from + 1; i < to; i++) {
            float dx = pts[i * 2] - pts[(i - 1) * 2];
            float dy = pts[i * 2 + 1] - pts[(i - 1) * 2 + 1];
            len += (float) Math.sqrt(dx * dx + dy * dy);
        }
        return len;
    }

    /**
     * Ink length of all strokes before index, i.e. the offset at which that stroke starts drawing.
     * Lengths 30 and 70 give 0 for stroke 0 and 30 for stroke 1.
     */
    private static float durationBefore(Glyph g, int index) {
        float d = 0;
        for (int i = 0; i < index; i++) d += g.strokes[i].length;
        return d;
    }

    /**
     * Total ink length of the glyph, the value that progress 1.0 maps to.
     */
    private static float totalDuration(Glyph g) {
        float d = 0;
        for (Stroke s : g.strokes) d += s.length;
        return d;
    }

    private Typeface loadTypeface() {
        // 依次尝试 assets 中的手写字体，返回第一个加载成功的
        String[] paths = {"fonts/luoxi.ttf", "fonts/muyao.ttf", "fonts/handwrite-sub.ttf"};
        for (String p : paths) {
            // createFromAsset throws when the asset is missing or unreadable, so the loop moves on
            // to the next candidate. A null result turns clip rendering off for this instance.
            try { return Typeface.createFromAsset(context.getAssets(), p); }
            catch (Exception e) { LogUtils.logIgnored(e); }
        }
        return null;
    }
}
