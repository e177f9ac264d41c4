package cn.pribetra.app.view.download.dlzone;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.crypto.SecretKey;

/**
 * 下载区资料的页面包：每页一份加密文件（page_0001.enc …，页码从 1 起），外加明文 manifest.json。
 */
public final class PageStore {
    private static final String MANIFEST = "manifest.json";

    private PageStore() {
    }

    private static File pageFile(File dir, int pageNo) {
        return new File(dir, String.format(Locale.US, "page_%04d.enc", pageNo));
    }

    public static void writePage(File dir, int pageNo, byte[] plain, SecretKey key) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("无法创建目录：" + dir);
        writeBytes(pageFile(dir, pageNo), OfflineCipher.encryptBytes(plain, key));
    }

    public static byte[] readPage(File dir, int pageNo, SecretKey key) throws IOException {
        return OfflineCipher.decryptBytes(readBytes(pageFile(dir, pageNo)), key);
    }

    public static void writeManifest(File dir, JSONObject manifest) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("无法创建目录：" + dir);
        writeBytes(new File(dir, MANIFEST), manifest.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** 读 manifest；没有或读不出时返回空对象。 */
    public static JSONObject readManifest(File dir) {
        try {
            return new JSONObject(new String(readBytes(new File(dir, MANIFEST)), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return new JSONObject();
        }
    }

    /** 连续存在的页数（从第 1 页数起）。 */
    public static int countPages(File dir) {
        if (dir == null) return 0;
        int n = 0;
        while (pageFile(dir, n + 1).isFile()) n++;
        return n;
    }

    private static void writeBytes(File f, byte[] data) throws IOException {
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    private static byte[] readBytes(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            byte[] data = new byte[(int) f.length()];
            int off = 0;
            for (int r; off < data.length && (r = in.read(data, off, data.length - off)) > 0; ) off += r;
            return data;
        }
    }
}
