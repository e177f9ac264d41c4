/*
 * Turns a local file or a content URI into an encrypted DocItem record. importFileChecked and
 * importUri both end in saveItem, which hashes the plaintext and encrypts it to the file
 * DocStorage assigns. It then deletes the source if asked and saves the metadata. importUri first
 * streams the URI into a size-capped work file in the staging directory. importUriInBackground
 * runs that on a new thread and, if it throws, saves a record with status 50 and the exception
 * message instead. createItem saves metadata alone, with no file.
 */
package app.document;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.view.download.dlzone.KeyStoreManager;
import cn.pribetra.app.view.download.dlzone.OfflineCipher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.SecretKey;

/**
 * 入库：把本地文件或用户选的 URI 变成一条已加密保存的 DocItem。
 */
public final class DocImporter {

    /**
     * 只新建一条元数据并保存，不碰文件。
     */
    public static DocItem createItem(Context ctx, String type, String title, String source,
                                     int status, String extra) {
        // The record gets an empty path and encrypted set to false, so hasPath is false and
        // DocExporter refuses to export it.
        DocItem it = new DocItem();
        it.id = DocStorage.idFrom(type);
        it.type = type;
        it.title = title == null ? "" : title;
        it.source = source == null ? "" : source;
        it.path = "";
        it.encrypted = false;
        it.sizeKB = 0;
        it.createdAt = System.currentTimeMillis();
        it.status = status;
        it.extra = extra == null ? "" : extra;
        DocStorage.save(ctx, it);
        return it;
    }

    /**
     * 在后台线程里导入 URI，类型自动判定，状态为 40。
     */
    public static void importUriAsync(final Context ctx, final Uri uri, final String source) {
        importUriInBackground(ctx, uri, null, source, 40);
    }

