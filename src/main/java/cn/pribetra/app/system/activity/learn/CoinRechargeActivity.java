/*
 * Runs a coin top-up screen. initUiAndListener reads the stored user id, wires every click handler
 * and preselects WeChat, then either closes the page when no id is stored or starts two
 * independent requests: the balance, shown as text, and the package list, laid out as a
 * three-column grid with a trailing custom-amount cell. Choosing a package records it in
 * selectedPackage and restyles the grid through packageViews. The call-to-action then creates an
 * order, opens the H5 payment page and, when that page returns, polls the order status on a
 * main-thread Handler.
 */
package cn.pribetra.app.system.activity.learn;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.CoinBalanceBean;
import cn.pribetra.app.entity.learn.RechargeOrderBean;
import cn.pribetra.app.entity.learn.RechargePackageBean;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.system.activity.login.UserRulesWebActivity;
import cn.pribetra.app.uilts.AppPreferences;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

/**
 * 学币充值页
 */
public class CoinRechargeActivity extends BaseActivity {

    // ===== views =====
    @BindView(R.id.iv_coin_back) View ivCoinBack;
    /**
     * Bound to the copy_cr_agreement id; tapping it opens the user agreement page.
     */
    @BindView(R.id.copy_cr_agreement) TextView tvCoinAgreement;
    @BindView(R.id.tv_balance) TextView tvBalance;
    /**
     * Grid container rebuilt from scratch by renderPackages; hidden and replaced by
     * llAmountGridEmpty whenever the package load fails or returns nothing.
     */
    @BindView(R.id.ll_amount_grid) LinearLayout llAmountGrid;
    @BindView(R.id.ll_packages_empty) LinearLayout llAmountGridEmpty;
    /**
     * Tapping retry reruns loadPackages, which shows the loading dialog again.
     */
    @BindView(R.id.tv_retry_load) TextView tvRetryLoad;
    @BindView(R.id.tv_recharge_cta) TextView tvRechargeCta;
    @BindView(R.id.row_pay_wechat) View rowPayWechat;
    @BindView(R.id.row_pay_alipay) View rowPayAlipay;
    @BindView(R.id.iv_pay_wechat_radio) View ivPayWechatRadio;
    @BindView(R.id.iv_pay_alipay_radio) View ivPayAlipayRadio;

    // ===== state =====
    private String userId;
    /**
     * Null until renderPackages picks a default; onRechargeClick does nothing while it stays null,
     * such as after an empty or failed package load.
     */
    private RechargePackageBean selectedPackage;
    // 0=微信, 1=支付宝(暂未开放)
    private int payType = 0;

    /** 为页面上的静态文案设置字符串资源 */
    private void bindStaticTexts() {
        setViewText(R.id.copy_cr_balance, R.string.copy_v9_recharge_balance);
        setViewText(R.id.copy_cr_balance_sub, R.string.copy_v9_recharge_ratio_val);
        setViewText(R.id.copy_cr_plans, R.string.copy_v9_recharge_amounts);
        setViewText(R.id.copy_cr_plans_sub, R.string.copy_v9_recharge_short_note);

        setViewText(R.id.tv_coin_agreement, R.string.copy_v9_recharge_note);
        setViewText(R.id.copy_cr_agreement, R.string.copy_v9_recharge_agreement);
    }

