/*
 * Turns epoch seconds and durations into text, using Chinese-locale patterns and the device's
 * default time zone.
 */
package cn.pribetra.app.uilts;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式。
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    /** 秒级时间戳 → yyyy-MM-dd HH:mm:ss */
    public static String formatTimestamp(long seconds) {
        // Multiplies by 1000 because Date takes milliseconds, so callers must pass seconds, not
        // millis.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(seconds * 1000L));
    }

    /** 今天 yyyy-MM-dd */
    public static String getTodayDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
    }

    /** 秒数 → HH:mm:ss，如 3725 → 01:02:05 */
    public static String formatDuration(long seconds) {
        // Negative input is clamped to 0, giving 00:00:00; hours do not wrap, so 90000 gives
        // 25:00:00.
        long s = Math.max(0, seconds);
        return String.format(Locale.CHINA, "%02d:%02d:%02d", s / 3600, s % 3600 / 60, s % 60);
    }
}
