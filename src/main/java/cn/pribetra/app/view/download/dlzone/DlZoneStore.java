/*
 * Keeps the download zone's entries as a JSON array of DownloadItem in index.json under the app's
 * files directory, with each entry's content at its relative path below the same directory. Every
 * query loads and parses the whole index. saveRecord and deleteItem load, change and store the
 * list under the class lock, and store writes a .tmp file and then renames it over the index. A
 * separate folder in the cache directory holds temporary plaintext that resetTempDir wipes, and
 * both folders are created on demand by their getters.
 */
package cn.pribetra.app.view.download.dlzone;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import cn.pribetra.app.uilts.FileSizeFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载区（「我的下载」）的存储：条目索引存在下载区目录的 index.json 里（按 itemId 唯一，新的在前），
 * 内容文件按条目的相对路径放在下载区目录下；另有一个可随时清空的临时目录。
 */
public final class DlZoneStore {
    private static final String DIR = "dlzone";
    private static final String TEMP_DIR = "dlzone_tmp";
    private static final String INDEX = "index.json";
    private static final Gson GSON = new Gson();

    private DlZoneStore() {
    }

    public static File getDlzoneDir(Context context) {
        // Uses the application context so the location does not depend on an Activity, and creates
        // the folder on each call if it is missing.
        File dir = new File(context.getApplicationContext().getFilesDir(), DIR);
        if (!dir.isDirectory()) dir.mkdirs();
        return dir;
    }

    public static File getTempDir(Context context) {
        File dir = new File(context.getApplicationContext().getCacheDir(), TEMP_DIR);
        if (!dir.isDirectory()) dir.mkdirs();
        return dir;
    }

    /** 清空临时目录（解密出来的临时文件）。 */
    public static void resetTempDir(Context context) {
        // Deletes the folder itself, then calls getTempDir again to recreate it empty.
        deleteRecursively(getTempDir(context));
        getTempDir(context);
    }

    public static long availableBytes(Context context) {
        // Free space on the volume that holds the download zone, as File.getUsableSpace reports
        // it.
        return getDlzoneDir(context).getUsableSpace();
    }

    public static boolean hasSpaceFor(Context context, long bytes) {
        return availableBytes(context) >= bytes;
    }

    /** 所有条目占用的空间（字节）。 */
    public static long totalSize(Context context) {
        long sum = 0;
        // Built from the stored sizeKb values, not from the files on disk: an entry of 300 KB
        // counts as 307200 bytes.
        for (DownloadItem item : load(context)) sum += item.sizeKb * 1024L;
        return sum;
    }

    public static String formatSize(long bytes) {
        return FileSizeFormatter.formatSize(bytes);
    }

    /** 全部条目，新的在前。 */
    @SuppressWarnings("unchecked")
    public static <T extends DownloadRecord> List<T> listAll(Context context) {
        // Every stored entry is a DownloadItem, so the list reads as either name.
        return (List<T>) (List<?>) load(context);
    }

    /** 某类型的条目；type 为 null 时全部。 */
    public static List<DownloadItem> listByType(Context context, String type) {
        List<DownloadItem> out = new ArrayList<>();
        for (DownloadItem item : load(context)) {
            // A null type matches everything; otherwise the comparison is exact and
            // case-sensitive.
            if (type == null || type.equals(item.type)) out.add(item);
        }
        return out;
    }

    public static DownloadItem findItemById(Context context, String itemId) {
        // A null id finds nothing; otherwise the first match in newest-first order is returned.
        if (itemId == null) return null;
        for (DownloadItem item : load(context)) {
            if (itemId.equals(item.itemId)) return item;
        }
        return null;
    }

    /** 按旧下载目录里的文件名找已迁入下载区的视频（附加信息 legacyName）。 */
    public static DownloadItem findByLegacyName(Context context, String legacyName) {
        if (legacyName == null || legacyName.isEmpty()) return null;
        for (DownloadItem item : load(context)) {
            // Entries with no extra JSON, or with extra that does not parse, give null here and
            // never match.
            if (legacyName.equals(extraString(item, "legacyName"))) return item;
        }
        return null;
    }

    public static void saveItem(Context context, DownloadItem item) {
        saveRecord(context, item);
    }

