/*
 * Estimates how a card's title and subtitle fit a box of given width and minimum height without
 * measuring real text. resolve either makes one pass through resolveNaive or walks the ladder
 * levels in order; each level derives a title size, counts lines with linesNeeded, textWidthDp and
 * charWidthEm, and build turns that into heights through contentHeight. Methods keep nothing
 * between calls, so each result depends only on the Input passed in and the class constants.
 */
package cn.pribetra.app.container.layout;

/**
 * 卡片内容排版降级阶梯的纯判定逻辑。
 *
 * <p>按 {@code ladder()}（0:original 1:ellipsis 2:hide_subtitle 3:font_minus_1 4:font_minus_2）
 * 逐档尝试，命中第一档「内容高度 ≤ 最小高度」即返回；都装不下时按最末档构造决策并上抬盒高
 * （{@link Decision#grewBox}=true）。本类不接触 View。
 *
 * <p>字符宽模型：ASCII 字母数字 0.55 倍字号，CJK 1.0 倍字号，空格 0.28，常见标点 0.35，其它 0.6。
 */
public final class ContentDegrade {

    /** 行距系数。 */
    public static final float LINE_HEIGHT_FACTOR = 1.35f;

    /** 副标题默认字号（sp）。 */
    public static final float SUBTITLE_SIZE_SP = 11.5f;
    /** 标题默认字号（sp）。 */
    public static final float TITLE_SIZE_SP = 15f;
    /** ASCII 字母数字宽（占字号比例）。 */
    private static final float CHAR_ASCII = 0.55f;
    /** CJK 字符宽（占字号比例）。 */
    private static final float CHAR_CJK = 1.0f;
    /** 空格宽。 */
    private static final float CHAR_SPACE = 0.28f;
    /** 常见标点宽。 */
    private static final float CHAR_OTHER = 0.35f;
    /** CJK 主区间码点。 */
    private static final int CJK_LO = 0x2E80;
    private static final int CJK_HI = 0x9FFF;
    /** 副标题与标题之间的垂直间距（dp）。 */
    public static final int SUBTITLE_GAP_DP = 2;

    /** 副标题可见性策略：始终可见。 */
    public static final String SUB_ALWAYS = "always";
    /** 副标题可见性策略：装不下时可丢弃副标题。 */
    public static final String SUB_IF_SPACE = "if_space";
    /** 副标题可见性策略：永远不显示。 */
    public static final String SUB_NEVER = "never";
    /** 大字号阈值（字号倍率）。 */
    public static final float LARGE_FONT_THRESHOLD = 1.15f;

    /** 第 0 档：原样。 */
    public static final int LEVEL_ORIGINAL = 0;
    /** 第 1 档：标题截断。 */
    public static final int LEVEL_ELLIPSIS = 1;
    /** 第 2 档：隐藏副标题。 */
    public static final int LEVEL_HIDE_SUBTITLE = 2;
    /** 第 3 档：隐藏副标题、字号 ×0.9。 */
    public static final int LEVEL_FONT_MINUS_1 = 3;
    /** 第 4 档：隐藏副标题、字号 ×0.8（最后一档）。 */
    public static final int LEVEL_FONT_MINUS_2 = 4;
    /** 阶梯名数组（按档号顺序）。 */
    public static final String[] LADDER_NAMES = {
            "original", "ellipsis", "hide_subtitle", "font_minus_1", "font_minus_2"};
    /** 阶梯标题字号倍率（与 LADDER_NAMES 顺序一致）。 */
    public static final float[] LADDER_FONT_SCALE = {1.0f, 1.0f, 1.0f, 0.9f, 0.8f};
    /** 阶梯最大档号（含）。 */
    public static final int LEVEL_MAX = 4;

    private ContentDegrade() {}

