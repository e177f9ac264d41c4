/*
 * Formats byte counts as short size strings, and reads the free and total space of the internal
 * data partition through StatFs.
 */
package cn.pribetra.app.uilts;

import android.os.Environment;
import android.os.StatFs;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class StorageUtils {
    private static DecimalFormat integerFormat = new DecimalFormat("#0");
    private static DecimalFormat decimalFormat = new DecimalFormat("#0.#");
    private static String[] units = {"B", "KB", "MB", "GB", "TB"};

    /**
     * round true gives whole numbers via "#0"; false gives at most one decimal via "#0.#".
     * Example: 1536 bytes gives "2K" or "1.5K". The suffixes are B, K, M and G.
     */
    public static String formatSize(long fileS, boolean round) {
        NumberFormat df = null;
        if (round) {
            df = integerFormat;
        } else {
            df = decimalFormat;
        }
        String fileSizeString = "";
        if (fileS < 1024 && fileS > 0) {
            fileSizeString = df.format((double) fileS) + "B";
        } else if (fileS < 1048576) {
            fileSizeString = df.format((double) (fileS / 1024.0)) + "K";
        } else if (fileS < 1073741824) {
            fileSizeString = df.format((double) (fileS / 1048576.0)) + "M";
        } else {
            fileSizeString = df.format((double) (fileS / 1073741824.0)) + "G";
        }
        return fileSizeString;
    }

    // 获取手机可用空间
    public static long getAvailableBytes() {
        StatFs fileStats = new StatFs(Environment.getDataDirectory().getPath());
        // Available blocks count only space usable by apps. Both factors are long, so the product
        // does not overflow on large storage.
        long availableSpace = fileStats.getAvailableBlocksLong() * fileStats.getBlockSizeLong();
        return availableSpace;
    }

    // 获取手机总内存
    public static long getTotalBytes() {
        StatFs fileStats = new StatFs(Environment.getDataDirectory().getPath());
        long totalSpace = fileStats.getBlockCountLong() * fileStats.getBlockSizeLong();
        return totalSpace;
    }
}
