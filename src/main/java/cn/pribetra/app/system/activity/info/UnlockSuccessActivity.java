/*
 * Shows the unlock-success page: an expiry line and an upgrade card offering a 365-day sku, priced
 * after deducting what was just paid. onCreate reads the subject code and paid amount from the
 * launching intent and fills the expiry text. It then starts loadMemberCatalog, which passes a
 * successful reply to bindUpgradeSku. bindUpgradeSku fills the card's text views and wires the
 * upgrade button to open SkuOrderActivity with the chosen sku. A failed, null or sku-less catalog
 * reply leaves the card as the layout defines it.
 */
package cn.pribetra.app.system.activity.info;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
 * 解锁成功页，底部升级引导卡推荐 365 天 sku，已付金额可抵扣。
 */
public class UnlockSuccessActivity extends ThemedAppCompatActivity {

    /**
     * These defaults apply when the launching intent lacks the extras; onCreate overwrites them
     * before the catalog request reads them.
     */
    private String subjectCode = "7000";
    private int paidCoin = 30;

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
                        // With no catalog there is nothing to bind, so the card keeps its layout
                        // contents.
                        if (data == null) return;
                        bindUpgradeSku(data);
                    }

                    // Failures are ignored, so the card simply stays unfilled.
                    @Override
                    public void onError(Throwable e) {
                    }
                });
    }

    /** 选出 sort 最小的 365 天 sku，绑定升级引导卡。 */
    private void bindUpgradeSku(MemberCatalogBean cat) {
        MemberCatalogBean.Sku best = null;
        // A null sku list is treated as empty, so best stays null and the method returns before
        // touching any view.
        List<MemberCatalogBean.Sku> skus = cat.getSkus() == null ? new ArrayList<>() : cat.getSkus();
        for (MemberCatalogBean.Sku s : skus) {
            if (s.getDurationDays() == 365) {
                // Strict less-than keeps the first-seen sku when several share the lowest sort
                // value.
                if (best == null || s.getSort() < best.getSort()) best = s;
            }
        }
        if (best == null) return;
        final MemberCatalogBean.Sku upSku = best;
        final String gridText =cn.pribetra.app.system.activity.info.TextFormatUtils.cutAtComma(upSku.getGridCodes());
        // Without grid definitions in the catalog, the raw grid text is shown instead of a
        // resolved name.
        String gridTextReal = cat.getGrids() != null ? cn.pribetra.app.system.activity.info.TextFormatUtils.resolveGridName(cat, gridText) : gridText;
        // Falls back to the subject code when the catalog has no subject name.
        final String subjectName = cn.pribetra.app.system.activity.info.TextFormatUtils.skipLeadingDigits(
                TextUtils.isEmpty(cat.getSubjectName()) ? cat.getSubjectCode() : cat.getSubjectName());
        final  String  skuName=upSku.getSkuCode();
        // This local shadows the field: the field holds what was paid, and this holds the price
        // left after deduction, clamped at zero. Example: priceCoin 198 and paid 30 give 168;
        // priceCoin 20 and paid 30 give -10, clamped to 0.
        int paidCoin;
        int deductFromThis= upSku.getPriceCoin()-this.paidCoin;
        if (deductFromThis<0){
            paidCoin=0;
        }else{
            paidCoin=deductFromThis;
        }
        ((TextView) findViewById(R.id.tv_up_title)).setText(getString(R.string.copy_uns_up_title_fmt, gridTextReal));
        ((TextView) findViewById(R.id.tv_up_desc)).setText(
                getString(R.string.copy_uns_up_desc_fmt, subjectName, upSku.getContentCount()));
        ((TextView) findViewById(R.id.tv_up_price))
                .setText(String.format(Locale.CHINA, "%,d", upSku.getPriceCoin()));
        ((TextView) findViewById(R.id.tv_up_deduct))
                .setText(getString(R.string.copy_uns_up_deduct_fmt, this.paidCoin));
        // The deduct line above shows the amount paid (the field), while the button text and the
        // order's priceCoin use the remaining price (the local).
        TextView btnUp = findViewById(R.id.btn_up);
        btnUp.setText(getString(R.string.copy_uns_cta_fmt, paidCoin));
        btnUp.setOnClickListener(v -> {
            Intent intent = new Intent(UnlockSuccessActivity.this, SkuOrderActivity.class);
            intent.putExtra("skuCode", skuName);
            intent.putExtra("skuName", getString(R.string.copy_uns_up_title_fmt, gridTextReal));
            // The order receives the remaining price, not the sku's full priceCoin.
            intent.putExtra("priceCoin", paidCoin);
            intent.putExtra("durationDays", 365);
            intent.putExtra("subjectCode", subjectCode);
            intent.putExtra("subjectName", subjectName);
            startActivity(intent);
        });
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unlock_success);

        Intent intent = getIntent();
        if (intent != null) {
            String sc = intent.getStringExtra("subjectCode");
            if (!TextUtils.isEmpty(sc)) subjectCode = sc;
            // Uses the same default of 30 as the field, so a missing extra changes nothing.
            paidCoin = intent.getIntExtra("paidCoin", 30);
        }

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        // The expiry is computed as seven days from today and does not depend on the catalog
        // reply.
        String expire = TextFormatUtils.formatDateFromToday(7);
        ((TextView) findViewById(R.id.tv_expire)).setText(getString(R.string.copy_uns_expire_fmt, expire));
        loadMemberCatalog();
    }
}
