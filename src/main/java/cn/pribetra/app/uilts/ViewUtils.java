/*
 * Applies the runtime theme to a freshly inflated view through ThemeApplier and ignores null
 * views. Any Throwable from theming is logged and swallowed, so prepare never throws.
 */
package cn.pribetra.app.uilts;

import android.view.View;

import cn.pribetra.app.theme.ThemeApplier;

/**
 * Readies a page view the adapters inflate after the screen was themed: applies the runtime theme
 * to it, as the base activities do for their own content.
 */
public final class ViewUtils {
    private ViewUtils() {
    }

    public static void prepare(View view) {
        if (view == null) return;
        try {
            ThemeApplier.applyTheme(view);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    public static void prepareView(View view) {
        // Same as prepare.
        prepare(view);
    }
}
