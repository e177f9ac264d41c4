/*
 * Holds a fixed table of density specs, one per data family and count variant, and maps a raw kind
 * code and item count onto one of them. familyOf normalizes the kind code to a family, variantOf
 * buckets the count into single, pair or full, and spec scans the table for the exact pair. specOf
 * chains all three and returns null when the count is zero or negative. The table and every Spec
 * field are final, so callers can read values but not change them at runtime; families, table,
 * describe and basisValid expose the same data for listing and checking.
 */
package cn.pribetra.app.container.layout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 布局风格（数据族 × 条数变体）的密度常量集中在此处，容器只读。
 *
 * 改风格变体（行高/留白/图片比例/标题行数等）只动本文件。
 * 每条规格带来源标注：measured = 从代码实测；derived = 设计推导。
 */
public final class LayoutVariants {
    private LayoutVariants() {}

    /* ---- 数据族 ---- */
    public static final String FAMILY_GRID = "grid";
    public static final String FAMILY_LIST = "list";
    public static final String FAMILY_PAPER = "paper";
    public static final String FAMILY_TREE = "tree";
    public static final String FAMILY_DATA = "data";
    public static final String FAMILY_MEMBER = "member";
    public static final String FAMILY_TASK = "task";
    public static final String FAMILY_FORM = "form";
    public static final String FAMILY_CANVAS = "canvas";   // note-*：自带画布，不走 item grid
    /**
     * Fallback family for null, blank and unmatched kind codes; it is the same string as
     * FAMILY_LIST, so generic and list specs are one set of rows.
     */
    public static final String FAMILY_GENERIC = FAMILY_LIST;

    // ── 条数档位界限 ──
    public static final int SINGLE_MAX = 1;
    /**
     * Upper bounds for variantOf: a count up to SINGLE_MAX is single, up to PAIR_MAX is pair,
     * anything larger is full; with 1 and 3, counts 2 and 3 are pair and 4 starts full.
     */
    public static final int PAIR_MAX = 3;

    /* ---- 变体（由条数决定，不由配置） ---- */
    public static final String VARIANT_NONE = "none";
    /**
     * Variant names must match the strings stored in TABLE exactly, because spec compares them
     * with equals; VARIANT_NONE has no rows, so it never resolves to a spec.
     */
    public static final String VARIANT_SINGLE = "single";
    public static final String VARIANT_PAIR = "pair";
    public static final String VARIANT_FULL = "full";

    /**
     * 某族 × 某变体的密度规格。
     * 调任一值：改对应字段即可，调用方按（family, variant）取。
     */
    public static final class Spec {
        /** 族 */
        public final String family;
        /** 变体 */
        public final String variant;
        /** 默认列数 */
        public final int defaultColumns;
        /** 列数是否随配置 */
        public final boolean columnsFromConfig;
        /** 单条最小高度 dp */
        public final int itemMinHeightDp;
        /** 条目间距 dp */
        public final int itemGapDp;
        /** 水平内边距 dp */
        public final int itemPaddingHDp;
        /** 垂直内边距 dp */
        public final int itemPaddingVDp;
        /** 是否拉伸撑满 */
        public final boolean stretchToFill;
        /** 标题行数上限 */
        public final int titleMaxLines;
        /** 副标题策略 */
        public final String subtitlePolicy;
        /** 图片比例（none = 本变体无图） */
        public final String imageRatio;
        /** 来源：measured:<源符号> / derived:<推导说明> */
        public final String basis;

        /**
         * Package-private, so specs are built only inside this package; arguments follow the field
         * order and are stored without any checks.
         */
        Spec(String family, String variant, int defaultColumns, boolean columnsFromConfig,
                int itemMinHeightDp, int itemGapDp, int itemPaddingHDp, int itemPaddingVDp,
                boolean stretchToFill, int titleMaxLines, String subtitlePolicy,
                String imageRatio, String basis) {
            this.family = family;
            this.variant = variant;
            this.defaultColumns = defaultColumns;
            this.columnsFromConfig = columnsFromConfig;
            this.itemMinHeightDp = itemMinHeightDp;
            this.itemGapDp = itemGapDp;
            this.itemPaddingHDp = itemPaddingHDp;
            this.itemPaddingVDp = itemPaddingVDp;
            this.stretchToFill = stretchToFill;
            this.titleMaxLines = titleMaxLines;
            this.subtitlePolicy = subtitlePolicy;
            this.imageRatio = imageRatio;
            this.basis = basis;
        }

