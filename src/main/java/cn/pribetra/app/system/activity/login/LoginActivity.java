/*
 * Runs the login screen, which offers SMS-code login and password login on one layout.
 * initUiAndListener wires the field watchers, focus frames and checkboxes, restores remembered
 * credentials, and builds TextInputHelper validators for the current mode. switchLoginMode
 * rebuilds those validators and resets the fields whenever the tab changes. onViewClicked routes
 * every tap: the send-code button reaches requestSmsCode, which starts countdownTask on handler
 * once the server answers with code 0. The login button checks the agreement and the phone before
 * calling loginWithSms or loginWithPassword, and both persist the returned LoginBean through
 * saveLoginUser and close the shared loadDialog in onFinal.
 */
package cn.pribetra.app.system.activity.login;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.pribetra.app.MainActivity;
import cn.pribetra.app.R;
import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.entity.login.LoginBean;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.theme.ThemeBackgrounds;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.uilts.LoadingDialogs;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.uilts.NumberParser;
import cn.pribetra.app.uilts.TextInputHelper;
import cn.pribetra.app.uilts.UserAgreementManager;
import cn.pribetra.app.view.dialog.SliderVerifyDialog;
import cn.pribetra.app.view.dialog.UserAgreementAndPolicyDialog;

import app.invitecode.InviteManager;

import network.ApiClients;
import network.BaseObserver;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

/**
 * Views are injected by ButterKnife from the layout returned by getLayoutId. loadDialog, mContext
 * and addDisposables are inherited, because this class does not declare them.
 */
public class LoginActivity extends BaseActivity {


    @BindView(R.id.ed_user_password)
    EditText edUserPassword;
    @BindView(R.id.img_wx_login)
    ImageView imgWxLogin;
    @BindView(R.id.img_qq_login)
    ImageView imgQqLogin;
    @BindView(R.id.tv_get_sms)
    TextView tvGetSms;
    @BindView(R.id.tv_login)
    TextView tvLogin;
    @BindView(R.id.img_login_close)
    ImageView imgLoginClose;
    @BindView(R.id.ed_user_sms)
    EditText edUserSms;
    @BindView(R.id.ed_user_phone)
    EditText edUserPhone;
    @BindView(R.id.rl_sms_login)
    LinearLayout rlSmsLogin;
    @BindView(R.id.rl_password_login)
    LinearLayout rlPasswordLogin;
    /**
     * Login is refused while this box is unchecked. switchLoginMode unchecks it on every tab
     * change, so the terms must be accepted again after switching.
     */
    @BindView(R.id.cb_all)
    CheckBox agreementClick;
    @BindView(R.id.ll_login_agreement)
    TextView loginAgreement;
    @BindView(R.id.ll_login_policy)
    TextView loginPolicy;
    @BindView(R.id.tv_error_hint)
    TextView tvErrorHint;
    @BindView(R.id.img_delete_sms)
    ImageView imgDeleteSms;
    @BindView(R.id.img_delete_phone)
    ImageView imgDeletePhone;
    @BindView(R.id.img_delete_password)
    ImageView imgDeletePassword;
    @BindView(R.id.tv_forget_password)
    TextView tvForgetPassword;
    @BindView(R.id.cb_remember_password)
    CheckBox cbRememberPassword;
    @BindView(R.id.tv_seg_sms)
    TextView tvSegSms;
    @BindView(R.id.tv_seg_pwd)
    TextView tvSegPwd;
    @BindView(R.id.tv_one_key_login)
    TextView tvOneKeyLogin;
    @BindView(R.id.tv_login_hint)
    TextView tvLoginHint;
    /**
     * flAgreeCheck and ivAgreeCheck draw the agreement box's visible state, which
     * onAgreementChanged updates.
     */
    @BindView(R.id.fl_agree_check)
    View flAgreeCheck;
    @BindView(R.id.iv_agree_check)
    ImageView ivAgreeCheck;
    @BindView(R.id.ed_invite_code)
    EditText edInviteCode;

