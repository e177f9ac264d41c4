/*
 * Builds a bundle order screen in one of two modes chosen by the "mode" extra. "pay" shows the
 * amount due with balance, shortfall and recharge actions, and any other value shows a
 * confirmation summary of the bundle. onCreate reads the title, subject name and price from the
 * extras, defaulting the title and the price when they are missing. It then fills the layout for
 * the chosen mode with key/value rows and finally calls loadCoinBalance. That request fills
 * balanceView, and gapView when it exists, once the wallet response arrives; a failure leaves both
 * blank.
 */
package cn.pribetra.app.system.activity.info;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.perm.CoinWalletBean;
import cn.pribetra.app.system.activity.base.ThemedAppCompatActivity;
import cn.pribetra.app.system.activity.learn.CoinRechargeActivity;
import cn.pribetra.app.uilts.SPUtils;

import network.ApiClient;
import network.ApiObserver;
import network.RxTransformer;

import io.reactivex.disposables.Disposable;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class BundleOrderActivity extends ThemedAppCompatActivity {

    /**
     * Any value other than "pay" is handled as confirmation.
     */
    private String mode = "confirm";
    private String bundleTitle = "";
    private String subjectName = "";
    /**
     * Price in coins; onCreate makes it positive before any use.
     */
    private int priceCoin;
    /**
     * Stays -1 until a wallet response arrives; only loadCoinBalance writes it.
     */
    private int balance = -1;
    /**
     * Created empty by addKeyValueRow in both modes and filled later by loadCoinBalance.
     */
    private TextView balanceView;
    /**
     * Created only in pay mode, so it stays null in confirmation mode and loadCoinBalance checks
     * it before use.
     */
    private TextView gapView;


    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 添加一行键值（可选值列强调色、顶部分隔线），返回值 TextView 方便后续填充
     */
    private TextView addKeyValueRow(LinearLayout container, String label, String value,
                                    boolean accentValue, boolean addTopDivider) {
        // The optional divider goes above the row, so a caller starts a visual group by passing
        // true.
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
        // Only the value column gets the accent colour; the label keeps the colour from the
        // layout.
        if (accentValue) {
            valueView.setTextColor(getResources().getColor(R.color.color_brand_deep));
        }
        container.addView(row);
        return valueView;
    }

    /**
     * Groups thousands with commas under the Chinese locale, so 26800 becomes "26,800" and 4980
     * becomes "4,980".
     */
    private String formatCoins(long coin) {
        return String.format(Locale.CHINA, "%,d", coin);
    }

    private void loadCoinBalance() {
        // 拉取学币钱包余额
        String userId = SPUtils.getInstance().getString("user_id", "");
        // Called once at the end of onCreate, after balanceView exists (and gapView in pay mode),
        // because the callback writes to them.
        ApiClient.getApi().coinWallet(userId)
                .timeout(12, TimeUnit.SECONDS)
                .compose(RxTransformer.ioMain())
                .subscribe(new ApiObserver<CoinWalletBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(CoinWalletBean root) {
                        // A null wallet leaves balance at -1 and both value rows empty.
                        if (root == null) return;
                        balance = root.getBalance();
                        balanceView.setText(getString(R.string.copy_bo_v_balance_fmt, balance));
                        if (gapView != null) {
                            // The shortfall never goes below zero. A price of 26800 with a balance
                            // of 10000 shows 16800, and with a balance of 30000 shows 0.
                            int gap = Math.max(0, priceCoin - balance);
                            gapView.setText(getString(R.string.copy_bo_v_coin_fmt, gap));
                        }
                    }

                    // Errors, including the 12 second timeout, are ignored, so the balance and
                    // shortfall rows stay blank.
                    @Override
                    public void onError(Throwable e) {
                        // 静默
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bundle_order);

        Intent intent = getIntent();
        if (intent != null) {
            String m = intent.getStringExtra("mode");
            if (!TextUtils.isEmpty(m)) mode = m;
            // A missing extra leaves bundleTitle null, and the isEmpty check below replaces it
            // with the default title.
            bundleTitle = intent.getStringExtra("bundleTitle");
            subjectName = TextFormatUtils.skipLeadingDigits(intent.getStringExtra("subjectName"));
            priceCoin = intent.getIntExtra("priceCoin", 0);
        }
        if (TextUtils.isEmpty(bundleTitle)) bundleTitle = getString(R.string.copy_bd_title);
        // A missing price arrives as 0 and becomes 26800, so every later calculation works with a
        // positive price.
        if (priceCoin <= 0) priceCoin = 26800;

        TextView titleView = findViewById(R.id.tv_title);
        LinearLayout goodsBlock = findViewById(R.id.b216_goods);
        LinearLayout amountBlock = findViewById(R.id.b216_amount);
        TextView goodsTitle = findViewById(R.id.tv_goods);
        TextView goodsSub = findViewById(R.id.tv_goods_sub);
        TextView dueView = findViewById(R.id.tv_due);
        LinearLayout bodyContainer = findViewById(R.id.body);
        TextView truthView = findViewById(R.id.b216_agree);
        TextView secondaryBtn = findViewById(R.id.b216_btn_secondary);
        TextView noteView = findViewById(R.id.tv_note);
        TextView primaryBtn = findViewById(R.id.btn_primary);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The mode test is case-sensitive, so "Pay" selects confirmation.
        boolean isPay = "pay".equals(mode);
        // A tenth of the price, rounded, shown in the confirmation amount row. 26800 gives 2680,
        // and 26805 gives round(2680.5) = 2681.
        int maxCoin = Math.max(0, Math.round(priceCoin / 10f));

        if (isPay) {
            titleView.setText(R.string.copy_parity216_bo_title_pay);
            // Pay mode hides the goods block and shows the amount block; confirmation does the
            // reverse.
            goodsBlock.setVisibility(View.GONE);
            amountBlock.setVisibility(View.VISIBLE);
            dueView.setText(formatCoins(priceCoin));

            // 金额明细
            balanceView = addKeyValueRow(bodyContainer,
                    getString(R.string.copy_sko_k_balance), "", false, false);
            // Accented row whose value is filled with the shortfall once the balance is known.
            gapView = addKeyValueRow(bodyContainer,
                    getString(R.string.copy_bo_k_gap), "", true, false);
            addKeyValueRow(bodyContainer, getString(R.string.copy_bo_k_max),
                    getString(R.string.copy_parity216_price_coin_fmt, formatCoins(4980L)),
                    false, true);
            // 备考建议：按 4980 学币折算份数
            int months = (int) Math.ceil(priceCoin / 4980.0);
            addKeyValueRow(bodyContainer, getString(R.string.copy_bo_k_advice),
                    getString(R.string.copy_bo_v_advice_fmt, months),
                    false, false);

            // 操作
            primaryBtn.setText(R.string.copy_bo_cta_recharge);
            primaryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(BundleOrderActivity.this, CoinRechargeActivity.class));
                }
            });
            // The secondary button is shown only in pay mode and opens GridMemberActivity, while
            // the primary button opens CoinRechargeActivity.
            secondaryBtn.setVisibility(View.VISIBLE);
            secondaryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(BundleOrderActivity.this, GridMemberActivity.class));
                }
            });

            noteView.setVisibility(View.VISIBLE);
            noteView.setText(R.string.copy_parity216_bo_note_star);
            // The agreement text is visible only in confirmation mode, and the note only in pay
            // mode.
            truthView.setVisibility(View.GONE);
        } else {
            titleView.setText(R.string.copy_bo_title_confirm);
            goodsBlock.setVisibility(View.VISIBLE);
            amountBlock.setVisibility(View.GONE);
            goodsTitle.setText(getString(R.string.copy_bo_goods_fmt, bundleTitle));
            goodsSub.setText(getString(R.string.copy_bo_goods_sub_fmt, subjectName));

            // 金额明细
            addKeyValueRow(bodyContainer,
                    getString(R.string.copy_bo_k_amount),
                    getString(R.string.copy_parity216_bo_amount_fmt,
                            formatCoins(priceCoin), formatCoins(maxCoin)),
                    false, false);
            addKeyValueRow(bodyContainer, getString(R.string.copy_bo_k_pay),
                    getString(R.string.copy_parity216_bo_v_pay),
                    false, false);
            balanceView = addKeyValueRow(bodyContainer,
                    getString(R.string.copy_sko_k_balance), "", false, false);
            // The effective date comes from TextFormatUtils.formatDateFromToday(365) and is
            // computed once, when the screen is created.
            String eff = TextFormatUtils.formatDateFromToday(365);
            addKeyValueRow(bodyContainer, getString(R.string.copy_bo_k_effect),
                    getString(R.string.copy_bo_v_effect_fmt, eff),
                    false, false);

            truthView.setVisibility(View.VISIBLE);
            secondaryBtn.setVisibility(View.GONE);
            noteView.setVisibility(View.GONE);
            primaryBtn.setText(getString(R.string.copy_parity216_bo_cta_confirm_fmt, formatCoins(priceCoin)));
            // In confirmation mode the primary button starts no purchase. It shows a long toast
            // and writes an info log entry under the "yhzj" tag.
            primaryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(BundleOrderActivity.this,
                            "班次学币购买暂未开放（服务端下单链未接）",
                            Toast.LENGTH_LONG).show();
                    Log.i("yhzj", "bundle_order not_open confirm blocked");
                }
            });
        }

        // 拉学币余额
        loadCoinBalance();
    }
}
