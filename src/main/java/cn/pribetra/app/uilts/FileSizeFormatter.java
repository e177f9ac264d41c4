/*
 * Formats byte counts through the inherited StorageUtils.formatSize. Also measures or empties the
 * app's internal and external cache directories by walking them recursively.
 */
package cn.pribetra.app.uilts;

import android.content.Context;

import java.io.File;

/**
 * Sizes and speeds as text (one decimal, as {@link StorageUtils#formatSize}), and the app's cache size.
 */
public class FileSizeFormatter extends StorageUtils {

    public static String formatSize(long size) {
        return formatSize(size, false);
    }

    public static String format(long size) {
        return formatSize(size);
    }

    public static String formatFileSize(long size) {
        return formatSize(size);
    }

    /** 网速：每秒字节数 → 如 "1.5M/s" */
    public static String formatSpeed(double bytesPerSecond) {
        // The cast drops the fractional part, so 1023.9 bytes per second is formatted as 1023.
        return formatSize((long) bytesPerSecond) + "/s";
    }

    /** 内部与外部缓存目录合计大小 */
    public static String formatCacheSize(Context context) {
        // getExternalCacheDir can return null when external storage is unavailable, and sizeOf
        // counts that as zero.
        long size = sizeOf(context.getCacheDir()) + sizeOf(context.getExternalCacheDir());
        return formatSize(size);
    }

    /** 清空内部与外部缓存目录（目录本身保留） */
    public static void clearCacheDir(Context context) {
        deleteChildren(context.getCacheDir());
        deleteChildren(context.getExternalCacheDir());
    }

    private static long sizeOf(File file) {
        if (file == null || !file.exists()) return 0;
        if (file.isFile()) return file.length();
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) {
            // A directory counts as the sum of its contents; a null listing from an unreadable
            // directory adds nothing.
            for (File child : children) total += sizeOf(child);
        }
        return total;
    }

    private static void deleteChildren(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            // Children are emptied first because File.delete fails on a non-empty directory; the
            // top cache directories themselves are never deleted.
            if (child.isDirectory()) deleteChildren(child);
            child.delete();
        }
    }
}
