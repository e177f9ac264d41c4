/*
 * Holds the state that one QR generation shares across its finishing paths and exposes two methods
 * to page script. WebView calls @JavascriptInterface methods on a background thread. For that
 * reason, each method only posts a task to the main-thread handler, and that task checks the flag
 * and does the work.
 */
package cn.pribetra.app.share;

import android.app.Activity;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

/** JS 端通过 window.jadeBridge.onData(dataUrl) / onError(msg) 回调到这里。 */
class JsBridge {
        final Handler handler;
        /**
         * Same one-element array that the timeout and the setup catch in generateOnUi hold, so
         * whichever path sets it first is the only one that reports.
         */
        final boolean[] done;
        final Runnable timeout;
        final FrameLayout container;
        final WebView webView;
        final Activity activity;
        final QrCode.Callback callback;

        JsBridge(Handler handler, boolean[] done, Runnable timeout,
                 FrameLayout container, WebView webView, Activity activity, QrCode.Callback cb) {
            this.handler = handler;
            this.done = done;
            this.timeout = timeout;
            this.container = container;
            this.webView = webView;
            this.activity = activity;
            this.callback = cb;
        }

        @JavascriptInterface
        public void onData(String dataUrl) {
            handler.post(new DecodeTask(this, dataUrl));
        }

        @JavascriptInterface
        public void onError(String msg) {
            handler.post(new ErrorTask(this, msg));
        }
    }
