/*
 * Shows the coin store for course membership: a list of period membership products bought with
 * learning coins, with a cash price, a computed saving and a button whose state depends on the
 * coin balance. Opening the screen loads the balance and the product list in parallel, and each
 * response re-renders the cards into itemsLayout. The shared fields products and coinBalance hold
 * the latest results, so the cards always reflect whichever data has arrived. A purchase goes
 * through a confirm dialog, then a buy request, then grants the membership rights and reloads both
 * lists quietly. A signed-out user sees the empty state, which opens login, and the screen reloads
 * on return.
 */
package cn.pribetra.app.system.activity.perm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.container.icon.IconTags;
import cn.pribetra.app.entity.learn.BuyProductBean;
import cn.pribetra.app.entity.learn.CoinBalanceBean;
import cn.pribetra.app.entity.learn.CoinProductBean;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.system.activity.learn.CoinRechargeActivity;
import cn.pribetra.app.system.activity.login.LoginActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.CoinManager;
import cn.pribetra.app.uilts.EventTracker;
import cn.pribetra.app.uilts.GlassToast;
import cn.pribetra.app.uilts.LogUtils;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * 课程会员专区 —— 学币换会员：现金价 + 动态省钱 + 已购/不足态 CTA。
 * 购买成功后发放会员权益，并刷新余额与列表。
 */
public class CoinVipStoreActivity extends BaseActivity {

    /** 课程会员权益的 type 键集合 */
    private static final String[] VIP_RIGHT_TYPES = {"exam", "koujue", "video", "knowledge"};

    private ScrollView contentScroll;
    private View loadingView;
    private View emptyView;
    private View errorView;
    private TextView balanceText;
    private LinearLayout itemsLayout;
    /**
     * Rebuilt on every successful product load and holds only type 1 items, so renderProducts and
     * the error handling both read the filtered list.
     */
    private final List<CoinProductBean.Product> products = new ArrayList<>();
    /** 最近一次学币余额；-1 表示尚未获取成功（如请求失败），此时不做不足判断以免误伤 */
    private long coinBalance = -1;
    /** 当前是否因未登录处于空态（空态按钮据此跳登录） */
    private boolean needLogin = false;

    /** 打开课程会员专区。 */
    public static void start(Context context) {
        // A null context is ignored so callers need no check of their own.
        if (context == null) return;
        try {
            Intent intent = new Intent(context, CoinVipStoreActivity.class);
            // Android requires a new task when an activity is started from a context that is not
            // an activity, such as the application context.
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Throwable error) {
            // Start failures are only logged, so a failed open is silent to the caller.
            LogUtils.logError(error);
        }
    }

