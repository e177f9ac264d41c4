/*
 * Stores restore-flow data in the private SharedPreferences file "restore_paper" and in a
 * "restore" directory under the app's files directory. loadSettings and saveSettings copy a fixed
 * set of settings between a RestorePaperState and preferences. The monthly quota is a counter
 * stamped with its month. The history is a single JSON array string under "history", and every
 * change to it reloads, edits and rewrites the whole list. All writes use apply(), which updates
 * memory at once and saves to disk in the background.
 */
package cn.pribetra.app.system.activity.learn.restore;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Quota + persisted settings + 本地历史 + 缓存. */
public final class RestorePaperStore {
    /**
     * Using the application context means every Context passed in reaches the same preferences
     * file.
     */
    public static SharedPreferences prefs(Context c) { return c.getApplicationContext().getSharedPreferences("restore_paper", Context.MODE_PRIVATE); }

    /**
     * The defaults here match the field initial values in RestorePaperState, so on a first run the
     * state keeps its built-in values.
     */
    public static void loadSettings(Context c, RestorePaperState s) {
        SharedPreferences p = prefs(c);
        s.exportFormat = p.getInt("exportFormat", 0);
        s.layout = p.getInt("layout", 0);
        s.paper = p.getInt("paper", 0);
        s.keepNo = p.getBoolean("keepNo", true);
        s.keepHeadNote = p.getBoolean("keepHeadNote", true);
        s.keepCover = p.getBoolean("keepCover", true);
        s.keepPrintedAnswer = p.getBoolean("keepPrintedAnswer", true);
        s.dropWatermark = p.getBoolean("dropWatermark", true);
        s.withWatermark = p.getBoolean("withWatermark", true);
        s.quality = p.getInt("quality", 1);
        s.autoConfirm = p.getBoolean("autoConfirm", false);
        s.autoExport = p.getBoolean("autoExport", false);
        s.wifiOnly = p.getBoolean("wifiOnly", false);
    }

    /**
     * Writes the same 13 keys that loadSettings reads, and nothing else.
     */
    public static void saveSettings(Context c, RestorePaperState s) {
        prefs(c).edit()
                .putInt("exportFormat", s.exportFormat)
                .putInt("layout", s.layout)
                .putInt("paper", s.paper)
                .putBoolean("keepNo", s.keepNo)
                .putBoolean("keepHeadNote", s.keepHeadNote)
                .putBoolean("keepCover", s.keepCover)
                .putBoolean("keepPrintedAnswer", s.keepPrintedAnswer)
                .putBoolean("dropWatermark", s.dropWatermark)
                .putBoolean("withWatermark", s.withWatermark)
                .putInt("quality", s.quality)
                .putBoolean("autoConfirm", s.autoConfirm)
                .putBoolean("autoExport", s.autoExport)
                .putBoolean("wifiOnly", s.wifiOnly)
                .apply();
    }

    public static void refreshQuota(Context c, RestorePaperState s) {
        // The stamp has the form yyyy-MM, so the reset below happens at most once per calendar
        // month.
        String month = new SimpleDateFormat("yyyy-MM", Locale.CHINA).format(new Date());
        SharedPreferences p = prefs(c);
        // 月份变化时重置已用额度
        if (!month.equals(p.getString("quota_month", ""))) {
            p.edit().putString("quota_month", month).putInt("quota_used", 0).apply();
        }
        // 每月额度 10 次
        s.quotaLimit = 10;
        // apply() has already updated memory, so right after a reset this read returns 0.
        s.quotaUsed = p.getInt("quota_used", 0);
    }

    /**
     * Reads and then writes the counter without checking the limit or the month. The counter is
     * reset only in refreshQuota.
     */
    public static void incrementQuota(Context c) { SharedPreferences p = prefs(c); p.edit().putInt("quota_used", p.getInt("quota_used", 0) + 1).apply(); }

    /**
     * Adds up the lengths of the top-level entries only, with no recursion. A directory that
     * cannot be listed yields 0.
     */
    public static long cacheSize(Context c) { File d = getRestoreDir(c); long t = 0; File[] fs = d.listFiles(); if (fs != null) for (File f : fs) t += f.length(); return t; }

    public static void clearCache(Context c, boolean keepPdf) {
        File d = getRestoreDir(c); File[] fs = d.listFiles(); if (fs == null) return;
        for (File f : fs) {
            // The suffix check ignores case, so "A.PDF" is kept as well. Failed deletes are not
            // reported.
            if (keepPdf && f.getName().toLowerCase(Locale.ROOT).endsWith(".pdf")) continue;
            f.delete();
        }
    }

    /**
     * Creates the directory on first use, so callers get the same path every time.
     */
    public static File getRestoreDir(Context c) { File d = new File(c.getApplicationContext().getFilesDir(), "restore"); if (!d.exists()) d.mkdirs(); return d; }

    // ── 本地历史 ──
    public static List<RestorePaperState.HistoryItem> loadHistory(Context c) {
        List<RestorePaperState.HistoryItem> out = new ArrayList<>();
        try {
            // A missing key reads as an empty array. On a parse error the items read so far are
            // still returned.
            JSONArray a = new JSONArray(prefs(c).getString("history", "[]"));
            // A missing status defaults to "ok", missing numbers default to 0 and missing strings
            // default to "".
            for (int i = 0; i < a.length(); i++) { JSONObject o = a.getJSONObject(i); RestorePaperState.HistoryItem it = new RestorePaperState.HistoryItem(); it.id = o.optString("id"); it.title = o.optString("title"); it.when = o.optString("when"); it.pages = o.optInt("pages"); it.questions = o.optInt("questions"); it.figs = o.optInt("figs"); it.status = o.optString("status", "ok"); it.thumb = o.optString("thumb"); it.pdf = o.optString("pdf"); it.blocks = o.optString("blocks"); out.add(it); }
        } catch (Exception ignored) {}
        return out;
    }

