/*
 * No-op ISchedulerListener: setListener and the start, stop and cancel callbacks ignore their url,
 * file path and event code.
 */
package app.download2;

import com.arialyy.aria.core.scheduler.ISchedulerListener;

// 下载核心回调
public class EmptySchedulerListener implements ISchedulerListener {

    @Override
    public void setListener(Object listener) {

    }

    public void onTaskStarted(String url, String filePath, int eventCode) {

    }

    public void onTaskStopped(String url, String filePath, int eventCode) {

    }

    public void onTaskCancelled(String url, String filePath, int eventCode) {

    }

}
