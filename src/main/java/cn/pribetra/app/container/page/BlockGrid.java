/*
 * Lays items out as rows of equal-width cells inside a vertical LinearLayout. fill feeds
 * LayoutGuard.plan the container's content width in dp, the font scale, the item count, the column
 * hint and the container type, and gets back a column count and a collapse decision. When the
 * caller opts in and the plan collapses, only the plan's visible items are drawn, followed by a
 * "more" cell whose click reruns fill uncollapsed on the same container. fillStandard instead
 * builds every cell and hands them all to TypeGridRows with a fixed column count.
 */
package cn.pribetra.app.container.page;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.container.LayoutPackaging;
import cn.pribetra.app.container.PageRenderParser;
import cn.pribetra.app.container.TypeGridRows;
import cn.pribetra.app.container.layout.LayoutGuard;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 壳内宫格铺法：按 {@link LayoutGuard#plan} 给出的列数与折叠结果铺格，
 * 折叠时末位放「展开更多」格，点击后原地铺回全量。
 */
public final class BlockGrid {

    /** 单格铺装回调。 */
    public interface CellFactory {
        /** 铺第 index 项，返回格视图；返回 null 则跳过。 */
        View cell(Context ctx, int index, String[] item);
    }

    private BlockGrid() {
    }

    /** 格 lp（均分宽 + 自适应高）。 */
    private static LinearLayout.LayoutParams cellParams() {
        // A width of zero with weight 1 gives every cell and every filler an equal share of the
        // row.
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    }

    /** 块 packaging.layout.collapse 是否要求收敛。 */
    public static boolean collapseOptIn(PageRenderParser.Block b) {
        // A missing block, packaging, layout object or collapse key means no collapse, and so does
        // any exception.
        try {
            if (b == null || b.packaging == null) return false;
            JSONObject lay = b.packaging.optJSONObject("layout");
            return lay != null && lay.optBoolean("collapse", false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * 块格列数：块级 gridColumns → 页级 → 默认 3。
     */
    public static int columnsOf(PageRenderParser.Block b, LayoutPackaging.Layout lay) {
        // Values of zero or less count as unset. A block value of 0 with a page value of 4 gives
        // 4, and both at 0 give 3.
        int cols = b != null ? b.gridColumns : 0;
        if (cols <= 0 && lay != null) cols = lay.gridColumns;
        return cols > 0 ? cols : 3;
    }

    /**
     * 铺格：{@code items} 按 plan 列数排行；collapse 且 plan 要求折叠时只铺可见项，
     * 末位放「展开更多」格。先清空容器，返回铺出的项数。
     */
    public static int fill(Context ctx, LinearLayout row, List<String[]> items,
                           int gridColumns, String containerType, boolean collapse,
                           String moreLabel, CellFactory factory) {
        return fill(ctx, row, items, gridColumns, containerType, collapse, moreLabel,
                factory, false);
    }

    /**
     * @param honorBuilderCols true 且 gridColumns &gt; 0 时，列数强制取配置的 gridColumns，
     *                         不用 plan 算出的列数
     */
    public static int fill(Context ctx, LinearLayout row, List<String[]> items,
                           int gridColumns, String containerType, boolean collapse,
                           String moreLabel, CellFactory factory, boolean honorBuilderCols) {
        // When a required argument is null, this returns 0 without touching the container.
        // Otherwise the container is cleared first, even when the list is empty.
        if (ctx == null || row == null || factory == null) return 0;
        row.removeAllViews();
        if (items == null || items.isEmpty()) return 0;
        LayoutGuard.Plan p = planFor(ctx, row, items.size(), gridColumns, containerType);
        boolean folded = collapse && p.collapsed;
        // For example, 10 items with a collapsed plan that shows 5 lay out items 0 to 4 and then
        // the more cell. Without the caller's opt-in, all 10 items are shown.
        int shown = folded ? Math.min(p.visibleItems, items.size()) : items.size();
        // Keeps at least one column, so the modulo below never divides by zero.
        int cols = Math.max(1, p.columns);
        // Only the column count is overridden here; the collapse decision and the visible count
        // still come from the plan.
        if (honorBuilderCols && gridColumns > 0) {
            cols = gridColumns;  // 配置的列数优先
            android.util.Log.i("BlockGrid", "列数强制按配置=" + gridColumns + "（护栏原算 " + p.columns + "）");
        }
        int total = shown + (folded ? 1 : 0);
        LinearLayout cur = null;
        int filled = 0;
        for (int i = 0; i < shown; i++) {
            // filled cycles through 0 to cols-1, and a new row starts each time it comes back to
            // 0. With 3 columns, items 0, 3 and 6 each open a row.
            if (filled == 0) cur = newRow(ctx, row);
            View cell = factory.cell(ctx, i, items.get(i));
            if (cell != null) {
                cell.setLayoutParams(cellParams());
                cur.addView(cell);
            }
            // The slot advances even when the factory returned null. That row then holds one fewer
            // view, but later items keep their index-based positions.
            filled = (filled + 1) % cols;
        }
        if (folded) {
            // The more cell joins the last row if that row has room; otherwise it opens a new row.
            if (filled == 0) cur = newRow(ctx, row);
            View more = moreCell(ctx, row, items, gridColumns, containerType, moreLabel, factory);
            more.setLayoutParams(cellParams());
            cur.addView(more);
            filled = (filled + 1) % cols;
        }
        // For example, 3 columns and 7 visible items leave filled at 1, so two zero-height fillers
        // complete the last row.
        if (cur != null && filled != 0) {
            for (int i = filled; i < cols; i++) {  // 末行空位补占位，保持格宽一致
                View filler = new View(ctx);
                filler.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 1f));
                cur.addView(filler);
            }
        }
        // total includes the more cell, so 7 cells in 3 columns give 3 rows, with 1 cell in the
        // last row.
        int rows = (int) Math.ceil((double) total / cols);
        android.util.Log.i("BlockGrid", "宫格铺法 块数=" + items.size() + " 列=" + cols
                + " 行=" + rows + " 可见=" + shown
                + " 折叠=" + folded + " 末行=" + ((total % cols == 0) ? cols : (total % cols))
                + " 末项对齐=" + "start");
        // The count includes items whose factory returned null, but it never includes the more
        // cell.
        return shown;
    }

    /**
     * 标准铺法：按固定列数交给 {@link TypeGridRows#fill} 排行，无折叠。
     *
     * @param rowMarginDp 行上边距 dp；为 16 时沿用 TypeGridRows 的行距
     */
    public static int fillStandard(Context ctx, LinearLayout parent, List<String[]> items,
                                   int columns, int rowMarginDp, CellFactory factory) {
        if (ctx == null || parent == null || factory == null) return 0;
        parent.removeAllViews();
        if (items == null || items.isEmpty()) return 0;
        // Here null cells are dropped before layout, so later cells move up to fill the gap,
        // unlike in fill.
        int cols = Math.max(1, columns);
        java.util.List<View> cells = new java.util.ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            View cell = factory.cell(ctx, i, items.get(i));
            if (cell != null) cells.add(cell);
        }
        TypeGridRows.fill(ctx, parent, cells, cols);
        int mTarget = dp(ctx, rowMarginDp);
        // The comparison is in pixels after rounding, so only a margin that rounds to the same
        // pixel value as 16dp keeps the default spacing.
        if (mTarget != dp(ctx, 16)) {  // 非默认行距时改写第二行起的上边距
            // The loop starts at the second child because the first row keeps its own margin. Only
            // children with LinearLayout params are changed.
            for (int i = 1; i < parent.getChildCount(); i++) {
                View r = parent.getChildAt(i);
                ViewGroup.LayoutParams lp = r.getLayoutParams();
                if (lp instanceof LinearLayout.LayoutParams) {
                    ((LinearLayout.LayoutParams) lp).topMargin = mTarget;
                    r.setLayoutParams(lp);
                }
            }
        }
        android.util.Log.i("BlockGrid", "宫格铺法(基准) 块数=" + items.size() + " 列=" + cols
                + " 行=" + ((cells.size() + cols - 1) / cols) + " 行上边距=" + rowMarginDp + "dp");
        return cells.size();
    }

    private static int dp(Context ctx, int d) {
        // The value is rounded to the nearest pixel. For example, density 2.75 with 16dp gives
        // 44.5, which is stored as 44.
        return (int) (ctx.getResources().getDisplayMetrics().density * d + 0.5f);
    }

    /** 「展开更多」格：点击后不折叠地原地重铺全量。 */
    private static View moreCell(Context ctx, final LinearLayout row, final List<String[]> items,
                                 final int gridColumns, final String containerType,
                                 final String moreLabel, final CellFactory factory) {
        TextView t = new TextView(ctx);
        t.setText(moreLabel);
        t.setGravity(Gravity.CENTER);
        int pl = dp(ctx, 4);
        int pv = dp(ctx, 12);
        t.setPadding(pl, pv, pl, pv);
        t.setTextColor(ctx.getResources().getColor(R.color.color_brand));
        t.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilds with collapse turned off. removeAllViews drops this more cell as well,
                // the plan is run again, and every item is laid out. The configured column count
                // is not forced in this call.
                fill(ctx, row, items, gridColumns, containerType, false, moreLabel, factory);
            }
        });
        return t;
    }

    private static LinearLayout newRow(Context ctx, LinearLayout parent) {
        LinearLayout r = new LinearLayout(ctx);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        parent.addView(r);
        return r;
    }

    /** plan 入参：槽宽 = 容器实测内容宽（无则屏宽兜底）。 */
    private static LayoutGuard.Plan planFor(Context ctx, LinearLayout parent, int n,
                                            int gridColumns, String containerType) {
        float fontScale = 1f;
        try {
            fontScale = ctx.getResources().getConfiguration().fontScale;
        } catch (Throwable ignored) {
        }
        // Only the type, count, width, column hint and font scale vary between calls; the
        // remaining arguments are the same every time.
        LayoutGuard.BlockInput in = new LayoutGuard.BlockInput(
                containerType, n, contentWidthDp(ctx, parent), gridColumns, fontScale,
                "day", true, "", null, false, 0f);
        return LayoutGuard.plan(in);
    }

    /**
     * 容器内容宽（dp）：取容器宽度（未布局时用屏宽）换算为 dp，减去两侧各 16dp 边距。
     */
    private static int contentWidthDp(Context ctx, LinearLayout parent) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        float density = dm.density;
        int w = parent.getWidth();
        // For example, 1080px at density 3 is 360dp, and taking off 32dp of margin leaves 328dp.
        // The result never goes below 0.
        if (w <= 0) w = dm.widthPixels;  // 未布局：屏宽兜底
        int dp = (int) (w / (density > 0f ? density : 1f));
        return Math.max(0, dp - 16 * 2);
    }

}