    /** 决策结果。只读。 */
    public static final class Decision {
        public final int level;
        public final String levelName;
        public final float effectiveTitleSizeDp;
        public final int titleLinesNeeded;
        public final int titleLinesShown;
        public final boolean titleTruncated;
        public final boolean ellipsized;
        /**
         * In resolve this stays 0, because every build call there passes ellipsized=true; only
         * resolveNaive reports clipped characters.
         */
        public final int clippedChars;
        public final boolean subtitleVisible;
        /**
         * Includes imageDp, while boxHeightDp adds imageDp on top of the larger of itemMinHeightDp
         * and the text content.
         */
        public final int contentHeightDp;
        public final int boxHeightDp;
        /**
         * build sets this exactly when fits is false; resolveNaive always leaves it false.
         */
        public final boolean grewBox;
        /** 内容高度不超过最小高度时为 true。 */
        public final boolean fits;

        Decision(int level, float sizePx, int lNeeded, int lShown, boolean truncated, boolean ellipsized,
                 int clipped, boolean subtitle, int contentH, int boxH, boolean grewBox, boolean fits) {
            this.level = level;
            // The level is clamped into 0..LEVEL_MAX so an out-of-range value cannot index past
            // LADDER_NAMES.
            this.levelName = LADDER_NAMES[Math.max(0, Math.min(LEVEL_MAX, level))];
            this.effectiveTitleSizeDp = sizePx;
            this.titleLinesNeeded = lNeeded;
            this.titleLinesShown = lShown;
            this.titleTruncated = truncated;
            this.ellipsized = ellipsized;
            this.clippedChars = clipped;
            this.subtitleVisible = subtitle;
            this.contentHeightDp = contentH;
            this.boxHeightDp = boxH;
            this.grewBox = grewBox;
            this.fits = fits;
        }

        /** 单行人读摘要。 */
        public String describe() {
            return "L" + level + "(" + levelName + ")"
                    + " size=" + round1(effectiveTitleSizeDp)
                    + " titleLines=" + titleLinesShown + "/" + titleLinesNeeded
                    + " ellipsis=" + ellipsized
                    + " clipped=" + clippedChars
                    + " sub=" + (subtitleVisible ? "on" : "off")
                    + " content=" + contentHeightDp + "dp"
                    + " box=" + boxHeightDp + "dp"
                    + " grew=" + grewBox;
        }

        /**
         * Example: 13.5 stays 13.5, and 12.345 becomes round(123.45)/10 = 12.3.
         */
        private static float round1(float v) {
            return Math.round(v * 10f) / 10f;
        }
    }

    /** 判定输入。 */
    public static final class Input {
        public final String title;
        public final String subtitle;
        /** 盒可用宽度（dp）。 */
        public final float boxWidthDp;
        /** 标题最大行数。 */
        public final int titleMaxLines;
        /** 卡片最小高度（dp）。 */
        public final int itemMinHeightDp;
        /** 卡片垂直 padding（dp）。 */
        public final int paddingVDp;
        /** 内容起始之前的 padding（dp）。 */
        public final int leadingDp;
        /** 配图高度（dp）。 */
        public final int imageDp;
        /** 副标题可见性策略（{@code always} / {@code if_space} / {@code never}）。 */
        public final String subtitlePolicy;
        /** 字号倍率。 */
        public final float fontScale;
        /** 标题字号基准（默认 {@link #TITLE_SIZE_SP}）。 */
        public final float titleSizeDp;
        /** 副标题字号基准（默认 {@link #SUBTITLE_SIZE_SP}）。 */
        public final float subtitleSizeDp;

        public Input(String title, String subtitle, float boxWidthDp,
                     int titleMaxLines, int itemMinHeightDp,
                     int paddingVDp, int leadingDp, int imageDp,
                     String subtitlePolicy, float fontScale) {
            // Falls back to the default sizes, 15 for the title and 11.5 for the subtitle.
            this(title, subtitle, boxWidthDp, titleMaxLines, itemMinHeightDp,
                    paddingVDp, leadingDp, imageDp,
                    subtitlePolicy, fontScale,
                    TITLE_SIZE_SP, SUBTITLE_SIZE_SP);
        }

