package network;

import io.reactivex.ObservableTransformer;

public class RxSchedulers {
    /**
     * subscribeOn sets where upstream work runs, observeOn where downstream receives it.
     */
    public static <T> ObservableTransformer<T, T> ioToMain() {
        return upstream -> upstream
                .subscribeOn(j7.a_2.b())
                .observeOn(s6.a_2.a());
    }
}
