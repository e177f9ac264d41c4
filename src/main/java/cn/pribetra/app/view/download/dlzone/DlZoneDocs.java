package cn.pribetra.app.view.download.dlzone;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import cn.pribetra.app.uilts.LogUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;

import org.json.JSONObject;

/**
 * 资料入包：先 type=doc 进「我的下载」列表(status=2下载中)，完成后置成功。
 */
public final class DlZoneDocs {

    /**
     * The callback gets ok=false with a message meant for the user; on success, msg is a fixed
     * confirmation text.
     */
    public interface OnDone { void done(boolean ok, String msg); }

    /**
     * This sums file sizes recursively; a null or unlistable directory counts as 0.
     */
    private static long folderSize(File dir) {
        long total = 0;
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File f : files) total += f.isFile() ? f.length() : folderSize(f);
        }
        return total;
    }

    /** 调远端拉全部页图链接并后台打成离线包入列表。 */
    public static void startDownload(final Activity act, String userId, String docId, String title, final OnDone cb) {
        // Without an activity or a callback there is nowhere to report, so this returns silently.
        if (act == null || cb == null) return;
        if (docId == null || docId.isEmpty()) { cb.done(false, "这份资料没有可下载的编号"); return; }
        if (userId == null || userId.isEmpty()) { cb.done(false, "登录后才能下载到「我的下载」"); return; }
        // 空间不够就别进来
        if (!DlZoneStore.hasSpaceFor(act, 32L * 1024 * 1024)) { cb.done(false, "手机可用空间不足，先清理一些空间再下载"); return; }
        Map<String, Object> params = new HashMap<>();
        params.put("docId", docId);
        params.put("userId", userId);
        DlZoneDocApi.get().docDetail(params)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<JsonObject>() {
                    @Override public void onSubscribe(Disposable d) {}
                    @Override public void onNetError(int code, String message) {
                        cb.done(false, (message == null || message.isEmpty()) ? "下载失败（" + code + "）" : message);
                    }
                    @Override public void onSuccess(JsonObject d) {
                        if (d == null) { cb.done(false, "服务端没返回资料内容，请稍后再试"); return; }
                        // The page list is read from "pageUrls" first, then "pages"; anything else
                        // becomes empty and fails at the size check below.
                        JsonArray pages = d.has("pageUrls") && d.get("pageUrls").isJsonArray()
                                ? d.getAsJsonArray("pageUrls")
                                : (d.has("pages") && d.get("pages").isJsonArray() ? d.getAsJsonArray("pages") : new JsonArray());
                        if (pages.size() == 0) { cb.done(false, "这份资料暂时取不到离线页，请稍后再试"); return; }
                        final List<String> urls = new ArrayList<>();
                        // Entries that are not objects are skipped. One locked page or one page
                        // without a URL rejects the whole document before anything is written.
                        for (JsonElement el : pages) {
                            if (el == null || !el.isJsonObject()) continue;
                            JsonObject p = el.getAsJsonObject();
                            boolean locked = p.has("locked") && p.get("locked").getAsBoolean();
                            String u = (p.has("url") && !p.get("url").isJsonNull()) ? p.get("url").getAsString() : "";
                            if (locked || u.isEmpty()) {
                                cb.done(false, "这份资料含付费页，购买后再下载整份");
                                return;
                            }
                            urls.add(u);
                        }
                        if (urls.isEmpty()) { cb.done(false, "这份资料暂时取不到离线页，请稍后再试"); return; }
                        String t = "";
                        if (d.has("doc") && d.get("doc").isJsonObject() && d.getAsJsonObject("doc").has("title")) {
                            JsonObject doc = d.getAsJsonObject("doc");
                            t = doc.get("title").getAsString();
                        } else if (d.has("title") && !d.get("title").isJsonNull()) {
                            t = d.get("title").getAsString();
                        }
                        // The title comes from the caller's title first, then doc.title, then the
                        // top-level title, then "资料".
                        final String finalTitle = (title != null && !title.isEmpty()) ? title : (t.isEmpty() ? "资料" : t);
                        // 后台入包
                        final Context appCtx = act.getApplicationContext();
                        // Packing does disk and network work off the UI thread. The result is
                        // posted back with runOnUiThread, so cb runs on the UI thread here.
                        new Thread(new Runnable() {
                            public void run() {
                                Exception ex = null;
                                try { packDoc(appCtx, docId, finalTitle, urls); }
                                catch (Exception e) { ex = e; }
                                final Exception finalEx = ex;
                                act.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (finalEx != null) {
                                            String msg = finalEx.getMessage() == null ? finalEx.getClass().getSimpleName() : finalEx.getMessage();
                                            cb.done(false, msg);
                                            return;
                                        }
                                        cb.done(true, "已存到「我的下载」· 文档");
                                    }
                                });
                            }
                        }, "dlzone-doc").start();
                    }
                });
    }

    /**
     * Steps run in a fixed order: save a placeholder with status 2, write the pages and manifest,
     * then save status 1. On failure the item is saved with status 3, its directory is removed and
     * the error is rethrown.
     */
    private static void packDoc(Context ctx, String docId, String title, List<String> urls) throws Exception {
        // ① 先落「下载中」占位
        DownloadItem it = new DownloadItem();
        // The id and path depend only on docId, so downloading the same doc again reuses both.
        it.itemId = "doc:" + docId;
        it.type = "doc";
        it.title = title;
        it.source = "资料库";
        it.path = "doc/" + docId;
        it.encrypted = true;
        it.status = 2;
        it.createdAt = System.currentTimeMillis();
        // 离线有效期
        it.licenseExpireAt = LicenseStore.ensureExpireAt(ctx, null);
        JSONObject ext = new JSONObject();
        try { ext.put("docId", docId); } catch (Exception e) { LogUtils.logException(e); }
        it.extra = ext.toString();
        DlZoneStore.saveItem(ctx, it);
        Log.i("app-dlzone", "step1 已登记 status=2");

        File dir = new File(DlZoneStore.getDlzoneDir(ctx), it.path);
        // This clears pages left by an earlier attempt, so the page count and size reflect this
        // run only.
        DlZoneStore.deleteRecursively(dir);
        Log.i("app-dlzone", "step2 取密钥前");
        SecretKey key = KeyStoreManager.getKey(ctx);
        Log.i("app-dlzone", "step3 拿到密钥 keyId=" + KeyStoreManager.keyFingerprint(ctx));

        // One temp file is reused for every page. Math.abs(Integer.MIN_VALUE) stays negative,
        // which gives "doc_-2147483648.jpg".
        File tmp = new File(DlZoneStore.getTempDir(ctx), "doc_" + Math.abs(docId.hashCode()) + ".jpg");
        try {
            int index = 0;
            for (String url : urls) {
                // Pages are numbered from 1.
                index++;
                Log.i("app-dlzone", "step4 取第" + index + "页 " + url.substring(0, Math.min(70, url.length())));
                RemoteFetcher.downloadFile(url, tmp);
                byte[] plain = readFileBytes(tmp);
                PageStore.writePage(dir, index, plain, key);
            }
            // After the loop, index equals urls.size().
            it.pages = index;
            it.status = 1;
            it.errorMsg = "";
            // 实际占用 KB
            it.sizeKb = Math.max(1L, folderSize(dir) / 1024L);
            JSONObject manifest = new JSONObject();
            manifest.put("title", title);
            manifest.put("pages", index);
            manifest.put("watermark", DlZoneExporter.buildWatermark(ctx));
            PageStore.writeManifest(dir, manifest);
            // ② 落盘完才置成功
            DlZoneStore.saveItem(ctx, it);
            Log.i("app-dlzone", "step5 落盘完成 pages=" + index);
        } catch (Throwable t) {
            // ③ 失败：原因写进占位
            Log.w("app-dlzone", "入包失败 " + it.itemId, t);
            // Status 3 marks the failure so the list entry is kept with its reason.
            it.status = 3;
            it.errorMsg = t.getMessage() == null ? "下载失败" : t.getMessage();
            DlZoneStore.saveItem(ctx, it);
            DlZoneStore.deleteRecursively(dir);
            // A checked exception is rethrown unchanged; an Error is wrapped so the caller still
            // receives a message.
            if (t instanceof Exception) throw (Exception) t;
            throw new IOException(t.getMessage() == null ? "下载失败" : t.getMessage(), t);
        } finally {
            // The temp file is removed whether packing succeeds or fails.
            tmp.delete();
        }
    }

    /**
     * The buffer is sized from the file length; if fewer bytes are read before EOF, a trimmed copy
     * is returned.
     */
    private static byte[] readFileBytes(File file) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        try {
            byte[] buf = new byte[(int) file.length()];
            int read = 0;
            int n;
            while (read < buf.length && (n = fis.read(buf, read, buf.length - read)) >= 0) read += n;
            if (read == buf.length) return buf;
            byte[] actual = new byte[read];
            System.arraycopy(buf, 0, actual, 0, read);
            return actual;
        } finally {
            OfflineCipher.closeQuietly(fis);
        }
    }
}
