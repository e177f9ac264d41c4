/*
 * The debug, info and verbose methods discard their arguments. The throwable methods write the
 * class name and full stack trace to Logcat: logIgnored as a warning, the others as errors under a
 * separate tag. log, logException, logThrowable and report all route to logError.
 */
package cn.pribetra.app.uilts;

import android.util.Log;

public class LogUtils {

    // 不输出任何内容
    public static void logDebug(String errorMessage) {
    }

    // 不输出任何内容
    public static void logInfo(String tag, String msg) {
    }

    // 不输出任何内容
    public static void logVerbose(String tag, String msg) {
    }

    /**
     * 含异常的可抑制日志，供兜底 catch 使用。
     *
     * tag = "yhzj-ignored"，
     * msg = 异常类简名，throwable = 完整堆栈。
     */
    public static void logIgnored(Throwable throwable) {
        // A null throwable is ignored, and a failure inside Log itself is swallowed, so calling
        // this from a catch block never throws.
        if (throwable == null) return;
        try {
            Log.w("yhzj-ignored", throwable.getClass().getSimpleName(), throwable);
        } catch (Throwable ignored) {
        }
    }

    /** 错误日志：异常写入 Logcat（tag = "yhzj-error"）。 */
    public static void logError(Throwable throwable) {
        if (throwable == null) return;
        try {
            Log.e("yhzj-error", throwable.getClass().getSimpleName(), throwable);
        } catch (Throwable ignored) {
        }
    }

    public static void log(Throwable throwable) {
        logError(throwable);
    }

    public static void logException(Throwable throwable) {
        logError(throwable);
    }

    public static void logThrowable(Throwable throwable) {
        logError(throwable);
    }

    public static void report(Throwable throwable) {
        logError(throwable);
    }
}
