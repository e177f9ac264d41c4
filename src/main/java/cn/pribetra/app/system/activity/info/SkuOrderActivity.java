/*
 * Order confirmation screen for one membership SKU. onCreate reads the SKU fields from the intent,
 * wires the back, pay and agreement controls, renders once with refreshViews, then starts two
 * independent 12-second requests. loadBalance fills the wallet line. loadCatalog, skipped when the
 * intent already carried every field, passes the reply to applyCatalog, which fills only empty or
 * non-positive fields (and an original price not above the current price) and renders again.
 * submitOrder needs a skuCode and a ticked agreement box, creates the order on the server and
 * hands the returned order to SkuPayActivity.
 */
package cn.pribetra.app.system.activity.info;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.MemberCatalogBean;
import cn.pribetra.app.entity.learn.SkuOrderBean;
import cn.pribetra.app.entity.perm.CoinWalletBean;
import cn.pribetra.app.system.activity.base.ThemedAppCompatActivity;
import cn.pribetra.app.system.activity.login.UserRulesWebActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * SKU 下单确认页：首屏先按入参渲染，再限时拉取余额与会员目录补全信息。
 */
public class SkuOrderActivity extends ThemedAppCompatActivity {
    /**
     * Null when the intent lacks it. applyCatalog may fill it from the chosen SKU, and submitOrder
     * does nothing while it is empty.
     */
    private String skuCode;
    private String skuName = "";
    /**
     * Price in coins. Zero or less means unknown: refreshViews shows the pending amount label, and
     * applyCatalog may supply a price.
     */
    private int priceCoin;
    /**
     * Pre-discount price. The struck-through original-price line appears only when this is above
     * priceCoin.
     */
    private int priceCoinOrig;
    /**
     * Plan length in days. Only 365, 90 and 30 map to a plan label in refreshViews.
     */
    private int durationDays;
    /**
     * Default subject code, replaced only by a non-empty intent extra. It keys the catalog request
     * and is forwarded to the price note and pay screens.
     */
    private String subjectCode = "7000";
    private String subjectName = "";
    private String gridName = "";
    /**
     * Selects the detailed subtitle format, but only together with a positive durationDays.
     */
    private int contentCount;

    /**
     * Re-entry guard for submitOrder. It is set before the request and cleared in both callbacks.
     */
    private boolean submitting;

