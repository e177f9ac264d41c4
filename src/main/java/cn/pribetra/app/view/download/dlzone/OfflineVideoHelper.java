/*
 * Moves finished course-video downloads into the download zone and reads them back for playback.
 * importAllLegacy loads every VideoLoadDownBean through LitePal and passes the completed ones to
 * importLegacyVideo. importLegacyVideo encrypts the legacy file into the zone with the device key
 * and saves a video entry whose extra JSON records the owner, legacy name, ids and url.
 * decryptToCache writes a plaintext copy into the zone's temp folder for the player, deletePlain
 * removes such copies, and redownload fetches the stored url again and re-encrypts it over the
 * entry's file.
 */
package cn.pribetra.app.view.download.dlzone;

import android.app.Activity;
import android.content.Context;

import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.view.mindownload.DownloadListUtils;
import cn.pribetra.app.view.mindownload.VideoLoadDownBean;

import org.json.JSONObject;
import org.litepal.LitePal;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 下载区里的离线视频：把课程视频的旧下载（明文文件）加密迁入下载区，播放前解密到临时目录，
 * 文件损坏时按原地址重新下载；条目的附加信息记着归属账号、旧文件名和下载地址。
 */
public final class OfflineVideoHelper {

    private OfflineVideoHelper() {
    }

    /** 条目的归属账号；没记录时为空串。 */
    public static String getOwnerId(DownloadRecord item) {
        // extraString gives null when extra is missing or does not parse, and that becomes an
        // empty string here.
        String owner = DlZoneStore.extraString(item, "ownerId");
        return owner == null ? "" : owner;
    }

    public static String ownerOf(DownloadRecord item) {
        return getOwnerId(item);
    }

    /** 条目在下载区里的（加密）视频文件。 */
    public static File toFile(Context context, DownloadRecord item) {
        return DlZoneStore.fileOf(context, item);
    }

    /** 把一条下载完成的旧视频加密迁入下载区；已迁过或文件不在时什么也不做。 */
    public static void importLegacyVideo(Context context, VideoLoadDownBean bean) {
        if (bean == null || bean.getVideoId() == null || bean.getFileDir() == null) return;
        // The "video:" prefix plus the video id forms the entry id, so importing the same video a
        // second time stops at the lookup below.
        String itemId = "video:" + bean.getVideoId();
        if (DlZoneStore.findItemById(context, itemId) != null) return;
        // Legacy files are found by their stored name inside the legacy download directory.
        File legacy = new File(DownloadListUtils.getDownloadDir(), bean.getFileDir());
        if (!legacy.isFile()) return;
        DownloadItem item = new DownloadItem();
        item.itemId = itemId;
        item.type = "video";
        item.title = bean.getTitle();
        item.source = "课程视频";
        // Characters other than letters, digits, _, . and - become underscores: an id of "a/b c"
        // gives "video/a_b_c.enc".
        item.path = "video/" + bean.getVideoId().replaceAll("[^A-Za-z0-9_.-]", "_") + ".enc";
        item.encrypted = true;
        item.createdAt = System.currentTimeMillis();
        // Passing null takes the current license expiry, or 0 when there is no license.
        item.licenseExpireAt = LicenseStore.ensureExpireAt(context, null);
        try {
            JSONObject extra = new JSONObject();
            // The owner is the user logged in at import time.
            extra.put("ownerId", AppPreferences.getInstance().getStringOrDefault("user_id", ""));
            extra.put("legacyName", bean.getFileDir());
            extra.put("videoId", bean.getVideoId());
            extra.put("courseId", bean.getCourseId());
            extra.put("url", bean.getUrl());
            item.extra = extra.toString();
            File target = DlZoneStore.fileOf(context, item);
            // fileOf is non-null here because path was set above; this creates the video
            // subfolder.
            target.getParentFile().mkdirs();
            OfflineCipher.encryptFile(legacy, target, KeyStoreManager.getKey(context));
            // Size is kept in whole KB with a floor of 1, so a 500-byte file records 1 KB.
            item.sizeKb = Math.max(1L, target.length() / 1024L);
            item.status = DownloadRecord.STATUS_READY;
            item.errorMsg = "";
        } catch (Exception e) {
            // Any exception from JSON, the key or encryption marks the entry failed instead of
            // propagating.
            item.status = DownloadRecord.STATUS_FAILED;
            item.errorMsg = e.getMessage() == null ? "迁入失败" : e.getMessage();
        }
        // Saved in both cases, so the id now exists and later imports skip this video even if this
        // attempt failed.
        DlZoneStore.saveItem(context, item);
    }

