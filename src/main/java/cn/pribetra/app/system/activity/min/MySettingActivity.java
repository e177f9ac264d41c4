/*
 * Builds the settings screen and reacts to taps on its rows, turning each tap into a dialog, a new
 * activity, a stored preference or a server call. initUiAndListener fills every status label from
 * stored preferences and creates the two confirmation dialogs, and onViewClicked sends each row id
 * to a helper. The fields userId, loginState and hasBindPwd hold the login snapshot that the exit
 * button and the account-security dialog read. onStart reloads those fields each time the page
 * becomes visible. exitLogin and logOff clear the same fields once the server answers with code 0.
 */
package cn.pribetra.app.system.activity.min;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.pribetra.app.R;
import cn.pribetra.app.app.HjApplication;
import cn.pribetra.app.container.RuntimePackaging;
import cn.pribetra.app.container.ThemeManager;
import cn.pribetra.app.container.TierManager;
import cn.pribetra.app.entity.CheckVersion;
import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.layer.LayerNavigator;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.system.activity.base.FeedbackActivity;
import cn.pribetra.app.system.activity.info.MemberSettingActivity;
import cn.pribetra.app.system.activity.login.LoginActivity;
import cn.pribetra.app.system.activity.login.UserRulesWebActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.uilts.FileSizeFormatter;
import cn.pribetra.app.uilts.LocalAvatarFile;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.uilts.MarketUtils;
import cn.pribetra.app.uilts.NotifySettings;
import cn.pribetra.app.uilts.SysCorrectSettings;
import cn.pribetra.app.uilts.UserAgreementManager;
import cn.pribetra.app.view.UpdateVersionDialog;
import cn.pribetra.app.view.dialog.AccountSecurityDialog;
import cn.pribetra.app.view.dialog.FrozenAccountDialog;
import cn.pribetra.app.view.dialog.LeranHintDialog;
import cn.pribetra.app.view.dialog.PracticeSettingDialog;
import cn.pribetra.app.view.dialog.SettingLogOffDialog;
import cn.pribetra.app.view.dialog.UserAgreementAndPolicyDialog;

import network.ApiClients;
import network.BaseObserver;
import network.DataObserver;
import network.RxSchedulers;

import app.layer.PendingPage;
import app.listen.ListenVoicePack;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * 设置页：主题、护眼、字号、通知、缓存、版本、账号安全、隐私与退出登录等入口。
 */
public class MySettingActivity extends BaseActivity {
    @BindView(R.id.tv_version_info)
    TextView tvVersionInfo;

    private String userId;
    /**
     * Holds 1 when no user id is stored and 2 when one is. The tv_exit_login tap uses it to choose
     * between opening LoginActivity and showing logoutDialog.
     */
    private int loginState = 1;

    @BindView(R.id.tv_exit_login)
    TextView tvExitLogin;
    /**
     * Created once in initUiAndListener. Only its left-button listener calls exitLogin; the OK
     * button just dismisses it.
     */
    private LeranHintDialog logoutDialog;
    /**
     * Created once in initUiAndListener and shown from the account-security dialog's close-account
     * action when a user id is stored. Its OK button runs logOff before dismissing.
     */
    private SettingLogOffDialog logOffDialog;
    @BindView(R.id.tv_cache_size)
    TextView tvCacheSize;

    // 由 onStart 刷新，传给账号安全弹窗。
    private boolean hasBindPwd;

    @Override
    public String getActivityTitle() {
        return "设置";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_my_setting;
    }

