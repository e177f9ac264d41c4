/*
 * Compares buying a grid's contents one by one against buying that grid's 365-day sku, and sends
 * the user to SkuOrderActivity for the sku. onCreate reads the subject, grid code and grid name
 * from the intent, binds the views, then starts two independent requests. loadMemberCatalog
 * supplies the sku, grid name and owned tickets; loadGridContents supplies the content count and
 * unit price. Both callbacks write shared fields and call refreshViews. refreshViews renders only
 * once the catalog has arrived and the count, unit price and price are all positive, so whichever
 * reply lands last fills the comparison.
 */
package cn.pribetra.app.system.activity.info;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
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
import java.util.concurrent.TimeUnit;

/**
 * 升级引导页：对比按内容单价购买与本格 365 天 sku 的价格。
 * <p>价格取 sku 的 priceCoin，单价取格子内容首项的 unitPrice。
 */
public class UpgradeGuideActivity extends ThemedAppCompatActivity {

    /**
     * These are bound in onCreate before either request starts, since both callbacks and
     * refreshViews write to them.
     */
    private TextView headView, subView, k1View, v1View, k2View, v2View, stateView, primaryButton;

    private String subjectCode = "7000";
    private String gridCode = "chapter";
    private String gridName = "";

    /**
     * Filled from the matched sku. skuCode stays null when the catalog has no 365-day sku for this
     * grid, which keeps the primary button inert.
     */
    private String skuCode;
    private String skuName = "";
    private int priceCoin;
    private int durationDays;
    /**
     * Either request can set this: the grid contents reply overrides it with any positive count,
     * while the catalog fills it only while it is still zero or less.
     */
    private int contentCount = 0;
    private int unitPrice = 0;
    /**
     * Becomes true once any owned ticket covers this subject and grid; it only changes the button
     * label.
     */
    private boolean hasOwnedTicket=false;
    /**
     * Gates refreshViews so nothing renders before the catalog reply, even if the grid contents
     * arrive first.
     */
    private boolean dataLoaded = false;

