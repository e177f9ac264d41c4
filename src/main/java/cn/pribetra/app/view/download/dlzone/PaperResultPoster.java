/*
 * Delivers a finished paper save to the original OnDone on the UI thread, treating a null error
 * message as success.
 */
package cn.pribetra.app.view.download.dlzone;

/** 包写完/失败 → 回主线程回调。 */
class PaperResultPoster implements Runnable {
    final PaperDownloadTask task;
    final String errorMessage;

    PaperResultPoster(PaperDownloadTask t, String err) { task = t; errorMessage = err; }

    @Override public void run() {
        if (errorMessage == null) {
            task.callback.done.done(true, "已存到「我的下载」· 题目");
        } else {
            task.callback.done.done(false, errorMessage);
        }
    }
}
