/*
 * Persists the last good copy of a model as a JSON file under the app's files directory, one file
 * per cache name. Reads run synchronously on the caller's thread, while writes and deletes are
 * queued onto one background thread. Both take the same lock, so a load never sees a file this
 * class is still writing. Because save returns before its task runs, a load issued right after
 * save can still see the previous contents. Every failure is logged and turned into a null result
 * or a skipped write.
 */
package cn.pribetra.app.uilts;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 最近一次成功记录的本地磁盘镜像（file-backed）
 *
 * 所有读写都是最尽力而为的，绝对不能因为缓存故障再把调用方炸掉。
 */
public class LastGoodCache {

    private static final Gson gson = new Gson();

    // 单线程 —— 多个调用共用这一个串行执行器，先进先出顺序执行。
    private static final ExecutorService executor =
            Executors.newSingleThreadExecutor();

    /**
     * Serialises file access between caller threads that load and the executor thread that saves.
     */
    private static final Object lock = new Object();

    // —— 缓存有效期 ——————————————————————————————
    // 7 天；缓存超过该天数即视为过期，load 直接返回 null。
    private static final long DEFAULT_VALIDITY_MS = 7L * 24 * 60 * 60 * 1000;

    /**
     * Every character outside letters, digits, underscore, dot and hyphen becomes an underscore,
     * so "user/42 list" maps to "user_42_list.json" and distinct names can share one file. Returns
     * null when the directory cannot be created.
     */
    private static File getCacheFile(Context context, String cacheName) {
        File dir = new File(context.getFilesDir(), "lastgood");
        if (!dir.exists()) {
            if (!dir.mkdirs()) return null;
        }
        String safe = cacheName.replaceAll("[^A-Za-z0-9_.-]", "_");
        return new File(dir, safe + ".json");
    }

    public static <T> T load(Context context, String cacheName, TypeToken<T> typeToken) {
        return loadByType(context, cacheName, typeToken == null ? null : typeToken.getType());
    }

    /**
     * 按已解析好的 {@link Type} 读取缓存。
     */
    public static <T> T loadByType(Context context, String cacheName, Type type) {
        if (context == null || cacheName == null || type == null) return null;
        try {
            synchronized (lock) {
                File file = getCacheFile(context, cacheName);
                if (file == null || !file.exists()) return null;
                // 文件超过有效期 → 当成无缓存，避免读到陈旧数据
                if (System.currentTimeMillis() - file.lastModified() > DEFAULT_VALIDITY_MS) {
                    return null;
                }
                // readLine drops line breaks. Gson's default output is a single line, so files
                // written by save lose nothing.
                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(new FileReader(file));
                try {
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                } finally {
                    br.close();
                }
                // Content that is not valid JSON for type throws, and the outer catch turns that
                // into null.
                return gson.fromJson(sb.toString(), type);
            }
        } catch (Throwable t) {
            Log.i("yhzj-lastgood", "缓存读取失败（按无缓存处理）" + cacheName + " : " + t);
            return null;
        }
    }

    /**
     * Keeps the application context when one exists, so the queued task holds no Activity. The
     * method returns at once, a null model deletes the file, and failures are only logged.
     */
    public static <T> void save(Context context, String cacheName, T model) {
        if (context == null || cacheName == null) return;
        final Context appCtx = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (lock) {
                        File file = getCacheFile(appCtx, cacheName);
                        if (file == null) return;
                        if (model == null) {
                            if (file.exists() && !file.delete()) {
                                Log.i("yhzj-lastgood", "缓存删除失败 " + cacheName);
                            }
                            return;
                        }
                        // false opens the file in overwrite mode, so the new JSON replaces the old
                        // contents instead of being appended.
                        Writer fw = new FileWriter(file, false);
                        try {
                            fw.write(gson.toJson(model));
                        } finally {
                            fw.close();
                        }
                    }
                } catch (Throwable t) {
                    Log.i("yhzj-lastgood", "缓存写入失败 " + cacheName + " : " + t);
                }
            }
        });
    }
}
