/*
 * Rate-limits actions across the whole process: allowAction passes only when more than one second
 * has passed since the last allowed call.
 */
package cn.pribetra.app.uilts;

/**
 * 防止快速连点：两次允许的操作间隔需超过 1 秒。
 */
public class ClickThrottle {

    private static long lastAllowedTime = 0L;

    /**
     * @return 距上一次允许操作超过 1 秒则放行并更新时间戳，否则拒绝。
     */
    public static boolean allowAction() {
        long now = System.currentTimeMillis();
        if (now - lastAllowedTime > 1000L) {
            lastAllowedTime = now;
            return true;
        }
        return false;
    }
}
