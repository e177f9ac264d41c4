/*
 * Downloads the pictures of one knowledge item into the user's downloads when its row button is
 * tapped. start checks the login, takes a quota flag and queries the item details. Each non-blank
 * detail field is treated as a page URL. fetchImages reads those pages on a background thread and
 * collects the image URLs. Back on the UI thread, store hands the list to DlZonePictures.
 * IN_FLIGHT holds one key per running download, and the button moves through states 1 (started), 2
 * (done) and 3 (failed).
 */
package cn.pribetra.app.container;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import cn.pribetra.app.entity.learn.KnowledgeDetails;
import cn.pribetra.app.uilts.ErrorLogger;
import cn.pribetra.app.uilts.ExpiringKeyStore;
import cn.pribetra.app.uilts.ImageUrlParser;
import cn.pribetra.app.uilts.Prefs;
import cn.pribetra.app.uilts.RowActions;
import cn.pribetra.app.view.download.dlzone.DlZonePictures;
import cn.pribetra.app.view.download.dlzone.RemoteFetcher;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * "看图学习"行按钮的下载——点一下把这一集的图片离线下载到「我的下载」。
 * <p>
 * 图片页地址在 detail 字段里。流程：queryKnowledgeDetails → RemoteFetcher.fetchPageText
 * → ImageUrlParser.extractImageUrls → 写进「我的下载」，取页在后台线程跑完，
 * 按结果刷行按钮状态：下载中/完成/失败。
 */
public final class PictureRowDownload {

    /** 正在下载的行（knowledgeId|busItemId），防连点重复下载。 */
    private static final Set<String> IN_FLIGHT = new HashSet<>();

    private PictureRowDownload() {
    }

    /** 结束本次下载：移出进行中集合、按钮置失败状态并提示原因。 */
    private static void fail(Activity act, RowActions.ActionButtons b, String key, String reason) {
        // Locked because the set is reached from the caller of start, from the request callbacks
        // and from the store callback; removing the key lets the same row be started again.
        synchronized (IN_FLIGHT) {
            IN_FLIGHT.remove(key);
        }
        // 3 is the state every failure path passes; start passes 1 on entry and store passes 2 on
        // success.
        setState(b, 3, 0, 0);
        // A null or empty reason only resets the button, with no toast.
        if (act != null && reason != null && !reason.isEmpty()) {
            Toast.makeText(act, reason, Toast.LENGTH_LONG).show();
        }
    }

