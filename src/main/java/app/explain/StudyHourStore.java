/*
 * Keeps a per-attachment listening ledger in a private preferences file. Each h_ record holds a
 * running total, the time of its last addition and a pending amount not yet reported, and a
 * separate "total" key holds the grand sum. addStudyTime raises all three counters, listRecords
 * exposes the non-zero pending amounts to the reporter, and deductStudyTime lowers pending after a
 * report while keeping the total and timestamp. Records beyond the cap are dropped oldest first by
 * last-addition time, and reads fall back to 0 on missing or malformed data.
 */
package app.explain;

import android.content.Context;
import android.content.SharedPreferences;

import cn.pribetra.app.uilts.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Local per-attachment listening-time ledger in the explain_study_hour file.
 *
 * Record format: "total:lastUpdateMs:pending" under h_{attachmentId}, where
 * pending is the part not yet reported. The "total" key holds the sum of all
 * added time.
 */
public final class StudyHourStore {

    private static final String FILE_NAME = "explain_study_hour";
    private static final String PREFIX = "h_";
    /**
     * Not prefixed, so listRecords and trimOldEntries skip it and it is never trimmed.
     */
    private static final String TOTAL_KEY = "total";
    private static final int MAX_RECORDS = 60;

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext()
                .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    private static String key(String attachmentId) {
        return PREFIX + attachmentId;
    }

    /**
     * The attachment's accumulated listening time (0 when unknown).
     */
    public static long getStudyTime(Context ctx, String attachmentId) {
        if (ctx == null || attachmentId == null || attachmentId.isEmpty()) {
            return 0L;
        }
        try {
            return parseTotal(prefs(ctx).getString(key(attachmentId), ""), 0L);
        } catch (Throwable ignore) {
            return 0L;
        }
    }

    /**
     * Add listening time to the attachment's total, its pending part and the
     * grand total. Amounts outside 1..10000 are not added.
     *
     * @return the attachment's accumulated total
     */
    public static long addStudyTime(Context ctx, String attachmentId,
            long seconds) {
        if (ctx == null || attachmentId == null
                || attachmentId.isEmpty()) {
            return 0L;
        }
        // Out-of-range amounts change nothing; the caller still gets the current total, so 0 or
        // 20000 returns what getStudyTime returns.
        if (seconds <= 0 || seconds > 10_000) {
            return getStudyTime(ctx, attachmentId);
        }
        try {
            SharedPreferences sp = prefs(ctx);
            String raw = sp.getString(key(attachmentId), "");
            // A missing record parses as 0, so a first add of 30 writes "30:now:30" and raises the
            // grand total by 30.
            long total = parseTotal(raw, 0L) + seconds;
            long pending = parseField(raw, 2, 0L) + seconds;
            long grand = parseTotal(sp.getString(TOTAL_KEY, ""), 0L) + seconds;
            // The record and the grand total go through one editor, so they are applied together.
            sp.edit()
                    .putString(key(attachmentId),
                            total + ":" + System.currentTimeMillis()
                                    + ":" + pending)
                    .putString(TOTAL_KEY, String.valueOf(grand))
                    .apply();
            // apply() updates the in-memory map at once, so the trim sees this record with its
            // fresh timestamp, where it sorts last.
            trimOldEntries(ctx);
            return total;
        } catch (Throwable e) {
            LogUtils.logIgnored(e);
            return 0L;
        }
    }

    /**
     * Deduct reported time from the pending part, clamped at zero.
     */
    public static void deductStudyTime(Context ctx, String attachmentId,
            long seconds) {
        if (ctx == null || attachmentId == null
                || attachmentId.isEmpty() || seconds <= 0) {
            return;
        }
        try {
            SharedPreferences sp = prefs(ctx);
            String raw = sp.getString(key(attachmentId), "");
            long total = parseTotal(raw, 0L);
            // The timestamp is carried over, so a deduction does not make a record look recent to
            // trimOldEntries. A missing record defaults to now and is written as "0:now:0".
            long lastAt = parseField(raw, 1, System.currentTimeMillis());
            // For example, pending 30 minus 2000 clamps to 0, and pending 5000 minus 2000 leaves
            // 3000.
            long pending = Math.max(0L, parseField(raw, 2, 0L) - seconds);
            sp.edit()
                    .putString(key(attachmentId),
                            total + ":" + lastAt + ":" + pending)
                    .apply();
        } catch (Throwable e) {
            LogUtils.logIgnored(e);
        }
    }

