package cn.pribetra.app.container.note;

/**
 * 噪声 / 扫描线 / 黄色叠加 三路强度到 alpha、间距与颜色的换算。
 */
public final class NoteTone {

    private NoteTone() {}

    /** 三路强度上限。 */
    public static final float MAX = 0.8f;

    /** 默认强度。 */
    public static final float DEFAULT_NOISE = 0.35f;
    public static final float DEFAULT_SCANLINE = 0.25f;
    public static final float DEFAULT_YELLOW = 0.35f;

    private static final int CAP_NOISE = 30;     // 叠加层 alpha 上限（噪声）
    private static final int CAP_SCANLINE = 20;  // 叠加层 alpha 上限（扫描线暗线）
    private static final int CAP_YELLOW = 34;    // 黄色叠加 alpha 上限

    /** 夹取到 [0, {@link #MAX}]（NaN → 0） */
    public static float clamp(float value) {
        if (Float.isNaN(value)) return 0f;
        return value < 0f ? 0f : (value > MAX ? MAX : value);
    }

    /** 噪声叠加层 alpha；alpha &lt; 3 视为关 */
    public static int noiseAlpha(float value) {
        // Adding 0.5 rounds to the nearest value. Default 0.35 gives 18, and values below 0.05
        // round under 3, so the layer is off.
        int a = (int) Math.min(CAP_NOISE, clamp(value) * 50f + 0.5f);
        return a < 3 ? 0 : a;
    }

    /** 扫描线暗线 alpha；alpha &lt; 3 视为关 */
    public static int scanLineAlpha(float value) {
        int a = (int) Math.min(CAP_SCANLINE, clamp(value) * 32f + 0.5f);
        return a < 3 ? 0 : a;
    }

    /** 扫描线间距（16px 起，强度越大线越密） */
    public static int scanLinePeriod(float value) {
        // Strength 0 gives a 16 px period; the maximum 0.8 gives 8 px.
        return Math.round(16f - clamp(value) * 10f);
    }

    /**
     * 黄色叠加色（ARGB）；alpha &lt; 3 时返回 0 = 关。
     */
    public static int yellowOverlay(float value) {
        // Default 0.35 gives 20.8, which truncates to 20; the maximum 0.8 is capped at 34.
        int a = (int) Math.min(CAP_YELLOW, clamp(value) * 58f + 0.5f);
        if (a < 3) return 0;
        return (a << 24) | 0xB98A4A;
    }
}
