/*
 * Saves a mnemonic entry for offline use and reads it back. The download entry points check the id
 * or code, derive a file key, then go through a quota gate that decides whether to save and with
 * how many expiry days. Saving builds a JSON node from the given text, encrypts it with the app
 * key, writes it to koujue/<key>.enc under the download zone directory and registers a
 * DownloadRecord. Reading reverses this: resolve the record's file, decrypt it, parse the JSON.
 * The caller learns every download outcome through OnDone, as a success flag plus a user-facing
 * message.
 */
package cn.pribetra.app.view.download.dlzone;

import android.app.Activity;
import android.content.Context;

import cn.pribetra.app.uilts.LogUtils;

import java.io.File;
import java.security.GeneralSecurityException;

import org.json.JSONObject;

/**
 * 离线口诀下载。
 * <p>
 * 口诀内容是文本 + 样式，不需要 PDF 渲染，直接把
 * 「JSON 明文 → 加密 → 写 koujue/&lt;key&gt;.enc」落盘即可，
 * 打开时由 {@link #loadContent} 解密还原。
 * <p>
 * 保存前要过门禁计费闸口（{@code use-scene}）。
 */
public final class DlZoneKoujue {

    /**
     * Receives the result of a download attempt; the message is user-facing text for both success
     * and failure.
     */
    public interface OnDone {
        void done(boolean ok, String message);
    }

    /** 读取并解密口诀文件，返回口诀节点 JSON。 */
    public static JSONObject loadContent(Context app, DownloadRecord rec) throws java.io.IOException, GeneralSecurityException {
        File f = DlZoneStore.resolveFile(app, rec);
        // A record whose file is gone, or whose path is a directory, gives a format error asking
        // for a new download rather than a plain I/O error.
        if (f == null || !f.isFile()) {
            throw new OfflineCipher.OfflineFormatException("这条口诀的离线内容不在了，请重新下载");
        }
        // Errors from reading or decrypting propagate unchanged; only the UTF-8 and JSON steps
        // below are wrapped into a format error.
        byte[] plain = OfflineCipher.decryptBytes(readFileBytes(f), KeyStoreManager.getKey(app));
        try {
            // UTF-8 matches the encoding saveOffline used when it encrypted the node.
            return new JSONObject(new String(plain, java.nio.charset.Charset.forName("UTF-8")));
        } catch (Exception e) {
            throw new OfflineCipher.OfflineFormatException("离线内容已损坏，请重新下载", e);
        }
    }

    /**
     * Reads the whole file into memory, looping because one read call may return fewer bytes than
     * asked.
     */
    private static byte[] readFileBytes(File f) throws java.io.IOException {
        java.io.FileInputStream fis = new java.io.FileInputStream(f);
        try {
            int len = (int) f.length();
            byte[] buf = new byte[len];
            int off = 0, n;
            while (off < len && (n = fis.read(buf, off, len - off)) >= 0) off += n;
            // If the file shrank while being read, e.g. length 100 but end of stream after 80
            // bytes, only the 80 bytes actually read are returned.
            if (off == len) return buf;
            byte[] trimmed = new byte[off];
            System.arraycopy(buf, 0, trimmed, 0, off);
            return trimmed;
        } finally {
            OfflineCipher.closeQuietly(fis);
        }
    }

    /** 按口诀编号下载口诀节点。仍要过门禁计费闸口。 */
    public static void downloadById(Activity act, long koujueId, String title, String content,
                             String highlight, String batchName, OnDone done) {
        // With no activity or callback there is nobody to report to, so the call returns silently.
        if (act == null || done == null) return;
        // Ids of zero or below are rejected before the quota gate is reached.
        if (koujueId <= 0L) { done.done(false, "这条口诀没有可下载的编号"); return; }
        // The record id is "koujue:<id>" and the file key is the decimal id, so id 42 is stored as
        // koujue/42.enc; this path sends no list code and no style.
        checkQuotaAndSave(act, "koujue:" + koujueId, String.valueOf(koujueId),
                title, content, highlight, batchName, "", null, done);
    }

