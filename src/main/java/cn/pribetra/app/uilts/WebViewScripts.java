/*
 * Calls named global functions of the loaded H5 page by loading javascript: URLs. Each function
 * must already exist on the page, and, like every WebView call, these must run on the UI thread.
 */
package cn.pribetra.app.uilts;

import android.webkit.WebView;

public class WebViewScripts {
    public static void triggerCommentListClick(WebView webView) {
        String js = "javascript:doCommentListClick()";// 触发到h5的jscommentlist方法执行
        webView.loadUrl(js);
    }

    public static void triggerUpClick(WebView webView) {
        String js = "javascript:doUpClick()";
        webView.loadUrl(js);
    }

    public static void triggerGetData(WebView webView) {
        String js = "javascript:doGetData()";
        webView.loadUrl(js);
    }

    public static void triggerInitComplete(WebView webView) {
        String js = "javascript:initComplete()";
        webView.loadUrl(js);
    }
}
