/*
 * Saves each uncaught exception's stack trace as a timestamped UTF-8 text file under the app's
 * files/crash directory, then passes the exception on to the handler that was installed before it.
 * init must run once with a context before any crash, since the handler needs that context to find
 * the files directory. uploadCachedCrashes later reads each saved file, logs it and deletes it.
 */
package cn.pribetra.app.uilts;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

/**
 * 未捕获异常：把堆栈存成 files/crash/ 下的文件，再交回系统默认处理。
 * The app's API has no crash-report path, so uploadCachedCrashes hands each stored report to Logcat
 * (tag "yhzj-crash") and removes it.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String DIR = "crash";
    private static final CrashHandler INSTANCE = new CrashHandler();

    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Skips re-registration when this object is already the default; otherwise defaultHandler
        // would become this object and a crash would recurse into itself forever.
        if (current != this) {
            defaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            File dir = new File(context.getFilesDir(), DIR);
            dir.mkdirs();
            // Each file is named crash-<millis>.txt from the current time in milliseconds.
            try (FileOutputStream out = new FileOutputStream(new File(dir, "crash-" + System.currentTimeMillis() + ".txt"))) {
                out.write(sw.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable ignored) {
            LogUtils.logIgnored(ignored);
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    /** 上报并清除已存的崩溃记录 */
    public static void uploadCachedCrashes(Context context) {
        File[] files = new File(context.getFilesDir(), DIR).listFiles();
        // listFiles gives null when the directory does not exist, meaning no crash was ever saved.
        if (files == null) return;
        for (File f : files) {
            try (FileInputStream in = new FileInputStream(f)) {
                byte[] data = new byte[(int) f.length()];
                int n = in.read(data);
                // A read of an empty file returns -1, so the length is clamped to zero; only the
                // bytes delivered by this single read are logged.
                Log.e("yhzj-crash", new String(data, 0, Math.max(n, 0), StandardCharsets.UTF_8));
            } catch (Throwable ignored) {
                LogUtils.logIgnored(ignored);
            }
            // Each file is deleted even when reading it failed, so a broken report is not read
            // again.
            f.delete();
        }
    }
}