    /**
     * Only the values 1 and 2 are ever assigned. The value picks the highlighted tab, which
     * validators are built and which login request runs.
     */
    private int loginMode = 1;  // 1=SmsLogin，2=PasswordLogin
    /**
     * Read from the "login_tag" intent extra. When true, the password path closes this screen
     * without opening MainActivity; the SMS path ignores it.
     */
    private boolean fromLoginTag = false;

    private TextInputHelper smsLoginInputHelper;      // SmsLoginDisplay use（phone and sms）
    private TextInputHelper passwordLoginInputHelper; // PasswordLoginDisplay use（phone and password）
    private TextInputHelper smsButtonInputHelper;     // SMS button enable

    @Override
    public String getActivityTitle() {
        return "登录注册";
    }

    @Override
    protected void net() {

    }

    /**
     * The active tab gets the themed background and the strong text colour. An inactive tab has
     * its background removed and gets the auxiliary colour.
     */
    private void styleSegmentTab(TextView tab, boolean active) {
        if (!active) {
            tab.setBackground(null);
            tab.setTextColor(getResources().getColor(R.color.color_text_aux));
            return;
        }
        tab.setBackground(ThemeBackgrounds.createThemedBackground(tab.getContext()));
        tab.setTextColor(getResources().getColor(R.color.color_text_strong));
    }

    /**
     * Called at startup and at the end of switchLoginMode, so the tab styling always follows the
     * current loginMode.
     */
    private void updateSegmentTabs() {
        styleSegmentTab(tvSegSms, loginMode == 1);
        styleSegmentTab(tvSegPwd, loginMode == 2);
    }

    /**
     * Runs for taps and for programmatic setChecked calls, such as the row toggle or the uncheck
     * in switchLoginMode. It swaps the frame drawable and shows the tick only while the box is
     * checked.
     */
    private void onAgreementChanged(CompoundButton buttonView, boolean isChecked) {
        flAgreeCheck.setBackgroundResource(isChecked ? R.drawable.bg_cb_on_v2 : R.drawable.bg_cb_v2);
        ivAgreeCheck.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }

    /**
     * Paints the focused field's parent rather than the field, so each input must sit directly
     * inside the container that acts as its frame.
     */
    private static void setFocusHighlight(View v, boolean hasFocus) {
        ((View) v.getParent()).setBackgroundResource(hasFocus ? R.drawable.search_focus_v2 : R.drawable.search_bg_v2);
    }

    /**
     * Checking the box stores the current trimmed password; unchecking overwrites it with an empty
     * string. restoreSavedCredentials then refills the phone and password from preferences when
     * password mode is active.
     */
    private void onRememberPasswordChanged(CompoundButton buttonView, boolean isChecked) {
        AppPreferences.getInstance().putString("user_pd", isChecked ? edUserPassword.getText().toString().trim() : "");
        AppPreferences.getInstance().putBoolean("user_remember_pd", isChecked);
        restoreSavedCredentials(isChecked);
    }

    /**
     * Declining the terms closes the dialog and finishes the activity, so the user cannot stay on
     * the login screen without agreeing.
     */
    private void onAgreementDeclined(UserAgreementAndPolicyDialog dialog) {
        dialog.dismiss();
        finish();
    }

