/*
 * Supplies RxJava schedulers through the RxJavaPlugins hooks. Each scheduler field is set when the
 * class initializes, by passing a Callable to the matching RxJavaPlugins init method. That
 * Callable reads a holder class whose static field creates the scheduler only when first read. The
 * computation and io accessors pass the stored instance through the on-hooks on every call, so an
 * override installed later still takes effect. trampoline returns its instance directly.
 */
package app.rx.schedulers;

import scheduler.TrampolineScheduler;

import io.reactivex.annotations.NonNull;
import io.reactivex.internal.schedulers.ComputationScheduler;
import io.reactivex.internal.schedulers.IoScheduler;
import io.reactivex.internal.schedulers.NewThreadScheduler;
import io.reactivex.internal.schedulers.SingleScheduler;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.concurrent.Callable;

public final class Schedulers {

    @NonNull
    static final io.reactivex.Scheduler single = RxJavaPlugins.initSingleScheduler(new SingleCallable());

    @NonNull
    static final io.reactivex.Scheduler computation = RxJavaPlugins.initComputationScheduler(new ComputationCallable());

    @NonNull
    static final io.reactivex.Scheduler io = RxJavaPlugins.initIoScheduler(new IoCallable());

    @NonNull
    static final io.reactivex.Scheduler trampoline = TrampolineScheduler.getInstance();

    @NonNull
    static final io.reactivex.Scheduler newThread = RxJavaPlugins.initNewThreadScheduler(new NewThreadCallable());

    /**
     * 计算操作适用的 Scheduler。
     *
     * @return a Scheduler
     */
    @NonNull
    public static io.reactivex.Scheduler computation() {
        return RxJavaPlugins.onComputationScheduler(computation);
    }

    /**
     * IO 操作适用的 Scheduler。
     *
     * @return a Scheduler
     */
    @NonNull
    public static io.reactivex.Scheduler io() {
        return RxJavaPlugins.onIoScheduler(io);
    }

    /**
     * “蹦床”调度器。
     *
     * @return a Scheduler
     */
    @NonNull
    public static io.reactivex.Scheduler trampoline() {
        // No plugin hook is applied to the trampoline scheduler here.
        return trampoline;
    }

    static final class SingleCallable implements Callable<io.reactivex.Scheduler> {
        @Override
        public io.reactivex.Scheduler call() throws Exception {
            // Reading the holder field triggers that holder's class initialization, which creates
            // the scheduler once.
            return SingleHolder.instance;
        }
    }

    static final class SingleHolder {
        static final io.reactivex.Scheduler instance = new SingleScheduler();
    }

    static final class ComputationCallable implements Callable<io.reactivex.Scheduler> {
        @Override
        public io.reactivex.Scheduler call() throws Exception {
            return ComputationHolder.instance;
        }
    }

    static final class ComputationHolder {
        static final io.reactivex.Scheduler instance = new ComputationScheduler();
    }

    static final class IoCallable implements Callable<io.reactivex.Scheduler> {
        @Override
        public io.reactivex.Scheduler call() throws Exception {
            return IoHolder.instance;
        }
    }

    static final class IoHolder {
        static final io.reactivex.Scheduler instance = new IoScheduler();
    }

    static final class NewThreadCallable implements Callable<io.reactivex.Scheduler> {
        @Override
        public io.reactivex.Scheduler call() throws Exception {
            return NewThreadHolder.instance;
        }
    }

    static final class NewThreadHolder {
        static final io.reactivex.Scheduler instance = new NewThreadScheduler();
    }
}