    /** 迁入所有已下载完成、还没进下载区的旧视频。 */
    public static void importAllLegacy(Context context) {
        List<VideoLoadDownBean> beans = LitePal.findAll(VideoLoadDownBean.class);
        if (beans == null) return;
        for (VideoLoadDownBean bean : beans) {
            // Only completed downloads are imported; partial ones stay where they are.
            if (bean != null && bean.isCompleted()) importLegacyVideo(context, bean);
        }
    }

    /** 解密到临时目录供播放；不加密的条目直接返回原文件。 */
    public static File decryptToCache(Context context, DownloadRecord item) throws IOException {
        File src = DlZoneStore.fileOf(context, item);
        // Missing content is reported as an IOException with a message meant for the user.
        if (src == null || !src.isFile()) throw new IOException("视频文件不在了，请重新下载");
        // Unencrypted entries are played from the zone file itself, so the returned file is not
        // always a temporary copy.
        if (!item.encrypted) return src;
        // The name is derived from the itemId hash, so playing the same entry again overwrites the
        // same temp file rather than adding another.
        File plain = new File(DlZoneStore.getTempDir(context), "play_" + Math.abs(item.itemId.hashCode()) + ".mp4");
        OfflineCipher.decryptFile(src, plain, KeyStoreManager.getKey(context));
        return plain;
    }

    public static File decryptToPlain(Activity activity, DownloadRecord item) throws IOException {
        return decryptToCache(activity.getApplicationContext(), item);
    }

    /** 删除解密出来的临时文件（只删临时目录里的）。 */
    public static void deletePlain(File plain) {
        if (plain != null && plain.getParentFile() != null
                && plain.getParentFile().getName().equals("dlzone_tmp")) {
            plain.delete();
        }
    }

    public static void deleteQuietly(File file) {
        try {
            if (file != null) file.delete();
        } catch (Exception ignored) {
        }
    }

    /** 按条目记下的地址重新下载并加密替换原文件；阻塞当前线程。 */
    public static void redownload(Context context, DownloadRecord item) throws IOException {
        String url = DlZoneStore.extraString(item, "url");
        if (url == null || url.isEmpty()) throw new IOException("没有可重新下载的地址");
        // Downloads into the temp folder first, so the existing encrypted file stays untouched
        // unless the download succeeds.
        File tmp = new File(DlZoneStore.getTempDir(context), "redownload_" + Math.abs(item.itemId.hashCode()));
        try {
            RemoteFetcher.downloadFile(url, tmp);
            File target = DlZoneStore.fileOf(context, item);
            target.getParentFile().mkdirs();
            OfflineCipher.encryptFile(tmp, target, KeyStoreManager.getKey(context));
            // The record is marked encrypted afterwards, even if it was stored unencrypted before.
            item.encrypted = true;
            item.sizeKb = Math.max(1L, target.length() / 1024L);
            item.status = DownloadRecord.STATUS_READY;
            item.errorMsg = "";
            // The index is updated only after both the download and the encryption succeed; on
            // failure the exception reaches the caller and the stored entry is left as it was.
            DlZoneStore.saveRecord(context, item);
        } finally {
            // The plaintext download is deleted whether or not encryption succeeded.
            tmp.delete();
        }
    }
}
