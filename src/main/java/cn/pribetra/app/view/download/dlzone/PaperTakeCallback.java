/*
 * Handles the paper/take response. It takes the plain file URL or, when that is missing, the
 * signed one, and starts a "dlzone-paper" thread that runs PaperDownloadTask to build the package.
 * The fields keep the request details and the activity so that task can read them later.
 */
package cn.pribetra.app.view.download.dlzone;

import android.app.Activity;
import android.content.Context;

import cn.pribetra.app.entity.learn.PaperTakeBean;

import io.reactivex.disposables.Disposable;

import network.DataObserver;

/** paper/take 回调：拿到下载地址后起后台线程保存卷子。 */
class PaperTakeCallback extends DataObserver<PaperTakeBean> {
    final DlZonePapers.OnDone done;
    final Activity activity;
    final String examId;
    final String mode;
    final String title;

    PaperTakeCallback(DlZonePapers.OnDone done, Activity act,
                              String examId, String mode, String title) {
        this.done = done;
        this.activity = act;
        this.examId = examId;
        this.mode = mode;
        this.title = title;
    }

    @Override public void onSubscribe(Disposable d) {}

    @Override public void onSuccess(PaperTakeBean b) {
        String fileUrl = b == null ? null : b.getFileUrl();
        if (fileUrl == null || fileUrl.isEmpty()) {
            // Falls back to the signed URL only when the plain one is null or empty.
            fileUrl = b == null ? null : b.getFileUrlSigned();
        }
        if (fileUrl == null || fileUrl.isEmpty()) {
            done.done(false, "服务端没返回下载地址，请稍后再试");
            return;
        }
        final String finalUrl = fileUrl;
        final Context appCtx = activity.getApplicationContext();
        // The save runs off the calling thread and uses the application context.
        new Thread(new PaperDownloadTask(this, appCtx, finalUrl), "dlzone-paper").start();
    }

    @Override public void onNetError(int code, String msg) {
        // A network error without a message shows the status code instead, e.g. code 500 gives
        // "下载失败（500）".
        done.done(false, msg == null || msg.isEmpty() ? "下载失败（" + code + "）" : msg);
    }
}
