/*
 * Builds a progress dialog in code, a vertical box with a spinner and a white caption on a
 * rounded, translucent black panel. create only builds the dialog, while show builds and displays
 * it. The show(Dialog) and dismiss overloads hold the guards against lifecycle errors. The
 * remaining methods are aliases that route to these.
 */
package cn.pribetra.app.uilts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.pribetra.app.R;

/**
 * 加载中弹窗：转圈加一行文字，不可点外部取消。
 */
public final class LoadingDialogs {

    private LoadingDialogs() {
    }

    /** 建好但不显示 */
    public static Dialog create(Context context) {
        // The caption defaults to the loading_dialog_text string resource.
        return create(context, context.getString(R.string.loading_dialog_text));
    }

    public static Dialog create(Context context, String message) {
        Dialog dialog = new Dialog(context);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        float density = context.getResources().getDisplayMetrics().density;
        // Sizes are given in dp and converted to pixels: at density 3 the padding is 60 px, the
        // caption's top gap 30 px and the corner radius 24 px.
        int pad = Math.round(20 * density);
        box.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        // The colour is black with alpha 0xCC, about 80 percent opaque.
        bg.setColor(0xCC000000);
        bg.setCornerRadius(8 * density);
        box.setBackground(bg);
        box.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        text.setPadding(0, pad / 2, 0, 0);
        box.addView(text);
        dialog.setContentView(box);
        // Neither the back key nor an outside tap closes it, so the caller must dismiss it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null) {
            // Clearing the window background leaves only the rounded panel visible, without the
            // default dialog frame.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        return dialog;
    }

    /** 建好并显示 */
    public static Dialog show(Context context) {
        Dialog dialog = create(context);
        show(dialog);
        return dialog;
    }

    public static Dialog show(Context context, String message) {
        Dialog dialog = create(context, message);
        show(dialog);
        return dialog;
    }

    public static Dialog showLoading(Context context) {
        return show(context);
    }

    public static Dialog showLoadingDialog(Context context) {
        return show(context);
    }

    /** 所在页面已结束时不显示 */
    public static void show(Dialog dialog) {
        // Calling show on a dialog that is already visible does nothing.
        if (dialog == null || dialog.isShowing()) return;
        Context c = dialog.getContext();
        // Unwraps the context chain, such as a ContextThemeWrapper around an Activity, down to the
        // Activity if there is one.
        while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) {
            c = ((android.content.ContextWrapper) c).getBaseContext();
        }
        // Showing a dialog for a finishing Activity can fail because its window is being torn
        // down, so the dialog is not shown.
        if (c instanceof Activity && ((Activity) c).isFinishing()) return;
        dialog.show();
    }

    public static void dismiss(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Throwable ignored) {
                LogUtils.logIgnored(ignored);
            }
        }
    }

    public static void dismissLoading(Dialog dialog) {
        dismiss(dialog);
    }

    public static void dismissLoadingDialog(Dialog dialog) {
        dismiss(dialog);
    }
}