        public Input(String title, String subtitle, float boxWidthDp,
                     int titleMaxLines, int itemMinHeightDp,
                     int paddingVDp, int leadingDp, int imageDp,
                     String subtitlePolicy, float fontScale,
                     float titleSizeDp, float subtitleSizeDp) {
            // A null title becomes empty so width and length calls need no null check; the
            // subtitle stays nullable and is checked at each use.
            this.title = title == null ? "" : title;
            this.subtitle = subtitle;
            this.boxWidthDp = boxWidthDp;
            this.titleMaxLines = titleMaxLines;
            this.itemMinHeightDp = itemMinHeightDp;
            this.paddingVDp = paddingVDp;
            this.leadingDp = leadingDp;
            this.imageDp = imageDp;
            // A null policy means never; any other unknown string behaves like always, since only
            // never and if_space are ever compared.
            this.subtitlePolicy = subtitlePolicy == null ? SUB_NEVER : subtitlePolicy;
            // A zero or negative scale falls back to 1.0 so derived sizes never become zero or
            // negative.
            this.fontScale = fontScale <= 0 ? 1.0f : fontScale;
            this.titleSizeDp = titleSizeDp;
            this.subtitleSizeDp = subtitleSizeDp;
        }

        /**
         * False for an empty subtitle or the never policy, even when subtitle text exists.
         */
        public boolean hasSubtitle() {
            return subtitle != null && !subtitle.isEmpty() && !SUB_NEVER.equals(subtitlePolicy);
        }
    }

    /**
     * 主入口。
     *
     * @param in 输入；为 null 时返回默认决策。
     * @param degradeEnabled 为 false 时不走降级阶梯，返回原样决策。
     * @return 决策（绝不为 null）。
     */
    public static Decision resolve(Input in, boolean degradeEnabled) {
        // A null input yields a fitting level-0 decision with zero heights and the default title
        // size.
        if (in == null) {
            return new Decision(LEVEL_ORIGINAL, TITLE_SIZE_SP, 0, 0, false, false,
                    0, false, 0, 0, false, true);
        }
        if (!degradeEnabled) return resolveNaive(in);

        for (int level = LEVEL_ORIGINAL; level <= LEVEL_MAX; level++) {
            // Example: title 15 with fontScale 1.2 at level 3 gives 15 × 1.2 × 0.9 = 16.2.
            float size = in.titleSizeDp * in.fontScale * LADDER_FONT_SCALE[level];
            int needed = linesNeeded(in.title, size, in.boxWidthDp);
            // A negative titleMaxLines counts as 0; when box width ≤ 0, needed is
            // Integer.MAX_VALUE and shown is capped by titleMaxLines, so the title counts as
            // truncated.
            int shown = Math.min(needed, Math.max(0, in.titleMaxLines));
            boolean trunc = needed > shown;
            // 第 0 档不接受标题截断，直接进入下一档。
            if (level == LEVEL_ORIGINAL && trunc) continue;

            // The subtitle is considered only on levels 0 and 1; from hide_subtitle onward it is
            // dropped whatever the policy.
            boolean wantSub = in.hasSubtitle() && level < LEVEL_HIDE_SUBTITLE;
            Decision d = build(in, level, size, needed, shown, trunc, wantSub, true);
            // d.fits compares the text content only, so the image height does not count against
            // itemMinHeightDp in this check.
            if (d.fits) return d;

            // With if_space the same level is retried without the subtitle before a smaller size
            // is tried, so level 0 or 1 may return with subtitleVisible false.
            if (wantSub && SUB_IF_SPACE.equals(in.subtitlePolicy)) {
                Decision noSub = build(in, level, size, needed, shown, trunc, false, true);
                if (noSub.fits) return noSub;
            }
        }

        // 兜底：最末档（font_minus_2）仍装不下时按最末档构造决策，盒高随内容上抬。
        float minSize = in.titleSizeDp * in.fontScale * LADDER_FONT_SCALE[LEVEL_MAX];
        int needed = linesNeeded(in.title, minSize, in.boxWidthDp);
        int shown = Math.min(needed, Math.max(0, in.titleMaxLines));
        // Reached only when no level fits; it recomputes the level-4 values, so fits is false,
        // grewBox is true and the box grows to the content height plus the image.
        return build(in, LEVEL_MAX, minSize, needed, shown, needed > shown, false, true);
    }

