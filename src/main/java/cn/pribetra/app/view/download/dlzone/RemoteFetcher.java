package cn.pribetra.app.view.download.dlzone;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 下载区的远端取数：GET 一个地址取文本（页面 / 清单）或落盘为文件。HTTP 非 2xx 与网络错误都抛 IOException。
 * 均为阻塞调用，调用方在后台线程里用。
 */
public final class RemoteFetcher {

    private static final int TIMEOUT_MS = 15000;

    private RemoteFetcher() {}

    /** 图片详情页的 HTML 文本。 */
    public static String fetchPageText(String url) throws IOException {
        return fetchText(url);
    }

    /** 地址的文本内容（按 UTF-8）。 */
    public static String fetchText(String url) throws IOException {
        HttpURLConnection conn = open(url);
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            copy(in, buf);
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }

    /** 下载到 target（覆盖），返回写入的字节数。 */
    public static long downloadFile(String url, File target) throws IOException {
        HttpURLConnection conn = open(url);
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(target)) {
            return copy(in, out);
        } finally {
            conn.disconnect();
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        if (url == null || url.trim().isEmpty()) throw new IOException("empty url");
        HttpURLConnection conn = (HttpURLConnection) new URL(url.trim()).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        conn.setInstanceFollowRedirects(true);
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            conn.disconnect();
            throw new IOException("HTTP " + code + " " + url);
        }
        return conn;
    }

    private static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[8192];
        long total = 0;
        int n;
        while ((n = in.read(b)) > 0) {
            out.write(b, 0, n);
            total += n;
        }
        out.flush();
        return total;
    }
}
