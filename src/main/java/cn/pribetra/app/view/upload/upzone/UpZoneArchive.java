/*
 * Backs up a document's original file to the server and brings it back, keeping the DocItem's
 * status, errorMsg, objKey, path and size in step through DocStorage.save. backup posts the file
 * from DocExporter.decryptForView through UpZoneApi and records the returned objKey. restore asks
 * for a download URL, then restoreFile downloads the file, encrypts it with the KeyStoreManager
 * key and rewrites the local entry. checkServer probes whether the service answers and caches the
 * verdict and a timestamp in AppPreferences, which isServerOk reads. Outcomes reach the caller
 * through Cb as ok or fail with a short message, when a callback is given.
 */
package cn.pribetra.app.view.upload.upzone;

import android.content.Context;
import android.text.TextUtils;

import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.view.download.dlzone.KeyStoreManager;
import cn.pribetra.app.view.download.dlzone.OfflineCipher;
import cn.pribetra.app.view.download.dlzone.RemoteFetcher;

import com.google.gson.JsonObject;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import app.document.DocExporter;
import app.document.DocItem;
import app.document.DocStorage;

/**
 * 把一份档案的原件备份到云端，也能从云端取回本机。
 */
public final class UpZoneArchive {

    /** 上传回执 */
    public interface Cb {
        /**
         * ok carries a short success text, which checkServer leaves empty. fail carries a reason
         * ready to display.
         */
        void ok(String tip);
        void fail(String tip);
    }

