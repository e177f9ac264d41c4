package cn.pribetra.app.view.explain.model;

/**
 * One mark drawn during an explanation or by the user on a question: circling, underlining,
 * highlighting, ticking or crossing an option, an arrow to it, handwritten text, a point, or a
 * freehand stroke. scope/optionIndex/target say what it is drawn on (for handwriting, target is
 * the text); startMs/durationMs place it on the explanation's timeline; strokeWidth is in dp
 * (for handwriting, the text size).
 */
public class ExplainMark {
    public enum Type { CIRCLE, UNDERLINE, HIGHLIGHT, CHECK, CROSS, ARROW, WRITE, POINT, FREEHAND }

    static final float DEFAULT_STROKE_DP = 2.4f;
    static final float DEFAULT_WRITE_SIZE = 22f;

    public Type type;
    public String scope;
    public int optionIndex = -1;
    public String target;
    public String moduleId;
    public long startMs;
    public long durationMs;
    public int color;
    public float strokeWidth = DEFAULT_STROKE_DP;
    public float[] points;

    /** The color a mark is drawn in: its own, or the default dark ink when it has none. */
    public static int ink(int color) {
        return color == 0 ? 0xFF333333 : color;
    }

    private static ExplainMark on(Type type, String scope, int optionIndex, String target, long startMs, long durationMs, int color) {
        ExplainMark m = new ExplainMark();
        m.type = type;
        m.scope = scope;
        m.optionIndex = optionIndex;
        m.target = target;
        m.startMs = startMs;
        m.durationMs = durationMs;
        m.color = color;
        return m;
    }

    public static ExplainMark circle(String scope, int optionIndex, String target, long startMs, long durationMs, int color) {
        return on(Type.CIRCLE, scope, optionIndex, target, startMs, durationMs, color);
    }

    public static ExplainMark underline(String scope, int optionIndex, String target, long startMs, long durationMs, int color) {
        return on(Type.UNDERLINE, scope, optionIndex, target, startMs, durationMs, color);
    }

    public static ExplainMark highlight(String scope, int optionIndex, String target, long startMs, long durationMs, int color) {
        return on(Type.HIGHLIGHT, scope, optionIndex, target, startMs, durationMs, color);
    }

    public static ExplainMark check(String scope, int optionIndex, String target, long startMs, long durationMs, int color) {
        return on(Type.CHECK, scope, optionIndex, target, startMs, durationMs, color);
    }

    public static ExplainMark cross(String scope, int optionIndex, String target, long startMs, long durationMs, int color) {
        return on(Type.CROSS, scope, optionIndex, target, startMs, durationMs, color);
    }

    public static ExplainMark arrow(String scope, int optionIndex, String target, long startMs, long durationMs, int color) {
        return on(Type.ARROW, scope, optionIndex, target, startMs, durationMs, color);
    }

    /** Handwritten text on the board, in the default size. */
    public static ExplainMark write(String text, long startMs, long durationMs, int color) {
        return write(text, DEFAULT_WRITE_SIZE, startMs, durationMs, color);
    }

    public static ExplainMark write(String text, float size, long startMs, long durationMs, int color) {
        ExplainMark m = on(Type.WRITE, "board", -1, text, startMs, durationMs, color);
        m.strokeWidth = size;
        return m;
    }
}
