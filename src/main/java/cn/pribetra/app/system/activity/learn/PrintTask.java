/*
 * Runnable that onMeasured posts 500ms after sizing the WebView for PRINT; running it opens the
 * system print panel.
 */
package cn.pribetra.app.system.activity.learn;

/**
 * 定容完成后调起打印的延时任务。
 */
class PrintTask implements Runnable {
  final DocArtworkExport.ExportTask task;

  PrintTask(DocArtworkExport.ExportTask task) {
    this.task = task;
  }

  @Override
  public void run() {
    // print returns without effect if the session has already finished or its WebView is gone.
    DocArtworkExport.print(task);
  }
}