    @Override
    protected void initUiAndListener() {

        // A missing user_id defaults to the empty string, which the check below treats the same as
        // logged out.
        userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        refreshThemeState();   // 设置页「主题」格子当前模式
        refreshEyeCareState(); // 设置页「护眼模式」格子当前状态
        initSysCorrectSwitch(); // 设置页「持续系统矫正」开关
        initMarketingSwitch(); // 设置页「营销通知」开关
        initWifiOnlySwitch(); // 设置页「仅 WiFi 下载」开关
        // For example, user_id "10086" gives loginState 2 and the logged-in label; an empty string
        // gives 1 and the login label. onStart repeats this exact decision.
        if (userId != null && !userId.equals("")) {
            loginState = 2;
            tvExitLogin.setText(tvExitLogin.getContext().getString(
                    R.string.copy_java_my_setting_activity_001));
        } else {
            loginState = 1;
            tvExitLogin.setText(tvExitLogin.getContext().getString(
                    R.string.copy_java_my_setting_activity_002));
        }
        // The dialog is built once per activity and reused on every exit-login tap, so its
        // listeners are set only here.
        logoutDialog = new LeranHintDialog(mContext, getString(R.string.copy_setting_logout_confirm),
                getString(R.string.jtb_mysettingactivity_06), getString(R.string.copy_setting_dialog_ok));

        // The OK button only closes the dialog and leaves the session untouched.
        logoutDialog.setOkListener(new LeranHintDialog.onOkListener() {
            @Override
            public void OnClickOk() {
                logoutDialog.dismiss();

            }
        });
        // The left button is the one that logs out. exitLogin starts the request asynchronously,
        // so the dialog closes before the server replies.
        logoutDialog.setLeftListener(new LeranHintDialog.onLeftListener() {
            @Override
            public void OnLeftClick() {
                exitLogin();
                logoutDialog.dismiss();
            }
        });
        // Listeners are attached here; the dialog is only shown later, from showAccountSecurity.
        logOffDialog = new SettingLogOffDialog(mContext);
        logOffDialog.setOnOkListener(new SettingLogOffDialog.onOkListener() {
            @Override
            public void OnClickOk() {
                logOff();
                logOffDialog.dismiss();
            }
        });

        logOffDialog.setOnLeftListener(new SettingLogOffDialog.onLeftListener() {
            @Override
            public void OnLeftClick() {
                logOffDialog.dismiss();
            }
        });

        // getCacheSize returns an empty string when measuring fails, so the label may show blank
        // rather than an error.
        tvCacheSize.setText(getCacheSize());

        // 设置页「字体等级」格子当前等级名
        try {
            // The font-tier row is looked up by hand instead of bound. A missing view or an
            // exception here leaves the XML default and does not stop the rest of the setup.
            TextView tvTier = (TextView) findViewById(R.id.tv_font_tier);
            if (tvTier != null) {
                tvTier.setText(TierManager.getTierName(TierManager.getTier(mContext)));
            }
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }

        // 版本号
        if (tvVersionInfo != null) {
            try {
                // refreshPrivacyState runs only inside this branch, so the privacy row is
                // refreshed at startup only when tvVersionInfo is bound. A failure there is logged
                // with the same version-info message.
                tvVersionInfo.setText("v3.0.1");
                // 隐私摘要格子：显示当前「已同意 / 未同意」与可用的撤回动作
                refreshPrivacyState();
            } catch (Exception e) {
                Log.e("carehub", "版本信息设置异常", e);
            }
        }

    }

    @Override
    protected void net() {

    }

