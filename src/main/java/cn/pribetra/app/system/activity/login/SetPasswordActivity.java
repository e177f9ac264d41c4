/*
 * Screen for choosing a new password. The user types a new password and a confirmation, and the
 * submit button sends both, with the phone number from the launching intent, to userSetPwd. A
 * response with code 0 closes the screen and toasts the server message; a nonzero code or an error
 * shows the message in tvErrorInfo. The views come from @BindView fields that
 * SetPasswordActivity_ViewBinding fills in. A TextInputHelper watches the two inputs and passes
 * its state to updateDeleteIcons.
 */
package cn.pribetra.app.system.activity.login;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.uilts.TextInputHelper;

import io.reactivex.disposables.Disposable;

import network.ApiClients;
import network.BaseObserver;
import network.RxSchedulers;

public class SetPasswordActivity extends BaseActivity {
    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.ed_confirm_password)
    EditText edConfirmPassword;
    @BindView(R.id.ed_new_password)
    EditText edNewPassword;
    @BindView(R.id.img_delete_password)
    ImageView imgDeletePassword;
    @BindView(R.id.img_delete_newpd)
    ImageView imgDeleteNewpd;
    @BindView(R.id.tv_error_info)
    TextView tvErrorInfo;
    @BindView(R.id.tv_set_password)
    TextView tvSetPassword;

    private TextInputHelper inputHelper;
    private String userPhone;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_set_password;
    }

    @Override
    protected void initUiAndListener() {
        // Without extras this becomes "". If extras exist but have no "user_phone" key,
        // Bundle.getString returns null, so userPhone can still be null when it is submitted.
        userPhone = getIntent().getExtras() == null ? "" : getIntent().getExtras().getString("user_phone");
        // 输入框获得焦点出现背景框
        View.OnFocusChangeListener onFocusChangeListener = (view, hasfocus) -> setFocusBackground(view, hasfocus);
        edNewPassword.setOnFocusChangeListener(onFocusChangeListener);
        edConfirmPassword.setOnFocusChangeListener(onFocusChangeListener);



        // The helper is given the submit button and both inputs. Each input is registered with the
        // pattern for one to twenty word characters (letters, digits or underscore) anchored at
        // the end.
        inputHelper = new TextInputHelper(tvSetPassword, false);
        inputHelper.addInput(edNewPassword, "\\w{1,20}$");
        inputHelper.addInput(edConfirmPassword, "\\w{1,20}$");
        inputHelper.start();
        // On each state change from the helper, this runs updateDeleteIcons and returns its
        // result, which is always false.
        inputHelper.setOnStateChangeListener((hasNull -> {
           return updateDeleteIcons(hasNull);
        }));

    }

    /**
     * Left empty: nothing is loaded when the screen opens, and the only network call is the one
     * made on submit.
     */
    @Override
    protected void net() {

    }

    @OnClick({R.id.img_back, R.id.img_delete_password, R.id.img_delete_newpd, R.id.tv_set_password})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                finish();
                break;
            // Mapping between icons and fields: img_delete_password clears the confirmation field,
            // and img_delete_newpd clears the new-password field.
            case R.id.img_delete_password:
                edConfirmPassword.setText("");
                break;
            case R.id.img_delete_newpd:
                edNewPassword.setText("");
                break;
            case R.id.tv_set_password:
                submitSetPassword();
                break;
        }
    }

    /**
     * Hides any earlier error on every state change. Shows both delete icons when hasNull is true
     * and hides them otherwise.
     */
    private boolean updateDeleteIcons(boolean hasNull) {
        tvErrorInfo.setVisibility(View.GONE);
        imgDeletePassword.setVisibility(hasNull ? View.VISIBLE : View.GONE);
        imgDeleteNewpd.setVisibility(hasNull ? View.VISIBLE : View.GONE);
        return false;
    }

    /**
     * Casts the focused field's parent to View and swaps its drawable: search_focus_v2 while the
     * field has focus, search_bg_v2 when focus is lost.
     */
    private static void setFocusBackground(View view, boolean hasfocus) {
        View layout = (View) view.getParent();
        // 获取焦点 显示背景
        layout.setBackgroundResource(hasfocus ? R.drawable.search_focus_v2 : R.drawable.search_bg_v2);
    }

    private void submitSetPassword() {

        // Arguments go in this order: phone, confirmation text, new-password text. This method
        // sends the two entries exactly as typed and does not compare them.
        ApiClients.getIpService().userSetPwd(userPhone,
                edConfirmPassword.getText().toString(), edNewPassword.getText().toString())
                .compose(RxSchedulers.ioToMain())
                .subscribe(new BaseObserver<Data>() {
                    @Override
                    public void onError(Throwable e) {
                        // Shows the exception message, or the exception's toString when the
                        // message is null, so the error line is never left blank.
                        super.onError(e);
                        tvErrorInfo.setVisibility(View.VISIBLE);
                        tvErrorInfo.setText(e.getMessage() != null ? e.getMessage() : e.toString());
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Does not call super. The subscription is handed to the base activity's
                        // addDisposables.
                        addDisposables(d);
                    }

                    @Override
                    public void onNext(Data data) {
                        // Code 0 counts as success: the screen finishes first, then the message is
                        // toasted if present. Any other code shows the error line, but its text is
                        // replaced only when getMsg is non-null, so earlier text can remain.
                        if (data.getCode() == 0) {
                            finish();
                            if (data.msg != null)
                                AppUtils.postToast(data.msg.toString());
                        } else {
                            tvErrorInfo.setVisibility(View.VISIBLE);
                            if (data.getMsg() != null)
                                tvErrorInfo.setText(data.getMsg().toString());
                        }
                    }
                });
    }

    @Override
    public String getActivityTitle() {
        return "设置新密码";
    }
}
