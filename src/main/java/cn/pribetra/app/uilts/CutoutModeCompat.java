/*
 * Sets a window's display-cutout layout mode, only on API 28 and later where that field exists;
 * null params or older devices leave the window untouched.
 */
package cn.pribetra.app.uilts;

import android.os.Build;
import android.view.WindowManager;

/**
 * 刘海屏：窗口内容是否延伸到挖孔区域（API 28 起）。
 */
public final class CutoutModeCompat {

    private CutoutModeCompat() {
    }

    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams attrs, int mode) {
        if (attrs != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            attrs.layoutInDisplayCutoutMode = mode;
        }
    }
}
