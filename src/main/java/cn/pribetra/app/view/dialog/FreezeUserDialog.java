/*
 * Shows a blocking notice that the signed-in account is frozen, with two ways out. onCreate
 * inflates the layout, then init wires the views and initData fills the text and builds the
 * contact dialog, so clicks rely on onCreate having run. The login button opens that contact
 * dialog. The cancel button wipes the stored session, sends a logout request and replaces the host
 * activity with the login screen.
 */
package cn.pribetra.app.view.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.pribetra.app.MainActivity;
import cn.pribetra.app.R;
import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.system.activity.login.LoginActivity;
import cn.pribetra.app.theme.ThemeApplier;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.DurationFormatter;
import cn.pribetra.app.uilts.LocalAvatarFile;

import network.ApiClients;
import network.BaseObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import app.layer.PageBreadcrumb;
import app.layer.PendingPage;

public class FreezeUserDialog extends Dialog implements View.OnClickListener {

    private FrozenAccountDialog tsDialog;
    private MainActivity activity;
    /**
     * Freeze duration; 0 selects the message without a time, otherwise time / 1000 is passed to
     * DurationFormatter.
     */
    private long time;

    public FreezeUserDialog(@NonNull MainActivity context, long time) {
        super(context, R.style.MyDialog);
        activity = context;
        this.time = time;
    }

    private TextView tvTitle;
    private TextView tvDesc;
    private TextView tvTime;
    private TextView tvLogin;
    private TextView tvCancel;

    private void init() {
        tvTitle = findViewById(R.id.tv_hint_title);
        tvDesc = findViewById(R.id.tv_hint_des);
        tvTime = findViewById(R.id.tv_hint_time);
        tvLogin = findViewById(R.id.tv_hint_login);
        tvCancel = findViewById(R.id.tv_cancel);
        // Neither a touch outside nor the back key closes this dialog, so the user must pick one
        // of its buttons.
        setCanceledOnTouchOutside(false);
        tvLogin.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        setCancelable(false);
        setCancelable(false);
    }

    private void initData() {
        // A zero time shows the first message and hides the time row; any other value shows the
        // second message with the formatted duration and also reveals the cancel button.
        if (time == 0) {
            tvDesc.setText(tvDesc.getContext().getString(R.string.copy_java_freeze_user_dialog_001));
            tvTime.setVisibility(View.GONE);
        } else {
            tvDesc.setText(tvDesc.getContext().getString(R.string.copy_java_freeze_user_dialog_002));
            tvTime.setVisibility(View.VISIBLE);
            tvTime.setText(DurationFormatter.formatDuration(time / 1000));
            tvCancel.setVisibility(View.VISIBLE);
        }

        // Built from the stored service contact values each time onCreate runs; the login button
        // only shows it.
        tsDialog = new FrozenAccountDialog(activity, "请联系客服",
                AppPreferences.getInstance().getStringOrEmpty("app_service_phone"),
                AppPreferences.getInstance().getStringOrEmpty("app_service_wx"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_hint_login:
                tsDialog.show();
                break;

            // Logs out: dismiss, clear stored credentials and navigation state, start
            // LoginActivity, then finish the host so it leaves the back stack.
            case R.id.tv_cancel:
                this.dismiss();
                clearCache();
                Intent intent1 = new Intent(activity, LoginActivity.class);
                activity.startActivity(intent1);
                activity.finish();
                break;
        }
    }

    private void clearCache() {
        // The id is read before it is blanked below so the logout request can still send it.
        String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        AppPreferences.getInstance().putString("user_id", "");
        AppPreferences.getInstance().putString("user_course", "");
        AppPreferences.getInstance().putString("user_choose_course", "");
        AppPreferences.getInstance().putString("user_avatar", "");
        LocalAvatarFile.clearLocalAvatar(activity);
        AppPreferences.getInstance().putString("user_nickname", "");
        AppPreferences.getInstance().putString("open_id", "");
        AppPreferences.getInstance().putString("token", "");
        AppPreferences.getInstance().putBoolean("user_bind_pwd", false);
        AppPreferences.getInstance().putBoolean("user_bind_wx", false);
        AppPreferences.getInstance().putBoolean("user_bind_qq", false);
        PendingPage.clearPending();
        PageBreadcrumb.clear();
        // The logout response is not used; local state is already cleared before the request goes
        // out.
        ApiClients.getIpService().userExitLogin(userId
        ).compose(RxSchedulers.ioToMain()).subscribe(new BaseObserver<Data>() {
            @Override
            public void onSubscribe(final Disposable d) {

            }

            @Override
            public void onNext(final Data data) {
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before init looks up views, and init must run before
        // initData writes to them.
        setContentView(R.layout.dialog_freeze_user);
        ThemeApplier.applyToWindow(getWindow());
        init();
        initData();
    }
}
