package cn.pribetra.app.container.layout;

import java.util.Locale;

/**
 * 图片占位槽的纯函数高度计算工具类（无 Android 依赖）。
 */
public final class ImagePlaceholder {

    /** 占位槽与配图使用同一高度。 */
    public static final boolean SAME_BOX_AS_IMAGE = true;

    /** 不占位（高度 0）。 */
    public static final String RATIO_NONE = "none";
    /** 宽:高 = 16:9。 */
    public static final String RATIO_16_9 = "16:9";
    /** 宽:高 = 4:3。 */
    public static final String RATIO_4_3 = "4:3";
    /** 宽:高 = 1:1。 */
    public static final String RATIO_1_1 = "1:1";

    /** {@code w/h} 的下限（{@link #heightForAspect}）。 */
    public static final float MIN_ASPECT = 0.75f;
    /** {@code w/h} 的上限（{@link #heightForAspect}）。 */
    public static final float MAX_ASPECT = 16f / 9f;

    private ImagePlaceholder() {}

    /**
     * 取该 {@code ratio} 的 w/h 比例（{@link #RATIO_NONE} 或未知返回 0 = 不占位）。
     */
    public static float aspect(String ratio) {
        String r = of(ratio);
        // of() normalizes case and whitespace; a null or unknown ratio gives 0, which means no
        // placeholder.
        if (r == null || RATIO_NONE.equals(r)) return 0f;
        if (RATIO_16_9.equals(r)) return 16f / 9f;
        if (RATIO_4_3.equals(r)) return 4f / 3f;
        if (RATIO_1_1.equals(r)) return 1f;
        return 0f;
    }

    /**
     * 占位槽高度（dp）：{@code colMaxTextW / aspect}；比例未知 / none 或宽度 ≤ 0 时返回 0。
     */
    public static int heightFor(String ratio, int colMaxTextW) {
        float a = aspect(ratio);
        if (a <= 0f || colMaxTextW <= 0) return 0;
        // Example: width 320 gives 180 for 16:9, 240 for 4:3 and 320 for 1:1.
        return Math.round(colMaxTextW / a);
    }

    /**
     * 把图片 {@code w/h} 比例 clamp 到 [{@link #MIN_ASPECT},{@link #MAX_ASPECT}] 后再算高；
     * 宽度 ≤ 0 或比例 ≤ 0 时返回 0。
     */
    public static int heightForAspect(float imgAspectWH, int colMaxTextW) {
        if (colMaxTextW <= 0) return 0;
        if (imgAspectWH <= 0f) return 0;
        float raw = imgAspectWH;
        // Example at width 320: aspect 3.0 clamps to 16:9 and gives 180; aspect 0.5 clamps to 0.75
        // and gives 427.
        if (raw > MAX_ASPECT) raw = MAX_ASPECT;
        if (raw < MIN_ASPECT) raw = MIN_ASPECT;
        return Math.round(colMaxTextW / raw);
    }

    /**
     * 最终占位盒高度：{@code ratio==none} 返回 0；{@code imgAspectWH>0} 时按 {@link #heightForAspect}；
     * 其余按 {@link #heightFor}。
     */
    public static int boxHeight(String ratio, float imgAspectWH, int colMaxTextW) {
        // An explicit none wins even when the image aspect is known; a null ratio is not treated
        // as none here.
        if (ratio != null && RATIO_NONE.equalsIgnoreCase(ratio.trim())) return 0;
        // A known image aspect takes precedence over the configured ratio.
        if (imgAspectWH > 0f) return heightForAspect(imgAspectWH, colMaxTextW);
        return heightFor(ratio, colMaxTextW);
    }

    /** 是否超宽比例（{@code imgAspectWH > MAX_ASPECT}）。 */
    public static boolean isUltrawide(float imgAspectWH) {
        return imgAspectWH > MAX_ASPECT;
    }

    /** 所有取值。 */
    public static String[] codes() {
        return new String[]{RATIO_NONE, RATIO_16_9, RATIO_4_3, RATIO_1_1};
    }

    /** 按 code 解析（忽略大小写与首尾空白），未知返回 null。 */
    public static String of(String code) {
        if (code == null) return null;
        // Locale.ROOT keeps the lowercasing independent of the device locale.
        String t = code.trim().toLowerCase(Locale.ROOT);
        for (String c : codes()) {
            if (c.equals(t)) return c;
        }
        return null;
    }

    /** 人读摘要。 */
    public static String describe(String ratio, int colMaxTextW) {
        StringBuilder sb = new StringBuilder();
        // h comes from heightFor only, so the image-aspect clamp is not reflected here.
        sb.append("ratio=").append(of(ratio) == null ? "unset" : of(ratio))
                .append(" w=").append(colMaxTextW)
                .append(" h=").append(heightFor(ratio, colMaxTextW))
                .append(" maxAspect=").append(Math.round(MAX_ASPECT * 1000) / 1000f);
        return sb.toString();
    }
}
