/*
 * Pure float math for the photo capture effect: normalizing desk kind and strength, fitting a page
 * box into a panel, and deriving tilted corners, shadow offset, vignette alpha and wood grain
 * lines from a strength and seed. Each strength-based method first passes its input through
 * clampStrength, so NaN and out-of-range values reach the formulas only as values in [0, 0.6].
 */
package cn.pribetra.app.container.note;

import java.util.Locale;

/**
 * 拍摄态数学：台面、纸框、倾斜四角、阴影偏移、暗角与木纹线。
 */
public final class NoteCapture {
    private NoteCapture() {}

    /** 台面白名单（非法值兜底 plain） */
    public static final String[] DESK_KINDS = { "wood", "plain", "paper" };
    /** 兜底台面 */
    public static final String DESK_FALLBACK = "plain";
    /** 拍摄强度上限 */
    public static final float MAX_STRENGTH = 0.60f;

    /** 强度限于 [0, 0.6]，NaN 取 0.3 */
    public static float clampStrength(float s) {
        if (Float.isNaN(s)) return 0.30f;
        // Example: 0.8 becomes 0.6, -0.1 becomes 0, and 0.45 passes through unchanged.
        return s < 0f ? 0f : (s > MAX_STRENGTH ? MAX_STRENGTH : s);
    }

    /** 台面归一（非法/空 → plain） */
    public static String deskKind(String raw) {
        // Null becomes an empty string, which matches no entry, so null, blank and unknown names
        // all return plain, while " Wood " returns wood.
        String k = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        for (String d : DESK_KINDS) if (d.equals(k)) return k;
        return DESK_FALLBACK;
    }

    /**
     * 台面基色：wood 棕 / paper 暖白 / 其余（plain）灰。
     */
    public static int deskTint(String kind) {
        switch (deskKind(kind)) {
            case "wood": return 0xFFB98A5A;
            case "paper": return 0xFFE8E4DC;
            default: return 0xFFBFBAB4;
        }
    }

    /**
     * 按页面宽高比在面板中居中的纸框 { left, top, right, bottom }；
     * margin 为每边留白比例，限于 [0, 0.35]；pageRatio ≤ 0.05 时取 0.7071。
     */
    public static float[] paperBox(float panelW, float panelH, float pageRatio, float margin) {
        if (margin < 0f) margin = 0f;
        else if (margin > 0.35f) margin = 0.35f;
        float avW = Math.max(1f, panelW * (1f - margin * 2f));
        float avH = Math.max(1f, panelH * (1f - margin * 2f));
        if (pageRatio <= 0.05f) pageRatio = 0.7071f;
        float w, h;
        // Example: a 1000 by 800 panel with margin 0.075 leaves 850 by 680; 850/680 is 1.25, wider
        // than 0.7071, so height fills at 680, width is 480.8, and the box is {259.6, 60, 740.4,
        // 740}.
        if (avW / avH > pageRatio) { h = avH; w = h * pageRatio; }
        else { w = avW; h = w / pageRatio; }
        float left = (panelW - w) / 2f;
        float top = (panelH - h) / 2f;
        return new float[] { left, top, left + w, top + h };
    }

    /**
     * 倾斜四角（ULx,ULy,URx,URy,LRx,LRy,LLx,LLy）：strength 抬升透视 + 小抖动。
     * inset 为四边内缩量。
     */
    public static float[] quadCorners(int w, int h, float inset, float strength, long seed) {
        return quadCorners(new float[] { inset, inset, w - inset, h - inset }, strength, seed);
    }

    /**
     * 同上，但以给定目标框（left,top,right,bottom）为基准。
     */
    public static float[] quadCorners(float[] box, float strength, long seed) {
        float s = clampStrength(strength);
        float l = box[0], t = box[1], r = box[2], b = box[3];
        float bw = r - l, bh = b - t;
        // Example: box {0,0,100,200} at strength 0.6 gives k 8.4 and jitter amplitude 0.72; before
        // noise, the top corners move in by 3 along x, the upper right y grows by 2.94 and the
        // lower right y shrinks by 8.4.
        float k = 0.07f * bh * s;       // 透视抬升量
        /* 四角抖动幅度 */
        float jit = Math.min(bw, bh) * 0.012f * s;
        return new float[] {
            l + 0.10f * bw * s * 0.5f + NoteNoise.jitter(seed + 11, 0.17f, jit), t + NoteNoise.jitter(seed + 13, 0.23f, jit),
            r - 0.10f * bw * s * 0.5f + NoteNoise.jitter(seed + 17, 0.31f, jit), t + k * 0.35f + NoteNoise.jitter(seed + 19, 0.37f, jit),
            r + NoteNoise.jitter(seed + 23, 0.43f, jit), b - k + NoteNoise.jitter(seed + 29, 0.53f, jit),
            l + NoteNoise.jitter(seed + 31, 0.61f, jit), b + NoteNoise.jitter(seed + 37, 0.67f, jit)
        };
    }

    /**
     * 阴影偏移：dx=0.01*w*(0.4+s), dy=0.016*w*(0.4+s)。
     * 返回 { offsetX, offsetY }。
     */
    public static float[] shadowOffset(float strength, float w) {
        float s = clampStrength(strength);
        // Example: strength 0.6 and width 1000 give {10, 16}; strength 0 still gives {4, 6.4}, so
        // a shadow offset remains.
        return new float[] { 0.01f * w * (0.4f + s), 0.016f * w * (0.4f + s) };
    }

    public static int vignetteAlpha(float strength) {
        // alpha = 28 + 46 * (strength / 0.6)
        return Math.round(clampStrength(strength) / MAX_STRENGTH * 46f + 28f);
    }

    /**
     * 木纹横线 y 坐标（至少 2 条）：带抖动的间距累加后缩放到面板高度 98%，上留 1%。
     */
    public static float[] woodLineYs(int columns, float panelH, long seed) {
        int n = Math.max(2, columns);
        float[] ys = new float[n];
        float acc = 0f;
        float pitch = panelH / n;
        for (int i = 0; i < n; i++) {
            float h = pitch * (1f + NoteNoise.jitter(3301 + seed, i * 0.83f, 0.35f));
            // For a positive panel height each gap is at least 0.4 of the even pitch, so lines
            // keep their order whatever the noise returns.
            if (h < pitch * 0.4f) h = pitch * 0.4f;
            acc += h;
            ys[i] = acc;
        }
        // Scaling puts the last line at 0.98 of the height plus the 1% top offset, 0.99 in all; a
        // zero height gives acc 0, scale 1 and every line at 0.
        float scale = acc > 0 ? (panelH * 0.98f) / acc : 1f;
        for (int i = 0; i < n; i++) ys[i] = ys[i] * scale + panelH * 0.01f;
        return ys;
    }
}