    private TextView tvGoodsTitle;
    private TextView tvGoodsSub;
    private TextView tvAmount;
    private TextView tvBalance;
    private TextView tvExpire;
    private TextView btnPrimary;
    private TextView tvState;
    private CheckBox cbAgree;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sku_order);

        Intent intent = getIntent();
        if (intent != null) {
            skuCode = intent.getStringExtra("skuCode");
            // Intent names go through the same TextFormatUtils helpers that applyCatalog uses, so
            // values from the intent and from the catalog are shaped alike.
            skuName = TextFormatUtils.stripParenSuffix(intent.getStringExtra("skuName"));
            priceCoin = intent.getIntExtra("priceCoin", 0);
            priceCoinOrig = intent.getIntExtra("priceCoinOrig", 0);
            durationDays = intent.getIntExtra("durationDays", 0);
            String sc = intent.getStringExtra("subjectCode");
            if (!TextUtils.isEmpty(sc)) {
                subjectCode = sc;
            }
            subjectName = TextFormatUtils.skipLeadingDigits(intent.getStringExtra("subjectName"));
            // Unlike the other strings, gridName may become null here. refreshViews and
            // applyCatalog test it with TextUtils.isEmpty, which accepts null.
            gridName = intent.getStringExtra("gridName");
            contentCount = intent.getIntExtra("contentCount", 0);
        }

        tvGoodsTitle = (TextView) findViewById(R.id.tv_goods_title);
        tvGoodsSub = (TextView) findViewById(R.id.tv_goods_sub);
        tvAmount = (TextView) findViewById(R.id.tv_amount);
        tvBalance = (TextView) findViewById(R.id.tv_balance);
        tvExpire = (TextView) findViewById(R.id.tv_expire);
        btnPrimary = (TextView) findViewById(R.id.btn_primary);
        tvState = (TextView) findViewById(R.id.tv_state);
        cbAgree = (CheckBox) findViewById(R.id.cb_agree);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnPrimary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitOrder();
            }
        });

        final TextView agreeText = (TextView) findViewById(R.id.tv_agree);
        final TextView agreeTick = (TextView) findViewById(R.id.tv_agree_tick);
        if (agreeText != null) {
            // Recolours the tick and the sentence from the checkbox state. A missing checkbox
            // counts as agreed.
            final Runnable refreshAgree = new Runnable() {
                @Override
                public void run() {
                    boolean on = cbAgree == null || cbAgree.isChecked();
                    if (agreeTick != null) {
                        agreeTick.setText(on ? R.string.copy_parity215_agree_tick_on : R.string.copy_parity215_agree_tick_off);
                        agreeTick.setTextColor(getResources().getColor(on ? R.color.color_brand : R.color.color_text_aux));
                    }
                    agreeText.setTextColor(getResources().getColor(on ? R.color.color_text_sub : R.color.color_text_aux));
                }
            };
            // A tap on either the sentence or the tick flips the checkbox first and then
            // recolours, so the colours follow the new value.
            View.OnClickListener toggleAgree = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cbAgree != null) {
                        cbAgree.setChecked(!cbAgree.isChecked());
                    }
                    refreshAgree.run();
                    Log.i("yhzj", "sku_order agree=" + (cbAgree != null && cbAgree.isChecked()));
                }
            };
            agreeText.setOnClickListener(toggleAgree);
            if (agreeTick != null) {
                agreeTick.setOnClickListener(toggleAgree);
            }
            SpannableString ss = new SpannableString(agreeText.getText());
            String full = String.valueOf(agreeText.getText());
            int si = 0;
            int spanIndex = 0;
            int b1;
            // 第一个《》打开会员协议，其余打开价格说明
            while ((b1 = full.indexOf('《', si)) >= 0) {
                final int start = b1;
                // Each pair runs from a 《 to the next 》. An unmatched 《 ends the loop and leaves
                // the rest of the text plain.
                int b2 = full.indexOf('》', b1);
                if (b2 < 0) break;
                // Copied into a final local so each span's handler keeps its own index. For
                // example, in text containing 《A》 then 《B》, the span over 《A》 gets 0 and the one
                // over 《B》 gets 1.
                final int idx = spanIndex;
                // The span covers both brackets, because the end b2 + 1 is exclusive. It draws in
                // the brand colour with no underline.
                ss.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (idx == 0) {
                            openAgreement();
                        } else {
                            openPriceNote();
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(getResources().getColor(R.color.color_brand));
                        ds.setUnderlineText(false);
                    }
                }, start, b2 + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Resuming the search after the closing bracket keeps pairs from overlapping.
                si = b2 + 1;
                spanIndex++;
            }
            agreeText.setText(ss);
            // Without LinkMovementMethod the ClickableSpans would be coloured but would not react
            // to taps.
            agreeText.setMovementMethod(LinkMovementMethod.getInstance());
            // The initial colours must match the checkbox state from the layout before the user
            // touches anything.
            refreshAgree.run();
        }

        // Renders from the intent first so the screen is filled before either request returns. A
        // catalog reply calls refreshViews again.
        refreshViews();
        loadBalance();
        loadCatalog();
    }

    /**
     * Derives every visible field from the current state, so it can rerun after applyCatalog. The
     * title prefers scope plus plan, then skuName, then scope, then plan, then a fallback string.
     * Scope is gridName, else subjectName. For example, an empty gridName, a set subjectName and
     * durationDays 90 give the formatted subject-plus-quarter title.
     */
    private void refreshViews() {
        String plan = "";
        if (durationDays == 365) plan = getString(R.string.copy_gridm_plan_year_plain);
        else if (durationDays == 90) plan = getString(R.string.copy_gridm_plan_quarter);
        else if (durationDays == 30) plan = getString(R.string.copy_gridm_plan_month);

        String scope = !TextUtils.isEmpty(gridName) ? gridName : (!TextUtils.isEmpty(subjectName) ? subjectName : "");

        String title;
        if (!TextUtils.isEmpty(scope) && !TextUtils.isEmpty(plan)) {
            title = getString(R.string.copy_parity215_sko_goods_title_fmt, scope, plan);
        } else if (!TextUtils.isEmpty(skuName)) {
            title = skuName;
        } else if (!TextUtils.isEmpty(scope)) {
            title = scope;
        } else if (!TextUtils.isEmpty(plan)) {
            title = plan;
        } else {
            title = getString(R.string.copy_parity215_sko_goods_fallback);
        }
        tvGoodsTitle.setText(title);

        // The detailed subtitle needs both counts. Otherwise it uses subject (or scope) with the
        // plan label, or whichever one is present, and may end up empty.
        if (contentCount > 0 && durationDays > 0) {
            tvGoodsSub.setText(getString(R.string.copy_parity215_sko_goods_sub_fmt,
                    subjectName, contentCount, durationDays));
        } else {
            String base = !TextUtils.isEmpty(subjectName) ? subjectName : scope;
            if (!TextUtils.isEmpty(base) && !TextUtils.isEmpty(plan)) {
                tvGoodsSub.setText(getString(R.string.copy_parity215_sko_goods_sub_plain_fmt, base, plan));
            } else if (!TextUtils.isEmpty(base)) {
                tvGoodsSub.setText(base);
            } else {
                tvGoodsSub.setText(plan);
            }
        }

        // A non-positive price shows the pending label and a generic confirm button. The
        // original-price line is considered only when there is a price.
        if (priceCoin > 0) {
            tvAmount.setText(getString(R.string.copy_sko_amount_fmt, formatCoin(priceCoin)));
            btnPrimary.setText(getString(R.string.copy_sko_cta_fmt, formatCoin(priceCoin)));
            showOriginalPrice();
        } else {
            tvAmount.setText(R.string.copy_parity215_sko_amount_pending);
            btnPrimary.setText(R.string.copy_gridm_btn_confirm_pay);
        }
        // The expiry text is computed from today and durationDays, so it changes once the catalog
        // supplies a duration.
        tvExpire.setText(TextFormatUtils.formatDateFromToday(durationDays));
    }

    /**
     * Builds the saving line. For example, price 1990 and original 2990 give 原价 2,990 · 已省 1,000,
     * with 2,990 struck through and everything from 已省 onward in the deep brand colour. It returns
     * early, leaving the view as it is, when the layout lacks the view or there is no saving.
     */
    private void showOriginalPrice() {
        TextView lineOrig = (TextView) findViewById(R.id.tv_orig_line);
        if (lineOrig == null || priceCoinOrig <= priceCoin) {
            return;
        }
        String origStr = formatCoin(priceCoinOrig);
        String line = "原价 " + origStr + " · 已省 " + formatCoin(priceCoinOrig - priceCoin);
        SpannableString span = new SpannableString(line);
        // The first match is the original amount, because the prefix before it contains no digits.
        int s0 = line.indexOf(origStr);
        if (s0 >= 0) {
            span.setSpan(new StrikethroughSpan(), s0, s0 + origStr.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        int s1 = line.indexOf("已省");
        if (s1 >= 0) {
            span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_brand_deep)),
                    s1, line.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        lineOrig.setText(span);
        lineOrig.setVisibility(View.VISIBLE);
    }

    /**
     * Groups thousands with commas under Locale.CHINA, so 12345 becomes 12,345. Int prices widen
     * to long.
     */
    private static String formatCoin(long n) {
        return String.format(Locale.CHINA, "%,d", n);
    }

    /**
     * Opens the bundled member agreement page in UserRulesWebActivity. Any failure to start it is
     * only logged.
     */
    private void openAgreement() {
        try {
            Intent it = new Intent(this, UserRulesWebActivity.class);
            it.putExtra("share_title", "会员服务协议");
            it.putExtra("share_url", "file:///android_asset/member_service_agreement_v2.html");
            it.putExtra("memberAgreeChipTap", true);
            startActivity(it);
            Log.i("yhzj", "sku_order open agreement");
        } catch (Throwable ignored) {
            LogUtils.logIgnored(ignored);
        }
    }

    /**
     * Opens the price note for the current subjectCode. Launch failures are logged and otherwise
     * ignored.
     */
    private void openPriceNote() {
        try {
            Intent it = new Intent(this, SkuPriceNoteActivity.class);
            it.putExtra("subjectCode", subjectCode);
            startActivity(it);
            Log.i("yhzj", "sku_order open price note");
        } catch (Throwable ignored) {
            LogUtils.logIgnored(ignored);
        }
    }

    /**
     * Requests the wallet for the stored user id, or an empty string when none is stored, with a
     * 12-second timeout. Only a non-null reply updates the balance line; errors leave the text as
     * laid out.
     */
    private void loadBalance() {
        String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        ApiClients.getIpService().coinWallet(userId)
                .timeout(12L, TimeUnit.SECONDS)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<CoinWalletBean>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }

                    @Override
                    public void onSuccess(CoinWalletBean data) {
                        if (data == null) return;
                        tvBalance.setText(getString(R.string.copy_sko_balance_fmt, data.getBalance()));
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                });
    }

    /**
     * Skips the request when the intent already supplied every field refreshViews uses, including
     * an original price above the current one. Otherwise the reply goes to applyCatalog, and
     * errors are silent.
     */
    private void loadCatalog() {
        if (!TextUtils.isEmpty(skuName) && contentCount > 0 && durationDays > 0
                && priceCoin > 0 && !TextUtils.isEmpty(gridName) && !TextUtils.isEmpty(subjectName)
                && priceCoinOrig > priceCoin) {
            return;
        }
        String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        ApiClients.getIpService().getMemberCatalog(userId, subjectCode)
                .timeout(12L, TimeUnit.SECONDS)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<MemberCatalogBean>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }

                    @Override
                    public void onSuccess(MemberCatalogBean data) {
                        applyCatalog(data);
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                });
    }

    /**
     * Picks one SKU, in this order: the one whose code equals skuCode; else the 365-day SKU with
     * the smallest sort value; else the first in the list; else none. A null SKU list is treated
     * as empty.
     */
    private void applyCatalog(MemberCatalogBean catalog) {
        if (catalog == null) return;
        List<MemberCatalogBean.Sku> skus = catalog.getSkus() == null ? new ArrayList<>() : catalog.getSkus();
        MemberCatalogBean.Sku cur = null;
        if (!TextUtils.isEmpty(skuCode)) {
            for (MemberCatalogBean.Sku s : skus) {
                if (skuCode.equals(s.getSkuCode())) {
                    cur = s;
                    break;
                }
            }
        }
        if (cur == null) {
            for (MemberCatalogBean.Sku s : skus) {
                if (s.getDurationDays() == 365) {
                    // Strict less-than keeps the earlier SKU when two sort values tie.
                    if (cur == null || s.getSort() < cur.getSort()) {
                        cur = s;
                    }
                }
            }
        }
        if (cur == null && !skus.isEmpty()) {
            cur = skus.get(0);
        }
        String catGrid = "";
        if (cur != null) {
            // Only fields that are still empty or non-positive are filled, so intent values win
            // over the catalog.
            if (TextUtils.isEmpty(skuCode)) {
                skuCode = cur.getSkuCode();
            }
            if (TextUtils.isEmpty(skuName)) {
                skuName = TextFormatUtils.stripParenSuffix(cur.getSkuName());
            }
            if (priceCoin <= 0) {
                priceCoin = cur.getPriceCoin();
            }
            if (durationDays <= 0) {
                durationDays = cur.getDurationDays();
            }
            if (contentCount <= 0) {
                contentCount = cur.getContentCount();
            }
            // The SKU's first grid code is mapped to a grid name. If no grid matches, the raw code
            // stays in catGrid and may become gridName.
            catGrid = TextFormatUtils.cutAtComma(cur.getGridCodes());
            if (!TextUtils.isEmpty(catGrid) && catalog.getGrids() != null) {
                for (MemberCatalogBean.Grid g : catalog.getGrids()) {
                    if (catGrid.equals(g.getGridCode())) {
                        catGrid = g.getGridName();
                        break;
                    }
                }
            }
        }
        if (TextUtils.isEmpty(gridName)) {
            gridName = catGrid;
        }
        if (TextUtils.isEmpty(subjectName)) {
            // Falls back to the subject code when the catalog has no subject name.
            String raw = TextUtils.isEmpty(catalog.getSubjectName())
                    ? catalog.getSubjectCode() : catalog.getSubjectName();
            subjectName = TextFormatUtils.skipLeadingDigits(raw);
        }
        // Derives an original price from the member discount when none above the price is known.
        // For example, price 800 with discount 0.8 gives round(800 / 0.8) = 1000. A discount
        // outside the open range 0 to 1, or a zero anchor, leaves it unchanged.
        if (priceCoinOrig <= priceCoin && catalog.getDiscounts() != null) {
            double discount = catalog.getDiscounts().getMemberDiscount();
            int anchor = priceCoin > 0 ? priceCoin : (cur != null ? cur.getPriceCoin() : 0);
            if (discount > 0 && discount < 1 && anchor > 0) {
                priceCoinOrig = (int) Math.round(anchor / discount);
            }
        }
        // Re-renders with the merged values. This runs even when no SKU was found, since the
        // subject name may still have changed.
        refreshViews();
    }

    /**
     * Ignores taps silently while a request is pending or when there is no skuCode, and shows a
     * toast when the agreement box is unchecked.
     */
    private void submitOrder() {
        if (TextUtils.isEmpty(skuCode) || submitting) return;
        if (!cbAgree.isChecked()) {
            Toast.makeText(this, getString(R.string.copy_sko_agree_needed), Toast.LENGTH_SHORT).show();
            return;
        }
        submitting = true;
        // The dimmed button marks the pending request. Both callbacks restore full opacity.
        btnPrimary.setAlpha(0.7f);
        final String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        ApiClients.getIpService().createSkuOrder(userId, skuCode)
                .timeout(12L, TimeUnit.SECONDS)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<SkuOrderBean>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }

                    @Override
                    public void onSuccess(SkuOrderBean data) {
                        submitting = false;
                        btnPrimary.setAlpha(1f);
                        // A reply counts as an order only if it is non-null, ok and carries an
                        // order number. Otherwise the server message, or an empty string, goes
                        // into the failure toast.
                        if (data == null || !data.isOk() || TextUtils.isEmpty(data.getOrderNo())) {
                            Toast.makeText(SkuOrderActivity.this,
                                    getString(R.string.copy_gridm_pay_fail_fmt, data == null ? "" : String.valueOf(data.getMsg())),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The pay screen gets price, code and name from the server reply, but
                        // subject and grid fields from this screen. This activity is not finished,
                        // so back returns here.
                        Intent it = new Intent(SkuOrderActivity.this, SkuPayActivity.class);
                        it.putExtra("orderNo", data.getOrderNo());
                        it.putExtra("priceCoin", data.getPriceCoin());
                        it.putExtra("skuCode", data.getSkuCode());
                        it.putExtra("skuName", TextFormatUtils.stripParenSuffix(data.getSkuName()));
                        it.putExtra("subjectCode", subjectCode);
                        it.putExtra("subjectName", subjectName);
                        it.putExtra("gridName", gridName);
                        startActivity(it);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A network failure or timeout frees the guard so the user can retry.
                        submitting = false;
                        btnPrimary.setAlpha(1f);
                        Toast.makeText(SkuOrderActivity.this,
                                getString(R.string.copy_gridm_pay_fail_fmt, ""),
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
