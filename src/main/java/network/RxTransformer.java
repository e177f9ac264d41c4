/*
 * Adds ioMain as a second name for the inherited ioToMain transformer.
 */
package network;

import io.reactivex.ObservableTransformer;

/**
 * The name some screens use for RxSchedulers.
 */
public class RxTransformer extends RxSchedulers {

    public static <T> ObservableTransformer<T, T> ioMain() {
        return ioToMain();
    }
}
