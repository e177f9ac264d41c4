/*
 * Shows a per-subject membership purchase screen. On creation it reads the subject and grid codes
 * from the intent, binds its views, and starts two requests: one for the member catalog and one
 * for a bundle year price. A successful catalog response flows into bindCatalog. It picks a main
 * SKU, fills the 30/90/365-day plan cards into planSkus, and builds the price summary, up to nine
 * grid preview cells and the bottom bar, or shows an empty state when there are no SKUs. Tapping a
 * plan card changes selectedPlan and refreshes the highlight and bar, and the primary button
 * routes through purchase to a renewal or order screen for the selected SKU, falling back to
 * defaultSku. When the started component's class name ends with GridMemberSheet, the window is
 * restyled as a bottom sheet.
 */
package cn.pribetra.app.system.activity.info;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.BundleBean;
import cn.pribetra.app.entity.learn.MemberCatalogBean;
import cn.pribetra.app.system.activity.base.ThemedAppCompatActivity;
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
 * 会员开通页：按科目拉取会员目录，展示月/季/年三档套餐、宫格预览与底栏购买入口。
 */
public class GridMemberActivity extends ThemedAppCompatActivity {

    private TextView backButton;
    private TextView subjectView;
    private TextView gridNameView;
    private TextView gridSubView;
    private TextView rangeView;
    private TextView gridsNoteView;
    private TextView stateView;
    private TextView noteView;
    private TextView priceSrcView;
    private TextView barTitleView;
    private TextView barPriceView;
    private TextView primaryButton;
    private LinearLayout gridContainer;
    private LinearLayout batchStrip;
    private TextView batchStripPrice;
    private View emptyView;
    private TextView emptySubView;

    /**
     * SKU chosen as the main offer in bindCatalog; used whenever the selected plan slot is empty.
     */
    private MemberCatalogBean.Sku defaultSku;
    /**
     * Last catalog bound; purchase reads its tickets and discount from it, and it stays null until
     * the first successful load.
     */
    private MemberCatalogBean catalog;
    /**
     * Slots 0, 1 and 2 hold the month, quarter and year price views, matching the planSkus
     * indexes.
     */
    private TextView[] planPriceViews = new TextView[3];
    /**
     * Same slot order; shows the day count, and with a member discount also a struck-through
     * original price.
     */
    private TextView[] planDaysViews = new TextView[3];
    /**
     * Replaced by a non-empty subjectCode extra; sent with the catalog, bundle, price note, renew
     * and order requests.
     */
    private String subjectCode = "7000";
    /**
     * Trimmed gridCode extra; when empty, bindCatalog looks for the chapter grid's year SKU
     * instead.
     */
    private String gridCode = "";
    /**
     * Filled in bindCatalog by duration: 30 days go to slot 0, 90 to slot 1 and 365 to slot 2; a
     * null slot leaves its card disabled and dimmed.
     */
    private final MemberCatalogBean.Sku[] planSkus = new MemberCatalogBean.Sku[3];
    private int selectedPlan = 2; // 0=月 1=季 2=年，默认年
    private boolean sheetMode = false; // 宿主类名以 GridMemberSheet 结尾时按底部弹层展示

    // 按 selectedPlan 刷新 3 卡选中态 + 底栏价格/标题。
    private void refreshPlanSelection() {
        // Index i in both arrays lines up with planSkus[i], so the card and name of each slot are
        // styled together.
        int[] cardIds = {R.id.plan_card_month, R.id.plan_card_quarter, R.id.plan_card_year};
        int[] nameIds = {R.id.tv_plan_month_name, R.id.tv_plan_quarter_name, R.id.tv_plan_year_name};
        for (int i = 0; i < 3; i++) {
            android.view.View card = findViewById(cardIds[i]);
            // Only slots holding a SKU are restyled; empty slots keep the layout look plus the
            // dimming from bindPlanClicks.
            if (card != null && planSkus[i] != null) {
                card.setBackgroundResource(i == selectedPlan ? R.drawable.bg_plan_on_v2 : R.drawable.bg_plan_off_v2);
            }
            android.widget.TextView nameView = (android.widget.TextView) findViewById(nameIds[i]);
            if (nameView != null && planSkus[i] != null) {
                nameView.setTextColor(getResources().getColor(
                        i == selectedPlan ? R.color.color_brand_deep : R.color.color_text_sub));
            }
        }
        MemberCatalogBean.Sku sel = planSkus[selectedPlan];
        if (sel == null) sel = defaultSku;   // 选中档无 SKU → 回退默认
        if (sel != null) {
            // Bar price is the thousands-separated coin value of the chosen plan, for example 1200
            // shows as 1,200.
            barPriceView.setText(getString(R.string.copy_gridm_bar_price_fmt, formatCoin(sel.getPriceCoin())));
            String tail = getString(R.string.copy_gridm_plan_days_fmt, sel.getDurationDays());
            // The tail is the same day-count text the plan cards use, and the grid name is read
            // back from the card title, so the bar follows the card last tapped.
            barTitleView.setText(getString(R.string.copy_gridm_bar_fmt,
                    String.valueOf(subjectView.getText()).trim() + " · " + currentGridName(), tail));
            primaryButton.setText(R.string.copy_gridm_cta);
        }
    }