    /**
     * The order matters. The remember flag is read and applied before the checkbox listener is
     * attached, so the initial setChecked does not rewrite "user_pd" at startup.
     */
    @Override
    protected void initUiAndListener() {

        updateSegmentTabs();

        /**
         * 添加输入框变化监听
         */
        TextWatcher phTw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon is visible exactly while the field holds at least one character.
                // The SMS and password watchers below follow the same rule for their own fields.
                if (s.length() > 0) {
                    imgDeletePhone.setVisibility(View.VISIBLE);
                } else {
                    imgDeletePhone.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        edUserPhone.addTextChangedListener(phTw);

        TextWatcher smTw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    imgDeleteSms.setVisibility(View.VISIBLE);
                } else {
                    imgDeleteSms.setVisibility(View.GONE);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        edUserSms.addTextChangedListener(smTw);


        /**
         * 添加输入框变化监听
         */

        TextWatcher pdTw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    imgDeletePassword.setVisibility(View.VISIBLE);
                } else {
                    imgDeletePassword.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        edUserPassword.addTextChangedListener(pdTw);
        // Defaults to true if no value exists (first launch → checkbox is on)
        rememberPassword = AppPreferences.getInstance().getBoolean("user_remember_pd", true);
        // Only the password path reads this flag, after a successful login or a code-40000 reply.
        fromLoginTag = getIntent().getBooleanExtra("login_tag", false);
        // loginMode is still 1 here, so this call only sets the checkbox; the fields are filled
        // later when password mode is chosen.
        restoreSavedCredentials(rememberPassword);

        // At startup only the send-code and SMS-login helpers exist. The password helper is first
        // created when the password tab is selected.
        setupInputHelpers(loginMode);
        // Offers one-key login only when a phone number was cached by an earlier successful login.
        showOneKeyLoginHint();

        // Remember password checkbox listener
        cbRememberPassword.setOnCheckedChangeListener(this::onRememberPasswordChanged);

        // Focus highlight: manually apply background resource based on focus
        edUserPhone.setOnFocusChangeListener((v, hasFocus) -> LoginActivity.setFocusHighlight(v, hasFocus));

        edUserSms.setOnFocusChangeListener((v, hasFocus) -> LoginActivity.setFocusHighlight(v, hasFocus));

        edUserPassword.setOnFocusChangeListener((v, hasFocus) -> LoginActivity.setFocusHighlight(v, hasFocus));
        // 用户协议复选框（CheckBox）监听
        agreementClick.setOnCheckedChangeListener(this::onAgreementChanged);

        // 用户协议与隐私政策提示
        if (!UserAgreementManager.isAgreed()) {
            // Shown only while UserAgreementManager reports no agreement. Agreeing just dismisses
            // the dialog, and declining leaves the screen.
            UserAgreementAndPolicyDialog xieDing = new UserAgreementAndPolicyDialog(this);
            xieDing.setAgreementListener(xieDing::dismiss);
            xieDing.setDisagreementListener(() -> onAgreementDeclined(xieDing));
            xieDing.show();
        }

    }

    private boolean smsSendReady = true;             // Whether the SMS send button can be clicked

    /**
     * Created as a field, so it uses the looper of the thread that constructs the activity.
     * onDestroy removes pending callbacks and sets it to null.
     */
    private Handler handler = new Handler();
    /**
     * 倒计时间隔（毫秒）
     */
    private final int countdownInterval = 1000;

    /**
     * 倒计时总时间 60 秒
     */
    private final int countdownSeconds = 60;
    /**
     * 倒计时已经过的秒数
     */
    private int countdownElapsed = 0;

    /**
     * 记住密码
     */
    private boolean rememberPassword = true;

    /**
     * 倒计时的 Runnable对象
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // Trace: the first run has elapsed 0 and shows 60, then reposts after 1000 ms. Ticks
            // show 60, 59, … 1, and on the run with elapsed 60 the else branch restores the
            // button.
            if (countdownSeconds - countdownElapsed > 0) {
                // The label is the remaining seconds followed by a string-resource suffix. The
                // button stays disabled for the whole countdown.
                tvGetSms.setText((countdownSeconds - countdownElapsed) + getString(R.string.copy_java_login_activity_004));
                tvGetSms.setTextColor(mContext.getResources().getColor(R.color.color_text_aux));
                tvGetSms.setEnabled(false);
                countdownElapsed++;
                // 每隔 1 秒更新一次
                handler.postDelayed(this, countdownInterval);
            } else {
                // 倒计时结束，恢复按钮
                tvGetSms.setText(tvGetSms.getContext().getString(R.string.copy_java_login_activity_001));
                smsSendReady = true;
                tvGetSms.setEnabled(true);
                tvGetSms.setTextColor(mContext.getResources().getColor(R.color.color_brand_deep));
                // Resetting the counter lets the next successful code request start again from 60.
                countdownElapsed = 0;
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    /**
     * Colour listener for the send-code helper: the brand colour when the state is true, the
     * auxiliary colour otherwise.
     */
    private boolean updateSmsButtonColor(boolean state) {
        tvGetSms.setTextColor(mContext.getResources().getColor(state ? R.color.color_brand_deep : R.color.color_text_aux));
        return false;
    }

    /**
     * The parameter shadows the field. switchLoginMode calls this before it updates the field, so
     * only the argument decides which helpers are built.
     */
    private void setupInputHelpers(int loginMode) {
        if (loginMode == 1) {
            // SMS button use（enabled once the phone number is valid）
            TextInputHelper bi3 = new TextInputHelper(tvGetSms, false);
            // The send-code button depends only on the phone matching PH_REGEX, so a code can be
            // requested before anything is typed in the code field.
            bi3.bindInput(edUserPhone, PH_REGEX);
            bi3.apply();
            bi3.setColorListener(this::updateSmsButtonColor);
            smsButtonInputHelper = bi3;

            // SMS login use（phone and sms code valid click login）
            TextInputHelper bi1 = new TextInputHelper(tvLogin, false);
            // Both helpers bind edUserPhone, so one phone edit updates the send-code button and
            // the login button together.
            bi1.bindInput(edUserPhone, PH_REGEX);
            bi1.bindInput(edUserSms, SMS_REGEX);
            bi1.apply();
            smsLoginInputHelper = bi1;
        } else {
            // Password login use（phone and password provide click login）
            TextInputHelper bi2 = new TextInputHelper(tvLogin, false);
            // The password must match PASS_REGEX: 1 to 20 word characters, anchored only at the
            // end.
            bi2.bindInput(edUserPhone, PH_REGEX);
            bi2.bindInput(edUserPassword, PASS_REGEX);
            bi2.apply();
            passwordLoginInputHelper = bi2;
        }
    }

    private void showOneKeyLoginHint() {
        // Unlike PH_REGEX, this check only tests length 11 and a leading "1". For example, a
        // 10-character value, or one starting with "2", hides the link.
        String cachedPhone = AppPreferences.getInstance().getStringOrDefault("user_phone", "");
        if (cachedPhone != null && cachedPhone.length() == 11 && cachedPhone.startsWith("1")) {
            tvOneKeyLogin.setVisibility(View.VISIBLE);
            tvOneKeyLogin.setText(getString(R.string.copy_login_one_key_hint, cachedPhone));
        } else {
            tvOneKeyLogin.setVisibility(View.GONE);
        }
    }

    /**
     * Always syncs the checkbox. The phone and password fields are overwritten from preferences
     * only in password mode with remembering on, which replaces any phone typed so far.
     */
    private void restoreSavedCredentials(boolean rememberEnabled) {
        cbRememberPassword.setChecked(rememberEnabled);
        if (rememberEnabled && loginMode == 2) {
            edUserPhone.setText(AppPreferences.getInstance().getStringOrEmpty("user_phone"));
            edUserPassword.setText(AppPreferences.getInstance().getStringOrEmpty("user_pd"));
        }
    }


    @Override
    protected void onDestroy() {
        // Removing countdownTask keeps the countdown from touching views after the activity is
        // destroyed.
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacks(countdownTask);
            handler = null;
        }
    }

