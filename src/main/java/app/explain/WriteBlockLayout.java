/*
 * Computes screen rectangles for handwritten explanation blocks placed around a set of obstacle
 * rectangles. layoutBlocks fills rects with one entry per input block, in input order, where a
 * null block leaves a null entry; getRect then reads these by index, and isReady reports whether a
 * layout pass has finished. Qualifying blocks go into a right-hand column beside the obstacles
 * when every one of them fits there, and the rest stack full-width below. Sizes come from
 * character metrics scaled by screen density, and placeRect nudges each rectangle downward until
 * it clears the rectangles already placed.
 */
package app.explain;

import android.content.Context;
import android.graphics.RectF;

import cn.pribetra.app.view.explain.model.WriteBlock;
import cn.pribetra.app.view.explain.model.WriteLine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WriteBlockLayout {


    private final Context context;
    private final float density;
    private final float labelWidth;
    private final float charSize;
    private final float lineSpacing;
    private final float sketchHeight;
    private final List<RectF> rects = new ArrayList<>();
    private boolean ready;

    public WriteBlockLayout(Context context) {
        this.context = context;
        this.density = context.getResources().getDisplayMetrics().density;
        // Character size, line spacing and sketch height are fixed dp values converted to pixels.
        this.charSize = 16.5f * density;
        this.lineSpacing = 12.5f * density;
        this.sketchHeight = 176f * density;
        // Room reserved beside a right-column block for an 18 dp margin plus about three
        // characters.
        this.labelWidth = 18f * density + charSize * 3.2f;
    }

    public RectF getRect(int index) {
        if (index < 0 || index >= rects.size()) {
            return null;
        }
        return rects.get(index);
    }

    public boolean isReady() {
        return ready;
    }

    public void layoutBlocks(List<WriteBlock> blocks, List<RectF> obstacleRects, float availWidth) {
        rects.clear();
        // Cleared before work starts, so a reader sees not-ready while a pass is running.
        ready = false;
        if (blocks == null || blocks.isEmpty()) {
            ready = true;
            return;
        }
        // Reduces all obstacles to their combined right edge, bottom and top; null entries are
        // skipped, and with no obstacles the top falls back to 0.
        float obstacleRight = 0f;
        float obstacleBottom = 0f;
        float obstacleTop = Float.MAX_VALUE;
        if (obstacleRects != null) {
            for (RectF rect : obstacleRects) {
                if (rect == null) {
                    continue;
                }
                if (rect.right > obstacleRight) {
                    obstacleRight = rect.right;
                }
                if (rect.bottom > obstacleBottom) {
                    obstacleBottom = rect.bottom;
                }
                if (rect.top < obstacleTop) {
                    obstacleTop = rect.top;
                }
            }
        }
        float startTop = obstacleTop == Float.MAX_VALUE ? 0f : obstacleTop;
        int count = blocks.size();
        RectF[] result = new RectF[count];
        boolean[] placed = new boolean[blocks.size()];
        List<RectF> occupied = new ArrayList<>();
        float imageW = availWidth - 8f * density;
        // The right column starts 8 dp past the obstacles but no further than 150 dp from the
        // usable edge; for example, at density 2, with width 1000 and obstacles ending at 500,
        // imageW is 984 and the column starts at min(516, 684) = 516.
        float rightCol = Math.min(obstacleRight + 8f * density, Math.max(8f * density, imageW - 150f * density));
        float rightAvailW = imageW - rightCol - labelWidth;
        // The column is used only when more than 100 dp remains after the label; in the example
        // above, 984 - 516 - 141.6 leaves 326.4 px, which exceeds 200 px.
        boolean useRight = rightAvailW > 100f * density;
        if (useRight) {
            for (int i = 0; i < blocks.size(); i++) {
                WriteBlock block = blocks.get(i);
                if (block == null || !isRightBlock(block)) {
                    continue;
                }
                float needW = blockWidth(block);
                if (needW <= rightAvailW) {
                    continue;
                }
                // All or nothing: if any right block is too wide, none go right, and they drop
                // into the lower flow instead.
                useRight = false;
                break;
            }
        }
        // Right blocks stack from 2 dp above the obstacles' top, 6 dp apart.
        float rightCursor = startTop - 2f * density;
        if (useRight) {
            for (int i = 0; i < blocks.size(); i++) {
                WriteBlock block = blocks.get(i);
                if (block == null || !isRightBlock(block)) {
                    continue;
                }
                float w = blockWidth(block) + labelWidth;
                float h = blockHeight(block);
                RectF rect = placeRect(w, h, rightCol, rightCursor, occupied);
                result[i] = rect;
                placed[i] = true;
                rightCursor = rect.bottom + 6f * density;
            }
        }
        // The lower flow starts 12 dp below the obstacles, or 10 dp below the right column when
        // that ends lower.
        float bottomTop = useRight ? Math.max(obstacleBottom + 12f * density, rightCursor + 10f * density) : obstacleBottom + 12f * density;
        float lowerCursor = bottomTop;
        // First pass: every remaining block that is neither placed nor bottom-type, full width at
        // x = 8 dp, 16 dp apart.
        for (int i = 0; i < blocks.size(); i++) {
            WriteBlock block = blocks.get(i);
            if (block == null || isBottomBlock(block) || placed[i]) {
                continue;
            }
            float w = imageW - 8f * density;
            float h = blockHeight(block);
            RectF rect = placeRect(w, h, 8f * density, lowerCursor, occupied);
            result[i] = rect;
            lowerCursor = rect.bottom + 16f * density;
        }
        // Second pass: bottom-type blocks, which include sketches, always come last, below
        // everything else.
        for (int i = 0; i < blocks.size(); i++) {
            WriteBlock block = blocks.get(i);
            if (block == null || !isBottomBlock(block)) {
                continue;
            }
            float w = imageW - 8f * density;
            float h = blockHeight(block);
            RectF rect = placeRect(w, h, 8f * density, lowerCursor, occupied);
            result[i] = rect;
            lowerCursor = rect.bottom + 16f * density;
        }
        for (int i = 0; i < count; i++) {
            rects.add(result[i]);
        }
        ready = true;
    }

    private float blockHeight(WriteBlock block) {
        if (block == null) {
            return 24f * density;
        }
        if (block.sketch) {
            // A sketch block's height is three text rows plus the sketch area and 16 dp of
            // padding.
            float rowH = charSize + lineSpacing;
            return 6f * density + rowH * 3f + 6f * density + sketchHeight + 4f * density;
        }
        int lines = block.lines == null ? 0 : block.lines.size();
        if (lines <= 0) {
            return 24f * density;
        }
        int n = lines;
        float lineH = charSize + lineSpacing;
        float textH = n * lineH;
        // Text height is lines times row height minus 6 dp, at least 24 dp; for example, at
        // density 1, two lines give 2 × 29 - 6 = 52.
        return Math.max(24f * density, textH - 6f * density);
    }

    private float blockWidth(WriteBlock block) {
        int maxCols = 0;
        if (block.lines != null) {
            for (WriteLine l : block.lines) {
                if (l.txt == null) {
                    continue;
                }
                int cols = 0;
                // Middle dots, ASCII spaces and ideographic spaces take no column, so only visible
                // characters widen the block.
                for (int i = 0; i < l.txt.length(); i++) {
                    char c = l.txt.charAt(i);
                    if (c == '·' || c == ' ' || c == '　') {
                        continue;
                    }
                    cols++;
                }
                if (cols > maxCols) {
                    maxCols = cols;
                }
            }
        }
        // At least two columns, each 1.1 characters wide, plus 4 dp; for example, at density 1 the
        // line "ab c" counts 3 columns, giving 3 × 18.15 + 4 = 58.45.
        maxCols = Math.max(2, maxCols);
        float cw = charSize * 1.1f;
        return maxCols * cw + 4f * density;
    }

    /**
     * Only rectangles already placed in this pass are checked; obstacles are avoided only through
     * the starting cursors chosen by layoutBlocks.
     */
    private RectF placeRect(float w, float h, float x, float y, List<RectF> occupied) {
        float gap = 2f * density;
        float stepY = 6f * density;
        float top = y;
        for (int attempt = 0; attempt < 60; attempt++) {
            RectF candidate = new RectF(x, top, x + w, top + h);
            boolean conflict = false;
            Iterator<RectF> iterator = occupied.iterator();
            while (iterator.hasNext()) {
                RectF o = iterator.next();
                // Edges are shrunk by the 2 dp gap, so overlaps thinner than that are allowed.
                if (candidate.left < o.right - gap && o.left < candidate.right - gap && candidate.top < o.bottom - gap && o.top < candidate.bottom - gap) {
                    conflict = true;
                    break;
                }
            }
            if (!conflict) {
                occupied.add(candidate);
                return candidate;
            }
            top += stepY;
        }
        // After 60 failed steps of 6 dp (360 dp), the rectangle is placed without checking.
        RectF fallback = new RectF(x, top, x + w, top + h);
        occupied.add(fallback);
        return fallback;
    }

    private static boolean isBottomBlock(WriteBlock block) {
        if (block == null) {
            return false;
        }
        // A block is bottom-type when it is a sketch or explicitly laid out at the bottom.
        return block.sketch || "bottom".equals(block.layout);
    }

    private static boolean isRightBlock(WriteBlock block) {
        return matchesLayout(block, "right");
    }

    private static boolean matchesLayout(WriteBlock block, String targetLayout) {
        if (block == null) {
            return false;
        }
        String explicit = block.layout;
        // An explicit layout value takes precedence over sketch status and title.
        if (explicit != null) {
            return targetLayout.equals(explicit);
        }
        if (block.sketch) {
            return "bottom".equals(targetLayout);
        }

        String title = block.title;

        if ("bottom".equals(targetLayout)) {
            return false;
        }

        if ("right".equals(targetLayout)) {
            // Without an explicit layout, only blocks with one of these two titles go to the right
            // column.
            return "口诀".equals(title) || "解析".equals(title);
        }

        if ("below".equals(targetLayout)) {
            return !"口诀".equals(title) && !"解析".equals(title);
        }

        return false;
    }
}
