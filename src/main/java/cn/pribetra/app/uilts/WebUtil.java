/*
 * Wipes a WebView's resource cache, including disk files because of the true flag, plus its
 * back/forward history and stored form data; null is ignored.
 */
package cn.pribetra.app.uilts;

import android.webkit.WebView;

/**
 * WebView 清理。
 */
public final class WebUtil {

    private WebUtil() {
    }

    /** 清掉该 WebView 的缓存、历史与表单数据 */
    public static void clearWebViewCache(WebView webView) {
        if (webView == null) return;
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
    }
}