    /** 后台线程取图，回主线程入「我的下载」。 */
    private static void fetchImages(Activity act, String userId, String key, String title,
        List<String> detailPageUrls, RowActions.ActionButtons b, boolean decode) {
        // Pages are fetched one after another, in list order, on this one named thread; the UI is
        // only touched after the loop, through runOnUiThread.
        new Thread(new Runnable() {
            @Override public void run() {
                List<String> imgs = new ArrayList<>();
                String lastErr = null;
                for (String pageUrl : detailPageUrls) {
                    try {
                        String html = RemoteFetcher.fetchPageText(pageUrl);
                        for (String img : ImageUrlParser.extractImageUrls(html, pageUrl)) {
                            // Duplicates are dropped while first-seen order is kept: page one
                            // giving [a, b] and page two giving [b, c] yield [a, b, c].
                            if (!imgs.contains(img)) imgs.add(img);
                        }
                    } catch (Exception e) {
                        // A failing page does not stop the others; only the last message is kept,
                        // and it is shown only when no image was found on any page.
                        lastErr = e.getMessage();
                        Log.w("PictureRowDownload", "取页失败 " + pageUrl + " : " + lastErr);
                    }
                }
                final List<String> out = imgs;
                final String err = lastErr;
                act.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (out.isEmpty()) {
                            // With no images, the last page error is shown if it is non-empty,
                            // else the generic retry text.
                            fail(act, b, key, err != null && !err.isEmpty() ? err : "这一集暂时取不到图片，请稍后重试");
                            return;
                        }
                        store(act, userId, key, title, out, b, decode);
                    }
                });
            }
        }, "picture-row-fetch").start();
    }

    /**
     * b may be null (a row without buttons), in which case no label is updated.
     */
    private static void setState(RowActions.ActionButtons b, int state, int progress, int total) {
        if (b == null) return;
        RowActions.updateDownloadLabel(b, state, progress, total);
    }

    /**
     * @param act  当前页面
     * @param b    这一行的按钮控件（可为 null）
     */
    public static void start(final Activity act, final String examCategoryId,
        final String knowledgeId, final String busItemId, final String title,
        final RowActions.ActionButtons b) {
        // Returns before taking a key, so no state change or toast happens when the page or
        // knowledge id is missing.
        if (act == null || knowledgeId == null || knowledgeId.trim().isEmpty()) return;
        // Key example: knowledgeId " K1 " with a null busItemId gives "K1|", so the same item with
        // and without a busItemId counts as two downloads.
        final String key = knowledgeId.trim() + "|" + (busItemId == null ? "" : busItemId.trim());
        synchronized (IN_FLIGHT) {
            // A second tap on a row that is still downloading returns here without touching the
            // button.
            if (IN_FLIGHT.contains(key)) return;
            IN_FLIGHT.add(key);
        }
        // State 1 with progress 0 of 1 marks the row as started before any network work.
        setState(b, 1, 0, 1);

        final String userId;
        try {
            // Any failure reading the stored user id is logged and treated like being logged out.
            userId = Prefs.getInstance().getStringOrDefault("user_id", "");
        } catch (Throwable e) {
            ErrorLogger.logError(e);
            fail(act, b, key, "登录后才能下载到「我的下载」");
            return;
        }
        if (userId == null || userId.isEmpty()) {
            fail(act, b, key, "登录后才能下载到「我的下载」");
            return;
        }
        // 口诀下载额度的结果随图片一起交给 DlZonePictures，没有额度也照样下载。
        final boolean decode = ExpiringKeyStore.consumeKey("koujue_download");

        try {
            // The ids are sent trimmed, and a null busItemId or examCategoryId is sent as an empty
            // string; examCategoryId is not trimmed.
            ApiClients.getInstance()
                .queryKnowledgeDetails(userId, knowledgeId.trim(),
                    busItemId == null ? "" : busItemId.trim(),
                    examCategoryId == null ? "" : examCategoryId)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<KnowledgeDetails>() {
                    @Override public void onSubscribe(Disposable d) {
                    }

                    @Override public void onSuccess(KnowledgeDetails data) {
                        // Each bean's detail text is one page URL; null beans and blank details
                        // are skipped, and list order is kept.
                        List<String> pages = new ArrayList<>();
                        if (data != null && data.getLstKnowledgeDetail() != null) {
                            for (KnowledgeDetails.LstKnowledgeDetailBean bean : data.getLstKnowledgeDetail()) {
                                if (bean != null && bean.getDetail() != null) {
                                    String d = bean.getDetail().trim();
                                    if (!d.isEmpty()) pages.add(d);
                                }
                            }
                        }
                        if (pages.isEmpty()) {
                            fail(act, b, key, "这一集暂时没有可下载的图片");
                            return;
                        }
                        // userId, key and the quota flag are passed on unchanged so that store
                        // receives exactly what start computed.
                        fetchImages(act, userId, key, title, pages, b, decode);
                    }

                    @Override public void onError(Throwable t) {
                        ErrorLogger.logError(t);
                        fail(act, b, key, "这一集暂时取不到内容，请检查网络后重试");
                    }

                    @Override public void onNetError(int code, String msg) {
                        // An empty server message is replaced by a text that carries the code, for
                        // example code 500 gives "取数失败（500），请稍后重试".
                        fail(act, b, key, msg == null || msg.isEmpty()
                            ? "取数失败（" + code + "），请稍后重试" : msg);
                    }
                });
        } catch (Throwable t) {
            // Catches a throw while building or subscribing the request, so the key is still
            // released.
            ErrorLogger.logError(t);
            fail(act, b, key, "这一集暂时取不到内容，请稍后重试");
        }
    }

    private static void store(final Activity act, final String userId, final String key,
        final String title, final List<String> imgs, final RowActions.ActionButtons b, boolean decode) {
        // The in-flight key doubles as the id passed to DlZonePictures, together with the fixed
        // label "看图学习" and the quota flag taken in start.
        DlZonePictures.exportPictureUrls(act, userId, key, title, "看图学习", imgs, decode,
            new DlZonePictures.OnDone() {
                @Override public void done(boolean ok, String reason) {
                    synchronized (IN_FLIGHT) {
                        // Released only when DlZonePictures reports back, so the row stays blocked
                        // while the export runs.
                        IN_FLIGHT.remove(key);
                    }
                    setState(b, ok ? 2 : 3, 0, 0);
                    if (reason != null && !reason.isEmpty()) {
                        Toast.makeText(act, reason, Toast.LENGTH_LONG).show();
                    }
                }
            });
    }
}