    /**
     * 在后台线程里读 URI 并入库，不阻塞主线程。
     * type 传 null 时自动判定(默认 doc，CONTENT_TYPE 前缀 image/ → image)。
     */
    public static void importUriInBackground(final Context ctx, final Uri uri, final String type,
                                             final String source, final int status) {
        if (ctx == null || uri == null) return;
        // The thread captures only the application context, so a short-lived Context passed in is
        // not held while the copy and encryption run.
        final Context appCtx = ctx.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String name = null;
                String contentType = null;
                try {
                    name = queryDisplayName(appCtx, uri);
                    // String.valueOf turns a null MIME type into the text "null", which fails the
                    // image/ test; that case and a failed query both store the item as doc.
                    contentType = String.valueOf(appCtx.getContentResolver().getType(uri));
                } catch (Exception e) {
                    LogUtils.logIgnored(e);
                }
                String storeType = type == null ? (contentType != null && contentType.startsWith("image/")
                        ? "image" : "doc") : type;
                try {
                    importUri(appCtx, uri, name, storeType, name, source, status);
                } catch (Exception e) {
                    /* 导入失败仍留一条记录，状态记为失败(50)，错误信息存入 errorMsg */
                    DocItem failed = createItem(appCtx, storeType, name != null ? name : source, source, 50, "");
                    failed.errorMsg = e.getMessage() == null ? "" : e.getMessage();
                    DocStorage.save(appCtx, failed);
                }
            }
        }, "upzone-remember").start();
    }

    private static String queryDisplayName(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            // Only the first row is read. A missing DISPLAY_NAME column (index -1) or a blank
            // value falls through to the URI's last path segment, and null is returned when that
            // is blank too.
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    String name = cursor.getString(index);
                    if (name != null && !name.trim().isEmpty()) {
                        return name;
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        String last = uri.getLastPathSegment();
        return last != null && !last.trim().isEmpty() ? last : null;
    }

    /**
     * 导入一个本地文件，入库后删除源文件。
     *
     * @param type   资料分类
     * @param title  卡片标题
     * @param source 信息来源描述
     * @return 入库后的条目
     */
    public static DocItem importFile(Context ctx, File srcFile, String type, String title, String source, int status)
            throws IOException, GeneralSecurityException {
        return importFileChecked(ctx, srcFile, type, title, source, status, true);
    }

    /**
     * 导入一个本地文件，由调用方决定入库后是否删除源文件。
     */
    public static DocItem importFileChecked(Context ctx, File srcFile, String type, String title, String source,
                                            int status, boolean deleteSrcAfterSave)
            throws IOException, GeneralSecurityException {
        if (srcFile == null || !srcFile.exists()) {
            throw new IOException("文件不在了");
        }
        String id = DocStorage.idFrom(type);
        if (!DocStorage.hasSpace(ctx, srcFile.length())) {
            throw new IOException("手机空间不够，先在「我的资料」里删掉几条再试");
        }
        return saveItem(ctx, srcFile, id, type, title, source, srcFile.getName(), srcFile.length(), status, deleteSrcAfterSave);
    }

    /** 导入一个用户选的文件 URI:流式拷到暂存目录后入库,拷贝有大小上限 */
    public static DocItem importUri(Context ctx, Uri uri, String name, String type, String title, String source, int status)
            throws IOException, GeneralSecurityException {
        if (ctx == null || uri == null) {
            throw new IOException("没有选到文件");
        }
        String id = DocStorage.idFrom(type);
        // The URI is first copied to a work file named after the new id in the staging directory,
        // and saveImported deletes it after encryption.
        File workFile = new File(DocStorage.exportDir(ctx), id + ".src");
        // maxFileMb is in megabytes, so a limit of 20 gives 20 × 1024 × 1024 = 20971520 bytes.
        long limit = DocStorage.maxFileMb() * 1024L * 1024L;
        long copied;
        InputStream is = ctx.getContentResolver().openInputStream(uri);
        if (is == null) {
            throw new IOException("读不到这个文件，请换一个位置再选");
        }
        try {
            copied = DocStorage.copyCapped(is, workFile, limit);
        } finally {
            try {
                is.close();
            } catch (Exception ignore) {
            }
        }
        // Zero bytes copied means an empty source. The work file is deleted here because
        // saveImported, which would otherwise remove it, is not reached.
        if (copied <= 0) {
            //noinspection ResultOfMethodCallIgnored
            workFile.delete();
            throw new IOException("这个文件是空的");
        }
        if (!DocStorage.hasSpace(ctx, copied)) {
            //noinspection ResultOfMethodCallIgnored
            workFile.delete();
            throw new IOException("手机空间不够，先在「我的资料」里删掉几条再试");
        }
        return saveImported(ctx, workFile, id, type, title, source, name, copied, status);
    }

    private static DocItem saveImported(Context ctx, File srcFile, String id, String type,
                                        String title, String source, String name, long copied, int status)
            throws IOException, GeneralSecurityException {
        return saveItem(ctx, srcFile, id, type, title, source, name, copied, status, true);
    }

    private static DocItem saveItem(Context ctx, File srcFile, String id, String type, String title, String source,
                                    String name, long copied, int status, boolean deleteSrcAfterSave)
            throws IOException, GeneralSecurityException {
        DocItem it = new DocItem();
        it.id = id;
        it.type = type;
        // A blank title falls back to the display name, and a blank name to the fixed untitled
        // label; a title that is not blank is trimmed.
        it.title = title == null || title.trim().isEmpty()
                ? (name == null || name.trim().isEmpty() ? "未命名资料" : name) : title.trim();
        it.source = source == null ? "" : source;
        it.createdAt = System.currentTimeMillis();
        // Size in KB rounds up with a floor of 1: 1500 bytes give (1500 + 1023) / 1024 = 2, and 0
        // bytes give 0, which is raised to 1.
        it.sizeKB = Math.max(1, (copied + 1023) / 1024);
        it.status = status;
        it.encrypted = true;
        // The hash is taken from the plaintext before encryption and must come before the finally
        // below, which may delete the source.
        it.hash = sha256Hex(srcFile);

        File dst = DocStorage.fileFor(ctx, it);
        SecretKey key = KeyStoreManager.getKey(ctx);
        try {
            OfflineCipher.encryptFile(srcFile, dst, key);
        } finally {
            // Because deletion sits in finally, with deleteSrcAfterSave true the source is removed
            // even when encryptFile throws, and in that case no record is saved.
            if (deleteSrcAfterSave) {
                //noinspection ResultOfMethodCallIgnored
                srcFile.delete();
            }
        }
        // path is set and the record saved only after encryptFile returns without throwing, so a
        // stored item with a path names a file that encryption wrote.
        it.path = dst.getName();
        DocStorage.save(ctx, it);
        return it;
    }

    /** 流式算 SHA-256(hex)，失败时返回空串 */
    public static String sha256Hex(File file) {
        InputStream is = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            is = new FileInputStream(file);
            byte[] buf = new byte[65536];
            int n;
            while ((n = is.read(buf)) >= 0) {
                md.update(buf, 0, n);
            }
            // Each byte becomes two lowercase hex digits, so a successful result is 64 characters;
            // any failure, including a missing file, returns an empty string instead of throwing.
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

}
