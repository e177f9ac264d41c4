/*
 * Turns a count of seconds into a zero-padded "hours时:minutes分:seconds秒" string by peeling off
 * whole hours, then whole minutes, and keeping the rest as seconds.
 */
package cn.pribetra.app.uilts;

public class DurationFormatter {
    public static String formatDuration(long duration) {
        int seconds = (int) (duration);
        int hour = 0;
        int min = 0;
        int sec = 0;
        // Example: 3725 gives hour 1 with 125 left, then min 2 with 5 left, so the result is
        // "01时:02分:05秒". Hours have no upper cap, so 360000 prints "100时:00分:00秒".
        if (3600 <= seconds) {
            hour = seconds / 3600;
            seconds = seconds - 3600 * hour;
        }
        if (60 <= seconds) {
            min = seconds / 60;
            seconds = seconds - 60 * min;
        }
        if (0 <= seconds) {
            sec = seconds;
        }
        StringBuilder sb = new StringBuilder();
        if (hour < 10) {
            sb.append("0").append(hour).append("时:");
        } else {
            sb.append(hour).append("时:");
        }

        if (min < 10) {
            sb.append("0").append(min).append("分:");
        } else {
            sb.append(min).append("分:");
        }

        if (sec < 10) {
            sb.append("0").append(sec).append("秒");
        } else {
            sb.append(sec).append("秒");
        }
        return sb.toString();
    }

}
