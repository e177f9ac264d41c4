/*
 * Turns a font id into a Typeface. It first looks for a matching .ttf or .otf in the app's private
 * fonts directory, then tries a fixed list of asset paths. Every result, including a failed lookup
 * (null), is stored in a static cache keyed by the normalized id. That means a font downloaded
 * after a miss is found only after invalidate. Load errors are swallowed and reported as null.
 */
package cn.pribetra.app.container.note;

import android.content.Context;
import android.graphics.Typeface;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 容器笔迹字型注册表：把字型 id 解析成 {@link Typeface}。
 * <p>id = 文件名去路径、去扩展、小写（如 {@code sunroad}）。解析顺序：
 * <ol>
 *   <li>应用私有文件目录 {@code files/fonts/} 下规范 id 相同的 .ttf/.otf；</li>
 *   <li>assets {@code fonts/} 与 {@code fonts/hand/} 下的 .ttf。</li>
 * </ol>
 * 加载失败不抛异常，返回 null；同 id 的结果缓存复用，避免重复解码。
 */
public final class NoteFonts {

    /** 应用私有文件目录下的字体子目录名 */
    public static final String DIR = "fonts";

    /**
     * Static and shared across all contexts. A key mapped to null records a miss, which is why
     * typeface checks containsKey rather than a null get.
     */
    private static final Map<String, Typeface> CACHE = new LinkedHashMap<>();

    private NoteFonts() {
    }

    /**
     * 解析 fontId → Typeface。ctx 为 null 或 id 为空 → null；都未命中字体文件 → null
     * （未命中结果同样缓存）。
     */
    public static Typeface typeface(Context ctx, String fontId) {
        String id = normalizeId(fontId);
        if (ctx == null || id.isEmpty()) {
            return null;
        }
        // The lock is not held while loading, so two first calls for the same id may both load,
        // and the later put replaces the earlier one.
        synchronized (CACHE) {
            if (CACHE.containsKey(id)) {
                return CACHE.get(id);
            }
        }
        // Downloaded files are checked first, so a file in files/fonts overrides an asset with the
        // same id.
        Typeface tf = loadDownloaded(ctx, fontId, id);
        if (tf == null) {
            tf = loadAsset(ctx, fontId, id);
        }
        synchronized (CACHE) {
            CACHE.put(id, tf);
        }
        return tf;
    }

    /** 文件名 → 规范 id：去路径、去扩展、小写、去空白。 */
    public static String normalizeId(String fontId) {
        if (fontId == null) {
            return "";
        }
        String v = fontId.trim();
        // Both slash kinds are stripped, so " Fonts\SunRoad.TTF " becomes "sunroad".
        int slash = Math.max(v.lastIndexOf('/'), v.lastIndexOf('\\'));
        if (slash >= 0) {
            v = v.substring(slash + 1);
        }
        int dot = v.lastIndexOf('.');
        // Only the last extension is removed, so "my.font.otf" becomes "my.font". A leading-dot
        // name such as ".ttf" is kept whole.
        if (dot > 0) {
            v = v.substring(0, dot);
        }
        return v.trim().toLowerCase(Locale.ROOT);
    }

    /** 从下载目录加载首个规范 id 相等的 .ttf/.otf。 */
    private static Typeface loadDownloaded(Context ctx, String tag, String id) {
        try {
            File dir = new File(ctx.getFilesDir(), DIR);
            if (!dir.isDirectory()) {
                return null;
            }
            File[] files = dir.listFiles();
            if (files == null) {
                return null;
            }
            // listFiles has no fixed order, so if two files share an id, such as a.ttf and A.otf,
            // which one loads is not fixed.
            for (File f : files) {
                String name = f.getName();
                if (!isFontFile(name)) continue;
                if (normalizeId(name).equals(id)) {
                    return Typeface.createFromFile(f);
                }
            }
        } catch (Throwable ignored) {
        }
        // Reached when nothing matched, or when listing or decoding threw; typeface then tries the
        // assets.
        return null;
    }

    /**
     * assets 后备加载：依次尝试 {@code fonts/<id>.ttf}、{@code fonts/hand/<id>.ttf}、
     * {@code fonts/<rawTag>.ttf}、{@code fonts/hand/<rawTag>.ttf}。
     */
    private static Typeface loadAsset(Context ctx, String rawTag, String id) {
        // The last two paths use the raw tag as given. For example, "SunRoad" also tries
        // fonts/SunRoad.ttf, and a tag that already ends in .ttf produces a doubled extension.
        String[] trials = {
                "fonts/" + id + ".ttf",
                "fonts/hand/" + id + ".ttf",
                "fonts/" + rawTag + ".ttf",
                "fonts/hand/" + rawTag + ".ttf"
        };
        for (String t : trials) {
            try {
                // createFromAsset throws when the asset is missing, and the catch moves on to the
                // next path.
                return Typeface.createFromAsset(ctx.getAssets(), t);
            } catch (Throwable ignored) {
                // 下一级
            }
        }
        return null;
    }

    private static boolean isFontFile(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".ttf") || lower.endsWith(".otf");
    }

    /** 已下载字型 id 列表。 */
    public static List<String> downloadedIds(Context ctx) {
        // A null ctx throws inside the try and yields an empty list. Ids may repeat, and this
        // method neither reads nor fills the cache.
        List<String> out = new ArrayList<>();
        try {
            File dir = new File(ctx.getFilesDir(), DIR);
            File[] files = dir.listFiles();
            if (files == null) return out;
            for (File f : files) {
                if (isFontFile(f.getName())) out.add(normalizeId(f.getName()));
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    /** 清空字型缓存。 */
    public static void invalidate() {
        // Both cached hits and recorded misses are dropped.
        synchronized (CACHE) {
            CACHE.clear();
        }
    }
}
