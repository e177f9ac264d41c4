/*
 * Success callback that RedownloadTask posts to the main thread; it does nothing once the activity
 * is finishing or destroyed, and otherwise reloads the list and reopens the item through
 * openDecrypted.
 */
package cn.pribetra.app.system.activity.dlzone;

class RedownloadDoneTask implements Runnable {
    final RedownloadTask task;

    RedownloadDoneTask(RedownloadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.activity.isFinishing() || task.activity.isDestroyed()) {
            return;
        }
        task.activity.refreshList();
        // 重新下载完成后刷新列表并解密打开
        task.activity.openDecrypted(task.item);
    }
}