    private void setViewText(int viewId, int textResId) {
        View view = findViewById(viewId);
        // findViewById returns null for an absent id, and null fails the instanceof test, so such
        // ids and non-TextView views are skipped without error.
        if (view instanceof TextView) {
            ((TextView) view).setText(textResId);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_coin_recharge;
    }

    @Override
    protected void net() {
        // 数据在 initUiAndListener 中通过 loadPackages()/refreshCoinBalance() 加载
    }

    @Override
    protected void initUiAndListener() {
        // Falls back to an empty string when no id is stored, which the check below treats the
        // same as null.
        userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");

        ivCoinBack.setOnClickListener(this::onBackClick);
        tvRetryLoad.setOnClickListener(this::onRetryClick);
        tvCoinAgreement.setOnClickListener(this::onAgreementClick);
        tvRechargeCta.setOnClickListener(this::onRechargeClick);
        rowPayWechat.setOnClickListener(this::onWechatRowClick);
        rowPayAlipay.setOnClickListener(this::onAlipayRowClick);

        // 初始选中微信
        selectPayType(0);

        // Listeners and the default pay type are set up before this check; with no user id the
        // page shows a toast and closes without issuing any request.
        if (userId == null || userId.equals("")) {
            Toast.makeText(this, getString(R.string.copy_java_coin_recharge_activity_001), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The two requests run independently; the balance shows no loading dialog and leaves the
        // text unchanged on failure, while the package list drives the dialog and the empty state.
        refreshCoinBalance();
        loadPackages();
    }

    // =========================================================================
    // 数据加载
    // =========================================================================

    /** 加载充值档位 */
    private void loadPackages() {
        // Any dialog already open is dismissed first, so a retry never stacks dialogs.
        LoadingDialogHelper.showLoading(this);
        ApiClients.getInstance().getRechargePackages()
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<List<RechargePackageBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {}

                    @Override
                    public void onSuccess(List<RechargePackageBean> packages) {
                        LoadingDialogHelper.dismissLoading();
                        // A null or empty list is handled like a failure: the grid is hidden and
                        // the empty panel with the retry link is shown.
                        if (packages == null || packages.isEmpty()) {
                            llAmountGrid.setVisibility(View.GONE);
                            llAmountGridEmpty.setVisibility(View.VISIBLE);
                            return;
                        }
                        llAmountGrid.setVisibility(View.VISIBLE);
                        llAmountGridEmpty.setVisibility(View.GONE);
                        renderPackages(packages);
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        super.onNetError(code, msg);
                        LoadingDialogHelper.dismissLoading();
                        llAmountGrid.setVisibility(View.GONE);
                        llAmountGridEmpty.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        LoadingDialogHelper.dismissLoading();
                        // The views are unbound once the page is destroyed.
                        if (llAmountGrid != null) {
                            llAmountGrid.setVisibility(View.GONE);
                            llAmountGridEmpty.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onFinal() {}
                });
    }

    /** 刷新学币余额 */
    private void refreshCoinBalance() {
        ApiClients.getInstance().getCoinBalance(userId)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<CoinBalanceBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {}

                    @Override
                    public void onSuccess(CoinBalanceBean data) {
                        if (data != null && tvBalance != null) {
                            // The balance is shown with the coin unit appended; a null response
                            // leaves the previous text in place.
                            tvBalance.setText(data.getBalance() + " 学币");
                        }
                    }

                    @Override
                    public void onFinal() {}
                });
    }

    // =========================================================================
    // 档位渲染
    // =========================================================================

    private void renderPackages(List<RechargePackageBean> packages) {
        // Both the container and packageViews are cleared so a reload leaves no stale cells or
        // selection targets behind.
        llAmountGrid.removeAllViews();
        packageViews.clear();

        // 每行 3 个档位
        for (int row = 0; row < packages.size(); row += 3) {
            LinearLayout rowLayout = new LinearLayout(this);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);

            for (int col = 0; col < 3; col++) {
                int idx = row + col;
                if (idx < packages.size()) {
                    RechargePackageBean pkg = packages.get(idx);
                    View item = createPackageView(pkg);
                    rowLayout.addView(item);
                } else {
                    // 占位, 让列宽统一
                    View spacer = new View(this);
                    // Width 0, height 1 px and weight 1 give the spacer exactly one column's
                    // share, so a short last row keeps the same column widths as full rows.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 1, 1);
                    spacer.setLayoutParams(lp);
                    rowLayout.addView(spacer);
                }
            }
            llAmountGrid.addView(rowLayout);
        }

        // 自定义金额按钮 + 2 个占位
        LinearLayout customRow = new LinearLayout(this);
        customRow.setOrientation(LinearLayout.HORIZONTAL);
        // The custom cell sits on its own row after all packages and is not added to packageViews,
        // so selection styling never touches it.
        View customView = createCustomAmountView();
        customRow.addView(customView);
        for (int i = 0; i < 2; i++) {
            View spacer = new View(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 1, 1);
            spacer.setLayoutParams(lp);
            customRow.addView(spacer);
        }
        llAmountGrid.addView(customRow);

        // 默认选中第二档 (index=1), 只有一档时选第一档
        if (!packageViews.isEmpty()) {
            // packageViews holds one view per package in list order, so the same index picks the
            // matching package and view; five packages select index 1, a single package selects
            // index 0.
            int defaultIdx = packages.size() > 1 ? 1 : 0;
            selectPackage(packages.get(defaultIdx), packageViews.get(defaultIdx));
        }
    }

