/*
 * Chrome client that hands web file-chooser requests and fullscreen views to the callback passed
 * in at construction, doing no work of its own. The three openFileChooser overloads all reach the
 * two-argument one, and onShowFileChooser forwards the array callback. Entering fullscreen records
 * the shown view so that exit can pass the same view back.
 */
package cn.pribetra.app.entity.evenbus;

import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class ReWebChromeClient extends WebChromeClient {

    public interface OpenFileChooserCallBack {
        void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType);

        void showFileChooserCallBack(ValueCallback<Uri[]> filePathCallback);

        /**
         * 开启全屏模式的WebView
         * @param view 全屏模式的视图
         */
        void openFullScreen(View view);

        /**
         * 关闭WebView的全屏模式
         */
        void closeFullScreen(View view);
    }

    /**
     * Never reassigned after construction; a null value makes the first forwarded event throw
     * NullPointerException.
     */
    private OpenFileChooserCallBack mOpenFileChooserCallBack;

    public ReWebChromeClient(OpenFileChooserCallBack OpenFileChooserCallBack) {
        this.mOpenFileChooserCallBack = OpenFileChooserCallBack;
    }

    /**
     * capture is dropped; only the callback and the accept type are forwarded.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        this.openFileChooser(uploadMsg, acceptType);
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        // With no accept type given, an empty string is forwarded.
        this.openFileChooser(uploadMsg, "");
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        mOpenFileChooserCallBack.openFileChooserCallBack(uploadMsg, acceptType);
    }

    @Override
    public boolean onShowFileChooser(WebView webView,
                                     ValueCallback<Uri[]> uploadMsg, FileChooserParams fileChooserParams) {
        mOpenFileChooserCallBack.showFileChooserCallBack(uploadMsg);
        // Returning true tells the WebView that the app owns uploadMsg, so the callback
        // implementation must eventually call onReceiveValue, with null on cancel, or later
        // chooser requests will not work.
        return true;
    }

    //用来记录全屏的视图
    View mView;

    /**
     * 打开全屏显示内容的方法
     *
     * @param view     全屏显示内容的视图控件
     * @param callback 回调
     */
    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        mOpenFileChooserCallBack.openFullScreen(view);
        // Kept because onHideCustomView receives no view; the CustomViewCallback is not stored.
        mView = view;
    }

    /**
     * 隐藏内容的方法
     */
    @Override
    public void onHideCustomView() {
        super.onHideCustomView();
        mOpenFileChooserCallBack.closeFullScreen(mView);
        // Cleared so the finished view is no longer referenced; a second hide without a show
        // passes null to closeFullScreen.
        mView = null;
    }

}
