/*
 * Shows the member purchase page for one subject. It resolves the subject and grid codes from the
 * launch intent and from preferences, fetches the member catalog for the stored user id, and fills
 * three price tiers (30, 90 and 365 days) from SKUs that share the year SKU's grid codes. The tier
 * views, tierSkus and selectedTier are shared state: bindCatalog fills tierSkus, selectTier reads
 * them to label the buy button, and openOrder sends the selected SKU to SkuOrderActivity. A
 * missing id, a failed request or an unusable catalog switches the page to the empty layout, whose
 * retry view runs loadCatalog again.
 */
package cn.pribetra.app.system.activity.info;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.container.SceneTaxonomy;
import cn.pribetra.app.entity.learn.MemberCatalogBean;
import cn.pribetra.app.system.activity.base.AppContext;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;

import network.DataObserver;
import network.ApiClients;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * V9 开通会员页
 *
 *   数据：按 uid 与 subjectCode 拉取会员目录
 *   行为：3 档 SKU（月/季/年）→ 点 [开通] → SkuOrderActivity
 *   加载失败时显示空态
 */
public class MemberOpenV9Activity extends AppContext {

    /**
     * Launch values after onCreate has normalised them; none is null, because start and
     * nonNullOrEmpty turn null into an empty string. resolveSubjectCode and resolveGridCode then
     * replace subjectCode and gridCode, while gridName keeps the raw extra and is passed unchanged
     * to the order page.
     */
    private String subjectCode = "";
    private String gridCode = "";
    private String gridName = "";
    /** 顺序：[0]月、[1]季、[2]年 */
    private final MemberCatalogBean.Sku[] tierSkus = new MemberCatalogBean.Sku[3];
    /**
     * Per-tier views indexed like tierSkus. Any entry is null if the layout lacks that id, so each
     * use checks for null first.
     */
    private final TextView[] priceViews = new TextView[3];
    private final TextView[] dayViews = new TextView[3];
    private final TextView[] originalPriceViews = new TextView[3];
    private final View[] tierViews = new View[3];
    private TextView ctaView;
    private TextView saveView;
    private View contentLayout;
    private View emptyLayout;
    /**
     * Index into tierSkus that openOrder reads. It starts at the year tier, and every successful
     * bind selects index 2 again.
     */
    private int selectedTier = 2;

    /**
     * Null arguments become empty strings so the receiving onCreate never reads a null extra; a
     * null activity makes the call do nothing.
     */
    public static void start(Activity activity, String subjectCode, String gridCode, String gridName) {
        if (activity == null) return;
        Intent intent = new Intent(activity, MemberOpenV9Activity.class);
        intent.putExtra("subjectCode", subjectCode == null ? "" : subjectCode);
        intent.putExtra("gridCode", gridCode == null ? "" : gridCode);
        intent.putExtra("gridName", gridName == null ? "" : gridName);
        activity.startActivity(intent);
    }

    private static String nonNullOrEmpty(String v) { return v == null ? "" : v; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_open_v9);

        // Extras are read first and resolved afterwards. A subject code that is not purely digits,
        // for example "12a", is dropped in favour of the stored course choice.
        Intent intent = getIntent();
        if (intent != null) {
            subjectCode = nonNullOrEmpty(intent.getStringExtra("subjectCode"));
            gridCode = nonNullOrEmpty(intent.getStringExtra("gridCode"));
            gridName = nonNullOrEmpty(intent.getStringExtra("gridName"));
        }
        // Resolution works on the extras read just above, and loadCatalog at the end of onCreate
        // needs subjectCode to be final before it sends the request.
        subjectCode = resolveSubjectCode(subjectCode);
        gridCode = resolveGridCode(gridCode);
        Log.i("MemberOpenV9", "open subject=" + subjectCode + " grid=" + gridCode + " name=" + gridName);

        contentLayout = findViewById(R.id.ll_open_content);
        emptyLayout = findViewById(R.id.ll_open_empty);

        View retry = findViewById(R.id.tv_open_retry);
        if (retry != null) retry.setOnClickListener(this::onRetryClick);

        View back = findViewById(R.id.btn_open_back);
        if (back != null) back.setOnClickListener(this::onBackClick);

