/*
 * Lets a signed-in user change their password: three input fields are checked on the device and
 * then sent to the server. initUiAndListener reads the stored user id, sets up focus highlighting
 * and registers the fields with a TextInputHelper tied to the submit view. onViewClicked handles
 * the back, clear-field and submit taps, and requestModifyPassword sends the request and then
 * either closes the screen or shows the server's message. The tvErrorInfo label is written from
 * three places: local validation, the server reply and the input-state callback.
 */
package cn.pribetra.app.system.activity.min;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.uilts.TextInputHelper;

import network.ApiClients;
import network.BaseObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

public class ModifyPasswordActivity extends BaseActivity {
    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.tv_old_password)
    TextView tvOldPassword;
    @BindView(R.id.ed_old_password)
    EditText edOldPassword;
    @BindView(R.id.tv_new_password)
    TextView tvNewPassword;
    @BindView(R.id.ed_new_password)
    EditText edNewPassword;
    @BindView(R.id.tv_confirm_password)
    TextView tvConfirmPassword;
    @BindView(R.id.ed_confirm_password)
    EditText edConfirmPassword;
    @BindView(R.id.img_delete_old_password)
    ImageView imgDeleteOldPassword;
    @BindView(R.id.img_delete_new_password)
    ImageView imgDeleteNewPassword;
    @BindView(R.id.img_delete_password)
    ImageView imgDeletePassword;
    @BindView(R.id.tv_error_info)
    TextView tvErrorInfo;
    @BindView(R.id.tv_set_password)
    TextView tvSetPassword;
    private TextInputHelper textInputHelper;
    /**
     * Read once in initUiAndListener and sent unchanged with the request; it falls back to an
     * empty string when no id is stored.
     */
    private String userId;

    @Override
    public String getActivityTitle() {
        return "修改密码";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_modify_password;
    }

    @Override
    protected void initUiAndListener() {
        //获取user_id
        userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        // All three fields share this listener, and it restyles the field's parent view, so each
        // EditText must sit directly inside its own background container.
        View.OnFocusChangeListener listener = (v, hasFocus) -> {
            View bg = (View) v.getParent();
            //设置背景drawable
            bg.setBackgroundResource(hasFocus ? R.drawable.search_focus_v2 : R.drawable.search_bg_v2);
        };
        edOldPassword.setOnFocusChangeListener(listener);
        edNewPassword.setOnFocusChangeListener(listener);
        edConfirmPassword.setOnFocusChangeListener(listener);

        // The helper receives the submit view, so what TextInputHelper decides about the inputs is
        // reflected on tvSetPassword.
        textInputHelper = new TextInputHelper(tvSetPassword, false);
        // The pattern \w{1,20}$ means one to twenty word characters (letters, digits, underscore)
        // at the end of the text; each of the three fields uses the same pattern.
        textInputHelper.addEditText(edOldPassword, "\\w{1,20}$");
        textInputHelper.addEditText(edNewPassword, "\\w{1,20}$");
        textInputHelper.addEditText(edConfirmPassword, "\\w{1,20}$");
        // Triggers one evaluation right after registration, so the helper sees the fields' current
        // contents before any typing.
        textInputHelper.checkInputs();
        textInputHelper.setInputStateListener(this::setDeleteIconsVisible);
    }

    //设置删除图标可见性
    private boolean setDeleteIconsVisible(boolean visible) {
        // Each input-state change first hides any earlier error message, then shows or hides all
        // three clear icons together; the false result is what TextInputHelper gets back.
        tvErrorInfo.setVisibility(View.GONE);
        int visibility = visible ? View.VISIBLE : View.GONE;
        imgDeleteOldPassword.setVisibility(visibility);
        imgDeleteNewPassword.setVisibility(visibility);
        imgDeletePassword.setVisibility(visibility);
        return false;
    }

    @Override
    protected void net() {

    }

    @OnClick({R.id.img_back, R.id.img_delete_old_password, R.id.img_delete_new_password, R.id.img_delete_password, R.id.tv_set_password})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.img_delete_old_password:
                edOldPassword.setText("");
                break;
            case R.id.img_delete_new_password:
                edNewPassword.setText("");
                break;
            case R.id.img_delete_password:
                edConfirmPassword.setText("");
                break;
            case R.id.tv_set_password:
                String old = edOldPassword.getText().toString().trim();
                String news = edNewPassword.getText().toString().trim();
                String password = edConfirmPassword.getText().toString().trim();
                // Emptiness is judged on trimmed text, so a field holding only spaces counts as
                // empty: "   " trims to "" and shows the empty-password message.
                if (!old.isEmpty() && !news.isEmpty() && !password.isEmpty()) {
                    // The new password and its confirmation must match exactly after trimming,
                    // including case; only then is the request sent.
                    if (news.equals(password)) {
                        requestModifyPassword();
                    } else {
                        //密码不一致
                        tvErrorInfo.setVisibility(View.VISIBLE);
                        tvErrorInfo.setText(tvErrorInfo.getContext().getString(R.string.copy_java_modify_password_activity_002));
                    }
                } else {
                    //密码不能为空
                    tvErrorInfo.setVisibility(View.VISIBLE);
                    tvErrorInfo.setText(tvErrorInfo.getContext().getString(R.string.copy_java_modify_password_activity_001));
                }
                break;
        }
    }

    private void requestModifyPassword() {
        // Sends the user id plus the current old, new and confirmation text. The chain is composed
        // with RxSchedulers.ioToMain before subscribing, and onNext below updates views directly.
        ApiClients.getInstance().userModifyPwd(userId,edOldPassword.getText().toString(),edNewPassword.getText().toString(),edConfirmPassword.getText().toString())
                .compose(RxSchedulers.ioToMain())
                .subscribe(new BaseObserver<Data>(){
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Hands the subscription to addDisposables so it is tracked with the
                        // activity's other subscriptions.
                        addDisposables(d);

                    }
                    @Override
                    public void onNext(Data data) {
                        // A code of 0 counts as success: the server message is shown as a toast
                        // and the screen closes. Any other code keeps the screen open and shows
                        // the message in the error label.
                        if (data.getCode() == 0) {
                            AppUtils.postToast(data.getMsg().toString());
                            finish();
                        } else {
                            tvErrorInfo.setVisibility(View.VISIBLE);
                            tvErrorInfo.setText(data.getMsg().toString());
                        }

                    }

                });
    }
}
