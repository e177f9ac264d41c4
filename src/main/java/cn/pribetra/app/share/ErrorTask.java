/*
 * Main-thread step for errors sent by the page. Unless another path already finished, it cancels
 * the timeout, logs the message and tears down the WebView. It then passes the message on, or
 * qr_js_error when the message is null.
 */
package cn.pribetra.app.share;

import android.util.Log;

class ErrorTask implements Runnable {
        final JsBridge bridge;
        final String msg;
        ErrorTask(JsBridge bridge, String m) { this.bridge = bridge; this.msg = m; }
        @Override public void run() {
            if (bridge.done[0]) return;
            bridge.done[0] = true;
            bridge.handler.removeCallbacks(bridge.timeout);
            Log.e("yhzj-qr", "qr js error: " + msg);
            QrCode.cleanup(bridge.container, bridge.webView, bridge.activity);
            bridge.callback.onFail(msg != null ? msg : "qr_js_error");
        }
    }
