/*
 * Drives the account appeal screen. On load it fetches the appeal status and shows state, reason,
 * instructions and SMS quota, and it lets the user request an SMS code and submit it. Each of the
 * three requests shows the shared loading dialog and registers its subscription with the base
 * activity. Each hides the dialog in onFinal and, on a response, either renders the status or
 * reloads it through loadStatus(). The noBoundPhone flag is shared state: once the status or the
 * SMS response reports no bound phone, it stays true, and sending is disabled and blocked in the
 * click handler.
 */
package cn.pribetra.app.system.activity.min;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.appeal.AppealStatusBean;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.uilts.LoadingDialogs;

import network.ApiClients;
import network.BaseObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import app.ui.widget.LoadingDialog;

/**
 * 账号申诉：展示申诉状态与原因，发送短信验证码并提交申诉码。
 */
public class AppealActivity extends BaseActivity {

    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.tv_appeal_state)
    TextView tvState;
    @BindView(R.id.tv_appeal_reason)
    TextView tvReason;
    @BindView(R.id.tv_appeal_howto)
    TextView tvHowto;
    @BindView(R.id.tv_appeal_sms_left)
    TextView tvSmsLeft;
    @BindView(R.id.ed_appeal_code)
    EditText edCode;
    @BindView(R.id.tv_appeal_send_sms)
    TextView tvSendSms;
    @BindView(R.id.tv_appeal_submit)
    TextView tvSubmit;

    /**
     * One dialog instance, created in initUiAndListener, shared by all three requests.
     */
    private LoadingDialog loadingDialog;
    private boolean noBoundPhone = false; // 无绑定手机

    @Override
    protected int getLayoutId() {
        return R.layout.activity_appeal;
    }

    @Override
    protected void initUiAndListener() {
        loadingDialog = new LoadingDialog(mContext);
    }

    @Override
    protected void net() {
        loadStatus();
    }

    @Override
    public String getActivityTitle() {
        return getString(R.string.copy_appeal_title);
    }

    /**
     * Fetches and renders the status. sendSms and submitVerify call this again after a response,
     * so the screen reflects the server's updated state and quota.
     */
    private void loadStatus() {
        LoadingDialogs.show(loadingDialog);
        ApiClients.api().appealStatus().compose(RxSchedulers.ioToMain()).subscribe(new BaseObserver<AppealStatusBean>(){
            @Override
            public void onNext(AppealStatusBean bean) {
                showStatus(bean);
            }

            @Override
            public void onFinal() {
                super.onFinal();
                LoadingDialogs.dismiss(loadingDialog);
            }

            @Override
            public void onSubscribe(Disposable d) {
                // Registers the subscription with the base activity's collection rather than
                // holding it here.
                addDisposables(d);
            }
        });
    }

    private void showStatus(AppealStatusBean bean) {
        // A null bean leaves the previously shown text unchanged.
        if (bean == null) return;
        // Code 3 sets the no-phone flag. The flag is only ever set to true, here and in sendSms,
        // and never cleared.
        if (bean.code == 3) noBoundPhone = true;
        // Boolean.TRUE.equals treats a null field as false and avoids an unboxing
        // NullPointerException.
        boolean released = Boolean.TRUE.equals(bean.released);
        boolean degraded = Boolean.TRUE.equals(bean.degraded);
        // released takes priority over degraded: if both are true, the released text is shown, and
        // if neither is, the normal text is shown.
        String state = getString(released ? R.string.copy_appeal_state_released
                : degraded ? R.string.copy_appeal_state_limited : R.string.copy_appeal_state_normal);
        tvState.setText(getString(R.string.copy_appeal_state_fmt, state));
        // A blank or missing reason falls back to the stock text. A blank howto leaves the
        // layout's existing text in place.
        tvReason.setText(isBlank(bean.reason) ? getString(R.string.copy_appeal_reason_fallback) : bean.reason);
        if (!isBlank(bean.howto)) tvHowto.setText(bean.howto);
        // 已绑手机脱敏 + 今日剩余短信；无绑定手机时不可发送短信
        String mask = isBlank(bean.maskedPhone) ? getString(R.string.copy_appeal_mask_unknown) : bean.maskedPhone;
        // A null quota gives an empty string, which also drops the separator. For example, mask M
        // with quota text L shows "M · L", while mask M with no quota shows just "M".
        String left = bean.smsLeftToday == null ? "" : getString(R.string.copy_appeal_sms_left_fmt, bean.smsLeftToday);
        tvSmsLeft.setText(noBoundPhone ? getString(R.string.copy_appeal_no_phone)
                : (mask + (isBlank(left) ? "" : " · " + left)));
        // Disabling the button and setting alpha to 0.4 greys it out. onViewClicked still checks
        // the same flag.
        tvSendSms.setEnabled(!noBoundPhone);
        tvSendSms.setAlpha(noBoundPhone ? 0.4f : 1f);
    }

    private void sendSms() {
        LoadingDialogs.show(loadingDialog);
        ApiClients.api().appealSms().compose(RxSchedulers.ioToMain()).subscribe(new BaseObserver<AppealStatusBean>(){
            @Override
            public void onNext(AppealStatusBean bean) {
                // A flag set here survives the following reload, because showStatus never resets
                // it to false.
                if (bean.isNoBoundPhone()) noBoundPhone = true;
                if (!isBlank(bean.msg)) AppUtils.postToast(bean.msg);
                loadStatus();
            }

            @Override
            public void onFinal() {
                super.onFinal();
                LoadingDialogs.dismiss(loadingDialog);
            }

            @Override
            public void onSubscribe(Disposable d) {
                addDisposables(d);
            }
        });
    }

    private void submitVerify() {
        // Trimming makes whitespace-only input count as blank, so it is rejected before any
        // request is made.
        String code = edCode.getText().toString().trim();
        if (isBlank(code)) {
            AppUtils.postToast(getString(R.string.copy_appeal_code_hint));
            return;
        }
        LoadingDialogs.show(loadingDialog);
        ApiClients.api().appealVerify(code).compose(RxSchedulers.ioToMain()).subscribe(new BaseObserver<AppealStatusBean>(){
            @Override
            public void onNext(AppealStatusBean bean) {
                if (!isBlank(bean.msg)) AppUtils.postToast(bean.msg);
                // The input is cleared only when isOk reports success, so a rejected code stays
                // editable. The status reloads either way.
                if (bean.isOk()) edCode.setText("");
                loadStatus();
            }

            @Override
            public void onFinal() {
                super.onFinal();
                LoadingDialogs.dismiss(loadingDialog);
            }

            @Override
            public void onSubscribe(Disposable d) {
                addDisposables(d);
            }
        });
    }

    /**
     * Null-safe check: null, empty and whitespace-only strings all count as blank.
     */
    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    @OnClick({R.id.img_back, R.id.tv_appeal_send_sms, R.id.tv_appeal_submit})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.tv_appeal_send_sms:
                // Second guard besides the disabled button: it shows the no-phone text instead of
                // sending a request.
                if (noBoundPhone) {
                    AppUtils.postToast(getString(R.string.copy_appeal_no_phone));
                    break;
                }
                sendSms();
                break;
            case R.id.tv_appeal_submit:
                submitVerify();
                break;
            default:
                break;
        }
    }
}
