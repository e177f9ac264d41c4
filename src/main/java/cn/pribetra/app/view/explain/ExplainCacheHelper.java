package cn.pribetra.app.view.explain;

import android.content.Context;

import cn.pribetra.app.uilts.AppPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import network.ApiConfig;

/**
 * Keeps explanation lessons ready offline: fetches the packs of the next lessons ahead of playback,
 * downloads a whole chapter one lesson after another in the background (progress, stop, resume),
 * and keeps the store small (failed downloads removed, older packs trimmed, a guest keeps only a
 * few).
 */
public final class ExplainCacheHelper {
    /** Where on {@link ApiConfig#lessonHostWithSlash} a lesson's explanation pack is fetched from (the lesson list plays the same address). */
    static final String LESSON_URL = "ai_explain/";
    static final int KEEP_PACKS = 30;
    static final int GUEST_PACKS = 3;

    private static final Object LOCK = new Object();
    private static List<String> chapter;
    private static int done;
    private static volatile boolean downloading;
    private static volatile boolean stopRequested;

    private ExplainCacheHelper() {
    }

    /** The lesson ids of {id, title} rows. */
    private static List<String> ids(Collection<String[]> lessons) {
        List<String> out = new ArrayList<>();
        if (lessons != null) for (String[] l : lessons) if (l != null && l.length > 0 && l[0] != null && !l[0].isEmpty()) out.add(l[0]);
        return out;
    }

    private static boolean cached(Context ctx, String id) {
        return AiExplainCache.findPack(ctx, id) != null;
    }

    /** Fetches, in the background, the first n of these lessons that are not stored yet. */
    public static void prefetch(Context context, List<String> ids, int n) {
        if (context == null || ids == null || n <= 0) return;
        final Context app = context.getApplicationContext();
        final List<String> todo = new ArrayList<>(ids.subList(0, Math.min(n, ids.size())));
        new Thread(() -> {
            for (String id : todo) if (!cached(app, id)) AiExplainCache.downloadPack(app, ApiConfig.lessonHostWithSlash + LESSON_URL + id, id);
        }, "explain-prefetch").start();
    }

    public static void prefetchNext(Context context, String currentId, List<String> upcoming) {
        prefetch(context, upcoming, upcoming == null ? 0 : upcoming.size());
    }

    public static void schedulePrefetch(Context context, String currentId, List<String> upcoming) {
        prefetchNext(context, currentId, upcoming);
    }

    /** Downloads every lesson of the chapter in order, in the background. */
    public static void startDownload(Context context, Collection<String[]> lessons) {
        synchronized (LOCK) {
            if (downloading) return;
            chapter = ids(lessons);
            done = 0;
            downloading = true;
            stopRequested = false;
        }
        final Context app = context.getApplicationContext();
        new Thread(() -> runChapter(app), "explain-chapter").start();
    }

    private static void runChapter(Context app) {
        List<String> ids;
        synchronized (LOCK) {
            ids = new ArrayList<>(chapter);
        }
        int count = 0;
        for (String id : ids) {
            if (stopRequested) break;
            if (cached(app, id) || AiExplainCache.downloadPack(app, ApiConfig.lessonHostWithSlash + LESSON_URL + id, id)) count++;
            synchronized (LOCK) {
                done = count;
            }
        }
        downloading = false;
    }

    public static void stopDownload(Context context) {
        stopRequested = true;
    }

    public static boolean isDownloading() {
        return downloading;
    }

    /** {done, total} of the chapter download, or null when none was started. */
    public static int[] getDownloadProgress() {
        synchronized (LOCK) {
            return chapter == null ? null : new int[]{done, chapter.size()};
        }
    }

    /** Restarts a stopped chapter download that holds this lesson and is not finished. */
    public static void resumeChapterDownload(Context context, String lessonId) {
        List<String[]> rows = new ArrayList<>();
        synchronized (LOCK) {
            if (downloading || chapter == null || done >= chapter.size() || !chapter.contains(lessonId)) return;
            for (String id : chapter) rows.add(new String[]{id, id});
        }
        startDownload(context, rows);
    }

    /** Removes what a failed download left: pack folders without a script, and partial folders. */
    public static void pruneFailedCache(Context context) {
        for (File f : packs(context)) {
            if (f.getName().endsWith(".part") || !new File(f, AiExplainCache.SCRIPT).isFile()) AiExplainCache.deleteTree(f);
        }
    }

    /** A signed-out user keeps only the most recent few packs. */
    public static void applyGuestLimit(Context context) {
        String uid = AppPreferences.getInstance().getStringOrEmpty("user_id");
        if (uid == null || uid.isEmpty()) keepNewest(context, GUEST_PACKS, null);
    }

    /** Keeps the store to the most recent packs, never removing the one now playing. */
    public static void trimPlayed(Context context, String currentId) {
        keepNewest(context, KEEP_PACKS, currentId);
    }

    private static void keepNewest(Context context, int keep, String spare) {
        List<File> all = packs(context);
        all.sort(Comparator.comparingLong(File::lastModified).reversed());
        for (int i = keep; i < all.size(); i++) {
            if (!all.get(i).getName().equals(spare)) AiExplainCache.deleteTree(all.get(i));
        }
    }

    private static List<File> packs(Context context) {
        File[] files = context == null ? null : new File(context.getFilesDir(), AiExplainCache.DIR).listFiles();
        return files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
    }
}
