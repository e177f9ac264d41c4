/*
 * Hint dialog with a message, two buttons with optional custom labels, and an optional checkbox.
 * setOption may run before or after onCreate: it stores the text and state, and updateOptionView
 * applies them once the checkbox exists. Cancel calls the left listener or, without one,
 * dismisses; OK only calls its listener and never dismisses.
 */
package cn.pribetra.app.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.pribetra.app.R;
import cn.pribetra.app.theme.ThemeApplier;

public class LeranHintDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private LeranHintDialog.onOkListener okListener;
    private LeranHintDialog.onLeftListener leftListener;
    private TextView hintView;
    private String hintMessage;
    private TextView cancelButton;
    private TextView okButton;
    private CheckBox optionCheckBox;
    private String optionText;
    private boolean optionVisible = false;
    private boolean optionChecked = true;
    private String okLabel;
    private String cancelLabel;

    /**
     * Hides the checkbox when no option text was given; text and checked state are applied only
     * when it is visible.
     */
    private void updateOptionView() {
        if (optionCheckBox == null) return;
        optionCheckBox.setVisibility(optionVisible ? View.VISIBLE : View.GONE);
        if (optionVisible) {
            optionCheckBox.setText(optionText);
            optionCheckBox.setChecked(optionChecked);
        }
        Log.i("yhzj", "hintOption visible=" + optionVisible + " text=[" + optionText + "] cb=" + optionCheckBox.hashCode() + " vis=" + optionCheckBox.getVisibility());
    }

    public boolean isOptionChecked() {
        // Before onCreate there is no checkbox, so this returns true even if setOption passed
        // false; afterwards it reports the box's live state.
        return optionCheckBox == null ? true : optionCheckBox.isChecked();
    }

    /**
     * A null or empty message or label keeps the layout's own text.
     */
    public LeranHintDialog(@NonNull Context context, String hintMessage, String okLabel, String cancelLabel) {

        super(context, R.style.MyDialog);
        this.context = context;
        this.hintMessage = hintMessage;
        this.okLabel = okLabel;
        this.cancelLabel = cancelLabel;
    }

    public void setLeftListener(LeranHintDialog.onLeftListener leftListener) {

        this.leftListener = leftListener;
    }

    public void setOkListener(LeranHintDialog.onOkListener okListener) {

        this.okListener = okListener;
    }

    public void setOption(String text, boolean checked) {
        this.optionText = text;
        this.optionChecked = checked;
        // Null or empty text hides the option; for example setOption("", true) leaves the checkbox
        // gone.
        this.optionVisible = !TextUtils.isEmpty(text);
        // Before onCreate the values wait in fields until onCreate applies them.
        if (optionCheckBox != null) updateOptionView();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.tv_cancel:
                // A left listener replaces the default dismiss, so it decides whether the dialog
                // closes.
                if(leftListener!=null){
                    leftListener.OnLeftClick();
                }else dismiss();

                break;
            case R.id.tv_ok:

                // OK never dismisses here; the listener must close the dialog if needed.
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
        setContentView(R.layout.dialog_learn_hint);
        ThemeApplier.applyToWindow(getWindow());

        cancelButton = findViewById(R.id.tv_cancel);
        hintView = findViewById(R.id.tv_pay_hint);
        okButton = findViewById(R.id.tv_ok);
        optionCheckBox = findViewById(R.id.cb_learn_option);
        // Applies any option set before the dialog was created.
        updateOptionView();
        if (!TextUtils.isEmpty(hintMessage)) hintView.setText(hintMessage);
        if (!TextUtils.isEmpty(okLabel)) okButton.setText(okLabel);
        if (!TextUtils.isEmpty(cancelLabel)) cancelButton.setText(cancelLabel);
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);

    }

    public interface onOkListener {

        void OnClickOk();

    }

    public interface onLeftListener {

        void OnLeftClick();

    }
}
