/*
 * Changes an activity's status bar through window flags and the decor view's system UI flags. It
 * can make the bar transparent with content drawn beneath, set the icon colour, and read the bar's
 * height. setStatusBarMode applies the transparency and then the icon colour. The other icon
 * methods toggle one flag and keep the rest.
 */
package cn.pribetra.app.uilts;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * 状态栏：透明沉浸、图标深浅、高度。
 */
public final class StatusBarUtil {

    private StatusBarUtil() {
    }

    /** 透明状态栏，内容延伸到状态栏下 */
    public static void initStatusBar(Activity activity) {
        Window window = activity.getWindow();
        // The translucent flag would lay a system scrim over the bar, so it is cleared before the
        // bar is coloured.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // setStatusBarColor takes effect only while the window draws the system bar backgrounds.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        View decor = window.getDecorView();
        // Existing flags are kept; LAYOUT_FULLSCREEN lets content extend under the bar, and
        // LAYOUT_STABLE keeps the reported insets steady.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /** 内容根视图是否为状态栏留出空间 */
    public static void setFitsSystemWindows(Activity activity, boolean fits) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The first child of the content frame is the layout set by setContentView; if no layout
        // is set yet, nothing happens.
        View root = content == null ? null : content.getChildAt(0);
        if (root != null) {
            root.setFitsSystemWindows(fits);
        }
    }

    /** dark=true：深色图标（浅色背景用） */
    public static void setDarkStatusIcons(Activity activity, boolean dark) {
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        // OR sets and AND NOT clears only the light-status-bar bit, leaving the other system UI
        // flags unchanged.
        flags = dark ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decor.setSystemUiVisibility(flags);
    }

    /** light=true：浅色状态栏，即深色图标 */
    public static void setLightStatusBar(Activity activity, boolean light) {
        setDarkStatusIcons(activity, light);
    }

    /** 沉浸式状态栏并设置图标深浅 */
    public static void setStatusBarMode(Activity activity, boolean dark) {
        initStatusBar(activity);
        setDarkStatusIcons(activity, dark);
    }

    public static void setStatusBarStyle(Activity activity, boolean dark) {
        setStatusBarMode(activity, dark);
    }

    public static int getStatusBarHeight(Context context) {
        // The height comes from the platform's status_bar_height dimension, and is 0 if that
        // resource is not found.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }
}
