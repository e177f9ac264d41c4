/*
 * Keeps one shift key per calendar day in a private SharedPreferences file, keyed by yyyy-MM-dd
 * strings, and derives monthly counts and hours from the SHIFTS table. Writing null deletes a day,
 * and clearMonth drops every key that shares a month's prefix. Every table lookup matches on
 * column 0 and falls back when a key is unknown.
 */
package cn.pribetra.app.system.activity.nurse;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 排班 CRUD + 月统计 存储.
 */
public final class NurseShiftStore {

  /* ── Data types ──── */

  /** key, label, isNight (0/1), hours */
  public static final String[][] SHIFTS = {
      {"day", "早班", "0", "8"},
      {"smallNight", "小夜", "1", "8"},
      {"bigNight", "大夜", "1", "8"},
      {"night", "夜班", "1", "8"},
      {"afterNight", "下夜", "0", "4"},
      {"off", "休", "0", "0"},
  };

  /* ── Date helpers ──── */

  public static String todayKey() {
    // Uses the same zero-padded pattern as formatDateKey, so today's key matches the entry written
    // for the current date.
    return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
  }

  public static String formatDateKey(int year, int month, int day) {
    // month is zero-based like Calendar.MONTH, hence the +1, so month 0 with day 5 gives a key
    // ending in -01-05.
    return String.format(Locale.CHINA, "%04d-%02d-%02d", year, month + 1, day);
  }

  /* ── CRUD ──── */

  public static String getTodayShift(Context ctx) {
    return readValue(ctx, todayKey());
  }

  public static String readValue(Context ctx, String key) {
    return prefs(ctx).getString(key, null);
  }

  public static void writeValue(Context ctx, String key, String shiftKey) {
    SharedPreferences.Editor ed = prefs(ctx).edit();
    // A null shift clears the day instead of storing a value.
    if (shiftKey == null) {
      ed.remove(key);
    } else {
      ed.putString(key, shiftKey);
    }
    ed.apply();
  }

  public static void clearMonth(Context ctx, int year, int month) {
    SharedPreferences.Editor ed = prefs(ctx).edit();
    // The first seven characters of the day-1 key form the yyyy-MM prefix that every day of that
    // month shares.
    String prefix = formatDateKey(year, month, 1).substring(0, 7);
    SharedPreferences p = prefs(ctx);
    for (String k : p.getAll().keySet()) {
      if (k.startsWith(prefix)) ed.remove(k);
    }
    ed.apply();
  }

  /* ── Stats ──── */

  public static final class MonthStats {
    public int nightCount = 0;
    public int dayCount = 0;
    public float totalHours = 0;
  }

  public static MonthStats countMonth(Context ctx, int year, int month) {
    MonthStats m = new MonthStats();
    Calendar cal = Calendar.getInstance();
    // The day is pinned to 1 before asking for the month's length, so the loop visits between 28
    // and 31 keys.
    cal.set(year, month, 1);
    int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

    for (int d = 1; d <= days; d++) {
      String key = formatDateKey(year, month, d);
      String val = readValue(ctx, key);
      // Unset days and off days add to no counter and no hours.
      if (val == null || "off".equals(val)) continue;

      if (isNightShift(val)) {
        m.nightCount++;
      } else if ("day".equals(val)) {
        m.dayCount++;
      }
      // Hours are summed for every non-off key, including keys counted as neither night nor day: a
      // day, a bigNight and an afterNight give dayCount 1, nightCount 1 and 20 hours.
      m.totalHours += getHours(val);
    }
    return m;
  }

  /* ── Utils ──── */

  public static float getHours(String shiftKey) {
    for (String[] s : SHIFTS) {
      // Column 3 holds the hours, and keys not in SHIFTS yield 0.
      if (s[0].equals(shiftKey)) return Float.parseFloat(s[3]);
    }
    return 0;
  }

  public static boolean isNightShift(String shiftKey) {
    for (String[] s : SHIFTS) {
      if (s[0].equals(shiftKey)) return "1".equals(s[2]);
    }
    return false;
  }

  /** 简写 */
  public static String getShortLabel(String shiftKey) {
    if ("day".equals(shiftKey)) return "早";
    if ("smallNight".equals(shiftKey)) return "小";
    if ("bigNight".equals(shiftKey)) return "大";
    if ("night".equals(shiftKey)) return "夜";
    if ("afterNight".equals(shiftKey)) return "下";
    if ("off".equals(shiftKey)) return "休";
    return shiftKey;
  }

  /** 完整中文名 */
  public static String getShiftLabel(String shiftKey) {
    for (String[] s : SHIFTS) {
      if (s[0].equals(shiftKey)) return s[1];
    }
    return shiftKey;
  }

  private static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences("nurse_shift_v1", Context.MODE_PRIVATE);
  }
}
