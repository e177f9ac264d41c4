/*
 * Saves a set of picture pages as an encrypted offline document in the download store, taking
 * pages either from remote URLs or from local files. Both public entry points wrap their input in
 * a PageSource and hand it to prepareAndExport. That method checks the key, the login and free
 * space, then decides the license expiry days from the corrections flag, a locally consumed key or
 * a useScene server call. saveInBackground runs buildPictureDoc on a worker thread and reports one
 * result to OnDone through the UI thread. buildPictureDoc records the item first, writes each page
 * encrypted, then marks the item finished or failed.
 */
package cn.pribetra.app.view.download.dlzone;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import cn.pribetra.app.entity.learn.SceneQuotaBean;
import cn.pribetra.app.entity.learn.UseSceneBean;
import cn.pribetra.app.uilts.ExpiringKeyStore;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.uilts.SceneQuotaBadge;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import javax.crypto.SecretKey;

import org.json.JSONObject;

public final class DlZonePictures {

    private static final String TAG = "DlZonePictures";

    /**
     * Receives exactly one result per export: ok true with a success message, or false with a
     * user-facing reason. Early rejections call it synchronously, while saves report it through
     * runOnUiThread.
     */
    public interface OnDone {
        void done(boolean ok, String msg);
    }

    /**
     * A null activity or callback returns silently with no callback at all; an empty URL list
     * fails at once. Each page is downloaded only when buildPictureDoc asks for its index, so
     * pages are fetched one by one on the worker thread.
     */
    public static void exportPictureUrls(Activity activity, String ownerUserId, String picKey,
                                         String title, String source, List<String> pageUrls,
                                         boolean corrections, OnDone done) {
        if (activity == null || done == null) {
            return;
        }
        if (pageUrls == null || pageUrls.isEmpty()) {
            done.done(false, "这一集暂时取不到图片，请稍后再试");
            return;
        }
        // The list is captured by reference, so changing it before the background save reads it
        // changes which pages are fetched.
        final List<String> sources = pageUrls;
        PageSource urlSource = new PageSource() {
            @Override
            public int count() {
                return sources.size();
            }

            @Override
            public byte[] page(Context context, int index) throws Exception {
                // The random UUID name keeps concurrent exports from sharing a temp file, and the
                // finally block deletes it whether the download or the read succeeds or throws.
                File temp = new File(DlZoneStore.getTempDir(context), "picpage_" + UUID.randomUUID() + ".jpg");
                try {
                    RemoteFetcher.downloadFile(sources.get(index), temp);
                    return readFileBytes(temp);
                } finally {
                    temp.delete();
                }
            }
        };
        prepareAndExport(activity, ownerUserId, picKey, title, source, urlSource, corrections, done);
    }

    /**
     * Reads expiry days from the cached koujue_download quota. A missing bean, null days or any
     * thrown error all yield 0, which is the same fallback used when the server call fails.
     */
    private static int loadExpireDays() {
        try {
            SceneQuotaBean bean = SceneQuotaBadge.getSceneQuota2("koujue_download");
            return bean != null && bean.getExpireDays() != null ? bean.getExpireDays() : 0;
        } catch (Throwable e) {
            LogUtils.logIgnored(e);
            return 0;
        }
    }

