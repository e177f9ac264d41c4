/*
 * Turns a URL into a local file name, and hashes text into an MD5 hex string.
 */
package cn.pribetra.app.uilts;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * 文件名与签名。
 */
public final class FileNameUtils {

    private FileNameUtils() {
    }

    /** 地址最后一段（去掉 ? 与 # 之后的部分）作为本地文件名 */
    public static String getFileName(String url) {
        if (url == null) return "";
        String s = url;
        int cut = s.indexOf('?');
        if (cut >= 0) s = s.substring(0, cut);
        cut = s.indexOf('#');
        if (cut >= 0) s = s.substring(0, cut);
        return s.substring(s.lastIndexOf('/') + 1);
    }

    /** 签名：MD5，32 位小写十六进制 */
    public static String sign(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(
                    (text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // Masking with 0xff stops negative bytes from printing sign-extended; the 16 digest
            // bytes make 32 characters.
            for (byte b : digest) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            LogUtils.logIgnored(e);
            return "";
        }
    }
}
