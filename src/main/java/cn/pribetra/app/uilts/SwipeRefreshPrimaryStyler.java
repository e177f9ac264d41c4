/*
 * Colours a SwipeRefreshLayout's spinner with colorPrimary, resolved from the application context,
 * and immediately shows it refreshing. Callers must stop the spinner themselves.
 */
package cn.pribetra.app.uilts;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pribetra.app.R;

public class SwipeRefreshPrimaryStyler {

    /** 使用 colorPrimary 给 SwipeRefreshLayout 上色 */
    public static void setRefreshingWithPrimaryColor(SwipeRefreshLayout layout) {
        layout.setColorSchemeColors(
                ContextCompat.getColor(
                        AppUtils.getApp(), R.color.colorPrimary));
        layout.setRefreshing(true);
    }
}
