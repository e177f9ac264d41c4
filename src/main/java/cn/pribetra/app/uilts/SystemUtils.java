/*
 * Static helpers for the soft keyboard and screen size. addKeyboardListener watches every global
 * layout of an activity's decor view and infers keyboard visibility from how much of the window is
 * still visible. It reports only changes, using a class-wide flag. The other methods show or hide
 * the input method through the application's InputMethodManager, or test whether a touch falls
 * outside an EditText.
 */
package cn.pribetra.app.uilts;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cn.pribetra.app.app.HjApplication;

public class SystemUtils {
    public static void addKeyboardListener(Activity activity, IKeyBoardVisibleListener keyBoardVisibleListener) {

        final View decorView = activity.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                decorView.getWindowVisibleDisplayFrame(r);
                int visibleHeight = r.bottom - r.top;
                int screenHight = decorView.getHeight();
                // The hidden height is reported as the keyboard height, e.g. 2000 - 1200 = 800.
                int softKeyboardHeight = screenHight - visibleHeight;

                // 可见区域不足 80% 视为键盘已弹出
                boolean visible = ((double) visibleHeight / screenHight) < 0.8;

                // The listener fires only on a change of state, not on every layout pass.
                if (visible != keyboardShown) {
                    keyBoardVisibleListener.onSoftKeyBoardVisible(visible, softKeyboardHeight);
                }
                keyboardShown = visible;
            }
        });
    }

    /**
     * Static, so every listener registered through addKeyboardListener shares one last-known
     * state.
     */
    static boolean keyboardShown;

    public static int getScreenWidth(Activity activity) {
        // Width in pixels of the window manager's default display.
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    public static void showKeyboard(final View view) {
        view.requestFocus();
        // Posting defers the request until after requestFocus has been handled in the view's
        // message queue.
        view.post(new Runnable() {
            @Override
            public void run() {
                //获取InputMethodManager服务对象
                InputMethodManager inputMethodManager = (InputMethodManager) AppUtils.getApp().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                //弹出软件盘
                inputMethodManager.showSoftInput(view, 0);
            }
        });
    }

    public static boolean isTouchOutsideEditText(View view, MotionEvent event) {
        // Any non-EditText, including null, returns false, so callers never treat it as an outside
        // touch.
        if (view != null && view instanceof EditText) {
            int[] location = {0, 0};
            view.getLocationInWindow(location);
            int left = location[0], top = location[1], bottom = top + view.getHeight(), right = left + view.getWidth();
            // Strict comparisons put the edges outside; the bounds come from the view's location
            // in the window.
            boolean isInEt = event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom;
            return !isInEt;
        } else {
            return false;
        }
    }

    /**
     * 隐藏键盘
     */
    public static boolean hideKeyboard(IBinder token, Context context) {
        // A null token returns false without touching the input method service.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) HjApplication.getInstance()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Returns whether the input method reported hiding the keyboard.
            return im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
        return false;
    }


    public interface IKeyBoardVisibleListener {
        void onSoftKeyBoardVisible(boolean visible, int h);
    }


    /**
     * 隐藏键盘
     */
    public static void hideKeyboardFromView(View view) {
        InputMethodManager im = (InputMethodManager) HjApplication.getInstance()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the view's window token with no flags, and returns nothing.
        im.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
