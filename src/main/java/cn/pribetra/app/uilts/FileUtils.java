/*
 * Copies one file to another path, and deletes a file or a whole directory tree, using plain
 * java.io streams.
 */
package cn.pribetra.app.uilts;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件复制与删除。
 */
public final class FileUtils {

    private FileUtils() {
    }

    /** 复制文件，目标目录不存在时先建；成功返回 true */
    public static boolean copyFile(String from, String to) {
        File src = new File(from);
        if (!src.isFile()) return false;
        File dst = new File(to);
        // A path with no parent, such as a bare file name, skips directory creation.
        if (dst.getParentFile() != null) dst.getParentFile().mkdirs();
        // An existing destination is truncated and overwritten.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            // The loop stops at end of stream (-1), so reaching this line means every byte was
            // written.
            return true;
        } catch (Exception e) {
            LogUtils.logIgnored(e);
            return false;
        }
    }

    /** 删除文件或整个目录 */
    public static boolean deleteFile(String path) {
        // A null path gives false without touching the disk.
        return path != null && delete(new File(path));
    }

    private static boolean delete(File f) {
        // listFiles is null for a plain file or a missing path, which ends the recursion.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) delete(c);
        }
        // Only the top-level delete result is returned, so a child that could not be removed shows
        // up as the parent failing.
        return f.delete();
    }
}
