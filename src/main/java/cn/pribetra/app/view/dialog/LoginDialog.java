/*
 * Runs a phone-and-SMS-code login inside a centered dialog. Tapping the code button checks the
 * number, may first open a slider check, then requests a code and starts a 60-second countdown if
 * the request succeeds. Tapping login checks agreement, number and code and shows a loading
 * dialog. On success it stores the returned user data, dismisses itself and calls the listener.
 * The timer and loading dialog are fields shared by these flows, and onStop releases both.
 */
package cn.pribetra.app.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.entity.login.LoginBean;
import cn.pribetra.app.system.activity.login.LoginActivity;
import cn.pribetra.app.system.activity.login.UserRulesWebActivity;
import cn.pribetra.app.theme.ThemeApplier;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.uilts.LoadingDialogs;
import cn.pribetra.app.uilts.LogUtils;

import network.ApiClients;
import network.BaseObserver;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

/**
 * 手机号 + 短信验证码的登入对话框。
 * 「更多登入方式」跳转 {@link LoginActivity}；登入成功后保存用户信息并回调 {@link OnLoggedListener}。
 */
public class LoginDialog extends Dialog {

    /**
     * Called after a successful login, once the dialog has already been dismissed.
     */
    public interface OnLoggedListener {
        void onLogged();
    }

    /**
     * Kept separately from the dialog and used to start activities, read strings and resources,
     * and show the loading dialog.
     */
    private final Context context;
    /**
     * Optional; when null, a successful login only toasts and dismisses.
     */
    private OnLoggedListener loggedListener;

    private EditText phoneInput;
    private EditText smsInput;
    private TextView getSmsButton;
    private TextView errorText;
    private View agreeCheckFrame;
    private View agreeCheckIcon;

    /**
     * Set only through setAgreed, which also updates the checkbox look; it starts unchecked, so
     * login is refused until the row is tapped.
     */
    private boolean agreed = false;

    /**
     * At most one countdown runs at a time: startCountDown cancels the old one, and onStop cancels
     * and clears it.
     */
    private CountDownTimer countDownTimer;
    /**
     * Set by login and dismissed when the request finishes, when starting it throws, or when the
     * dialog stops.
     */
    private Dialog loadingDialog;

    public LoginDialog(Context ctx) {
        super(ctx, R.style.choose_dialog_style);
        context = ctx;
    }

    public LoginDialog setOnLoggedListener(OnLoggedListener listener) {
        loggedListener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_login_gate);

        // Theme failures are logged and ignored so the dialog still opens.
        try {
            ThemeApplier.applyToWindow(getWindow());
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }

