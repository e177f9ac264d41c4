/*
 * Generates a QR bitmap with a hidden WebView: it loads a bundled HTML page, calls the page's
 * generator with text, size and colors, and gets a base64 data URL back through a JavaScript
 * bridge. generate hops onto the UI thread. generateOnUi then builds the WebView, the bridge and
 * an 8-second timeout that share one done flag, and loads the page. The success task, the error
 * task, the timeout and the setup catch all check that flag, so only the first of them reports,
 * and each runs cleanup before its callback. Empty text and exceptions thrown before setup report
 * without any cleanup.
 */
package cn.pribetra.app.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * 二维码生成器（Java 端）：
 * <ul>
 *   <li>一个隐藏的 WebView，挂到当前 Activity 的根 ViewGroup 下，注入 {@code jadeBridge} JS Bridge；</li>
 *   <li>qrgen.html 加载后调用 {@code __gen(...)}，JS 端通过 {@code window.jadeBridge.onData(dataURL)} 回传，再转为 Bitmap；</li>
 *   <li>完成、出错或 8s 超时后清理 WebView 节点；</li>
 *   <li>工作跑在主线程，回调也在主线程。</li>
 * </ul>
 */
public final class QrCode {

    /** 二维码生成回调。 */
    public interface Callback {
        /**
         * Called on the main thread with the decoded image once the page returns data that
         * BitmapFactory can read.
         */
        void onReady(Bitmap png);
        /**
         * Receives a short reason code such as qr_empty_text, qr_timeout or qr_decode_fail, or the
         * message the page passed to onError.
         */
        void onFail(String msg);
    }

