/*
 * Shows a coin-payment screen for one SKU order and settles it against the user's wallet. onCreate
 * reads the order details from the launching Intent, wires the back, pay, floor-note and recharge
 * controls, prints the price, and then calls loadWallet. The wallet result reaches showWallet,
 * which stores the balance that the pay button's click listener reads to choose between recharge
 * and pay; showWallet may also swap that listener for one that opens the floor explanation. pay
 * submits the order one request at a time, guarded by the paying flag, and on success hands the
 * order details and server result to the paid screen and closes this one.
 */
package cn.pribetra.app.system.activity.info;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.SkuOrderBean;
import cn.pribetra.app.entity.perm.CoinWalletBean;
import cn.pribetra.app.system.activity.base.ThemedAppCompatActivity;
import cn.pribetra.app.system.activity.learn.CoinRechargeActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.TicketCache;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Paywall screen that pays an SKU order with coins from the user's wallet.
 */
public class SkuPayActivity extends ThemedAppCompatActivity {
    /**
     * Order details copied from the launching Intent in onCreate and forwarded to the paid or
     * floor screens; subjectCode keeps its default unless the Intent carries a non-empty one.
     */
    private String skuName = "";
    private String gridName = "";
    private int priceCoin;
    /**
     * pay does nothing while this is null or empty.
     */
    private String orderNo;
    private String subjectCode = "7000";
    private String subjectName = "";

    private TextView dueView;
    private TextView dueRmbView;
    private TextView permanentView;
    private TextView expiringView;
    private TextView afterView;
    private TextView payButton;
    private TextView stateView;
    private View shortBanner;
    private TextView shortTextView;
    private TextView rechargeView;

    /**
     * True while a pay request is in flight, so repeat taps are ignored until the response or
     * error arrives.
     */
    private boolean paying;
    /**
     * Stays -1 until the wallet loads, so a tap before loading goes straight to pay instead of to
     * recharge.
     */
    private int balance = -1;