        /** 单行文字描述本规格的全部字段 */
        public String describe() {
            // Builds one line for logs; when columns come from config the default is wrapped as
            // cfg(n), so grid/full prints as grid/full cols=cfg(3) h=146 gap=16 padH=16 padV=14
            // stretch=false titleLines=1 sub=if_space img=16:9 followed by its bracketed basis.
            return family + "/" + variant
                    + " cols=" + (columnsFromConfig ? "cfg(" + defaultColumns + ")" : String.valueOf(defaultColumns))
                    + " h=" + itemMinHeightDp + " gap=" + itemGapDp
                    + " padH=" + itemPaddingHDp + " padV=" + itemPaddingVDp
                    + " stretch=" + stretchToFill + " titleLines=" + titleMaxLines
                    + " sub=" + subtitlePolicy + " img=" + imageRatio
                    + " [" + basis + "]";
        }
    }

    /**
     * Nine families with three variants each make 27 rows, with every family and variant pair
     * appearing exactly once, so the first match in spec is the only match. The list is wrapped as
     * unmodifiable, so add or set on it throws UnsupportedOperationException. Only grid/full takes
     * its column count from config, stretchToFill is false in every row, and an image ratio of
     * none marks rows without images.
     */
    private static final List<Spec> TABLE = Collections.unmodifiableList(Arrays.asList(
        // ---- GRID 方块格 ----
        // single：单张=主 Hero
        new Spec(FAMILY_GRID, VARIANT_SINGLE, 1, false,
                168, 12,
                16, 14,
                false, 1, "if_space", "16:9",
                "measured:CardHeroDensity"),
        // pair：双列（条数 ∈ (SINGLE_MAX, PAIR_MAX]）
        new Spec(FAMILY_GRID, VARIANT_PAIR, 2, false,
                146, 16, 16, 14,
                false, 1, "if_space", "16:9",
                "measured:item_scene.minHeight+gap_card_gap"),
        // full：≥4 条=方块格（列数随配置）
        new Spec(FAMILY_GRID, VARIANT_FULL, 3, true,
                146, 16, 16, 14,
                false, 1, "if_space", "16:9",
                "measured:item_scene+grid.columns"),

        // ---- LIST 资料卡 ----
        new Spec(FAMILY_LIST, VARIANT_SINGLE, 1, false,
                96, 12, 16, 16,
                false, 2, "always", "16:9",
                "derived:list-row-x2"),
        new Spec(FAMILY_LIST, VARIANT_PAIR, 1, false,
                72, 12, 16, 12,
                false, 2, "always", "16:9",
                "derived:list-row-x1.5"),
        new Spec(FAMILY_LIST, VARIANT_FULL, 1, false,
                48, 2, 12, 0,
                false, 1, "if_space", "none",
                "measured:FullWidthRowDensity"),

        // ---- PAPER 试卷卡 ----
        new Spec(FAMILY_PAPER, VARIANT_SINGLE, 1, false,
                120, 12, 16, 16,
                false, 2, "always", "16:9",
                "derived:paper-cover-slot"),
        new Spec(FAMILY_PAPER, VARIANT_PAIR, 1, false,
                96, 12, 16, 12,
                false, 2, "always", "16:9",
                "derived:paper-two-up"),
        new Spec(FAMILY_PAPER, VARIANT_FULL, 1, false,
                72, 8, 16, 8,
                false, 1, "if_space", "none",
                "derived:paper-row-72"),

        // ---- TREE 树 ----
        new Spec(FAMILY_TREE, VARIANT_SINGLE, 1, false, 56, 8, 16, 8, false, 2, "always", "none", "derived:tree-node-row"),
        new Spec(FAMILY_TREE, VARIANT_PAIR, 1, false, 48, 8, 16, 8, false, 1, "if_space", "none", "derived:tree-two-up"),
        new Spec(FAMILY_TREE, VARIANT_FULL, 1, false, 44, 4, 16, 6, false, 1, "if_space", "none", "derived:tree-deep-44"),

        // ---- DATA 数据 ----
        new Spec(FAMILY_DATA, VARIANT_SINGLE, 1, false, 220, 16, 16, 16, false, 2, "always", "16:9", "derived:data-hero-plus-stats"),
        new Spec(FAMILY_DATA, VARIANT_PAIR, 1, false, 180, 16, 16, 16, false, 2, "always", "16:9", "derived:data-two-up"),
        new Spec(FAMILY_DATA, VARIANT_FULL, 1, false, 168, 12,
                16, 14, false, 1, "if_space", "none", "measured:CardHeroDensity"),

        // ---- MEMBER 权益 ----
        new Spec(FAMILY_MEMBER, VARIANT_SINGLE, 1, false, 200, 16, 16, 16, false, 2, "always", "16:9", "derived:member-benefit-slot"),
        new Spec(FAMILY_MEMBER, VARIANT_PAIR, 1, false, 168, 16, 16, 16, false, 2, "always", "16:9", "derived:member-two-up"),
        new Spec(FAMILY_MEMBER, VARIANT_FULL, 1, false, 168, 12,
                16, 14, false, 1, "if_space", "none", "measured:CardHeroDensity"),

        // ---- TASK 任务 ----
        new Spec(FAMILY_TASK, VARIANT_SINGLE, 1, false, 88, 12, 16, 12, false, 2, "always", "16:9", "derived:task-title-progress-cta"),
        new Spec(FAMILY_TASK, VARIANT_PAIR, 1, false, 72, 12, 16, 10, false, 1, "if_space", "none", "derived:task-two-up"),
        new Spec(FAMILY_TASK, VARIANT_FULL, 1, false, 64, 8, 16, 8, false, 1, "if_space", "none", "derived:task-list-multi"),

        // ---- FORM 答题 ----
        new Spec(FAMILY_FORM, VARIANT_SINGLE, 1, false, 320, 16, 16, 16, false, 3, "always", "none", "derived:form-one-per-screen"),
        new Spec(FAMILY_FORM, VARIANT_PAIR, 1, false, 240, 16, 16, 16, false, 2, "always", "none", "derived:form-two-up"),
        new Spec(FAMILY_FORM, VARIANT_FULL, 1, false, 200, 16, 16, 16, false, 2, "if_space", "none", "derived:form-multi-min-read"),

        // ---- CANVAS 画布（note-*；自带尺寸，不拆条目）----
        new Spec(FAMILY_CANVAS, VARIANT_SINGLE, 1, false,
                0, 0, 0, 0,
                false, 0, "never", "none",
                "measured:NoteCanvas-self-sized"),
        new Spec(FAMILY_CANVAS, VARIANT_PAIR, 1, false, 0, 0, 0, 0, false, 0, "never", "none", "derived:canvas-not-itemized"),
        new Spec(FAMILY_CANVAS, VARIANT_FULL, 1, false, 0, 0, 0, 0, false, 0, "never", "none", "derived:canvas-not-itemized")
    ));