        Window w = getWindow();
        if (w != null) {
            w.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.gravity = Gravity.CENTER;
            // Width is 84% of the screen width, truncated: a 1080 px screen gives 907 px (907.2
            // cut down).
            lp.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.84f);
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            w.setAttributes(lp);
        }
        setCanceledOnTouchOutside(true);

        phoneInput = findViewById(R.id.ed_gate_phone);
        smsInput = findViewById(R.id.ed_gate_sms);
        getSmsButton = findViewById(R.id.tv_gate_get_sms);
        errorText = findViewById(R.id.tv_gate_error);
        agreeCheckFrame = findViewById(R.id.fl_gate_agree_check);
        agreeCheckIcon = findViewById(R.id.iv_gate_agree_check);

        // 预填上次登入保存的手机号，光标置于末尾
        String cachedPhone = AppPreferences.getInstance().getStringOrDefault("user_phone", "");
        // Only a saved value of exactly 11 characters is used; anything else leaves the field
        // empty.
        if (cachedPhone != null && cachedPhone.length() == 11 && phoneInput != null) {
            phoneInput.setText(cachedPhone);
            phoneInput.setSelection(cachedPhone.length());
        }

        // Each view is looked up and null-checked, so a layout without one of them just loses that
        // action.
        View getSmsView = findViewById(R.id.tv_gate_get_sms);
        if (getSmsView != null) {
            getSmsView.setOnClickListener(v -> checkAndSendCode());
        }
        View loginView = findViewById(R.id.tv_gate_login);
        if (loginView != null) {
            loginView.setOnClickListener(v -> login());
        }
        View agreeRow = findViewById(R.id.ll_gate_agree_row);
        if (agreeRow != null) {
            // Tapping anywhere on the row toggles agreement.
            agreeRow.setOnClickListener(v -> setAgreed(!agreed));
        }
        View termsView = findViewById(R.id.tv_gate_terms);
        if (termsView != null) {
            // Type 0 opens the terms page; any other value, such as the 1 used for privacy, opens
            // the privacy page.
            termsView.setOnClickListener(v -> openAgreement(0));
        }
        View privacyView = findViewById(R.id.tv_gate_privacy);
        if (privacyView != null) {
            privacyView.setOnClickListener(v -> openAgreement(1));
        }
        View moreView = findViewById(R.id.tv_gate_more);
        if (moreView != null) {
            // The extra flag is passed to LoginActivity, and this dialog is dismissed after the
            // launch.
            moreView.setOnClickListener(v -> {
                Intent intent = new Intent(context, LoginActivity.class);
                intent.putExtra("login_tag", true);
                context.startActivity(intent);
                dismiss();
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling here stops further ticks from writing to the button after the dialog stops.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // Also closes a loading dialog left open by a login still in flight.
        LoadingDialogs.dismiss(loadingDialog);
    }

    /**
     * Keeps the flag and checkbox look in step: checked shows the "on" background and the tick,
     * unchecked hides the tick with GONE.
     */
    private void setAgreed(boolean checked) {
        agreed = checked;
        if (agreeCheckFrame != null) {
            agreeCheckFrame.setBackgroundResource(
                    checked ? R.drawable.bg_cb_on_v2 : R.drawable.bg_cb_v2);
        }
        if (agreeCheckIcon != null) {
            agreeCheckIcon.setVisibility(checked ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Any launch failure is logged and swallowed, so the tap does nothing.
     */
    private void openAgreement(int type) {
        try {
            Intent intent = new Intent(context, UserRulesWebActivity.class);
            intent.putExtra("share_title", type == 0 ? "用户协议" : "隐私政策");
            intent.putExtra("share_url", type == 0
                    ? "https://static.example/app/doc/protocol.html"
                    : "https://static.example/app/doc/privacy.html");
            context.startActivity(intent);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    /**
     * An invalid number stops here with an inline error, and no request is sent.
     */
    private void checkAndSendCode() {
        if (!isPhoneValid()) {
            showError(R.string.copy_login_hint_phone);
            return;
        }
        // 未通过滑动校验时先校验，通过后再发送；已通过则直接发送
        if (!SliderVerifyDialog.isPassed()) {
            new SliderVerifyDialog(context)
                    .setOnPassListener(this::sendSmsCode)
                    .show();
        } else {
            sendSmsCode();
        }
    }

    /**
     * Valid means exactly 11 characters after trimming, starting with "1"; a 10-character value or
     * one starting with "2" fails. Only length and the first character are checked.
     */
    private boolean isPhoneValid() {
        String phone = phoneInput == null ? "" : phoneInput.getText().toString().trim();
        return phone.length() == 11 && phone.startsWith("1");
    }

    /**
     * Called directly or from the slider pass listener; it re-reads the number at send time.
     */
    private void sendSmsCode() {
        String phone = phoneInput.getText().toString().trim();
        try {
            ApiClients.getIpService().userSendCode(phone, "registerAndLogin")
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new BaseObserver<Data>() {
                        @Override
                        public void onNext(Data data) {
                            // Code 0 means the code was sent and starts the countdown; any other
                            // code shows the server message inline.
                            if (data.getCode() == 0) {
                                startCountDown();
                            } else {
                                showErrorText("" + data.getMsg());
                            }
                        }

                        @Override
                        public void onSubscribe(Disposable d) {
                        }
                    });
        } catch (Throwable t) {
            // Failures thrown while building the request are logged and ignored, and the user sees
            // no error.
            LogUtils.logIgnored(t);
        }
    }

    /**
     * Any running timer is cancelled first, so two countdowns never write to the button.
     */
    private void startCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Counts 60 seconds in 1-second ticks and shows whole seconds left by integer division:
        // 59,400 ms left shows "59s". The button stays disabled until onFinish.
        countDownTimer = new CountDownTimer(60_000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (getSmsButton != null) {
                    getSmsButton.setEnabled(false);
                    getSmsButton.setText((millisUntilFinished / 1000) + "s");
                }
            }

            @Override
            public void onFinish() {
                if (getSmsButton != null) {
                    getSmsButton.setEnabled(true);
                    getSmsButton.setText(R.string.copy_login_get_code);
                    getSmsButton.setTextColor(context.getResources().getColor(R.color.color_brand_deep));
                }
            }
        }.start();
    }

    /**
     * Checks run in the order agreement, phone, code; the first failure shows its message and
     * stops.
     */
    private void login() {
        if (!agreed) {
            showError(R.string.copy_java_login_activity_005);
            return;
        }
        if (!isPhoneValid()) {
            showError(R.string.copy_login_hint_phone);
            return;
        }
        String smsCode = smsInput == null ? "" : smsInput.getText().toString().trim();
        if (TextUtils.isEmpty(smsCode)) {
            showError(R.string.copy_login_hint_code);
            return;
        }
        String phone = phoneInput.getText().toString().trim();
        // Shown before the request; onFinal and the catch block both dismiss it, and onStop covers
        // a dialog that stops first.
        loadingDialog = LoadingDialogs.show(context);
        try {
            ApiClients.getIpService().userSmsLogin(phone, smsCode)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<LoginBean>() {
                        @Override
                        public void onSuccess(LoginBean loginBean) {
                            // A null body counts as failure: the error is shown and the dialog
                            // stays open.
                            if (loginBean == null) {
                                showErrorText(context.getString(R.string.copy_gate_login_fail));
                                return;
                            }
                            // Data is saved before dismiss and the listener call, so the listener
                            // can read it from preferences.
                            saveUserInfo(loginBean);
                            AppUtils.postToast(
                                    AppUtils.getStringById(R.string.copy_java_login_activity_007));
                            dismiss();
                            if (loggedListener != null) {
                                loggedListener.onLogged();
                            }
                        }

                        @Override
                        public void onFinal() {
                            LoadingDialogs.dismiss(loadingDialog);
                        }

                        @Override
                        public void onNetError(int code, String err) {
                            super.onNetError(code, err);
                            // Falls back to the generic failure text when the error message is
                            // empty.
                            showErrorText(TextUtils.isEmpty(err)
                                    ? context.getString(R.string.copy_gate_login_fail) : err);
                        }

                        @Override
                        public void onSubscribe(Disposable d) {
                        }
                    });
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
            // Closes the loading dialog opened above when building or subscribing throws.
            LoadingDialogs.dismiss(loadingDialog);
        }
    }

    /**
     * 保存登入返回的用户信息与登入凭据。
     */
    private void saveUserInfo(LoginBean loginBean) {
        // A failure partway through is logged, and keys written before it stay in place; the phone
        // saved last feeds the prefill in onCreate.
        try {
            AppPreferences.getInstance().putString("user_id", loginBean.getUserId());
            AppPreferences.getInstance().putString("user_avatar", loginBean.getAvatar());
            AppPreferences.getInstance().putString("user_nickname", loginBean.getNickname());
            AppPreferences.getInstance().putString("open_id", loginBean.getOpenId());
            AppPreferences.getInstance().putString("token", loginBean.getToken());
            AppPreferences.getInstance().putBoolean("user_bind_pwd", loginBean.isBindPwd());
            AppPreferences.getInstance().putBoolean("user_bind_wx", loginBean.isBindWx());
            AppPreferences.getInstance().putBoolean("user_bind_qq", loginBean.isBindQq());
            AppPreferences.getInstance().putInt("status", loginBean.getStatus());
            AppPreferences.getInstance().putLong("lockTime", loginBean.getLockTime());
            AppPreferences.getInstance().putString("user_phone", loginBean.getPhone());
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    private void showError(int resId) {
        showErrorText(context.getString(resId));
    }

    private void showErrorText(String msg) {
        // Without the error view nothing is shown; a null message clears the text but still makes
        // the view visible.
        if (errorText == null) return;
        errorText.setText(msg == null ? "" : msg);
        errorText.setVisibility(View.VISIBLE);
    }
}
