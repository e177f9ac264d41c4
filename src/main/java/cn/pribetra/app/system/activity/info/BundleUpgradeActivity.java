/*
 * Shows a bundle renewal or upgrade summary, picked by the "mode" extra: "renew" selects renewal
 * and any other value selects upgrade. onCreate reads the title and price, with the price falling
 * back to 26800 when missing or not positive. It fills the body container with three key/value
 * rows for the chosen mode and shows one of two call-to-action bars. Both actions go through
 * startOrder, which opens BundleOrderActivity in confirmation mode with this screen's title and a
 * price that depends on the mode.
 */
package cn.pribetra.app.system.activity.info;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.base.ThemedAppCompatActivity;

import java.util.Locale;

public class BundleUpgradeActivity extends ThemedAppCompatActivity {

    /**
     * Any value other than "renew" leads to the upgrade layout.
     */
    private String mode = "upgrade";
    private String bundleTitle = "";
    /**
     * Always positive after the fallback in onCreate.
     */
    private int priceCoin;

    /**
     * 添加一行键值（可选值列强调色、顶部分隔线）
     */
    private TextView addKeyValueRow(LinearLayout container, String label, String value,
                                    boolean accentValue, boolean addTopDivider) {
        // The optional divider goes above the row. The returned value TextView is not used by any
        // caller in this class.
        if (addTopDivider) {
            View divider = new View(this);
            divider.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(1)));
            divider.setBackgroundColor(getResources().getColor(R.color.color_hairline));
            container.addView(divider);
        }
        View row = getLayoutInflater().inflate(R.layout.item_b216_row_kv, container, false);
        TextView keyView = row.findViewById(R.id.b216_kv_label);
        keyView.setText(label);
        TextView valueView = row.findViewById(R.id.b216_kv_value);
        valueView.setText(value);
        if (accentValue) {
            valueView.setTextColor(getResources().getColor(R.color.color_brand_deep));
        }
        container.addView(row);
        return valueView;
    }

    /**
     * Comma grouping under the Chinese locale, so 5712 becomes "5,712".
     */
    private String formatCoins(long coin) {
        return String.format(Locale.CHINA, "%,d", coin);
    }

    /**
     * Rounds to the nearest pixel, so 1 dp at density 2.75 gives (int) 3.25 = 3.
     */
    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Always sends mode "confirm", so BundleOrderActivity shows its confirmation layout. No
     * subjectName extra is added.
     */
    private void startOrder(int priceOverride) {
        Intent intent = new Intent(this, BundleOrderActivity.class);
        intent.putExtra("mode", "confirm");
        intent.putExtra("bundleTitle", bundleTitle);
        intent.putExtra("priceCoin", priceOverride);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bundle_info);

        Intent intent = getIntent();
        if (intent != null) {
            String m = intent.getStringExtra("mode");
            if (!TextUtils.isEmpty(m)) mode = m;
            bundleTitle = intent.getStringExtra("bundleTitle");
            priceCoin = intent.getIntExtra("priceCoin", 0);
        }
        if (TextUtils.isEmpty(bundleTitle)) bundleTitle = getString(R.string.copy_bu_default_title);
        // A missing price arrives as 0 and becomes 26800.
        if (priceCoin <= 0) priceCoin = 26800;

        TextView titleView = findViewById(R.id.tv_title);
        TextView headView = findViewById(R.id.tv_head);
        View headRule = findViewById(R.id.b216_head_hr);
        TextView noteView = findViewById(R.id.tv_note);
        LinearLayout bodyContainer = findViewById(R.id.body);
        LinearLayout bar = findViewById(R.id.bar);
        LinearLayout barIn = findViewById(R.id.bar_in);
        TextView primaryBtn = findViewById(R.id.btn_primary);
        TextView btnIn = findViewById(R.id.btn_in);
        LinearLayout banner = findViewById(R.id.b216_banner);
        TextView bannerTitle = findViewById(R.id.b216_banner_title);
        TextView bannerSub = findViewById(R.id.b216_banner_sub);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The upgrade amount is clamped at zero. 26800 gives 26800 - 5712 = 21088, while a price
        // of 5000 gives 0.
        final int diff = Math.max(0, priceCoin - 5712);

        // The mode test is case-sensitive, so "Renew" selects the upgrade layout.
        if ("renew".equals(mode)) {
            titleView.setText(R.string.copy_bu_title_renew);
            // 横幅：班次标题与天数
            banner.setVisibility(View.VISIBLE);
            // A fixed 7 is passed into the banner format together with the title.
            int daysUntil = 7;
            bannerTitle.setText(getString(R.string.copy_bu_head_renew_fmt,
                    bundleTitle, daysUntil));
            bannerSub.setText(R.string.copy_parity216_bu_banner_sub);
            // 隐藏升级顶部头行
            headView.setVisibility(View.GONE);
            // Renewal hides the upgrade header, its rule and the note, and shows the banner
            // instead; upgrade does the opposite.
            headRule.setVisibility(View.GONE);
            noteView.setVisibility(View.GONE);
            // bodyContainer 渲染续费 3 行
            addKeyValueRow(bodyContainer,
                    getString(R.string.copy_parity216_bu_r1_k),
                    getString(R.string.copy_parity216_price_coin_fmt, formatCoins(priceCoin)),
                    false, false);
            addKeyValueRow(bodyContainer,
                    getString(R.string.copy_parity216_bu_r2_k),
                    getString(R.string.copy_parity216_bu_r2_v_fmt,
                            getString(R.string.copy_bd_g1), formatCoins(5712)),
                    false, false);
            addKeyValueRow(bodyContainer,
                    getString(R.string.copy_parity216_bu_r3_k),
                    getString(R.string.copy_bu_r3_v),
                    false, false);
            // CTA：bar 隐藏，btn_in 主操作续期
            bar.setVisibility(View.GONE);
            // Only one bar is visible per mode: renewal uses barIn with btnIn, and upgrade uses
            // bar with primaryBtn.
            barIn.setVisibility(View.VISIBLE);
            btnIn.setText(R.string.copy_parity216_bu_cta_renew);
            btnIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Renewal orders at the full price, for example 26800.
                    startOrder(priceCoin);
                }
            });
        } else {
            // 升级
            titleView.setText(R.string.copy_bu_title_upgrade);
            banner.setVisibility(View.GONE);
            headView.setVisibility(View.VISIBLE);
            headRule.setVisibility(View.VISIBLE);
            headView.setText(getString(R.string.copy_bu_head_upgrade_fmt, bundleTitle));
            noteView.setVisibility(View.VISIBLE);
            noteView.setText(R.string.copy_parity216_bu_note_upgrade);
            // bodyContainer 渲染升级 3 行
            addKeyValueRow(bodyContainer,
                    getString(R.string.copy_bu_u1_k),
                    getString(R.string.copy_parity216_price_coin_fmt, formatCoins(priceCoin)),
                    false, false);
            addKeyValueRow(bodyContainer,
                    getString(R.string.copy_bu_u2_k),
                    getString(R.string.copy_parity216_bu_u2_v_fmt, formatCoins(5712)),
                    false, false);
            // Only this third upgrade row is accented. It shows the clamped difference, for
            // example "21,088" for a price of 26800.
            addKeyValueRow(bodyContainer,
                    getString(R.string.copy_bu_u3_k),
                    getString(R.string.copy_parity216_price_coin_fmt, formatCoins(diff)),
                    true, false);
            // CTA：bar_in 隐藏，bar 主操作升级
            barIn.setVisibility(View.GONE);
            bar.setVisibility(View.VISIBLE);
            primaryBtn.setText(getString(R.string.copy_parity216_bu_cta_upgrade_fmt, formatCoins(diff)));
            primaryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes priceCoin - 5712 as the order price, which is the same 21088 as diff
                    // for a price of 26800.
                    startOrder(priceCoin - 5712);
                }
            });
        }
    }
}
