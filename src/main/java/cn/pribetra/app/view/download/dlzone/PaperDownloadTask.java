/*
 * Runs savePaperPackage on a worker thread with the exam, mode and title held by
 * PaperTakeCallback, then posts the outcome to the UI thread through PaperResultPoster.
 */
package cn.pribetra.app.view.download.dlzone;

import android.content.Context;

/** 后台线程：调 savePaperPackage 保存卷子，再回主线程回调结果。 */
class PaperDownloadTask implements Runnable {
    final PaperTakeCallback callback;
    final Context context;
    final String fileUrl;

    PaperDownloadTask(PaperTakeCallback cb, Context ctx, String url) {
        callback = cb; context = ctx; fileUrl = url;
    }

    @Override public void run() {
        String err = null;
        try {
            DlZonePapers.savePaperPackage(context, fileUrl, callback.examId, callback.mode, callback.title);
        } catch (Exception e) {
            // A null err means success; an exception without a message falls back to its class
            // name.
            err = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        }
        callback.activity.runOnUiThread(new PaperResultPoster(this, err));
    }
}
