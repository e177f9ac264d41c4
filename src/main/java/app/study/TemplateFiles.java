/*
 * Works with the bundled upload_template.txt asset in three ways: measuring its byte length,
 * reading a trimmed preview of its first lines, and copying it to a document Uri. createDocument
 * opens the system create-document screen, and the document Uri from that result is the kind
 * exportTemplate writes to. Each reader opens its own stream and closes it in finally through
 * closeQuietly.
 */
package app.study;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * 模板文件读取与导出。
 */
public final class TemplateFiles {

    /**
     * Reads the whole asset to count bytes. A null activity and a read failure both return 0, the
     * same value an empty file gives.
     */
    public static long getTemplateLength(Activity activity) {
        if (activity == null) {
            return 0;
        }
        long len = 0;
        InputStream is = null;
        try {
            is = activity.getAssets().open("upload_template.txt");
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) {
                len += n;
            }
        } catch (Exception e) {
            return 0;
        } finally {
            closeQuietly(is);
        }
        return len;
    }

    /**
     * Errors thrown while closing are swallowed, so they never replace a result already returned.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Unlike the other methods, this one does not check activity for null.
     */
    public static void createDocument(Activity activity, int requestCode, String defaultName) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TITLE, defaultName);
        activity.startActivityForResult(intent, requestCode);
    }

    public static String readTemplateText(Activity activity, int maxLines) {
        if (activity == null) {
            return "";
        }
        InputStream is = null;
        try {
            is = activity.getAssets().open("upload_template.txt");
            // Decodes as UTF-8 regardless of the platform's default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            int count = 0;
            while ((line = reader.readLine()) != null && count < maxLines) {
                sb.append(line).append('\n');
                count++;
            }
            // Trimming removes the final newline and any blank lines at the start or end.
            return sb.toString().trim();
        } catch (Exception e) {
            return "";
        } finally {
            closeQuietly(is);
        }
    }

    public static boolean exportTemplate(Activity activity, Uri outUri) {
        if (activity == null || outUri == null) {
            return false;
        }
        ContentResolver contentResolver = activity.getContentResolver();
        InputStream is = null;
        OutputStream os = null;
        try {
            is = activity.getAssets().open("upload_template.txt");
            // Mode "wt" truncates the target first, so a longer earlier file leaves no trailing
            // bytes.
            os = contentResolver.openOutputStream(outUri, "wt");
            if (os == null) {
                // A null stream is turned into an exception so it takes the same false path as
                // other failures.
                throw new IllegalStateException("no stream");
            }
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) {
                os.write(buf, 0, n);
            }
            // Flushed before reporting success. Both streams are closed afterwards in finally.
            os.flush();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            closeQuietly(is);
            closeQuietly(os);
        }
    }
}
