package cn.pribetra.app.container.note;

/**
 * 标记重复描摹（N 次，N=1..3）的纯逻辑：遍数钳制、位姿微偏移、遍透明。
 */
public final class NoteRetrace {

    /** 最大描摹遍数。 */
    public static final int MAX_PASSES = 3;

    private NoteRetrace() {
    }

    /** 把遍数钳进 {@code [1, 3]}。 */
    public static int clampPasses(int passes) {
        // Zero or negative pass counts become a single pass instead of failing; anything above
        // MAX_PASSES is cut to 3.
        if (passes <= 1) {
            return 1;
        }
        return Math.min(passes, MAX_PASSES);
    }

    /** 是否是重笔遍：遍序号（0 起）不小于 2。 */
    public static boolean isHeavyPass(int pass) {
        // Pass indexes are 0-based, so with at most three passes only the third pass is heavy.
        return pass >= 2;
    }

    /**
     * 第 {@code pass} 遍（0 起）的透明度：末遍为基础透明度，之前各遍从 55% 起按遍序线性升高。
     * {@code alpha} 不在 (0, 255] 内时按 255。
     */
    public static int passAlpha(int pass, int passes, int alpha) {
        int a = (alpha <= 0 || alpha > 255) ? 255 : alpha;
        int n = clampPasses(passes);
        if (n <= 1) {
            return a; // 单遍：基础透明度不变
        }
        int last = n - 1;
        if (pass >= last) {
            return a;
        }
        // pass 0 → 0.55；越接近末遍越接近 1
        float f = 0.55f + 0.45f * ((float) pass / (float) last);
        // Example with passes=3 and alpha=200: last=2, so pass 0 gives round(200*0.55)=110, pass 1
        // gives round(200*0.775)=155, and pass 2 returns 200.
        return Math.max(1, Math.round(a * f));
    }

    /** 第 {@code pass} 遍的水平微偏移（px），幅度随 w 与 h 增大；w 非正时为 0。 */
    public static float passDx(long seed, int pass, int w, int h) {
        if (w <= 0) {
            return 0f;
        }
        // Each method uses its own constant offset and multipliers, so dx, dy, rotation and scale
        // draw from separate seeds for the same seed, pass and w.
        long s = seed + 1009L + w * 37L + pass * 131L;
        float t = 0.91f * w + pass * 0.37f;
        return NoteNoise.jitter(s, t, h * 0.035f * w);
    }

    /** 第 {@code pass} 遍的垂直微偏移（px），幅度随 w 与 h 增大；w 非正时为 0。 */
    public static float passDy(long seed, int pass, int w, int h) {
        if (w <= 0) {
            return 0f;
        }
        long s = seed + 2003L + w * 53L + pass * 149L;
        float t = 0.77f * w + pass * 0.43f;
        return NoteNoise.jitter(s, t, h * 0.045f * w);
    }

    /** 第 {@code pass} 遍的微旋转（度）；w 非正时为 0。 */
    public static float passRot(long seed, int pass, int w) {
        if (w <= 0) {
            return 0f;
        }
        long s = seed + 3001L + w * 71L + pass * 167L;
        float t = 0.63f * w + pass * 0.29f;
        return NoteNoise.jitter(s, t, w * 0.6f);
    }

    /** 第 {@code pass} 遍的缩放微变（以 1 倍为中心）；w 非正时为 1。 */
    public static float passScale(long seed, int pass, int w) {
        if (w <= 0) {
            return 1f;
        }
        long s = seed + 4001L + w * 89L + pass * 181L;
        float t = 0.53f * w + pass * 0.31f;
        return 1f + NoteNoise.jitter(s, t, w * 0.012f);
    }
}