    /**
     * 生成二维码并通过 callback 返回 Bitmap。
     *
     * @param activity 用于挂 WebView 的容器页面（主线程）
     * @param text     要编码的字符串
     * @param sizePx   图片边长（px）；传 <=0 时取 600
     * @param fg       前景色 ARGB
     * @param bg       背景色 ARGB
     * @param callback 结果回调（主线程）
     */
    public static void generate(final Activity activity,
                                final String text,
                                final int sizePx,
                                final int fg,
                                final int bg,
                                final Callback callback) {
        // Without an activity there is nowhere to host the WebView, and without a callback nowhere
        // to report, so the call returns with no callback at all.
        if (activity == null || callback == null) return;
        // runOnUiThread runs the task at once when already on the UI thread and otherwise posts
        // it; the WebView is created and used on that thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    generateOnUi(activity, text, sizePx, fg, bg, callback);
                } catch (Throwable t) {
                    Log.e("yhzj-qr", "qr render start fail", t);
                    callback.onFail("qr_start_fail");
                }
            }
        });
    }

    /* ------------------------------------------------------------------ */
    /*  主线程渲染流程                                                       */
    /* ------------------------------------------------------------------ */

    private static void generateOnUi(final Activity activity,
                                     final String text,
                                     final int sizePx,
                                     final int fg,
                                     final int bg,
                                     final Callback callback) {
        // Null and whitespace-only text both end here: "  " trims to empty and fails with
        // qr_empty_text.
        final String trimmed = (text == null) ? "" : text.trim();
        if (trimmed.isEmpty()) {
            callback.onFail("qr_empty_text");
            return;
        }
        // Zero or negative sizes fall back to 600 px: -1 gives 600, while 320 passes through
        // unchanged.
        final int finalSize = (sizePx <= 0) ? 600 : sizePx;

        final Handler handler = new Handler(Looper.getMainLooper());
        final FrameLayout container = new FrameLayout(activity);
        final WebView webView = new WebView(activity);
        // One-element array so that the anonymous timeout, the bridge tasks and the catch below
        // can all read and set the same flag.
        final boolean[] done = new boolean[]{false};
        // Fires after 8 s unless another path has finished. Like the others, it claims done first,
        // so a late onData is ignored.
        final Runnable timeoutRun = new Runnable() {
            @Override
            public void run() {
                if (done[0]) return;
                done[0] = true;
                cleanup(container, webView, activity);
                callback.onFail("qr_timeout");
            }
        };

        try {
            WebSettings ws = webView.getSettings();
            // Script must be enabled for the page's generator to run and for it to reach the
            // bridge.
            ws.setJavaScriptEnabled(true);
            ws.setDomStorageEnabled(true);
            ws.setAllowFileAccess(true);
            ws.setDefaultTextEncodingName("UTF-8");
            webView.setBackgroundColor(0x00000000);
            // 隐藏渲染：不显示，仅用来运行 qrgen.html
            webView.setVisibility(View.INVISIBLE);

            // Registered before loadUrl so the page can reach it as window.jadeBridge. It shares
            // handler, done and timeoutRun with this method.
            webView.addJavascriptInterface(new JsBridge(handler, done, timeoutRun, container, webView,
                            activity, callback),
                    "jadeBridge");

            final String hexFg = toHexColor(fg);
            final String hexBg = toHexColor(bg);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    try {
                        // Builds one call of the page function: text It's, size 300, fg 0xFF000000
                        // and bg 0xFFFFFFFF give window.__gen('It\'s',300,'#000000','#FFFFFF');
                        // the escaping keeps a quote in the text from ending the string literal.
                        String js = "window.__gen('" + escapeJs(trimmed) + "'," + finalSize
                                + ",'" + hexFg + "','" + hexBg + "');";
                        view.evaluateJavascript(js, null);
                    } catch (Throwable t) {
                        Log.e("yhzj-qr", "qr evaluate fail", t);
                        // 回退：window.jadeBridge.onError
                        view.loadUrl("javascript:jadeBridge.onError('evaluate_fail')");
                    }
                }
            });

            // attach 到当前 Activity 根布局，1×1 看不见；先挂上再加载。
            container.addView(webView, new FrameLayout.LayoutParams(1, 1));
            // The activity's content frame hosts the container. If it is missing, the container
            // stays detached, but loading and the timeout still go ahead.
            ViewGroup root = activity.findViewById(android.R.id.content);
            if (root != null) {
                root.addView(container, new ViewGroup.LayoutParams(1, 1));
            }

            // The timeout is posted before loading begins, so even a page that never finishes ends
            // in qr_timeout after 8000 ms unless a bridge task cancels it first.
            handler.postDelayed(timeoutRun, 8000);
            webView.loadUrl("file:///android_asset/share/qrgen.html");
        } catch (Throwable t) {
            Log.e("yhzj-qr", "qr setup fail", t);
            // Checks the shared flag like the other paths. If the failure happened after the
            // timeout was posted, that timeout later finds done set and returns without reporting.
            if (!done[0]) {
                done[0] = true;
                cleanup(container, webView, activity);
                callback.onFail("qr_setup_fail");
            }
        }
    }

    /** 主线程 cleanup：移除容器并销毁 WebView。 */
    static void cleanup(FrameLayout container, WebView webView, Activity activity) {
        // Each step is wrapped so cleanup never throws into the task or timeout that called it.
        // The inner try lets detaching and destroying go on even if removing the bridge fails.
        try {
            try {
                webView.removeJavascriptInterface("jadeBridge");
            } catch (Throwable t) { Log.w("yhzj-qr", "removeJavascriptInterface fail", t); }
            // The parent is null when the container was never attached, such as when no content
            // root was found, and removal is then skipped.
            ViewGroup parent = (ViewGroup) container.getParent();
            if (parent != null) {
                parent.removeView(container);
            }
            // The blank page replaces the generator page before destroy releases the WebView.
            webView.loadUrl("about:blank");
            webView.destroy();
        } catch (Throwable t) {
            Log.w("yhzj-qr", "qr cleanup fail", t);
        }
    }

    /** 把 dataURL（可带 "base64," 前缀）解码为 Bitmap，失败返回 null。 */
    static Bitmap decodeDataUrl(String dataUrl) {
        if (dataUrl == null) return null;
        try {
            String prefix = "base64,";
            // Strips everything up to and including the first base64, marker:
            // data:image/png;base64,XXXX decodes only XXXX, and a string without the marker is
            // decoded whole.
            int idx = dataUrl.indexOf(prefix);
            String b64 = idx >= 0 ? dataUrl.substring(idx + prefix.length()) : dataUrl;
            // Base64.decode throws IllegalArgumentException on malformed input, and the catch
            // turns that into null.
            byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
            // Returns null when the bytes are not a supported image; DecodeTask reports that as
            // qr_decode_fail.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Throwable t) {
            Log.e("yhzj-qr", "qr decode fail", t);
            return null;
        }
    }

    /* ------------------------------------------------------------------ */
    /*  Helpers                                                            */
    /* ------------------------------------------------------------------ */

    /** Color int（含 alpha）→ #RRGGBB 字符串（alpha 被丢弃）。 */
    private static String toHexColor(int color) {
        // Masks off the alpha byte and pads to six hex digits: 0x80FF0000 gives #FF0000 and
        // 0xFF0000FF gives #0000FF.
        return String.format("#%06X", 0xFFFFFF & color);
    }

    /** JS 字符串单引号 + 反斜杠 + 换行转义，避免注入。中文Unicode 直接保留（WebView 按 UTF-8 解析）。 */
    private static String escapeJs(String s) {
        // The extra 16 chars of capacity leave room for a few escapes without the builder growing.
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Characters are mapped one at a time, so It's plus a newline becomes It\'s\n, with
            // the quote and newline each turned into a two-character escape. All other chars,
            // including non-ASCII ones, pass through unchanged.
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'");  break;
                case '\n': sb.append("\\n");  break;
                case '\r': sb.append("\\r");  break;
                case '<':  sb.append("\\x3c"); break;   // 防御 </script> 闭合
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }

}
