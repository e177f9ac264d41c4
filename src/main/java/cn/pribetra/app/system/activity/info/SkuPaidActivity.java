/*
 * Success screen shown after a membership purchase. onCreate reads the purchase summary from
 * intent extras, renders it with refreshViews, wires the back, use, tickets and upgrade buttons,
 * then requests the member catalog. applyCatalog can fill an empty subject name and replace a
 * missing or placeholder grid name before rendering again. The title, expiry, price and SKU name
 * come only from the extras.
 */
package cn.pribetra.app.system.activity.info;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetra.app.MainActivity;
import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.MemberCatalogBean;
import cn.pribetra.app.system.activity.base.ThemedAppCompatActivity;
import cn.pribetra.app.uilts.AppPreferences;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

/**
 * 开通成功页。
 * 入参：gridName/subjectName/vipEnd/skuName/priceCoin/renewed/subjectCode
 */
public class SkuPaidActivity extends ThemedAppCompatActivity {
    /**
     * Default subject code, replaced only by a non-empty extra. It keys the catalog request and is
     * compared against grid names.
     */
    private String subjectCode = "7000";
    private String gridName = "";
    private String subjectName = "";
    /**
     * Raw expiry value. refreshViews shows a dash when it is empty or when its truncated form is
     * --.
     */
    private String vipEnd = "";
    private String skuName = "";
    private int priceCoin;
    private boolean renewed;