    private void loadMemberCatalog() {
        String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        ApiClients.getIpService()
                .getMemberCatalog(userId, subjectCode)
                .timeout(12, TimeUnit.SECONDS)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<MemberCatalogBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(MemberCatalogBean data) {
                        if (data == null) return;
                        // 找本格时长 365 的 sku
                        MemberCatalogBean.Sku best = null;
                        List<MemberCatalogBean.Sku> skus = data.getSkus() == null ? new ArrayList<>() : data.getSkus();
                        for (MemberCatalogBean.Sku s : skus) {
                            // Takes the first 365-day sku whose grid code from cutAtComma equals
                            // this page's grid, so list order decides among matches.
                            if (s.getDurationDays() != 365) continue;
                            String g = cn.pribetra.app.system.activity.info.TextFormatUtils.cutAtComma(s.getGridCodes());
                            if (!gridCode.equals(g)) continue;
                            best = s;
                            break;
                        }
                        if (best != null) {
                            skuCode = best.getSkuCode();
                            skuName = cn.pribetra.app.system.activity.info.TextFormatUtils.stripParenSuffix(best.getSkuName());
                            priceCoin = best.getPriceCoin();
                            durationDays = best.getDurationDays();
                            // Fills the count only when the contents request has not already
                            // supplied a positive one.
                            if (contentCount <= 0) contentCount = best.getContentCount();
                        }
                        if (TextUtils.isEmpty(gridName)) {
                            gridName = cn.pribetra.app.system.activity.info.TextFormatUtils.resolveGridName(data, gridCode);
                        }
                        if (data.getMyTickets()!=null){
                            for(MemberCatalogBean.Ticket ticket:data.getMyTickets()){
                                boolean subjectMatch;
                                if(TextUtils.isEmpty(ticket.getSubjectCode())){// 未指定科目视为匹配
                                    subjectMatch=true;
                                }else{
                                    subjectMatch= subjectCode.equals(ticket.getSubjectCode());
                                }
                                String gridCodes = ticket.getGridCodes();
                                // A null grid list covers nothing, and "*" covers every grid.
                                // Otherwise, wrapping both the list and the code in commas matches
                                // whole entries only: for grid "chapter", the list "a,chapter"
                                // matches but "chapter2" does not.
                                boolean coverGrid = gridCodes != null && ("*".equals(gridCodes) || ("," + gridCodes + ",").contains("," + gridCode + ","));
                                if (subjectMatch&&coverGrid){
                                    hasOwnedTicket=true;
                                }
                            }
                        }
                        // Set even when no sku matched; refreshViews then still waits for a
                        // positive priceCoin.
                        dataLoaded = true;
                        refreshViews();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The failure text stays visible because refreshViews is the only place
                        // that hides stateView.
                        stateView.setText(R.string.copy_gridm_load_fail);
                    }
                });
    }

    private void loadGridContents() {
        String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        ApiClients.getIpService()
                .getGridContents(userId, gridCode, subjectCode, 1)
                .timeout(12, TimeUnit.SECONDS)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<GridContentBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(GridContentBean data) {
                        if (data == null) return;
                        // A zero or negative count in this reply keeps whatever value is already
                        // held.
                        if (data.getContentCount() > 0) contentCount = data.getContentCount();
                        List<GridContentBean.Item> itemsBean = data.getItems();
                        if (itemsBean != null && !itemsBean.isEmpty()) {
                            // Only the first item is read; its unit price stands for every content
                            // in the grid.
                            for (GridContentBean.Item item : itemsBean) {
                                unitPrice = item.getUnitPrice();
                                break;
                            }
                        }
                        refreshViews();
                    }

                    @Override
                    public void onError(Throwable e) {
                        stateView.setText(R.string.copy_gridm_load_fail);
                    }
                });
    }

    private void refreshViews() {
        if (!dataLoaded) return;
        // If any value is missing, the previous texts stay and stateView keeps showing, for
        // example when the grid has no items and unitPrice stays 0.
        if (contentCount <= 0 || unitPrice <= 0 || priceCoin <= 0) return;
        if (TextUtils.isEmpty(gridName)) gridName = getString(R.string.copy_bd_g1);
        // Widened to long so that a large count times unit price cannot overflow int. Example: 40
        // contents at 12 each give 480, shown beside the sku's priceCoin.
        long standalone = (long) contentCount * unitPrice;
        headView.setText(getString(R.string.copy_parity216_ugp_head_fmt, contentCount));
        subView.setText(getString(R.string.copy_ugp_sub_fmt, unitPrice));
        k1View.setText(getString(R.string.copy_ugp_k1_fmt, gridName, contentCount));
        v1View.setText(getString(R.string.copy_ugp_v1_fmt, standalone));
        k2View.setText(getString(R.string.copy_ugp_k2_fmt, gridName));
        v2View.setText(getString(R.string.copy_ugp_v2_fmt, priceCoin));
        // Only the label changes; the click still opens the same order flow.
        if (hasOwnedTicket) {
            primaryButton.setText(R.string.copy_gridm_cta_renew);
        }
        stateView.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade_guide);

        Intent intent = getIntent();
        if (intent != null) {
            String sc = intent.getStringExtra("subjectCode");
            if (!TextUtils.isEmpty(sc)) subjectCode = sc;
            String gc = intent.getStringExtra("gridCode");
            if (!TextUtils.isEmpty(gc)) gridCode = gc;
            // Assigned directly, so it may be null; later checks use TextUtils.isEmpty, which
            // treats null as empty.
            gridName = intent.getStringExtra("gridName");
        }

        headView = findViewById(R.id.tv_head);
        subView = findViewById(R.id.tv_sub);
        k1View = findViewById(R.id.tv_k1);
        v1View = findViewById(R.id.tv_v1);
        k2View = findViewById(R.id.tv_k2);
        v2View = findViewById(R.id.tv_v2);
        stateView = findViewById(R.id.tv_state);
        primaryButton = findViewById(R.id.btn_primary);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        primaryButton.setOnClickListener(v -> {
            // The click does nothing until the catalog has supplied a matching sku.
            if (!TextUtils.isEmpty(skuCode)) {
                Intent intent1 = new Intent(UpgradeGuideActivity.this, SkuOrderActivity.class);
                intent1.putExtra("skuCode", skuCode);
                intent1.putExtra("skuName", skuName);
                intent1.putExtra("priceCoin", priceCoin);
                intent1.putExtra("durationDays", durationDays);
                intent1.putExtra("subjectCode", subjectCode);
                intent1.putExtra("gridName", gridName);
                intent1.putExtra("contentCount", contentCount);
                startActivity(intent1);
            }
        });

        // Both requests run concurrently. The order of their replies does not matter, because
        // refreshViews checks all its inputs each time.
        loadMemberCatalog();
        loadGridContents();
    }
}
