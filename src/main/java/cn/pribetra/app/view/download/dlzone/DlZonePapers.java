/*
 * Turns a paper into an encrypted offline package. downloadPaper checks the inputs, the login and
 * the free space, then asks the server for the paper's file URL, and PaperTakeCallback hands that
 * URL to a worker thread. On that thread savePaperPackage registers an in-progress record, fetches
 * the PDF to a temp file, renders each page to JPEG and encrypts it into a package directory. It
 * then writes a manifest and marks the record as done or failed. savePaperAsync runs the same save
 * for a caller that already has the URL; both report on the UI thread through OnDone.
 */
package cn.pribetra.app.view.download.dlzone;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import cn.pribetra.app.entity.learn.PaperTakeBean;
import cn.pribetra.app.uilts.LogUtils;

import network.ApiClients;
import network.RxSchedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;

import org.json.JSONObject;

/**
 * 试卷下载打包写入。
 * <ol>
 *   <li>服务端 {@code paper/take}（含 {@code source}，默认 {@code app_dlzone}），
 *       返回 {@code fileUrl}（缺省时用 {@code fileUrlSigned}）；</li>
 *   <li>后台线程：{@link RemoteFetcher#downloadFile} 拉 PDF 临时明文 → 逐页 {@link PdfRenderer}
 *       渲染成 JPG（宽 1440，jpg q82）→ 加密写页 → 删临时明文 PDF；</li>
 *   <li>最后写 manifest + 落 {@link DownloadRecord}，UI 回调成功 / 失败。</li>
 * </ol>
 */
public final class DlZonePapers {

    /**
     * Receives the result of a paper download; the message is user-facing text.
     */
    public interface OnDone {
        void done(boolean ok, String message);
    }