    /**
     * Fetches the wallet for the stored user id, with an empty string when none is stored, after
     * hiding any earlier failure text; a null body or an error, including the 12-second timeout,
     * shows the load-failure text, otherwise showWallet renders the wallet.
     */
    private void loadWallet() {
        String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        stateView.setVisibility(View.GONE);
        ApiClients.getIpService().coinWallet(uid)
                .timeout(12, TimeUnit.SECONDS)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<CoinWalletBean>() {
                    @Override public void onSubscribe(Disposable d) {}
                    @Override public void onSuccess(CoinWalletBean w) {
                        if (w == null) {
                            stateView.setVisibility(View.VISIBLE);
                            stateView.setText(R.string.copy_gridm_load_fail);
                            return;
                        }
                        showWallet(w);
                    }
                    @Override public void onError(Throwable e) {
                        stateView.setVisibility(View.VISIBLE);
                        stateView.setText(R.string.copy_gridm_load_fail);
                    }
                });
    }

    private void pay() {
        // Ignores taps while a payment is pending or when the Intent gave no order number.
        if (paying || TextUtils.isEmpty(orderNo)) return;
        paying = true;
        // Dims the button and changes its label so the pending state is visible; both the success
        // and error paths restore alpha 1 and the normal label.
        payButton.setText(R.string.copy_skp_paying);
        payButton.setAlpha(0.7f);
        String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        ApiClients.getIpService().paySkuOrder(uid, orderNo)
                .timeout(15, TimeUnit.SECONDS)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<SkuOrderBean>() {
                    @Override public void onSubscribe(Disposable d) {}
                    @Override public void onSuccess(SkuOrderBean o) {
                        paying = false;
                        payButton.setAlpha(1f);
                        payButton.setText(R.string.copy_skp_cta);
                        // A null response or one that is not ok counts as failure: the toast
                        // carries the server message, or an empty string when there is no
                        // response, and the user stays here to retry.
                        if (o == null || !o.isOk()) {
                            Toast.makeText(SkuPayActivity.this,
                                    getString(R.string.copy_gridm_pay_fail_fmt, o == null ? "" : String.valueOf(o.getMsg())),
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        // After a successful payment, refreshes the cached tickets, passes the
                        // paid screen the display names plus the server's VIP end, renewed and
                        // already-paid values, and finishes so Back does not return to this
                        // paywall.
                        TicketCache.refreshTickets();
                        Intent i = new Intent(SkuPayActivity.this, SkuPaidActivity.class);
                        i.putExtra("gridName", gridName);
                        i.putExtra("subjectCode", subjectCode);
                        i.putExtra("subjectName", subjectName);
                        i.putExtra("vipEnd", o.getVipEnd());
                        i.putExtra("renewed", o.isRenewed());
                        i.putExtra("alreadyPaid", o.isAlreadyPaid());
                        i.putExtra("priceCoin", priceCoin);
                        i.putExtra("skuName", skuName);
                        startActivity(i);
                        finish();
                    }
                    @Override public void onError(Throwable e) {
                        paying = false;
                        payButton.setAlpha(1f);
                        payButton.setText(R.string.copy_skp_cta);
                        // Transport errors and timeouts show the same failure toast with an empty
                        // detail.
                        Toast.makeText(SkuPayActivity.this, getString(R.string.copy_gridm_pay_fail_fmt, ""), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Renders the permanent and expiring split and the remaining balance, then sets the button
     * state from the balance, the price and the expiring share.
     */
    private void showWallet(CoinWalletBean w) {
        balance = w.getBalance();
        // Without a breakdown from the server, every coin counts as permanent and none as
        // expiring.
        int permanent = w.getPermanent() == null ? balance : w.getPermanent();
        int expiring = w.getExpiring() == null ? 0 : w.getExpiring();
        permanentView.setText(formatCoin(permanent));
        expiringView.setText(formatCoin(expiring));
        // The remaining balance is clamped at zero, so a balance of 600 against a price of 1000
        // shows 0 instead of -400.
        afterView.setText(getString(R.string.copy_parity215_skp_after_fmt, formatCoin(Math.max(0, balance - priceCoin))));
        // When short of coins, the banner states the gap (price 1000, balance 600 gives 400) and
        // the button is dimmed; the onCreate listener then opens recharge because the balance is
        // known and below the price.
        if (balance < priceCoin) {
            if (shortBanner != null) shortBanner.setVisibility(View.VISIBLE);
            if (shortTextView != null) {
                shortTextView.setText(getString(R.string.copy_parity215_skp_short_fmt, priceCoin - balance));
            }
            payButton.setAlpha(0.5f);
        } else {
            if (shortBanner != null) shortBanner.setVisibility(View.GONE);
            payButton.setAlpha(1f);
            payButton.setText(R.string.copy_skp_cta);
            // At least 30% of the price must remain in permanent coins after expiring coins are used first
            int floorNeed = (int) Math.ceil(priceCoin * 0.3);
            int afterPermanent = permanent - Math.max(0, priceCoin - expiring);
            // Applies only when some coins are expiring; the new listener replaces the pay
            // listener set in onCreate and opens the floor screen with the price and subject.
            if (expiring > 0 && afterPermanent < floorNeed) {
                payButton.setText(getString(R.string.copy_skp_floor_block_fmt));
                payButton.setAlpha(0.85f);
                payButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        Intent i = new Intent(SkuPayActivity.this, PayFloorActivity.class);
                        i.putExtra("priceCoin", priceCoin);
                        i.putExtra("subjectCode", subjectCode);
                        startActivity(i);
                    }
                });
            }
        }
    }

    /**
     * Groups thousands with commas, so 12345 becomes 12,345.
     */
    private static String formatCoin(long n) {
        return String.format(Locale.CHINA, "%,d", n);
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_sku_pay);
        // The order is read before the views are bound, so the price text and click handlers see
        // these values; a missing priceCoin defaults to 0.
        Intent in = getIntent();
        if (in != null) {
            orderNo = in.getStringExtra("orderNo");
            priceCoin = in.getIntExtra("priceCoin", 0);
            skuName = in.getStringExtra("skuName");
            String sc = in.getStringExtra("subjectCode");
            // Keeps the default subject code when the extra is absent or empty.
            if (!TextUtils.isEmpty(sc)) subjectCode = sc;
            subjectName = in.getStringExtra("subjectName");
            gridName = in.getStringExtra("gridName");
        }
        dueView = findViewById(R.id.tv_due);
        dueRmbView = findViewById(R.id.tv_due_rmb);
        permanentView = findViewById(R.id.tv_permanent);
        expiringView = findViewById(R.id.tv_expiring);
        afterView = findViewById(R.id.tv_after);
        payButton = findViewById(R.id.btn_primary);
        stateView = findViewById(R.id.tv_state);
        // The short-balance banner, its text and the recharge link may be absent from the layout,
        // which is why their later uses are null-checked.
        shortBanner = findViewById(R.id.b215_short);
        shortTextView = findViewById(R.id.b215_short_text);
        rechargeView = findViewById(R.id.b215_recharge);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (balance >= 0 && balance < priceCoin) {
                    startActivity(new Intent(SkuPayActivity.this, CoinRechargeActivity.class));
                    return;
                }
                pay();
            }
        });
        // The floor note is optional in the layout; when present it opens the same floor screen as
        // the blocked pay button.
        TextView floor = findViewById(R.id.tv_floor);
        if (floor != null) {
            floor.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Intent i = new Intent(SkuPayActivity.this, PayFloorActivity.class);
                    i.putExtra("priceCoin", priceCoin);
                    i.putExtra("subjectCode", subjectCode);
                    startActivity(i);
                }
            });
        }

        dueView.setText(formatCoin(priceCoin));
        dueRmbView.setText(getString(R.string.copy_skp_rmb_fmt,
                TextFormatUtils.roundToTens(priceCoin)));
        if (rechargeView != null) {
            rechargeView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    startActivity(new Intent(SkuPayActivity.this, CoinRechargeActivity.class));
                }
            });
        }
        // Wallet loading starts last, after every view it writes to has been bound.
        loadWallet();
    }
}
