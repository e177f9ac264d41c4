/*
 * Shows a web page in landscape full screen, with a title and a back button. Setup reads
 * "share_url" and "share_title" from the intent extras, configures the WebView, and loads the URL.
 * onResume forces landscape and full screen and then resumes the WebView, and onPause pauses it.
 * onDestroy clears the WebView's cache through WebUtil.
 */
package cn.pribetra.app.system.activity.learn;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.uilts.WebUtil;


public class LearnVideoH5Activity extends BaseActivity {

    @BindView(R.id.video_web)
    WebView videoWeb;
    @BindView(R.id.img_back)
    ImageView backImg;
    @BindView(R.id.video_title)
    TextView videoTitle;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void initUiAndListener() {
        // The launching intent must carry extras. Without them getExtras returns null and this
        // line throws.
        String shareUrl = getIntent().getExtras().getString("share_url");
        String shareTitle = getIntent().getExtras().getString("share_title");
        videoTitle.setText(shareTitle);

        WebSettings webSettings = videoWeb.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true); //将图片调整到适合webView大小
        webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        webSettings.setSaveFormData(true); //设置webview保存表单数据
        // JavaScript and DOM storage are turned on here for the loaded page's scripts.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true); // 设置可以自动打开新窗口
        webSettings.setAllowFileAccess(true); //设置可以访问文件
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportMultipleWindows(true);

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        videoWeb.setWebChromeClient(new WebChromeClient());
        videoWeb.setWebViewClient(new WebViewClient());
        videoWeb.loadUrl(shareUrl);
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_learn_video_h5;
    }

    @Override
    protected void net() {

    }

    @Override
    protected void onResume() {
        //强制横屏
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        //开启硬件加速并全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // Hides the status bar on each resume, because the full-screen flag is not kept after the
        // system UI is shown again.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        // The activity resumes first, and then the WebView resumes its timers and media.
        super.onResume();
        //恢复WebView
        videoWeb.onResume();
    }

    @Override
    protected void onPause() {
        try {
            //暂停WebView
            videoWeb.getClass().getMethod("onPause").invoke(videoWeb, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cache is cleared after super.onDestroy, while the videoWeb field still refers to the
        // view.
        WebUtil.clearWebViewCache(videoWeb);
    }

    @Override
    public String getActivityTitle() {
        // This screen supplies no title to the base activity.
        return null;
    }
}
