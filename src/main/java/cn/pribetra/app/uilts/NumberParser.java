/*
 * Parses text as a double or a long after trimming, and returns the caller's default for anything
 * unparsable.
 */
package cn.pribetra.app.uilts;

/**
 * 文字转数字，解析不了时用默认值。
 */
public final class NumberParser {

    private NumberParser() {
    }

    public static double parseOrDefault(String text, double defaultValue) {
        try {
            // Null text throws inside the try, so it also yields the default.
            return Double.parseDouble(text.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static long parseLongOrDefault(String text, long defaultValue) {
        try {
            // Only whole numbers parse: " 12 " gives 12, while "1.5" or an out-of-range value
            // gives the default.
            return Long.parseLong(text.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static long parseLong(String text, long defaultValue) {
        return parseLongOrDefault(text, defaultValue);
    }
}
