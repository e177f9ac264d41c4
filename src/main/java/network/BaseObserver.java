/*
 * Base Rx observer that turns any error into a single toast and then calls onFinal; subclasses
 * supply onNext and may override onFinal, which also runs on normal completion.
 */
package network;

import android.util.Log;

import cn.pribetra.app.uilts.AppUtils;

import io.reactivex.Observer;

import java.io.IOException;

public abstract class BaseObserver<T> implements Observer<T> {
    private static final String UNKNOWN_EXCEPTION = "未知错误";
    private static final String NO_MORE_DATA = "没有更多数据";

    @Override
    public void onError(Throwable e) {
        Log.e("app", "ComObserver onError: " + (e == null ? "null" : e.toString()));
        // A NullPointerException gets the NO_MORE_DATA text; otherwise the shared DataObserver
        // classification wins, then an IOException's own message, then the generic text.
        if(e instanceof NullPointerException){
            AppUtils.postToast (NO_MORE_DATA);
        } else {
            String tip = DataObserver.classifyText(e);
            if (tip != null) {
                AppUtils.postToast(tip);
            } else if (e instanceof IOException) {
                AppUtils.postToast(e.getMessage()   );
            } else {
                AppUtils.postToast(UNKNOWN_EXCEPTION);
            }
        }
        onFinal();
    }

    @Override
    public final void onComplete() {
        onFinal();
    }

    public void onFinal() {}
}
