/*
 * Holds the parsed note as three ordered lists: text lines, content graphics and decorative props.
 * The add methods check and clamp their input, and a blank text or template id returns null
 * without adding anything. effectiveSeed turns an explicit seed, or else a hash of the title and
 * line texts, into a nonzero seed, so the same content gives the same handwriting. The lists are
 * handed out directly and read by NoteContentBinder.
 */
package cn.pribetra.app.container.note;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 容器笔迹内容：JSON 解析后的数据对象，由 {@link NoteContentParser} 填充。
 * <p>三层：{@link Block}（正文行，type 决定字号）、{@link Graphic}（内容图示）、
 * {@link Prop}（非正文道具）。坐标与尺寸均为 0~1000 的相对值。
 */
public final class NoteContent {

    public static final String TYPE_TITLE = "title";
    public static final String TYPE_HEADING = "heading";
    public static final String TYPE_PARAGRAPH = "paragraph";
    public static final String TYPE_CORRECTED = "corrected";

    /**
     * Upper bound used by addBlock when clamping indent.
     */
    public static final int MAX_INDENT = 8;

    /** type 取值白名单 */
    public static final String[] TYPES = {TYPE_TITLE, TYPE_HEADING, TYPE_PARAGRAPH, TYPE_CORRECTED};

    public static final class Block {
        /** 文本类型：{@link #TYPE_TITLE}/{@link #TYPE_HEADING}/{@link #TYPE_PARAGRAPH}/{@link #TYPE_CORRECTED} */
        public final String type;
        public final String text;
        /**
         * Resolved colour from NotePalette.penColor, not the pen name.
         */
        public final int pen;
        /** 缩进级数 0~{@link #MAX_INDENT} */
        public final int indent;
        /** 重描遍数（经 NoteRetrace.clampPasses 收束） */
        public final int restroke;
        /** 被划改片段在 text 内的起止（半开），-1 表示无划改 */
        public final int correctedFrom;
        /**
         * Exclusive end; it is -1 exactly when correctedFrom is -1.
         */
        public final int correctedTo;
        /** 划改的改写词；无划改时为空串 */
        public final String rewrite;

        Block(String type, String text, int pen, int indent, int restroke,
                int correctedFrom, int correctedTo, String rewrite) {
            this.type = type;
            this.text = text;
            this.pen = pen;
            this.indent = indent;
            this.restroke = restroke;
            this.correctedFrom = correctedFrom;
            this.correctedTo = correctedTo;
            this.rewrite = rewrite;
        }
    }

    public static final class Graphic {
        public final String templateId;
        /**
         * Anchor and size are clamped to 0..1000 by the add methods.
         */
        public final int anchorX1000;
        public final int anchorY1000;
        public final int size1000;
        public final int pen;

        Graphic(String templateId, int anchorX1000, int anchorY1000, int size1000, int pen) {
            this.templateId = templateId;
            this.anchorX1000 = anchorX1000;
            this.anchorY1000 = anchorY1000;
            this.size1000 = size1000;
            this.pen = pen;
        }
    }

    public static final class Prop {
        public final String templateId;
        public final int anchorX1000;
        public final int anchorY1000;
        public final int size1000;
        /** 旋转角（度，收束到 -90~90） */
        public final float rotDeg;
        public final int pen;
        /** 不透明度 1~255 */
        public final int alpha;

        Prop(String templateId, int anchorX1000, int anchorY1000, int size1000,
                float rotDeg, int pen, int alpha) {
            this.templateId = templateId;
            this.anchorX1000 = anchorX1000;
            this.anchorY1000 = anchorY1000;
            this.size1000 = size1000;
            this.rotDeg = rotDeg;
            this.pen = pen;
            this.alpha = alpha;
        }
    }

    /**
     * These lists are filled only through the add methods, in call order, and the accessors return
     * the same instances.
     */
    private final List<Block> blocks = new ArrayList<>();
    private final List<Graphic> graphics = new ArrayList<>();
    private final List<Prop> props = new ArrayList<>();

    /** 显式笔迹种子；0 表示由内容推导 */
    public long seed;
    /** 标题（参与笔迹种子推导） */
    public String title = "";

    /** 规范化 type：空值或未知值归为 paragraph */
    public static String normalizeType(String type) {
        // Input is trimmed and lowercased before matching. For example, " Title " becomes "title",
        // while "quote" or null falls to paragraph.
        if (type != null) {
            String t = type.trim().toLowerCase(Locale.ROOT);
            for (String known : TYPES) {
                if (known.equals(t)) return known;
            }
        }
        return TYPE_PARAGRAPH;
    }

