/*
 * Forwards test messages to LogUtils.logDebug as debug log lines.
 */
package cn.pribetra.app.uilts;

/**
 * Debug log line, as {@link LogUtils#logDebug}.
 */
public final class LogFactory {

    private LogFactory() {
    }

    public static void test(String msg) {
        LogUtils.logDebug(msg);
    }
}
