/*
 * Shows renewal plans for one subject, lets the user pick one of three fixed-duration SKUs and
 * creates an order for it. onCreate reads the subject code from the intent, binds the views and
 * calls loadCatalog. A successful catalog response goes to bindCatalog, which fills the skus
 * slots, picks a grid code and the latest matching ticket end date, then calls selectPlan.
 * selectPlan and purchase both read the shared skus array and selectedIndex, so neither does
 * anything until the catalog is bound. purchase guards itself with the purchasing flag and hands
 * the created order to SkuPayActivity.
 */
package cn.pribetra.app.system.activity.info;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.MemberCatalogBean;
import cn.pribetra.app.entity.learn.SkuOrderBean;
import cn.pribetra.app.system.activity.base.ThemedAppCompatActivity;
import cn.pribetra.app.uilts.AppPreferences;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SkuRenewActivity extends ThemedAppCompatActivity {

    /**
     * Replaced in onCreate only by a non-empty subjectCode extra. It also filters tickets in
     * bindCatalog and is forwarded to the pay screen.
     */
    private String subjectCode = "7000";
    private String subjectName = "";
    private String gridName = "";
    private String gridCode = "";
    /**
     * Latest end date among this subject's grid tickets. When it is empty, selectPlan shows the
     * plain subtitle instead of the date shift.
     */
    private String endAt = "";

    private TextView subjectText;
    private TextView renewTitleText;
    private TextView shiftText;
    private TextView stateText;
    private TextView primaryButton;

    private View monthPlan;
    private View quarterPlan;
    private View yearPlan;

    private TextView monthName;
    private TextView quarterName;
    private TextView yearName;
    private TextView monthPrice;
    private TextView quarterPrice;
    private TextView yearPrice;
    private TextView monthPlus;
    private TextView quarterPlus;
    private TextView yearPlus;

    /**
     * Slot 0 holds the 30-day SKU, slot 1 the 90-day one and slot 2 the 365-day one. A null slot
     * means the catalog had no such SKU, and that plan is disabled.
     */
    private final MemberCatalogBean.Sku[] skus = new MemberCatalogBean.Sku[3];
    /**
     * Starts on the 90-day slot. bindCatalog reapplies it through selectPlan, which leaves it
     * unchanged if that slot is empty.
     */
    private int selectedIndex = 1;
    /**
     * True while an order request is in flight, so repeated taps cannot create a second order.
     */
    private boolean purchasing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sku_renew);

        if (getIntent() != null) {
            String code = getIntent().getStringExtra("subjectCode");
            if (!TextUtils.isEmpty(code)) subjectCode = code;
        }

        subjectText = findViewById(R.id.tv_subject);
        renewTitleText = findViewById(R.id.tv_renew_title);
        shiftText = findViewById(R.id.tv_shift);
        stateText = findViewById(R.id.tv_state);
        primaryButton = findViewById(R.id.btn_primary);

        monthPlan = findViewById(R.id.plan_month);
        quarterPlan = findViewById(R.id.plan_quarter);
        yearPlan = findViewById(R.id.plan_year);

        monthName = findViewById(R.id.b215_m_name);
        quarterName = findViewById(R.id.b215_q_name);
        yearName = findViewById(R.id.b215_y_name);
        monthPrice = findViewById(R.id.tv_m_price);
        quarterPrice = findViewById(R.id.tv_q_price);
        yearPrice = findViewById(R.id.tv_y_price);
        monthPlus = findViewById(R.id.tv_m_plus);
        quarterPlus = findViewById(R.id.tv_q_plus);
        yearPlus = findViewById(R.id.tv_y_plus);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        monthPlan.setOnClickListener(v -> selectPlan(0));
        quarterPlan.setOnClickListener(v -> selectPlan(1));
        yearPlan.setOnClickListener(v -> selectPlan(2));
        primaryButton.setOnClickListener(v -> purchase());

        // The catalog request starts last, after every view field is assigned, because its
        // callbacks write to those views.
        loadCatalog();
    }

    private void loadCatalog() {
        // An absent user id is sent as an empty string; the request is still made.
        String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        stateText.setVisibility(View.GONE);
        // Requests time out after 12 seconds. A timeout reaches onError and shows the same failure
        // state as a null body.
        ApiClients.getInstance().getMemberCatalog(userId, subjectCode)
                .timeout(12, TimeUnit.SECONDS)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<MemberCatalogBean>() {
                    @Override
                    public void onSuccess(MemberCatalogBean bean) {
                        if (bean == null) {
                            showLoadError();
                        } else {
                            bindCatalog(bean);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        showLoadError();
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }
                });
    }

    /**
     * Disables the buy button and dims it to half opacity, so no purchase can start while no
     * catalog is shown.
     */
    private void showLoadError() {
        stateText.setVisibility(View.VISIBLE);
        stateText.setText(R.string.copy_gridm_load_fail);
        primaryButton.setEnabled(false);
        primaryButton.setAlpha(0.5f);
    }

    private void bindCatalog(MemberCatalogBean bean) {
        // Falls back to the subject code when the name is empty, then passes the value through
        // TextFormatUtils.skipLeadingDigits before display.
        String raw = TextUtils.isEmpty(bean.getSubjectName()) ? bean.getSubjectCode() : bean.getSubjectName();
        subjectName = TextFormatUtils.skipLeadingDigits(raw);
        subjectText.setText(subjectName);

        List<MemberCatalogBean.Sku> source = bean.getSkus() == null
                ? new ArrayList<MemberCatalogBean.Sku>()
                : bean.getSkus();
        // Only durations of exactly 30, 90 or 365 days get a slot, and among duplicates the lowest
        // sort value wins. Example: SKUs (30 days, sort 5), (30, sort 2), (90, sort 1) and (180,
        // sort 0) put the sort-2 SKU in slot 0 and the 90-day one in slot 1. Slot 2 stays empty
        // and the 180-day SKU is ignored.
        for (MemberCatalogBean.Sku sku : source) {
            int idx = sku.getDurationDays() == 30 ? 0
                    : sku.getDurationDays() == 90 ? 1
                    : sku.getDurationDays() == 365 ? 2 : -1;
            if (idx < 0) continue;
            if (skus[idx] == null || sku.getSort() < skus[idx].getSort()) {
                skus[idx] = sku;
            }
        }
        gridCode = "";
        // Takes the first SKU in list order whose grid codes give a non-empty result from
        // TextFormatUtils.cutAtComma.
        for (MemberCatalogBean.Sku sku : source) {
            gridCode = TextFormatUtils.cutAtComma(sku.getGridCodes());
            if (!TextUtils.isEmpty(gridCode)) break;
        }

        if (bean.getMyTickets() != null) {
            // Only tickets of this subject with scope type grid count. A ticket grid code that is
            // non-empty and not the wildcard overrides the SKU-derived code, so the last such
            // ticket wins.
            for (MemberCatalogBean.Ticket ticket : bean.getMyTickets()) {
                if (!subjectCode.equals(ticket.getSubjectCode())) continue;
                if (!"grid".equals(ticket.getScopeType())) continue;
                // endAt is replaced when either side is null or when the ticket's truncated date
                // compares greater. A null ticket date overwrites it with null, which selectPlan
                // treats as empty.
                if (endAt == null || ticket.getEndAt() == null
                        || TextFormatUtils.truncateDate(ticket.getEndAt())
                        .compareTo(TextFormatUtils.truncateDate(endAt)) > 0) {
                    endAt = ticket.getEndAt();
                }
                String ticketGridCode = TextFormatUtils.cutAtComma(ticket.getGridCodes());
                if (!TextUtils.isEmpty(ticketGridCode) && !"*".equals(ticketGridCode)) {
                    gridCode = ticketGridCode;
                }
            }
        }
        gridName = TextFormatUtils.resolveGridName(bean, gridCode);
        renewTitleText.setText(getString(R.string.copy_skr_renew_fmt, gridName));

        // Fills the price and duration labels for each slot. An empty slot gets the no-price text
        // and its plan view is disabled; selectPlan also refuses that slot directly.
        for (int idx = 0; idx < 3; idx++) {
            MemberCatalogBean.Sku sku = skus[idx];
            TextView price = idx == 0 ? monthPrice : idx == 1 ? quarterPrice : yearPrice;
            TextView plus = idx == 0 ? monthPlus : idx == 1 ? quarterPlus : yearPlus;
            if (sku == null) {
                price.setText(R.string.copy_gridm_no_price);
                plus.setText("");
                planView(idx).setEnabled(false);
                continue;
            }
            price.setText(String.valueOf(sku.getPriceCoin()));
            plus.setText(getString(R.string.copy_skr_plus_fmt, sku.getDurationDays()));
        }
        // Reapplies the default selection so the button label and shift text show the loaded
        // prices. If slot 1 is empty, nothing is highlighted.
        selectPlan(selectedIndex);
    }

    private void selectPlan(int idx) {
        // Taps on an empty slot are ignored, and so is any tap before the catalog loads.
        if (skus[idx] == null) return;
        selectedIndex = idx;
        // Every plan is restyled: the chosen one gets the on background and deep brand color, the
        // others get the off style.
        for (int i = 0; i < 3; i++) {
            boolean on = i == idx;
            planView(i).setBackgroundResource(on ? R.drawable.bg_plan_on_v2 : R.drawable.bg_plan_off_v2);
            TextView name = planNameView(i);
            if (name != null) {
                name.setTextColor(getResources().getColor(on ? R.color.color_brand_deep : R.color.color_text_sub));
            }
        }
        MemberCatalogBean.Sku sku = skus[idx];
        primaryButton.setText(getString(R.string.copy_skr_cta_fmt, sku.getPriceCoin()));
        // With a known end date, the text shows the truncated current end and
        // TextFormatUtils.shiftDate of it by the SKU's duration. For example, a 90-day plan passes
        // 90 as the shift.
        if (TextUtils.isEmpty(endAt)) {
            shiftText.setText(R.string.copy_skr_sub);
        } else {
            shiftText.setText(getString(R.string.copy_parity215_skr_shift_fmt,
                    TextFormatUtils.truncateDate(endAt),
                    TextFormatUtils.shiftDate(endAt, sku.getDurationDays()),
                    sku.getDurationDays()));
        }
    }

    /**
     * Any index other than 0 or 1 maps to the year views.
     */
    private TextView planNameView(int idx) {
        return idx == 0 ? monthName : idx == 1 ? quarterName : yearName;
    }

    private View planView(int idx) {
        return idx == 0 ? monthPlan : idx == 1 ? quarterPlan : yearPlan;
    }

    private void purchase() {
        MemberCatalogBean.Sku sku = skus[selectedIndex];
        // Returns without a request when the selected slot is empty or an order is already
        // pending.
        if (sku == null || purchasing) return;
        purchasing = true;
        // Dimmed to 0.7 as a pending cue. Both callbacks restore full opacity and clear the flag.
        primaryButton.setAlpha(0.7f);
        String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        ApiClients.getInstance().createSkuOrder(userId, sku.getSkuCode())
                .timeout(12, TimeUnit.SECONDS)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<SkuOrderBean>() {
                    @Override
                    public void onSuccess(SkuOrderBean bean) {
                        purchasing = false;
                        primaryButton.setAlpha(1f);
                        // A null body, a not-ok result or a missing order number counts as
                        // failure. The server message is shown only when a body exists.
                        if (bean == null || !bean.isOk() || TextUtils.isEmpty(bean.getOrderNo())) {
                            Toast.makeText(SkuRenewActivity.this,
                                    getString(R.string.copy_gridm_pay_fail_fmt,
                                            bean == null ? "" : String.valueOf(bean.getMsg())),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The order details and this screen's subject and grid names go to the pay
                        // screen. This activity stays open underneath.
                        Intent intent = new Intent(SkuRenewActivity.this, SkuPayActivity.class);
                        intent.putExtra("orderNo", bean.getOrderNo());
                        intent.putExtra("priceCoin", bean.getPriceCoin());
                        intent.putExtra("skuCode", bean.getSkuCode());
                        intent.putExtra("skuName", TextFormatUtils.stripParenSuffix(bean.getSkuName()));
                        intent.putExtra("subjectCode", subjectCode);
                        intent.putExtra("subjectName", subjectName);
                        intent.putExtra("gridName", gridName);
                        startActivity(intent);
                    }

                    @Override
                    public void onError(Throwable t) {
                        // Timeouts and network errors end here, with an empty message in the
                        // failure text.
                        purchasing = false;
                        primaryButton.setAlpha(1f);
                        Toast.makeText(SkuRenewActivity.this,
                                getString(R.string.copy_gridm_pay_fail_fmt, ""),
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }
                });
    }
}