        // The array index fixes the tier (0 month, 1 quarter, 2 year), matching the duration
        // mapping in bindCatalog.
        priceViews[0] = findViewById(R.id.tv_tier_month_price);
        priceViews[1] = findViewById(R.id.tv_tier_quarter_price);
        priceViews[2] = findViewById(R.id.tv_tier_year_price);
        dayViews[0] = findViewById(R.id.tv_tier_month_days);
        dayViews[1] = findViewById(R.id.tv_tier_quarter_days);
        dayViews[2] = findViewById(R.id.tv_tier_year_days);
        originalPriceViews[0] = findViewById(R.id.tv_tier_month_orig);
        originalPriceViews[1] = findViewById(R.id.tv_tier_quarter_orig);
        originalPriceViews[2] = findViewById(R.id.tv_tier_year_orig);
        tierViews[0] = findViewById(R.id.tier_month);
        tierViews[1] = findViewById(R.id.tier_quarter);
        tierViews[2] = findViewById(R.id.tier_year);
        ctaView = findViewById(R.id.tv_open_cta);
        saveView = findViewById(R.id.tv_tier_year_save);

        // idx is copied to a final local so that each lambda captures its own tier index rather
        // than the loop counter.
        for (int i = 0; i < tierViews.length; i++) {
            final int idx = i;
            if (tierViews[i] != null) tierViews[i].setOnClickListener(v -> onTierClick(idx, v));
        }
        if (ctaView != null) {
            ctaView.setOnClickListener(this::onCtaClick);
        }
        View compareRow = findViewById(R.id.row_open_compare);
        if (compareRow != null) compareRow.setOnClickListener(this::onCompareClick);