    /** 关闭降级时的原样单档决策。 */
    private static Decision resolveNaive(Input in) {
        // The naive path ignores the ladder and never grows the box: boxH is always
        // itemMinHeightDp + imageDp, and fits only reports whether the text content stayed within
        // the minimum.
        float size = in.titleSizeDp * in.fontScale;
        int needed = linesNeeded(in.title, size, in.boxWidthDp);
        int shown = Math.min(needed, Math.max(0, in.titleMaxLines));
        boolean trunc = needed > shown;
        int contentH = contentHeight(in, shown, size, in.hasSubtitle(), 1.0f);
        int boxH = in.itemMinHeightDp + in.imageDp;
        // Counts title characters beyond what the shown lines can hold.
        int clipped = trunc
                ? Math.max(0, in.title.length() - charsFitting(in.title, size, in.boxWidthDp, shown))
                : 0;
        // When content overflows but no title characters were clipped, the whole subtitle length
        // is reported; this check looks only at the subtitle being non-null, not at the policy.
        if (contentH > in.itemMinHeightDp && clipped == 0 && in.subtitle != null) {
            clipped = in.subtitle.length();
        }
        return new Decision(LEVEL_ORIGINAL, size, needed, shown, trunc, false, clipped,
                in.hasSubtitle(), in.imageDp + contentH, boxH, false,
                contentH <= in.itemMinHeightDp);
    }

    /** 构造单档决策。 */
    private static Decision build(Input in, int level, float size, int needed, int shown, boolean trunc,
                                  boolean wantSub, boolean ellipsized) {
        int contentH = contentHeight(in, shown, size, wantSub, LADDER_FONT_SCALE[level]);
        // The box is never shorter than itemMinHeightDp, and the image height is added on top.
        int boxH = Math.max(in.itemMinHeightDp, contentH) + in.imageDp;
        int clipped = ellipsized ? 0
                : Math.max(0, in.title.length() - charsFitting(in.title, size, in.boxWidthDp, shown));
        boolean grew = contentH > in.itemMinHeightDp;
        boolean fits = contentH <= in.itemMinHeightDp;
        return new Decision(level, size, needed, shown, trunc, ellipsized && trunc, clipped,
                wantSub, in.imageDp + contentH, boxH, grew, fits);
    }

    /** 内容高度（dp）—— {@code paddingV + leading + title + subtitleGap + subtitle}。 */
    private static int contentHeight(Input in, int titleLines, float titleSizeDp, boolean withSub,
                                     float fontScale) {
        // Example: paddingV 14, leading 0 and two title lines at 15 give 14 + round(40.5) = 55.
        int h = in.paddingVDp + in.leadingDp
                + Math.round(titleLines * titleSizeDp * LINE_HEIGHT_FACTOR);
        if (withSub && in.subtitle != null && !in.subtitle.isEmpty()) {
            // Scaled by both the Input fontScale and the ladder scale; resolve shows the subtitle
            // only on levels 0 and 1, where the ladder scale is 1.0.
            float subSize = in.subtitleSizeDp * in.fontScale * fontScale;
            int subLines = Math.max(1, linesNeeded(in.subtitle, subSize, in.boxWidthDp));
            // Example: one subtitle line at 11.5 adds round(15.525) = 16 plus the 2dp gap, so 18.
            h += Math.round(subLines * subSize * LINE_HEIGHT_FACTOR) + SUBTITLE_GAP_DP;
        }
        return h;
    }

