package app.rx.schedulers;

import scheduler.c_2;
import scheduler.d_2;
import scheduler.k_2;
import scheduler.l_2;

import io.reactivex.annotations.NonNull;

import java.util.concurrent.Callable;

/**
 * Each scheduler is built inside its own holder class. A holder's static field is only initialized
 * when that holder is first touched, which is the first call() of the matching callable.
 */
public final class Schedulers {

    @NonNull
    static final io.reactivex.Scheduler single = i7.a_2.h(new SingleCallable());

    @NonNull
    static final io.reactivex.Scheduler computation = i7.a_2.e(new ComputationCallable());

    @NonNull
    static final io.reactivex.Scheduler io = i7.a_2.f(new IoCallable());

    @NonNull
    static final io.reactivex.Scheduler trampoline = l_2.f();

    @NonNull
    static final io.reactivex.Scheduler newThread = i7.a_2.g(new NewThreadCallable());

    /**
     * 计算操作适用的 Scheduler。
     *
     * @return a Scheduler
     */
    @NonNull
    public static io.reactivex.Scheduler computation() {
        return i7.a_2.r(computation);
    }

    /**
     * IO 操作适用的 Scheduler。
     *
     * @return a Scheduler
     */
    @NonNull
    public static io.reactivex.Scheduler io() {
        return i7.a_2.t(io);
    }

    /**
     * “蹦床”调度器。
     *
     * @return a Scheduler
     */
    @NonNull
    public static io.reactivex.Scheduler trampoline() {
        return trampoline;
    }

    static final class SingleCallable implements Callable<io.reactivex.Scheduler> {
        @Override
        public io.reactivex.Scheduler call() throws Exception {
            return SingleHolder.instance;
        }
    }

    static final class SingleHolder {
        /**
         * Created once per class loader. Every call() returns this same instance.
         */
        static final io.reactivex.Scheduler instance = new k_2();
    }

    static final class ComputationCallable implements Callable<io.reactivex.Scheduler> {
        @Override
        public io.reactivex.Scheduler call() throws Exception {
            return ComputationHolder.instance;
        }
    }

    static final class ComputationHolder {
        static final io.reactivex.Scheduler instance = new io.reactivex.internal.schedulers.a_2();
    }

    static final class IoCallable implements Callable<io.reactivex.Scheduler> {
        @Override
        public io.reactivex.Scheduler call() throws Exception {
            return IoHolder.instance;
        }
    }

    static final class IoHolder {
        static final io.reactivex.Scheduler instance = new c_2();
    }

    static final class NewThreadCallable implements Callable<io.reactivex.Scheduler> {
        @Override
        public io.reactivex.Scheduler call() throws Exception {
            return NewThreadHolder.instance;
        }
    }

    static final class NewThreadHolder {
        static final io.reactivex.Scheduler instance = new d_2();
    }
}