    /** 按口诀编码下载；编码中 [A-Za-z0-9_-.] 以外的字符在文件名里换成 _。 */
    public static void downloadByCode(Activity act, String koujueCode, String title, String content,
                               String highlight, String listCode, JSONObject style, OnDone done) {
        if (act == null || done == null) return;
        // A null code, or one that is blank after trimming, counts as missing.
        String code = koujueCode == null ? "" : koujueCode.trim();
        if (code.isEmpty()) { done.done(false, "这条口诀没有可下载的编号"); return; }
        // Builds the file key by replacing every character outside ASCII letters, digits, '_', '-'
        // and '.' with '_'; for example "ab/c 1" becomes "ab_c_1".
        StringBuilder safeName = new StringBuilder(code.length());
        for (int i = 0; i < code.length(); i++) {
            char ch = code.charAt(i);
            boolean ok = (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
                    || ch == '_' || ch == '-' || ch == '.';
            safeName.append(ok ? ch : '_');
        }
        // The record id keeps the raw trimmed code and only the file name uses the replaced form,
        // so codes such as "a/b" and "a b" both map to koujue/a_b.enc.
        checkQuotaAndSave(act, "koujue:" + code, safeName.toString(),
                title, content, highlight, "", listCode, style, done);
    }

    /** 写离线 .enc 并登记下载记录。 */
    private static void saveOffline(Activity act, String itemId, String key,
                                    String title, String content, String highlight,
                                    String batchName, String listCode,
                                    JSONObject style, OnDone done, String userId, int expireDays) {
        // Reports through done after the record is saved or, for any Exception on the way, with
        // the exception message or a generic retry text.
        AtomicFileWriter tmp = new AtomicFileWriter();
        try {
            DownloadRecord rec = new DownloadRecord();
            rec.itemId = itemId;
            rec.type = "koujue";
            // An empty title falls back to a label plus the key, e.g. key 42 gives "口诀 42".
            rec.title = title != null && !title.isEmpty() ? title : "口诀 " + key;
            rec.source = "口诀";
            rec.path = "koujue/" + key + ".enc";
            rec.encrypted = true;
            // The record is saved only after the file write succeeds, so it goes in with status 1;
            // no in-progress record is stored here.
            rec.status = 1;
            rec.createdAt = System.currentTimeMillis();
            // expireDays comes from the quota gate and is 0 when no user is logged in, the gate is
            // off or the gate call failed.
            rec.licenseExpireAt = LicenseStore.renewLicense(act, userId, expireDays);
            // The extra metadata is optional: a failure while building it is logged and the save
            // goes on with extra unset.
            try {
                JSONObject ext = new JSONObject();
                ext.put("batchName", batchName == null ? "" : batchName);
                ext.put("ownerId", userId == null ? "" : userId);
                ext.put("listCode", listCode == null ? "" : listCode);
                rec.extra = ext.toString();
            } catch (Throwable ignored) {
                LogUtils.logIgnored(ignored);
            }

            // Null text fields become empty strings, and style is added only when one was given.
            JSONObject node = new JSONObject();
            node.put("id", key);
            node.put("title", rec.title);
            node.put("content", content == null ? "" : content);
            node.put("highlight", highlight == null ? "" : highlight);
            node.put("batchName", batchName == null ? "" : batchName);
            node.put("listCode", listCode == null ? "" : listCode);
            if (style != null) node.put("style", style);

            File target = new File(DlZoneStore.getDlzoneDir(act), rec.path);
            // Encrypts the UTF-8 bytes of the JSON with the key from KeyStoreManager; only the
            // encrypted blob is written to disk.
            byte[] blob = OfflineCipher.encryptBytes(node.toString().getBytes(
                    java.nio.charset.Charset.forName("UTF-8")), KeyStoreManager.getKey(act));
            tmp.writeFile(target, blob);
            // Size is measured on the written file and floored at 1 KB, so a 300-byte file records
            // 1 and a 5000-byte file records 4.
            rec.sizeKb = Math.max(1L, target.length() / 1024);
            // The record is stored only after the file is in place, so a failed write leaves no
            // record.
            DlZoneStore.saveRecord(act, rec);
            done.done(true, "已存到「我的下载」· 口诀");
        } catch (Exception e) {
            done.done(false, e.getMessage() == null ? "保存失败，请重试" : e.getMessage());
        } finally {
            tmp.release();
        }
    }

    /**
     * 过门禁计费闸口：本地已放行则直接保存；否则调 {@code use-scene}，
     * {@code enabled==0} 直接放行，次数用尽则提示，调用失败降级放行。未登录直接保存。
     */
    private static void checkQuotaAndSave(final Activity act, final String itemId, final String key,
                                          final String title, final String content, final String highlight,
                                          final String batchName, final String listCode,
                                          final JSONObject style, final OnDone done) {
        // Reads the logged-in user id; any failure while reading preferences is treated as not
        // logged in.
        String userId = null;
        try {
            userId = cn.pribetra.app.uilts.AppPreferences.getInstance().getStringOrDefault("user_id", "");
        } catch (Throwable ignore) {}
        // Without a user there is no quota to check, so the entry is saved at once with no owner
        // and 0 expiry days.
        if (userId == null || userId.isEmpty()) {
            saveOffline(act, itemId, key, title, content, highlight, batchName, listCode, style, done,
                    null, 0);
            return;
        }
        // When consumeKey reports a local pass for this scene, the server call is skipped; expiry
        // days then come from the cached scene quota and default to 0.
        if (cn.pribetra.app.uilts.ExpiringKeyStore.consumeKey("koujue_download")) {
            int ed = 0;
            try {
                cn.pribetra.app.entity.learn.SceneQuotaBean sq = cn.pribetra.app.uilts.SceneQuotaBadge
                        .getSceneQuota2("koujue_download");
                ed = sq != null && sq.getExpireDays() != null ? sq.getExpireDays() : 0;
            } catch (Throwable ignored) {
                LogUtils.logIgnored(ignored);
            }
            android.util.Log.i("DlZoneKoujue", "gate-pass hit ⇒ skip useScene scene=koujue_download"
                    + " expire=" + ed);
            saveOffline(act, itemId, key, title, content, highlight, batchName, listCode, style, done, userId, ed);
            return;
        }
        // Copied into a final local so the anonymous observer below can use it.
        final String uid = userId;
        try {
            network.ApiClients.getIpService()
                    .useScene(uid, "koujue_download")
                    .compose(network.RxSchedulers.ioToMain())
                    .subscribe(new network.DataObserver<cn.pribetra.app.entity.learn.UseSceneBean>() {
                        @Override public void onSubscribe(io.reactivex.disposables.Disposable d) {}
                        @Override
                        public void onSuccess(cn.pribetra.app.entity.learn.UseSceneBean b) {
                            // A missing body or enabled == 0 means the gate is off, so the save
                            // goes ahead with 0 expiry days.
                            if (b == null || b.getEnabled() == 0) {
                                saveOffline(act, itemId, key, title, content, highlight, batchName, listCode,
                                        style, done, uid, 0);
                                return;
                            }
                            int used = b.getUsed(), limit = b.usableLimit();
                            boolean exhausted = b.isExhausted();
                            int ed = b.getExpireDays() != null ? b.getExpireDays() : 0;
                            // When the quota is used up nothing is saved; the tip shows usage such
                            // as "3/3", plus the coin price when cost is above 0.
                            if (exhausted) {
                                String tip = "「口诀下载」本期已用 " + used + "/" + limit + " 次";
                                if (b.getCost() > 0) tip += "，可用 " + b.getCost() + " 学币解锁";
                                done.done(false, tip);
                                return;
                            }
                            // Within quota, the expiry days the server reported are passed on to
                            // the saved record.
                            saveOffline(act, itemId, key, title, content, highlight, batchName, listCode,
                                    style, done, uid, ed);
                        }
                        @Override
                        public void onNetError(int status, String msg) {
                            // A failed gate call does not block the download: it is logged and the
                            // save goes ahead with 0 expiry days.
                            android.util.Log.w("DlZoneKoujue", "useScene(koujue_download) 失败，降级放行 code="
                                    + status + " msg=" + msg);
                            saveOffline(act, itemId, key, title, content, highlight, batchName, listCode,
                                    style, done, uid, 0);
                        }
                    });
        } catch (Throwable t) {
            // An exception while building or subscribing to the request is handled the same way as
            // a network error.
            android.util.Log.w("DlZoneKoujue", "闸口调用异常，降级放行：" + t);
            saveOffline(act, itemId, key, title, content, highlight, batchName, listCode, style, done,
                    userId, 0);
        }
    }

    // ------------------------------------------------------------------
    // 先写 .part 临时文件，再改名覆盖目标文件。
    // ------------------------------------------------------------------
    private static class AtomicFileWriter {
        /**
         * Writes to target.part first so a partial write never sits under the target name; on
         * success the temp file is renamed onto the target.
         */
        void writeFile(File target, byte[] cipherBytes) throws java.io.IOException {
            File dir = target.getParentFile();
            // Creates missing parent directories; if that fails it throws an IOException before
            // anything is written.
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                throw new java.io.IOException("建目录失败：" + dir.getAbsolutePath());
            }
            File tmp = new File(target.getAbsolutePath() + ".part");
            java.io.FileOutputStream out = null;
            try {
                out = new java.io.FileOutputStream(tmp);
                out.write(cipherBytes);
                out.flush();
            } finally {
                OfflineCipher.closeQuietly(out);
            }
            // Any existing file is deleted first so the rename can take its place; a failed rename
            // is reported as an IOException.
            target.delete();
            if (!tmp.renameTo(target)) {
                throw new java.io.IOException("落盘失败：" + target.getAbsolutePath());
            }
        }
        void release() {}
    }
}
