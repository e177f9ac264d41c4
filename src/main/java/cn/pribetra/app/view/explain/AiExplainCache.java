package cn.pribetra.app.view.explain;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloaded AI explanation packs, one folder a question under the app's files: the pack's
 * script.json and, when the pack has one, its narration audio. A pack is fetched from the
 * question's explanation address, either as a zip of the pack or as the bare script.
 */
public final class AiExplainCache {
    static final String DIR = "ai_explain";
    static final String SCRIPT = "script.json";

    private AiExplainCache() {
    }

    /** A pack on disk: its folder and its audio file (null when it has none). */
    public static final class AiExplainPack {
        public final String packPath;
        public final String audioPath;

        AiExplainPack(String packPath, String audioPath) {
            this.packPath = packPath;
            this.audioPath = audioPath;
        }
    }

    static File packDir(Context context, String qid) {
        return new File(new File(context.getFilesDir(), DIR), qid);
    }

    /** The stored pack of the question, or null when there is none with a script. */
    public static AiExplainPack findPack(Context context, String qid) {
        if (context == null || qid == null || qid.isEmpty()) return null;
        File dir = packDir(context, qid);
        if (!new File(dir, SCRIPT).isFile()) return null;
        String audio = null;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                String n = f.getName().toLowerCase();
                if (n.endsWith(".mp3") || n.endsWith(".m4a") || n.endsWith(".wav") || n.endsWith(".aac")) {
                    audio = f.getAbsolutePath();
                    break;
                }
            }
        }
        return new AiExplainPack(dir.getAbsolutePath(), audio);
    }

    /** The pack's script text, or null when it can't be read. */
    public static String readScript(String packPath) {
        if (packPath == null) return null;
        try {
            return new String(Files.readAllBytes(new File(packPath, SCRIPT).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Fetches the question's pack and stores it; true when a script was stored. Blocks: call off the main thread. */
    public static boolean downloadPack(Context context, String url, String qid) {
        if (context == null || url == null || url.isEmpty() || qid == null || qid.isEmpty()) return false;
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
        try (Response response = client.newCall(new Request.Builder().url(url).get().build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) return false;
            byte[] body = response.body().bytes();
            synchronized (AiExplainCache.class) {
                File dir = packDir(context, qid);
                File tmp = new File(dir.getParentFile(), qid + ".part");
                deleteTree(tmp);
                if (!tmp.mkdirs()) return false;
                if (body.length > 1 && body[0] == 'P' && body[1] == 'K') {
                    unzip(body, tmp);
                } else {
                    try (OutputStream out = new FileOutputStream(new File(tmp, SCRIPT))) {
                        out.write(body);
                    }
                }
                if (!new File(tmp, SCRIPT).isFile()) {
                    deleteTree(tmp);
                    return false;
                }
                deleteTree(dir);
                return tmp.renameTo(dir);
            }
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    private static void unzip(byte[] zip, File into) throws IOException {
        String root = into.getCanonicalPath() + File.separator;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            byte[] buf = new byte[8192];
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                // Entries keep only their file name; the pack is flat.
                File out = new File(into, new File(e.getName()).getName());
                if (!out.getCanonicalPath().startsWith(root)) continue;
                try (OutputStream o = new FileOutputStream(out)) {
                    for (int n; (n = in.read(buf)) > 0; ) o.write(buf, 0, n);
                }
            }
        }
    }

    static void deleteTree(File f) {
        if (f == null || !f.exists()) return;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }
}
