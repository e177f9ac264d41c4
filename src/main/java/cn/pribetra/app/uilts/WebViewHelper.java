/*
 * Prepares WebViews for the app's H5 pages. configureWebView sets the settings, blocks long press
 * and installs a JavaScript bridge. buildRequestParams produces signed request fields,
 * appendUserInfo adds the user id and device to one document page's URL, and clearWebView resets a
 * view. The helpers are independent and read shared values from AppPreferences.
 */
package cn.pribetra.app.uilts;

import android.app.Activity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * WebView 配置和清理的辅助类
 */
public class WebViewHelper {

    /**
     * 清理 WebView
     * @param webView 需要清理的 WebView
     */
    public static void clearWebView(WebView webView) {
        if (webView != null) {
            // Clears history, then the cache including disk files, then loads a blank page so the
            // old content is no longer shown.
            webView.clearHistory();
            webView.clearCache(true);
            webView.loadUrl("about:blank");
        }
    }

    /**
     * 构建 WebView 请求参数（device、source、timestamp、sign、code）
     * @return 请求参数 Map
     */
    @NonNull
    public static Map<String, String> buildRequestParams() {
        Map<String, String> params = new HashMap<>();
        long currentTime = System.currentTimeMillis();
        String timestamp = currentTime + "";
        // The signed string is the source value "20" followed by the same millisecond timestamp
        // that is sent. The time is read once, so the sign and timestamp fields always match.
        String sign = FileNameUtils.sign("20" + timestamp);
        String code = "";
        params.put("device", AppPreferences.getInstance().getStringValue("device", false));
        params.put("source", "20");
        params.put("timestamp", timestamp);
        params.put("sign", sign);
        // code is always sent as an empty string.
        params.put("code", code + "");
        return params;
    }

    /**
     * 设置 WebView 基础配置（JS 启用、缓存关闭、布局算法等）
     * @param webView 需要设置的 WebView
     */
    public static void setupWebView(WebView webView, Activity activity) {
        // Defaults to a wide viewport.
        configureWebView(webView, activity, true);
    }

    public static void configureWebView(WebView webView, Activity activity, boolean wideViewPort) {
        // 拦截 WebView 长按事件
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the WebView shows no text selection
                // or context menu.
                return true;
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDatabaseEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // With false, the page's layout width is the width of the WebView, and the viewport meta
        // tag's width is ignored.
        webSettings.setUseWideViewPort(wideViewPort);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDefaultTextEncodingName("UTF-8");

        // Exposes the DownloadBridge instance to page scripts as window.operation, for every page
        // loaded in this view.
        webView.addJavascriptInterface(new network.DownloadBridge(activity), "operation");

        // A plain client; a caller needing file choosers or progress callbacks must set its own
        // after this call, which replaces this one.
        webView.setWebChromeClient(new WebChromeClient());

    }

    public static String appendUserInfo(String url) {
        // Only URLs containing the document page path are changed; null and all other URLs come
        // back unchanged.
        if (url != null && url.contains("/yhzj_cg/doc/index.html")) {
            // Both names must already appear; if only one is present, both parameters are appended
            // again.
            if (url.contains("userId=") && url.contains("device=")) {
                return url;
            } else {
                // 获取userId和device参数
                String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
                String device = AppPreferences.getInstance().getStringOrDefault("device", "");

                // 如果userId或device为空，直接返回原url
                if (userId == null || userId.length() == 0 || device == null || device.length() == 0) {
                    return url;
                }

                // 将userId和device添加到URL中
                String paramsToAdd = "userId=" + userId + "&device=" + device;

                // 如果URL中已经包含hash部分，需要插入到合适位置
                // 例如: http://example.com/path#fragment -> http://example.com/path?userId=xxx&device=yyy#fragment
                // 或: http://example.com/path?param=value#fragment -> http://example.com/path?param=value&userId=xxx&device=yyy#fragment
                int hashIndex = url.indexOf('#');
                String urlWithoutHash = hashIndex >= 0 ? url.substring(0, hashIndex) : url;
                String hashPart = hashIndex >= 0 ? url.substring(hashIndex) : "";

                // 检查URL是否已经有参数
                String separator = urlWithoutHash.contains("?") ? "&" : "?";

                return urlWithoutHash + separator + paramsToAdd + hashPart;
            }
        }
        return url;
    }

}
