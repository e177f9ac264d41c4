/*
 * Runs scheduled work on the threads that call it and creates none of its own. scheduleDirect runs
 * a task at once, after sleeping the caller for any delay. Each worker keeps a priority queue
 * ordered by due time, then submission order. The first caller to find the worker idle drains it,
 * so tasks scheduled from inside a running task queue up rather than recurse. Delayed worker tasks
 * are wrapped in TimedRunnable, which sleeps until due. Disposing the worker drops its remaining
 * tasks; disposing one task's Disposable removes just that task.
 */
package scheduler;

import io.reactivex.Scheduler;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.internal.disposables.EmptyDisposable;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class TrampolineScheduler extends Scheduler {

    private static final TrampolineScheduler INSTANCE = new TrampolineScheduler();

    TrampolineScheduler() {}

    public static TrampolineScheduler getInstance() {
        return INSTANCE;
    }

    @Override
    @NonNull
    public Worker createWorker() {
        return new TrampolineWorker();
    }

    @Override
    @NonNull
    public Disposable scheduleDirect(@NonNull Runnable run) {
        RxJavaPlugins.onSchedule(run).run();
        return EmptyDisposable.INSTANCE;
    }

    /**
     * Blocks the caller for the whole delay, then runs the task. On interruption, the interrupt
     * flag is restored, the error goes to RxJavaPlugins.onError and the task is skipped. The
     * returned disposable cancels nothing.
     */
    @Override
    @NonNull
    public Disposable scheduleDirect(@NonNull Runnable run, long delay, TimeUnit unit) {
        try {
            unit.sleep(delay);
            RxJavaPlugins.onSchedule(run).run();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            RxJavaPlugins.onError(ex);
        }
        return EmptyDisposable.INSTANCE;
    }


    /**
     * Checks disposal before sleeping and again after, so a worker disposed during the wait skips
     * the task. Example: due at 1000 on the worker's clock with now at 700, it sleeps 300 ms.
     */
    static final class TimedRunnable implements Runnable {
        private final TrampolineWorker worker;
        private final long execTimeMillis;
        private final Runnable task;

        TimedRunnable(Runnable task, TrampolineWorker worker, long execTimeMillis) {
            this.task = task;
            this.worker = worker;
            this.execTimeMillis = execTimeMillis;
        }

        @Override
        public void run() {
            if (!worker.disposed) {
                long timeDiff = worker.now(TimeUnit.MILLISECONDS);

                if (execTimeMillis > timeDiff) {
                    long diff = execTimeMillis - timeDiff;
                    if (diff > 0) {
                        try {
                            Thread.sleep(diff);
                        } catch (InterruptedException ex) {
                            Thread.currentThread().interrupt();
                            RxJavaPlugins.onError(ex);
                            return;
                        }
                    }
                }

                if (!worker.disposed) {
                    task.run();
                }
            }
        }
    }

    /**
     * Orders by due time, then by submission sequence, so tasks due in the same millisecond run
     * first-in first-out: sequences 3 and 4 due at 7000 run 3 first.
     */
    static final class TimedTask implements Comparable<TimedTask> {
        final Runnable runnable;
        final long execTimeMillis;
        final int sequence;

        volatile boolean disposed;

        TimedTask(Runnable runnable, Long execTimeMillis, int sequence) {
            this.runnable = runnable;
            this.execTimeMillis = execTimeMillis;
            this.sequence = sequence;
        }

        @Override
        public int compareTo(TimedTask that) {
            int result = ObjectHelper.compare(execTimeMillis, that.execTimeMillis);
            if (result == 0) {
                return ObjectHelper.compare(sequence, that.sequence);
            }
            return result;
        }
    }

    static final class TrampolineWorker extends Worker {

        volatile boolean disposed;

        /**
         * Shared by every thread scheduling on this worker; wip decides which of them drains it.
         */
        final PriorityBlockingQueue<TimedTask> queue = new PriorityBlockingQueue<TimedTask>();

        private final AtomicInteger wip = new AtomicInteger();

        final AtomicInteger counter = new AtomicInteger();

        @Override
        @NonNull
        public Disposable schedule(@NonNull Runnable run) {
            // Immediate tasks skip TimedRunnable and its sleep.
            return enqueue(run, now(TimeUnit.MILLISECONDS));
        }

        @Override
        @NonNull
        public Disposable schedule(@NonNull Runnable run, long delay, @NonNull TimeUnit unit) {
            long execTime = now(TimeUnit.MILLISECONDS) + unit.toMillis(delay);

            return enqueue(new TimedRunnable(run, this, execTime), execTime);
        }

        @Override
        public void dispose() {
            disposed = true;
        }

        /**
         * Only the caller that raises wip from zero drains the queue, running tasks on its own
         * thread. Schedules made by running tasks, or by other threads meanwhile, just enqueue and
         * return. The task is added before wip is raised, so the drainer is sure to see it.
         */
        Disposable enqueue(Runnable run, long execTime) {
            if (disposed) {
                return EmptyDisposable.INSTANCE;
            }

            TimedTask timedTask = new TimedTask(run, execTime, counter.incrementAndGet());

            queue.add(timedTask);

            if (wip.getAndIncrement() == 0) {

                int missed = 1;

                for (;;) {

                    if (disposed) {
                        queue.clear();
                        return EmptyDisposable.INSTANCE;
                    }

                    TimedTask polled = queue.poll();

                    // With the queue empty, the misses seen so far are subtracted from wip; a
                    // non-zero result means another enqueue arrived, so polling resumes. Example:
                    // a task scheduling a nested one leaves wip at 2 after both run, so the first
                    // empty poll gives 1 and the next gives 0 and returns.
                    if (polled == null) {
                        missed = wip.addAndGet(-missed);
                        if (missed == 0) {
                            return EmptyDisposable.INSTANCE;
                        }
                    } else
                    if (!polled.disposed) {
                        polled.runnable.run();
                    }
                }
            }

            // Reached only when another caller is draining, so the task may still be queued and
            // its Disposable can remove it; the draining caller returns EmptyDisposable instead.
            return Disposables.fromRunnable(new RemoveTask(timedTask));
        }

        @Override
        public boolean isDisposed() {
            return disposed;
        }

        final class RemoveTask implements Runnable {
            final TimedTask timedTask;

            RemoveTask(TimedTask timedTask) {
                this.timedTask = timedTask;
            }

            @Override
            public void run() {
                // Marking first lets the drain loop skip the task even if it was polled before
                // remove runs.
                timedTask.disposed = true;
                TrampolineWorker.this.queue.remove(timedTask);
            }
        }
    }
}