    /** 阶梯名打印串。 */
    public static String ladder() {
        // Produces "0:original -> 1:ellipsis -> 2:hide_subtitle -> 3:font_minus_1 ->
        // 4:font_minus_2".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < LADDER_NAMES.length; i++) {
            if (i > 0) sb.append(" -> ");
            sb.append(i).append(':').append(LADDER_NAMES[i]);
        }
        return sb.toString();
    }

    /** 字号下文本宽（dp），按字符类别区分字符宽；每个 char 单独计宽。文本为 null/空返回 0。 */
    public static float textWidthDp(String text, float textSizeDp) {
        if (text == null || text.isEmpty()) return 0f;
        float em = 0f;
        // Each char is measured on its own, so a surrogate pair counts as two chars at 0.6 each.
        for (int i = 0; i < text.length(); ) {
            char c = text.charAt(i);
            em += charWidthEm(c);
            i++;
        }
        return em * textSizeDp;
    }

    /** 文本在 (maxLines × boxWidthDp) 内能容纳的字符数。 */
    public static int charsFitting(String text, float textSizeDp, float boxWidthDp, int maxLines) {
        if (text == null || text.isEmpty() || maxLines <= 0) return 0;
        // The lines are treated as one continuous strip; breaks at word boundaries are not
        // modelled.
        float capacity = maxLines * boxWidthDp;
        float width = 0f;
        int fit = 0;
        for (int i = 0; i < text.length(); i++) {
            width += charWidthEm(text.charAt(i)) * textSizeDp;
            // Example: "Hello" at 15 in a 30-wide, one-line box adds 8.25, 16.5, 24.75, then 33
            // exceeds 30, so 3 fit.
            if (width > capacity) break;
            fit++;
        }
        return fit;
    }

    /** 文本在 boxWidthDp 宽内需要的行数（非空文本至少 1；空文本返回 0；盒宽 &le; 0 返回 Integer.MAX_VALUE）。 */
    public static int linesNeeded(String text, float textSizeDp, float boxWidthDp) {
        if (text == null || text.isEmpty()) return 0;
        // A non-positive width makes any non-empty text need more lines than any limit, which
        // forces truncation in callers.
        if (boxWidthDp <= 0) return Integer.MAX_VALUE;
        // Example: "Hello" at 15 measures 5 × 0.55 × 15 = 41.25, and 41.25 / 30 = 1.375 rounds up
        // to 2 lines.
        int needed = (int) Math.ceil(textWidthDp(text, textSizeDp) / boxWidthDp);
        // Covers a zero width result, such as a text size of 0, so non-empty text still needs one
        // line.
        return needed <= 0 ? 1 : needed;
    }

    /** 单字符 em 宽（按字号比例）。 */
    public static float charWidthEm(char c) {
        if (c == ' ') return CHAR_SPACE;
        if (c >= CJK_LO && c <= CJK_HI) return CHAR_CJK;
        // 朝鲜文音节与 CJK 兼容汉字。
        if ((c >= 0xAC00 && c <= 0xD7A3) || (c >= 0xF900 && c <= 0xFAFF)) return CHAR_CJK;
        // 全角字符与 CJK 标点（unicode 块 3000-303F、FF00-FF60）。
        if ((c >= 0x3000 && c <= 0x303F) || (c >= 0xFF00 && c <= 0xFF60)) return CHAR_CJK;
        // 拉丁大小写 / 数字。
        if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) return CHAR_ASCII;
        if (c == '.' || c == ',' || c == ':' || c == ';' || c == '!' || c == '|') return CHAR_OTHER;
        // Every other char, including other punctuation, accented Latin letters and each surrogate
        // half.
        return 0.6f;
    }
}
