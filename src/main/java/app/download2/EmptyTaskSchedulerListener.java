/*
 * Generic no-op base for whole-task scheduler events, typed by the task it reports on. Every stage
 * from prepare through retry and timeout has an empty body, so a subclass overrides just the
 * events it needs.
 */
package app.download2;

import com.arialyy.aria.core.scheduler.ISchedulerListener;
import com.arialyy.aria.core.task.ITask;

/**
 * 任务事件的监听回调
 */
public class EmptyTaskSchedulerListener<TASK extends ITask> implements ISchedulerListener {

    /**
     * The passed listener is discarded, so no later callback reaches it through this class.
     */
    @Override
    public void setListener(Object listener) {}

    /**
     * 任务准备
     */
    public void onTaskPre(TASK task) {

    }

    /**
     * 任务等待
     */
    public void onTaskWait(TASK task) {

    }

    /**
     * 任务开始
     */
    public void onTaskStart(TASK task) {

    }

    /**
     * 任务恢复
     */
    public void onTaskResume(TASK task) {

    }

    /**
     * 任务失败
     */
    public void onTaskFail(TASK task, Exception e) {

    }

    /**
     * 任务停止
     */
    public void onTaskStop(TASK task) {

    }

    /**
     * 任务取消
     */
    public void onTaskCancel(TASK task) {

    }

    /**
     * 任务完成
     */
    public void onTaskComplete(TASK task) {

    }

    /**
     * 任务删除
     */
    public void onTaskRemove(TASK task) {

    }

    /**
     * 任务重试
     */
    public void onTaskRetry(TASK task) {

    }

    /**
     * 任务超时
     */
    public void onTaskTimeout(TASK task) {

    }
}
