package cn.pribetra.app.container.note;

/**
 * Pure layout metrics: A4 page rules and line/column geometry.
 * No Android API; deterministic for a given (pageWidth, paperKind).
 */
public final class NoteLayout {
    /** A4 height/width ratio. */
    public static final float PAPER_RATIO = 1.4142f;

    /**
     * All values are pixels derived from the page width alone.
     */
    public final int pageW;
    public final int pageH;
    public final int marginLeft;
    public final int marginRight;
    public final int marginTop;
    public final int marginBottom;
    public final int redLineX;
    public final int lineH;
    public final String paperKind;

    private NoteLayout(int pageW, int pageH, int marginLeft, int marginRight,
                       int marginTop, int marginBottom, int redLineX, int lineH,
                       String paperKind) {
        this.pageW = pageW;
        this.pageH = pageH;
        this.marginLeft = marginLeft;
        this.marginRight = marginRight;
        this.marginTop = marginTop;
        this.marginBottom = marginBottom;
        this.redLineX = redLineX;
        this.lineH = lineH;
        this.paperKind = paperKind;
    }

    /**
     * Width is floored at 240, and every metric is a fixed fraction of it. Width 1000 gives height
     * 1414, margins 80/120/60/60, red line 45 and line height 52.
     */
    public static NoteLayout of(int pageWidth, String paperKind) {
        int width = pageWidth < 240 ? 240 : pageWidth;
        // Only normalized for storage; no geometry depends on the kind.
        String kind = NotePalette.paperKind(paperKind);
        int pageHeight = Math.round(width * PAPER_RATIO);
        int left = Math.round(width * 0.08f);
        int right = Math.round(width * 0.12f);
        int top = Math.round(width * 0.06f);
        int bottom = Math.round(width * 0.06f);
        int redLine = Math.round(width * 0.045f);
        int lineHeight = Math.round(width * 0.052f);
        return new NoteLayout(width, pageHeight, left, right, top, bottom,
                redLine, lineHeight, kind);
    }

    /** Left edge of the writing area. */
    public int contentLeft() {
        return marginLeft;
    }

    public int contentRight() {
        return pageW - marginRight;
    }

    public int contentWidth() {
        return contentRight() - contentLeft();
    }

    public int contentBottom() {
        return pageH - marginBottom;
    }

    /** Number of full lines that fit between the top and bottom margins. */
    public int lineCount() {
        // lineH is at least 12 because width is at least 240. Width 1000 gives (1354 - 60) / 52 =
        // 24 lines.
        int span = contentBottom() - marginTop;
        return span <= 0 ? 0 : span / lineH;
    }

    /** Y of the baseline for a zero-based line index. */
    public int baselineOf(int index) {
        int clamped = index < 0 ? 0 : index;
        // The baseline is the bottom of the row: index 0 gives marginTop + lineH. There is no
        // upper clamp, so indices at or past lineCount() land below contentBottom().
        return marginTop + lineH * (clamped + 1);
    }

    /** Top y of a line row. */
    public int lineOriginY(int index) {
        int clamped = index < 0 ? 0 : index;
        return marginTop + lineH * clamped;
    }

    /** X origin for an indent level inside the writing box (level 0 = box edge). */
    public int indentX(int level, int charW) {
        int clamped = level < 0 ? 0 : level;
        // Each level steps 1.1 character widths: level 2 with charW 20 gives contentLeft + 44.
        return contentLeft() + Math.round(clamped * charW * 1.1f);
    }

    /** True when an ink run ending at {@code inkRight} stays within the right content edge. */
    public boolean inkFitsRight(int inkRight) {
        // Ending exactly on the content edge still fits.
        return inkRight <= contentRight();
    }

    /** Throws when an ink run ends past the right content edge. */
    public void assertInkFitsRight(int inkRight) {
        if (!inkFitsRight(inkRight)) {
            throw new IllegalStateException("笔记墨迹越界：inkRight=" + inkRight
                    + " > contentRight=" + contentRight()
                    + "（纸宽 " + pageW + "，右边距 " + marginRight + "）");
        }
    }

    /**
     * Estimated render width (px) of a run, dependency-free: spaces and
     * middle dots count half, CJK-range characters full, the rest 0.6.
     */
    public static int estimateWidthPx(String text, int fontSize) {
        // Every char at or above U+2E80 counts full width, and a surrogate pair counts twice. For
        // "ab 中" at size 20: 12 + 12 + 10 + 20 = 54.
        if (text == null || text.isEmpty()) {
            return 0;
        }
        float width = 0f;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == ' ' || ch == '　' || ch == '·') {
                width += fontSize * 0.5f;
            } else if (ch >= 0x2E80) {
                width += fontSize;
            } else {
                width += fontSize * 0.6f;
            }
        }
        return Math.round(width);
    }

    // ===================================================================
    // Placement planning (screen-coordinate, page-local paper space).
    // All values below are pure arithmetic and safe to unit-test without
    // an Android runtime.
    // ===================================================================

    /** Glyph box = fontSize * this snug factor * clamped weight. */
    public static final float GLYPH_LINE_RATIO = 0.72f;

    /** Per-glyph box size, at least 8 and at most the font size. */
    public static int glyphSizeFor(int fontSize, float weight) {
        // Weight is clamped to 0.8..1.4. Fontsize 20 at weight 1 gives 14. The floor of 8 wins
        // over the font-size cap, so font size 5 still gives 8.
        float w = weight < 0.8f ? 0.8f : (weight > 1.4f ? 1.4f : weight);
        int size = Math.round(fontSize * GLYPH_LINE_RATIO * w);
        return Math.max(8, size <= fontSize ? size : fontSize);
    }

    /** True when the whole writing box lies inside the paper (tolerance ~0.01). */
    public boolean boxInsidePaper(float left, float size) {
        return left >= -0.01f && left + size <= pageW + 0.01f;
    }

    /** Keep a writing box fully inside the paper by clamping its left edge. */
    public float clampBoxIntoPaper(float left, float size) {
        // The size is capped at pageW, so maxLeft is never negative and the result stays within
        // [0, pageW - size]. A box wider than the page sits at 0.
        float sz = size > pageW ? pageW : size;
        if (left < 0f) {
            return 0f;
        }
        float maxLeft = pageW - sz;
        return left > maxLeft ? maxLeft : left;
    }

    /**
     * Rotate a point around a center by degrees (screen coords, +y down):
     * positive degrees render clockwise on screen.
     */
    public static float[] rotate(float px, float py, float cx, float cy, float degrees) {
        // Rotating (1, 0) about the origin by 90 gives (0, 1), which is downward on screen.
        double rad = Math.toRadians(degrees);
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        double dx = px - cx;
        double dy = py - cy;
        return new float[]{
                (float) (cx + dx * cos - dy * sin),
                (float) (cy + dx * sin + dy * cos)
        };
    }
}