    /**
     * 密码只能由字母、数字或下划线组成，1~20 位，这里通过正则表达式\w就可以了。
     */
    private static final String PASS_REGEX = "\\w{1,20}$";
    /**
     * 手机号码
     */
    private static final String PH_REGEX = "^((1[0-9]))\\d{9}$";
    /**
     * 6位验证码
     */
    private static final String SMS_REGEX = "^\\d{6}$";


    /**
     * One ButterKnife handler for every tappable view, dispatched by view id.
     */
    @OnClick({R.id.tv_get_sms, R.id.cb_all, R.id.img_wx_login, R.id.img_qq_login, R.id.tv_login, R.id.ll_login_agreement,
            R.id.ll_login_policy, R.id.img_login_close, R.id.img_delete_sms, R.id.img_delete_phone, R.id.img_delete_password,
            R.id.tv_forget_password, R.id.tv_seg_sms, R.id.tv_seg_pwd, R.id.tv_one_key_login, R.id.ll_agree_row})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.img_login_close:
                finish();
                break;
            case R.id.ll_login_agreement:
                Intent openUA = new Intent();
                openUA.putExtra("share_title", "用户协议");
                openUA.putExtra("share_url", "https://app-docs.example/doc/protocol.html");
                openUA.setClass(this, UserRulesWebActivity.class);
                startActivity(openUA);
                break;
            case R.id.ll_login_policy:
                Intent pol = new Intent();
                pol.putExtra("share_title", "隐私政策");
                pol.putExtra("share_url", "https://app-docs.example/doc/privacy.html");
                pol.setClass(this, UserRulesWebActivity.class);
                startActivity(pol);
                break;
            case R.id.ll_agree_row:
                // Tapping the whole agreement row toggles the checkbox, which in turn runs
                // onAgreementChanged.
                agreementClick.setChecked(!agreementClick.isChecked());
                break;
            case R.id.tv_get_sms:
                imgDeletePhone.setVisibility(View.GONE);