    /** 把这份档案的原件挂上云端 */
    public static void backup(Context ctx, DocItem item, Cb callback) {
        // The guards run in order: a missing item, then an item with no file path, then an
        // existing remote copy, which counts as success without uploading again.
        if (item == null) {
            if (callback != null) callback.fail("没有这条资料");
            return;
        }
        if (!item.hasPath()) {
            if (callback != null) callback.fail("这条只有记录、没有原件，不能备份");
            return;
        }
        if (item.hasRemoteCopy()) {
            if (callback != null) callback.ok("已经在云端了");
            return;
        }

        File file;
        try {
            // The upload body is the file DocExporter.decryptForView returns. If that call throws,
            // the callback gets messageOf's text and nothing is sent.
            file = DocExporter.decryptForView(ctx, item);
        } catch (Exception e) {
            if (callback != null) callback.fail(messageOf(e));
            return;
        }

        // The uploadId text part carries item.id. restore later sends the same id as uploadId.
        RequestBody id = RequestBody.create(
                MediaType.parse("text/plain"), item.id);
        RequestBody body = RequestBody.create(
                MediaType.parse("application/octet-stream"), file);
        MultipartBody.Part part = MultipartBody.Part.createFormData(
                "file", buildFileName(item), body);

        UpZoneApi.get()
                .archive(id, part)
                .subscribe(new Observer<Data<JsonObject>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Data<JsonObject> response) {
                        JsonObject value = response == null ? null : response.getValue();
                        if (value == null) {
                            if (callback != null) callback.fail("服务端没给回执");
                            return;
                        }
                        // A success reply without an objKey stores an empty key. A later restore
                        // of a missing local file then refuses with its not-backed-up message.
                        item.objKey = value.has("objKey") ? value.get("objKey").getAsString() : "";
                        item.status = 60;
                        item.errorMsg = "";
                        DocStorage.save(ctx, item);
                        if (callback != null) callback.ok("已备份到云端");
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed upload is also saved, as status 50 plus the reason. The entry
                        // keeps that error until a later successful backup sets 60 and clears it.
                        item.status = 50;
                        item.errorMsg = "备份失败：" + errorText(e);
                        DocStorage.save(ctx, item);
                        if (callback != null) callback.fail(item.errorMsg);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /** 从云端把原件取回来 */
    public static void restore(Context ctx, DocItem item, Cb callback) {
        if (item == null) {
            if (callback != null) callback.fail("没有这条资料");
            return;
        }
        // Restore counts as already done only when the item has a path and its file exists on
        // disk. An entry with a path whose file is gone goes on to the server.
        if (item.hasPath() && DocStorage.localFile(ctx, item).exists()) {
            if (callback != null) callback.ok("原件已经在本机了");
            return;
        }
        if (TextUtils.isEmpty(item.objKey)) {
            if (callback != null) callback.fail("这条还没有备份过，没有可恢复的原件");
            return;
        }

        Map<String, Object> map = new HashMap<>();
        map.put("uploadId", item.id);
        UpZoneApi.get()
                .restore(map)
                .subscribe(new Observer<Data<JsonObject>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Data<JsonObject> response) {
                        JsonObject value = response == null ? null : response.getValue();
                        // A missing value, a missing fileUrl and an empty string all lead to the
                        // same failure.
                        String url = value == null || !value.has("fileUrl")
                                ? "" : value.get("fileUrl").getAsString();
                        if (TextUtils.isEmpty(url)) {
                            if (callback != null) callback.fail("服务端没给取回地址");
                            return;
                        }
                        restoreFile(ctx, item, url, callback);
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (callback != null) callback.fail("取回失败：" + errorText(e));
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    //取回原件：下载→加密落盘→更新库
    private static void restoreFile(Context ctx, DocItem item, String url,
                                    Cb callback) {
        // The temporary download sits in the cache dir under a per-item name. The finally block
        // deletes it whether the restore succeeds or throws.
        File temp = new File(DocStorage.cacheDir(ctx), "restore_" + item.id);
        try {
            long size = RemoteFetcher.downloadFile(url, temp);
            // The empty-file and free-space checks both come before encryption. Both throw
            // IOException, so their text reaches fail through errorText.
            if (size <= 0) throw new IOException("取回的是空文件");
            if (!DocStorage.hasSpaceFor(ctx, size)) {
                throw new IOException("手机空间不够，先删掉几条再恢复");
            }
            File target = DocStorage.localFile(ctx, item);
            OfflineCipher.encryptFile(temp, target, KeyStoreManager.getKey(ctx));
            item.path = target.getName();
            item.encrypted = true;
            // The size is rounded up to whole kilobytes. For example, 1500 bytes gives
            // (1500+1023)/1024 = 2, and 1 byte gives 1.
            item.sizeKB = Math.max(1, (size + 1023) / 1024);
            // Status 50 becomes 60, matching a successful backup. Any other status stays as it is.
            if (item.status == 50) item.status = 60;
            DocStorage.save(ctx, item);
            if (callback != null) callback.ok("已恢复到本机");
        } catch (Exception e) {
            if (callback != null) callback.fail("取回失败：" + errorText(e));
        } finally {
            temp.delete();
        }
    }

    /* ---------------- 云端开没开通：问一次，存着 ---------------- */

    private static final String PREF_OK = "upzone_server_ok";
    private static final String PREF_CHECKED_AT = "upzone_server_checked_at";
    /**
     * Ten minutes in milliseconds: 10 × 60 × 1000 = 600000.
     */
    private static final long RECHECK_INTERVAL = 10 * 60 * 1000L;

    /** 上次探测的结果——没探过就按「没通」 */
    public static boolean isServerOk() {
        return AppPreferences.getInstance().getBoolean(PREF_OK, false);
    }

    /** 问一次「你开通了云端吗」，问过十分钟内不重复问；拿不到回执就当没开通 */
    public static void checkServer(Context ctx, boolean force, Cb callback) {
        long last = AppPreferences.getInstance().getLong(PREF_CHECKED_AT, 0);
        // Inside the window, the cached flag answers without any request. With no stored time,
        // last is 0, so the first call probes even without force. A failed probe is cached too, so
        // it is not retried for ten minutes unless force is true.
        if (!force && System.currentTimeMillis() - last < RECHECK_INTERVAL) {
            if (callback != null) {
                if (isServerOk()) callback.ok("");
                else callback.fail("云端未开通");
            }
            return;
        }
        Map<String, Object> map = new HashMap<>();
        // The probe asks the listing endpoint for a single record. The content is ignored and only
        // the reply code counts.
        map.put("page", 1);
        map.put("size", 1);
        UpZoneApi.get()
                .my(map)
                .subscribe(new Observer<Data<JsonObject>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Data<JsonObject> response) {
                        // Codes 200 and 0 both count as open. A null reply or any other code is
                        // stored as not open.
                        boolean ok = response != null
                                && (response.getCode() == 200 || response.getCode() == 0);
                        cacheServerState(ok);
                        if (callback != null) {
                            if (ok) callback.ok("");
                            else callback.fail("云端未开通");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        cacheServerState(false);
                        if (callback != null) {
                            callback.fail("云端未开通（" + errorText(e) + "）");
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * The flag and the timestamp are written together, so the age check in checkServer always
     * applies to the latest stored verdict.
     */
    private static void cacheServerState(boolean ok) {
        AppPreferences.getInstance().putBoolean(PREF_OK, ok);
        AppPreferences.getInstance().putLong(PREF_CHECKED_AT, System.currentTimeMillis());
    }

    /** 这份原件传上去叫什么名字 */
    private static String buildFileName(DocItem item) {
        String base = TextUtils.isEmpty(item.title)
                ? item.typeLabel()
                : item.title;
        // Backslash, slash, colon, asterisk, question mark, double quote, angle brackets and the
        // pipe become underscores, then .bin is appended. For example, the title a/b:c gives
        // a_b_c.bin.
        return base.replaceAll("[\\\\/:*?\"<>|]", "_") + ".bin";
    }

    /**
     * This gives the fixed cannot-open text when there is no exception or no message. Unlike
     * errorText, it does not shorten the message.
     */
    private static String messageOf(Throwable e) {
        return e == null || e.getMessage() == null
                ? "打不开这份原件" : e.getMessage();
    }

    private static String errorText(Throwable e) {
        if (e == null) return "未知原因";
        String msg = e.getMessage();
        if (msg == null || msg.trim().isEmpty()) return e.getClass().getSimpleName();
        // Messages are cut to their first 40 characters. A blank message falls back to the
        // exception's simple class name, such as IOException.
        return msg.length() > 40 ? msg.substring(0, 40) : msg;
    }
}