    /** 自定义金额按钮, 点击仅提示即将开放 */
    private View createCustomAmountView() {
        // Reuses the package cell layout; only its two labels are replaced with the custom-amount
        // strings.
        View view = LayoutInflater.from(this).inflate(R.layout.item_recharge_amount_v9, null, false);
        TextView tvPrice = view.findViewById(R.id.tv_amt_price);
        TextView tvCoin = view.findViewById(R.id.tv_amt_coin);
        if (tvPrice != null) {
            tvPrice.setText(R.string.copy_v9_recharge_custom);
        }
        if (tvCoin != null) {
            tvCoin.setText(R.string.copy_v9_recharge_custom_sub);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.setMargins(dp(4), dp(4), dp(4), dp(4));
        view.setLayoutParams(lp);
        // Clicking only shows a toast; it never changes selectedPackage.
        view.setOnClickListener(v -> onCustomAmountClick(v));
        return view;
    }

    private void onCustomAmountClick(View view) {
        Toast.makeText(this, "自定义面额即将开放", Toast.LENGTH_SHORT).show();
    }

    /**
     * Cells of the current package list, in the same order as that list; the custom cell is
     * excluded.
     */
    private final List<View> packageViews = new ArrayList<>();

    private View createPackageView(RechargePackageBean pkg) {
        View view = LayoutInflater.from(this).inflate(R.layout.item_recharge_amount_v9, null, false);
        TextView tvPrice = view.findViewById(R.id.tv_amt_price);
        TextView tvCoin = view.findViewById(R.id.tv_amt_coin);
        // A null package still yields a cell with the layout's default text, which is added and
        // clickable; selecting it sets selectedPackage to null.
        if (pkg != null) {
            if (tvPrice != null) tvPrice.setText(formatPrice(pkg.getPrice()));
            // The coin label is built from getCoinAmount and getGiveAmount followed by the coin
            // unit.
            if (tvCoin != null) tvCoin.setText((pkg.getCoinAmount() + pkg.getGiveAmount()) + " 学币");
        }

        // 平分列宽: weight=1
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.setMargins(dp(4), dp(4), dp(4), dp(4));
        view.setLayoutParams(lp);

        // Adding here, in the order renderPackages creates cells, keeps packageViews aligned index
        // for index with the package list.
        packageViews.add(view);
        // The listener captures both the package and its own view, so a click highlights exactly
        // the tapped cell.
        view.setOnClickListener(v -> onPackageClick(pkg, view));
        return view;
    }

    private String formatPrice(double price) {
        // Whole amounts drop the decimal part: 30.0 gives "30", while 29.9 stays "29.9".
        if (price == Math.floor(price)) {
            return String.valueOf((int) price);
        }
        return String.valueOf(price);
    }

    private int dp(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Adds 0.5 before truncating to round to the nearest pixel; 4 dp at density 2.75 gives
        // 11.0 + 0.5 = 11.5, truncated to 11.
        return (int) (dp * density + 0.5f);
    }

    private void onPackageClick(RechargePackageBean pkg, View clickedView) {
        selectPackage(pkg, clickedView);
    }

    private void selectPackage(RechargePackageBean pkg, View selectedView) {
        // Every cell is first reset to the unselected background and text colour, so at most one
        // cell stays highlighted.
        for (View v : packageViews) {
            v.setBackgroundResource(R.drawable.bg_amt_v9);
            TextView tv = v.findViewById(R.id.tv_amt_price);
            if (tv != null) tv.setTextColor(getResources().getColor(R.color.color_text_strong));
        }
        if (selectedView != null) {
            selectedView.setBackgroundResource(R.drawable.bg_amt_on_v9);
            TextView tv = selectedView.findViewById(R.id.tv_amt_price);
            if (tv != null) tv.setTextColor(getResources().getColor(R.color.color_brand_deep));
        }
        // Stored even when null; the button label only updates for a non-null package and keeps
        // its previous text otherwise.
        this.selectedPackage = pkg;
        if (tvRechargeCta != null && pkg != null) {
            tvRechargeCta.setText(getString(R.string.copy_v9_recharge_cta_fmt, formatPrice(pkg.getPrice())));
        }
    }

    // =========================================================================
    // 支付方式
    // =========================================================================

    private void onWechatRowClick(View view) {
        selectPayType(0);
    }

    private void onAlipayRowClick(View view) {
        selectPayType(1);
    }

    /** 微信/支付宝互斥 radio */
    private void selectPayType(int type) {
        // The callers here pass only 0 or 1; each radio shows the on background only when its
        // value matches.
        payType = type;
        if (ivPayWechatRadio != null) {
            ivPayWechatRadio.setBackgroundResource(
                    type == 0 ? R.drawable.bg_radio_on_v9 : R.drawable.bg_radio_off_v9);
        }
        if (ivPayAlipayRadio != null) {
            ivPayAlipayRadio.setBackgroundResource(
                    type == 1 ? R.drawable.bg_radio_on_v9 : R.drawable.bg_radio_off_v9);
        }
    }

    // =========================================================================
    // 充值下单
    // =========================================================================

    private void onRechargeClick(View view) {
        // Nothing happens without a selected package, for example when the list failed to load.
        if (selectedPackage == null) {
            return;
        }
        // 支付宝暂未开放, 只走微信下单
        if (payType == 1) {
            Toast.makeText(this, "支付宝通道暂未开放，请使用微信支付", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only reached with payType 0.
        placeRechargeOrder(selectedPackage);
    }

    private void placeRechargeOrder(RechargePackageBean pkg) {
        LoadingDialogHelper.showLoading(this);
        String clientIp = "203.0.113.30";
        ApiClients.getInstance().createRechargeOrder(userId, pkg.getId(), clientIp)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<RechargeOrderBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {}

                    @Override
                    public void onSuccess(RechargeOrderBean order) {
                        LoadingDialogHelper.dismissLoading();
                        // A null order and an order without a payment URL both end with a toast
                        // and no navigation.
                        if (order == null) {
                            Toast.makeText(CoinRechargeActivity.this, "下单失败，请稍后重试", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String mwebUrl = order.getMwebUrl();
                        if (mwebUrl == null || mwebUrl.isEmpty()) {
                            // 没有支付链接时提示后端返回的错误
                            String errHint = order.getError() != null ? order.getError() : "下单失败，请稍后重试";
                            Toast.makeText(CoinRechargeActivity.this, errHint, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // 跳 WebView 拉起微信 H5
                        outTradeNo = order.getOutTradeNo();
                        // The request code lets onActivityResult recognise the return from this
                        // page.
                        PayH5WebActivity.startForResult(CoinRechargeActivity.this, mwebUrl, REQ_PAY_H5);
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        super.onNetError(code, msg);
                        LoadingDialogHelper.dismissLoading();
                        // The toast puts a fixed message in front of the server text, or in front
                        // of a second fixed string when that text is null or empty.
                        Toast.makeText(CoinRechargeActivity.this,
                                getString(R.string.copy_java_coin_recharge_activity_002)
                                        + ((msg == null || msg.isEmpty()) ? getString(R.string.copy_java_coin_recharge_activity_007) : msg),
                                Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFinal() {}
                });
    }

    // =========================================================================
    // 支付结果轮询
    // =========================================================================

    private static final int REQ_PAY_H5 = 1001;
    /**
     * Order number of the latest order; empty until an order is created, which makes
     * pollOrderStatus return at once.
     */
    private String outTradeNo = "";
    /**
     * Bound to the main looper so delayed poll retries run on the UI thread, where the callbacks
     * touch views and show toasts.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** 接收 PayH5WebActivity 返回的 outTradeNo, 启动轮询 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_PAY_H5) {
            if (resultCode == RESULT_OK && data != null) {
                // A non-empty number from the payment page replaces the one saved at order
                // creation; otherwise the saved one is kept.
                String returnedTradeNo = data.getStringExtra("out_trade_no");
                if (returnedTradeNo != null && !returnedTradeNo.isEmpty()) {
                    outTradeNo = returnedTradeNo;
                }
            }
            // 即使用户回退未完成支付, 也启动订单状态轮询 2s 间隔, 最多 5 轮 (10s)
            pollOrderStatus(0);
        }
    }

    private void pollOrderStatus(int attempt) {
        // No order number means no order was created, so there is nothing to poll.
        if (outTradeNo == null || outTradeNo.isEmpty()) {
            return;
        }
        // A retry is scheduled only inside onSuccess, so a query that fails ends the polling
        // chain.
        ApiClients.getInstance().queryRechargeOrder(userId, outTradeNo)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<RechargeOrderBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {}

                    @Override
                    public void onSuccess(RechargeOrderBean order) {
                        // Status 1 ends polling with a success toast and a balance refresh.
                        if (order != null && order.getStatus() == 1) {
                            Toast.makeText(CoinRechargeActivity.this, getString(R.string.copy_java_coin_recharge_activity_003), Toast.LENGTH_SHORT).show();
                            refreshCoinBalance();
                            return;
                        }
                        // attempt runs from 0 to 5, so at most six queries are made with five 2000
                        // ms waits between them; a null order or any status other than 1 before
                        // the last attempt schedules the next one.
                        if (attempt < 5) {
                            handler.postDelayed(() -> pollOrderStatus(attempt + 1), 2000);
                        } else if (order != null && order.getStatus() == 0) {
                            Toast.makeText(CoinRechargeActivity.this, getString(R.string.copy_java_coin_recharge_activity_004), Toast.LENGTH_SHORT).show();
                            refreshCoinBalance();
                        }
                    }

                    @Override
                    public void onFinal() {}
                });
    }

    // =========================================================================
    // 跳转协议书 (UserRulesWebActivity)
    // =========================================================================

    private void openUserAgreement() {
        // Passes a title and a page address as extras for UserRulesWebActivity to show.
        Intent intent = new Intent();
        intent.setClass(this, UserRulesWebActivity.class);
        intent.putExtra("share_title", "用户协议");
        intent.putExtra("share_url", "https://docs.example/app/doc/app/protocol.html");
        startActivity(intent);
    }

    // =========================================================================
    // 点击入口
    // =========================================================================

    @Override
    public String getActivityTitle() {
        return "学币充值";
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onRetryClick(View view) {
        loadPackages();
    }

    private void onAgreementClick(View v) {
        openUserAgreement();
    }

    // =========================================================================
    // LoadingDialogHelper — 充值页加载框
    // 静态工具, 全局只保留一个加载框.
    // =========================================================================
    private static class LoadingDialogHelper {
        /**
         * Static, so one dialog reference is shared by every instance of the page; showLoading
         * replaces it and dismissLoading closes whatever it holds.
         */
        private static ProgressDialog loadingDialog;

        static void showLoading(Context context) {
            try {
                // Closing the previous dialog first keeps at most one on screen.
                dismissLoading();
                loadingDialog = new ProgressDialog(context);
                loadingDialog.setMessage(context.getString(R.string.copy_java_coin_recharge_activity_008));
                // Cancelable, so the user can close it with back while a request is still running.
                loadingDialog.setCancelable(true);
                loadingDialog.show();
            } catch (Exception e) {
                Log.e("demoapp", "充值加载框显示异常", e);
            }
        }

        static void dismissLoading() {
            try {
                // Does nothing when no dialog exists or it is no longer showing.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            } catch (Exception e) {
                Log.e("demoapp", "充值加载框关闭异常", e);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 立即设置一次静态文案, 下一帧再设置一次
        bindStaticTexts();
        getWindow().getDecorView().post(() -> bindStaticTexts());
    }
}
