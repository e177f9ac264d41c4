package cn.pribetra.app.container;

import android.app.Dialog;

import cn.pribetra.app.container.motion.MotionStyle;

import org.json.JSONObject;

/**
 * 全局动效开关与参数：由配置文档的 packaging.motion（enabled / style / duration）下发，
 * 未下发时动效开启、风格未指定（走默认弹出）、时长 {@link #DEFAULT_DURATION_MS}。
 */
public final class MotionManager {

    static final int DEFAULT_DURATION_MS = 220;

    private static volatile boolean enabled = true;
    private static volatile String style;
    private static volatile int duration = DEFAULT_DURATION_MS;

    private MotionManager() {}

    public static boolean isEnabled() {
        return enabled;
    }

    /** 归一后的风格名（fade / pop / slide_up / none），未指定为 null。 */
    public static String style() {
        return style;
    }

    /** 动效关闭时为 0。 */
    public static int durationMs() {
        return enabled ? duration : 0;
    }

    /** 弹窗进场动效；关闭时只清掉窗口动画。 */
    public static void applyToDialog(Dialog dialog) {
        if (dialog == null || dialog.getWindow() == null) return;
        if (!enabled) {
            dialog.getWindow().setWindowAnimations(0);
            return;
        }
        DialogMotion.popIn(dialog);
    }

    /** packaging.motion；null 时恢复默认。 */
    static void applyFrom(JSONObject motion) {
        if (motion == null) {
            enabled = true;
            style = null;
            duration = DEFAULT_DURATION_MS;
            return;
        }
        enabled = motion.optBoolean("enabled", true);
        style = MotionStyle.normalize(motion.optString("style", null));
        int d = motion.optInt("duration", DEFAULT_DURATION_MS);
        duration = d >= 0 ? d : DEFAULT_DURATION_MS;
    }
}