    /** 按 itemId 新增或替换一条；替换时保持原位置，新增的排在最前。 */
    public static synchronized void saveRecord(Context context, DownloadRecord record) {
        if (record == null || record.itemId == null) return;
        // Records that are not DownloadItems are converted through a Gson round trip, so the list
        // holds only one type.
        DownloadItem item = toItem(record);
        List<DownloadItem> all = load(context);
        boolean replaced = false;
        for (int i = 0; i < all.size(); i++) {
            // Only the first match is replaced before the loop exits, which relies on itemId being
            // unique in the index.
            if (record.itemId.equals(all.get(i).itemId)) {
                all.set(i, item);
                replaced = true;
                break;
            }
        }
        // A new id goes to index 0, which keeps the list newest-first.
        if (!replaced) all.add(0, item);
        store(context, all);
    }

    /** 删除条目及其内容文件。 */
    public static synchronized void deleteItem(Context context, DownloadRecord record) {
        if (record == null || record.itemId == null) return;
        List<DownloadItem> all = load(context);
        // Walks backwards so that removing an element does not shift the ones not yet visited;
        // every entry with the id is removed.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (record.itemId.equals(all.get(i).itemId)) all.remove(i);
        }
        store(context, all);
        // The content path comes from the record passed in, not from the stored entry, so the
        // caller's path decides what is deleted.
        File f = fileOf(context, record);
        if (f != null) deleteRecursively(f);
    }

    /** 条目内容在下载区目录下的文件或目录；没有路径时为 null。 */
    public static File fileOf(Context context, DownloadRecord record) {
        if (record == null || record.path == null || record.path.isEmpty()) return null;
        // path is relative to the zone folder: "video/a.enc" resolves to video/a.enc inside dlzone
        // under the files directory.
        return new File(getDlzoneDir(context), record.path);
    }

    public static File resolveFile(Context context, DownloadRecord record) {
        return fileOf(context, record);
    }

    public static File itemFile(Context context, DownloadRecord record) {
        return fileOf(context, record);
    }

    public static File getContentFile(Context context, DownloadRecord record) {
        return fileOf(context, record);
    }

    public static void deleteRecursively(File file) {
        if (file == null || !file.exists()) return;
        // listFiles returns null for a plain file, so files go straight to delete; folders are
        // emptied depth-first before they are removed.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursively(child);
        }
        file.delete();
    }

    static String extraString(DownloadRecord record, String key) {
        if (record == null || record.extra == null || record.extra.isEmpty()) return null;
        try {
            // optString with a null fallback gives null for a missing key, and a parse failure
            // also gives null.
            return new JSONObject(record.extra).optString(key, null);
        } catch (Exception e) {
            return null;
        }
    }

    private static DownloadItem toItem(DownloadRecord r) {
        if (r instanceof DownloadItem) return (DownloadItem) r;
        return GSON.fromJson(GSON.toJson(r), DownloadItem.class);
    }

    private static synchronized List<DownloadItem> load(Context context) {
        File index = new File(getDlzoneDir(context), INDEX);
        if (!index.isFile()) return new ArrayList<>();
        try (InputStream in = new FileInputStream(index)) {
            byte[] data = new byte[(int) index.length()];
            int off = 0;
            // Loops because read may return fewer bytes than asked; the buffer is sized from the
            // file length.
            for (int r; off < data.length && (r = in.read(data, off, data.length - off)) > 0; ) off += r;
            List<DownloadItem> list = GSON.fromJson(new String(data, StandardCharsets.UTF_8),
                    new TypeToken<List<DownloadItem>>() { }.getType());
            // Returns a new mutable ArrayList that callers may change before passing it to store;
            // a missing, empty or unreadable index gives an empty list.
            return list == null ? new ArrayList<>() : new ArrayList<>(list);
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    private static synchronized void store(Context context, List<DownloadItem> all) {
        File index = new File(getDlzoneDir(context), INDEX);
        // Writing to a sibling .tmp file and then renaming means a crash during the write leaves
        // the previous index intact rather than half-written.
        File tmp = new File(index.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(GSON.toJson(all).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // On a write error the partial temp file is removed and the old index stays as it was.
            tmp.delete();
            return;
        }
        tmp.renameTo(index);
    }
}
