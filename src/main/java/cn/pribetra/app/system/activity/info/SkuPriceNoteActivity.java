/*
 * Explains how a subject's member price is built from the member catalog fetched from the server.
 * onCreate takes the subject code from the Intent, keeping the default when none is given, binds
 * the labels and starts loadCatalog. A null body, a request error or a catalog without a 365-day
 * SKU shows the load-failure text. Otherwise bindCatalog picks the lowest-sort year, month and
 * quarter SKUs, derives a per-item unit price from the year price and the member discount, and
 * fills the formula, four label and value rows, and the note.
 */
package cn.pribetra.app.system.activity.info;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.MemberCatalogBean;
import cn.pribetra.app.system.activity.base.ThemedAppCompatActivity;
import cn.pribetra.app.uilts.AppPreferences;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * 比价说明页:拉取会员目录,展示年档价格公式及月/季档价格。
 */
public class SkuPriceNoteActivity extends ThemedAppCompatActivity {

    private TextView formulaView;
    private TextView noteView;
    private TextView r1LabelView;
    private TextView r1ValueView;
    private TextView r2LabelView;
    private TextView r2ValueView;
    private TextView r3LabelView;
    private TextView r3ValueView;
    private TextView r4LabelView;
    private TextView r4ValueView;
    private TextView stateView;
    /**
     * Subject sent with the catalog request; replaced only by a non-empty Intent extra.
     */
    private String subjectCode = "7000";

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_sku_price_note);

        Intent in = getIntent();
        // A null Intent is treated like a missing extra.
        String sc = in == null ? null : in.getStringExtra("subjectCode");
        if (!TextUtils.isEmpty(sc)) subjectCode = sc;

        formulaView = findViewById(R.id.tv_formula);
        noteView = findViewById(R.id.tv_note);
        r1LabelView = findViewById(R.id.b215_r1_label);
        r1ValueView = findViewById(R.id.b215_r1_value);
        r2LabelView = findViewById(R.id.b215_r2_label);
        r2ValueView = findViewById(R.id.b215_r2_value);
        r3LabelView = findViewById(R.id.b215_r3_label);
        r3ValueView = findViewById(R.id.b215_r3_value);
        r4LabelView = findViewById(R.id.b215_r4_label);
        r4ValueView = findViewById(R.id.b215_r4_value);
        stateView = findViewById(R.id.tv_state);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });

        loadCatalog();
    }

    /**
     * Shared failure path for a null catalog, a request error and a catalog with no yearly SKU.
     */
    private void showLoadFailure() {
        stateView.setVisibility(View.VISIBLE);
        stateView.setText(R.string.copy_gridm_load_fail);
    }

    private void loadCatalog() {
        String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        // Requests the catalog for the stored user id and the chosen subject; a stall longer than
        // 12 seconds turns into the error path.
        ApiClients.getIpService().getMemberCatalog(uid, subjectCode)
                .timeout(12, TimeUnit.SECONDS)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<MemberCatalogBean>() {
                    @Override public void onSubscribe(Disposable d) {}
                    @Override public void onSuccess(MemberCatalogBean data) {
                        if (data == null) { showLoadFailure(); return; }
                        bindCatalog(data);
                    }
                    @Override public void onError(Throwable e) {
                        showLoadFailure();
                    }
                });
    }

    /**
     * Three decimals in the US locale, so the dot is always the separator: 0.3 becomes 0.300.
     */
    private static String formatRate(double r) {
        return String.format(Locale.US, "%.3f", r);
    }

    private void bindCatalog(MemberCatalogBean catalog) {
        MemberCatalogBean.Sku sku = null;
        MemberCatalogBean.Sku skuMonth = null;
        MemberCatalogBean.Sku skuQuarter = null;
        // A null SKU list is treated as empty, which leaves the yearly SKU unset and leads to the
        // failure text below.
        List<MemberCatalogBean.Sku> skus = catalog.getSkus() == null
                ? new ArrayList<MemberCatalogBean.Sku>() : catalog.getSkus();
        // Pick the lowest-sort SKU of each duration (year, month, quarter)
        for (MemberCatalogBean.Sku s : skus) {
            // On equal sort values the first SKU seen is kept, since only a strictly smaller sort
            // replaces it; durations other than 365, 30 and 90 days are ignored.
            if (s.getDurationDays() == 365 && (sku == null || s.getSort() < sku.getSort())) {
                sku = s;
            }
            if (s.getDurationDays() == 30 && (skuMonth == null || s.getSort() < skuMonth.getSort())) {
                skuMonth = s;
            }
            if (s.getDurationDays() == 90 && (skuQuarter == null || s.getSort() < skuQuarter.getSort())) {
                skuQuarter = s;
            }
        }
        // The yearly SKU is required; missing month and quarter SKUs are priced from rates further
        // down.
        if (sku == null) { showLoadFailure(); return; }

        TextFormatUtils.skipLeadingDigits(
                TextUtils.isEmpty(catalog.getSubjectName()) ? catalog.getSubjectCode() : catalog.getSubjectName());
        // Only the part of the yearly SKU's grid codes before the first comma is used; when the
        // catalog has grids it goes through resolveGridName, otherwise the raw code is shown.
        String gridCodes = TextFormatUtils.cutAtComma(sku.getGridCodes());
        String gridBase = catalog.getGrids() != null
                ? TextFormatUtils.resolveGridName(catalog, gridCodes) : gridCodes;

        int contentCount = sku.getContentCount();
        // Without a discounts block the defaults are a 0.7 member discount, a 0.107 month rate and
        // a 0.286 quarter rate.
        double memberDiscount = catalog.getDiscounts() == null ? 0.7 : catalog.getDiscounts().getMemberDiscount();
        double monthRate = catalog.getDiscounts() == null ? 0.107 : catalog.getDiscounts().getMonthRate();
        double quarterRate = catalog.getDiscounts() == null ? 0.286 : catalog.getDiscounts().getQuarterRate();

        // Raises a non-positive content count to 1 so the unit price has a divisor; a positive
        // count is left unchanged.
        if (contentCount <= 0 || memberDiscount <= 0) contentCount = Math.max(contentCount, 1);
        // The unit price removes the discount per item and is at least 1: year price 700, 10 items
        // and discount 0.7 give round(700 / 7) = 100, so contentValue is 1000.
        int unit = Math.max(1, (int) Math.round(sku.getPriceCoin() / (contentCount * memberDiscount)));
        // Multiplied as long so a large count times the unit price cannot overflow int.
        long contentValue = (long) contentCount * unit;
        // A missing month SKU is priced from the year price, 700 × 0.107 = 74.9 rounding to 75; a
        // missing quarter SKU gives 700 × 0.286 = 200.2, rounding to 200.
        int monthPrice = skuMonth == null
                ? (int) Math.round(sku.getPriceCoin() * monthRate)
                : skuMonth.getPriceCoin();
        int quarterPrice = skuQuarter == null
                ? (int) Math.round(sku.getPriceCoin() * quarterRate)
                : skuQuarter.getPriceCoin();
        // Discount as a whole percentage for the label, so 0.7 becomes 70.
        long rate = Math.round(memberDiscount * 100);

        formulaView.setText(getString(R.string.copy_parity215_skn_formula_fmt, gridBase));
        r1LabelView.setText(getString(R.string.copy_parity215_skn_r1_label_fmt, gridBase, contentCount));
        r1ValueView.setText(getString(R.string.copy_parity215_skn_r1_value_fmt, formatCoin(contentCount), unit, formatCoin(contentValue)));
        r2LabelView.setText(getString(R.string.copy_parity215_skn_r2_label_fmt, rate));
        r2ValueView.setText(getString(R.string.copy_parity215_skn_r2_value_fmt, formatCoin(sku.getPriceCoin())));
        r3LabelView.setText(getString(R.string.copy_parity215_skn_month_label_fmt, formatRate(monthRate)));
        r3ValueView.setText(getString(R.string.copy_parity215_skn_value_coin_fmt, formatCoin(monthPrice)));
        r4LabelView.setText(getString(R.string.copy_parity215_skn_quarter_label_fmt, formatRate(quarterRate)));
        r4ValueView.setText(getString(R.string.copy_parity215_skn_value_coin_fmt, formatCoin(quarterPrice)));
        noteView.setText(R.string.copy_parity215_skn_note);
    }

    /**
     * Same comma grouping as the pay screen, so 1000 becomes 1,000.
     */
    private static String formatCoin(long n) {
        return String.format(Locale.CHINA, "%,d", n);
    }
}
