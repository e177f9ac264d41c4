/*
 * Reads the system font scale, lets LayoutGuard decide whether it counts as large font and turn a
 * base column count into the effective one, and applies that count to a GridView.
 * configuredGridColumns is separate: it pulls a base column count from the page's block config and
 * returns 0 when there is none, so the caller can fall back to its own default. Nothing is cached,
 * so every call reads the current configuration again.
 */
package cn.pribetra.app.container;

import android.content.Context;

import cn.pribetra.app.container.layout.LayoutGuard;

/**
 * 显示与版式的自适应入口。
 * 字号档判定与列数计算交 {@link LayoutGuard}；本类只负责读系统字号→传入 guard→落到 GridView 列数施加。
 */
public final class AdaptiveLayout {

    private AdaptiveLayout() {}

    /** 大字号档阈值(系统字号缩放比)。 */
    public static final float LARGE_FONT_THRESHOLD = 1.15F;

    /**
     * 读系统字号实时判大字号模式(不缓存)。
     * context 为 null 或读取异常时返 false。
     */
    public static boolean isLargeFont(Context context) {
        if (context == null) return false;
        try {
            // The large-font decision is left to LayoutGuard on the raw scale, where 1.0 is the
            // default system size; any failure reading resources lands in the catch and counts as
            // normal size.
            float scale = context.getResources().getConfiguration().fontScale;
            return LayoutGuard.isLargeFont(scale);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * 对 GridView 施加基档列数经 guard 换算后的生效列数；列数未变则不重设。
     * view==null 静默返回。
     */
    public static void applyGridColumns(Context context, android.widget.GridView view, int baseColumns) {
        if (view == null) return;
        int cols = gridColumns(context, baseColumns);
        // Comparing first skips the setter when the grid already shows the computed count, so
        // repeated calls with an unchanged font scale do not re-set the grid.
        if (view.getNumColumns() != cols) view.setNumColumns(cols);
    }

    /**
     * 读页面块配置里第一个大于 0 的 gridColumns。
     * 取不到(无块/无配置/异常)返 0。
     */
    public static int configuredGridColumns(Context context, String pageKey) {
        try {
            java.util.List<cn.pribetra.app.container.PageRenderParser.Block> blocks =
                    RenderConfigProvider.pageBlocks(context, pageKey);
            if (blocks == null) return 0;
            for (cn.pribetra.app.container.PageRenderParser.Block b : blocks) {
                // The first block with a positive value wins and null blocks or values of 0 or
                // below are skipped; for blocks with gridColumns 0, 3, 4 the result is 3.
                if (b != null && b.gridColumns > 0) return b.gridColumns;
            }
        } catch (Throwable ignored) { /* 缓存/解析异常不破渲染，返 0 = 无配置 */ }
        return 0;
    }

    /**
     * 基档列数 + 是否大字号 → guard 给出的生效列数。
     */
    public static int gridColumns(Context context, int baseColumns) {
        // A null context makes isLargeFont false, so the guard then gets the normal-size case for
        // baseColumns.
        return LayoutGuard.gridColumns(baseColumns, isLargeFont(context));
    }
}
