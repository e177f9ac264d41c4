/*
 * Runs a phone-number and SMS-code screen used either to reset a password or to bind a phone to
 * the account; the user_modify_type extra picks the mode. initUiAndListener sets the texts and the
 * verify scene, then attaches two TextInputHelper instances that enable the send-code text and the
 * next button once the inputs match their patterns. Sending a code may first require a slider
 * check. A successful send starts a Handler countdown that blocks resending until it ends. The
 * next button either verifies the code and moves on to SetPasswordActivity, or binds the phone and
 * stores the returned account data in preferences.
 */
package cn.pribetra.app.system.activity.login;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.entity.login.LoginBean;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.uilts.LoadingDialogs;
import cn.pribetra.app.uilts.TextInputHelper;
import cn.pribetra.app.view.dialog.SliderVerifyDialog;

import network.ApiClients;
import network.BaseObserver;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

/**
 * 忘记密码 / 手机号验证 / 解绑改绑入口
 */
public class ForgetPasswordActivity extends BaseActivity {
    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.ed_user_phone)
    EditText edUserPhone;
    @BindView(R.id.tv_get_forget_sms)
    TextView tvGetForgetSms;
    @BindView(R.id.ed_forget_sms)
    EditText edForgetSms;
    @BindView(R.id.tv_forget_next)
    TextView tvForgetNext;
    @BindView(R.id.tv_error_info)
    TextView tvErrorInfo;
    @BindView(R.id.tv_foot_note)
    TextView tvFootNote;
    @BindView(R.id.tv_bind_hint)
    LinearLayout bindHintCard;
    /**
     * 1 and 2 mean binding, 5 means a reset with the saved phone fixed in the field, and any other
     * value means a reset with a typed phone. The value is also sent with the bind request.
     */
    private int userModifyType = 0;
    private String savedPhone;
    /**
     * Sent with the send-code request: "bind" for types 1 and 2, "forget" for every other type.
     */
    private String verifyScene;
    private TextInputHelper phoneInputHelper, nextInputHelper;

    @Override
    public String getActivityTitle() {
        return "忘记密码";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_forget_password;
    }

    /**
     * Nothing loads on start; every request here starts from a click.
     */
    @Override
    protected void net() {

    }

    @Override
    protected void initUiAndListener() {
        savedPhone = AppPreferences.getInstance().getStringOrDefault("user_phone", "");
        // getInt without a default returns 0 when the key is absent, so a missing type is treated
        // as a plain reset.
        userModifyType = getIntent().getExtras() == null ? 0 : getIntent().getExtras().getInt("user_modify_type");
        if (userModifyType == 1 || userModifyType == 2) {
            tvTitle.setText(tvTitle.getContext().getString(R.string.copy_java_forget_password_activity_002));
            tvForgetNext.setText(tvForgetNext.getContext().getString(R.string.copy_java_forget_password_activity_003));
            bindHintCard.setVisibility(View.VISIBLE);
            tvFootNote.setVisibility(View.GONE);
            verifyScene = "bind";
        } else if (userModifyType == 5) {
            tvTitle.setText(tvTitle.getContext().getString(R.string.copy_java_forget_password_activity_004));
            tvForgetNext.setText(tvForgetNext.getContext().getString(R.string.copy_java_forget_password_activity_005));
            bindHintCard.setVisibility(View.GONE);
            tvFootNote.setVisibility(View.VISIBLE);
            verifyScene = "forget";
            // Type 5 fills in the saved phone and makes the field non-focusable, so the user
            // cannot type into it; the helpers still validate the filled text.
            edUserPhone.setText(savedPhone);
            edUserPhone.setFocusableInTouchMode(false);
            edUserPhone.setFocusable(false);
        } else {
            tvTitle.setText(tvTitle.getContext().getString(R.string.copy_java_forget_password_activity_006));
            tvForgetNext.setText(tvForgetNext.getContext().getString(R.string.copy_java_forget_password_activity_007));
            bindHintCard.setVisibility(View.GONE);
            tvFootNote.setVisibility(View.VISIBLE);
            verifyScene = "forget";
        }
        // Focus styling based on parent background for v2 inputs
        android.view.View.OnFocusChangeListener fl = (v, hasFocus) -> {
            // The focus style is applied to the field's parent, so each EditText must sit inside a
            // container that draws the v2 background.
            android.view.View parent = (android.view.View) v.getParent();
            parent.setBackgroundResource(hasFocus
                    ? R.drawable.search_focus_v2 : R.drawable.search_bg_v2);
        };
        edUserPhone.setOnFocusChangeListener(fl);
        edForgetSms.setOnFocusChangeListener(fl);
        // Step 1: phone number<br>
        phoneInputHelper = new TextInputHelper(tvGetForgetSms, false);
        // Accepts 11 digits starting with 1. For example, 13812345678 matches, while a 10-digit
        // number or one starting with 2 does not.
        phoneInputHelper.addEditText(edUserPhone, "^((1[0-9]))\\d{9}$");
        phoneInputHelper.setOnStateChangeListener(enabled -> {
            tvGetForgetSms.setTextColor(mContext.getResources().getColor(enabled ? R.color.color_brand_deep : R.color.color_text_aux));
            return false;
        });
        // Runs the check once at setup, so the initial state matches any prefilled text, such as
        // the saved phone in type 5.
        phoneInputHelper.check();
        // Step 2: confirm button<br>
        nextInputHelper = new TextInputHelper(tvForgetNext, false);
        // The next button needs both a valid phone and a code of exactly six digits.
        nextInputHelper.addEditText(edUserPhone, "^((1[0-9]))\\d{9}$");
        nextInputHelper.addEditText(edForgetSms, "^\\d{6}$");
        nextInputHelper.setOnStateChangeListener(enabled -> {
            setNextButtonColor(enabled);
            return false;
        });
        nextInputHelper.check();
    }

    // Set next button text color + compound drawable tint
    private void setNextButtonColor(boolean enabled) {
        // The text and the right-hand arrow share one color, so both show the disabled state
        // together.
        int colorRes = enabled ? R.color.btn_primary_text : R.color.color_text_muted;
        tvForgetNext.setTextColor(mContext.getResources().getColor(colorRes));
        android.graphics.drawable.Drawable[] drawables = tvForgetNext.getCompoundDrawables();
        // Index 2 is the right-hand compound drawable. mutate keeps the tint from spreading to
        // other views that share the same drawable.
        if (drawables[2] != null) {
            drawables[2].mutate().setColorFilter(
                    mContext.getResources().getColor(colorRes),
                    android.graphics.PorterDuff.Mode.SRC_IN);
            tvForgetNext.invalidate();
        }
    }

    @OnClick({R.id.img_back, R.id.tv_get_forget_sms, R.id.tv_forget_next})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.tv_get_forget_sms:
                //点击获取验证码
                verifyAndSendCode();
                break;
            case R.id.tv_forget_next:
                //点击下一步验证验证码
                if (userModifyType != 1 && userModifyType != 2) {
                    submitVerifyCode();
                } else if (userModifyType == 1 || userModifyType == 2) {
                    bindPhone();
                } else {
                    Bundle b = new Bundle();
                    b.putString("user_phone", edUserPhone.getText().toString());
                    startActivity(SetPasswordActivity.class, b);
                    finish();
                }
                break;
        }
    }

    private void submitVerifyCode() {
        // On code 0 the phone is handed to SetPasswordActivity and this screen closes; otherwise
        // the server message appears in the error line.
        ApiClients.getIpService().userVerifyCode(edUserPhone.getText().toString(), edForgetSms.getText().toString())
                .compose(RxSchedulers.ioToMain())
                .subscribe(new BaseObserver<Data>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposables(d);
                    }

                    @Override
                    public void onNext(Data data) {
                        if (data.getCode() == 0) {
                            Bundle b = new Bundle();
                            b.putString("user_phone", edUserPhone.getText().toString());
                            startActivity(SetPasswordActivity.class, b);
                            finish();
                        } else {
                            tvErrorInfo.setVisibility(View.VISIBLE);
                            tvErrorInfo.setText(data.getMsg().toString());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        tvErrorInfo.setVisibility(View.VISIBLE);
                        tvErrorInfo.setText(e.getMessage() != null ? e.getMessage() : e.toString());
                    }

                    @Override
                    public void onFinal() {
                        super.onFinal();
                        LoadingDialogs.dismiss(loadDialog);
                    }
                });
    }

    // Reset to true when the countdown ends
    private boolean canSendCode = true;
    private final int tickIntervalMillis = 1000;//循环间隔 1秒
    /**
     * Length of the resend lockout, in seconds.
     */
    private final int countdownSeconds = 60;//一分钟

    // Captcha countdown implementation
    private int countdownTick = 0;
    /**
     * Built when the activity is created, so the countdown runs on that thread; onDestroy removes
     * its callbacks and sets it to null.
     */
    private Handler handler = new Handler();

    private Runnable countdownTask = new Runnable() {
        public void run() {
            // Each run shows the seconds left and reschedules itself one second later. Tick 0
            // shows 60 and tick 59 shows 1; the 61st run restores the label, re-enables the text
            // and resets the tick to 0.
            if (countdownSeconds - countdownTick > 0) {
                tvGetForgetSms.setText(String.valueOf(countdownSeconds - countdownTick) + getString(R.string.copy_java_forget_password_activity_008));
                tvGetForgetSms.setTextColor(mContext.getResources().getColor(R.color.color_text_aux));
                tvGetForgetSms.setEnabled(false);
                countdownTick++;
                handler.postDelayed(this, 1000);
            } else {
                tvGetForgetSms.setText(tvGetForgetSms.getContext().getString(R.string.copy_java_forget_password_activity_001));
                canSendCode = true;
                tvGetForgetSms.setEnabled(true);
                tvGetForgetSms.setTextColor(mContext.getResources().getColor(R.color.color_brand_deep));
                countdownTick = 0;
            }
        }
    };

    /**
     * Show slider verification if not yet passed, then send the code
     */
    private void verifyAndSendCode() {
        // The slider appears only while SliderVerifyDialog reports it has not been passed. In that
        // case, the code is sent only after the pass listener fires.
        if (!SliderVerifyDialog.isPassed()) {
            new SliderVerifyDialog(ForgetPasswordActivity.this)
                    .setOnPassListener(() -> {
                        sendVerifyCode();
                    })
                    .show();
        } else {
            sendVerifyCode();
        }
    }

    /**
     * Request an SMS verification code for the phone number
     */
    private void sendVerifyCode() {
        // The loading dialog shown here is dismissed in onFinal.
        LoadingDialogs.show(loadDialog);
        ApiClients.getIpService().userSendCode(edUserPhone.getText().toString(), verifyScene)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new BaseObserver<Data>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposables(d);
                    }

                    @Override
                    public void onNext(Data data) {
                        if (data.getCode() == 0) {
                            // The countdown starts only on code 0; a refused request leaves the
                            // send text usable so the user can retry.
                            handler.post(countdownTask);
                            tvGetForgetSms.setEnabled(false);
                        } else {
                            tvErrorInfo.setVisibility(View.VISIBLE);
                            tvErrorInfo.setText(data.getMsg().toString());
                        }
                        // Any server message is also shown as a toast, whether the send succeeded
                        // or not.
                        if (data.msg != null)
                            AppUtils.postToast(data.msg.toString());
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        tvErrorInfo.setVisibility(View.VISIBLE);
                        tvErrorInfo.setText(e.getMessage() != null ? e.getMessage() : e.toString());
                    }

                    @Override
                    public void onFinal() {
                        super.onFinal();
                        LoadingDialogs.dismiss(loadDialog);
                    }
                });
    }

    /**
     * Bind phone to account
     */
    private void bindPhone() {
        // Sends the phone, the code, the stored user_id and open_id, and the modify type as a
        // string; missing preferences go out as empty strings.
        ApiClients.getIpService().userBindPhone(edUserPhone.getText().toString(), edForgetSms.getText().toString(), AppPreferences.getInstance().getStringOrDefault("user_id", ""), AppPreferences.getInstance().getStringOrDefault("open_id", ""), String.valueOf(userModifyType))
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<LoginBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposables(d);
                    }

                    @Override
                    public void onSuccess(LoginBean log) {
                        // A null body leaves the screen open and saves nothing.
                        if (log != null) {
                            AppPreferences.getInstance().putString("user_id", log.getUserId());
                            AppPreferences.getInstance().putString("user_avatar", log.getAvatar());
                            AppPreferences.getInstance().putString("user_nickname", log.getNickname());
                            // The stored phone is overwritten only when the response carries one;
                            // the other fields are written as returned.
                            if (log.getPhone() != null)
                                AppPreferences.getInstance().putString("user_phone", log.getPhone());
                            AppPreferences.getInstance().putString("open_id", log.getOpenId());
                            AppPreferences.getInstance().putString("token", log.getToken());
                            AppPreferences.getInstance().putBoolean("user_bind_pwd", log.isBindPwd());
                            AppPreferences.getInstance().putBoolean("user_bind_wx", log.isBindWx());
                            AppPreferences.getInstance().putBoolean("user_bind_qq", log.isBindQq());
                            finish();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        tvErrorInfo.setVisibility(View.VISIBLE);
                        tvErrorInfo.setText(e.getMessage() != null ? e.getMessage() : e.toString());
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        super.onNetError(code, msg);
                        // Code -1 also shows the message in the error line, while every network
                        // error shows it as a toast.
                        if (code == -1) {
                            tvErrorInfo.setVisibility(View.VISIBLE);
                            tvErrorInfo.setText(msg.toString());
                        }
                        AppUtils.postToast(msg.toString());
                    }
                });
    }

    // Remove countdown timer when destroyed
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Removing the pending countdown run keeps it from touching the views after the screen
            // is destroyed.
            handler.removeCallbacks(countdownTask);
            handler = null;
        }
    }

}
