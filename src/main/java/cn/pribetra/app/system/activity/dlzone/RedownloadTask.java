/*
 * Runs on the "dlzone-redownload" thread started by DownloadZoneActivity.redownload. It calls
 * OfflineVideoHelper.redownload with the application context, then posts RedownloadDoneTask or
 * RedownloadFailTask to the main thread through the activity field. Both callbacks read that field
 * and item.
 */
package cn.pribetra.app.system.activity.dlzone;

import android.content.Context;

import cn.pribetra.app.view.download.dlzone.DownloadItem;
import cn.pribetra.app.view.download.dlzone.OfflineVideoHelper;

/**
 * 后台重新下载条目，成功后刷新列表并打开，失败则提示。
 */
class RedownloadTask implements Runnable {
    final DownloadZoneActivity activity;
    final Context context;
    final DownloadItem item;

    RedownloadTask(DownloadZoneActivity activity, Context context, DownloadItem item) {
        this.activity = activity;
        this.context = context;
        this.item = item;
    }

    @Override
    public void run() {
        try {
            OfflineVideoHelper.redownload(context, item);
            activity.runOnUiThread(new RedownloadDoneTask(this));
        } catch (final Exception e) {
            // A null exception message becomes fixed fallback text, so RedownloadFailTask never
            // formats null.
            final String msg = e.getMessage() == null ? "重新下载失败" : e.getMessage();
            activity.runOnUiThread(new RedownloadFailTask(this, msg));
        }
    }
}
