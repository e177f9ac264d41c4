/*
 * Shows one grid of a subject: its one-year price, a list of its contents, and a button that leads
 * either to buying or to renewing. onCreate reads the subject code, grid code and grid name from
 * the intent, binds views, wires the back and primary buttons, then starts two independent
 * requests. The member catalog response goes to applyCatalog, which fills the SkuSelection and the
 * price, title and subtitle texts. The grid contents response goes to applyContents, which builds
 * the rows or the empty state. The two responses can arrive in either order and both write the
 * subtitle, so whichever lands last decides its text.
 */
package cn.pribetra.app.system.activity.info;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.GridContentBean;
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

public class GridDetailActivity extends ThemedAppCompatActivity {

    /**
     * Defaults used when the intent carries no value or an empty one; the isEmpty checks in
     * onCreate keep these in that case.
     */
    private String subjectCode = "7000";
    private String gridCode = "chapter";
    /**
     * May become null when read from the intent; applyCatalog replaces an empty or null value with
     * a resolved or fallback name.
     */
    private String gridName = "";
    /**
     * Set only by applyCatalog, so it stays empty until the catalog response arrives and
     * applyContents falls back to gridName for display.
     */
    private String subjectName = "";

    private TextView titleView;
    private TextView subView;
    private TextView priceView;
    private TextView priceRmbView;
    private TextView recentView;
    private TextView stateView;
    private TextView primaryButton;
    private LinearLayout listLayout;

    /**
     * These views may be absent from the layout, so every use is guarded against null.
     */
    private View emptyView;

    private TextView emptySubView;

    private LinearLayout contentLayout;

    /**
     * Header, price card and recent-list heading; setEmptyState hides them together when the grid
     * has no items.
     */
    private View headView;
    private View priceCardView;
    private View recentHeadView;

    /**
     * Visible only in the empty state, where it takes the place of the hidden header.
     */
    private View subjectRow;
    private TextView subjectNameView;

    /**
     * Written by applyCatalog and read by the primary button, which cannot open an order until a
     * catalog response has filled it.
     */
    private SkuSelection selection = new SkuSelection();

    /**
     * Renewal data (renewing, endAt) comes from the user's tickets, and every other field comes
     * from the best one-year SKU.
     */
    private static final class SkuSelection {
        String skuCode;
        String skuName;
        int priceCoin;
        int durationDays;
        int contentCount;
        boolean renewing;
        String endAt;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grid_detail);

        Intent intent = getIntent();
        if (intent != null) {
            String tmpSubject = intent.getStringExtra("subjectCode");
            if (!TextUtils.isEmpty(tmpSubject)) {
                subjectCode = tmpSubject;
            }
            String tmpGrid = intent.getStringExtra("gridCode");
            if (!TextUtils.isEmpty(tmpGrid)) {
                gridCode = tmpGrid;
            }
            // Stored as given, even null; the title below and applyCatalog treat null like empty.
            gridName = intent.getStringExtra("gridName");
        }

        titleView = (TextView) findViewById(R.id.tv_head);
        subView = (TextView) findViewById(R.id.tv_sub);
        priceView = (TextView) findViewById(R.id.tv_price);
        priceRmbView = (TextView) findViewById(R.id.tv_price_rmb);
        recentView = (TextView) findViewById(R.id.tv_recent);
        stateView = (TextView) findViewById(R.id.tv_state);
        primaryButton = (TextView) findViewById(R.id.btn_primary);
        listLayout = (LinearLayout) findViewById(R.id.list);
        emptyView = findViewById(R.id.b215_empty);
        emptySubView = (TextView) findViewById(R.id.b215_empty_sub);
        contentLayout = (LinearLayout) findViewById(R.id.b215_content);
        headView = findViewById(R.id.b217_gdt_head);
        priceCardView = findViewById(R.id.b217_gdt_pricecard);
        recentHeadView = findViewById(R.id.b217_gdt_recent_head);
        subjectRow = findViewById(R.id.b217_gdt_subject_row);
        subjectNameView = (TextView) findViewById(R.id.b217_gdt_subject_name);

