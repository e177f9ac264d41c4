/*
 * Owns one directory inside the app's private files dir. The context is used only to resolve
 * getFilesDir. ensureSharedClips creates that directory when needed and deletes any file of 44
 * bytes or fewer, leaving larger clips untouched.
 */
package cn.pribetra.app.view.explain.tts;

import android.content.Context;

import java.io.File;

/**
 * 听题共用音频库（库句 wav）的存放处：files/listen_shared，{@link ClipPlayer#findClipFile} 从这里取。
 */
final class DownloadStorage {

    private final File sharedDir;

    private DownloadStorage(Context context) {
        sharedDir = new File(context.getFilesDir(), "listen_shared");
    }

    static DownloadStorage forContext(Context context) {
        return new DownloadStorage(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    /** 备好共用库目录，并清掉只剩 wav 头（不大于 44 字节）的坏文件，让它们重新生成。 */
    void ensureSharedClips() {
        // If the directory is missing and cannot be created, the call quietly does nothing.
        if (!sharedDir.isDirectory() && !sharedDir.mkdirs()) {
            return;
        }
        File[] files = sharedDir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            // A canonical WAV header is 44 bytes, so a file this size or smaller holds no samples;
            // a failed delete is ignored.
            if (f.isFile() && f.length() <= 44) {
                f.delete();
            }
        }
    }
}
