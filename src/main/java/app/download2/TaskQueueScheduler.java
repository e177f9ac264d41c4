/*
 * Single shared FIFO scheduler: the constructor starts a background thread that blocks on the
 * waiting queue and hands each taken task to runTask. runTask restarts a task through its type's
 * queue when it needs a retry, or removes it from that queue and resets it. It then frees the
 * task's running slot and wakes any thread waiting on slotAvailable under queueLock. The
 * running-task list and hash list are shared between the worker thread and removeFinishedTask.
 */
package app.download2;

import com.arialyy.aria.core.queue.ITaskQueue;
import com.arialyy.aria.core.task.ITask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import app.download.DownloadConfig;
import app.util.ClassNameUtil;

/**
 * 任务队列调度器，队列FIFO，即先进先出
 */
class TaskQueueScheduler<TASK extends ITask> {

    private final String tag = ClassNameUtil.getTag(getClass());

    private volatile static TaskQueueScheduler instance;

    /**
     * Cap checked by the worker; with 5 or more entries in runningTasks it waits on slotAvailable.
     */
    private final int maxRunningTasks = 5;

    /**
     * Holds at most 100 tasks; take() blocks the worker while it is empty.
     */
    private ArrayBlockingQueue<TASK> waitingQueue = new ArrayBlockingQueue<>(100);

    private List<TASK> runningTasks = new ArrayList<>(maxRunningTasks);

    /**
     * Removal looks up task.hashCode() and removes by int position, so each call drops one
     * matching entry.
     */
    private List<Integer> runningTaskHashes = new ArrayList<>();

    private final ReentrantLock queueLock = new ReentrantLock();

    private Condition slotAvailable = queueLock.newCondition();

    private TaskQueueFactory queueFactory;

    private TaskQueueScheduler(final TaskQueueFactory factory) {

        queueFactory = factory;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs for the thread's lifetime; an exception in one pass is printed and the loop
                // goes on.
                while (!false) {
                    try {
                        TASK task = waitingQueue.take();
                        if (runningTasks.size() >= maxRunningTasks) {
                            try {
                                queueLock.lock();
                                slotAvailable.await();
                                continue;
                            } finally {
                                queueLock.unlock();
                            }
                        }
                        runTask(task);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });
        thread.start();
    }

    /**
     * Double-checked locking on the class: only the call that creates the instance uses its
     * factory, and later calls ignore theirs.
     */
    static TaskQueueScheduler getInstance(final TaskQueueFactory factory) {

        if (instance == null) {
            synchronized (TaskQueueScheduler.class) {
                if (instance == null) {
                    instance = new  TaskQueueScheduler(factory);
                }
            }
        }

        return instance;
    }

    /**
     * 移除已经完成的任务
     *
     * @param task 任务
     */
    private void removeFinishedTask(TASK task) {
        runningTasks.remove(task);

        int index = runningTaskHashes.indexOf(task.hashCode());
        if (index != -1) {
            runningTaskHashes.remove(index);
        }

        // signalAll requires the caller to hold queueLock, hence the lock and unlock around it.
        if (queueLock.isLocked()) {
            try {
                queueLock.lock();
                slotAvailable.signalAll();
            } finally {
                queueLock.unlock();
            }
        }

    }

    /**
     * 处理取出的任务
     *
     * @param task 任务
     */
    private void runTask(final TASK task) {

        // The queue is picked by task type, so retry and removal act on that type's queue.
        ITaskQueue queue = queueFactory.getQueue(task.getTaskType());

        // A task that needs a retry is started again by its queue and stays in it; either way
        // the running slot is freed below.
        if (task.isNeedRetry()) {
            task.getTaskWrapper().a().a();

            task.getTaskWrapper().a().b();

            DownloadConfig.getInstance();
            // 交回所在队列重新开始
            queue.reTryStart(task);
        } else {
            // Removed by key first, then the same queue is reset according to the task's scheduler
            // type.
            queue.removeTaskFormQueue(task.getKey());
            queueFactory.resetQueue(queue, task.getSchedulerType());
            com.arialyy.aria.core.manager.c_2.e().h(task.getTaskWrapper());
        }

        removeFinishedTask(task);
    }

}
