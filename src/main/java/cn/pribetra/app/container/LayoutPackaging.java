package cn.pribetra.app.container;

import android.content.Context;

import org.json.JSONObject;

/**
 * 布局包化：一组布局旋钮（边距 / 块间距 / 圆角 / 图标·按钮圆度 / 图标列数）的生效值解析。
 *
 * <p>默认值随包写在代码里；解析时按「默认 → 随包配置 {@link RenderConfigProvider#packagingObject} 的
 * {@code layout} → 页面传入对象中的 {@code layout}」依次覆盖。读取配置出错时按默认处理，不抛异常。
 *
 * <p><b>字段</b>：
 * <ul>
 *   <li>{@code page_padding}  外边距 dp；钳 0..48；默认 16；</li>
 *   <li>{@code block_gap}     块间距 dp；钳 0..32；默认 8；</li>
 *   <li>{@code card_radius}   卡片圆角 dp；钳 0..28；默认 12；</li>
 *   <li>{@code chip_radius}   图标方块 + 按钮圆度 dp；钳 0..28；默认 14；</li>
 *   <li>{@code grid_columns}  图标区列数；钳 1..4；默认 3。</li>
 * </ul>
 */
public final class LayoutPackaging {

    // ---- 随包默认值 ----
    private static final int DEF_PAGE_PADDING = 16; // dp
    private static final int DEF_BLOCK_GAP = 8;     // dp
    private static final int DEF_CARD_RADIUS = 12;  // dp
    private static final int DEF_CHIP_RADIUS = 14;  // dp
    private static final int DEF_GRID_COLUMNS = 3;

    private LayoutPackaging() {
    }

    /** 解析出的生效布局（全字段已钳到安全区间，并记下是否显式给出）。 */
    public static final class Layout {
        /** 外边距 dp。 */
        public final int pagePaddingDp;
        /** 块间距 dp。 */
        public final int blockGapDp;
        /** 卡片圆角 dp。 */
        public final int cardRadiusDp;
        /** 图标方块 + 按钮圆度 dp。 */
        public final int chipRadiusDp;
        /** 图标区列数。 */
        public final int gridColumns;
        /** 页面或随包配置任一层给了非空 {@code grid_columns} 时为 true。 */
        public final boolean gridColumnsExplicit;
        /** 页面或随包配置任一层给了非空 {@code block_gap} 时为 true。 */
        public final boolean blockGapExplicit;

        Layout(int pagePaddingDp, int blockGapDp, int cardRadiusDp, int chipRadiusDp, int gridColumns, boolean gridColumnsExplicit, boolean blockGapExplicit) {
            this.pagePaddingDp = pagePaddingDp;
            this.blockGapDp = blockGapDp;
            this.cardRadiusDp = cardRadiusDp;
            this.chipRadiusDp = chipRadiusDp;
            this.gridColumns = gridColumns;
            this.gridColumnsExplicit = gridColumnsExplicit;
            this.blockGapExplicit = blockGapExplicit;
        }
    }

    /** 纯默认值；列数/块间距为非显式。 */
    public static Layout defaults() {
        return new Layout(DEF_PAGE_PADDING, DEF_BLOCK_GAP, DEF_CARD_RADIUS, DEF_CHIP_RADIUS, DEF_GRID_COLUMNS, false, false);
    }

    private static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    private static boolean has(JSONObject json, String key) {
        // org.json's isNull is also true for an absent key. A present but unparseable value such
        // as "" therefore still counts as given.
        return json != null && key != null && !json.isNull(key);
    }

    private static int intOf(JSONObject json, String key, int fallback) {
        if (json == null || key == null || json.isNull(key)) {
            return fallback;
        }
        Object raw = json.opt(key);
        if (raw instanceof Number) {
            // Fractional numbers are truncated, so 12.9 becomes 12.
            return ((Number) raw).intValue();
        }
        try {
            // Numeric strings are accepted after trimming, so " 20 " gives 20. Non-numeric text
            // falls through to the next layer's value, not to zero.
            return Integer.parseInt(String.valueOf(raw).trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * 解析生效布局：纯默认 → 叠加随包配置的 layout → 叠加页面 layout 的覆盖。
     * 任一步取不到即按默认；任一字段越界即钳到安全区间。
     *
     * @param context 读随包配置用的上下文
     * @param layout  页面携带的对象，其中 {@code layout} 子对象为布局覆盖（可空 → 只用随包配置/默认）
     */
    public static Layout of(Context context, JSONObject layout) {
        JSONObject cfg = null;
        try {
            // Any config failure leaves cfg null, so only page values and defaults apply.
            cfg = RenderConfigProvider.packagingObject(context, "layout");
        } catch (Throwable ignored) {
            // 配置侧异常时按默认处理
        }
        JSONObject page = layout == null ? null : layout.optJSONObject("layout");
        // 显式意图取「页面 ∪ 随包」：任一层给了非空值即为显式。
        boolean explicit = has(page, "grid_columns") || has(cfg, "grid_columns");
        boolean blockExplicit = has(page, "block_gap") || has(cfg, "block_gap");
        return new Layout(
                clamp(intOf(page, "page_padding", intOf(cfg, "page_padding", DEF_PAGE_PADDING)), 0, 48),
                clamp(intOf(page, "block_gap", intOf(cfg, "block_gap", DEF_BLOCK_GAP)), 0, 32),
                clamp(intOf(page, "card_radius", intOf(cfg, "card_radius", DEF_CARD_RADIUS)), 0, 28),
                clamp(intOf(page, "chip_radius", intOf(cfg, "chip_radius", DEF_CHIP_RADIUS)), 0, 28),
                clamp(intOf(page, "grid_columns", intOf(cfg, "grid_columns", DEF_GRID_COLUMNS)), 1, 4),
                explicit,
                blockExplicit
        );
    }
}
