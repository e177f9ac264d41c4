/*
 * Shows the account's phone and password status with two actions: change password and close
 * account. Callers chain the setters before showing. onCreate reads those values once to fill the
 * texts and wires the three clickable views to onClick. onClick dismisses the dialog and then
 * notifies the listener.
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

/**
 * 账户安全对话框
 */
public class AccountSecurityDialog extends Dialog implements View.OnClickListener {

    public interface Listener {
        void onChangePassword();

        void onCloseAccount();
    }

    private Listener listener;
    private Boolean pwdEnabled; // null表示还未设置
    private String phone;
    private boolean hasPhone;
    private Context context;

    public AccountSecurityDialog(@NonNull Context context) {
        super(context, R.style.MyDialog);
        this.context = context;
    }

    public AccountSecurityDialog setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public AccountSecurityDialog setPwdEnabled(boolean enabled) {
        this.pwdEnabled = enabled;
        return this;
    }

    public AccountSecurityDialog setPhone(String phone) {
        this.phone = phone;
        // A null or whitespace-only phone counts as unbound; for example "  " shows the unbound
        // text.
        this.hasPhone = phone != null && phone.trim().length() > 0;
        return this;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Dismisses before notifying; with no listener the tap only closes the dialog.
        if (id == R.id.rl_accsec_pwd) {
            dismiss();
            if (listener != null) listener.onChangePassword();
        } else if (id == R.id.rl_accsec_close) {
            dismiss();
            if (listener != null) listener.onCloseAccount();
        } else if (id == R.id.tv_accsec_close_btn) {
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_account_security);
        ThemeApplier.applyToWindow(getWindow());

        TextView tvPhone = findViewById(R.id.tv_accsec_phone_value);
        TextView tvPwd = findViewById(R.id.tv_accsec_pwd_value);

        // Values are read only here, so setters must run before the dialog is first shown.
        tvPhone.setText(hasPhone ? phone : context.getString(R.string.copy_accsec_phone_unbound));
        // If setPwdEnabled was never called, the layout's own text stays.
        if (pwdEnabled != null) {
            tvPwd.setText(context.getString(pwdEnabled ? R.string.copy_accsec_pwd_on : R.string.copy_accsec_pwd_off));
        }

        findViewById(R.id.rl_accsec_pwd).setOnClickListener(this);
        findViewById(R.id.rl_accsec_close).setOnClickListener(this);
        findViewById(R.id.tv_accsec_close_btn).setOnClickListener(this);
    }
}
