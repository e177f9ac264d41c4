/*
 * Main-thread step that runs when the page sends back image data. It claims the shared done flag
 * so a later timeout or error is ignored, and cancels the pending timeout. It then decodes the
 * data URL, tears down the hidden WebView, and reports either the bitmap or qr_decode_fail when
 * decoding yields null.
 */
package cn.pribetra.app.share;

import android.graphics.Bitmap;

class DecodeTask implements Runnable {
        final JsBridge bridge;
        final String dataUrl;
        DecodeTask(JsBridge bridge, String d) { this.bridge = bridge; this.dataUrl = d; }
        @Override public void run() {
            if (bridge.done[0]) return;
            bridge.done[0] = true;
            bridge.handler.removeCallbacks(bridge.timeout);
            Bitmap bmp = QrCode.decodeDataUrl(dataUrl);
            QrCode.cleanup(bridge.container, bridge.webView, bridge.activity);
            if (bmp == null) {
                bridge.callback.onFail("qr_decode_fail");
            } else {
                bridge.callback.onReady(bmp);
            }
        }
    }
