/*
 * Runnable that onMeasured posts 500ms after sizing the WebView for LONG, PAGES and SQUARE;
 * running it takes the screenshot.
 */
package cn.pribetra.app.system.activity.learn;

/**
 * 定容完成后截图的延时任务。
 */
class CaptureTask implements Runnable {
  final DocArtworkExport.ExportTask task;

  CaptureTask(DocArtworkExport.ExportTask task) {
    this.task = task;
  }

  @Override
  public void run() {
    // capture returns without effect if the session has already finished or its WebView is gone.
    DocArtworkExport.capture(task);
  }
}
