/*
 * Turns one section's input into a fixed layout plan, then into an ordered slot map or a JSON
 * string. plan() resolves family and variant through LayoutVariants and caps the item count at
 * COLLAPSE_AFTER. When nothing is left it returns an invisible empty plan; otherwise it picks
 * columns, per-item widths, an image box height and a ContentDegrade decision that freezes the
 * item height. Plan holds the result immutably, and slots()/slotsJson() flatten it, reading spec
 * null-tolerantly because empty plans carry no spec. The only state is constants, so every method
 * is static and gives the same output for the same input.
 */
package cn.pribetra.app.container.layout;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 布局守卫器。
 * 输入一个 section 的数据（条目数 + 可用宽度 + 字号），输出可直接套用的 block 布局计划：
 * <ul>
 *   <li>列数：可配置列数的版式在大字号时降一列，但不低于 {@link #MIN_COLUMNS}</li>
 *   <li>尾排奇数项对齐固定为常量 {@value #LAST_ODD_ITEM}</li>
 *   <li>折叠：超过 {@link #COLLAPSE_AFTER} 条时只展示前 N 条并生成更多入口</li>
 *   <li>稳定尺寸：item 高度由 {@link ContentDegrade} 的决策冻结</li>
 * </ul>
 * page_padding/block_gap/block_padding 固定为 16。
 *
 * <p>纯 Java、无 Android 依赖。
 */
public final class LayoutGuard {

    /**
     * BlockInput turns a null theme into THEME_DAY, so a plan always carries a non-null theme
     * string.
     */
    public static final String THEME_DAY = "day";
    public static final String THEME_NIGHT = "night";

    /** 折叠阈值：条目数超过此值时只展示前 12 条并生成更多入口。 */
    public static final int COLLAPSE_AFTER = 12;
    /** 尾排奇数项对齐方式（固定）。 */
    public static final String LAST_ODD_ITEM = "start";
    /** 大字号判定阈值：fontScale ≥ 1.15 视作大字号。 */
    public static final float LARGE_FONT_THRESHOLD = 1.15f;
    /** 最小列数（大字号降列不低于此值）。 */
    public static final int MIN_COLUMNS = 2;
    /** block_gap 默认 16。 */
    public static final int BLOCK_GAP_DP = 16;
    /** block_padding 默认 16。 */
    public static final int BLOCK_PADDING_DP = 16;
    /**
     * Besides going into the slots, this value becomes every Plan's lastRowStartXDp, so the last
     * row starts at the page padding.
     */
    public static final int PAGE_PADDING_DP = 16;

    /** 各家族前导标识的预留宽度（dp）。 */
    private static final int LEADING_GRID_DP = 42;
    private static final int LEADING_TREE_DP = 16;
    private static final int LEADING_TASK_DP = 24;
    private static final int LEADING_MEMBER_DP = 40;

    /**
     * Not instantiable; everything is reached through static methods.
     */
    private LayoutGuard() {}

    /**
     * 单 section（一个容器块）输入。
     *
     * @property containerType  容器类型，用于解析家族
     * @property itemCount      条目数（未折叠前）
     * @property blockWidthDp   section 可用宽度
     * @property configuredColumns 配置列数（≤0 用版式默认）
     * @property fontScale      字号倍率（≤0 视作 1.0）
     * @property theme          day | night（null 视作 day）
     * @property degradeEnabled 内容降级开关
     * @property title          样本标题（null 视作空串）
     * @property subtitle       可空
     * @property hasImage       是否带图
     * @property imageDeclaredAspect 声明宽高比，用于冻结图片高度
     */
    public static final class BlockInput {
        public final String containerType;
        public final int itemCount;
        public final int blockWidthDp;
        public final int configuredColumns;
        public final float fontScale;
        public final String theme;
        public final boolean degradeEnabled;
        public final String title;
        public final String subtitle;
        public final boolean hasImage;
        public final float imageDeclaredAspect;

        public BlockInput(
                String containerType,
                int itemCount,
                int blockWidthDp,
                int configuredColumns,
                float fontScale,
                String theme,
                boolean degradeEnabled,
                String title,
                String subtitle,
                boolean hasImage,
                float imageDeclaredAspect
        ) {
            this.containerType = containerType;
            this.itemCount = itemCount;
            this.blockWidthDp = blockWidthDp;
            this.configuredColumns = configuredColumns;
            // Zero or negative scales become 1.0, so isLargeFont sees such input as normal size
            // and no column is dropped.
            this.fontScale = fontScale <= 0f ? 1f : fontScale;
            this.theme = theme == null ? THEME_DAY : theme;
            this.degradeEnabled = degradeEnabled;
            // Title is made non-null for ContentDegrade, but subtitle is passed on as given and
            // may stay null.
            this.title = title == null ? "" : title;
            this.subtitle = subtitle;
            this.hasImage = hasImage;
            this.imageDeclaredAspect = imageDeclaredAspect;
        }
    }

    /**
     * 单 block 布局计划（含内容 slots）。
     */
    public static final class Plan {
        /**
         * Empty-block plans keep the resolved family, but their variant is "none" and their spec
         * is null.
         */
        public final String family;
        /** 非画布族为 true（按条目排版）。 */
        public final boolean itemized;
        public final String variant;
        public final LayoutVariants.Spec spec;
        /** 实际列数（自适应 + 降级）。 */
        public final int columns;
        /** 实际渲染行数（自适应列数后）。 */
        public final int rows;
        /** 每 item 固定预留宽度（dp）。 */
        public final int itemWidthDp;
        /** item 内容宽度 = 预留宽度 − 两侧水平 padding（dp）。 */
        public final int itemContentWidthDp;
        /** 图片格冻结高度（dp）；无图 0。 */
        public final int imageBoxHeightDp;
        /** 内容降级决策（标题行数 / 副标题可见性等）。 */
        public final ContentDegrade.Decision decision;
        /** item 冻结高度（dp），取自降级决策。 */
        public final int itemBoxHeightDp;
        /** block 是否可见（空块不占位）。 */
        public final boolean blockVisible;
        /** 是否为空态（无条目）。 */
        public final boolean emptyState;
        /** 是否触发折叠（条目数 > COLLAPSE_AFTER）。 */
        public final boolean collapsed;
        /** 可见项数（= min(itemCount, COLLAPSE_AFTER)；画布族为 1）。 */
        public final int visibleItems;
        /** 是否需要"查看更多"入口（>COLLAPSE_AFTER）。 */
        public final boolean moreEntry;
        /**
         * Number of items in the last rendered row, computed as visibleItems minus the items in
         * full rows; for example, 7 items in 3 columns gives 7 − 2×3 = 1.
         */
        public final int lastRowCount;
        /**
         * True whenever the last row is partly filled, not only for odd counts: 6 items in 4
         * columns leaves 2 in the last row and still sets this.
         */
        public final boolean lastRowOdd;
        /** 固定 "start"。 */
        public final String lastOddItem;
        /** 尾排起点 X（dp），固定为页面 padding。 */
        public final int lastRowStartXDp;
        /** 尾排不满且多于一列时为 true。 */
        public final boolean lastOddItemApplied;

        /**
         * Package-private; in this class only plan() builds a Plan. itemized and the three
         * last-row fields are derived here instead of being passed in.
         */
        Plan(
                String family,
                String variant,
                LayoutVariants.Spec spec,
                int columns,
                int rows,
                int itemWidthDp,
                int itemContentWidthDp,
                int imageBoxHeightDp,
                ContentDegrade.Decision decision,
                int itemBoxHeightDp,
                boolean blockVisible,
                boolean emptyState,
                boolean collapsed,
                int visibleItems,
                boolean moreEntry,
                int lastRowCount,
                boolean lastRowOdd
        ) {
            this.family = family;
            this.itemized = !"canvas".equals(family);
            this.variant = variant;
            this.spec = spec;
            this.columns = columns;
            this.rows = rows;
            this.itemWidthDp = itemWidthDp;
            this.itemContentWidthDp = itemContentWidthDp;
            this.imageBoxHeightDp = imageBoxHeightDp;
            this.decision = decision;
            this.itemBoxHeightDp = itemBoxHeightDp;
            this.blockVisible = blockVisible;
            this.emptyState = emptyState;
            this.collapsed = collapsed;
            this.visibleItems = visibleItems;
            this.moreEntry = moreEntry;
            this.lastRowCount = lastRowCount;
            this.lastRowOdd = lastRowOdd;
            this.lastOddItem = LAST_ODD_ITEM;
            this.lastRowStartXDp = PAGE_PADDING_DP;
            // With one column a partly filled row cannot happen, so this also needs the
            // multi-column check to be true.
            this.lastOddItemApplied = lastRowOdd && columns > 1;
        }

        /** block 内容高（dp）= rows × itemBoxHeightDp + (rows − 1) × itemGapDp。 */
        public int blockContentHeightDp() {
            // Empty-block plans have spec null and rows 0, so they report no height instead of
            // failing on spec.itemGapDp.
            if (!blockVisible || rows <= 0 || spec == null) {
                return 0;
            }
            int gap = spec.itemGapDp;
            // Example: 3 rows of 80 dp with an 8 dp gap give 80×3 + 8×2 = 256; gaps only sit
            // between rows.
            return itemBoxHeightDp * rows + gap * (rows - 1);
        }

        public String describe() {
            // Invisible blocks print visible=0 even though visibleItems is already 0 for them;
            // decision.describe() is called without a null check.
            return family + "/" + variant
                    + " cols=" + columns
                    + " rows=" + rows
                    + " itemW=" + itemWidthDp + "(txt=" + itemContentWidthDp + ")"
                    + " imgH=" + imageBoxHeightDp
                    + " itemH=" + itemBoxHeightDp
                    + " visible=" + (blockVisible ? visibleItems : 0)
                    + " collapsed=" + collapsed
                    + " more=" + moreEntry
                    + " lastOdd=" + lastRowOdd + "@" + lastOddItem
                    + " | " + decision.describe();
        }

        /** 填充比 = 内容高 / item 冻结高。 */
        public float fillRatio() {
            // Guards against dividing by zero for empty plans, whose frozen height is 0. Example:
            // content 60 dp in an 80 dp box gives 0.75.
            if (itemBoxHeightDp <= 0) return 0f;
            return (float) decision.contentHeightDp / (float) itemBoxHeightDp;
        }
    }

    /**
     * 计算单一 section 的布局计划。纯函数，确定。
     *
     * <ol>
     *   <li>解析 family + variant</li>
     *   <li>判定是否折叠：itemCount > {@link #COLLAPSE_AFTER} → 只保留 COLLAPSE_AFTER 条 + 查看更多入口</li>
     *   <li>空块 → 不可见 + 空态</li>
     *   <li>列数：可配置时取配置并按大字号降列，否则取版式默认</li>
     *   <li>每 item 固定预留宽度 = (可用宽 − gap×(cols−1)) / cols</li>
     *   <li>内容测量：{@link ContentDegrade} 冻结 item 高度</li>
     *   <li>画布族归一为单格；计算尾排项数</li>
     * </ol>
     */
    public static Plan plan(BlockInput inputIn) {
        // A null input becomes a zero-item default, so it always ends in the empty-block branch
        // below.
        BlockInput input = inputIn != null
                ? inputIn
                : new BlockInput(null, 0, 0, 0, 1f, THEME_DAY, true, "", null, false, 0f);
        String family = LayoutVariants.familyOf(input.containerType);
        // The variant comes from the raw count, not the collapsed one, so 20 items choose the
        // variant for 20 even though only 12 are laid out.
        String variant = LayoutVariants.variantOf(input.itemCount);

        boolean moreEntry = input.itemCount > COLLAPSE_AFTER;
        boolean collapsed = moreEntry;
        // Zero or negative counts give 0; for example, 15 items give 12 with the more entry, and 5
        // give 5.
        int effectiveCount = input.itemCount <= 0 ? 0 : (collapsed ? COLLAPSE_AFTER : input.itemCount);

        // 空块：不占位 + 空态
        if (effectiveCount == 0) {
            // Even an empty block gets a decision, built from a null budget, so the Plan's
            // decision field is filled here as well.
            ContentDegrade.Decision decision = ContentDegrade.resolve(null, input.degradeEnabled);
            return new Plan(
                    family, "none", null,
                    /* columns */ 0, /* rows */ 0,
                    /* itemWidthDp */ 0, /* itemContentWidthDp */ 0,
                    /* imageBoxHeightDp */ 0,
                    decision, /* itemBoxHeightDp */ 0,
                    /* blockVisible */ false,
                    /* emptyState */ true,
                    /* collapsed */ false, /* visibleItems */ 0,
                    /* moreEntry */ false, /* lastRowCount */ 0,
                    /* lastRowOdd */ false
            );
        }

        // Falls back to the list family's spec for the same variant when the family has no spec of
        // its own.
        LayoutVariants.Spec spec = LayoutVariants.spec(family, variant);
        if (spec == null) {
            spec = LayoutVariants.spec("list", variant);
        }

        // 列数：可配置时取配置（≤0 用默认）并按大字号降列，否则取版式默认
        int columns = spec.columnsFromConfig
                ? gridColumns(input.configuredColumns <= 0 ? spec.defaultColumns : input.configuredColumns,
                        isLargeFont(input.fontScale))
                : spec.defaultColumns;
        // A configured or default column count of 0 or less passes through gridColumns unchanged,
        // so it is raised to one column here so that the division for rows and widths never hits
        // zero.
        if (columns <= 0) {
            columns = 1;
        }

        // Example: 360 dp with 2 columns and an 8 dp gap gives (360 − 8) / 2 = 176. A negative
        // block width is clamped to 0 first.
        int itemWidthDp = perItemWidth(Math.max(0, input.blockWidthDp), columns, spec.itemGapDp);
        // Horizontal padding is taken off both sides; 176 dp with 12 dp padding leaves 152 dp for
        // text and image, floored at 0.
        int itemContentWidthDp = Math.max(0, itemWidthDp - spec.itemPaddingHDp * 2);

        int imageBoxHeightDp = 0;
        if (input.hasImage) {
            // A spec whose ratio is "none" still gets a 16:9 box when the item carries an image,
            // so an image always has a frozen height.
            String ratio = "none".equals(spec.imageRatio) ? "16:9" : spec.imageRatio;
            imageBoxHeightDp = cn.pribetra.app.container.layout.ImagePlaceholder.boxHeight(
                    ratio, input.imageDeclaredAspect, itemContentWidthDp);
        }

        // The content budget is the text width, twice the vertical padding, the family's leading
        // width and the image height. ContentDegrade turns these into the line count and the box
        // height.
        ContentDegrade.Input budget = new ContentDegrade.Input(
                input.title,
                input.subtitle,
                itemContentWidthDp,
                spec.titleMaxLines,
                spec.itemMinHeightDp,
                spec.itemPaddingVDp * 2,
                leadingOf(family),
                imageBoxHeightDp,
                spec.subtitlePolicy,
                input.fontScale
        );
        ContentDegrade.Decision decision = ContentDegrade.resolve(budget, input.degradeEnabled);

        // The item height comes from the decision, not from the spec minimum, so every item in the
        // block shares one degraded height.
        int itemBoxHeightDp = decision.boxHeightDp;

        // 画布族：行列归一为 1
        int rows;
        int visibleItems = effectiveCount;
        // Canvas blocks are drawn as one cell whatever the count, but itemWidthDp above was
        // already computed with the spec's column count.
        if ("canvas".equals(family)) {
            columns = 1;
            rows = 1;
            visibleItems = 1;
        } else {
            // Example: 12 items in 5 columns take ceil(12 / 5) = 3 rows.
            rows = (int) Math.ceil(effectiveCount / (double) columns);
        }

        // For canvas this gives 1 − 0 = 1, which equals columns, so a canvas block is never marked
        // as having a partial last row.
        int lastRowNominal = visibleItems - (rows - 1) * columns;
        boolean lastRowOdd = lastRowNominal > 0 && lastRowNominal < columns;

        return new Plan(
                family,
                variant,
                spec,
                columns,
                rows,
                itemWidthDp,
                itemContentWidthDp,
                imageBoxHeightDp,
                decision,
                itemBoxHeightDp,
                /* blockVisible */ true,
                /* emptyState */ false,
                collapsed,
                visibleItems,
                moreEntry,
                lastRowNominal,
                lastRowOdd
        );
    }

    public static boolean isLargeFont(float fontScale) {
        // The boundary is inclusive: 1.15 counts as large, 1.14 does not.
        return fontScale >= LARGE_FONT_THRESHOLD;
    }

    /**
     * 自适应列数：≤ {@link #MIN_COLUMNS} 原样返回；大字号时减一列，但不低于 {@link #MIN_COLUMNS}。
     */
    public static int gridColumns(int configured, boolean largeFont) {
        // Counts at or below the minimum, including 0 and negatives, come back as given; plan()
        // raises a non-positive count to 1 afterwards.
        if (configured <= MIN_COLUMNS) {
            return configured;
        }
        if (!largeFont) {
            return configured;
        }
        int reduced = configured - 1;
        // One column is dropped at most: 4 becomes 3, and 3 becomes 2, held up by the MIN_COLUMNS
        // floor.
        return Math.max(MIN_COLUMNS, reduced);
    }

    /** 单项预留宽度（dp）：(总宽 − 列间距×(列−1)) / 列。非正则返 0；列数非正时返回总宽（不小于 0）。 */
    public static int perItemWidth(int totalWidthDp, int columns, int gapDp) {
        // Without columns the whole width is one item; a negative width gives 0.
        if (columns <= 0) {
            return Math.max(0, totalWidthDp);
        }
        int gaps = gapDp * (columns - 1);
        int available = totalWidthDp - gaps;
        if (available <= 0) {
            return 0;
        }
        // Integer division drops the rest: 100 dp in 3 columns with a 4 dp gap leaves 92 / 3 = 30,
        // wasting 2 dp.
        return available / columns;
    }

    /**
     * Families not listed here, including canvas and list, reserve no leading width.
     */
    public static int leadingOf(String family) {
        if ("grid".equals(family)) return LEADING_GRID_DP;
        if ("tree".equals(family)) return LEADING_TREE_DP;
        if ("task".equals(family)) return LEADING_TASK_DP;
        if ("member".equals(family)) return LEADING_MEMBER_DP;
        return 0;
    }

    /**
     * 把 plan 展开为按固定顺序排列的 slot 名→值 map；plan 为 null 时返回空 map。
     */
    public static Map<String, Object> slots(Plan plan) {
        // LinkedHashMap keeps insertion order, which is what keeps slotsJson's key order fixed; a
        // null plan therefore serializes as "{}".
        Map<String, Object> slots = new LinkedHashMap<>();
        if (plan == null) {
            return slots;
        }
        // Fixed schema tag written as the first key.
        slots.put("schema", "slots/1");
        slots.put("family", plan.family);
        slots.put("variant", plan.variant);
        slots.put("columns", plan.columns);
        slots.put("rows", plan.rows);
        slots.put("item_width_dp", plan.itemWidthDp);
        slots.put("item_content_width_dp", plan.itemContentWidthDp);
        // The spec-derived slots fall back to 0, false, "never" or "none" because empty-block
        // plans have no spec.
        slots.put("item_min_height_dp",
                plan.spec == null ? 0 : plan.spec.itemMinHeightDp);
        slots.put("item_box_height_dp", plan.itemBoxHeightDp);
        slots.put("item_gap_dp", plan.spec == null ? 0 : plan.spec.itemGapDp);
        slots.put("item_padding_h_dp", plan.spec == null ? 0 : plan.spec.itemPaddingHDp);
        slots.put("item_padding_v_dp", plan.spec == null ? 0 : plan.spec.itemPaddingVDp);
        slots.put("block_gap_dp", BLOCK_GAP_DP);
        slots.put("block_padding_dp", BLOCK_PADDING_DP);
        slots.put("page_padding_dp", PAGE_PADDING_DP);
        slots.put("stretch_to_fill", plan.spec != null && plan.spec.stretchToFill);
        slots.put("title_max_lines", plan.spec == null ? 0 : plan.spec.titleMaxLines);
        // Policy text comes from the spec; whether the subtitle actually shows is the decision's
        // subtitle_visible below.
        slots.put("subtitle_policy", plan.spec == null ? "never" : plan.spec.subtitlePolicy);
        slots.put("title_lines_shown",
                plan.decision == null ? 0 : plan.decision.titleLinesShown);
        slots.put("subtitle_visible",
                plan.decision != null && plan.decision.subtitleVisible);
        slots.put("image_ratio",
                plan.spec == null ? "none" : plan.spec.imageRatio);
        slots.put("image_box_height_dp", plan.imageBoxHeightDp);
        slots.put("degrade_level",
                plan.decision == null ? 0 : plan.decision.level);
        slots.put("degrade_name",
                plan.decision == null ? "original" : plan.decision.levelName);
        slots.put("last_odd_item", plan.lastOddItem);
        slots.put("last_row_count", plan.lastRowCount);
        slots.put("last_row_odd", plan.lastRowOdd);
        slots.put("collapse_after", COLLAPSE_AFTER);
        slots.put("collapsed", plan.collapsed);
        slots.put("visible_items", plan.visibleItems);
        slots.put("more_entry", plan.moreEntry);
        slots.put("block_visible", plan.blockVisible);
        slots.put("empty_state", plan.emptyState);
        return slots;
    }

    /** 把 slots 序列化为紧凑 JSON 串（key 顺序稳定）。 */
    public static String slotsJson(Plan plan) {
        // Keys are written bare between quotes; numbers and booleans are written unquoted, and
        // every other value, null included, goes through string conversion and is quoted.
        Map<String, Object> slots = slots(plan);
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        boolean first = true;
        for (Map.Entry<String, Object> entry : slots.entrySet()) {
            if (!first) sb.append(',');
            first = false;
            sb.append('"').append(entry.getKey()).append("\":");
            Object raw = entry.getValue();
            if (raw instanceof Number || raw instanceof Boolean) {
                sb.append(raw);
            } else {
                sb.append('"').append(raw).append('"');
            }
        }
        sb.append('}');
        return sb.toString();
    }

    /** 冻结常量快照文本。 */
    public static String frozenSnapshot() {
        // Lists the frozen layout constants one per line in a fixed order.
        return "COLLAPSE_AFTER=" + COLLAPSE_AFTER
                + "\nLAST_ODD_ITEM=" + LAST_ODD_ITEM
                + "\nPAGE_PADDING_DP=16"
                + "\nBLOCK_GAP_DP=16"
                + "\nBLOCK_PADDING_DP=16"
                + "\nMIN_COLUMNS=" + MIN_COLUMNS
                + "\nLARGE_FONT_THRESHOLD=" + LARGE_FONT_THRESHOLD;
    }
}
