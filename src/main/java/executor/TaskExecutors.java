/*
 * An eagerly built singleton holding one fixed pool of two threads. background() hands the pool
 * out typed as a plain Executor, so callers can only submit work.
 */
package executor;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Shared executors: background() runs work off the main thread on one small pool. */
public final class TaskExecutors {

    private static final TaskExecutors INSTANCE = new TaskExecutors();

    /**
     * Created with the class and never shut down here; at most two tasks run at once, and the rest
     * wait in the pool's queue.
     */
    private final ExecutorService background = Executors.newFixedThreadPool(2);

    private TaskExecutors() {
    }

    public static TaskExecutors getInstance() {
        return INSTANCE;
    }

    public Executor background() {
        return background;
    }
}