        // Shows the fallback until a name is known; applyCatalog sets the title again once its
        // response arrives.
        titleView.setText(TextUtils.isEmpty(gridName)
                ? getString(R.string.copy_parity215_gdt_title_fallback)
                : gridName);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Renewal wins over purchase: a matching ticket sends the user to renewal with only the
        // subject code, otherwise an order needs a chosen SKU, so taps before the catalog loads,
        // or when no one-year SKU matched, do nothing.
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent next;
                if (selection.renewing) {
                    next = new Intent(GridDetailActivity.this, SkuRenewActivity.class);
                    next.putExtra("subjectCode", subjectCode);
                } else {
                    if (TextUtils.isEmpty(selection.skuCode)) {
                        return;
                    }
                    next = new Intent(GridDetailActivity.this, SkuOrderActivity.class);
                    next.putExtra("skuCode", selection.skuCode);
                    next.putExtra("skuName", selection.skuName);
                    next.putExtra("priceCoin", selection.priceCoin);
                    next.putExtra("durationDays", selection.durationDays);
                    next.putExtra("subjectCode", subjectCode);
                    next.putExtra("gridName", gridName);
                    next.putExtra("contentCount", selection.contentCount);
                }
                startActivity(next);
            }
        });

        // Both requests run at once and neither waits for the other.
        loadMemberCatalog();
        loadGridContents();
    }

    private void loadMemberCatalog() {
        // A missing user id is sent as an empty string.
        String userId = AppPreferences.getInstance()
                .getStringOrDefault("user_id", "");
        // The request fails after 12 seconds without a response; an error or a null body leaves
        // the price, title and button text in their initial state.
        ApiClients.getInstance()
                .getMemberCatalog(userId, subjectCode)
                .timeout(12, TimeUnit.SECONDS)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<MemberCatalogBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(MemberCatalogBean data) {
                        if (data == null) {
                            return;
                        }
                        applyCatalog(data);
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                });
    }

    private void loadGridContents() {
        String userId = AppPreferences.getInstance()
                .getStringOrDefault("user_id", "");
        // Uses the same 12-second timeout as the catalog request.
        ApiClients.getInstance()
                .getGridContents(userId, gridCode, subjectCode, 50)
                .timeout(12, TimeUnit.SECONDS)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<GridContentBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(GridContentBean data) {
                        if (data == null) {
                            return;
                        }
                        applyContents(data);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the list is cleared and hidden and the count shows its
                        // unknown text, while the header and price card stay as they were.
                        if (listLayout != null) {
                            listLayout.removeAllViews();
                            listLayout.setVisibility(View.GONE);
                        }
                        if (recentView != null) {
                            recentView.setText(R.string.copy_parity215_gdt_count_unknown);
                        }
                    }
                });
    }

    private void applyCatalog(MemberCatalogBean data) {
        // A null SKU list is treated as empty, which leaves best null and shows the unknown price.
        List<MemberCatalogBean.Sku> skus =
                data.getSkus() == null ? new ArrayList<MemberCatalogBean.Sku>() : data.getSkus();
        // Pick the lowest-sorted one-year SKU that belongs to this grid.
        MemberCatalogBean.Sku best = null;
        for (MemberCatalogBean.Sku sku : skus) {
            int duration = sku.getDurationDays();
            if (duration != 365) {
                continue;
            }
            String grid = TextFormatUtils.cutAtComma(sku.getGridCodes());
            if (!gridCode.equals(grid)) {
                continue;
            }
            // Strict less-than keeps the first of equal sorts: sorts 3, 1, 1 in that order select
            // the second SKU.
            if (best == null || sku.getSort() < best.getSort()) {
                best = sku;
            }
        }

        if (best != null) {
            // These copied fields are what the order screen receives; the RMB text is derived from
            // the coin price through TextFormatUtils.roundToTens.
            selection.skuCode = best.getSkuCode();
            selection.skuName = TextFormatUtils.stripParenSuffix(best.getSkuName());
            selection.priceCoin = best.getPriceCoin();
            selection.durationDays = best.getDurationDays();
            selection.contentCount = best.getContentCount();
            priceView.setText(getString(R.string.copy_gdt_price_fmt, best.getPriceCoin()));
            priceRmbView.setText(getString(R.string.copy_gdt_price_rmb_fmt,
                    TextFormatUtils.roundToTens(best.getPriceCoin())));
        } else {
            // With no match the sku code stays null, so the primary button will not open an order.
            priceView.setText(R.string.copy_parity215_gdt_price_unknown);
            priceRmbView.setText("");
        }

        // A ticket applies when its subject is unset or matches, and its grid codes are "*" or contain this grid;
        // the latest end date among applying tickets is kept.
        List<MemberCatalogBean.Ticket> tickets =
                data.getMyTickets() == null ? new ArrayList<MemberCatalogBean.Ticket>() : data.getMyTickets();
        for (MemberCatalogBean.Ticket ticket : tickets) {
            boolean hitSubject = true;
            if (!TextUtils.isEmpty(ticket.getSubjectCode()) && !subjectCode.equals(ticket.getSubjectCode())) {
                hitSubject = false;
            }
            // Grid codes match as whole comma-separated entries: wrapping in commas turns "a,b"
            // into ",a,b,", which contains ",b," for grid b but not ",ab," for grid ab; a null
            // list never matches.
            boolean hitGrid = false;
            String gridText = ticket.getGridCodes();
            if ("*".equals(gridText)) {
                hitGrid = true;
            } else if (gridText != null) {
                if ("*".equals(gridText)) {
                    hitGrid = true;
                } else if (("," + gridText + ",").contains("," + gridCode + ",")) {
                    hitGrid = true;
                }
            }
            if (!hitSubject || !hitGrid) {
                continue;
            }
            // Any applying ticket switches the button to renewal, whatever the SKU search found.
            selection.renewing = true;
            // The first applying ticket's end date is kept as is; a later one replaces it only
            // when its truncated date sorts higher as a string, which follows date order only if
            // both strings share one fixed-width format.
            if (selection.endAt == null) {
                selection.endAt = ticket.getEndAt();
            } else {
                String currentEnd = TextFormatUtils.truncateDate(ticket.getEndAt());
                String keptEnd = TextFormatUtils.truncateDate(selection.endAt);
                int order = currentEnd.compareTo(keptEnd);
                if (order > 0) {
                    selection.endAt = ticket.getEndAt();
                }
            }
        }

        primaryButton.setText(selection.renewing
                ? R.string.copy_gridm_cta_renew
                : R.string.copy_gdt_cta_open);

        // Falls back to the subject code when the name is empty; a null result becomes empty so
        // later checks and display see one form.
        subjectName = TextFormatUtils.skipLeadingDigits(
                TextUtils.isEmpty(data.getSubjectName())
                        ? data.getSubjectCode()
                        : data.getSubjectName());
        if (subjectName == null) {
            subjectName = "";
        }

        // Only an empty name is replaced, first from the catalog and then with the fallback
        // string, so gridName is non-empty from here on.
        if (TextUtils.isEmpty(gridName)) {
            gridName = TextFormatUtils.resolveGridName(data, gridCode);
        }
        if (TextUtils.isEmpty(gridName)) {
            gridName = getString(R.string.copy_parity215_gdt_title_fallback);
        }

        // The subject row is visible only if applyContents already set the empty state, so this
        // refreshes the name that state showed before the catalog arrived.
        if (subjectRow != null && subjectRow.getVisibility() == View.VISIBLE) {
            updateSubjectName();
        }

        titleView.setText(gridName);
        // Looked up here rather than in onCreate because only this method uses it.
        TextView barTitle = (TextView) findViewById(R.id.tv_bar_title_top);
        barTitle.setText(getString(R.string.copy_gdt_title_fmt, gridName));
        // Replaces any count-bearing subtitle that applyContents set earlier.
        subView.setText(getString(R.string.copy_parity215_gdt_sub_plain_fmt,
                TextUtils.isEmpty(subjectName) ? gridName : subjectName));
    }

    private void applyContents(GridContentBean data) {
        List<GridContentBean.Item> items =
                data.getItems() == null ? new ArrayList<GridContentBean.Item>() : data.getItems();

        // Resets the state text, empty view and rows first, so the page shows only this response's
        // result.
        stateView.setVisibility(View.GONE);
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        listLayout.removeAllViews();

        // A non-positive server count falls back to the item count: recentCount 0 with 7 items
        // shows 7.
        int recentCount = data.getRecentCount() > 0 ? data.getRecentCount() : items.size();
        recentView.setText(getString(R.string.copy_parity215_gdt_recent_fmt, recentCount));

        // The richer subtitle needs both counts above zero; otherwise the existing subtitle stays.
        if (data.getCategoryCount() > 0 && data.getContentCount() > 0) {
            String displaySubject = TextUtils.isEmpty(subjectName) ? gridName : subjectName;
            subView.setText(getString(R.string.copy_parity215_gdt_sub_fmt,
                    displaySubject, data.getCategoryCount(), data.getContentCount()));
        }

        // With no items the header, price card, list and button are hidden, and a title naming the
        // grid is shown in their place.
        if (items.isEmpty()) {
            setEmptyState(true);
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
            stateView.setVisibility(View.VISIBLE);
            stateView.setText(getString(R.string.copy_parity215_empty_title_fmt, gridName));
            if (emptySubView != null) {
                emptySubView.setText(R.string.copy_parity217_gde_empty_sub);
            }
            return;
        }

        setEmptyState(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        boolean first = true;
        // A divider goes before every row except the first, so n rows get n-1 dividers.
        for (GridContentBean.Item item : items) {
            if (!first) {
                addDivider(listLayout);
            }
            listLayout.addView(buildRow(inflater, item));
            first = false;
        }
    }

    /**
     * One flag drives two groups in opposite directions: the page sections show only when there is
     * content, and the subject row shows only when there is none.
     */
    private void setEmptyState(boolean isEmpty) {
        int vis = isEmpty ? View.GONE : View.VISIBLE;
        if (headView != null) {
            headView.setVisibility(vis);
        }
        if (priceCardView != null) {
            priceCardView.setVisibility(vis);
        }
        if (recentHeadView != null) {
            recentHeadView.setVisibility(vis);
        }
        if (listLayout != null) {
            listLayout.setVisibility(vis);
        }
        if (primaryButton != null) {
            primaryButton.setVisibility(vis);
        }
        if (subjectRow != null) {
            subjectRow.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        }
        // The name is refreshed on entering the empty state, the only time its row is visible.
        if (isEmpty) {
            updateSubjectName();
        }
    }

    private void updateSubjectName() {
        if (subjectNameView == null) {
            return;
        }
        subjectNameView.setText(TextUtils.isEmpty(subjectName) ? "" : subjectName);
    }

    private View buildRow(LayoutInflater inflater, GridContentBean.Item item) {
        // Inflated against listLayout without attaching, so the row's layout_ attributes resolve
        // as LinearLayout params; the caller adds it.
        View row = inflater.inflate(R.layout.item_b215_row, listLayout, false);
        ImageView icon = (ImageView) row.findViewById(R.id.b215_ico);
        icon.setImageResource(R.drawable.b215_ic_doc_v2);
        TextView title = (TextView) row.findViewById(R.id.b215_t);
        title.setText(item.getTitle());
        TextView meta = (TextView) row.findViewById(R.id.b215_meta);
        meta.setText(getString(R.string.copy_parity215_gdt_row_meta_fmt, item.getQuestionNum()));
        TextView price = (TextView) row.findViewById(R.id.b215_tagx);
        price.setVisibility(View.VISIBLE);
        price.setTextColor(getResources().getColor(R.color.color_brand_deep));
        price.setTypeface(price.getTypeface(), Typeface.BOLD);
        // A non-positive price shows the free label; a positive one is shown with digit grouping
        // from formatNumber.
        if (item.getUnitPrice() > 0) {
            price.setText(getString(R.string.copy_parity215_gdt_row_price_fmt,
                    formatNumber(item.getUnitPrice())));
        } else {
            price.setText(R.string.copy_parity215_gdt_row_free);
        }
        TextView action = (TextView) row.findViewById(R.id.b215_action);
        TextView action2 = (TextView) row.findViewById(R.id.b215_action2);
        action.setVisibility(View.VISIBLE);
        action2.setVisibility(View.VISIBLE);
        action.setText(R.string.copy_gdt_action_view);
        action2.setText(R.string.copy_gdt_action_download);
        return row;
    }

    private void addDivider(LinearLayout parent) {
        View divider = new View(this);
        // Added with its own params: full width and 1dp tall.
        divider.setBackgroundColor(getResources().getColor(R.color.color_hairline));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        parent.addView(divider, lp);
    }

    /**
     * Converts dp to pixels, rounding to nearest: 1 dp at density 2.75 gives 2.75 + 0.5 = 3.25,
     * truncated to 3.
     */
    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (value * density + 0.5f);
    }

    /**
     * Locale.CHINA groups digits in threes with commas, so 12345 becomes "12,345".
     */
    private static String formatNumber(long value) {
        return String.format(Locale.CHINA, "%,d", value);
    }
}