    public static void addHistory(Context c, RestorePaperState.HistoryItem it) {
        List<RestorePaperState.HistoryItem> cur = loadHistory(c);
        // An existing entry with the same id is dropped, the new item goes to the front, and the
        // tail is trimmed to 30. For example, 30 stored items plus a new id gives 31, and the
        // oldest one is removed.
        for (int i = 0; i < cur.size(); i++) if (cur.get(i).id.equals(it.id)) { cur.remove(i); break; }
        cur.add(0, it); while (cur.size() > 30) cur.remove(cur.size() - 1);
        // Null thumb, pdf and blocks are stored as "", which loadHistory reads back as empty
        // strings.
        JSONArray a = new JSONArray(); for (RestorePaperState.HistoryItem h : cur) { JSONObject o = new JSONObject(); try { o.put("id", h.id); o.put("title", h.title); o.put("when", h.when); o.put("pages", h.pages); o.put("questions", h.questions); o.put("figs", h.figs); o.put("status", h.status); o.put("thumb", h.thumb == null ? "" : h.thumb); o.put("pdf", h.pdf == null ? "" : h.pdf); o.put("blocks", h.blocks == null ? "" : h.blocks);} catch (Exception ignored) {} a.put(o); }
        prefs(c).edit().putString("history", a.toString()).apply();
    }

    public static void removeHistory(Context c, String id) {
        List<RestorePaperState.HistoryItem> cur = loadHistory(c);
        RestorePaperState.HistoryItem removed = null;
        for (int i = 0; i < cur.size(); i++) {
            if (cur.get(i).id.equals(id)) { removed = cur.remove(i); break; }
        }
        JSONArray a = new JSONArray();
        for (RestorePaperState.HistoryItem h : cur) {
            JSONObject o = new JSONObject();
            try {
                o.put("id", h.id); o.put("title", h.title); o.put("when", h.when); o.put("pages", h.pages);
                o.put("questions", h.questions); o.put("figs", h.figs); o.put("status", h.status);
                o.put("thumb", h.thumb == null ? "" : h.thumb); o.put("pdf", h.pdf == null ? "" : h.pdf);
                o.put("blocks", h.blocks == null ? "" : h.blocks);
            } catch (Exception ignored) {}
            a.put(o);
        }
        prefs(c).edit().putString("history", a.toString()).apply();
        // Files are deleted only after the new list is written, and only when no remaining entry
        // points to the same path. Copies from duplicateHistory share their paths with the
        // original.
        if (removed != null) {
            if (removed.pdf != null && removed.pdf.length() > 0 && !referenced(cur, removed.pdf)) new File(removed.pdf).delete();
            if (removed.thumb != null && removed.thumb.length() > 0 && !referenced(cur, removed.thumb)) new File(removed.thumb).delete();
        }
    }

    public static void renameHistory(Context c, String id, String newTitle) {
        List<RestorePaperState.HistoryItem> cur = loadHistory(c);
        for (RestorePaperState.HistoryItem h : cur) {
            // An unknown id leaves the stored list untouched because nothing is saved.
            if (h.id.equals(id)) { h.title = newTitle; saveHistory(c, cur); break; }
        }
    }

    public static void duplicateHistory(Context c, String id) {
        List<RestorePaperState.HistoryItem> cur = loadHistory(c);
        for (RestorePaperState.HistoryItem h : cur) {
            if (h.id.equals(id)) {
                RestorePaperState.HistoryItem dup = new RestorePaperState.HistoryItem();
                // The new id is the old id plus "-c" and the last five digits of the current time.
                // For example, a time ending in 123456789 gives "-c56789".
                dup.id = id + "-c" + (System.currentTimeMillis() % 100000);
                dup.title = h.title + " 副本"; dup.when = h.when; dup.pages = h.pages;
                dup.questions = h.questions; dup.figs = h.figs; dup.status = h.status;
                dup.thumb = h.thumb; dup.pdf = h.pdf; dup.blocks = h.blocks;
                cur.add(0, dup); saveHistory(c, cur);
                break;
            }
        }
    }

    private static boolean referenced(List<RestorePaperState.HistoryItem> cur, String path) {
        // One path is checked against both the pdf and thumb fields of each remaining item.
        for (RestorePaperState.HistoryItem h : cur) if (path.equals(h.pdf) || path.equals(h.thumb)) return true;
        return false;
    }

    /**
     * Uses the same JSON layout as addHistory and removeHistory, replacing the whole stored array.
     */
    private static void saveHistory(Context c, List<RestorePaperState.HistoryItem> cur) {
        JSONArray a = new JSONArray();
        for (RestorePaperState.HistoryItem h : cur) {
            JSONObject o = new JSONObject();
            try {
                o.put("id", h.id); o.put("title", h.title); o.put("when", h.when); o.put("pages", h.pages);
                o.put("questions", h.questions); o.put("figs", h.figs); o.put("status", h.status);
                o.put("thumb", h.thumb == null ? "" : h.thumb); o.put("pdf", h.pdf == null ? "" : h.pdf);
                o.put("blocks", h.blocks == null ? "" : h.blocks);
            } catch (Exception ignored) {}
            a.put(o);
        }
        prefs(c).edit().putString("history", a.toString()).apply();
    }
}
