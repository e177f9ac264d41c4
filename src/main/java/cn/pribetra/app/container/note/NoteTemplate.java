/*
 * Holds one drawable template as segments of alternating x,y modelling coordinates. mapperFor fits
 * those segments into an on-screen square. The constructor swaps null strings for "", a null kind
 * for KIND_SYMBOL and null arrays for empty ones, so the query methods need no null checks on
 * fields. Fill flags are matched to segments by index, and reviewed() combines the review flag
 * with the reviewer and date strings.
 */
package cn.pribetra.app.container.note;

/**
 * 笔记道具模板（纯数据）：按笔画分段的折线坐标，附类型与审定信息。
 */
public final class NoteTemplate {

    /** 模板类型。 */
    public static final String KIND_SYMBOL = "symbol";
    public static final String KIND_ARROW = "arrow";
    public static final String KIND_BRACKET = "bracket";
    public static final String KIND_TABLE = "table";
    public static final String KIND_FIGURE = "figure";
    public static final String KIND_PROP = "prop";

    public final String id;      // 模板 id
    public final String name;    // 展示名
    public final String kind;
    /** 笔画分段：每段是一条 x,y 交替的坐标序列（建模坐标）。 */
    public final float[][] shapes;
    /** 填充段标记：shapes[i] 应按填充渲染时为 true。 */
    private final boolean[] filled;
    /** 是否需要审定。 */
    public final boolean reviewRequired;
    public final String reviewBy;    // 审定人
    public final String reviewDate;  // 审定日期

    /**
     * Builds a template with no fill flags, so isFilled is false for every segment.
     */
    public NoteTemplate(String id, String name, String kind, float[][] shapes,
                        boolean reviewRequired, String reviewBy, String reviewDate) {
        this(id, name, kind, shapes, null, reviewRequired, reviewBy, reviewDate);
    }

    public NoteTemplate(String id, String name, String kind, float[][] shapes,
                        boolean[] filled, boolean reviewRequired, String reviewBy, String reviewDate) {
        this.id = id == null ? "" : id;
        this.name = name == null ? "" : name;
        this.kind = kind == null ? KIND_SYMBOL : kind;
        this.shapes = shapes == null ? new float[0][] : shapes;
        // filled may be shorter than shapes. Indexes past its end count as not filled.
        this.filled = filled == null ? new boolean[0] : filled;
        this.reviewRequired = reviewRequired;
        this.reviewBy = reviewBy == null ? "" : reviewBy;
        this.reviewDate = reviewDate == null ? "" : reviewDate;
    }

    /** 无需审定，或审定人与审定日期均已填写时为 true。 */
    public boolean reviewed() {
        // Whitespace-only reviewer or date strings count as missing.
        return !reviewRequired
                || (!reviewBy.trim().isEmpty() && !reviewDate.trim().isEmpty());
    }

    /** 全部分段的总点数。 */
    public int pointCount() {
        // Null segments are skipped, and an odd trailing value does not count as a point (length 5
        // → 2 points).
        int n = 0;
        for (float[] s : shapes) {
            if (s != null) {
                n += s.length / 2;
            }
        }
        return n;
    }

    /** 分段数。 */
    public int shapeCount() {
        return shapes.length;
    }

    /** 第 index 段是否走填充渲染。 */
    public boolean isFilled(int index) {
        return index >= 0 && index < filled.length && filled[index];
    }

    /** 填充段数量。 */
    public int filledCount() {
        int n = 0;
        for (boolean b : filled) {
            if (b) {
                n++;
            }
        }
        return n;
    }

    /**
     * 全部分段点集的包围盒 {@code [minX, minY, maxX, maxY]}；没有任何点时返回 null。
     */
    public float[] bounds() {
        // Starting at the extreme float values means the first point read sets all four bounds.
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        boolean any = false;
        for (float[] s : shapes) {
            if (s == null) {
                continue;
            }
            // The i + 1 bound ignores an unpaired last coordinate.
            for (int i = 0; i + 1 < s.length; i += 2) {
                minX = Math.min(minX, s[i]);
                maxX = Math.max(maxX, s[i]);
                minY = Math.min(minY, s[i + 1]);
                maxY = Math.max(maxY, s[i + 1]);
                any = true;
            }
        }
        return any ? new float[]{minX, minY, maxX, maxY} : null;
    }

    /**
     * 把模板包围盒等比缩放并居中放进参考方框，四周各留 margin 比例的边：返回建模坐标到屏幕坐标的 Mapper。
     * 没有任何点时返回以框左上为原点的单位映射。
     *
     * @param refLeft 参考框左 px
     * @param refTop  参考框上 px
     * @param refW    参考框边长 px
     * @param margin  每侧留边比例（夹 0~0.4）
     */
    public Mapper mapperFor(float refLeft, float refTop, float refW, float margin) {
        float[] b = bounds();
        if (b == null) {
            // With no points, every modelling coordinate is mapped unscaled from the frame's
            // top-left corner.
            return new Mapper(1f, refLeft, refTop);
        }
        // Flooring each extent at 1 stops a flat shape, such as a single horizontal line, from
        // dividing by zero.
        float bw = Math.max(1f, b[2] - b[0]);
        float bh = Math.max(1f, b[3] - b[1]);
        // Example: bounds [0,0,100,50], refW 200 and margin 0.1 give usable 160 and scale min(1.6,
        // 3.2) = 1.6. That yields ox = refLeft + 20 and oy = refTop + 60, which centres a 160×80
        // drawing.
        float usable = refW * (1f - 2f * Math.max(0f, Math.min(0.4f, margin)));
        float scale = Math.min(usable / bw, usable / bh);
        float ox = refLeft + (refW - bw * scale) / 2f - b[0] * scale;
        float oy = refTop + (refW - bh * scale) / 2f - b[1] * scale;
        return new Mapper(scale, ox, oy);
    }

    /** 建模坐标→屏幕坐标映射：屏 = 原点 + 建模点×scale。 */
    public static final class Mapper {

        public final float scale;
        public final float offsetX;
        public final float offsetY;

        /**
         * Package-private, so code outside this package gets Mappers only through mapperFor.
         */
        Mapper(float scale, float offsetX, float offsetY) {
            this.scale = scale;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }

        /** 建模 x → 屏幕 x。 */
        public float x(float mx) {
            return offsetX + mx * scale;
        }

        /** 建模 y → 屏幕 y。 */
        public float y(float my) {
            return offsetY + my * scale;
        }
    }
}
