/*
 * Draws a timed explanation over question text: the owner pushes a playback time through
 * setCurrentTime, and each redraw paints whatever the script has reached by then. With events
 * (v2Mode), write blocks are laid out beside the option or stem TextViews and each started event
 * is rendered by ExplainBlockRenderer, with point marks drawn over them. Without events, ruled
 * lines are drawn in writeArea and segment marks are shown as handwriting or as paths revealed
 * along their length. Targets come from TargetResolver, and their rects are moved into this view
 * by subtracting window locations. setScript and setTargetResolver clear the derived caches.
 */
package cn.pribetra.app.view.explain;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.pribetra.app.R;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.view.explain.model.ExplainEvent;
import cn.pribetra.app.view.explain.model.ExplainMark;
import cn.pribetra.app.view.explain.model.ExplainScript;
import cn.pribetra.app.view.explain.model.ExplainSegment;
import cn.pribetra.app.view.explain.model.Recircle;
import cn.pribetra.app.view.explain.model.WriteBlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.explain.ExplainBlockRenderer;
import app.explain.HandwriteRenderer;
import app.explain.MarkPaths;
import app.explain.ScratchSoundPlayer;
import app.explain.TextHighlightRects;
import app.explain.WriteBlockLayout;

/**
 * AI 讲题白板：按脚本时间轴在题目文字上绘制批注、手写与板书。
 */
public class ExplainWhiteboardView extends View {

    /**
     * The timeline being played; while it is null, onDraw paints at most the guide lines.
     */
    private ExplainScript script;
    /**
     * Playback position in ms, compared with each mark's or event's startMs; only setCurrentTime
     * changes it.
     */
    private long currentTime;
    /**
     * Maps a scope and option index to a TextView; while it is null, markRect, recircleRect,
     * getMarkPath and layoutBlocks all produce nothing.
     */
    private TargetResolver targetResolver;
    private View writeArea;            // 手写区域，null 时不画手写与格线

    // 缓存：mark → 路径、全路径长
    private final Map<ExplainMark, Path> pathCache = new HashMap<>();
    /**
     * Filled only together with pathCache in getMarkPath, so a mark with a cached path always has
     * a length here, which onDraw relies on when it unboxes the value.
     */
    private final Map<ExplainMark, Float> pathLengths = new HashMap<>();

    // 指针绘制日志只打前 8 次
    private int pointerLogCount = 0;
    /** 标记在本视图坐标中的矩形；解析不到或未布局时返回 null。 */
    private RectF markRect(ExplainMark mark) {
        // Needs a laid-out TextView; an empty target uses the whole text view through viewRect,
        // which is already in this view's coordinates and is not clamped.
        if (targetResolver == null || mark == null) return null;
        TextView tv = targetResolver.resolve(mark.scope, mark.optionIndex);
        if (tv == null || tv.getLayout() == null) return null;
        if (mark.target == null || mark.target.isEmpty()) return viewRect(tv);
        RectF r = TextHighlightRects.getTextRect(tv, mark.target);
        if (r == null) return null;
        int[] ia = new int[2]; tv.getLocationInWindow(ia);
        int[] ir = new int[2]; getLocationInWindow(ir);
        // Moves the text-local rect into this view by the difference of window positions, e.g.
        // text view at (40,300) and this view at (0,100) gives an offset of (40,200).
        r.offset(ia[0] - ir[0], ia[1] - ir[1]);
        return clampRect(r);
    }

    /** 把矩形限制在白板宽度内，宽度不超过白板宽的 94%。 */
    private RectF clampRect(RectF r) {
        if (r == null) return null;
        // The rect is changed in place. Example: width 1000 gives tw 996 and maxW 936.24; a rect
        // from 20 to 1050 is cut to 996 by the edge, then to 956.24 by the 94% cap.
        float tw = Math.max(8f, getWidth() - 4f);
        float rw = r.width();
        float maxW = tw * 0.94f;
        if (rw > maxW) rw = maxW;
        if (r.left < 0f) r.left = 0f;
        if (r.right > tw) r.right = tw;
        if (r.right > r.left + rw) r.right = r.left + rw;
        // Keeps at least 2px of width, even when left already lies past the right edge.
        if (r.right < r.left + 2f) r.right = r.left + 2f;
        return r;
    }