                // The phone is validated locally before any slider check or network call; an
                // invalid number only shows the inline hint.
                if (edUserPhone.getText().toString().trim().matches(PH_REGEX)) {
                    // 滑块验证
                    if (!SliderVerifyDialog.isPassed()) {
                        // When the slider has not been passed, the dialog's pass callback calls
                        // requestSmsCode directly, without showing the loading dialog first.
                        new SliderVerifyDialog(this).setOnPassListener(() -> requestSmsCode()).show();
                        return;
                    }
                    // The loading dialog opened here is closed by requestSmsCode, either on its
                    // early return or in onFinal.
                    loadDialog = LoadingDialogs.showLoading(this);
                    requestSmsCode();

                } else {
                    showErrorHint(getString(R.string.copy_login_hint_phone));
                }
                break;
            case R.id.img_delete_phone:
                edUserPhone.setText("");
                break;
            case R.id.img_delete_sms:
                edUserSms.setText("");
                break;
            case R.id.img_delete_password:
                edUserPassword.setText("");
                break;
            case R.id.tv_seg_sms:
                // Re-tapping the active tab does nothing, so entered text is not cleared.
                if (loginMode != 1) switchLoginMode(1);
                break;
            case R.id.tv_seg_pwd:
                if (loginMode != 2) switchLoginMode(2);
                break;
            case R.id.tv_one_key_login:
                // Always switches to SMS mode, which clears the code field and unchecks the
                // agreement, then fills the cached phone. performClick then sends it through the
                // same regex and slider checks as a manual tap.
                switchLoginMode(1);
                edUserPhone.setText(AppPreferences.getInstance().getStringOrDefault("user_phone", ""));
                edUserSms.requestFocus();
                tvGetSms.performClick();
                break;

