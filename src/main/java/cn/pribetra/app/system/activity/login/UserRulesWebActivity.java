/*
 * Reads the title and URL from the launch intent in initUiAndListener, then loads the page in net.
 * The title is used both as the activity title and on the title bar.
 */
package cn.pribetra.app.system.activity.login;

import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.view.CommonTitleBar;

/**
 * 协议 / 规则网页：标题取 "share_title"，网页取 "share_url"（协议、隐私政策、帮助中心、广告详情等共用）。
 */
public class UserRulesWebActivity extends BaseActivity {
    private WebView webview;
    private CommonTitleBar title_bar;

    private String shareTitle;
    private String shareUrl;

    @Override
    public String getActivityTitle() {
        // The title is null until initUiAndListener reads the extra, or when the extra is absent;
        // in either case an empty title is shown.
        return shareTitle == null ? "" : shareTitle;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_rules;
    }

    @Override
    protected void initUiAndListener() {
        shareTitle = getIntent().getStringExtra("share_title");
        shareUrl = getIntent().getStringExtra("share_url");
        webview = findViewById(R.id.wb_user_rule);
        title_bar = findViewById(R.id.common_title);
        title_bar.setRightShowOrHide(false);
        title_bar.setmTitle(shareTitle == null ? "" : shareTitle);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        // 页内链接留在本页打开
        webview.setWebViewClient(new WebViewClient());
    }

    @Override
    protected void net() {
        // A missing or blank URL leaves the page empty and nothing is loaded.
        if (shareUrl != null && !shareUrl.trim().isEmpty()) {
            webview.loadUrl(shareUrl);
        }
    }

    /** 网页可后退时先后退，否则关闭本页 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && webview != null && webview.canGoBack()) {
            webview.goBack();
            // Returning true consumes the key, so the activity stays open while the page history
            // goes back.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
