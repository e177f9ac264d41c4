/*
 * Observer for responses wrapped in Data: a code of 0 hands the payload to onSuccess, while any
 * other code goes to onNetError and to a toast of the server message. Stream errors are mapped to
 * user-facing text by classifyText. Every path ends in finalOnce, so onFinal runs at most once per
 * instance, even when onNext fails and falls through to onError. Toasts go through toastOnce,
 * which drops the same text repeated within eight seconds across all instances; silent() turns
 * toasts off for one observer.
 */
package network;

import android.os.SystemClock;
import android.util.Log;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.entity.evenbus.NoNet;
import cn.pribetra.app.uilts.LogUtils;

import de.greenrobot.event.EventBus;

import io.reactivex.Observer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;

import retrofit2.adapter.rxjava2.HttpException;

public abstract class DataObserver<T> implements Observer<Data<T>> {
    private boolean silentFail = false;

    /**
     * Returns this so it can be chained at subscription; failures still reach onNetError and
     * onFinal, and only the toast is skipped.
     */
    public DataObserver<T> silent() { silentFail = true; return this; }

    public abstract void onSuccess(T value);

    public void onNetError(int code, String msg) {
        // Code 40009 opens LoginHintDialog on the current activity; a failure building or showing
        // it is only logged.
        if (code == 40009) {
            try { new cn.pribetra.app.view.dialog.LoginHintDialog(cn.pribetra.app.app.HjApplication.getInstance().getCurrentActivity()).show(); }
            catch (Exception e) { Log.e("app", "强制下线弹窗异常", e); }
        }
    }

    public void onFinal() {}

    @Override
    public void onNext(Data<T> value) {
        // Exceptions from onSuccess, or from reading fields of a null value, are caught and passed
        // to onError, so a subclass failure shows as an error toast instead of breaking the
        // stream.
        try {
            int code = value.code;
            if (code == 0) {
                onSuccess(value.getValue());
            } else {
                onNetError(code, value.msg + "");
                toastOnce(value.msg + "");
                LogUtils.logVerbose("错误代码", value.code + "");
            }
        } catch (Exception e) {
            Log.e("app", "ComObserver2 onNext 内异常（已转 onError 兜底）: " + e, e);
            try { onError(e); } catch (Throwable t) { LogUtils.logIgnored(t); }
        } finally { finalOnce(); }
    }

    @Override
    public void onError(Throwable e) {
        Log.e("app", "ComObserver2 onError: " + (e == null ? "null" : e.toString()));
        String netText = classifyText(e);
        // An unclassified IOException is shown only when its message contains a character in
        // U+4E00–U+9FFF; other messages produce no toast.
        if (netText == null && e instanceof IOException) {
            String msg = e.getMessage();
            if (msg != null && containsCjk(msg)) netText = msg.trim();
        }
        if (netText != null) toastOnce(netText);
        finalOnce();
    }

    /**
     * Left empty because onFinal is driven from onNext and onError instead.
     */
    @Override
    public void onComplete() {
    }

    /**
     * Per-instance guard for finalOnce; anything thrown by onFinal is logged and swallowed.
     */
    private boolean finished;
    private void finalOnce() {
        if (finished) return;
        finished = true;
        try { onFinal(); } catch (Throwable t) { LogUtils.logIgnored(t); }
    }

    // Maps network and HTTP failures to a user-facing message; null when the error is not classified.
    public static String classifyText(Throwable e) {
        if (e == null) return null;

        if (e instanceof SocketTimeoutException
                || e instanceof InterruptedIOException
                || e instanceof TimeoutException) {
            return stringOrNull(R.string.copy_net_timeout);
        }
        if (e instanceof ConnectException
                || e instanceof UnknownHostException) {
            // Besides returning the message, this posts a NoNet event on the default EventBus, so
            // every caller of classifyText, BaseObserver included, triggers it.
            EventBus.getDefault().post(new NoNet());
            return stringOrNull(R.string.copy_net_unreachable);
        }

        if (e instanceof HttpException) {
            retrofit2.HttpException he = (retrofit2.HttpException) e;
            int code = he.code();
            String urlSnippet = "";
            try {
                okhttp3.Response rsp = he.response() != null ? he.response().raw() : null;
                if (rsp != null && rsp.request() != null) urlSnippet = rsp.request().url().toString();
            } catch (Exception ignored) {}
            Log.e("app", "服务端 HTTP " + code + " url=" + urlSnippet + "（网络本身正常，不再误报为网络问题）");

            int resId;
            // Any code not listed here, such as 400 or 500, falls to copy_net_server_busy.
            if (code == 404) {
                resId = R.string.copy_net_feature_offline;
            } else if (code == 401 || code == 403) {
                resId = R.string.copy_net_relogin;
            } else if (code == 429) {
                resId = R.string.copy_net_too_many;
            } else {
                resId = R.string.copy_net_server_busy;
            }
            return stringOrNull(resId);
        }

        if (e instanceof com.google.gson.JsonParseException) {
            return null;
        }
        return null;
    }

    private static boolean containsCjk(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 0x4E00 && c <= 0x9FFF) return true;
        }
        return false;
    }


    public static String netErrorTip(String msg) {
        String trimmed = msg == null ? "" : msg.trim();
        // An input of "  null " trims to "null" and is treated like an empty message, returning
        // the server-busy text, or "" when that string can't be loaded.
        if (!trimmed.isEmpty() && !"null".equals(trimmed)) {
            return trimmed;
        }
        String busy = stringOrNull(R.string.copy_net_server_busy);
        return busy != null ? busy : "";
    }

    /**
     * Returns null instead of throwing when the app context or resource lookup fails, so
     * classifyText then reports the error as unclassified.
     */
    private static String stringOrNull(int resId) {
        try {
            return cn.pribetra.app.uilts.AppUtils.getApp().getString(resId);
        } catch (Throwable t) {
            return null;
        }
    }

    private static final long TOAST_WINDOW_MS = 8000L;
    private static final Object TOAST_LOCK = new Object();
    private static String lastToastText;
    private static long lastToastAt;

    private void toastOnce(String text) {
        if (silentFail || text == null) return;
        String t = text.trim();
        if (t.isEmpty()) return;
        long now = SystemClock.elapsedRealtime();
        synchronized (TOAST_LOCK) {
            // The window is measured from the last toast actually shown, since suppressed ones
            // don't update lastToastAt: the same text at 0 ms and 5000 ms shows once, and again at
            // 9000 ms it shows.
            if (t.equals(lastToastText) && (now - lastToastAt) < TOAST_WINDOW_MS) {
                Log.i("app", "同一提示 8s 内重复，已节流：" + t);
                return;
            }
            lastToastText = t;
            lastToastAt = now;
        }
        cn.pribetra.app.uilts.AppUtils.postToast(t);
    }
}