    /** 后台下载主入口：点「立即下载」后被调用。 */
    public static void downloadPaper(Activity act, String userId, String examId, String mode,
                              String title, String platformCode, OnDone done) {
        if (act == null || done == null) return;
        if (examId == null || examId.isEmpty()) {
            done.done(false, "这份卷子没有可下载的编号");
            return;
        }
        if (userId == null || userId.isEmpty()) {
            done.done(false, "登录后才能下载到「我的下载」");
            return;
        }
        // 预检 64 MB 可用空间。
        if (!DlZoneStore.hasSpaceFor(act, 64L * 1024 * 1024)) {
            done.done(false, "手机可用空间不足，先清理一些空间再下载");
            return;
        }
        // An empty mode falls back to "brush", so the request and the later record id always carry
        // a mode.
        if (mode == null || mode.isEmpty()) mode = "brush";

        // 服务端 paper/take。
        Map<String, Object> params = new HashMap<>();
        params.put("userId", userId);
        params.put("examId", examId);
        params.put("mode", mode);   // brush / recite
        params.put("withAnswer", "0");
        // An empty platform code is sent as source "app_dlzone".
        params.put("source", platformCode == null || platformCode.isEmpty() ? "app_dlzone" : platformCode);

        // PaperTakeCallback handles the response and starts the background save; this method
        // returns before any file is written.
        ApiClients.getIpService().paperTake(params)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new PaperTakeCallback(done, act, examId, mode, title));
    }

    /**
     * 卷子保存：远程 PDF URL → 临时明文 PDF →
     * 逐页 PdfRenderer 渲染 → 加密写离线包 → 落 manifest → 删临时明文。
     * <p>
     * 本方法不查 quota，也不调 paperTake，只做「URL → 加密离线包」这段写盘动作。
     *
     * @throws Exception 渲染 / 写盘失败时抛出，调用方据此提示「保存失败」
     */
    static void savePaperPackage(Context ctx, String fileUrl, String examId,
                                 String mode, String title) throws Exception {
        DownloadRecord rec = new DownloadRecord();
        // The id and path combine exam and mode, e.g. exam 123 in brush mode gives id
        // "paper:123_brush" and directory paper/paper_123_brush, so each mode of one exam is a
        // separate entry.
        rec.itemId = "paper:" + examId + "_" + mode;
        rec.type = "paper";
        String safeTitle = title == null || title.isEmpty() ? "试卷" : title;
        rec.title = safeTitle + ("recite".equals(mode) ? "（背题版）" : "（刷题版）");
        rec.source = "试卷";
        rec.path = "paper/" + rec.itemId.replace(':', '_');
        rec.encrypted = true;
        // The record is saved with status 2 before any network or disk work, then rewritten with
        // status 1 on success or status 3 on failure.
        rec.status = 2;
        rec.createdAt = System.currentTimeMillis();
        rec.licenseExpireAt = LicenseStore.ensureExpireAt(ctx, null);
        JSONObject ext = new JSONObject();
        try {
            ext.put("examId", examId);
            ext.put("mode", mode);
        } catch (Exception e) { LogUtils.logIgnored(e); }
        rec.extra = ext.toString();
        DlZoneStore.saveRecord(ctx, rec);

        // The temp PDF name depends only on the URL's hash, so the same URL always maps to the
        // same temp file.
        File tmpPdf = new File(DlZoneStore.getTempDir(ctx), "paper_" + Math.abs(fileUrl.hashCode()) + ".pdf");
        try {
            RemoteFetcher.downloadFile(fileUrl, tmpPdf);
            File pkg = new File(DlZoneStore.getDlzoneDir(ctx), rec.path);
            int pages = renderPagesToPackage(ctx, tmpPdf, pkg);
            // A PDF with no pages counts as a failure, so no empty package is recorded as
            // complete.
            if (pages <= 0) throw new OfflineCipher.OfflineFormatException("这份卷子没有可显示的页");
            rec.pages = pages;
            rec.status = 1;
            rec.errorMsg = "";
            // The size covers every file in the package directory and is floored at 1 KB.
            rec.sizeKb = Math.max(1L, directorySize(pkg) / 1024L);
            JSONObject mf = new JSONObject();
            mf.put("title", rec.title);
            mf.put("pages", pages);
            mf.put("watermark", DlZoneExporter.buildWatermark(ctx));
            // The manifest is written only after all pages have been rendered and written.
            PageStore.writeManifest(pkg, mf);
            DlZoneStore.saveRecord(ctx, rec);
        } catch (Throwable e) {
            android.util.Log.w("yhzj-dlzone", "入包失败 " + rec.itemId, e);
            // On any failure the record is rewritten with status 3 and the error text, and the
            // half-written package directory is removed.
            rec.status = 3;
            rec.errorMsg = e.getMessage() == null ? "下载失败" : e.getMessage();
            DlZoneStore.saveRecord(ctx, rec);
            // 清掉残留的半包目录
            DlZoneStore.deleteRecursively(new File(DlZoneStore.getDlzoneDir(ctx), rec.path));
            // Exceptions are rethrown as they are; Errors are wrapped in an IOException so callers
            // need only catch Exception.
            if (e instanceof Exception) throw (Exception) e;
            throw new java.io.IOException(e.getMessage() == null ? "下载失败" : e.getMessage(), e);
        } finally {
            // The plain temp PDF is deleted on success and failure alike.
            tmpPdf.delete();
        }
    }

    /**
     * 卷子一步保存（后台线程入口）：调 {@link #savePaperPackage} → 主线程回调 done。
     */
    public static void savePaperAsync(final Activity act, final String fileUrl, final String examId,
                               final String mode, final String title, final OnDone done) {
        if (act == null || done == null) return;
        if (fileUrl == null || fileUrl.isEmpty()) {
            done.done(false, "服务端没返回下载地址，请稍后再试");
            return;
        }
        // Same mode default as downloadPaper.
        final String m = mode == null || mode.isEmpty() ? "brush" : mode;
        // The worker saves with the application context; the activity is used only to post the
        // result back to the UI thread.
        final Context appCtx = act.getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() {
                String err = null;
                try {
                    savePaperPackage(appCtx, fileUrl, examId, m, title);
                } catch (Throwable e) {
                    android.util.Log.w("yhzj-dlzone", "下载失败", e);
                    // The failure message falls back to the exception's simple class name when the
                    // exception has no message.
                    err = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                }
                final String finalErr = err;
                act.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (finalErr == null) {
                            done.done(true, "已存到「我的下载」· 题目");
                        } else {
                            done.done(false, finalErr);
                        }
                    }
                });
            }
        }, "dlzone-paper").start();
    }

    /** PDF → 逐页加密 jpg → 写包目录（不含 manifest，由调用方补）；返回实际渲染页数。 */
    private static int renderPagesToPackage(Context ctx, File pdf, File pkgDir) throws Exception {
        // The key is fetched once and reused for every page.
        SecretKey key = KeyStoreManager.getKey(ctx);
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
        PdfRenderer renderer = null;
        try {
            renderer = new PdfRenderer(pfd);
            int total = renderer.getPageCount();
            for (int i = 0; i < total; i++) {
                // PdfRenderer allows only one open page at a time, so each page is closed in
                // finally before the next one is opened.
                PdfRenderer.Page page = renderer.openPage(i);
                try {
                    // Every page is scaled to 1440 px wide, keeping its aspect ratio: a 612 x 792
                    // page becomes 1440 x 1864, and max(1, …) keeps any side at least one pixel.
                    float scale = 1440.0F / page.getWidth();
                    int w = Math.max(1, Math.round(page.getWidth() * scale));
                    int h = Math.max(1, Math.round(page.getHeight() * scale));
                    Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    // JPEG has no alpha channel, so the white fill keeps transparent page areas
                    // from being encoded as black.
                    bmp.eraseColor(Color.WHITE); // 渲染前铺白底
                    page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ByteArrayOutputStream jpg = new ByteArrayOutputStream();
                    // Quality 82; the bitmap is recycled right after compression to free its pixel
                    // memory before the next page.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 82, jpg);
                    bmp.recycle();
                    // Page files are numbered from 1, so PDF page index 0 is written as page 1.
                    PageStore.writePage(pkgDir, i + 1, jpg.toByteArray(), key);
                } finally {
                    page.close();
                }
            }
            // Returns the page count; an exception on any page aborts the whole render.
            return total;
        } finally {
            if (renderer != null) renderer.close();
            OfflineCipher.closeQuietly(pfd);
        }
    }

    /** 目录总字节数（递归）。 */
    private static long directorySize(File dir) {
        // Sums file sizes recursively; a null argument or a plain file gives 0, because listFiles
        // then returns null.
        long total = 0;
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) for (File f : files) total += f.isFile() ? f.length() : directorySize(f);
        return total;
    }

}