    public static NoteContent empty() {
        return new NoteContent();
    }

    /**
     * 追加一行。text 空白 → 返回 null。划改区间 [from,to) 不合法时起止都记为 -1，
     * 改写词随之为空串。
     */
    public Block addBlock(String type, String text, String pen, int indent, int restroke,
            int correctedFrom, int correctedTo, String rewrite) {
        // A blank line is dropped rather than stored, so callers must handle a null result.
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        // The range is checked in UTF-16 units against text.length(). For text "hello" (length 5),
        // from=1,to=3 is kept; from=3,to=3 is empty and from=2,to=6 runs past the end, and both
        // reset to -1.
        if (correctedFrom < 0 || correctedTo <= correctedFrom || correctedTo > text.length()) {
            correctedFrom = -1;
            correctedTo = -1;
        }
        // Indent is clamped to 0..MAX_INDENT, so -2 becomes 0 and 12 becomes 8. The rewrite is
        // kept only when the range survived, with null becoming an empty string.
        Block block = new Block(
                normalizeType(type),
                text,
                NotePalette.penColor(pen),
                indent < 0 ? 0 : (indent > MAX_INDENT ? MAX_INDENT : indent),
                NoteRetrace.clampPasses(restroke),
                correctedFrom,
                correctedTo,
                correctedFrom < 0 ? "" : (rewrite == null ? "" : rewrite));
        blocks.add(block);
        return block;
    }

    public Graphic addGraphic(String templateId, int anchorX1000, int anchorY1000,
            int size1000, String pen) {
        if (templateId == null || templateId.trim().isEmpty()) {
            return null;
        }
        // The id is trimmed, and anchors and size are clamped, so 1200 becomes 1000 and -5 becomes
        // 0.
        Graphic g = new Graphic(templateId.trim(), clamp1000(anchorX1000), clamp1000(anchorY1000),
                clamp1000(size1000), NotePalette.penColor(pen));
        graphics.add(g);
        return g;
    }

    public Prop addProp(String templateId, int anchorX1000, int anchorY1000, int size1000,
            float rotDeg, String pen, int alpha) {
        if (templateId == null || templateId.trim().isEmpty()) {
            return null;
        }
        // NaN becomes 0, then the angle is clamped, so 120 becomes 90 and -135 becomes -90.
        float r = Float.isNaN(rotDeg) ? 0f : rotDeg;
        if (r < -90f) r = -90f;
        if (r > 90f) r = 90f;
        // A non-positive alpha means the default 220, not transparent, and anything above 255
        // becomes 255. So 0 gives 220 and 300 gives 255.
        int a = alpha <= 0 ? 220 : Math.min(alpha, 255);
        Prop p = new Prop(templateId.trim(), clamp1000(anchorX1000), clamp1000(anchorY1000),
                clamp1000(size1000), r, NotePalette.penColor(pen), a);
        props.add(p);
        return p;
    }

    /** 笔迹种子：显式 seed 优先；否则由标题与正文哈希推导（同内容同笔迹），哈希为 0 时用 fallback */
    public long effectiveSeed(long fallback) {
        if (seed != 0L) {
            return seed;
        }
        // The hash folds the title and then each line text in order, as h*31+hash, with long
        // overflow wrapping. Graphics and props do not affect it, and reordering lines changes it.
        long h = 16720271662L + (title == null ? 0 : title.hashCode());
        for (Block b : blocks) {
            h = h * 31L + b.text.hashCode();
        }
        // The result is never 0: a zero hash falls back to fallback, or to a fixed constant when
        // fallback is also 0.
        return h == 0L ? (fallback == 0L ? 20260912L : fallback) : h;
    }

    public boolean isEmpty() {
        // Only the three lists count; a title or seed alone still reads as empty.
        return blocks.isEmpty() && graphics.isEmpty() && props.isEmpty();
    }

    private static int clamp1000(int v) {
        if (v < 0) return 0;
        return v > 1000 ? 1000 : v;
    }

    /**
     * This is the live list, so changes made by the caller alter this content.
     */
    public List<Block> blocks() {
        return blocks;
    }

    public List<Graphic> graphics() {
        return graphics;
    }

    public List<Prop> props() {
        return props;
    }
}