    /** 来源标注是否为 measured: 或 derived: 开头 */
    public static boolean basisValid(String basis) {
        // Null returns false instead of throwing; only the prefix is checked, so measured: with
        // nothing after it still passes, and each basis in TABLE passes.
        return basis != null && (basis.startsWith("measured:") || basis.startsWith("derived:"));
    }

    /** 表中出现的全部族（按首次出现顺序，不重复） */
    public static List<String> families() {
        // Walks TABLE in order and skips families already collected, giving grid, list, paper,
        // tree, data, member, task, form, canvas; a new list is built per call, so the caller may
        // change it freely.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < TABLE.size(); i++) {
            String f = TABLE.get(i).family;
            if (!out.contains(f)) out.add(f);
        }
        return out;
    }

    /** 按 kindCode 取族（null/空/未知 → list） */
    public static String familyOf(String kindCode) {
        if (kindCode == null) return FAMILY_GENERIC;
        // Trimming and root-locale lowercasing make " Exam " and "EXAM" match exam; a kind that is
        // blank after trimming gets the generic family.
        String k = kindCode.trim().toLowerCase(Locale.ROOT);
        if (k.isEmpty()) return FAMILY_GENERIC;
        // Grid is reached only through portal, form only through exam and canvas only through the
        // four note-* codes; kind codes spelled grid, form or canvas match no branch and end at
        // the list default.
        if ("portal".equals(k)) return FAMILY_GRID;
        // 资料卡类 kind → list 族（变体由条数决定）
        if ("list".equals(k) || "detail".equals(k) || "banner".equals(k) || "course".equals(k)
                || "msg".equals(k) || "generic".equals(k) || "search".equals(k) || "relate".equals(k)
                || "profile".equals(k) || "order".equals(k) || "package".equals(k)
                || "achievement".equals(k) || "rank".equals(k)) return FAMILY_LIST;
        if ("activity".equals(k) || "invite".equals(k)) return FAMILY_LIST;
        if ("ai-explain".equals(k) || "ai-card".equals(k)) return FAMILY_LIST;
        if ("feedback".equals(k)) return FAMILY_LIST;
        if (FAMILY_PAPER.equals(k)) return FAMILY_PAPER;
        if (FAMILY_TREE.equals(k)) return FAMILY_TREE;
        if (FAMILY_DATA.equals(k) || "graph".equals(k) || "report".equals(k)) return FAMILY_DATA;
        if (FAMILY_MEMBER.equals(k) || "biz".equals(k) || "coin".equals(k)) return FAMILY_MEMBER;
        if (FAMILY_TASK.equals(k)) return FAMILY_TASK;
        if ("exam".equals(k)) return FAMILY_FORM;
        if ("note-paper".equals(k) || "note-text".equals(k) || "note-graphic".equals(k)
                || "note-prop".equals(k)) return FAMILY_CANVAS;
        // Any code not listed above lands in list rather than null, and list has rows for every
        // variant, so specOf returns a spec for every positive count.
        return FAMILY_LIST;
    }

    /** 按族 × 变体查规格；任一键为 null 或未命中返回 null */
    public static Spec spec(String family, String variant) {
        // Matching is exact and case-sensitive, unlike familyOf, so callers must pass the constant
        // strings; a variant of none, or a family outside the table, returns null.
        if (family == null || variant == null) return null;
        for (int i = 0; i < TABLE.size(); i++) {
            Spec s = TABLE.get(i);
            if (s.family.equals(family) && s.variant.equals(variant)) return s;
        }
        return null;
    }

    /** kindCode + 条数 → 规格；条数 ≤ 0 时返回 null */
    public static Spec specOf(String kindCode, int count) {
        // Example: specOf("coin", 2) maps coin to member and 2 to pair, giving the member/pair row
        // with a 168 dp minimum height; specOf("exam", 0) gets none and returns null before any
        // lookup.
        String v = variantOf(count);
        if (VARIANT_NONE.equals(v)) return null;
        return spec(familyOf(kindCode), v);
    }

    /** 全表只读视图 */
    public static List<Spec> table() {
        // Returns the shared unmodifiable list itself, not a copy, so reads see the same Spec
        // objects that spec returns.
        return TABLE;
    }

    /** 条数 → 变体 */
    public static String variantOf(int n) {
        // Thresholds are checked in order: 0 or negative gives none, 1 gives single, 2 and 3 give
        // pair, and 4 or more give full.
        if (n <= 0) return VARIANT_NONE;
        if (n <= SINGLE_MAX) return VARIANT_SINGLE;
        if (n <= PAIR_MAX) return VARIANT_PAIR;
        return VARIANT_FULL;
    }
}