    /** 读取本地保存的 user_id。 */
    private String currentUserId() {
        try {
            // Null and any read failure both become an empty string, so callers test only isEmpty
            // to decide whether a user is signed in.
            String value = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            return value == null ? "" : value;
        } catch (Throwable error) {
            return "";
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_perm930_coin_vip;
    }

    @Override
    public String getActivityTitle() {
        return getString(R.string.copy_perm930d_cvip_title);
    }

    @Override
    protected void initUiAndListener() {
        // showState uses these four state views without null checks, so they must be bound before
        // the first loadProducts call at the end of this method.
        contentScroll = findViewById(R.id.sv_cv_content);
        loadingView = findViewById(R.id.ll_cv_loading);
        emptyView = findViewById(R.id.ll_cv_empty);
        errorView = findViewById(R.id.ll_cv_error);
        balanceText = findViewById(R.id.tv_cv_balance);
        itemsLayout = findViewById(R.id.ll_cv_items);

        View back = findViewById(R.id.iv_cv_back);
        if (back != null) back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        View recharge = findViewById(R.id.tv_cv_recharge);
        if (recharge != null) recharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRecharge();
            }
        });
        View retry = findViewById(R.id.tv_cv_retry);
        if (retry != null) retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retry label and the whole error panel both reload with the loading state
                // shown.
                loadProducts(true);
            }
        });
        if (errorView != null) errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadProducts(true);
            }
        });
        if (emptyView != null) emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty panel only acts while the empty state is caused by sign-out; an empty
                // product list does nothing on tap.
                if (needLogin) {
                    try {
                        startActivity(new Intent(CoinVipStoreActivity.this, LoginActivity.class));
                    } catch (Throwable error) {
                        LogUtils.logError(error);
                    }
                }
            }
        });

        // Runs only after every view and listener is bound, because loadProducts may switch states
        // at once.
        loadProducts(true);
    }

    @Override
    protected void net() {
    }

    /** 未登录空态下登录归来时重新加载。 */
    @Override
    protected void onResume() {
        super.onResume();
        // Reloads only when the signed-out empty state is showing and a user id now exists, so
        // normal resumes do not refetch.
        if (needLogin && !currentUserId().isEmpty()) {
            loadProducts(true);
        }
    }

    /** 拉取周期商品并按余额计算 CTA。 */
    private void loadProducts(boolean showLoading) {
        final String userId = currentUserId();
        // Without a user id no request is sent; the empty panel gets the login hint and needLogin
        // makes its tap open login.
        if (userId.isEmpty()) {
            needLogin = true;
            showState(2);
            TextView emptyHint = findViewById(R.id.tv_cv_empty);
            if (emptyHint != null) {
                emptyHint.setText(getString(R.string.copy_perm930d_login_hint));
            }
            return;
        }
        needLogin = false;
        // A quiet refresh, as after a purchase, passes false and keeps the current cards on screen
        // while the requests run.
        if (showLoading) {
            showState(1);
        }
        // Balance and products load as two independent requests; both success handlers call
        // renderProducts, so arrival order does not matter.
        loadBalance(userId);
        ApiClients.getInstance().getCoinProducts(userId, "")
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<CoinProductBean>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        // Registering the subscription lets the base activity dispose of it, so
                        // callbacks stop when the screen goes away.
                        addDisposables(disposable);
                    }

                    @Override
                    public void onSuccess(CoinProductBean bean) {
                        // The old list is cleared even when the bean is null, so a null response
                        // renders the empty state.
                        products.clear();
                        if (bean != null) {
                            // 以服务端 vip_end 同步本地会员到期时间
                            try {
                                CoinManager.syncVipExpiry(CoinVipStoreActivity.this, bean.getVipEnd());
                            } catch (Throwable error) {
                                LogUtils.logError(error);
                            }
                            if (bean.getProducts() != null) {
                                for (CoinProductBean.Product item : bean.getProducts()) {
                                    // 仅保留周期会员商品卡片（type=1）
                                    if (item != null && item.getType() == 1) {
                                        products.add(item);
                                    }
                                }
                            }
                        }
                        renderProducts();
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        // On a quiet refresh that already has cards, a failure leaves them
                        // showing; the error state appears only for a loading request or when
                        // nothing is cached.
                        if (showLoading || products.isEmpty()) {
                            showState(3);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        onNetError(-1, null);
                    }

                    @Override
                    public void onFinal() {
                    }
                });
    }

    /** 加载最近一次学币余额并按余额同步各卡 CTA。 */
    private void loadBalance(String userId) {
        ApiClients.getInstance().getCoinBalance(userId)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<CoinBalanceBean>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addDisposables(disposable);
                    }

                    @Override
                    public void onSuccess(CoinBalanceBean bean) {
                        // With no bean the balance stays as it was, -1 until a first success, and
                        // the cards keep treating it as enough.
                        if (bean == null || balanceText == null) {
                            return;
                        }
                        coinBalance = bean.getBalance();
                        balanceText.setText(String.valueOf(coinBalance));
                        try {
                            // The local copy is stored as an int, while the field keeps the long
                            // value.
                            CoinManager.setBalance(CoinVipStoreActivity.this, (int) coinBalance);
                        } catch (Throwable error) {
                            LogUtils.logError(error);
                        }
                        // Re-renders so the buttons switch to or from the not-enough style for the
                        // new balance.
                        renderProducts();
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        if (balanceText != null) {
                            // coinBalance is not reset here, so a balance from an earlier success
                            // still drives the buttons.
                            balanceText.setText(getString(R.string.copy_perm930c_es_balance_unknown));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        onNetError(-1, null);
                    }

                    @Override
                    public void onFinal() {
                    }
                });
    }

    /** 构建会员卡片列表；含现金价、省钱标签、自适应 CTA。 */
    private void renderProducts() {
        // Returns before showState, so with no list container nothing changes on screen.
        if (itemsLayout == null) {
            return;
        }
        // Cards and dividers are rebuilt from scratch on each call, because both responses call
        // this method.
        itemsLayout.removeAllViews();
        if (products.isEmpty()) {
            showState(2);
            return;
        }
        showState(0);
        LayoutInflater inflater = LayoutInflater.from(this);
        List<String> eventIds = new ArrayList<>();
        /* 参照价：未购商品中天数最短且有现金价的一项，用于计算省钱金额 */
        BigDecimal baseCash = null;
        int baseDays = 0;
        for (CoinProductBean.Product one : products) {
            // Purchased items are skipped as the reference but still get their own card below.
            if (one.isPurchased()) {
                continue;
            }
            BigDecimal candidate = parseCashRmb(one.getCashRmb());
            if (candidate != null && (baseCash == null || one.getDays() < baseDays)) {
                baseCash = candidate;
                baseDays = one.getDays();
            }
        }
        for (int i = 0; i < products.size(); i++) {
            // A divider goes before every card except the first, so n cards get n - 1 dividers.
            if (i > 0) {
                itemsLayout.addView(createDivider());
            }
            CoinProductBean.Product product = products.get(i);
            View itemView = createItemView(inflater, product, baseCash, baseDays);
            itemsLayout.addView(itemView);
            // Ids use the same cv_p prefix as the click event in purchaseProduct, so exposure and
            // click events can be matched.
            eventIds.add("cv_p" + product.getId());
        }
        try {
            // Tracking failures are only logged so they cannot stop the list from showing.
            EventTracker.trackSceneExposure("coin_vip_store", eventIds, "");
        } catch (Throwable error) {
            LogUtils.logError(error);
        }
    }

    /** 创建会员卡片；余额不足时 CTA 切换并点击引导充值。 */
    private View createItemView(LayoutInflater inflater, final CoinProductBean.Product product,
                                BigDecimal baseCash, int baseDays) {
        View item = inflater.inflate(R.layout.item_coin_vip, itemsLayout, false);
        // Applied to the freshly inflated card before the texts are set.
        IconTags.applyTree(item);
        TextView nameText = item.findViewById(R.id.tv_cv_item_name);
        TextView priceText = item.findViewById(R.id.tv_cv_item_price);
        TextView cashText = item.findViewById(R.id.tv_cv_item_cash);
        TextView saveText = item.findViewById(R.id.tv_cv_item_save);
        TextView actionText = item.findViewById(R.id.tv_cv_item_action);
        nameText.setText(product.getName() == null ? "" : product.getName());
        final TextView descText = item.findViewById(R.id.tv_cv_item_desc);
        if (descText != null) {
            // A blank or whitespace description hides the view instead of leaving an empty gap.
            final String desc = product.getDescText() == null ? "" : product.getDescText().trim();
            descText.setText(desc);
            descText.setVisibility(desc.isEmpty() ? View.GONE : View.VISIBLE);
        }
        priceText.setText(product.getCoinCost() + " " + getString(R.string.copy_perm930_wallet_unit));

        /* 现金价展示 */
        final BigDecimal cash = parseCashRmb(product.getCashRmb());
        if (cash != null) {
            // Shows the raw server string, not the parsed value, so its formatting is kept as
            // received.
            cashText.setText(getString(R.string.copy_perm930d_cvip_cash_fmt, product.getCashRmb()));
            cashText.setVisibility(View.VISIBLE);
            /* 省钱金额：参照价按天数折算后减去现金价 */
            if (baseCash != null && baseDays > 0 && product.getDays() > baseDays) {
                // The day ratio is rounded to two decimals before multiplying. Example: base 30 at
                // 30 days, product 365 days at 298: 365/30 rounds to 12.17, 30 x 12.17 = 365.10,
                // minus 298 is 67.10, shown as 67.
                BigDecimal equivalent = baseCash.multiply(new BigDecimal(product.getDays())
                        .divide(new BigDecimal(baseDays), 2, RoundingMode.HALF_UP)).setScale(2, RoundingMode.HALF_UP);
                BigDecimal save = equivalent.subtract(cash).setScale(0, RoundingMode.HALF_UP);
                // A zero or negative saving after rounding leaves the label with its layout
                // visibility.
                if (save.compareTo(BigDecimal.ZERO) > 0) {
                    saveText.setText(getString(R.string.copy_perm930d_cvip_save_fmt, save.toPlainString()));
                    saveText.setVisibility(View.VISIBLE);
                }
            }
        }

        /* 自适应 CTA：已购 / 余额不足 / 可兑换 */
        if (product.isPurchased()) {
            actionText.setText(getString(R.string.copy_perm930d_cvip_purchased));
            actionText.setTextColor(getResources().getColor(R.color.color_text_sub));
            actionText.setBackgroundResource(R.drawable.bg_btn_shadow_ghost_sm_selector_v2);
            // Removing the listener and clickability makes a purchased card inert.
            actionText.setOnClickListener(null);
            actionText.setClickable(false);
        } else {
            // An unknown balance of -1 counts as enough, so the card offers purchase instead of
            // showing a shortfall that might be wrong.
            boolean enough = coinBalance < 0 || coinBalance >= product.getCoinCost();
            if (!enough) {
                // Example: balance 120 and cost 200 show a need of 80 coins.
                actionText.setText(getString(R.string.copy_perm930d_cvip_need_fmt,
                        Long.valueOf(product.getCoinCost() - coinBalance)));
                actionText.setTextColor(getResources().getColor(R.color.color_text_sub));
                actionText.setBackgroundResource(R.drawable.bg_btn_shadow_ghost_sm_selector_v2);
            }
            // The not-enough card stays clickable so tapping it leads to recharge.
            actionText.setClickable(true);
            actionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks the field at tap time, so a balance that arrived after rendering
                    // decides the branch; an unknown balance goes on to the confirm dialog.
                    if (coinBalance >= 0 && coinBalance < product.getCoinCost()) {
                        /* 不足态：轻提示 + 充值入口，不走确认弹窗 */
                        final long lack = product.getCoinCost() - coinBalance;
                        GlassToast.showToastInternal(CoinVipStoreActivity.this,
                                getString(R.string.copy_coin_exchange_lack_fmt, lack),
                                getString(R.string.copy_mine_coin_recharge_entry),
                                new GlassToast.Action() {
                                    @Override
                                    public void run() {
                                        openRecharge();
                                    }
                                });
                        return;
                    }
                    showPurchaseDialog(product);
                }
            });
        }
        return item;
    }

    /** 购买二次确认。 */
    private void showPurchaseDialog(final CoinProductBean.Product product) {
        // With no positive day count the dialog gets an empty delivery line.
        final String deliver = product.getDays() > 0
                ? getString(R.string.copy_perm930d_cvip_deliver_fmt, Integer.valueOf(product.getDays()))
                : "";
        Perm930Gate.showExchangeConfirm(this, product.getName(), product.getCoinCost(),
                (int) coinBalance, Integer.MIN_VALUE, deliver, new Runnable() {
                    @Override
                    public void run() {
                        purchaseProduct(product);
                    }
                });
    }

    /** 列表项间分隔线。 */
    private View createDivider() {
        View divider = new View(this);
        divider.setBackgroundColor(getResources().getColor(R.color.color_hairline));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dimenPx(R.dimen.dp_1));
        // The line is indented by the tile_size plus gap_12 dimensions rather than spanning the
        // full width.
        lp.leftMargin = dimenPx(R.dimen.tile_size) + dimenPx(R.dimen.gap_12);
        divider.setLayoutParams(lp);
        return divider;
    }

    private int dimenPx(int resId) {
        return getResources().getDimensionPixelSize(resId);
    }

    private void openRecharge() {
        try {
            startActivity(new Intent(this, CoinRechargeActivity.class));
        } catch (Throwable error) {
            LogUtils.logError(error);
        }
    }

    /** 发起购买；成功后发放会员系权益并刷新列表与余额。 */
    private void purchaseProduct(final CoinProductBean.Product product) {
        // Guards against a tap that lands while the activity is closing.
        if (product == null || isFinishing()) {
            return;
        }
        final String userId = currentUserId();
        // A user who signed out after the dialog opened gets no request and no message.
        if (userId.isEmpty()) {
            return;
        }
        try {
            EventTracker.trackSceneClick("coin_vip_store", "cv_p" + product.getId(), "");
        } catch (Throwable error) {
            LogUtils.logError(error);
        }
        ApiClients.getInstance().buyCoinProduct(userId, product.getId())
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<BuyProductBean>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addDisposables(disposable);
                    }

                    @Override
                    public void onSuccess(BuyProductBean bean) {
                        // A null bean or a false success flag is treated as a failed purchase and
                        // nothing is granted or reloaded.
                        if (bean == null || !bean.isSuccess()) {
                            GlassToast.showBriefToast(CoinVipStoreActivity.this, getString(R.string.copy_perm930c_es_fail_toast));
                            return;
                        }
                        GlassToast.showBriefToast(CoinVipStoreActivity.this, getString(R.string.copy_perm930d_cvip_ok_toast));
                        try {
                            // Stores the balance returned by the purchase at once, before the
                            // quiet reload confirms it.
                            CoinManager.setBalance(CoinVipStoreActivity.this, bean.getBalance());
                        } catch (Throwable error) {
                            LogUtils.logError(error);
                        }
                        // vip 周期商品：发放课程会员全系权益
                        if (product.getType() == 1) {
                            grantVipRights(userId, product.getDays());
                        }
                        loadBalance(userId);
                        // Reloads without the loading state so the cards stay visible and switch
                        // to purchased when the new list arrives.
                        loadProducts(false);
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        // The shortfall case is picked by matching a fixed text in the server
                        // message, not by the error code; onError passes a null message and always
                        // gets the generic toast.
                        if (msg != null && msg.contains("学币不足")) {
                            // With a known balance the shortfall is floored at zero, so a stale
                            // balance above the cost shows 0; with an unknown balance the full
                            // cost is shown.
                            final int lack = coinBalance >= 0
                                    ? Math.max(0, product.getCoinCost() - (int) coinBalance)
                                    : product.getCoinCost();
                            GlassToast.showToastInternal(CoinVipStoreActivity.this,
                                    getString(R.string.copy_coin_exchange_lack_fmt, lack),
                                    getString(R.string.copy_mine_coin_recharge_entry),
                                    new GlassToast.Action() {
                                        @Override
                                        public void run() {
                                            openRecharge();
                                        }
                                    });
                        } else {
                            GlassToast.showBriefToast(CoinVipStoreActivity.this, getString(R.string.copy_perm930c_es_net_fail_toast));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        onNetError(-1, null);
                    }

                    @Override
                    public void onFinal() {
                    }
                });
    }

    /** 发放课程会员各项权益，到期时间为今天起 days 天（无效时按 30 天）。 */
    private void grantVipRights(final String userId, final int days) {
        try {
            Calendar cal = Calendar.getInstance();
            // Adding days through Calendar carries over month and year ends. Example: 30 days from
            // the 15th of a 31-day month is the 14th of the next month.
            cal.add(Calendar.DAY_OF_MONTH, days <= 0 ? 30 : days);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The expiry is formatted in the Asia/Shanghai zone regardless of the device zone, so
            // the sent string does not shift with the phone's settings.
            format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            final String expireTime = format.format(cal.getTime());
            for (final String type : VIP_RIGHT_TYPES) {
                // One request is sent per right type and their results are ignored, so one failed
                // grant does not affect the others or the purchase toast.
                ApiClients.getInstance().rightOpen(userId, "1", "VIP", type, "", expireTime)
                        .compose(RxSchedulers.applySchedulers())
                        .subscribe(new DataObserver<Boolean>() {
                            @Override
                            public void onSubscribe(Disposable disposable) {
                                addDisposables(disposable);
                            }

                            @Override
                            public void onSuccess(Boolean result) {
                            }

                            @Override
                            public void onNetError(int code, String msg) {
                            }

                            @Override
                            public void onFinal() {
                            }
                        });
            }
        } catch (Throwable error) {
            // An exception while building the expiry or starting the requests stops the remaining
            // grants and is only logged.
            LogUtils.logError(error);
        }
    }

    /**
     * cashRmb 数字串 → BigDecimal；为空或解析失败返回 null。
     *
     * @param cashRmb 现金价字符串
     * @return 现金价；不可解析时 null
     */
    private BigDecimal parseCashRmb(String cashRmb) {
        // Surrounding whitespace is trimmed, and a blank string means no cash price, which hides
        // the cash label and excludes the item as a reference.
        if (cashRmb == null || cashRmb.trim().isEmpty()) {
            return null;
        }
        try {
            // Any text BigDecimal cannot parse returns null rather than throwing.
            return new BigDecimal(cashRmb.trim());
        } catch (Throwable error) {
            return null;
        }
    }

    /** 状态切换（0内容 1加载 2空 3错误）。 */
    private void showState(int state) {
        // Exactly one of the four views is visible after each call, and the order of the checks
        // does not matter.
        contentScroll.setVisibility(state == 0 ? View.VISIBLE : View.GONE);
        loadingView.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
        errorView.setVisibility(state == 3 ? View.VISIBLE : View.GONE);
    }
}
