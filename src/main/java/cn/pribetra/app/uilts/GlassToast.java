/*
 * Builds and shows a toast-like popup near the bottom of an Activity's window, with an optional
 * clickable action label. Every public entry point funnels into showToastInternal. That method
 * builds a horizontal LinearLayout, wraps it in a non-focusable PopupWindow, and posts the showing
 * onto the decor view's queue. A main-looper timer dismisses the popup after 2500 ms. Failures
 * anywhere in building or showing are swallowed, so callers get either a toast or nothing.
 */
package cn.pribetra.app.uilts;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.pribetra.app.R;

/**
 * Glass Toast：以 {@link PopupWindow} 形态显示在窗口底部的玻璃风格提示，
 * 可选在右侧附带一个操作文案，2.5 秒后自动消失。
 */
public final class GlassToast {

    private static int dpToPx(Activity a, int dp) {
        // Adding 0.5 before truncation rounds to the nearest pixel, e.g. 18 dp at density 2.75
        // gives 49.5 + 0.5, which truncates to 50 px.
        return (int) (dp * a.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static void showToast(Activity a, String msg) {
        showToastInternal(a, msg, null, null);
    }

    /** 与 {@link #showToast} 相同外观，右侧附加深品牌色的操作文案；点击执行 action 并收起。 */
    public static void showToastWithAction(final Activity a, final String msg, final String actionText, final Action action) {
        showToastInternal(a, msg, actionText, action);
    }

    /**
     * show, showAction and showBriefToast are aliases; showBriefToast uses the same 2500 ms
     * lifetime as showToast.
     */
    public static void show(Activity a, String msg) {
        showToast(a, msg);
    }

    public static void showAction(final Activity a, final String msg, final String actionText, final Action action) {
        showToastWithAction(a, msg, actionText, action);
    }

    public static void showBriefToast(Activity a, String msg) {
        showToastInternal(a, msg, null, null);
    }

    private static void dismissQuietly(PopupWindow pw) {
        try {
            // Called from both the action click and the timer, so the isShowing check turns the
            // second call into a no-op; exceptions, e.g. from a window already gone, are dropped.
            if (pw != null && pw.isShowing()) pw.dismiss();
        } catch (Throwable ignored) {}
    }

    public static void showToastInternal(final Activity a, final String msg,
                                         final String actionText, final Action action) {
        // Null or whitespace-only messages show nothing.
        if (a == null || msg == null || msg.trim().isEmpty()) return;
        // A popup cannot be attached to a finishing or destroyed Activity's window, so those calls
        // return early.
        if (a.isFinishing() || a.isDestroyed()) return;
        try {
            LinearLayout box = new LinearLayout(a);
            box.setOrientation(LinearLayout.HORIZONTAL);
            box.setGravity(Gravity.CENTER_VERTICAL);
            box.setBackgroundResource(R.drawable.bg_toast_glass_v2);
            int padH = dpToPx(a, 18);
            int padV = dpToPx(a, 12);
            box.setPadding(padH, padV, padH, padV);

            TextView span = new TextView(a);
            span.setText(msg);
            span.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    a.getResources().getDimension(R.dimen.ts_body));
            span.setTextColor(a.getResources().getColor(R.color.color_text_main));
            box.addView(span);

            final PopupWindow pw = new PopupWindow(
                    box,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    false);

            // 可触摸，但不获取焦点。
            pw.setTouchable(true);
            pw.setOutsideTouchable(true);
            pw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Style 0 turns off the popup's enter and exit animation.
            pw.setAnimationStyle(0);

            // The action label is added only when it has non-empty text and an action; otherwise
            // the toast holds just the message.
            final boolean hasAction = actionText != null && !actionText.isEmpty() && action != null;
            if (hasAction) {
                TextView actionSpan = new TextView(a);
                actionSpan.setText(actionText);
                actionSpan.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        a.getResources().getDimension(R.dimen.ts_body));
                actionSpan.setTextColor(a.getResources().getColor(R.color.color_brand_deep));
                actionSpan.setTypeface(null, Typeface.BOLD);
                LinearLayout.LayoutParams alp =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                alp.leftMargin = dpToPx(a, 12);
                actionSpan.setLayoutParams(alp);
                actionSpan.setPadding(dpToPx(a, 6), dpToPx(a, 4), dpToPx(a, 6), dpToPx(a, 4));
                // Dismisses before running the action, so the toast is gone even if the action
                // throws; that exception is swallowed.
                actionSpan.setOnClickListener(v -> {
                    dismissQuietly(pw);
                    try { action.run(); } catch (Throwable ignored) {}
                });
                box.addView(actionSpan);
            }

            Window w = a.getWindow();
            View root = w != null ? w.getDecorView() : null;
            // Without a window or decor view there is nothing to anchor to, so no toast is shown.
            if (root == null) return;

            final View anchor = root;
            // Showing is deferred through the decor view's queue, and the Activity state is
            // re-checked inside because it may finish in between.
            root.post(() -> {
                try {
                    if (a.isFinishing() || a.isDestroyed()) return;
                    int yOffset = dpToPx(a, 96);
                    // With BOTTOM gravity, the y offset lifts the popup 96 dp above the window's
                    // bottom edge; the 2500 ms timer is started only after a successful show.
                    pw.showAtLocation(anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, yOffset);

                    // 2.5 秒后自动消失
                    new Handler(Looper.getMainLooper()).postDelayed(() -> dismissQuietly(pw), 2500);
                } catch (Throwable ignored) {}
            });

        } catch (Throwable ignored) {}
    }

    /**
     * Callback run on the click of the action label, after the toast has been dismissed.
     */
    public interface Action {
        void run();
    }
}
