/*
 * Decrypts a stored document either into the app's staging directory for viewing or out to a
 * public Downloads subfolder for the user. decryptAndExport finds the encrypted file through
 * DocStorage and decrypts it with the KeyStoreManager key into a staging file. It then copies that
 * file out with saveToDownloads and deletes the staging copy whether or not the copy worked.
 * decryptForView stops after decryption and returns the staging file, and clearExports empties the
 * staging directory. Titles pass through sanitizeName before they become file names.
 */
package app.document;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import cn.pribetra.app.view.download.dlzone.KeyStoreManager;
import cn.pribetra.app.view.download.dlzone.OfflineCipher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 导出：解密后写入手机「下载/示例应用」供用户下载。明文只在内部暂存目录，
 * 导出到 Download 后立即删掉暂存。
 */
public final class DocExporter {

    /**
     * 解密资料并导出到手机「下载/示例应用」。返回的是可向用户提示的文件路径/显示名。
     */
    public static String decryptAndExport(Context ctx, DocItem item) throws IOException, GeneralSecurityException {
        // An item with an empty path, such as a record made by DocImporter.createItem, has no
        // encrypted file to decrypt.
        if (item == null || !item.hasPath()) {
            throw new IOException("这条资料没有原件可导出");
        }
        File src = DocStorage.fileFor(ctx, item);
        if (!src.exists()) {
            throw new IOException("原件不在了，请删掉这条重新上传");
        }
        // The staging name joins the id with the sanitized title, so two items with the same title
        // still get separate files, and the export_ prefix keeps it apart from the view_ files of
        // decryptForView.
        File tmp = new File(DocStorage.exportDir(ctx), "export_" + item.id + "_" + sanitizeName(item.title));
        // The delete in finally runs after a successful copy and after any exception, so the
        // plaintext staging file is removed even when decryption or the copy fails partway.
        try {
            OfflineCipher.decryptFile(src, tmp, KeyStoreManager.getKey(ctx));
            return saveToDownloads(ctx, tmp, exportFileName(item));
        } finally {
            // 明文暂存文件导出完立即删掉
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
        }
    }

    /**
     * 仅解密到内部暂存目录(不导出)，供「打开查看」用。
     */
    public static File decryptForView(Context ctx, DocItem item) throws IOException, GeneralSecurityException {
        if (item == null || !item.hasPath()) {
            throw new IOException("这条资料没有原件");
        }
        File src = DocStorage.fileFor(ctx, item);
        if (!src.exists()) {
            throw new IOException("原件不在了，请删掉这条重新上传");
        }
        File tmp = new File(DocStorage.exportDir(ctx), "view_" + item.id + "_" + sanitizeName(item.title));
        // Unlike the export path, this decrypted file is returned and left in the staging
        // directory until clearExports empties it.
        OfflineCipher.decryptFile(src, tmp, KeyStoreManager.getKey(ctx));
        return tmp;
    }

    /** 清空暂存目录。 */
    public static void clearExports(Context ctx) {
        DocStorage.clearDir(DocStorage.exportDir(ctx));
    }

    private static String exportFileName(DocItem item) {
        // A null or empty title falls back to the type label. For a paper item titled "Mock Exam
        // 2" the name is the prefix, the label, "Mock_Exam_2" and a timestamp of eight date
        // digits, an underscore and four time digits; no file extension is added.
        String base = TextUtils.isEmpty(item.title) ? item.typeLabel() : item.title;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.CHINA);
        String ts = sdf.format(new Date(item.createdAt > 0 ? item.createdAt : System.currentTimeMillis()));
        return "示例应用_" + item.typeLabel() + "_" + sanitizeName(base) + "_" + ts;
    }

    /** 写入公共「下载」目录下的「示例应用」子目录，返回供用户查看的路径/名称。 */
    @SuppressWarnings("deprecation")
    private static String saveToDownloads(Context ctx, File src, String name) throws IOException {
        // From Android 10 the file goes through a MediaStore Downloads entry with a relative path
        // rather than a direct file path, and the MIME type is the generic octet-stream whatever
        // the document's kind.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, name);
            values.put(MediaStore.Downloads.MIME_TYPE, "application/octet-stream");
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/示例应用");
            Uri uri = ctx.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("系统没接受这次导出，请稍后再试");
            }
            OutputStream os = null;
            try {
                os = ctx.getContentResolver().openOutputStream(uri);
                if (os == null) {
                    throw new IOException("写不进去，请稍后再试");
                }
                copyFile(src, os);
            } finally {
                if (os != null) {
                    try { os.close(); } catch (Exception ignore) { }
                }
            }
            return "下载/示例应用/" + name;
        }
        // Before Android 10 the subfolder is created under the public Downloads directory and
        // written directly, and a failed mkdirs becomes an IOException.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "示例应用");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("建目录失败，请检查存储权限");
        }
        File dst = new File(dir, name);
        OutputStream os = null;
        try {
            os = new FileOutputStream(dst);
            copyFile(src, os);
        } finally {
            if (os != null) {
                try { os.close(); } catch (Exception ignore) { }
            }
        }
        return dst.getAbsolutePath();
    }

    private static void copyFile(File src, OutputStream os) throws IOException {
        InputStream is = null;
        try {
            is = new FileInputStream(src);
            byte[] buf = new byte[65536];
            int n;
            // read returns -1 only at end of stream; each chunk of up to 64 KiB is written with
            // its actual length n, so a short final read copies no stale bytes.
            while ((n = is.read(buf)) >= 0) {
                os.write(buf, 0, n);
            }
            os.flush();
        } finally {
            if (is != null) {
                try { is.close(); } catch (Exception ignore) { }
            }
        }
    }

    private static String sanitizeName(String value) {
        if (value == null) {
            return "资料";
        }
        StringBuilder sb = new StringBuilder();
        // Letters and digits, including CJK characters, are kept, while space, hyphen and
        // underscore become underscores and all other characters are dropped. The loop stops once
        // 24 characters are collected, so "a/b c.pdf" gives "ab_cpdf".
        for (int i = 0; i < value.length() && sb.length() < 24; i++) {
            char c = value.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                sb.append(c);
            } else if (c == ' ' || c == '-' || c == '_') {
                sb.append('_');
            }
        }
        return sb.length() == 0 ? "资料" : sb.toString();
    }
}