    @OnClick({R.id.img_back, R.id.tv_exit_login, R.id.tv_about_us,
            R.id.rl_version_info, R.id.rl_member_setting, R.id.li_practice_setting, R.id.li_sys_correct, R.id.li_notify_marketing,
            R.id.rl_font_tier, R.id.rl_eye_care, R.id.rl_pc_web, R.id.rl_theme, R.id.li_acc_sec,
            R.id.li_system_repair, R.id.rl_privacy_entry, R.id.rl_online_service, R.id.ll_priv_withdraw, R.id.li_appeal,
            R.id.li_wifi_only, R.id.rl_popup_manage, R.id.rl_help_center, R.id.rl_clear_cache})
    public void onViewClicked(View view) {
        // Each row id runs its own action. Ids listed in @OnClick but handled by no case fall
        // through to default and do nothing.
        Intent intent;
        switch (view.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.rl_popup_manage:
                // 系统通知弹窗管理入口
                showPopupManageDialog();
                break;
            case R.id.rl_privacy_entry:
                // 隐私设置入口，进入 PrivacySettingsActivity
                intent = new Intent(mContext, PrivacySettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_theme:
                // 选择夜间/日间主题（复用现有 ThemeManager）
                showThemeDialog();
                break;
            case R.id.li_sys_correct:
                // 系统诊断：查看当前 App 版本 / 网络 / 空间 与矫正次数
                showDiagnosticInfo();
                break;
            case R.id.li_appeal: // 申诉入口
                intent = new Intent(mContext, AppealActivity.class);
                startActivity(intent);
                break;
            case R.id.li_notify_marketing:
                // 营销通知开关
                toggleMarketing();
                break;
            case R.id.li_practice_setting:
                // 练习设置弹窗；失败只记录，不影响其它区域
                try {
                    PracticeSettingDialog dlg = new PracticeSettingDialog(mContext, null);
                    dlg.show();
                } catch (Exception e) {
                    LogUtils.logIgnored(e);
                }
                break;
            case R.id.li_system_repair:
                FeedbackActivity.start(mContext, null);
                break;
            case R.id.li_wifi_only:
                // 仅 WiFi 下载开关
                toggleWifiOnly();
                break;
            case R.id.rl_help_center:
                intent = new Intent();
                intent.putExtra("share_title", "帮助中心");
                intent.putExtra("share_url", "file:///android_asset/help_center.html");
                intent.setClass(this, UserRulesWebActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_font_tier:
                // 字体等级：全局字号等级切换，应用后重建页面以即时生效
                showFontTierDialog();
                break;
            case R.id.rl_eye_care:
                // 护眼模式：复用 ThemeManager.setTheme，护眼 = eye 主题
                showEyeCareDialog();
                break;
            case R.id.tv_about_us:
                startActivity(AboutUsActivity.class);
                break;

            case R.id.rl_version_info:
                // 版本信息：请求版本号接口 checkVersion
                checkUpdate();
                break;
            case R.id.rl_clear_cache:
                // The confirmation message embeds the size currently shown in tvCacheSize, which
                // was measured when the page was built.
                new android.app.AlertDialog.Builder(mContext)
                        .setTitle(getString(R.string.jtb_mysettingactivity_01))
                        .setMessage(getString(R.string.jtb_mysettingactivity_02) + tvCacheSize.getText() + getString(R.string.jtb_mysettingactivity_03))
                        .setPositiveButton(getString(R.string.jtb_mysettingactivity_04), (dialog, which) -> {
                            clearCache();
                            // The label is set to a fixed zero value rather than measured again
                            // after clearCacheDir runs.
                            tvCacheSize.setText("0KB");
                            AppUtils.postToast(getString(R.string.jtb_mysettingactivity_05));
                        })
                        .setNegativeButton(getString(R.string.jtb_mysettingactivity_06), null)
                        .show();
                break;
            case R.id.rl_pc_web:
                // 用系统浏览器打开官网，打不开时 Toast 提示
                try {
                    // FLAG_ACTIVITY_NEW_TASK is added to the view intent. If no app can handle it,
                    // startActivity throws, and the catch turns that into a toast.
                    Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.carehub.example/"));
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(it);
                } catch (Exception e) {
                    LogUtils.logIgnored(e);
                    AppUtils.postToast(mContext.getString(R.string.copy_mine_pc_web));
                }
                break;
            case R.id.rl_member_setting:
                intent = new Intent(this, MemberSettingActivity.class);
                startActivity(intent);
                break;

            case R.id.tv_exit_login:
                // loginState decides the action. 1 opens the login page, and any other value asks
                // for logout confirmation.
                if (loginState == 1) {
                    startActivity(LoginActivity.class);
                } else {
                    logoutDialog.show();
                }
                break;
            case R.id.li_acc_sec:
                // 账号与安全：修改登录密码 / 注销账号
                showAccountSecurity();
                break;
            case R.id.rl_online_service:
                // 在线客服
                showOnlineService();
                break;
            case R.id.ll_priv_withdraw:
                // 隐私摘要格子：点它按当前状态做对应动作，补授或撤回同意
                if (!UserAgreementManager.isAgreed()) {
                    // 当前未同意 → 重新阅读并授予同意
                    final UserAgreementAndPolicyDialog agreementDialog = new UserAgreementAndPolicyDialog(this);
                    agreementDialog.setDisagreementListener(() -> agreementDialog.dismiss());
                    agreementDialog.setAgreementListener(() -> {
                        agreementDialog.dismiss();
                        AppUtils.postToast(getString(R.string.copy_priv_reagree_toast));
                        // 已重新同意 → 格子回到「已同意」态
                        refreshPrivacyState();
                    });
                    agreementDialog.show();
                    break;
                }
                // 当前已同意 → 二次确认后撤回同意并关闭本页
                new android.app.AlertDialog.Builder(this)
                        .setTitle(R.string.copy_priv_withdraw_title)
                        .setMessage(R.string.copy_priv_withdraw_msg)
                        .setPositiveButton(R.string.copy_priv_withdraw_ok, (dialog, which) -> {
                            // Revoking the agreement also closes the settings page with finish(),
                            // so its rows are not refreshed to the not-agreed state.
                            UserAgreementManager.revokeAgreement();
                            AppUtils.postToast(getString(R.string.copy_priv_withdraw_toast));
                            finish();
                        })
                        .setNegativeButton(R.string.copy_priv_withdraw_cancel, null)
                        .show();
                break;
            default:
                break;
        }
    }

    private void exitLogin() {
        // The user id captured at tap time goes to the server. addDisposables receives the
        // subscription so the activity keeps it.
        ApiClients.getIpService().userExitLogin(userId)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new BaseObserver<Data>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposables(d);
                    }

                    @Override
                    public void onNext(Data data) {
                        // Local session data is cleared only when the server returns code 0. On
                        // any other code the stored keys, loginState and userId stay unchanged.
                        // The server message is toasted in both cases.
                        if (data.getCode() == 0) {
                            tvExitLogin.setText(tvExitLogin.getContext().getString(R.string.copy_java_my_setting_activity_005));
                            AppPreferences.getInstance().putString("user_id", "");
                            AppPreferences.getInstance().putString("user_course", "");
                            AppPreferences.getInstance().putString("user_choose_course", "");
                            AppPreferences.getInstance().putString("user_avatar", "");
                            // 清掉本地头像文件
                            LocalAvatarFile.clearLocalAvatar(mContext);
                            AppPreferences.getInstance().putString("user_nickname", "");
                            AppPreferences.getInstance().putString("open_id", "");
                            AppPreferences.getInstance().putString("token", "");
                            AppPreferences.getInstance().putBoolean("user_bind_pwd", false);
                            AppPreferences.getInstance().putBoolean("user_bind_wx", false);
                            AppPreferences.getInstance().putBoolean("user_bind_qq", false);
                            PendingPage.clearPending();    //清除待处理页面
                            loginState = 1;
                            userId = "";
                        }
                        // A null msg means no toast, so a failed call with no message ends
                        // silently.
                        if (data.msg != null)
                            AppUtils.postToast(data.msg.toString());
                    }
                });
    }

    private void logOff() {
        // This follows the same request pattern as exitLogin, but calls the account-cancellation
        // endpoint.
        ApiClients.getIpService().userLoginOff(userId)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new BaseObserver<Data>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposables(d);
                    }

                    @Override
                    public void onNext(Data data) {
                        // On code 0 it clears every key that exitLogin clears, plus user_phone and
                        // user_pd. It then resets loginState to 1 and userId to empty.
                        if (data.getCode() == 0) {
                            tvExitLogin.setText(tvExitLogin.getContext().getString(R.string.copy_java_my_setting_activity_007));
                            AppPreferences.getInstance().putString("user_phone", "");
                            AppPreferences.getInstance().putString("user_pd", "");
                            AppPreferences.getInstance().putString("user_id", "");
                            AppPreferences.getInstance().putString("user_course", "");
                            AppPreferences.getInstance().putString("user_choose_course", "");
                            AppPreferences.getInstance().putString("user_avatar", "");
                            // 注销一并清本地头像文件
                            LocalAvatarFile.clearLocalAvatar(mContext);
                            AppPreferences.getInstance().putString("user_nickname", "");
                            AppPreferences.getInstance().putString("open_id", "");
                            AppPreferences.getInstance().putString("token", "");
                            AppPreferences.getInstance().putBoolean("user_bind_pwd", false);
                            AppPreferences.getInstance().putBoolean("user_bind_wx", false);
                            AppPreferences.getInstance().putBoolean("user_bind_qq", false);
                            PendingPage.clearPending();    //清除待处理页面
                            loginState = 1;
                            userId = "";
                        }
                        if (data.msg != null)
                            AppUtils.postToast(data.msg.toString());
                    }
                });
    }

    /** 手机号脱敏展示（不外泄完整号码）：取前 3 + **** + 后 4。 */
    private String maskPhone(String p) {
        // Null becomes "". A string shorter than 7 characters is returned unmasked, for example
        // "12345" stays "12345".
        if (p == null || p.length() < 7) return p == null ? "" : p;
        // For example, "13812345678" keeps its first 3 and last 4 characters and becomes
        // "138****5678". A 7-character input repeats its middle characters, so "1234567" becomes
        // "123****4567".
        return p.substring(0, 3) + "****" + p.substring(p.length() - 4);
    }

    /** 在线客服入口：优先导航到 edu.J9，未打开则回退到通用联系方式弹层。 */
    private void showOnlineService() {
        // The fallback runs when launchActivity returns false or throws. A return of true ends the
        // method with no dialog.
        try {
            if (LayerNavigator.launchActivity(mContext, "edu.J9", null)) return;
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
        // The contact dialog shows app_service_phone and app_service_wx as stored.
        // getStringOrEmpty supplies empty values when they are missing.
        try {
            new FrozenAccountDialog(mContext, mContext.getString(R.string.copy_df_service_hint),
                    AppPreferences.getInstance().getStringOrEmpty("app_service_phone"),
                    AppPreferences.getInstance().getStringOrEmpty("app_service_wx"))
                    .show();
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }

    /** 刷新隐私摘要格子：根据 isAgreed() 切换标题（同意/撤回）与状态文案（已同意/未同意）。
     *  找不到对应控件时跳过，格子保持 XML 默认内容。 */
    private void refreshPrivacyState() {
        // Each of the two rows is updated only if its view exists, so a layout missing one still
        // updates the other.
        try {
            boolean agreed = UserAgreementManager.isAgreed();
            TextView tvTitle = (TextView) findViewById(R.id.tv_priv_withdraw);
            TextView tvValue = (TextView) findViewById(R.id.tv_priv_withdraw_value);
            if (tvTitle != null) tvTitle.setText(agreed ? R.string.copy_priv_withdraw : R.string.copy_priv_withdraw_agree);
            if (tvValue != null) tvValue.setText(agreed ? R.string.copy_priv_withdraw_value : R.string.copy_priv_withdraw_value_agree);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    /** 「账号与安全」弹窗：展示脱敏手机号，提供修改登录密码与注销账号；未登录时跳登录页。 */
    private void showAccountSecurity() {
        // The phone defaults to empty. maskPhone then turns it into "", so the dialog shows no
        // number rather than failing.
        String phone = "";
        // A failed preference read is logged and leaves phone as the empty string.
        try { phone = AppPreferences.getInstance().getStringOrDefault("user_phone", ""); } catch (Exception e) { LogUtils.logIgnored(e); }
        // hasBindPwd comes from the last onStart. The listener reads userId when a button is
        // pressed, not when the dialog opens, so a logout made after opening is honoured.
        new AccountSecurityDialog(mContext)
                .setPhone(maskPhone(phone))
                .setPwdEnabled(hasBindPwd)
                .setListener(new AccountSecurityDialog.Listener() {
                    @Override
                    public void onChangePassword() {
                        // 未登录（userId 空串）跳登录页
                        if (userId == null || userId.equals("")) {
                            startActivity(new Intent(mContext, LoginActivity.class));
                            return;
                        }
                        startActivity(ModifyPasswordActivity.class);
                    }

                    @Override
                    public void onCloseAccount() {
                        if (userId != null && !userId.equals("")) {
                            if (logOffDialog != null) logOffDialog.show();
                        } else {
                            startActivity(new Intent(mContext, LoginActivity.class));
                        }
                    }
                })
                .show();
    }

    /** 护眼模式弹窗：二选一开/关护眼主题，应用后重建 Activity 生效。 */
    private void showEyeCareDialog() {
        // Item 0 means eye care on and item 1 means off. Choosing off writes the day theme
        // whatever theme was set before.
        boolean isEye = ThemeManager.isEye(mContext);
        String[] items = new String[]{
                mContext.getString(R.string.copy_setting_eye_on),
                mContext.getString(R.string.copy_setting_eye_off)};
        // 护眼开 → item0，关 → item1
        int checked = isEye ? 0 : 1;
        // The dialog closes and activities are recreated right after the choice is stored. The
        // cancel button changes nothing.
        new android.app.AlertDialog.Builder(mContext)
                .setTitle(mContext.getString(R.string.copy_setting_eye))
                .setSingleChoiceItems(items, checked, (dialog, which) -> {
                    // For example, choosing item 1 while in night mode stores "day", so turning
                    // eye care off also leaves night mode.
                    ThemeManager.setTheme(mContext, which == 0 ? "eye" : "day");
                    dialog.dismiss();
                    HjApplication.recreateActivities();
                })
                .setNegativeButton(mContext.getString(R.string.copy_se_cancel), null)
                .show();
    }

    /** 读当前护眼模式状态写进 tv_eye_care_state（点击回显）。 */
    private void refreshEyeCareState() {
        // This returns silently when the layout has no state label.
        TextView tv = (TextView) findViewById(R.id.tv_eye_care_state);
        if (tv == null) return;
        boolean isEye = ThemeManager.isEye(mContext);
        tv.setText(mContext.getString(isEye ? R.string.copy_setting_eye_on : R.string.copy_setting_eye_off));
    }

    /** 字体等级弹窗：单选 大 / 较大 / 标准 / 小，应用后重建 Activity 生效。 */
    private void showFontTierDialog() {
        // Stored tiers and list positions differ. Tier 0 is position 0, tier 3 is position 1, tier
        // 1 is position 2 and tier 2 is position 3. Any other stored value also preselects
        // position 2.
        int current = TierManager.getTier(mContext);
        String[] items = new String[]{
                mContext.getString(R.string.copy_setting_font_large),
                mContext.getString(R.string.copy_setting_font_larger),
                mContext.getString(R.string.copy_setting_font_standard),
                mContext.getString(R.string.copy_setting_font_small)};
        // 等级值：0 = 大，3 = 较大，1 = 标准，2 = 小
        int checked = current == 0 ? 0
                : current == 3 ? 1
                : current == 2 ? 3 : 2;
        // The choice handler reverses the mapping above. For example, position 3 writes tier 2 and
        // position 2 writes tier 1.
        new android.app.AlertDialog.Builder(mContext)
                .setTitle(getString(R.string.jtb_mysettingactivity_08))
                .setSingleChoiceItems(items, checked, (dialog, which) -> {
                    // Position 2 and any unlisted position fall to the final else and store tier
                    // 1.
                    int newTier;
                    if (which == 0) newTier = 0;
                    else if (which == 1) newTier = 3;
                    else if (which == 3) newTier = 2;
                    else newTier = 1;
                    TierManager.setTier(mContext, newTier);
                    // 标记用户手动设置过排版
                    RuntimePackaging.markUserSetTypo(mContext);
                    dialog.dismiss();
                    HjApplication.recreateActivities();
                })
                .setNegativeButton(getString(R.string.jtb_mysettingactivity_06), null)
                .show();
    }

    /** 通知弹窗管理：多选弹窗，勾选状态经 NotifySettings 实时保存（目前仅升级通知一项）。 */
    private void showPopupManageDialog() {
        // keys and labels are parallel arrays. A new entry needs one label and one key at the same
        // index, or the which index will pick the wrong key.
        try {
            final String[] labels = new String[]{mContext.getString(R.string.copy_setting_popup_upgrade)};
            final String[] keys = new String[]{"notify_popup_upgrade_on"}; // 升级通知
            // The dialog opens from this stored value, and the same array is updated as boxes are
            // ticked.
            final boolean[] checked = new boolean[]{
                    NotifySettings.readBooleanSetting(mContext, keys[0])};
            new android.app.AlertDialog.Builder(mContext)
                    .setTitle(R.string.copy_setting_popup_dialog_title)
                    .setMultiChoiceItems(labels, checked, (dialog, which, isChecked) -> {
                        // Every tick is written at once. The positive button only closes the
                        // dialog, so closing it any other way still keeps the changes.
                        checked[which] = isChecked;
                        NotifySettings.writeBooleanSetting(mContext, keys[which], isChecked);
                    })
                    .setPositiveButton(R.string.copy_setting_notify_saved, null)
                    .show();
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }

    /** 系统诊断：收集 App 版本 / 外观 / 缓存 / 存储 / 网络 / 矫正次数，支持一键复制到剪贴板。
     *  纯只读采集，绝不联网；各项单独 try/catch，任一项失败只标注不影响其余项。 */
    private void showDiagnosticInfo() {
        // The report is built line by line. Items 1 to 5 each write their own read-failure text,
        // while items 6 and 7 have no guard.
        StringBuilder sb = new StringBuilder();

        // 1) App 版本
        try {
            android.content.pm.PackageInfo pi = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0);
            sb.append("App 版本：").append(pi.versionName)
                    .append(" (").append(pi.versionCode).append(")\n");
        } catch (Exception e) {
            sb.append("App 版本：读取失败\n");
        }

        // 2) 当前外观档（主题 / 字号）
        try {
            sb.append("外观档：主题=").append(ThemeManager.getTheme(mContext))
                    .append(" 字号=").append(TierManager.getTierName(TierManager.getTier(mContext)))
                    .append("\n");
        } catch (Exception e) {
            sb.append("外观档：读取失败\n");
        }

        // 3) 缓存占用
        try {
            sb.append("缓存占用：").append(getCacheSize()).append("\n");
        } catch (Exception e) {
            sb.append("缓存占用：读取失败\n");
        }

        // 4) 存储（内部存储剩余空间）
        try {
            File dataDir = Environment.getDataDirectory();
            StatFs stat = new StatFs(dataDir.getPath());
            // The block count is cast to long before multiplying so large volumes do not overflow
            // int arithmetic.
            long available = (long) stat.getAvailableBlocks() * stat.getBlockSize();
            // For example, 1,000,000 free blocks of 4096 bytes give 4,096,000,000 bytes. Two
            // integer divisions by 1024 then truncate that to 3906 MB.
            long availableMb = available / 1024 / 1024;
            sb.append("剩余存储：").append(availableMb).append(" MB\n");
        } catch (Exception e) {
            sb.append("剩余存储：读取失败\n");
        }

        // 5) 网络连接情况
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null manager or a null active network both count as not connected.
            NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
            boolean connected = ni != null && ni.isConnected();
            // getTypeName is only called when connected is true, which guarantees ni is non-null
            // there.
            sb.append("网络：").append(connected ? (ni.getTypeName() + " 已连接") : "未连接").append("\n");
        } catch (Exception e) {
            sb.append("网络：读取失败\n");
        }

        // 6) 当前页面（承载本对话框的页面标识）
        sb.append("页面：").append(MySettingActivity.class.getSimpleName()).append("\n");

        // 7) 矫正次数
        sb.append(mContext.getString(R.string.copy_setting_correct_log_title))
                .append(SysCorrectSettings.getCorrectCount())
                .append(mContext.getString(R.string.copy_setting_correct_log_unit));

        // info is final so the copy handler can put exactly the displayed text on the clipboard.
        final String info = sb.toString();
        new android.app.AlertDialog.Builder(mContext)
                .setTitle(mContext.getString(R.string.copy_setting_feedback))
                .setMessage(info)
                .setPositiveButton(R.string.copy_setting_correct_copy, (dialog, which) -> {
                    try {
                        ClipboardManager cm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        // The clip carries a fixed label. If the clipboard service fails, the
                        // error is logged and no toast is shown.
                        cm.setPrimaryClip(ClipData.newPlainText("carehub-diag", info));
                        AppUtils.postToast(mContext.getString(R.string.copy_setting_correct_copied));
                    } catch (Exception e) {
                        LogUtils.logIgnored(e);
                    }
                })
                .setNegativeButton(R.string.copy_setting_correct_close, null)
                .show();
    }

    /** 主题弹窗：单选日间 / 深色模式，应用后重建 Activity 生效。 */
    private void showThemeDialog() {
        // Position 0 is day and position 1 is night. The current mode decides which one is
        // preselected.
        boolean isNight = ThemeManager.isNight(mContext);
        String[] items = {"日间模式", "深色模式"};
        new android.app.AlertDialog.Builder(mContext)
                .setTitle(mContext.getString(R.string.copy_setting_theme))
                .setSingleChoiceItems(items, isNight ? 1 : 0, (dialog, which) -> {
                    // Choosing an option stores "night" or "day", closes the dialog and recreates
                    // activities. Picking the mode already set still triggers recreation.
                    ThemeManager.setTheme(mContext, which == 1 ? "night" : "day");
                    dialog.dismiss();
                    HjApplication.recreateActivities();
                })
                .setNegativeButton(mContext.getString(R.string.copy_se_cancel), null)
                .show();
    }

    /** 检查更新：请求版本号接口 checkVersion（10 秒超时），
     *  返回的新版本号与当前版本不同 → 弹 UpdateVersionDialog 让用户到应用市场更新；
     *  相同/接口空/无新版 → Toast「当前已是最新版本」。网络失败走 onError 提示。 */
    private void checkUpdate() {
        // The checking toast is posted before the request, so it shows even if building the
        // request throws.
        AppUtils.postToast(mContext.getString(R.string.copy_setting_update_checking));
        try {
            // The three query arguments are sent as fixed values. timeout sends a TimeoutException
            // to onError after 10 seconds without a response.
            ApiClients.getIpService().checkVersion("3.0.1", "", "2")
                    .timeout(10, TimeUnit.SECONDS)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<CheckVersion>() {
                        @Override
                        public void onSuccess(CheckVersion cv) {
                            // A null payload is treated as already up to date.
                            if (cv == null) {
                                AppUtils.postToast(mContext.getString(R.string.copy_setting_update_latest));
                                return;
                            }
                            // The version is trimmed before it is compared and before it is handed
                            // to the dialog. For example, " 3.1.0 " with isUpdate 0 shows the
                            // dialog for "3.1.0".
                            String newVer = cv.getVersion();
                            int isUpdate = cv.getIsUpdate();
                            // isUpdate=-1 表示无更新；否则仅当 version 非空且不等于当前版本号 3.0.1 才弹更新。
                            if (isUpdate == -1 || newVer == null || newVer.trim().isEmpty()
                                    || newVer.trim().equals("3.0.1")) {
                                AppUtils.postToast(mContext.getString(R.string.copy_setting_update_latest));
                                return;
                            }
                            // Reached only when isUpdate is not -1 and the trimmed version is
                            // non-empty and differs from the hard-coded current version.
                            showUpdateDialog(newVer.trim(), isUpdate);
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.w("carehub", "check update failed: " + e);
                            AppUtils.postToast(mContext.getString(R.string.copy_setting_update_fail));
                        }

                        @Override
                        public void onSubscribe(io.reactivex.disposables.Disposable d) {
                        }
                    });
        } catch (Exception e) {
            Log.e("carehub", "checkUpdate failed", e);
            AppUtils.postToast(mContext.getString(R.string.copy_setting_update_fail));
        }
    }

    /** 弹更新对话框：点更新后跳应用市场（MarketUtils）。 */
    private void showUpdateDialog(String newVer, int isUpdate) {
        try {
            // dlg is effectively final so the update listener can dismiss it before opening the
            // app store.
            UpdateVersionDialog dlg = new UpdateVersionDialog(mContext, newVer);
            dlg.setUpdateListener(() -> {
                dlg.dismiss();
                MarketUtils.openAppStore(mContext);
            });
            // Only isUpdate 1 shows the close button. Any other value that reaches here, such as 0
            // or 2, shows the dialog without one.
            dlg.showCloseButton(isUpdate == 1); // 交由服务端返回的数值判定是否可关闭
            dlg.show();
        } catch (Exception e) {
            Log.e("carehub", "showUpdateDialog failed", e);
        }
    }

    /** 营销通知开关：写入 notify_marketing_on 并回显状态。 */
    private void initMarketingSwitch() {
        // If the layout has no switch, nothing is initialised, including the state label.
        Switch sw = (Switch) findViewById(R.id.sw_notify_marketing);
        if (sw == null) return;
        boolean on = NotifySettings.isMarketingNotifyEnabled(mContext);
        sw.setChecked(on);
        refreshMarketingState(on);
        // self only lets the lambda call the private refresh method. The lambda captures the same
        // instance either way.
        final MySettingActivity self = this;
        // The listener fires on user toggles and also on setChecked calls made after this point,
        // such as from toggleMarketing. Each time it writes and refreshes.
        sw.setOnCheckedChangeListener((b, isChecked) -> {
            NotifySettings.writeBooleanSetting(mContext,
                    "notify_marketing_on", isChecked);
            self.refreshMarketingState(isChecked);
        });
    }

    /**
     * A null label is skipped silently.
     */
    private void refreshMarketingState(boolean on) {
        TextView tv = (TextView) findViewById(R.id.tv_notify_marketing_state);
        if (tv == null) return;
        tv.setText(mContext.getString(on ? R.string.copy_setting_notify_on : R.string.copy_setting_notify_off));
    }

    /** 持续系统矫正开关：经 SysCorrectSettings 保存并回显状态。 */
    private void initSysCorrectSwitch() {
        // The same pattern is used here: read the stored flag, check the switch to match, then
        // persist each change through the listener.
        Switch sw = (Switch) findViewById(R.id.sw_sys_correct);
        if (sw == null) return;
        boolean on = SysCorrectSettings.isAutoCorrectEnabled(mContext);
        sw.setChecked(on);
        refreshSysCorrectState(on);
        final MySettingActivity self = this;
        sw.setOnCheckedChangeListener((b, isChecked) -> {
            SysCorrectSettings.setAutoCorrectEnabled(mContext, isChecked);
            self.refreshSysCorrectState(isChecked);
        });
    }

    /**
     * Skips silently when the label is absent.
     */
    private void refreshSysCorrectState(boolean on) {
        TextView tv = (TextView) findViewById(R.id.tv_sys_correct_state);
        if (tv == null) return;
        tv.setText(mContext.getString(on ? R.string.copy_setting_correct_auto_on : R.string.copy_setting_correct_auto_off));
    }

    /** 读当前主题写进 tv_theme_state，让「主题」格子不是占位（点击回显）。 */
    private void refreshThemeState() {
        // Reads the night flag only, so eye mode shows the same text as day mode here.
        TextView tv = (TextView) findViewById(R.id.tv_theme_state);
        if (tv == null) return;
        boolean isNight = ThemeManager.isNight(mContext);
        tv.setText(mContext.getString(isNight ? R.string.copy_setting_theme_on : R.string.copy_setting_theme_off));
    }

    /** 把「仅 WiFi 下载」状态写进 tv_wifi_only_state。 */
    private void refreshWifiOnlyState(boolean on) {
        // It reuses the notification on/off strings for the Wi-Fi-only state.
        TextView tv = (TextView) findViewById(R.id.tv_wifi_only_state);
        if (tv == null) return;
        tv.setText(mContext.getString(on ? R.string.copy_setting_notify_on : R.string.copy_setting_notify_off));
    }

    /** 仅 WiFi 下载开关：经 ListenVoicePack 保存并回显状态。 */
    private void initWifiOnlySwitch() {
        // The state comes from ListenVoicePack's static accessors, not from the context-based
        // preference helpers used by the other switches.
        Switch sw = (Switch) findViewById(R.id.sw_wifi_only);
        if (sw == null) return;
        boolean on = ListenVoicePack.isWifiOnly();
        sw.setChecked(on);
        refreshWifiOnlyState(on);
        final MySettingActivity self = this;
        sw.setOnCheckedChangeListener((b, isChecked) -> {
            ListenVoicePack.setWifiOnly(isChecked);
            self.refreshWifiOnlyState(isChecked);
        });
    }

    /**
     * The new value is written before the switch is updated. setChecked then fires the switch
     * listener, which writes the same value and refreshes the label again.
     */
    private void toggleMarketing() {
        boolean on = !NotifySettings.isMarketingNotifyEnabled(mContext);
        NotifySettings.writeBooleanSetting(mContext, "notify_marketing_on", on);
        Switch sw = (Switch) findViewById(R.id.sw_notify_marketing);
        // Without a switch in the layout the stored value still flips and only the label is
        // refreshed.
        if (sw != null) sw.setChecked(on);
        refreshMarketingState(on);
    }

    /**
     * This mirrors toggleMarketing. It stores the inverted flag first, then syncs the switch,
     * which triggers its listener, and refreshes the label.
     */
    private void toggleWifiOnly() {
        boolean on = !ListenVoicePack.isWifiOnly();
        ListenVoicePack.setWifiOnly(on);
        Switch sw = (Switch) findViewById(R.id.sw_wifi_only);
        if (sw != null) sw.setChecked(on);
        refreshWifiOnlyState(on);
    }

    /** 清理缓存。 */
    private void clearCache() {
        // The label is updated by the caller, not here.
        FileSizeFormatter.clearCacheDir(mContext);
    }

    /**
     * This is shared by the initial label and the diagnostic report.
     */
    private String getCacheSize() {
        try {
            return FileSizeFormatter.formatCacheSize(mContext);
        } catch (Exception e) {
            e.printStackTrace();
            // An empty string marks a failed measurement. Because the error is caught here, the
            // diagnostic report's own read-failure branch for cache size is never reached.
            return "";
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No request codes are handled here. Results go only to the superclass.
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onStart() {
        // These are reloaded each time the page becomes visible, so changes made on the login or
        // password pages show up on return.
        super.onStart();
        // 刷新「密码是否已绑定」，供账号安全弹窗使用
        hasBindPwd = AppPreferences.getInstance().getBoolean("user_bind_pwd", false);
        // 刷新登录状态，供退出按钮与账号安全弹窗使用
        userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        // This uses the same rule as initUiAndListener. An empty stored id means loginState 1 and
        // the login label, and any other id means 2 and the logged-in label.
        if (userId != null && !userId.equals("")) {
            loginState = 2;
            tvExitLogin.setText(tvExitLogin.getContext().getString(
                    R.string.copy_java_my_setting_activity_001));
        } else {
            loginState = 1;
            tvExitLogin.setText(tvExitLogin.getContext().getString(
                    R.string.copy_java_my_setting_activity_002));
        }

    }

}
