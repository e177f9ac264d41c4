/*
 * Computes tape-strip numbers without drawing anything: alpha limits for the white cover strip and
 * its ghost trace, plus a four-corner quad around a strip's centre line. Every corner of the quad
 * is shifted by NoteNoise jitter, keyed by the seed plus a different offset per coordinate.
 */
package cn.pribetra.app.container.note;

/**
 * 贴纸胶带：透明度规范与带抖动的胶带四边形（纯计算，不涉及绘制）。
 */
public final class NoteTape {

    /** 胶带高相对于 h 的比例。 */
    public static final float HEIGHT_RATIO = 1.06f;

    private NoteTape() {
    }

    /** 白纸条透明度：非正值取 210，上限 235。 */
    public static int coverAlpha(int seedAlpha) {
        // Example: 0 gives 210, 250 gives 235 and 180 stays 180.
        if (seedAlpha <= 0) {
            return 210;
        }
        if (seedAlpha > 235) {
            return 235;
        }
        return seedAlpha;
    }

    /** 胶带残影透明度：基础透明度（非正按 255，上限 255）的 34%，至少 1。 */
    public static int ghostAlpha(int erase) {
        // Example: erase = 200 gives round(68.0) = 68, and erase = 0 uses 255, giving round(86.7)
        // = 87.
        return Math.max(1, Math.round((erase > 0 ? Math.min(erase, 255) : 255) * 0.34f));
    }

    /**
     * 胶带四边形 [x0,y0,...,x3,y3]：左上、右上、右下、左下，各点带由 seed 决定的抖动。
     *
     * @param left  贴纸条一端
     * @param right 贴纸条另一端
     * @param cy    贴纸条中心 y
     * @param h     基准高（px），胶带高为 {@link #HEIGHT_RATIO} 倍
     */
    public static float[] quad(float left, float right, float cy, int h, long seed) {
        // Sorting the ends lets callers pass them in either order.
        float l = Math.min(left, right);
        float r = Math.max(left, right);
        // Example: h = 20 gives half = 10.6, so the quad spans cy - 10.6 to cy + 10.6 before
        // jitter.
        float half = HEIGHT_RATIO * h * 0.5f;
        float top = cy - half;
        float bot = cy + half;
        // Horizontal jitter is 34% of h and vertical jitter 10%. The bottom corners use 70% of the
        // horizontal amount.
        float jx = h * 0.34f;
        float jy = h * 0.10f;
        return new float[]{
                l + NoteNoise.jitter(11L + seed, 0.13f, jx), top + NoteNoise.jitter(17L + seed, 0.29f, jy),
                r + NoteNoise.jitter(23L + seed, 0.41f, jx), top + NoteNoise.jitter(31L + seed, 0.53f, jy),
                r + NoteNoise.jitter(37L + seed, 0.67f, jx * 0.7f), bot + NoteNoise.jitter(41L + seed, 0.79f, jy),
                l + NoteNoise.jitter(47L + seed, 0.91f, jx * 0.7f), bot + NoteNoise.jitter(53L + seed, 1.07f, jy),
        };
    }

}