    /**
     * Fills the whole screen from one catalog response; called only from the successful catalog
     * callback, after loadCatalog has hidden the state and empty views.
     */
    private void bindCatalog(MemberCatalogBean catalog) {
        this.catalog = catalog;
        // 剥去科目名前导的数字与空格（无前缀时原样返回）
        String subjectName = stripLeadingDigits(TextUtils.isEmpty(catalog.getSubjectName()) ? catalog.getSubjectCode() : catalog.getSubjectName());
        subjectView.setText(subjectName == null ? "" : subjectName);
        // A null SKU list is treated as empty, so the empty branch below handles both cases.
        List<MemberCatalogBean.Sku> skus = catalog.getSkus() == null ? new ArrayList<MemberCatalogBean.Sku>() : catalog.getSkus();
        if (skus.isEmpty()) {
            // 空态：标题带宫格名，无宫格名时用默认标题
            String safeGname = TextUtils.isEmpty(gridCode) ? ""
                    : resolveGridName(catalog, gridCode);
            showEmpty(getString(R.string.copy_parity215_empty_title_fmt,
                    TextUtils.isEmpty(safeGname) ? getString(R.string.copy_gridm_title) : safeGname),
                    R.string.copy_parity215_empty_sub);
            // 空态清空卡片与底栏文案，避免残留旧数据
            gridNameView.setText("");
            gridSubView.setText(R.string.copy_gridm_empty_sub);
            barPriceView.setText("");
            barTitleView.setText("");
            gridContainer.removeAllViews();
            gridsNoteView.setText("");
            return;
        }
        // From here on the catalog has at least one SKU, so mainSku below cannot end up null.
        if (emptyView != null) emptyView.setVisibility(View.GONE);
        // 主 SKU = 传入 gridCode（缺省 chapter）对应宫格的年套餐；找不到则取任意年套餐，再不行取第一个
        MemberCatalogBean.Sku mainSku = findYearSku(skus, TextUtils.isEmpty(gridCode) ? "chapter" : gridCode);
        if (mainSku == null) {
            // This second pass ignores grid codes and keeps the year SKU with the smallest sort;
            // ties keep the earlier one because the comparison is strict.
            for (MemberCatalogBean.Sku s : skus) {
                if (s.getDurationDays() == 365 && (mainSku == null || s.getSort() < mainSku.getSort())) mainSku = s;
            }
        }
        // Last resort when no 365-day SKU exists at all; a catalog with only 30-day plans uses its
        // first SKU.
        if (mainSku == null) mainSku = skus.get(0);
        defaultSku = mainSku;

        // Only the first of the comma-separated grid codes names the card, so "a,b" resolves grid
        // "a".
        String gridName = resolveGridName(catalog, firstGridCode(mainSku.getGridCodes()));
        // 已持有该 SKU 的票 → 续费文案 + 到期提示
        MemberCatalogBean.Ticket targetTicket = findTicket(catalog, mainSku.getSkuCode());
        // Tickets match by exact SKU code, so a ticket for another duration of the same grid does
        // not switch to the renew text here.
        if (targetTicket != null) {
            primaryButton.setText(R.string.copy_gridm_cta_renew);
            // The end date shows only its first ten characters, or an em dash when it is missing.
            noteView.setText(getString(R.string.copy_gridm_renew_note_fmt, formatEndDate(targetTicket.getEndAt())));
            noteView.setVisibility(View.VISIBLE);
        } else {
            primaryButton.setText(R.string.copy_gridm_cta);
            noteView.setVisibility(View.GONE);
        }
        // The card title wraps the grid name; currentGridName later reads this text back for the
        // bar and the order screen.
        gridNameView.setText(getString(R.string.copy_gridm_card_title_fmt, gridName));
        gridSubView.setText(getString(R.string.copy_gridm_card_sub_fmt, subjectName == null ? "" : subjectName, mainSku.getContentCount()));

        // 套餐三卡：只取与主 SKU 同宫格的 30/90/365 天档
        String mainGridCodes = mainSku.getGridCodes() == null ? "" : mainSku.getGridCodes().trim();
        // When several SKUs share a duration and pass the filter, the later one in the list
        // overwrites the slot.
        for (MemberCatalogBean.Sku plan : skus) {
            if (!mainGridCodes.isEmpty()
                    && !mainGridCodes.equals(plan.getGridCodes() == null ? "" : plan.getGridCodes().trim())) {
                continue;
            }
            int slot;
            if (plan.getDurationDays() == 30) {
                slot = 0;
            } else if (plan.getDurationDays() == 90) {
                slot = 1;
            } else if (plan.getDurationDays() == 365) {
                slot = 2;
            } else {
                slot = -1;
            }
            // Durations other than 30, 90 or 365 days get no card.
            if (slot < 0) continue;
            planSkus[slot] = plan;
            planPriceViews[slot].setText(formatCoin(plan.getPriceCoin()));
            long planPrice = plan.getPriceCoin();
            // A missing or non-positive discount becomes 0, which skips the original-price branch.
            double planDiscount = catalog.getDiscounts() == null || catalog.getDiscounts().getMemberDiscount() <= 0
                    ? 0 : catalog.getDiscounts().getMemberDiscount();
            String days = getString(R.string.copy_gridm_plan_days_fmt, plan.getDurationDays());
            // Only a discount strictly between 0 and 1 on a positive price is shown; for example,
            // price 240 with 0.8 gives an original of 300 and a saving of 60.
            if (planDiscount > 0 && planDiscount < 1 && planPrice > 0) {
                // 原价 = 会员价 ÷ 折扣，原价部分加删除线
                long planOrigin = Math.round(planPrice / planDiscount);
                long planSave = Math.max(0L, planOrigin - planPrice);
                SpannableString daysText = new SpannableString(days + " · 原价 " + formatCoin(planOrigin));
                // The label always sits at index 3 or later because it follows the days text and a
                // separator, so the span runs from the label to the end.
                int start = daysText.toString().indexOf("原价");
                if (start > 0) {
                    daysText.setSpan(new StrikethroughSpan(), start, daysText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                planDaysViews[slot].setText(daysText);
                // The saving is kept on the view as a string tag, for example member_save_60.
                planDaysViews[slot].setTag("member_save_" + planSave);
            } else {
                planDaysViews[slot].setText(days);
            }
        }
        // Click handlers are bound after the slots are filled, since each card's enabled state and
        // alpha depend on whether its slot has a SKU.
        bindPlanClicks();
        // Besides the highlight, this writes the bar and resets the primary button to the plain
        // purchase label; the bar lines further down then overwrite the bar with the main SKU's
        // year values.
        refreshPlanSelection();

        // 价格明细：单买 / 会员 / 省额；无折扣时按元显示
        long rmb = Math.round(mainSku.getPriceCoin() / 10.0);
        // Any exception while building the discounted summary falls back to the plain yuan line
        // and is logged.
        try {
            double mdp = catalog.getDiscounts() == null || catalog.getDiscounts().getMemberDiscount() <= 0
                    ? 0 : catalog.getDiscounts().getMemberDiscount();
            long sp = mainSku.getPriceCoin();
            if (mdp > 0 && mdp < 1 && sp > 0) {
                // 原价 = 会员价 ÷ 折扣；省额 = 差额
                long originPrice = Math.round(sp / mdp);
                long save = Math.max(0, originPrice - sp);
                long disPct = Math.round((1.0 - mdp) * 100.0);
                rangeView.setText("单买 " + formatCoin(originPrice) + " · 会员 " + formatCoin(sp)
                        + " · 省 " + formatCoin(save) + "（" + disPct + "%）\u3000·\u3000" + subjectName + " · " + gridName);
                // Discounted summaries switch to the brand color at 12.5sp; the plain branch
                // leaves the layout's styling.
                rangeView.setTextColor(getResources().getColor(R.color.color_brand_deep));
                rangeView.setTextSize(12.5f);
            } else {
                rangeView.setText(getString(R.string.copy_gridm_rmb_fmt, rmb, subjectName + " · " + gridName));
            }
        } catch (Throwable e) {
            rangeView.setText(getString(R.string.copy_gridm_rmb_fmt, rmb, subjectName + " · " + gridName));
            LogUtils.logError(e);
        }

        // 宫格预览：每格价取同 gridCode 的年 SKU 价，已持有的显示「会员」标
        gridContainer.removeAllViews();
        fillGridCells(catalog, skus);
        // The owned count covers every grid in the catalog, not only the nine or fewer shown in
        // the preview; zero clears the note.
        int owned = countOwnedGrids(catalog, null);
        gridsNoteView.setText(owned > 0 ? getString(R.string.copy_parity215_gridm_count_fmt, owned) : "");

        // 底栏默认显示年档
        barTitleView.setText(getString(R.string.copy_gridm_bar_fmt, subjectName + " · " + gridName, getString(R.string.copy_gridm_plan_year_plain)));
        barPriceView.setText(getString(R.string.copy_gridm_bar_price_fmt, formatCoin(mainSku.getPriceCoin())));

        priceSrcView.setText(R.string.copy_parity215_gridm_price_entry);
    }

    /** 当前选中套餐对应 SKU（fallback defaultSku） */
    private MemberCatalogBean.Sku selectedSku() {
        // The fallback applies when the selected slot is empty, such as the default year slot when
        // the main grid has no 365-day SKU; it is null until a catalog with SKUs has been bound.
        MemberCatalogBean.Sku s = planSkus[selectedPlan];
        return s == null ? defaultSku : s;
    }

    /** 截取日期前 10 位；无日期时显示「—」。 */
    private static String formatEndDate(String s) {
        // Null or empty input gives an em dash; a string longer than ten characters keeps its
        // first ten.
        String v = truncateOrDash(s);
        return "--".equals(v) ? "—" : v;
    }

    /**
     * Returns a double hyphen for null or empty input, which formatEndDate maps to an em dash.
     */
    private static String truncateOrDash(String s) {
        if (TextUtils.isEmpty(s)) return "--";
        return s.length() > 10 ? s.substring(0, 10) : s;
    }

    /**
     * Makes the message visible; tapping stateView calls loadCatalog again, which hides both views
     * before requesting.
     */
    private void showEmpty(String text, int subTextResId) {
        if (emptyView != null) emptyView.setVisibility(View.VISIBLE);
        stateView.setVisibility(View.VISIBLE);
        stateView.setText(text);
        // The sub text is set only when the empty container exists in the inflated layout.
        if (emptySubView != null) emptySubView.setText(subTextResId);
    }

    /**
     * Runs from the primary button; the checks go in order: login, then a selected SKU, then an
     * existing ticket for that SKU.
     */
    private void purchase() {
        // 未登录拦截
        String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        // An empty user_id preference counts as logged out, so a toast is shown and nothing
        // starts.
        if (TextUtils.isEmpty(uid)) {
            Toast.makeText(this, getString(R.string.copy_gridm_login_needed), Toast.LENGTH_SHORT).show();
            return;
        }
        MemberCatalogBean.Sku sku = selectedSku();   // 按选中档下单
        // Null until a catalog with at least one SKU has been bound, so the button does nothing
        // before data arrives.
        if (sku == null) return;
        // 已有该 SKU 的票 → 续费页；否则 → 下单页
        MemberCatalogBean.Ticket hasTicket = catalog == null ? null
                : findTicket(catalog, sku.getSkuCode());
        if (hasTicket != null) {
            // The renew screen gets only the subject code, not the SKU.
            Intent renewIntent = new Intent(this, SkuRenewActivity.class);
            renewIntent.putExtra("subjectCode", subjectCode);
            startActivity(renewIntent);
        } else {
            Intent intent = new Intent(this, SkuOrderActivity.class);
            intent.putExtra("skuCode", sku.getSkuCode());
            intent.putExtra("skuName", sku.getSkuName());
            // 有会员折扣时附带原价（会员价 ÷ memberDiscount 四舍五入）
            intent.putExtra("priceCoin", sku.getPriceCoin());
            // The original price is added only for a discount strictly between 0 and 1; price 80
            // with 0.8 sends 100, otherwise the order screen gets just priceCoin.
            if (catalog != null && catalog.getDiscounts() != null
                    && catalog.getDiscounts().getMemberDiscount() > 0 && catalog.getDiscounts().getMemberDiscount() < 1) {
                intent.putExtra("priceCoinOrig",
                        (int) Math.round(sku.getPriceCoin() / catalog.getDiscounts().getMemberDiscount()));
            }
            intent.putExtra("durationDays", sku.getDurationDays());
            intent.putExtra("subjectCode", subjectCode);
            // Subject and grid names are read back from the displayed text, so they reflect the
            // last bound catalog.
            intent.putExtra("subjectName", String.valueOf(subjectView.getText()));
            intent.putExtra("gridName", currentGridName());
            intent.putExtra("contentCount", sku.getContentCount());
            startActivity(intent);
        }
    }

    /** 当前 gridNameView 文本去掉「 · 会员」后的宫格名（下单页回显用）。 */
    private String currentGridName() {
        // Removes the member suffix from the card title text; any failure yields an empty string.
        try {
            String full = String.valueOf(gridNameView.getText());
            return full.replace(" · 会员", "");
        } catch (Throwable t) { return ""; }
    }

    /** Coin → 千位分隔格式。 */
    private static String formatCoin(long coin) {
        // Locale.CHINA groups digits in threes with commas, so 1234567 becomes 1,234,567.
        return String.format(Locale.CHINA, "%,d", coin);
    }

    /** 在 myTickets 中找 skuCode 匹配的票。 */
    private static MemberCatalogBean.Ticket findTicket(MemberCatalogBean cat, String skuCode) {
        // Null catalog, null ticket list or an empty code gives null; otherwise the first ticket
        // in list order with an exact match wins.
        if (cat == null || cat.getMyTickets() == null || TextUtils.isEmpty(skuCode)) return null;
        for (MemberCatalogBean.Ticket t : cat.getMyTickets()) if (skuCode.equals(t.getSkuCode())) return t;
        return null;
    }

    /** 找某宫格 365 天 SKU（sort 最小者） */
    private static MemberCatalogBean.Sku findYearSku(List<MemberCatalogBean.Sku> skus, String gridKey) {
        // Only the first code of each SKU's grid list is compared, so a SKU listing "a,b" is found
        // for "a" but not for "b"; a null key matches nothing.
        MemberCatalogBean.Sku target = null;
        for (MemberCatalogBean.Sku s : skus) {
            if (s.getDurationDays() == 365 && gridKey != null && gridKey.equals(firstGridCode(s.getGridCodes()))) {
                // Strict comparison keeps the earlier SKU when two share the same sort.
                if (target == null || s.getSort() < target.getSort()) target = s;
            }
        }
        return target;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must run before applySheetStyle, which looks for the inflated root under
        // android.R.id.content.
        setContentView(R.layout.activity_grid_member);
        applySheetStyle();
        // Extras are read before loadCatalog below, which sends subjectCode with both requests.
        if (getIntent() != null) {
            String sc = getIntent().getStringExtra("subjectCode");
            if (!TextUtils.isEmpty(sc)) subjectCode = sc;
        }
        if (getIntent() != null) {
            String gc = getIntent().getStringExtra("gridCode");
            // Trimmed so that a padded code still matches grid codes in findYearSku.
            if (!TextUtils.isEmpty(gc)) gridCode = gc.trim();
        }
        backButton = (TextView) findViewById(R.id.btn_back);
        subjectView = (TextView) findViewById(R.id.tv_subject);
        // 点科目名进入科目选择页
        subjectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(GridMemberActivity.this, MemberSubjectActivity.class));
            }
        });
        gridNameView = (TextView) findViewById(R.id.tv_grid_name);
        gridSubView = (TextView) findViewById(R.id.tv_grid_sub);
        rangeView = (TextView) findViewById(R.id.tv_range);
        gridsNoteView = (TextView) findViewById(R.id.tv_grids_note);
        stateView = (TextView) findViewById(R.id.tv_state);
        noteView = (TextView) findViewById(R.id.tv_note);
        // 价格来源链点击跳价格说明页
        priceSrcView = (TextView) findViewById(R.id.tv_price_src);
        priceSrcView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(GridMemberActivity.this, SkuPriceNoteActivity.class);
                i.putExtra("subjectCode", subjectCode);
                startActivity(i);
            }
        });
        barTitleView = (TextView) findViewById(R.id.tv_bar_title);
        barPriceView = (TextView) findViewById(R.id.tv_bar_price);
        primaryButton = (TextView) findViewById(R.id.btn_primary);
        gridContainer = (LinearLayout) findViewById(R.id.grid_container);
        batchStrip = (LinearLayout) findViewById(R.id.ll_batch_strip);
        batchStripPrice = (TextView) findViewById(R.id.tv_batch_strip_price);
        emptyView = findViewById(R.id.b215_empty);
        emptySubView = (TextView) findViewById(R.id.b215_empty_sub);
        planPriceViews[0] = (TextView) findViewById(R.id.tv_plan_month_price);
        planPriceViews[1] = (TextView) findViewById(R.id.tv_plan_quarter_price);
        planPriceViews[2] = (TextView) findViewById(R.id.tv_plan_year_price);
        planDaysViews[0] = (TextView) findViewById(R.id.tv_plan_month_days);
        planDaysViews[1] = (TextView) findViewById(R.id.tv_plan_quarter_days);
        planDaysViews[2] = (TextView) findViewById(R.id.tv_plan_year_days);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { finish(); }
        });
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchase();
            }
        });
        stateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCatalog();
            }
        });
        // Every view field and listener is set before the first load, because the callbacks write
        // to them.
        loadCatalog();
    }

    private int dp(int v) {
        // Converts dp to pixels, rounded to nearest; 3dp at density 1.5 gives 4.5 + 0.5 = 5
        // pixels.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 弹层宿主：窗口贴底、宽满高自适应，页根换顶部圆角背景并在顶部插入把手条。全屏宿主不处理。
     */
    private void applySheetStyle() {
        // Any failure while restyling is logged, and the page stays as inflated.
        try {
            ComponentName cn = getComponentName();
            // sheetMode is true only when the started component's class name ends with
            // GridMemberSheet; otherwise the method returns with nothing changed.
            sheetMode = cn != null && cn.getClassName() != null && cn.getClassName().endsWith("GridMemberSheet");
            if (!sheetMode) return;
            Window w = getWindow();
            if (w != null) {
                w.setGravity(android.view.Gravity.BOTTOM);
                // Full width and content height, together with bottom gravity, place the window
                // along the bottom edge.
                w.setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT,
                        android.view.WindowManager.LayoutParams.WRAP_CONTENT);
            }
            View content = findViewById(android.R.id.content);
            View root = null;
            // The first child of the content frame is the root of the layout set in onCreate.
            if (content instanceof ViewGroup && ((ViewGroup) content).getChildCount() > 0) {
                root = ((ViewGroup) content).getChildAt(0);
            }
            if (root != null) {
                root.setBackgroundResource(R.drawable.bg_sheet_page_v2);           // 顶部圆角
                if (root instanceof ViewGroup) {
                    View handle = new View(this);
                    // These pixel sizes truncate rather than round; 4dp at density 2.625 gives
                    // 10.5, which becomes 10.
                    LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams((int) (40 * getResources().getDisplayMetrics().density), (int) (4 * getResources().getDisplayMetrics().density));
                    hlp.topMargin = (int) (8 * getResources().getDisplayMetrics().density);
                    hlp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
                    handle.setLayoutParams(hlp);
                    handle.setBackgroundResource(R.drawable.bg_sheet_handle_v2);   // 顶部把手 40×4dp
                    ((ViewGroup) root).addView(handle, 0);
                }
            }
        } catch (Throwable e) {
            LogUtils.logError(e);
        }
    }


    /** 套餐 3 卡可点切换；无对应 SKU 的档置灰不响应。 */
    private void bindPlanClicks() {
        // Listeners are replaced on every catalog bind; each one only sets selectedPlan to its own
        // slot and refreshes, and ignores taps while its slot is empty.
        android.view.View pm = findViewById(R.id.plan_card_month);
        android.view.View pq = findViewById(R.id.plan_card_quarter);
        android.view.View py = findViewById(R.id.plan_card_year);
        if (pm != null) {
            pm.setEnabled(planSkus[0] != null);
            pm.setAlpha(planSkus[0] == null ? 0.45f : 1f);
            pm.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(android.view.View v) {
                    if (planSkus[0] == null) return;
                    selectedPlan = 0;
                    refreshPlanSelection();
                }
            });
        }
        if (pq != null) {
            pq.setEnabled(planSkus[1] != null);
            pq.setAlpha(planSkus[1] == null ? 0.45f : 1f);
            pq.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(android.view.View v) {
                    if (planSkus[1] == null) return;
                    selectedPlan = 1;
                    refreshPlanSelection();
                }
            });
        }
        if (py != null) {
            py.setEnabled(planSkus[2] != null);
            py.setAlpha(planSkus[2] == null ? 0.45f : 1f);
            py.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(android.view.View v) {
                    if (planSkus[2] == null) return;
                    selectedPlan = 2;
                    refreshPlanSelection();
                }
            });
        }
    }

    /** 宫格预览：取已上架且绑定科目的前 9 格，每行 3 格。 */
    private void fillGridCells(MemberCatalogBean catalog, List<MemberCatalogBean.Sku> skus) {
        // A null grid list yields no cells.
        List<MemberCatalogBean.Grid> grids = catalog.getGrids() == null ? new ArrayList<MemberCatalogBean.Grid>() : catalog.getGrids();
        List<MemberCatalogBean.Grid> shown = new ArrayList<MemberCatalogBean.Grid>();
        for (MemberCatalogBean.Grid grid : grids) {
            // Only grids with status 1 and subject-bound 1 are shown, in catalog order.
            if (grid.getStatus() == 1 && grid.getSubjectBound() == 1) {
                shown.add(grid);
            }
            // Checked after adding, so the loop stops as soon as nine grids are collected.
            if (shown.size() >= 9) {
                break;
            }
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout row = null;
        for (int i = 0; i < shown.size(); i++) {
            // A new row starts at indices 0, 3 and 6, so seven grids give rows of three, three and
            // one.
            if (i % 3 == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rowParams.topMargin = dp(4);
                row.setLayoutParams(rowParams);
                gridContainer.addView(row);
            }
            // row is never null here because index 0 always creates one first.
            row.addView(buildGridCell(inflater, shown.get(i), skus, catalog));
        }
    }

    /** 去掉开头的数字和空格。 */
    private static String stripLeadingDigits(String s) {
        // Null gives an empty string; leading spaces and ASCII digits are skipped, so "12 3 Name"
        // becomes "Name" and an all-digit input becomes empty.
        if (s == null) return "";
        int i;
        for (i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != ' ' && (c < '0' || c > '9')) break;
        }
        return s.substring(i);
    }

    /** 已持有的宫格数（无票时为 0）。 */
    private static int countOwnedGrids(MemberCatalogBean catalog, String filter) {
        // A null ticket list returns 0 before the grids are checked; each grid is counted at most
        // once through ownsGrid.
        List<MemberCatalogBean.Ticket> tickets = catalog.getMyTickets();
        int count = 0;
        if (tickets == null) return 0;
        if (catalog.getGrids() != null) {
            for (MemberCatalogBean.Grid grid : catalog.getGrids()) {
                if (ownsGrid(catalog, grid.getGridCode())) count++;
            }
        }
        return count;
    }

    private void showLoadFail() {
        showEmpty(getString(R.string.copy_gridm_load_fail), R.string.copy_parity215_load_fail_sub);
    }

    /** gridCodes 以逗号分隔，取第一个。 */
    private static String firstGridCode(String gridCodes) {
        // Null or empty gives empty; nothing is trimmed, so " a,b" yields " a".
        if (TextUtils.isEmpty(gridCodes)) return "";
        int comma = gridCodes.indexOf(',');
        return comma >= 0 ? gridCodes.substring(0, comma) : gridCodes;
    }

    /** gridCode → 宫格名；找不到时原样返回 gridCode。 */
    private String resolveGridName(MemberCatalogBean catalog, String code) {
        // With no grid list, or no matching code, the code itself is returned and null becomes
        // empty; the first matching grid's name wins even if that name is null.
        if (catalog.getGrids() == null) return code == null ? "" : code;
        for (MemberCatalogBean.Grid grid : catalog.getGrids()) {
            if (code != null && code.equals(grid.getGridCode())) return grid.getGridName();
        }
        return code == null ? "" : code;
    }

    /** 任一票的 gridCodes 为「*」或包含该 gridCode 即视为已持有。 */
    private static boolean ownsGrid(MemberCatalogBean catalog, String code) {
        // An empty code is never owned; a single ticket whose codes are "*" makes every non-empty
        // code owned.
        if (catalog.getMyTickets() != null && !TextUtils.isEmpty(code)) {
            for (MemberCatalogBean.Ticket ticket : catalog.getMyTickets()) {
                String codes = ticket.getGridCodes();
                if ("*".equals(codes)) return true;
                if (!TextUtils.isEmpty(codes)) {
                    // Parts are trimmed, so "a, b" matches "b"; the code passed in is not trimmed.
                    for (String part : codes.split(",")) {
                        if (code.equals(part.trim())) return true;
                    }
                }
            }
        }
        return false;
    }

    /** 按宫格名/码中的关键词选图标，都不命中时按 contentType。 */
    private int gridIcon(MemberCatalogBean.Grid grid) {
        // Name and code are joined with a bar so that one search covers both fields.
        String key = (grid.getGridName() == null ? "" : grid.getGridName()) + "|"
                + (grid.getGridCode() == null ? "" : grid.getGridCode());
        // Checks run top to bottom and the first group that matches wins, so a key matching both
        // this group and a later one gets this icon.
        if (key.contains("名师精讲") || key.contains("视频") || key.contains("video")) {
            return R.drawable.b215_ic_play_circle_v2;
        }
        if (key.contains("速记口诀") || key.contains("口诀") || key.contains("koujue") || key.contains("rhyme")) {
            return R.drawable.ic_note_pen_v2;
        }
        if (key.contains("学霸笔记") || key.contains("笔记") || key.contains("知识点") || key.contains("knowledge")) {
            return R.drawable.ic_task_book_v2;
        }
        if (key.contains("看图")) {
            return R.drawable.b215_ic_image_v2;
        }
        if (key.contains("模拟") || key.contains("押题") || key.contains("预测")) {
            // Within this group the third keyword picks the chart icon, and the other two pick the
            // clock icon.
            return key.contains("预测") ? R.drawable.b215_ic_chart_v2 : R.drawable.b215_ic_clock_v2;
        }
        if (key.contains("历年") || key.contains("真题")) {
            return R.drawable.b215_ic_grid4_v2;
        }
        if (key.contains("错题")) {
            return R.drawable.b215_ic_warn_v2;
        }
        if (key.contains("章节") || key.contains("练习") || key.contains("exam")) {
            return R.drawable.b215_ic_doc_v2;
        }
        // Content type is checked only when no keyword matched; an unknown or null type gets the
        // default grid icon.
        String type = grid.getContentType() == null ? "" : grid.getContentType();
        if ("video".equals(type)) return R.drawable.b215_ic_play_circle_v2;
        if ("koujue".equals(type)) return R.drawable.ic_note_pen_v2;
        if ("knowledge".equals(type)) return R.drawable.ic_task_book_v2;
        if ("exam".equals(type)) return R.drawable.b215_ic_doc_v2;
        return R.drawable.b215_ic_grid4_v2;
    }

    private void loadCatalog() {
        // An empty user id is still sent; the request is not blocked for logged-out users.
        String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        // Hiding both state views first lets a retry tap clear the old empty or failure message.
        stateView.setVisibility(View.GONE);
        if (emptyView != null) emptyView.setVisibility(View.GONE);
        // The bundle request runs on its own, and its result affects only the batch strip.
        loadBundles();
        // Requests time out after 12 seconds; a timeout arrives in onError and shows the
        // load-failure state, whose text can be tapped to retry.
        ApiClients.getApi().getMemberCatalog(uid, subjectCode).timeout(12L, TimeUnit.SECONDS)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<MemberCatalogBean>() {
            @Override
            public void onSuccess(MemberCatalogBean bean) {
                // A null body is handled like a network error.
                if (bean == null) {
                    showLoadFail();
                    return;
                }
                bindCatalog(bean);
            }

            @Override
            public void onError(Throwable e) {
                showLoadFail();
            }

            @Override
            public void onSubscribe(Disposable disposable) {}
        });
    }

    /** 全场景年价条：有价格才显示。 */
    private void loadBundles() {
        // Skipped when the layout has no strip or no strip price view.
        if (batchStrip != null && batchStripPrice != null) {
            String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            ApiClients.getApi().getBundles(uid, subjectCode).timeout(12L, TimeUnit.SECONDS)
                    .compose(RxSchedulers.applySchedulers())
                    .subscribe(new DataObserver<BundleBean>() {
                @Override
                public void onSuccess(BundleBean bean) {
                    // A year price of zero or less hides the strip.
                    int yearPrice = BundleBean.quansceneYearPrice(bean);
                    if (yearPrice <= 0) {
                        batchStrip.setVisibility(View.GONE);
                        return;
                    }
                    batchStripPrice.setText(getString(R.string.copy_gridm_batch_strip_price_fmt, formatCoin(yearPrice)));
                    batchStrip.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError(Throwable e) {
                    if (batchStrip != null) {
                        batchStrip.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onSubscribe(Disposable disposable) {}
            });
        }
    }

    private View buildGridCell(LayoutInflater inflater, MemberCatalogBean.Grid grid, List<MemberCatalogBean.Sku> skus,
            MemberCatalogBean catalog) {
        // Inflated against the container only for layout params, then given its own params below.
        View cell = inflater.inflate(R.layout.item_b215_grid_cell, gridContainer, false);
        // Zero width with weight 1 makes the cells in a row share its width equally, so a row with
        // one cell fills the whole width.
        LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        cellParams.leftMargin = dp(4);
        cellParams.rightMargin = dp(4);
        cellParams.bottomMargin = dp(8);
        cell.setLayoutParams(cellParams);
        ((ImageView) cell.findViewById(R.id.b215_cell_icon)).setImageResource(gridIcon(grid));
        ((TextView) cell.findViewById(R.id.b215_cell_name)).setText(grid.getGridName());
        TextView priceView = (TextView) cell.findViewById(R.id.b215_cell_price);
        TextView badgeView = (TextView) cell.findViewById(R.id.b215_cell_badge);
        // Owned grids show the member label in the price field and in the badge instead of a
        // price.
        if (ownsGrid(catalog, grid.getGridCode())) {
            priceView.setText(R.string.copy_gridm_badge_member);
            badgeView.setVisibility(View.VISIBLE);
            badgeView.setText(R.string.copy_gridm_badge_member);
        } else {
            // Grids not owned show the price of their year SKU, chosen as in findYearSku; a price
            // of zero or below gets a free label, and no SKU gets a no-price label in the sub
            // color.
            MemberCatalogBean.Sku yearSku = findYearSku(skus, grid.getGridCode());
            if (yearSku == null) {
                priceView.setText(R.string.copy_gridm_no_price);
                priceView.setTextColor(getResources().getColor(R.color.color_text_sub));
            } else if (yearSku.getPriceCoin() <= 0) {
                priceView.setText(R.string.copy_parity215_gridm_free);
            } else {
                priceView.setText(getString(R.string.copy_gridm_price_year_fmt, formatCoin(yearSku.getPriceCoin())));
            }
        }
        // Code and name are captured as finals for the listener, which opens the grid detail with
        // the subject code as well.
        final String cellGridCode = grid.getGridCode();
        final String cellGridName = grid.getGridName();
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GridMemberActivity.this, GridDetailActivity.class);
                intent.putExtra("subjectCode", subjectCode);
                intent.putExtra("gridCode", cellGridCode);
                intent.putExtra("gridName", cellGridName);
                startActivity(intent);
            }
        });
        return cell;
    }
}