    /** 以选项（无选项时用题干）的位置布局板书块。 */
    private void layoutBlocks() {
        if (targetResolver == null || script == null || script.writeBlocks == null) return;
        List<RectF> optRects = new ArrayList<>();
        // Looks at option indices 0–5 and stops at the first one the resolver lacks; if a found
        // option has no layout yet, it returns without laying out, so a later call must try again.
        for (int i = 0; i < 6; i++) {
            TextView tv = targetResolver.resolve("option", i);
            if (tv == null) break;
            if (tv.getLayout() == null) return;
            optRects.add(viewRect(tv));
        }
        // Questions without options fall back to the stem, resolved as "desc" with index -1.
        if (optRects.isEmpty()) {
            TextView desc = targetResolver.resolve("desc", -1);
            if (desc != null && desc.getLayout() != null) optRects.add(viewRect(desc));
        }
        if (optRects.isEmpty()) return;
        {
            android.util.Log.i("AiExplain", "optRects[0] top=" + optRects.get(0).top
                    + " right=" + optRects.get(0).right + " 白板 top=" + getTop()
                    + " left=" + getLeft() + " W=" + getWidth());
        }
        // blockLayout is never null here because both callers create it first.
        blockLayout.layoutBlocks(script.writeBlocks, optRects, getWidth());
    }

