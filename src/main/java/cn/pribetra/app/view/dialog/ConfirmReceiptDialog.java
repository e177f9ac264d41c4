/*
 * Two-button confirmation dialog showing a message given by the caller. onCreate inflates the
 * layout, fills in the message and routes both buttons to onClick. Cancel dismisses, while OK only
 * notifies the listener, leaving the caller to close the dialog.
 */
package cn.pribetra.app.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.pribetra.app.R;
import cn.pribetra.app.theme.ThemeApplier;

public class ConfirmReceiptDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private ConfirmReceiptDialog.onOkListener okListener;
    private TextView payHint;
    private String message;
    private TextView cancelButton;
    private TextView okButton;

    /**
     * Message is stored and shown only when onCreate runs.
     */
    public ConfirmReceiptDialog(@NonNull Context context, String message) {

        super(context, R.style.MyDialog);
        this.context = context;
        this.message = message;
    }

    /**
     * Without a listener the OK button does nothing.
     */
    public void setOkListener(ConfirmReceiptDialog.onOkListener okListener) {

        this.okListener = okListener;

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.tv_cancel:

                dismiss();

                break;
            case R.id.tv_ok:

                // OK does not dismiss; the listener has to close the dialog if needed.
                if (okListener != null) {

                    okListener.OnClickOk();

                }

                break;


            default:

                break;

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm_receipt);
        ThemeApplier.applyToWindow(getWindow());

        payHint = findViewById(R.id.tv_pay_hint);
        cancelButton = findViewById(R.id.tv_cancel);
        okButton = findViewById(R.id.tv_ok);
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        payHint.setText(message);

    }

    public interface onOkListener {

        void OnClickOk();

    }
}
