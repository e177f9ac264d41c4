/*
 * Shows a list of privacy-related entries and opens a page for each one when tapped. Taps arrive
 * through onViewClicked, which the matching ViewBinding attaches to eight ids. Six entries build
 * an Intent for UserRulesWebActivity carrying a title under share_title and a page address under
 * share_url. One entry opens MinorModeActivity, and the back icon finishes the screen. Nothing is
 * set up or loaded on start, since initUiAndListener and net are empty.
 */
package cn.pribetra.app.system.activity.min;

import android.content.Intent;
import android.view.View;

import butterknife.OnClick;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.system.activity.login.UserRulesWebActivity;

/**
 * 隐私设置页面
 *
 * 隐私协议、用户协议、违规处理规则、第三方信息共享清单、个人信息收集清单、应用权限说明
 * 通过 UserRulesWebActivity 展示对应网页；未成年人模式跳转 MinorModeActivity。
 */
public class PrivacySettingsActivity extends BaseActivity {


    @Override
    public String getActivityTitle() {
        return getString(R.string.copy_setting_privacy_title);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_privacy_settings;
    }

    @Override
    protected void initUiAndListener() {

    }

    @Override
    protected void net() {

    }

    /**
     * Each id listed here must exist in activity_privacy_settings, because the generated binding
     * looks them up as required views; an id added here without a matching case below is bound but
     * does nothing when tapped.
     */
    @OnClick({
            R.id.img_back,
            R.id.tv_privacy_policy,
            R.id.tv_user_agreement,
            R.id.tv_about_minor,
            R.id.tv_about_rules,
            R.id.tv_about_sdk,
            R.id.tv_about_person,
            R.id.tv_about_permission
    })
    public void onViewClicked(View view) {
        // Declared once and assigned per case; the back case never uses it.
        Intent intent;
        switch (view.getId()) {
            case R.id.img_back:
                finish();
                break;


            case R.id.tv_privacy_policy:
                // share_title and share_url are the extra keys this screen gives
                // UserRulesWebActivity; most titles are literal text, while the rules entry reads
                // its title from a string resource.
                intent = new Intent();
                intent.putExtra("share_title", "隐私协议");
                intent.putExtra("share_url", "https://storage.app.example/app/doc/main/privacy.html");
                intent.setClass(this, UserRulesWebActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_user_agreement:
                intent = new Intent();
                intent.putExtra("share_title", "用户协议");
                intent.putExtra("share_url", "https://storage.app.example/app/doc/main/protocol.html");
                intent.setClass(this, UserRulesWebActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_about_minor:
                // Opens MinorModeActivity directly with no extras, unlike the web entries.
                intent = new Intent(mContext, MinorModeActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_about_rules:
                intent = new Intent();
                intent.putExtra("share_title", getString(R.string.copy_setting_rules));
                intent.putExtra("share_url", "https://cdn.app.example/content/evaluate/20261004/rules_violation.html");
                intent.setClass(this, UserRulesWebActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_about_sdk:
                intent = new Intent();
                intent.putExtra("share_title", "第三方信息共享清单");
                intent.putExtra("share_url", "https://cdn.app.example/content/evaluate/20260622/20260622195727.html");
                intent.setClass(this, UserRulesWebActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_about_person:
                intent = new Intent();
                intent.putExtra("share_title", "个人信息收集清单");
                intent.putExtra("share_url", "https://cdn.app.example/content/evaluate/20260622/20260622200037.html");
                intent.setClass(this, UserRulesWebActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_about_permission:
                intent = new Intent();
                intent.putExtra("share_title", "应用权限说明");
                intent.putExtra("share_url", "https://cdn.app.example/content/evaluate/20260622/20260622200106.html");
                // Only the permissions entry adds perm_status_header set to true; the other
                // entries send no such extra.
                intent.putExtra("perm_status_header", true);
                intent.setClass(this, UserRulesWebActivity.class);
                startActivity(intent);
                break;

        }
    }
}
