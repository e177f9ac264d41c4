package cn.pribetra.app.system.activity.learn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import butterknife.BindView;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.view.CommonTitleBar;

import java.util.HashMap;
import java.util.Map;

public class PayH5WebActivity extends BaseActivity {
    @BindView(R.id.wb_user_rule)
    WebView webview;
    @BindView(R.id.common_title)
    CommonTitleBar title_bar;

    /**
     * Read from the "share_url" extra in initUiAndListener and loaded as the first page.
     */
    private String shareUrl;
    /** 标记是否已拉起微信支付，用于 onResume 时自动关闭本页 */
    private boolean payLaunched = false;

    /** 将 weixin:// 链接中的 ?prepayid= 编码为 ?prepayid%3D */
    private static String fixWeixinUrl(String rawUrl) {
        // Null and non-weixin links pass through unchanged.
        if (rawUrl == null || !rawUrl.startsWith("weixin://")) return rawUrl;
        if (rawUrl.contains("?prepayid=")) {
            return rawUrl.replaceFirst("\\?prepayid=", "?prepayid%3D");
        }
        return rawUrl;
    }

    /** 跳转支付 H5 页，startActivityForResult */
    public static void startForResult(Activity from, String shareUrl, int requestCode) {
        Intent intent = new Intent(from, PayH5WebActivity.class);
        // This key must match the one initUiAndListener reads.
        intent.putExtra("share_url", shareUrl);
        from.startActivityForResult(intent, requestCode);
    }

    @Override
    public String getActivityTitle() {
        return "学币充值";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_rules;
    }

    @Override
    protected void initUiAndListener() {
        // Null if the activity was started without this extra.
        shareUrl = getIntent().getStringExtra("share_url");
        title_bar.setRightShowOrHide(false);
        title_bar.setmTitle("学币充值");

        //支持js
        webview.getSettings().setJavaScriptEnabled(true);
        //支持DOM Storage
        webview.getSettings().setDomStorageEnabled(true);

        // Installed before the first loadUrl, so links on the initial page already go through this
        // routing.
        webview.setWebViewClient(new WebViewClient() {
            /** weixin:// 链接加载失败时改为拉起外部应用 */
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                String rawUrl = failingUrl;
                if (rawUrl != null && rawUrl.startsWith("weixin://")) {
                    try {
                        String fixed = fixWeixinUrl(rawUrl);
                        // Any exception from parsing or from starting the activity, such as no
                        // installed app handling the scheme, lands in the catch and shows a toast,
                        // and payLaunched stays false so onResume keeps the page open.
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(fixed));
                        startActivity(intent);
                        payLaunched = true;
                    } catch (Exception e) {
                        Toast.makeText(PayH5WebActivity.this, getString(R.string.copy_java_pay_h5_web_activity_002), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            /** 空链接或 about: 链接时设 RESULT_OK 关闭本页 */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Checked first, so a null URL never reaches the startsWith tests below.
                if (url == null || url.isEmpty() || url.startsWith("about:")) {
                    setResult(RESULT_OK, new Intent());
                    finish();
                    return true;
                }
                if (url.startsWith("weixin://")) {
                    try {
                        String toOpen = fixWeixinUrl(url);
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(toOpen));
                        startActivity(intent);
                        payLaunched = true;
                    } catch (Exception e) {
                        Toast.makeText(PayH5WebActivity.this, getString(R.string.copy_java_pay_h5_web_activity_001), Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                // 支付回调链接：解析订单号，关闭本页并返回前页
                if (url.startsWith("demoapp://pay") || url.startsWith("https://cg.demoapp.example/") || url.startsWith("https://demoapp.example/")) {
                    // Stays "" if parsing throws, and becomes null if the URL has neither an
                    // outTradeNo nor an orderId parameter.
                    String outTradeNo = "";
                    try {
                        Uri u = Uri.parse(url);
                        outTradeNo = u.getQueryParameter("outTradeNo");
                        if (outTradeNo == null) outTradeNo = u.getQueryParameter("orderId");
                    } catch (Exception e) {
                        Log.e("demoapp", "支付回调订单号解析异常", e);
                    }
                    Intent data = new Intent();
                    data.putExtra("out_trade_no", outTradeNo);
                    setResult(RESULT_OK, data);
                    finish();
                    return true;
                }
                // 微信支付页：带 Referer 在本 WebView 中加载
                if (url.startsWith("https://wx.tenpay.com")) {
                    Map<String, String> extraHeaders = new HashMap<>();
                    extraHeaders.put("Referer", "https://demoapp.example/");
                    // Loading by hand and returning true stops the WebView from also loading the
                    // URL on its own without the header.
                    view.loadUrl(url, extraHeaders);
                    return true;
                }
                // Every other URL loads normally in this WebView.
                return false;
            }
        });

        Map<String, String> extraHeaders = new HashMap<>();
        extraHeaders.put("Referer", "https://demoapp.example/");
        webview.loadUrl(shareUrl, extraHeaders);
    }

    @Override
    protected void net() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 返回时先尝试 WebView 后退
            if (webview != null && webview.canGoBack()) {
                webview.goBack();
                return true;
            }
            // Reached only when the WebView has no history left, so the caller gets
            // RESULT_CANCELED with no data.
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 拉起微信支付后回到本页时，设 RESULT_OK 关闭本页
        if (payLaunched) {
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }
}
