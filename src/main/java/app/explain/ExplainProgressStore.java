/*
 * Keeps one resume position per narration attachment in a private preferences file, so playback
 * can continue where it stopped. saveProgress writes a "pos:total:savedAt" string and then trims
 * the file to the newest records by savedAt. getProgress reads that string back and returns -1
 * when the position is too early, too close to the end, or saved against a clearly different
 * duration. Positions in those bands clear the record instead of storing it, and failures end as
 * -1 or a logged no-op rather than an exception.
 */
package app.explain;

import android.content.Context;
import android.content.SharedPreferences;

import cn.pribetra.app.uilts.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Local playback-progress store for explained audio. Records are
 * "posMs:totalMs:savedAtMs" under p_{attachmentId} in the explain_progress
 * file.
 */
public final class ExplainProgressStore {

    private static final String FILE_NAME = "explain_progress";
    private static final String PREFIX = "p_";
    /**
     * Cap on stored records; trimOldEntries removes the oldest by savedAt once the file holds more
     * than this.
     */
    private static final int MAX_RECORDS = 60;

    // Too early is not worth remembering, and near the end counts as finished.
    private static final long MIN_POS_MS = 15_000L;
    private static final long END_MARGIN_MS = 5_000L;

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext()
                .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    private static String key(String attachmentId) {
        return PREFIX + attachmentId;
    }

    /**
     * Last played position, or -1 when there is nothing usable to resume
     * (never played, too early, or effectively finished). A record whose
     * saved duration differs noticeably from durationMs is ignored.
     */
    public static long getProgress(Context ctx, String narrationAttachmentId,
            long durationMs) {
        if (ctx == null || narrationAttachmentId == null
                || narrationAttachmentId.isEmpty()) {
            return -1L;
        }
        try {
            String raw = prefs(ctx).getString(
                    key(narrationAttachmentId), "");
            if (raw == null || raw.isEmpty()) {
                return -1L;
            }
            String[] parts = raw.split(":");
            if (parts.length < 2) {
                return -1L;
            }
            // Only the first two fields are read here; a non-numeric field throws into the catch
            // below and yields -1.
            long pos = Long.parseLong(parts[0]);
            long savedDuration = Long.parseLong(parts[1]);
            // Tolerance is the larger of 5000 and a tenth of the current duration. For durationMs
            // 600000 a record saved against 650000 (off by 50000) still resumes; for a 30000 ms
            // clip the tolerance is 5000. A non-positive durationMs skips the check.
            if (durationMs > 0
                    && Math.abs(savedDuration - durationMs)
                    > Math.max(5_000L, durationMs / 10)) {
                return -1L;
            }
            if (pos < MIN_POS_MS) {
                return -1L;
            }
            // With durationMs 600000, any pos of 595000 or more counts as finished and returns -1.
            if (durationMs > 0 && pos >= durationMs - END_MARGIN_MS) {
                return -1L;
            }
            return pos;
        } catch (Throwable ignore) {
            return -1L;
        }
    }

    /**
     * Record the position. A position too early or near the end clears the
     * record instead.
     */
    public static void saveProgress(Context ctx, String narrationAttachmentId,
            long posMs, long durationMs) {
        if (ctx == null || narrationAttachmentId == null
                || narrationAttachmentId.isEmpty() || durationMs <= 0) {
            return;
        }
        try {
            // These are the same two bands getProgress rejects, so a stored record is one
            // getProgress accepts for the same duration.
            if (posMs < MIN_POS_MS
                    || posMs >= durationMs - END_MARGIN_MS) {
                clearProgress(ctx, narrationAttachmentId);
                return;
            }
            prefs(ctx).edit()
                    .putString(key(narrationAttachmentId),
                            posMs + ":" + durationMs
                                    + ":" + System.currentTimeMillis())
                    .apply();
            // apply() updates the in-memory map at once, so the trim below already sees the new
            // record.
            trimOldEntries(ctx);
        } catch (Throwable e) {
            LogUtils.logIgnored(e);
        }
    }

    public static void clearProgress(Context ctx, String narrationAttachmentId) {
        if (ctx == null || narrationAttachmentId == null
                || narrationAttachmentId.isEmpty()) {
            return;
        }
        try {
            prefs(ctx).edit().remove(key(narrationAttachmentId)).apply();
        } catch (Throwable e) {
            LogUtils.logIgnored(e);
        }
    }

    // Keeps only the MAX_RECORDS most recently saved records.
    private static void trimOldEntries(Context ctx) {
        try {
            SharedPreferences sp = prefs(ctx);
            Map<String, ?> all = sp.getAll();
            if (all.size() <= MAX_RECORDS) {
                return;
            }
            List<String[]> rows = new ArrayList<>();
            for (Map.Entry<String, ?> e : all.entrySet()) {
                // Values without a third field get savedAt 0, so they sort first and are removed
                // first.
                String[] parts = String.valueOf(e.getValue()).split(":");
                long savedAt = parts.length >= 3
                        ? parseLongOr(parts[2], 0L) : 0L;
                rows.add(new String[]{e.getKey(), String.valueOf(savedAt)});
            }
            rows.sort(ExplainProgressStore::compareByTime);
            SharedPreferences.Editor ed = sp.edit();
            // Rows are sorted oldest first, so removing the first size minus MAX_RECORDS keeps the
            // newest; with 63 records the 3 oldest go.
            for (int i = 0; i < rows.size() - MAX_RECORDS; i++) {
                ed.remove(rows.get(i)[0]);
            }
            ed.apply();
        } catch (Throwable e) {
            LogUtils.logIgnored(e);
        }
    }

    private static int compareByTime(String[] a, String[] b) {
        return Long.compare(parseLongOr(a[1], 0L), parseLongOr(b[1], 0L));
    }

    private static long parseLongOr(String s, long fallback) {
        try {
            return Long.parseLong(s);
        } catch (Throwable ignore) {
            return fallback;
        }
    }
}