    /** 统计不含间隔号、空格与全角空格的字符数。 */
    private static int countVisibleChars(String s) {
        // Example: "A · B" counts 2. The count drives the rows used by write marks and their
        // per-character timing.
        if (s == null || s.isEmpty()) return 0;
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\u00b7' || c == ' ' || c == '\u3000') continue;
            n++;
        }
        return n;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (tracker != null) {
            // tracking is left true, so drawV2Events does not build a new player after this.
            try { tracker.release(); } catch (Exception e) { LogUtils.logIgnored(e); }
            tracker = null;
        }
    }

    /**
     * Created once, on the first v2 draw, under the tracking flag.
     */
    private ScratchSoundPlayer tracker;
    /**
     * Set to null by setScript so the next draw or getContentHeight lays out the blocks again.
     */
    private WriteBlockLayout blockLayout;
    private ExplainBlockRenderer blockRenderer;
    private boolean v2Mode;
    /**
     * Key of the event active on the previous v2 draw; "" when none was active, so re-entering the
     * same event plays again.
     */
    private String lastEventKey = "";
    private boolean tracking = false;

    /** 当前进行中事件的键，行事件细到拍；键变化时播放音效。 */
    private String currentEventKey() {
        if (script == null || script.events == null) return null;
        // Returns a key for the first event whose window [startMs, startMs+durMs) contains
        // currentTime; later overlapping events are ignored.
        for (int ei = 0; ei < script.events.size(); ei++) {
            ExplainEvent ev = script.events.get(ei);
            if (currentTime < ev.startMs || currentTime >= ev.startMs + ev.durMs) continue;
            if ("row".equals(ev.type) && script.writeBlocks != null && ev.blockIndex >= 0 && ev.blockIndex < script.writeBlocks.size()) {
                WriteBlock wb = script.writeBlocks.get(ev.blockIndex);
                if (wb.lines != null && ev.rowIndex >= 0 && ev.rowIndex < wb.lines.size()) {
                    // 每拍时长外加 12ms
                    int beats = wb.lines.get(ev.rowIndex).durs != null ? wb.lines.get(ev.rowIndex).durs.size() : 0;
                    int[] durs = new int[beats];
                    for (int d = 0; d < beats; d++) durs[d] = wb.lines.get(ev.rowIndex).durs.get(d);
                    long rowDurMs = Math.max(1, wb.lines.get(ev.rowIndex).totalMs);
                    // The event's progress is scaled onto the row's own totalMs before the beats
                    // are walked. Example: durs [100,200], totalMs 400, durMs 800, 300ms in:
                    // progress 0.375, elapsed 150, running sums 112 and 324, so event 0 gives
                    // "0-1".
                    float progress = (float) (currentTime - ev.startMs) / Math.max(1, ev.durMs);
                    long elapsed = (long) (progress * rowDurMs);
                    long accumulateBeats = 0;
                    for (int d = 0; d < beats; d++) {
                        accumulateBeats += (long)(durs[d] + 12);
                        if (elapsed < accumulateBeats) return ei + "-" + d;
                    }
                }
            }
            // Non-row events, bad indices, and rows past their last beat all fall through to the
            // whole-event key.
            return "e" + ei;
        }
        return null;
    }

    private void drawV2Events(android.graphics.Canvas c) {
        if (script == null || script.events == null || script.events.isEmpty()) return;
        // Renderer and layout are created lazily, because they need a Context and the script may
        // not be set yet.
        if (blockRenderer == null) blockRenderer = new ExplainBlockRenderer(getContext());
        if (blockLayout == null) blockLayout = new WriteBlockLayout(getContext());

        if (!blockLayout.isReady()) {
            layoutBlocks();
        }
        // Nothing is drawn until the target views have a layout that lets the blocks be placed.
        if (!blockLayout.isReady()) return;

        if (!tracking) {
            tracking = true;
            try { tracker = new ScratchSoundPlayer(); tracker.initTrack(); } catch (Exception e) { LogUtils.logIgnored(e); }
        }

        String evKey = currentEventKey();
        // A sample plays only when the key changes, so each beat or event sounds once as time
        // moves forward; the key's hashCode is what is passed.
        if (evKey != null && !evKey.isEmpty() && !evKey.equals(lastEventKey)) {
            if (tracker != null) tracker.playSample(evKey.hashCode());
        }
        lastEventKey = (evKey != null) ? evKey : "";

        List<WriteBlock> wbs = script.writeBlocks;
        // Events paint in list order, so later ones cover earlier ones; p stops at 1, so finished
        // events stay drawn.
        for (ExplainEvent ev : script.events) {
            long sMs = ev.startMs;
            if ("row".equals(ev.type)) {
                if (wbs != null && ev.blockIndex >= 0 && ev.blockIndex < wbs.size()) {
                    WriteBlock wb = wbs.get(ev.blockIndex);
                    boolean isTableLike = wb != null && ("table".equals(wb.kind) || "timeline".equals(wb.kind));
                    // Rows of plain blocks start from their line's startMs instead of the event's;
                    // table and timeline rows keep the event's start.
                    if (!isTableLike && wb != null && wb.lines != null && ev.rowIndex >= 0 && ev.rowIndex < wb.lines.size()) {
                        sMs = wb.lines.get(ev.rowIndex).startMs;
                    }
                }
            } else if ("annot".equals(ev.type) && script.annots != null && ev.annotIndex >= 0 && ev.annotIndex < script.annots.size()) {
                sMs = script.annots.get(ev.annotIndex).startMs;
            }
            if (currentTime < sMs) continue;
            // Only events that have started reach here, so p runs from 0 up to at most 1.
            float p = Math.min(1f, (float)(currentTime - sMs) / Math.max(1L, ev.durMs));
            if ("title".equals(ev.type)) {
                RectF r = blockLayout.getRect(ev.blockIndex);
                if (r != null && wbs != null && ev.blockIndex < wbs.size()){blockRenderer.drawTitle(c, r, wbs.get(ev.blockIndex), p);}
            } else if ("row".equals(ev.type)) {
                RectF r = blockLayout.getRect(ev.blockIndex);
                if (r != null && wbs != null && ev.blockIndex < wbs.size()) {
                    WriteBlock wb = wbs.get(ev.blockIndex);
                    boolean isTableLike = wb != null && ("table".equals(wb.kind) || "timeline".equals(wb.kind));
                    if (!isTableLike && wb != null && wb.lines != null && ev.rowIndex >= 0 && ev.rowIndex < wb.lines.size()) {
                        long rowStart = wb.lines.get(ev.rowIndex).startMs;
                        // Recomputes progress from the same line start used above; the clamp at 0
                        // guards the case where the line starts later than the event.
                        p = Math.min(1f, (float)(currentTime - rowStart) / Math.max(1L, ev.durMs));
                        if (p < 0f) p = 0f;
                    }
                    // The block kind picks the row renderer: "table" uses drawTokenGrid,
                    // "timeline" uses drawLeadIn, anything else drawWriteLine.
                    if(wb!=null&&"table".equals(wb.kind)){blockRenderer.drawTokenGrid(c,r,wb,ev.rowIndex,p);}
                    else if(wb!=null&&"timeline".equals(wb.kind)){blockRenderer.drawLeadIn(c,r,wb,ev.rowIndex,p);}
                    else blockRenderer.drawWriteLine(c, r, wb, ev.rowIndex, p);
                }
            } else if ("sketch".equals(ev.type)) {
                RectF r = blockLayout.getRect(ev.blockIndex);
                if (r != null && wbs != null && ev.blockIndex < wbs.size()) {blockRenderer.drawSketchBlock(c, r, wbs.get(ev.blockIndex), p);}
            } else if ("annot".equals(ev.type)) {
                if (script.annots != null && ev.annotIndex >= 0 && ev.annotIndex < script.annots.size()) {
                    ExplainMark am = script.annots.get(ev.annotIndex);
                    RectF mr = markRect(am);
                    if (mr != null) {
                        // Annotation progress is measured from the annotation's own startMs but
                        // spread over the event's duration.
                        float ap = Math.min(1f, (float)(currentTime - am.startMs) / Math.max(1L, ev.durMs));
                        if (ap < 0f) ap = 0f;
                        blockRenderer.drawMark(c, am, ap, mr);
                    }
                }
            } else if ("recircle".equals(ev.type)) {
                if (script.recircled != null && ev.recircleIndex >= 0 && ev.recircleIndex < script.recircled.size()) {
                    Recircle rc = script.recircled.get(ev.recircleIndex);
                    // Rings go around the whole option view picked by the first A–E letter in the
                    // target.
                    RectF cellRect = recircleRect(rc);
                    if (cellRect != null) blockRenderer.drawCheckRings(c, cellRect, ev.startMs, p);
                }
            }
        }
    }

    private void drawPointers(android.graphics.Canvas c) {
        // Point marks show only within their time window and vanish after it. The path is rebuilt
        // every frame, not cached.
        if (script == null||script.segments == null) return;
        float density = getResources().getDisplayMetrics().density;
        for (ExplainSegment seg : script.segments) {
            if (seg.marks == null) continue;
            for (ExplainMark mark : seg.marks) {
                if (mark.type != ExplainMark.Type.POINT) continue;
                long elapsed = currentTime - mark.startMs;
                if (elapsed < 0) continue;
                // 未给时长时按 600ms
                long dur = mark.durationMs > 0 ? mark.durationMs : 600L;
                if (elapsed > dur) continue;
                RectF mr = markRect(mark);
                if (mr == null) continue;
                android.graphics.Path p = MarkPaths.buildPath(mark, mr, density);
                if (p.isEmpty()) continue;
                android.graphics.Paint pt = createMarkPaint(mark);
                // 起始至少画出 5%
                float progress = Math.min(1f, Math.max(0.05f, (float) elapsed / (float) dur));
                android.graphics.PathMeasure pmSeg = new android.graphics.PathMeasure(p, false);
                android.graphics.Path pSeg = new android.graphics.Path();
                pmSeg.getSegment(0f, pmSeg.getLength() * progress, pSeg, true);
                c.drawPath(pSeg, pt);
                // Logs only the first 8 pointer draws made by this view.
                if (pointerLogCount < 8) {
                    pointerLogCount++;
                    android.util.Log.i("AiExplain", "pointer draw now=" + currentTime + " start=" + mark.startMs + " scope=" + mark.scope + " target=" + mark.target + " rect=" + (int) mr.left + "," + (int) mr.top + "," + (int) mr.right + "," + (int) mr.bottom);
                }
            }
        }
    }

    /**
     * Sizes in dp, multiplied by density where used; ROW_DY_DP is shared by the guide lines and
     * write-mark rows so handwriting sits on the lines.
     */
    private static final float SLOT_X_DP = 14f;
    private static final float ROW_Y0_DP = 24f;
    private static final float ROW_DY_DP = 29f;
    private static final float WRITE_TEXT_DP = 16.5f;
    private static final float WRITE_STROKE_DP = 1.6f;
    /**
     * First asset loadTypeface tries.
     */
    private static final String HW_FONT = "fonts/luoxi.ttf";

    /**
     * Loaded once and kept; only the fallback text path in drawWriteMark uses it.
     */
    private Typeface typeface;
    /**
     * Built on first use with sizes scaled by the density at that moment.
     */
    private HandwriteRenderer handwriteRenderer;
    public ExplainWhiteboardView(Context ctx, AttributeSet attrs) { super(ctx, attrs); }

    /** 按标记的笔宽与颜色生成描边画笔。 */
    private Paint createMarkPaint(ExplainMark mark) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        float density = getResources().getDisplayMetrics().density;
        // Stroke width is in dp with at least 1px, e.g. strokeWidth 2 at density 3 gives 6px. A
        // new Paint is made on every call.
        p.setStrokeWidth(Math.max(1f, mark.strokeWidth * density));
        p.setColor(ExplainMark.ink(mark.color));
        return p;
    }

    /** 按 scope 与选项序号取目标文字视图。 */
    public interface TargetResolver {
        /**
         * In this view, scopes are "option" with index 0–5, "desc" with -1, or a mark's own scope
         * and optionIndex.
         */
        TextView resolve(String scope, int optIdx);
    }

    public void setScript(ExplainScript script) {
        this.script = script;
        // 有 events 走 v2 路径，否则按分段标记绘制
        this.v2Mode = (script != null && script.hasEvents());
        this.blockLayout=null;
        android.util.Log.i("AiExplain", "setScript v2Mode=" + v2Mode + " events=" + (script != null && script.events != null ? script.events.size() : 0) + " blocks=" + (script != null && script.writeBlocks != null ? script.writeBlocks.size() : 0));
        lastEventKey = "";
        pathCache.clear(); pathLengths.clear();
        objectCache.clear();
        invalidate();
    }

    public void setTargetResolver(TargetResolver r) {
        // Cached paths depend on where resolved views sit, so they are dropped; blockLayout is
        // left as it is, and no redraw is requested.
        this.targetResolver = r; pathCache.clear(); pathLengths.clear(); objectCache.clear();
    }

    /** 更新写域。null = 不画。 */
    public void setWriteArea(View v) {
        this.writeArea = v;
        objectCache.clear();
    }

    /**
     * Each call requests a redraw, so the caller drives the animation by calling this per frame.
     */
    public void setCurrentTime(long ms) { this.currentTime = ms; invalidate(); }

    /** 为 true 时暂停绘制。 */
    public static volatile boolean suspended = false;
    private final Map<ExplainMark, List<Object>> objectCache = new HashMap<>();

    /** 板书块最低处（px）；未能布局时返回 0。 */
    public int getContentHeight() {
        // Lays the blocks out on demand, so it can be called before the first draw; it returns 0
        // while targets have no layout.
        if (script == null || script.writeBlocks == null) return 0;
        if (blockLayout == null)blockLayout = new WriteBlockLayout(getContext());
        if (!blockLayout.isReady()) {
            if (blockRenderer == null) {blockRenderer = new ExplainBlockRenderer(getContext());}
            layoutBlocks();
        }
        if (!blockLayout.isReady()) return 0;
        float maxBottom = 0f;
        for (int i = 0; i < script.writeBlocks.size(); i++) {
            RectF r = blockLayout.getRect(i);
            if (r != null && r.bottom > maxBottom) maxBottom = r.bottom;
        }
        // Example: block bottoms 420.4 and 812.6 give 813.
        return Math.round(maxBottom);
    }

    /** 在手写区域内画横格线。 */
    private void drawGuideLines(Canvas c) {
        // writeArea's left and top are used directly as coordinates in this view.
        if (writeArea == null) return;
        float aH = writeArea.getHeight();
        float aW = writeArea.getWidth();
        if (aH <= 0 || aW <= 0) return;
        float md0 = getResources().getDisplayMetrics().density;
        // Lines are inset 14dp on the left and 10dp on the right; nothing is drawn if less than
        // 8dp of width remains.
        float x0 = Math.max(0f, writeArea.getLeft()) + 14f * md0;
        float y0 = Math.max(0f, writeArea.getTop());
        float x1 = Math.max(0f, writeArea.getLeft()) + aW - 10f * md0;
        if (x1 - x0 < 8f * md0) return;
        android.graphics.Paint ln = new android.graphics.Paint();
        ln.setColor(ContextCompat.getColor(getContext(), R.color.color_hairline));
        ln.setStrokeWidth(Math.max(1f, md0));
        float dy = ROW_DY_DP * md0;
        // The first line lies one text size below the first row top, matching where drawWriteMark
        // puts text. Example, density 2 and top 0: y 81, then every 58px until the area's bottom.
        float y = y0 + ROW_Y0_DP * md0 + WRITE_TEXT_DP * md0;
        while (y < y0 + aH) {
            c.drawLine(x0, y, x1, y, ln);
            y += dy;
        }
    }

    /** 此前的手写标记在手写区域中共占几行。 */
    private float countPrecedingUnits(ExplainMark mark) {
        // Rows taken by WRITE marks that start strictly earlier; marks with the same startMs share
        // a row.
        if (script == null || script.segments == null || writeArea == null) return 0f;
        float md0 = getResources().getDisplayMetrics().density;
        // Example, density 2 and width 400: boxW 352, unitW 36.3, about 9.7 units per row, so 15
        // visible characters take ceil(1.55) = 2 rows.
        float boxW = Math.max(60f * md0, Math.max(0f, writeArea.getWidth()) - 24f * md0);
        float unitW = WRITE_TEXT_DP * md0 * 1.1f;
        float unitsPerRow = (unitW > 0)?Math.max(1f, boxW / unitW):8f;
        float units = 0f;
        for (ExplainSegment seg : script.segments) {
            if (seg.marks == null) continue;
            for (ExplainMark sm : seg.marks) {
                if (sm == mark || sm.type != ExplainMark.Type.WRITE) continue;
                if (sm.target == null) continue;
                if (sm.startMs >= mark.startMs) continue;
                // Every earlier non-null target takes at least one row, even one with no visible
                // characters.
                units += Math.ceil(Math.max(1, countVisibleChars(sm.target)) / unitsPerRow);
            }
        }
        return units;
    }

    /** 在手写区域按时间逐笔写出标记文字；失败时退回普通文字绘制。 */
    private void drawWriteMark(Canvas canvas, ExplainMark mark, long elapsed) {
        if (mark.target == null || mark.target.isEmpty() || writeArea == null) return;
        float md0 = getResources().getDisplayMetrics().density;
        float areaLeft = Math.max(0f, writeArea.getLeft());
        float areaTop  = Math.max(0f, writeArea.getTop());
        float areaW    = Math.max(0f, writeArea.getWidth());
        float x = areaLeft + SLOT_X_DP * md0;
        // Each mark starts below the rows used by earlier marks, at the same pitch as the guide
        // lines.
        float ry = areaTop + ROW_Y0_DP * md0 + countPrecedingUnits(mark) * ROW_DY_DP * md0;
        int charCount = countVisibleChars(mark.target);
        // 每字时长限制在 250–700ms，无可见字时按 520ms
        long perCharMs = charCount > 0 ? Math.max(250L, Math.min(700L, mark.durationMs / charCount)) : 520;
        // Saved before the renderer runs, so the catch can undo a save or translate left open by a
        // failed draw.
        int saveCount = canvas.getSaveCount();
        try {
            if (handwriteRenderer == null) {
                handwriteRenderer = new HandwriteRenderer(getContext(),
                                                          WRITE_TEXT_DP * md0, WRITE_STROKE_DP * md0);
            }
            canvas.save();
            canvas.translate(x, ry);
            handwriteRenderer.setColor(ExplainMark.ink(mark.color));
            float maxWidth = Math.max(60f * md0, areaW - SLOT_X_DP * md0 - 10f * md0);
            handwriteRenderer.drawText(canvas, mark.target, perCharMs, 70f,
                                       elapsed, maxWidth);
            // Restored on success so the translate does not shift later drawing.
            canvas.restore();
        } catch (Exception e) {
            android.util.Log.e("Handwrite", "renderer draw fail", e);
            // The fallback draws the whole text at once, with no animation, on the baseline one
            // text size below the row top.
            canvas.restoreToCount(saveCount);
            try {
                android.graphics.Paint tp = new android.graphics.Paint(Paint.ANTI_ALIAS_FLAG);
                tp.setTextSize(WRITE_TEXT_DP * md0); tp.setTypeface(loadTypeface());
                tp.setColor(ExplainMark.ink(mark.color));
                canvas.drawText(mark.target, x, ry + WRITE_TEXT_DP * md0, tp);
            } catch (Exception e2) { LogUtils.logIgnored(e2); }
        }
    }

    /** 依次尝试 assets 中的手写字体，都失败则用默认字体。 */
    private Typeface loadTypeface() {
        // Tries the names in order and keeps the first that loads, with Typeface.DEFAULT if none
        // do; the result is cached.
        if (typeface == null) {
            String[] tries = {HW_FONT, "fonts/muyao.ttf", "fonts/handwrite-sub.ttf"};
            for (String font : tries) {
                try { typeface = Typeface.createFromAsset(getContext().getAssets(), font);
                } catch (Exception e) { LogUtils.logIgnored(e); }
                if (typeface != null) break;
            }
            if (typeface == null) typeface = Typeface.DEFAULT;
        }
        return typeface;
    }

    /** 取 target 中第一个 A–E 字母对应选项的矩形。 */
    private RectF recircleRect(Recircle rc) {
        if (rc == null || rc.target == null || targetResolver == null) return null;
        int optIdx = -1;
        for (int i = 0; i < rc.target.length(); i++) {
            char ch = rc.target.charAt(i);
            // Only uppercase A–E count, e.g. "答案 C" gives index 2; lowercase letters and F onward
            // are skipped.
            if (ch >= 'A' && ch <= 'E') {
                optIdx = ch - 'A';
                break;
            }
        }
        if (optIdx < 0) return null;
        TextView tv = targetResolver.resolve("option", optIdx);
        if (tv == null || tv.getLayout() == null) return null;
        return viewRect(tv);
    }

    /** 标记的路径（带缓存），同时记录路径全长。 */
    private Path getMarkPath(ExplainMark mark) {
        // A path is built once per mark and reused until a cache clear, even if the target views
        // move.
        Path cached = pathCache.get(mark);
        if (cached != null) return cached;
        if (targetResolver == null) return null;
        TextView tv = targetResolver.resolve(mark.scope, mark.optionIndex);
        if (tv == null) return null;
        // Unlike markRect, this does not check the layout, treat an empty target apart, or clamp
        // the rect.
        RectF r = TextHighlightRects.getTextRect(tv, mark.target);
        if (r == null) return null;
        int[] ia = new int[2]; tv.getLocationInWindow(ia);
        int[] ir = new int[2]; getLocationInWindow(ir);
        r.offset(ia[0] - ir[0], ia[1] - ir[1]);
        Path path = MarkPaths.buildPath(mark, r, getResources().getDisplayMetrics().density);
        if (path.isEmpty()) return null;
        pathCache.put(mark, path);
        // Full length is stored with the path so onDraw can reveal a fraction of it.
        pathLengths.put(mark, new PathMeasure(path, false).getLength());
        return path;
    }

    private RectF viewRect(TextView tv) {
        int[] ia = new int[2]; tv.getLocationInWindow(ia);
        int[] ir = new int[2]; getLocationInWindow(ir);
        float md0 = getResources().getDisplayMetrics().density;
        CharSequence txt = tv.getText();
        // measureText measures the whole string on one line; the width is at least 16dp, e.g.
        // 120px text at density 2 gives 120.
        float textW = (txt != null) ? tv.getPaint().measureText(txt.toString()) : 0f;
        return new RectF(ia[0] - ir[0], ia[1] - ir[1],
                ia[0] - ir[0] + Math.max(textW, 16f * md0),
                ia[1] - ir[1] + tv.getHeight());
    }
    /**
     * 有事件时走 v2 路径，否则按分段标记逐笔绘制。
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The static flag skips drawing for every instance.
        if (suspended) return;
        // Guide lines are drawn before the null-script check, so they show even when no script is
        // set.
        if (!v2Mode) drawGuideLines(canvas);
        if (script == null) return;
        if (v2Mode) {
            drawV2Events(canvas);
            // Pointers are drawn last so they sit above the blocks; they exist only in v2 mode.
            drawPointers(canvas);      // 指针标记
            return;
        }
        if (script.segments == null) return;
        for (ExplainSegment seg : script.segments) {
            if (seg.marks == null) continue;
            for (ExplainMark mark : seg.marks) {
                // Marks draw once started and stay drawn afterwards. In this path point marks
                // persist like any other mark.
                long elapsed = currentTime - mark.startMs;
                if (elapsed < 0) continue;

                if (mark.type == ExplainMark.Type.WRITE) {
                    drawWriteMark(canvas, mark, elapsed);
                    continue;
                }

                Path path = getMarkPath(mark);
                if (path == null) continue;
                Paint paint = createMarkPaint(mark);
                // Cannot be null here, since getMarkPath stores a length with every path it
                // returns.
                float fullLen = pathLengths.get(mark);
                if (fullLen <= 0) continue;

                if (mark.durationMs > 0 && elapsed < mark.durationMs) {
                    android.graphics.PathMeasure pm = new android.graphics.PathMeasure(path, false);
                    Path seg2 = new Path();
                    // Example: a 300px path with a 1000ms duration at 250ms draws 75px. A zero
                    // duration, or time past the end, draws the whole path.
                    float stopDistance = fullLen * ((float) elapsed / mark.durationMs);
                    pm.getSegment(0f, stopDistance, seg2, true);
                    canvas.drawPath(seg2, paint);
                } else {
                    canvas.drawPath(path, paint);
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // When the height is not exact, this view takes the tallest measured height among visible
        // siblings, using their last measured values.
        int sp = 0;
        int sz = android.view.View.MeasureSpec.getSize(heightMeasureSpec);
        int mode = android.view.View.MeasureSpec.getMode(heightMeasureSpec);
        if (mode != android.view.View.MeasureSpec.EXACTLY && getParent() instanceof android.view.ViewGroup) {
            android.view.ViewGroup p = (android.view.ViewGroup) getParent();
            for (int i = 0; i < p.getChildCount(); i++) {
                android.view.View sib = p.getChildAt(i);
                if (sib == this) continue;
                if (sib.getVisibility() == android.view.View.GONE) continue;
                sp = Math.max(sp, sib.getMeasuredHeight());
            }
            // If every sibling still measures 0, the spec's own size is kept.
            if (sp > 0) sz = sp;
        }
        // Width always comes straight from the spec.
        setMeasuredDimension(android.view.View.MeasureSpec.getSize(widthMeasureSpec), sz);
    }
}
