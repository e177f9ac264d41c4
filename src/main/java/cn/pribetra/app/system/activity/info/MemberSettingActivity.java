/*
 * Shows the member's expiry date or a not-member message, both read through CoinManager once in
 * onCreate, and opens the service agreement in UserRulesWebActivity. Nothing refreshes after
 * onCreate, so a membership change made while the page is open shows on the next visit.
 */
package cn.pribetra.app.system.activity.info;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.base.ThemedAppCompatActivity;
import cn.pribetra.app.system.activity.login.UserRulesWebActivity;
import cn.pribetra.app.uilts.CoinManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 会员设置：显示会员有效期（本地同步的到期时间），可查看会员服务协议。
 */
public class MemberSettingActivity extends ThemedAppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_setting);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.member_setting_title);
        findViewById(R.id.img_back).setOnClickListener(v -> finish());
        TextView expiry = findViewById(R.id.tv_member_expiry);
        if (CoinManager.isVip(this)) {
            // The expiry value is passed to Date, so it is treated as epoch milliseconds.
            // SimpleDateFormat prints it in the device's default time zone, so near midnight the
            // day shown depends on that zone.
            String end = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(CoinManager.getVipExpireTime(this)));
            expiry.setText(getString(R.string.member_setting_expiry_fmt, end));
        } else {
            expiry.setText(R.string.member_setting_not_member);
        }
        findViewById(R.id.tv_member_agreement).setOnClickListener(v -> {
            Intent intent = new Intent(this, UserRulesWebActivity.class);
            // The agreement is a bundled asset file, passed under share_url with its title under
            // share_title.
            intent.putExtra("share_title", getString(R.string.member_setting_agreement));
            intent.putExtra("share_url", "file:///android_asset/member_service_agreement_v2.html");
            startActivity(intent);
        });
    }
}
