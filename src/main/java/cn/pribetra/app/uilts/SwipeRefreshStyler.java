/*
 * Colours a SwipeRefreshLayout's spinner with legacy_main_theme, resolved from the application
 * context, then shows it refreshing. Callers must stop the spinner themselves.
 */
package cn.pribetra.app.uilts;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pribetra.app.R;

public class SwipeRefreshStyler {

    /** 使用主题色（legacy_main_theme）给 SwipeRefreshLayout 上色 */
    public static void setRefreshingWithMainColor(SwipeRefreshLayout layout) {
        layout.setColorSchemeColors(
                ContextCompat.getColor(
                        AppUtils.getApp(), R.color.legacy_main_theme));
        layout.setRefreshing(true);
    }
}