        // Runs last so that every view the callbacks touch has already been looked up.
        loadCatalog();
    }

    private void onRetryClick(View v) {
        loadCatalog();
    }

    private void onBackClick(View v) {
        finish();
    }

    private void onTierClick(int idx, View v) {
        selectTier(idx);
    }

    private void onCtaClick(View v) {
        openOrder();
    }

    private void onCompareClick(View v) {
        startActivity(new Intent(this, MemberCompareActivity.class));
    }

    /**
     * Needs both a non-empty stored user_id and a non-empty subjectCode; if either is missing, it
     * shows the empty state and sends no request.
     */
    private void loadCatalog() {
        String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        if (uid == null || uid.isEmpty() || subjectCode.isEmpty()) {
            Log.w("MemberOpenV9", "missing uid/subject uid=" + uid + " subject=" + subjectCode);
            showEmpty();
            return;
        }
        // The request is abandoned after 12 seconds. On success the catalog is bound; a null body,
        // or a catalog that bindCatalog rejects, shows the empty layout.
        ApiClients.getInstance().getMemberCatalog(uid, subjectCode)
                .timeout(12, TimeUnit.SECONDS)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<MemberCatalogBean>() {
                    @Override
                    public void onSuccess(MemberCatalogBean data) {
                        Log.i("MemberOpenV9", "catalog skus=" + (data == null || data.getSkus() == null ? 0 : data.getSkus().size()));
                        if (data == null || !bindCatalog(data)) {
                            showEmpty();
                        }
                    }

                    @Override
                    public void onFinal() {
                    }

                    // A network failure shows a short toast and the empty layout, from which the
                    // retry view can reload.
                    @Override
                    public void onNetError(int code, String msg) {
                        Log.w("MemberOpenV9", "catalog netError " + code + " " + msg);
                        Toast.makeText(MemberOpenV9Activity.this, R.string.copy_perm930_unlock_degraded, Toast.LENGTH_SHORT).show();
                        showEmpty();
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                    }
                });
    }

    /**
     * Accepts the request only if it is one or more digits after trimming. Otherwise it returns
     * the trimmed user_choose_course_code preference, which may itself be empty; in that case
     * loadCatalog stops early.
     */
    private String resolveSubjectCode(String requested) {
        String fromReq = requested == null ? "" : requested.trim();
        if (!fromReq.isEmpty() && fromReq.matches("\\d+")) return fromReq;
        String chosen = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
        return chosen == null ? "" : chosen.trim();
    }

    /**
     * Asks SceneTaxonomy to map the trimmed code. A null or empty mapping, or any thrown error
     * (which is logged), keeps the trimmed input.
     */
    private String resolveGridCode(String requested) {
        String code = requested == null ? "" : requested.trim();
        try {
            String mapped = SceneTaxonomy.gridCodeForScene(this, code);
            if (mapped != null && !mapped.isEmpty()) return mapped;
        } catch (Throwable ignored) {
            LogUtils.logError(ignored);
        }
        return code;
    }

    /**
     * Returns false, so the caller shows the empty layout, when there are no SKUs or no 365-day
     * SKU. Otherwise the year SKU picked by findYearSku sets the grid filter, and each matching
     * SKU of 30, 90 or 365 days fills its tier. It then updates the hero texts, the compare line
     * and the default selection.
     */
    private boolean bindCatalog(MemberCatalogBean data) {
        List<MemberCatalogBean.Sku> skus = data.getSkus();
        if (skus == null || skus.isEmpty()) return false;
        MemberCatalogBean.Sku scrum930Sku = findYearSku(skus);
        if (scrum930Sku == null) return false;
        // Trimmed grid codes of the chosen year SKU. An empty value turns the grid filter off, so
        // every SKU with a tier duration is bound.
        String targetGrid = scrum930Sku.getGridCodes() == null
                ? "" : scrum930Sku.getGridCodes().trim();
        // A missing or non-positive discount becomes 0, which computeOriginalPrice treats as no
        // discount.
        double memberDiscount = (data.getDiscounts() == null || data.getDiscounts().getMemberDiscount() <= 0)
                ? 0d : data.getDiscounts().getMemberDiscount();
        // 遍历 SKU：仅绑定同 gridCode（或目标档 gridCode 为空时）的 3 档
        for (MemberCatalogBean.Sku sku : skus) {
            if (sku == null) continue;
            String skuGrid = sku.getGridCodes() == null ? "" : sku.getGridCodes().trim();
            // This is an exact comparison of trimmed strings, unlike the substring test in
            // findYearSku.
            if (!targetGrid.isEmpty() && !targetGrid.equals(skuGrid)) continue;
            // Only durations of exactly 30, 90 and 365 days map to tiers; all others are skipped.
            // If two SKUs share a duration, the later one in the list overwrites the earlier one.
            int idx = -1;
            if (sku.getDurationDays() == 30) idx = 0;
            else if (sku.getDurationDays() == 90) idx = 1;
            else if (sku.getDurationDays() == 365) idx = 2;
            if (idx < 0) continue;
            tierSkus[idx] = sku;
            if (priceViews[idx] != null) priceViews[idx].setText(formatPrice(sku.getPriceCoin()));
            if (dayViews[idx] != null) dayViews[idx].setText(getString(R.string.copy_v9_open_member_days_fmt, sku.getDurationDays()));
            // With discount 0.6 and price 300, the original price is 500, so 500 is shown struck
            // through. With no valid discount it is 0, and the view is hidden.
            int originalPrice = computeOriginalPrice(sku.getPriceCoin(), memberDiscount);
            if (originalPriceViews[idx] != null) {
                if (originalPrice > sku.getPriceCoin()) {
                    originalPriceViews[idx].setText(formatPrice(originalPrice));
                    originalPriceViews[idx].setPaintFlags(originalPriceViews[idx].getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    originalPriceViews[idx].setVisibility(View.VISIBLE);
                } else {
                    originalPriceViews[idx].setVisibility(View.GONE);
                }
            }
            // Only the year tier drives the savings badge; in the example above it shows 200.
            if (idx == 2 && saveView != null) {
                int saved = Math.max(0, originalPrice - sku.getPriceCoin());
                if (saved > 0) {
                    saveView.setText(getString(R.string.copy_v9_open_member_save_fmt, formatPrice(saved)));
                    saveView.setVisibility(View.VISIBLE);
                } else {
                    saveView.setVisibility(View.GONE);
                }
            }
        }
        // The hero texts come from the year SKU even when other tiers were bound.
        String resolvedGridName = resolveGridName(data, scrum930Sku);
        TextView heroTitle = findViewById(R.id.tv_open_hero_title);
        if (heroTitle != null) heroTitle.setText(getString(
                R.string.copy_v9_open_member_hero_fmt,
                resolvedGridName));
        TextView heroSub = findViewById(R.id.tv_open_hero_sub);
        if (heroSub != null) heroSub.setText(getString(
                R.string.copy_v9_open_member_hero_sub_fmt,
                data.getSubjectName() == null ? "" : data.getSubjectName(),
                scrum930Sku.getContentCount()));
        TextView compareLine = findViewById(R.id.tv_open_compare_line);
        if (compareLine != null) {
            // Uses the same figures as the year tier: original 500 and price 300 give saved 200
            // and pct round(200*100.0/500) = 40. The division runs only when originalPrice exceeds
            // the price, so the divisor is positive.
            int originalPrice = computeOriginalPrice(scrum930Sku.getPriceCoin(), memberDiscount);
            int saved = Math.max(0, originalPrice - scrum930Sku.getPriceCoin());
            if (originalPrice > scrum930Sku.getPriceCoin()) {
                int pct = (int) Math.round((saved * 100.0) / originalPrice);
                compareLine.setText(getString(
                        R.string.copy_v9_open_member_compare_fmt,
                        formatPrice(originalPrice),
                        formatPrice(scrum930Sku.getPriceCoin()),
                        formatPrice(saved),
                        pct));
                compareLine.setVisibility(View.VISIBLE);
            } else {
                compareLine.setVisibility(View.GONE);
            }
        }
        // 默认选年档
        selectTier(2);
        // Content becomes visible only after all views are bound.
        showContent();
        return true;
    }

    /**
     * Scans the 365-day SKUs and returns the first whose raw gridCodes contains gridCode as a
     * substring. When gridCode is empty or nothing matches, it returns the first 365-day SKU seen,
     * or null if there is none.
     */
    private MemberCatalogBean.Sku findYearSku(List<MemberCatalogBean.Sku> skus) {
        MemberCatalogBean.Sku firstYear = null;
        for (MemberCatalogBean.Sku sku : skus) {
            if (sku == null || sku.getDurationDays() != 365) continue;
            if (firstYear == null) firstYear = sku;
            String grids = sku.getGridCodes() == null ? "" : sku.getGridCodes();
            if (!gridCode.isEmpty() && grids.contains(gridCode)) return sku;
        }
        return firstYear;
    }

    /**
     * A non-empty gridName from the launch intent wins. Otherwise it returns the first named grid
     * whose code occurs within the SKU's gridCodes, and failing that, a fixed resource string.
     */
    private String resolveGridName(MemberCatalogBean data, MemberCatalogBean.Sku sku) {
        if (!gridName.isEmpty()) return gridName;
        String grids = sku == null || sku.getGridCodes() == null ? "" : sku.getGridCodes();
        if (data.getGrids() != null) {
            for (MemberCatalogBean.Grid grid : data.getGrids()) {
                if (grid == null || TextUtils.isEmpty(grid.getGridName())) continue;
                if (grids.contains(grid.getGridCode())) return grid.getGridName();
            }
        }
        return getString(R.string.b214_930_row_member);
    }

    /**
     * Recovers the pre-discount price as priceCoin / memberDiscount, rounded. The discount must
     * lie strictly between 0 and 1 and the price must be positive; otherwise it returns 0, meaning
     * no original price. Example: 240 at 0.8 gives 300.
     */
    private int computeOriginalPrice(int priceCoin, double memberDiscount) {
        if (memberDiscount <= 0 || memberDiscount >= 1 || priceCoin <= 0) return 0;
        return (int) Math.round(priceCoin / memberDiscount);
    }

    /**
     * Locale.CHINA with %,d groups thousands with commas, so 12345 becomes "12,345".
     */
    private String formatPrice(int priceCoin) {
        return String.format(Locale.CHINA, "%,d", priceCoin);
    }

    /**
     * Out-of-range indices are ignored. Highlights only the chosen tier and labels the button with
     * that tier's price, or with the plain title when no SKU is bound to it, as before the catalog
     * loads.
     */
    private void selectTier(int idx) {
        if (idx < 0 || idx >= tierSkus.length) return;
        selectedTier = idx;
        for (int i = 0; i < tierViews.length; i++) {
            if (tierViews[i] != null) {
                tierViews[i].setBackgroundResource(i == idx
                        ? R.drawable.bg_tier_on_v9 : R.drawable.bg_tier_v9);
            }
        }
        if (ctaView != null) {
            MemberCatalogBean.Sku sku = tierSkus[idx];
            if (sku == null) {
                ctaView.setText(R.string.copy_v9_open_member_title);
            } else {
                ctaView.setText(getString(R.string.copy_v9_open_member_cta_fmt, formatPrice(sku.getPriceCoin())));
            }
        }
    }

    /**
     * Does nothing until a SKU is bound to the selected tier. The gridName sent here is the launch
     * extra, not the name resolveGridName may derive for the hero.
     */
    private void openOrder() {
        MemberCatalogBean.Sku sku = tierSkus[selectedTier];
        if (sku == null) return;
        Intent intent = new Intent(this, SkuOrderActivity.class);
        intent.putExtra("skuCode", sku.getSkuCode());
        intent.putExtra("skuName", sku.getSkuName());
        intent.putExtra("priceCoin", sku.getPriceCoin());
        intent.putExtra("durationDays", sku.getDurationDays());
        intent.putExtra("subjectCode", subjectCode);
        intent.putExtra("contentCount", sku.getContentCount());
        intent.putExtra("gridName", gridName);
        startActivity(intent);
    }

    /**
     * showContent and showEmpty set opposite visibilities, so the page shows one of the two
     * layouts at a time.
     */
    private void showContent() {
        if (contentLayout != null) contentLayout.setVisibility(View.VISIBLE);
        if (emptyLayout != null) emptyLayout.setVisibility(View.GONE);
    }

    private void showEmpty() {
        if (contentLayout != null) contentLayout.setVisibility(View.GONE);
        if (emptyLayout != null) emptyLayout.setVisibility(View.VISIBLE);
    }
}
