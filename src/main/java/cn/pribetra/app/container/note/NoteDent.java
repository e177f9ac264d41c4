/*
 * Pure functions that map one dent strength to the numbers for a faint shadow, highlight and inner
 * tone. Every function that takes strength clamps it to 0..1 first, except offsetX.
 */
package cn.pribetra.app.container.note;

/**
 * 压痕（Dent）：低调凹陷感参数。纯函数模块，不画图、不碰 Canvas。
 *
 * 压痕由「微阴影 + 微高光 + 轻内底色」组成，用强度 0~1 统一调节。
 */
public final class NoteDent {

    /** 默认强度：轻微但可辨 */
    public static final float DEFAULT_STRENGTH = 0.55f;
    public static final float MAX_STRENGTH = 1.0f;

    private NoteDent() {
    }

    /** 将强度收束到 [0,1]，非法值（NaN/负数）归零。 */
    public static float clamp(float strength) {
        if (Float.isNaN(strength)) {
            return 0f;
        }
        if (strength < 0f) {
            return 0f;
        }
        return strength > 1f ? 1f : strength;
    }

    /** 强度不低于 0.05 时启用压痕。 */
    public static boolean enabled(float strength) {
        return clamp(strength) >= 0.05f;
    }

    /** 微阴影透明度（0~46），随强度线性增长。 */
    public static int shadowAlpha(float strength) {
        // For example, 0.55 gives round(38.5)=39, and the cap of 46 is reached from about 0.66
        // upward.
        return Math.min(46, Math.round(clamp(strength) * 70f));
    }

    /** 微阴影偏移（像素，随尺寸缩放，限定在 0.8~1.8；强度过低时为 0）。 */
    public static float offsetPx(float strength, int size) {
        float s = clamp(strength);
        if (s < 0.05f) {
            return 0f;
        }
        // For example, size 48 at strength 0.55 gives 48*0.018*1.05 ≈ 0.91 px, while size 100
        // gives 1.89, cut to 1.8.
        float px = size * 0.018f * (s + 0.5f);
        return Math.min(1.8f, Math.max(0.8f, px));
    }

    /** 微阴影横向偏移：输入量的 0.35 倍。 */
    public static float offsetX(float strength) {
        // The input is not clamped, so 2 gives 0.7 and a negative input stays negative.
        return strength * 0.35f;
    }

    /** 微高光透明度（0~60），随强度线性增长。 */
    public static int highlightAlpha(float strength) {
        return Math.min(60, Math.round(clamp(strength) * 92f));
    }

    /** 把颜色各通道向白色提亮（每通道上限 247），结果不透明。 */
    public static int highlightColor(int surface) {
        int r = (surface >> 16) & 0xFF;
        int g = (surface >> 8) & 0xFF;
        int b = surface & 0xFF;
        r = lift(r);
        g = lift(g);
        b = lift(b);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private static int lift(int channel) {
        // Each channel moves 55% of the way toward 255, capped at 247. For example, 100 becomes
        // 185, and 240 becomes 248, cut to 247.
        int boost = Math.round((255 - channel) * 0.55f);
        return Math.min(247, channel + boost);
    }
}
