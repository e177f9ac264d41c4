/*
 * Makes an Activity draw under a visible status bar and gives its content root a top padding to
 * match. It sets the status bar color, the cutout mode, and layout flags that extend content
 * beneath the bar. It then pads the first child of the content frame with the status bar height
 * plus 4dp. An insets listener corrects that padding once the real status bar or cutout height is
 * known. The content view must already be set. If anything throws partway, the window changes
 * already made stay in place.
 */
package cn.pribetra.app.uilts;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import cn.pribetra.app.R;
import cn.pribetra.app.container.ThemeManager;

/**
 * 沉浸式页面的顶部安全区处理:内容延伸到状态栏下方,内容根视图的顶部内边距取状态栏高度加少量余量,
 * 并在 insets 回调中按实际状态栏与刘海安全区再校正。
 */
public final class StatusBarPadding {

    /**
     * 给 Activity 的内容根视图加上顶部安全区内边距,在设置好内容布局后调用。
     */
    public static void applyTopSafeArea(Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            Window window = activity.getWindow();
            // setStatusBarColor only takes effect when the window draws the system bar
            // backgrounds.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.color_page_bg));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams attrs = window.getAttributes();
                // Short-edges mode lets the window lay out into the cutout area along the short
                // edges of the screen.
                CutoutModeCompat.setLayoutInDisplayCutoutMode(attrs,
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
                // Changes to the attributes object only reach the window once they are passed back
                // here.
                window.setAttributes(attrs);
            }
            // 取消全屏,布局延伸到状态栏下并保持稳定
            View decorView = window.getDecorView();
            int flags = decorView.getSystemUiVisibility();
            // Clearing FULLSCREEN keeps the status bar visible. LAYOUT_FULLSCREEN extends content
            // underneath it, and LAYOUT_STABLE keeps the insets from changing when system bars are
            // shown or hidden.
            flags &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(flags);
            // 状态栏图标深浅跟随日夜主题
            StatusBarUtil.setLightStatusBar(activity, !ThemeManager.isNight(activity));

            View targetView = findContentRootChild(activity);
            if (targetView == null) {
                return;
            }
            // Turning off fitsSystemWindows stops the system from adding its own inset padding,
            // which would double the offset set here.
            targetView.setFitsSystemWindows(false);
            // 在状态栏高度之外再留 4dp
            int extraTop = Math.round(activity.getResources().getDisplayMetrics().density * 4.0f);
            int statusBarHeight = StatusBarUtil.getStatusBarHeight(activity);
            // For example, a status bar of 66 px plus 11 px gives 77 px. This value applies until
            // the first insets arrive.
            int initialTop = statusBarHeight + extraTop;
            targetView.setPadding(targetView.getPaddingLeft(), initialTop,
                    targetView.getPaddingRight(), targetView.getPaddingBottom());
            targetView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    int top = insets.getSystemWindowInsetTop();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        DisplayCutout cutout = insets.getDisplayCutout();
                        if (cutout != null) {
                            top = Math.max(top, cutout.getSafeInsetTop());
                        }
                    }
                    // 不低于资源中的状态栏高度
                    int resolved = Math.max(top, statusBarHeight) + extraTop;
                    // Padding is set only when it changes, which avoids a new layout pass every
                    // time insets are dispatched.
                    if (v.getPaddingTop() != resolved) {
                        v.setPadding(v.getPaddingLeft(), resolved, v.getPaddingRight(), v.getPaddingBottom());
                    }
                    // The insets are returned unconsumed, so child views still receive them.
                    return insets;
                }
            });
            // This asks for insets to be dispatched now, so the listener runs without waiting for
            // another layout change.
            targetView.requestApplyInsets();

            Log.i("TopSafe", activity.getClass().getSimpleName()
                    + " 顶部安全区：资源真值 " + statusBarHeight + "px + 收敛 " + extraTop
                    + "px = " + initialTop + "px（insets 回调再精修）");
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    /** 取内容容器的第一个子 view;没有子 view 时返回内容容器本身。 */
    private static View findContentRootChild(Activity activity) {
        // If this runs before the layout is set, the content frame has no child, and the frame
        // itself gets the padding.
        View content = activity.findViewById(android.R.id.content);
        if (!(content instanceof ViewGroup)) {
            // A null result makes applyTopSafeArea stop after the window setup, without adding any
            // padding.
            return content;
        }
        ViewGroup contentRoot = (ViewGroup) content;
        if (contentRoot.getChildCount() == 0) {
            return contentRoot;
        }
        return contentRoot.getChildAt(0);
    }
}