    private TextView tvOkTitle;
    private TextView tvOkSub;
    private TextView tvPaidEnd;
    private TextView tvPaidPrice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sku_paid);

        Intent intent = getIntent();
        // Each extra is guarded against a missing intent, and nullToEmpty keeps gridName, vipEnd
        // and skuName non-null.
        gridName = intent == null ? "" : nullToEmpty(intent.getStringExtra("gridName"));
        subjectName = intent == null ? "" : TextFormatUtils.skipLeadingDigits(
                intent.getStringExtra("subjectName"));
        vipEnd = intent == null ? "" : nullToEmpty(intent.getStringExtra("vipEnd"));
        skuName = intent == null ? "" : nullToEmpty(intent.getStringExtra("skuName"));
        priceCoin = intent == null ? 0 : intent.getIntExtra("priceCoin", 0);
        renewed = intent != null && intent.getBooleanExtra("renewed", false);
        String sc = intent == null ? null : intent.getStringExtra("subjectCode");
        if (!TextUtils.isEmpty(sc)) {
            subjectCode = sc;
        }

        tvOkTitle = (TextView) findViewById(R.id.tv_ok_title);
        tvOkSub = (TextView) findViewById(R.id.tv_ok_sub);
        tvPaidEnd = (TextView) findViewById(R.id.tv_paid_end);
        tvPaidPrice = (TextView) findViewById(R.id.tv_paid_price);
        TextView btnUp = (TextView) findViewById(R.id.btn_up);

        // The first render uses only the extras; the catalog reply may refine it.
        refreshViews();

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToGridMember();
            }
        });
        findViewById(R.id.tv_paid_use).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity, removes the
                // screens above it and passes the tab to open. This screen finishes as well.
                Intent it = new Intent(SkuPaidActivity.this, MainActivity.class);
                it.putExtra("main_tab", "news");
                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(it);
                finish();
            }
        });
        findViewById(R.id.tv_paid_tickets).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SkuPaidActivity.this,
                        MemberTicketV8Activity.class));
            }
        });
        if (btnUp != null) {
            btnUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The target is set by a class name string. If starting it throws, a toast is
                    // shown instead.
                    Intent it = new Intent();
                    it.setClassName(SkuPaidActivity.this,
                            "cn.pribetra.app.system.activity.info.BundleUpgradeActivity");
                    it.putExtra("mode", "upgrade");
                    it.putExtra("subjectCode", subjectCode);
                    try {
                        startActivity(it);
                    } catch (Throwable ignored) {
                        Toast.makeText(SkuPaidActivity.this,
                                getString(R.string.copy_parity215_skd_up_todo), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        loadCatalog();
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Back goes to GridMemberActivity for the same subject, using the same task-clearing flags,
     * rather than to the previous screen.
     */
    private void returnToGridMember() {
        Intent intent = new Intent(this, GridMemberActivity.class);
        intent.putExtra("subjectCode", subjectCode);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * The subtitle starts from the normalised grid name and appends skuName and subjectName only
     * when the text does not already contain them. For example, grid Grid A, SKU Year and subject
     * Grid A give Grid A · Year.
     */
    private void refreshViews() {
        tvOkTitle.setText(getString(renewed ? R.string.v8_paid_renew_ok : R.string.v8_paid_ok));
        String endStr = TextUtils.isEmpty(vipEnd) ? "—" : TextFormatUtils.truncateDate(vipEnd);
        if ("--".equals(endStr)) {
            endStr = "—";
        }

        StringBuilder sub = new StringBuilder(normalizeGridName(gridName));
        if (!TextUtils.isEmpty(skuName) && sub.indexOf(skuName) < 0) {
            sub.append(" · ").append(skuName);
        }
        if (!TextUtils.isEmpty(subjectName) && sub.indexOf(subjectName) < 0) {
            sub.append(" · ").append(subjectName);
        }
        tvOkSub.setText(sub.toString());
        tvPaidEnd.setText(endStr);
        // A zero or negative price shows a dash.
        tvPaidPrice.setText(priceCoin > 0 ? getString(R.string.v8_paid_price_fmt, String.valueOf(priceCoin)) : "—");
    }

    /**
     * A blank value, the literal null, or a value equal to the subject name or code is treated as
     * no grid and replaced by the fallback label.
     */
    private String normalizeGridName(String value) {
        String name = value == null ? "" : value.trim();
        if (TextUtils.isEmpty(name) || "null".equalsIgnoreCase(name)
                || name.equals(subjectName) || name.equals(subjectCode)) {
            return getString(R.string.copy_parity215_skd_fallback_grid);
        }
        return name;
    }

    private void loadCatalog() {
        final String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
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
     * Looks for a grid code first in the user's grid-scope tickets for this subject (or with no
     * subject), then in the catalog SKUs. The first non-empty code other than * wins.
     */
    private void applyCatalog(MemberCatalogBean catalog) {
        if (catalog == null) return;
        // The subject is resolved first so the placeholder test below compares against it.
        if (TextUtils.isEmpty(subjectName)) {
            String raw = TextUtils.isEmpty(catalog.getSubjectName())
                    ? catalog.getSubjectCode() : catalog.getSubjectName();
            subjectName = TextFormatUtils.skipLeadingDigits(raw);
        }
        String catGrid = "";
        if (catalog.getMyTickets() != null) {
            for (MemberCatalogBean.Ticket t : catalog.getMyTickets()) {
                if ("grid".equals(t.getScopeType())
                        && (TextUtils.isEmpty(t.getSubjectCode()) || subjectCode.equals(t.getSubjectCode()))) {
                    String firstGrid = TextFormatUtils.cutAtComma(t.getGridCodes());
                    if (!TextUtils.isEmpty(firstGrid) && !"*".equals(firstGrid)) {
                        catGrid = firstGrid;
                        break;
                    }
                }
            }
        }
        if (TextUtils.isEmpty(catGrid) && catalog.getSkus() != null) {
            for (MemberCatalogBean.Sku s : catalog.getSkus()) {
                String firstGrid = TextFormatUtils.cutAtComma(s.getGridCodes());
                if (!TextUtils.isEmpty(firstGrid) && !"*".equals(firstGrid)) {
                    catGrid = firstGrid;
                    break;
                }
            }
        }
        // Only a missing or placeholder gridName is replaced, using the same tests as
        // normalizeGridName plus the fallback label itself. A resolved name equal to the code is
        // ignored, so an unresolved code does not replace it.
        if (!TextUtils.isEmpty(catGrid) && (TextUtils.isEmpty(gridName) || "null".equalsIgnoreCase(gridName)
                || gridName.equals(subjectName) || gridName.equals(subjectCode) || getString(R.string.copy_parity215_skd_fallback_grid).equals(gridName))) {
            String name = TextFormatUtils.resolveGridName(catalog, catGrid);
            if (!TextUtils.isEmpty(name) && !name.equals(catGrid)) {
                gridName = name;
            }
        }
        refreshViews();
    }
}
