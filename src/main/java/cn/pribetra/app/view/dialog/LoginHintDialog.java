/*
 * Asks the user to sign in. The login button starts LoginActivity from the stored context and
 * closes the dialog, while cancel only closes it.
 */
package cn.pribetra.app.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.login.LoginActivity;
import cn.pribetra.app.theme.ThemeApplier;

public class LoginHintDialog extends Dialog implements View.OnClickListener {

    private Context context;
    /**
     * The title and description are looked up, but their text is left as the layout defines it.
     */
    private TextView titleView,descriptionView,cancelButton;
    private View loginButton;

    public LoginHintDialog(@NonNull Context context) {
        super(context, R.style.MyDialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_login_hint);
        ThemeApplier.applyToWindow(getWindow());

        bindViews();
        initExtra();
    }

    private void bindViews() {
        titleView = (TextView)findViewById(R.id.tv_hint_title);
        descriptionView = (TextView)findViewById(R.id.tv_hint_des);
        loginButton = findViewById(R.id.tv_hint_login);
        cancelButton = (TextView)findViewById(R.id.tv_cancel);

        // Outside taps are ignored, so the choice goes through the two buttons, though the back
        // key can still cancel the dialog.
        setCanceledOnTouchOutside(false);
        loginButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    private void initExtra() {
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.tv_hint_login) {
            // Starts LoginActivity first and then dismisses, so the login screen opens and the
            // dialog closes in the same tap.
            context.startActivity(new Intent(context, LoginActivity.class));
            dismiss();
        } else if (viewId == R.id.tv_cancel) {
            dismiss();
        }
    }
}