    /**
     * Reads the whole file into one array sized from file.length() at open time. If the stream
     * ends early, the result is trimmed to the bytes actually read: a 100-byte length with only 60
     * bytes readable returns 60 bytes.
     */
    private static byte[] readFileBytes(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            int length = (int) file.length();
            byte[] data = new byte[length];
            int total = 0;
            while (total < length) {
                int read = in.read(data, total, length - total);
                if (read < 0) {
                    break;
                }
                total += read;
            }
            if (total == length) {
                return data;
            }
            byte[] partial = new byte[total];
            System.arraycopy(data, 0, partial, 0, total);
            return partial;
        } finally {
            OfflineCipher.closeQuietly(in);
        }
    }

    /**
     * File work uses the application context, while the Activity is still passed on for license
     * renewal and is used to post the result. An exception becomes the failure message, falling
     * back to its class simple name when getMessage() is null.
     */
    private static void saveInBackground(final Activity activity, String ownerUserId,
                                         String picKey, String title, String source,
                                         final PageSource pageSource, final int expireDays,
                                         final OnDone done) {
        final Context appContext = activity.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String errorMessage;
                try {
                    buildPictureDoc(appContext, ownerUserId, picKey, title, source, pageSource, activity, expireDays);
                    errorMessage = null;
                } catch (Exception exception) {
                    errorMessage = exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
                }
                // A separate final copy is needed because errorMessage is assigned on two paths
                // and so cannot be captured by the inner Runnable.
                final String failure = errorMessage;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) {
                            done.done(true, "已存到「我的下载」");
                        } else {
                            done.done(false, failure);
                        }
                    }
                });
            }
        }, "dlzone-picture").start();
    }

    /**
     * Same contract as exportPictureUrls, except that pages are read straight from the given
     * files. Nothing here deletes those files, so the caller keeps them.
     */
    public static void exportPictureFiles(Activity activity, String ownerUserId, String picKey,
                                          String title, String source, List<File> pageFiles,
                                          boolean corrections, OnDone done) {
        if (activity == null || done == null) {
            return;
        }
        if (pageFiles == null || pageFiles.isEmpty()) {
            done.done(false, "这一页暂时出不了图，请稍后再试");
            return;
        }
        final List<File> sources = pageFiles;
        PageSource fileSource = new PageSource() {
            @Override
            public int count() {
                return sources.size();
            }

            @Override
            public byte[] page(Context context, int index) throws Exception {
                return readFileBytes(sources.get(index));
            }
        };
        prepareAndExport(activity, ownerUserId, picKey, title, source, fileSource, corrections, done);
    }

    /**
     * Lets buildPictureDoc pull page bytes by index without knowing whether they come from the
     * network or from disk. count() is read both for the space estimate and for the write loop.
     */
    private interface PageSource {
        int count();

        byte[] page(Context context, int index) throws Exception;
    }

    /**
     * The checks run in order before any quota is spent: a blank key, then a missing owner, then
     * free space. Each failure reports its own message and stops.
     */
    private static void prepareAndExport(final Activity activity, final String ownerUserId,
                                         String picKey, final String title, final String source,
                                         final PageSource pageSource, final boolean corrections,
                                         final OnDone done) {
        if (picKey == null || picKey.trim().isEmpty()) {
            done.done(false, "这条内容没有可下载的编号");
            return;
        }
        if (ownerUserId == null || ownerUserId.isEmpty()) {
            done.done(false, "登录后才能下载到「我的下载」");
            return;
        }
        // Space is estimated at 4 MB per page, with at least one page, and computed in long. For
        // 10 pages that is 10 × 4 × 1024 × 1024 = 41,943,040 bytes.
        int pageCount = Math.max(1, pageSource.count());
        long needBytes = (long) pageCount * 4L * 1024L * 1024L;
        if (!DlZoneStore.hasSpaceFor(activity, needBytes)) {
            done.done(false, "手机可用空间不足，先清理一些空间再下载");
            return;
        }
        // The key is trimmed once here, so " abc " and "abc" produce the same item id and folder.
        final String finalPicKey = picKey.trim();
        // With ||, the local key is consumed only when corrections is false. Either case skips the
        // server useScene call and takes expiry days from the cached quota.
        if (corrections || ExpiringKeyStore.consumeKey("koujue_download")) {
            int expireDays = loadExpireDays();
            Log.i(TAG, "counted ⇒ skip useScene scene=koujue_download flag=" + corrections + " expire=" + expireDays);
            saveInBackground(activity, ownerUserId, finalPicKey, title, source, pageSource, expireDays, done);
            return;
        }
        // Otherwise the useScene call supplies the quota state. Every failure path still saves,
        // with 0 expiry days: the error callback, a network error, or a throw while building the
        // call.
        try {
            ApiClients.getIpService().useScene(ownerUserId, "koujue_download")
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<UseSceneBean>() {
                        @Override
                        public void onSubscribe(Disposable disposable) {
                        }

                        @Override
                        public void onSuccess(UseSceneBean bean) {
                            // Only an enabled, exhausted quota blocks the save, and a null bean is
                            // let through. For example getUsed() 3, usableLimit() 3 and getCost()
                            // 5 build "「口诀下载」本期已用 3/3 次，可用 5 学币解锁".
                            if (bean != null && bean.getEnabled() != 0 && bean.isExhausted()) {
                                String message = "「口诀下载」本期已用 " + bean.getUsed() + "/" + bean.usableLimit() + " 次";
                                if (bean.getCost() > 0) {
                                    message = message + "，可用 " + bean.getCost() + " 学币解锁";
                                }
                                done.done(false, message);
                                return;
                            }
                            int expireDays = bean != null && bean.getExpireDays() != null ? bean.getExpireDays() : 0;
                            saveInBackground(activity, ownerUserId, finalPicKey, title, source, pageSource, expireDays, done);
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            LogUtils.logIgnored(throwable);
                            saveInBackground(activity, ownerUserId, finalPicKey, title, source, pageSource, 0, done);
                        }

                        @Override
                        public void onNetError(int code, String msg) {
                            Log.w(TAG, "useScene 失败，降级放行 code=" + code);
                            saveInBackground(activity, ownerUserId, finalPicKey, title, source, pageSource, 0, done);
                        }
                    });
        } catch (Throwable throwable) {
            Log.w(TAG, "闸口调用异常，降级放行：" + throwable);
            saveInBackground(activity, ownerUserId, finalPicKey, title, source, pageSource, 0, done);
        }
    }

    /**
     * Sums file lengths recursively. A null path, or a path that listFiles() cannot list,
     * contributes 0.
     */
    private static long folderSize(File path) {
        long total = 0L;
        File[] children = path == null ? null : path.listFiles();
        if (children != null) {
            for (File child : children) {
                total += child.isFile() ? child.length() : folderSize(child);
            }
        }
        return total;
    }

    /**
     * The item is saved with status 2 before any page is written. On success it is saved again
     * with status 1, the page count and the size. On any failure it is saved with status 3 and an
     * error message, its folder is removed and the error is rethrown to saveInBackground.
     */
    private static void buildPictureDoc(Context context, String ownerUserId, String picKey,
                                        String title, String source, PageSource pageSource,
                                        Activity activity, int expireDays) throws Exception {
        DownloadItem item = new DownloadItem();
        // The id and the path both derive from picKey, so exporting the same key again reuses the
        // same item id and folder.
        item.itemId = "doc:pic_" + picKey;
        item.type = "doc";
        item.title = title == null || title.isEmpty() ? "看图学习" : title;
        item.source = source == null || source.isEmpty() ? "看图学习" : source;
        item.path = "doc/pic_" + picKey;
        item.encrypted = true;
        item.status = 2;
        item.createdAt = System.currentTimeMillis();
        // The license is renewed before any page is written, so the renewal stands even when page
        // writing later fails.
        item.licenseExpireAt = LicenseStore.renewLicense(activity, ownerUserId, expireDays);
        // A JSON failure only leaves extra unset; the save still goes on.
        try {
            JSONObject extra = new JSONObject();
            extra.put("ownerId", ownerUserId == null ? "" : ownerUserId);
            extra.put("picKey", picKey);
            item.extra = extra.toString();
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
        DlZoneStore.saveItem(context, item);

        File docDir = new File(DlZoneStore.getDlzoneDir(context), item.path);
        // Clearing the folder first removes pages left by an earlier export of the same key, so a
        // shorter new set cannot leave old extra pages behind.
        DlZoneStore.deleteRecursively(docDir);
        try {
            SecretKey key = KeyStoreManager.getKey(context);
            int pageCount = Math.max(1, pageSource.count());
            int pages = 0;
            for (int i = 0; i < pageCount; i++) {
                byte[] original = pageSource.page(context, i);
                // Any page under 64 bytes counts as a failed fetch. The message counts from 1, so
                // index 0 reports page 1.
                if (original == null || original.length < 64) {
                    throw new IOException("第 " + (i + 1) + " 张取不到");
                }
                // The counter is bumped before the write, so writePage receives page numbers
                // starting at 1.
                pages++;
                PageStore.writePage(docDir, pages, original, key);
            }
            if (pages == 0) {
                throw new IOException("没有可存的页");
            }
            item.pages = pages;
            item.status = 1;
            item.errorMsg = "";
            // The size is floored to whole kilobytes with a minimum of 1: 1,500 bytes gives 1, and
            // 300 bytes also gives 1.
            item.sizeKb = Math.max(1L, folderSize(docDir) / 1024L);
            JSONObject manifest = new JSONObject();
            manifest.put("title", item.title);
            manifest.put("pages", pages);
            manifest.put("watermark", DlZoneExporter.buildWatermark(context));
            PageStore.writeManifest(docDir, manifest);
            DlZoneStore.saveItem(context, item);
        } catch (Throwable error) {
            Log.w(TAG, "入包失败 " + item.itemId, error);
            item.status = 3;
            item.errorMsg = error.getMessage() == null ? "下载失败" : error.getMessage();
            DlZoneStore.saveItem(context, item);
            DlZoneStore.deleteRecursively(docDir);
            if (error instanceof Exception) {
                throw (Exception) error;
            }
            throw new IOException(error.getMessage() != null ? error.getMessage() : "下载失败", error);
        }
    }
}