            case R.id.img_wx_login:
            case R.id.img_qq_login:
                loadDialog = LoadingDialogs.showLoading(this);
                break;
            case R.id.tv_forget_password:
                // Type 0 is passed to ForgetPasswordActivity as "user_modify_type".
                openForgetPassword(0);
                break;
            case R.id.tv_login:
                // If the dialog cannot be shown, the exception is caught and a toast carries the
                // message instead. The login stops either way.
                if (!agreementClick.isChecked()) {
                    try {
                        new AlertDialog.Builder(this).setTitle(getString(R.string.copy_sp_tip))
                                .setMessage(getString(R.string.copy_java_login_activity_005)).setPositiveButton(getString(R.string.copy_upgrade_ok), null).show();
                    } catch (Exception e) {
                        AppUtils.postToast(AppUtils.getStringById(R.string.copy_java_login_activity_006));
                    }
                    return;
                }
                // The phone is checked against PH_REGEX here. The code or password is only checked
                // for being non-empty; SMS_REGEX and PASS_REGEX act only through the input
                // helpers.
                if (edUserPhone.getText().toString().trim().matches(PH_REGEX)) {
                    if (loginMode == 1 && edUserSms.getText().toString().trim().isEmpty()) {
                        showErrorHint(getString(R.string.copy_login_hint_code));
                    } else if (loginMode == 2 && edUserPassword.getText().toString().trim().isEmpty()) {
                        showErrorHint(getString(R.string.copy_login_hint_pwd));
                    } else {
                        loadDialog = LoadingDialogs.showLoading(this);
                        imgDeletePassword.setVisibility(View.GONE);
                        imgDeleteSms.setVisibility(View.GONE);

                        // 登录前先暂存邀请码
                        InviteManager.savePendingInviteCode(edInviteCode != null ? edInviteCode.getText().toString() : "");
                        if (loginMode == 1) {
                            // 短信登录
                            loginWithSms();
                        } else {
                            // 密码登录
                            loginWithPassword();
                        }
                    }
                } else {
                    showErrorHint(getString(R.string.copy_login_hint_phone));
                }
                break;
        }
    }

    /**
     * 保存登录用户信息
     */
    private void saveLoginUser(LoginBean userBean) {
        // Every field of the returned bean is written to AppPreferences. The phone saved here is
        // what showOneKeyLoginHint and restoreSavedCredentials read later.
        AppPreferences.getInstance().putString("user_id", userBean.getUserId());
        AppPreferences.getInstance().putString("user_avatar", userBean.getAvatar());
        AppPreferences.getInstance().putString("user_nickname", userBean.getNickname());
        AppPreferences.getInstance().putString("open_id", userBean.getOpenId());
        AppPreferences.getInstance().putString("token", userBean.getToken());
        AppPreferences.getInstance().putBoolean("user_bind_pwd", userBean.isBindPwd());
        AppPreferences.getInstance().putBoolean("user_bind_wx", userBean.isBindWx());
        AppPreferences.getInstance().putBoolean("user_bind_qq", userBean.isBindQq());
        AppPreferences.getInstance().putInt("status", userBean.getStatus());
        AppPreferences.getInstance().putLong("lockTime", userBean.getLockTime());
        AppPreferences.getInstance().putString("user_phone", userBean.getPhone());
        InviteManager.bindPendingInvite(this);
    }

    /**
     * 短信登录
     */
    private void loginWithSms() {
        // Repeats the caller's checks. On failure it must close the loading dialog the caller
        // already opened, because no request will reach onFinal.
        if (!edUserPhone.getText().toString().trim().matches(PH_REGEX)
                || edUserSms.getText().toString().trim().isEmpty()) {
            showErrorHint(getString(R.string.copy_login_hint_phone));
            LoadingDialogs.dismissLoading(loadDialog);
            return;
        }
        // Validation trims the text, but the request sends the raw field contents.
        ApiClients.getApiService().userSmsLogin(edUserPhone.getText().toString(), edUserSms.getText().toString())
                .compose(RxSchedulers.ioToMain())  // 线程切换
                .subscribe(new DataObserver<LoginBean>() {
                    @Override
                    public void onSuccess(LoginBean userBean) {
                        LogUtils.logVerbose("Max", "userBean=" + userBean.toString());
                        //根据 userBean 保存用户信息
                        saveLoginUser(userBean);
                        AppPreferences.getInstance().putString("open_id", userBean.getOpenId());
                        AppUtils.postToast(AppUtils.getStringById(R.string.copy_java_login_activity_007));
                        // After SMS login, MainActivity is always opened, whatever fromLoginTag
                        // says.
                        Intent intent = new Intent(mContext, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onFinal() {
                        super.onFinal();
                        // The loading dialog is closed here rather than in the success or error
                        // callbacks.
                        LoadingDialogs.dismissLoading(loadDialog);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // The subscription is handed to addDisposables instead of being held in a
                        // field.
                        addDisposables(d);
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        super.onNetError(code, msg);
                        // Code -1 shows the server message inline instead of in a toast.
                        if (code == -1) {
                            tvErrorHint.setVisibility(View.VISIBLE);
                            tvErrorHint.setText("" + msg);
                        }
                        if (code == 40000) {
                            // A message of "0" stores status -1 and lockTime 0. Any other message
                            // stores status -2 and lockTime parsed from the message, or 0 if it is
                            // not a number. The app then continues to MainActivity.
                            AppPreferences.getInstance().putInt("status", msg.equals("0") ? -1 : -2);
                            AppPreferences.getInstance().putLong("lockTime", NumberParser.parseLongOrDefault(msg, 0L));
                            startActivity(new Intent(mContext, MainActivity.class));
                            finish();
                        }
                    }
                });
    }

    /**
     * 密码登录
     */
    private void loginWithPassword() {
        // On failure the password hint is shown, and the loading dialog is closed only if one
        // exists.
        if (!edUserPhone.getText().toString().trim().matches(PH_REGEX)
                || edUserPassword.getText().toString().trim().isEmpty()) {
            showErrorHint(getString(R.string.copy_login_hint_pwd));
            if (loadDialog != null) LoadingDialogs.dismissLoading(loadDialog);
            return;
        }
        ApiClients.getApiService().userPwdLogin(edUserPhone.getText().toString(), edUserPassword.getText().toString())
                .compose(RxSchedulers.ioToMain())  // 线程切换
                .subscribe(new DataObserver<LoginBean>() {
                    @Override
                    public void onSuccess(LoginBean userBean) {
                        saveLoginUser(userBean);
                        // Overwrites "user_phone" with the same value saveLoginUser just wrote.
                        AppPreferences.getInstance().putString("user_phone", userBean.getPhone());
                        // Cache the password on successful login, if remember password is checked, to pre-fill the password field next time
                        if (cbRememberPassword.isChecked())
                            AppPreferences.getInstance().putString("user_pd", edUserPassword.getText().toString().trim());
                        AppUtils.postToast(AppUtils.getStringById(R.string.copy_java_login_activity_007));
                        // When the screen was opened with "login_tag" set, it simply finishes and
                        // returns to the caller.
                        if (!fromLoginTag) {
                            Intent intent = new Intent(mContext, MainActivity.class);
                            startActivity(intent);
                        }
                        finish();
                    }

                    @Override
                    public void onFinal() {
                        super.onFinal();
                        LoadingDialogs.dismissLoading(loadDialog);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposables(d);
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        super.onNetError(code, msg);
                        if (code == -1) {
                            tvErrorHint.setVisibility(View.VISIBLE);
                            tvErrorHint.setText("" + msg);
                        }
                        // Code 40014 is shown inline the same way as code -1.
                        if (code == 40014) {
                            tvErrorHint.setVisibility(View.VISIBLE);
                            tvErrorHint.setText("" + msg);
                        }
                        // Same status and lockTime handling as SMS login, but fromLoginTag decides
                        // whether MainActivity is opened.
                        if (code == 40000) {
                            AppPreferences.getInstance().putInt("status", msg.equals("0") ? -1 : -2);
                            AppPreferences.getInstance().putLong("lockTime", NumberParser.parseLongOrDefault(msg, 0L));
                            if (!fromLoginTag) {
                                startActivity(new Intent(mContext, MainActivity.class));
                            }
                            finish();
                        }
                    }
                });
    }

    /**
     * Opens ForgetPasswordActivity with the given type as the "user_modify_type" extra.
     */
    private void openForgetPassword(int type) {
        Intent modify = new Intent(mContext, ForgetPasswordActivity.class);
        modify.putExtra("user_modify_type", type);
        startActivity(modify);
    }

    /**
     * 请求验证码
     */
    private void requestSmsCode() {

        // Uses the same pattern as PH_REGEX, written out as a literal.
        if (!edUserPhone.getText().toString().trim().matches("^((1[0-9]))\\d{9}$")) {
            showErrorHint(getString(R.string.copy_login_hint_phone));
            if (loadDialog != null) LoadingDialogs.dismissLoading(loadDialog);
            return;
        }
        // The "registerAndLogin" purpose is sent with the untrimmed phone text.
        ApiClients.getApiService().userSendCode(edUserPhone.getText().toString(), "registerAndLogin")
                .compose(RxSchedulers.ioToMain())  // 线程切换
                .subscribe(new BaseObserver<Data>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposables(d);
                    }

                    @Override
                    public void onNext(Data noDataJson) {
                        // The countdown starts only when the reply has code 0. The server's
                        // message is shown as a toast whether or not the code was sent.
                        if (noDataJson.getCode() == 0) {
                            handler.post(countdownTask);
                            tvGetSms.setEnabled(false);
                        }
                        AppUtils.postToast(noDataJson.msg);
                    }

                    @Override
                    public void onFinal() {
                        super.onFinal();
                        LoadingDialogs.dismissLoading(loadDialog);
                    }
                });
    }

    /**
     * Show error hint inline; falls back to a toast if that fails
     */
    private void showErrorHint(String msg) {
        // A null message becomes an empty string. Any error while updating the view falls back to
        // a toast.
        try {
            if (tvErrorHint != null) {
                tvErrorHint.setText(msg == null ? "" : msg);
                tvErrorHint.setVisibility(View.VISIBLE);
            }
        } catch (Throwable ignored) {
            AppUtils.postToast(msg);
        }
    }

    /**
     * 切换显示形式验证码或者密码
     *
     * @param loginMode = 1 为 SmsLoginDisplay；2 为 PasswordLoginDisplay
     */
    private void switchLoginMode(int loginMode) {
        // Unchecking fires onAgreementChanged, so the box's look resets too.
        if (agreementClick.isChecked()) agreementClick.setChecked(false);
        // Helpers for the new mode are built before the loginMode field changes.
        setupInputHelpers(loginMode);
        // 1 为 SmsLoginDisplay；2 为 PasswordLoginDisplay
        this.loginMode = loginMode;
        rlSmsLogin.setVisibility(loginMode == 1 ? View.VISIBLE : View.GONE);
        rlPasswordLogin.setVisibility(loginMode == 2 ? View.VISIBLE : View.GONE);
        tvLoginHint.setVisibility(loginMode == 1 ? View.VISIBLE : View.GONE);
        // Each switch clears the code field and hides any error hint.
        edUserSms.setText("");
        tvErrorHint.setText("");
        tvErrorHint.setVisibility(View.GONE);
        // In password mode, the remembered password is filled in. restoreSavedCredentials then
        // also refills the phone and writes the same password again.
        if (loginMode == 2) {
            if (cbRememberPassword.isChecked())
                edUserPassword.setText(AppPreferences.getInstance().getStringOrEmpty("user_pd"));
            else edUserPassword.setText("");
            restoreSavedCredentials(cbRememberPassword.isChecked());
        } else {
            // Leaving password mode always clears the password field.
            edUserPassword.setText("");
        }
        // Updating the tabs last means they read the loginMode value assigned above.
        updateSegmentTabs();
    }
}
