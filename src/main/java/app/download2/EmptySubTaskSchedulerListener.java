/*
 * Generic no-op base for sub-task scheduler events, typed by the task and sub-task entity. Every
 * method has an empty body, so a subclass overrides only the sub-task stages it handles and
 * inherits silence for the rest.
 */
package app.download2;

import com.arialyy.aria.core.scheduler.ISchedulerListener;
import com.arialyy.aria.core.task.ITask;

import app.entity.SubTaskEntity;

/**
 * 子任务事件回调
 */
public class EmptySubTaskSchedulerListener<TASK extends ITask, SUB_ENTITY extends SubTaskEntity> implements ISchedulerListener {

    /**
     * The passed listener is neither stored nor forwarded, so nothing reaches it through this
     * class.
     */
    @Override
    public void setListener(Object listener) {}


    /**
     * 子任务准备
     */
    public void onSubTaskPre(TASK task, SUB_ENTITY subEntity) {

    }

    /**
     * 子任务等待
     */
    public void onSubTaskWait(TASK task, SUB_ENTITY subEntity) {
    }

    /**
     * 任务失败
     */
    public void onSubTaskFail(TASK task, SUB_ENTITY subEntity, Exception e) {
    }

    /**
     * 子任务开始
     */
    public void onSubTaskStart(TASK task, SUB_ENTITY subEntity) {

    }

    /**
     * 子任务恢复
     */
    public void onSubTaskResume(TASK task, SUB_ENTITY subEntity) {
    }

    /**
     * 子任务停止
     */
    public void onSubTaskStop(TASK task, SUB_ENTITY subEntity) {

    }

    /**
     * 子任务完成
     */
    public void onSubTaskComplete(TASK task, SUB_ENTITY subEntity) {

    }
}