    private static long parseTotal(String raw, long fallback) {
        return parseField(raw, 0, fallback);
    }

    /**
     * Splits on ':' and parses the field at index, so "120:9:30" gives 30 for index 2. A missing
     * index or a non-numeric field gives the fallback.
     */
    private static long parseField(String raw, int index, long fallback) {
        if (raw == null || raw.isEmpty()) {
            return fallback;
        }
        try {
            String[] parts = raw.split(":");
            return index >= parts.length ? fallback
                    : Long.parseLong(parts[index]);
        } catch (Throwable ignore) {
            return fallback;
        }
    }

    /**
     * All attachments with pending time, as {attachmentId, pending}.
     */
    public static List<String[]> listRecords(Context ctx) {
        List<String[]> out = new ArrayList<>();
        if (ctx == null) {
            return out;
        }
        try {
            SharedPreferences sp = prefs(ctx);
            for (Map.Entry<String, ?> e : sp.getAll().entrySet()) {
                // Only h_ keys are ledger records; the prefix is stripped so the bare attachment
                // id is returned.
                if (e.getKey().startsWith(PREFIX)) {
                    long pending = parseField(String.valueOf(e.getValue()),
                            2, 0L);
                    // Fully reported records stay in the file for their totals but are not listed.
                    if (pending > 0) {
                        out.add(new String[]{
                                e.getKey().substring(PREFIX.length()),
                                String.valueOf(pending)});
                    }
                }
            }
        } catch (Throwable e) {
            LogUtils.logIgnored(e);
        }
        return out;
    }

    /**
     * The attachment's pending time not yet reported.
     */
    public static long getRecentStudyTime(Context ctx, String attachmentId) {
        if (ctx == null || attachmentId == null
                || attachmentId.isEmpty()) {
            return 0L;
        }
        try {
            return parseField(prefs(ctx).getString(key(attachmentId), ""),
                    2, 0L);
        } catch (Throwable ignore) {
            return 0L;
        }
    }

    // Keeps only the MAX_RECORDS most recently updated attachment records.
    private static void trimOldEntries(Context ctx) {
        try {
            SharedPreferences sp = prefs(ctx);
            Map<String, ?> all = sp.getAll();
            // This first check counts every key including "total"; the second check below counts
            // only h_ records.
            if (all.size() <= MAX_RECORDS) {
                return;
            }
            List<String[]> rows = new ArrayList<>();
            for (Map.Entry<String, ?> e : all.entrySet()) {
                if (!e.getKey().startsWith(PREFIX)) {
                    continue;
                }
                String[] parts = String.valueOf(e.getValue()).split(":");
                // parseTotal on a single field just parses it. A record without a timestamp sorts
                // as 0 and is dropped first.
                long lastAt = parts.length >= 2
                        ? parseTotal(parts[1], 0L) : 0L;
                rows.add(new String[]{e.getKey(), String.valueOf(lastAt)});
            }
            if (rows.size() <= MAX_RECORDS) {
                return;
            }
            rows.sort(StudyHourStore::compareByTimestamp);
            SharedPreferences.Editor ed = sp.edit();
            // Sorted oldest first, so with 62 records the 2 least recently added are removed.
            for (int i = 0; i < rows.size() - MAX_RECORDS; i++) {
                ed.remove(rows.get(i)[0]);
            }
            ed.apply();
        } catch (Throwable e) {
            LogUtils.logIgnored(e);
        }
    }

    private static int compareByTimestamp(String[] a, String[] b) {
        return Long.compare(parseTotal(a[1], 0L), parseTotal(b[1], 0L));
    }
}
