/*
 * Shows a centered prompt with open and cancel buttons, plus optional replacement texts for both
 * buttons and a sub line. The texts and the open listener must be set before the first show,
 * because onCreate reads them once. Each button dismisses the dialog and then calls its listener
 * if one is set.
 */
package cn.pribetra.app.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.theme.ThemeApplier;

public class VipLockDialog extends Dialog {

    public interface onCancelListener {
        void onCancelClick();
    }
    public interface onOpenListener {
        void onOpenClick();
    }

    /**
     * A null or empty value keeps the text from the layout.
     */
    private String openText, cancelText;
    private String subText;


    private onOpenListener openListener;
    private onCancelListener cancelListener;
    private TextView openButton, cancelButton;

    public VipLockDialog(Context context) {
        super(context, R.style.choose_dialog_style);
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    public void setOpenListener(onOpenListener openListener) {
        this.openListener = openListener;
    }

    public void setOpenText(String openText) {
        this.openText = openText;
    }

    public void setSubText(String subText) {
        this.subText = subText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_vip_lock);
        ThemeApplier.applyToWindow(getWindow());
        Window win = getWindow();
        if (win != null) {
            win.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams lp = win.getAttributes();
            lp.gravity = Gravity.CENTER;
            // The width is 78% of the screen width. Example: 1080 px gives 842.4, truncated to
            // 842.
            lp.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.78f);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            win.setAttributes(lp);
        }
        // A tap outside the dialog closes it without calling either button listener.
        setCanceledOnTouchOutside(true);
        openButton = findViewById(R.id.tv_vip_lock_open);
        cancelButton = findViewById(R.id.tv_vip_lock_cancel);
        if (openText != null && !openText.isEmpty()) {
            openButton.setText(openText);
        }
        if (cancelText != null && !cancelText.isEmpty()) {
            cancelButton.setText(cancelText);
        }
        if (subText != null && !subText.isEmpty()) {
            // The sub view is looked up only when sub text was given; otherwise the layout's own
            // text stays.
            android.widget.TextView subView = findViewById(R.id.tv_vip_lock_sub);
            if (subView != null) {
                subView.setText(subText);
            }
        }
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first, and the listener runs after it.
                dismiss();
                if (openListener != null) {
                    openListener.onOpenClick();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (cancelListener != null) {
                    cancelListener.onCancelClick();
                }
            }
        });
    }
}
