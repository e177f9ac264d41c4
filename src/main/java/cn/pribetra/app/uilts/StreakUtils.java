/*
 * Tracks daily check-ins per user as a comma-separated list of "yyyy-MM-dd" dates in
 * AppPreferences, and derives streak state from it. Every read reloads and parses the whole list.
 * markDay rewrites the list in sorted order. A streak stays alive while today or yesterday is
 * checked in.
 */
package cn.pribetra.app.uilts;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class StreakUtils {
    public static String dateStringOffset(int daysOffset) {
        Calendar cal = Calendar.getInstance();
        // Adding to DAY_OF_YEAR rolls across month and year boundaries, so -1 on the first day of
        // a year gives the last day of the previous year.
        cal.add(Calendar.DAY_OF_YEAR, daysOffset);
        return formatDate(cal.getTime());
    }

    public static boolean isStreakAlive(String userId) {
        if (userId == null || userId.isEmpty()) return false;
        TreeSet<String> days = loadDays(userId);
        if (days.isEmpty()) return false;
        boolean checkedToday = isCheckedIn(userId, today());
        boolean checkedYesterday = isCheckedIn(userId, dateStringOffset(-1));
        // A check-in yesterday keeps the streak alive all of today, even before today's check-in.
        if (checkedToday || checkedYesterday) return true;
        return false;
    }

    public static boolean isCheckedIn(String userId, String date) {
        return loadDays(userId).contains(date);
    }

    private static String streakKey(String userId) {
        return "streak_days_" + userId;
    }

    public static void markDay(String userId, String date) {
        // Rejects dates shorter than the 10 characters of "yyyy-MM-dd"; longer strings are stored
        // as given. The TreeSet drops duplicates and keeps dates in sorted string order.
        if (userId == null || userId.isEmpty() || date == null || date.length() < 10) return;
        TreeSet<String> days = loadDays(userId);
        days.add(date);
        saveDays(userId, days);
    }

    public static void markToday(String userId) {
        markDay(userId, today());
    }

    private static TreeSet<String> loadDays(String userId) {
        TreeSet<String> result = new TreeSet<>();
        if (userId == null || userId.isEmpty()) return result;
        String raw = AppPreferences.getInstance().getStringOrDefault(streakKey(userId), "");
        if (raw == null) return result;
        StringTokenizer stringTokenizer = new StringTokenizer(raw, ",");
        while (stringTokenizer.hasMoreTokens()) {
            // Tokens are trimmed, so spaces after commas do not break lookups.
            result.add(stringTokenizer.nextToken().trim());
        }
        return result;
    }

    public static int getStreak(String userId) {
        if (userId == null || userId.isEmpty()) return 0;
        TreeSet<String> days = loadDays(userId);
        if (days.isEmpty()) return 0;
        String today = today();
        if (!days.contains(today)) {
            String yesterday = dateStringOffset(-1);
            if (!days.contains(yesterday)) {
                return 0;
            }
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        Calendar cal = Calendar.getInstance();
        // Counting starts from today when it is checked in; otherwise it starts from yesterday,
        // which the check above guarantees is present.
        String startDay = days.contains(today) ? today : dateStringOffset(-1);
        try {
            cal.setTime(sdf.parse(startDay));
        } catch (Exception e) {
            return 0;
        }
        int streak = 0;
        // Walks back one day at a time until a date is missing. Example: today, yesterday and the
        // day before checked, with a gap before them, gives 3. With only yesterday and the day
        // before, it gives 2.
        while (true) {
            String d = sdf.format(cal.getTime());
            if (days.contains(d)) {
                streak++;
                cal.add(Calendar.DAY_OF_YEAR, -1);
            } else {
                break;
            }
        }
        return streak;
    }

    public static String today() {
        return formatDate(new Date());
    }

    private static void saveDays(String userId, TreeSet<String> days) {
        StringBuilder sb = new StringBuilder();
        for (String d : days) {
            if (sb.length() > 0) sb.append(',');
            sb.append(d);
        }
        AppPreferences.getInstance().putString(streakKey(userId), sb.toString());
    }

    private static String formatDate(Date d) {
        // A new SimpleDateFormat per call avoids sharing that non-thread-safe class; the default
        // time zone decides which date a moment falls on.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        return sdf.format(d);
    }
}
