/*
 * Finds the hue rotation angle that brings every PALETTE color closest to a theme color's hue, and
 * builds the matching 4x5 color matrix. getOptimalColorMatrix calls findBestHueRotation, which
 * scores each candidate angle with maxHueDeviation. That method builds a matrix with
 * createHueRotationMatrix, applies it to each palette color with applyColorMatrix, and measures
 * the result with getHue. All methods are static, and the only state they share is the PALETTE
 * array.
 */
package cn.pribetra.app.theme;

/**
 * 色相旋转矩阵计算工具类。
 *
 * <p>对于任意主题色，本工具通过数值优化寻找色相旋转角度 θ，
 * 使得 PALETTE 中所有颜色经过该旋转后，其色相与主题色色相的最大角距离最小。
 * 先以 1° 步长枚举 ±180°，再在最优值附近以 0.01° 步长在 ±1° 内精修。
 */
public final class ColorHueUtils {

    // 参与色相偏差评估的调色板 (RGB)。
    public static final int[] PALETTE = {16287904, 15759520, 15229064, 16308448, 16287896, 15690387, 15622035};

    /**
     * 计算最优色相旋转角度 (度)。
     * @param themeColor ARGB 主题色
     * @return 最优的色相旋转角度
     */
    public static float findBestHueRotation(int themeColor) {
        float targetHue = getHue(themeColor);
        // This seed is always replaced on the first coarse step, because any deviation is at most
        // 180 and so is below Float.MAX_VALUE.
        float bestRot = getNormalizedHue(themeColor); // 初始猜测
        float minMaxDev = Float.MAX_VALUE;

        // 粗搜索：步长 1.0° (共 361 步)
        for (int i = -180; i <= 180; i++) {
            float rot = i;
            float maxDev = maxHueDeviation(rot, targetHue);
            // The strict comparison keeps the earliest, most negative angle among ties.
            if (maxDev < minMaxDev) {
                minMaxDev = maxDev;
                bestRot = rot;
            }
        }

        // 精搜索：步长 0.01° (共 201 步)
        for (int i = -100; i <= 100; i++) {
            // Refinement is centred on the coarse winner, so the result can fall just outside
            // ±180, for example 180.5 when the coarse best is 180.
            float rot = bestRot + (i * 0.01f);
            float maxDev = maxHueDeviation(rot, targetHue);
            if (maxDev < minMaxDev) {
                minMaxDev = maxDev;
                bestRot = rot;
            }
        }

        return bestRot;
    }

    /**
     * 直接获取最优 4x5 色彩矩阵。
     */
    public static float[] getOptimalColorMatrix(int themeColor) {
        return createHueRotationMatrix(findBestHueRotation(themeColor));
    }

    private static float clamp(float v) {
        // Values below 0 become 0 and values above 1 become 1; for example, 1.2 becomes 1.
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    /**
     * 获取色相减去 338.2° 后归一化到 (-180, 180] 范围的值。
     */
    public static float getNormalizedHue(int argb) {
        // Example: a hue of 0 gives -338.2, and one +360 step yields 21.8.
        float h = getHue(argb) - 338.2f;
        while (h <= -180.0f) h += 360.0f;
        while (h > 180.0f) h -= 360.0f;
        return h;
    }

    /**
     * 计算任意 ARGB 颜色的色相 (度, 0-360°)。
     */
    public static float getHue(int argb) {
        float r = ((argb >> 16) & 0xFF) / 255f;
        float g = ((argb >>  8) & 0xFF) / 255f;
        float b = ((argb      ) & 0xFF) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float delta = max - min;
        // Grays, where r, g and b are equal, report hue 0.
        if (delta == 0) return 0;
        float h;
        if (max == r) {
            // Example: r=1, g=0, b=0.5 gives -0.5, which becomes -30 after scaling and wraps below
            // to 330.
            h = ((g - b) / delta) % 6f;
        } else if (max == g) {
            h = ((b - r) / delta) + 2f;
        } else {
            h = ((r - g) / delta) + 4f;
        }
        // Converts the sector index, in units of 60 degrees, to degrees.
        h *= 60f;
        if (h < 0) h += 360f;
        return h;
    }

    /**
     * 生成给定 theta (度) 的 4x5 色彩矩阵。
     */
    public static float[] createHueRotationMatrix(float theta) {
        double rad = Math.toRadians(theta);
        float cos = (float) Math.cos(rad);
        float sin = (float) Math.sin(rad);
        float[] m = new float[20];
        // The matrix is row-major, with rows for R, G, B and A and five columns, the fifth being
        // an offset. At theta 0, cos=1 and sin=0, so m[0]=1 and m[1]=m[2]=0, giving the identity.
        m[0] = 0.213f + cos * 0.787f - sin * 0.213f;
        m[1] = 0.715f - cos * 0.715f - sin * 0.715f;
        m[2] = 0.072f - cos * 0.072f + sin * 0.928f;
        m[3] = 0f;
        m[4] = 0f;
        m[5] = 0.213f - cos * 0.213f + sin * 0.143f;
        m[6] = 0.715f + cos * 0.28500003f + sin * 0.140f;
        m[7] = 0.072f - cos * 0.072f - sin * 0.283f;
        m[8] = 0f;
        m[9] = 0f;
        m[10] = 0.213f - cos * 0.213f - sin * 0.787f;
        m[11] = 0.715f - cos * 0.715f + sin * 0.715f;
        m[12] = 0.072f + cos * 0.928f + sin * 0.072f;
        m[13] = 0f;
        m[14] = 0f;
        m[15] = 0f;
        m[16] = 0f;
        m[17] = 0f;
        // The alpha row passes alpha through unchanged.
        m[18] = 1f;
        m[19] = 0f;
        return m;
    }

    /**
     * 计算一个旋转角度 θ 下，PALETTE 中所有颜色经过旋转后
     * 色相到目标色相的最大角距离。
     * 返回值越小，该 θ 越好。
     */
    private static float maxHueDeviation(float theta, float targetHue) {
        float[] mat = createHueRotationMatrix(theta);
        float maxDev = 0f;
        for (int c : PALETTE) {
            // Sets full alpha on the palette color; getHue ignores alpha.
            int rotated = applyColorMatrix(c | 0xFF000000, mat);
            float hue = getHue(rotated);
            float dev = Math.abs(hue - targetHue);
            // Folds wrap-around; for example, hue 350 against target 10 gives 340, which folds to
            // 20.
            if (dev > 180f) dev = 360f - dev;
            if (dev > maxDev) maxDev = dev;
        }
        return maxDev;
    }

    /**
     * 将 4x5 色彩矩阵应用到一个 ARGB 颜色。
     * Alpha 通道保持不变。
     */
    public static int applyColorMatrix(int argb, float[] m) {
        float r = ((argb >> 16) & 0xFF) / 255f;
        float g = ((argb >>  8) & 0xFF) / 255f;
        float b = ((argb      ) & 0xFF) / 255f;
        // Only the RGB rows and their offset columns are read. Clamping before scaling keeps each
        // channel within 0..255, so the shifts below do not spill into neighbouring bytes.
        float rr = clamp(m[0] * r + m[1] * g + m[2] * b + m[4]);
        float gg = clamp(m[5] * r + m[6] * g + m[7] * b + m[9]);
        float bb = clamp(m[10] * r + m[11] * g + m[12] * b + m[14]);
        int ri = Math.round(rr * 255f);
        int gi = Math.round(gg * 255f);
        int bi = Math.round(bb * 255f);
        // Keeps the input's alpha byte.
        return (argb & 0xFF000000) | (ri << 16) | (gi << 8) | bi;
    }
}
