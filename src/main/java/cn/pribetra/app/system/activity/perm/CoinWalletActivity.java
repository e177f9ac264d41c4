/*
 * Shows the signed-in user's coin wallet (balance, worth, expiring coins, coin lots) above a
 * ledger of coin movements, with earn/spend chips and a source/time filter dialog. Loading runs as
 * a chain: loadWallet asks for the wallet and, on any failure, loadBalanceFallback asks for the
 * plain balance; whichever succeeds renders the header and then calls loadLedger, whose failure
 * drops to loadTransactionFallback. The direction filter is sent to the server and checked again
 * locally, while the source and time filters are applied only on the device to the cached
 * ledgerItems. initUiAndListener must bind every view before loadWallet runs, because the render
 * methods use those fields directly.
 */
package cn.pribetra.app.system.activity.perm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.CoinBalanceBean;
import cn.pribetra.app.entity.learn.CoinTransactionBean;
import cn.pribetra.app.entity.perm.CoinLedgerBean;
import cn.pribetra.app.entity.perm.CoinLedgerItemBean;
import cn.pribetra.app.entity.perm.CoinLotBean;
import cn.pribetra.app.entity.perm.CoinWalletBean;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.system.activity.learn.CoinRechargeActivity;
import cn.pribetra.app.uilts.EventTracker;
import cn.pribetra.app.uilts.Prefs;
import cn.pribetra.app.uilts.ErrorLogger;
import cn.pribetra.app.uilts.MemberChecker;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the view references and the filter values that each render pass reads. The views stay null
 * until initUiAndListener has run.
 */
public class CoinWalletActivity extends BaseActivity {
    /**
     * An empty string means "no filter" for direction, source and time alike. Comparisons use
     * equals, so any empty value counts as unfiltered.
     */
    private static final String FILTER_NONE = "";
    /**
     * Preference key that currentUserId reads the signed-in user id from.
     */
    private static final String KEY_UID = "user_id";

    /**
     * Of contentScroll and the loading, empty and error containers, showState leaves exactly one
     * visible.
     */
    private ScrollView contentScroll;
    private View loadingView;
    private View emptyView;
    private View errorView;
    private TextView emptyText;
    private TextView errorText;

    private TextView balanceText;
    private TextView worthText;
    private TextView expiringText;
    private LinearLayout lotsContainer;
    private TextView lotsEmptyText;

    /**
     * Earn/spend segment chips. Their look always follows directionFilter through
     * updateDirectionChips.
     */
    private TextView segAllText;
    private TextView segEarnText;
    private TextView segSpendText;
    private LinearLayout ledgerContainer;
    private TextView ledgerEmptyText;
    private TextView ledgerTitle;

    private TextView filterButton;
    private TextView filterStateText;

    /**
     * Holds "", "earn" or "spend". It is passed to the ledger request and also rechecked in
     * renderLedger against each item's isEarn.
     */
    private String directionFilter = FILTER_NONE;
    /**
     * Set to true when either fallback request succeeds, and back to false when the full wallet
     * request succeeds.
     */
    private boolean usingFallback = false;

    /**
     * Source and time filters are changed only by the dialog's OK button. The source is one of the
     * dialog's sourceValues; the time is "", "7" or "30" and is parsed as a number of days.
     */
    private String sourceFilter = FILTER_NONE;
    private String timeFilter = FILTER_NONE;
    /**
     * The last list handed to renderLedger, before any source or time filtering, so confirming the
     * dialog can re-render without a network call. It can be null when the server returned no
     * data.
     */
    private List<CoinLedgerItemBean> ledgerItems;

    /**
     * Launch helper. A null context is ignored, and any failure while starting is logged instead
     * of thrown.
     */
    public static void start(Context context) {
        if (context == null) {
            return;
        }
        try {
            Intent intent = new Intent(context, CoinWalletActivity.class);
            // Starting an activity from a non-Activity context such as an application or service
            // context needs FLAG_ACTIVITY_NEW_TASK; without it startActivity throws.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Throwable throwable) {
            ErrorLogger.log(throwable);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_coin_wallet;
    }

    @Override
    protected void initUiAndListener() {
        // The casts assume the layout declares these ids with these widget types, otherwise a
        // ClassCastException is thrown here.
        contentScroll = (ScrollView) findViewById(R.id.sv_wallet_content);
        loadingView = findViewById(R.id.ll_wallet_loading);
        emptyView = findViewById(R.id.ll_wallet_empty);
        errorView = findViewById(R.id.ll_wallet_error);
        emptyText = (TextView) findViewById(R.id.tv_wallet_empty);
        errorText = (TextView) findViewById(R.id.tv_wallet_error);

        balanceText = (TextView) findViewById(R.id.tv_wallet_balance);
        worthText = (TextView) findViewById(R.id.tv_wallet_worth);
        expiringText = (TextView) findViewById(R.id.tv_wallet_expiring);
        lotsContainer = (LinearLayout) findViewById(R.id.ll_lots);
        lotsEmptyText = (TextView) findViewById(R.id.tv_lots_empty);

        segAllText = (TextView) findViewById(R.id.tv_seg_all);
        segEarnText = (TextView) findViewById(R.id.tv_seg_earn);
        segSpendText = (TextView) findViewById(R.id.tv_seg_spend);
        ledgerContainer = (LinearLayout) findViewById(R.id.ll_ledger);
        ledgerEmptyText = (TextView) findViewById(R.id.tv_ledger_empty);
        ledgerTitle = (TextView) findViewById(R.id.tv_ledger_title);

        filterButton = (TextView) findViewById(R.id.tv_ledger_filter);
        filterStateText = (TextView) findViewById(R.id.tv_ledger_filter_state);
        // Optional entries are null-checked so a layout without them still works. The state
        // containers and segment chips are not checked and must exist.
        if (filterButton != null) {
            filterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showFilterDialog();
                }
            });
        }
        // Runs before any filter is chosen, so the label starts in its "no filter" form.
        updateFilterState();

        // Earn guide entry.
        View earnGuide = findViewById(R.id.tv_wallet_earn_guide);
        if (earnGuide != null) {
            earnGuide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EarnGuideActivity.start(CoinWalletActivity.this);
                }
            });
        }
        // Expiring coins entry.
        View expireEntry = findViewById(R.id.tv_wallet_expire_entry);
        if (expireEntry != null) {
            expireEntry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CoinExpiringActivity.start(CoinWalletActivity.this);
                }
            });
        }
        View back = findViewById(R.id.iv_wallet_back);
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        View goLedger = findViewById(R.id.tv_wallet_ledger_entry);
        if (goLedger != null) {
            goLedger.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    scrollToLedger();
                }
            });
        }
        View goRetry = findViewById(R.id.tv_wallet_retry);
        if (goRetry != null) {
            goRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadWallet();
                }
            });
        }
        View goEarn = findViewById(R.id.tv_wallet_go_earn);
        if (goEarn != null) {
            goEarn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ConsumeTaskExportActivity.start(CoinWalletActivity.this);
                }
            });
        }
        View walletTaskEntry = findViewById(R.id.b217_wallet_task_entry);
        if (walletTaskEntry != null) {
            walletTaskEntry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ConsumeTaskExportActivity.start(CoinWalletActivity.this);
                }
            });
        }
        View recharge = findViewById(R.id.tv_wallet_recharge);
        if (recharge != null) {
            recharge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        startActivity(new Intent(CoinWalletActivity.this, CoinRechargeActivity.class));
                    } catch (Throwable throwable) {
                        ErrorLogger.log(throwable);
                    }
                }
            });
        }
        // Each chip only changes the direction and reloads the ledger. The wallet header is not
        // requested again.
        segAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectDirection(FILTER_NONE);
            }
        });
        segEarnText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectDirection("earn");
            }
        });
        segSpendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectDirection("spend");
            }
        });

        // Resets directionFilter to "" and paints the chips before the first request, so the first
        // ledger call goes out unfiltered.
        updateDirectionChips(FILTER_NONE);
        loadWallet();
    }

    @Override
    protected void net() {
    }

    @Override
    public String getActivityTitle() {
        return getString(R.string.copy_parity217_wallet_title);
    }

    /**
     * With no stored user id it shows the empty state with a login prompt and sends no request.
     * Otherwise it shows the loading state and requests the wallet with a 12-second timeout.
     */
    private void loadWallet() {
        final String uid = currentUserId();
        if (uid.isEmpty()) {
            emptyText.setText(getString(R.string.copy_task_login_first));
            showState(2);
            return;
        }
        showState(1);
        try {
            ApiClients.getIpService().coinWallet(uid)
                    .timeout(12L, TimeUnit.SECONDS)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<CoinWalletBean>() {
                        @Override
                        public void onSuccess(CoinWalletBean data) {
                            // The ledger request starts only after the header is rendered, so the
                            // two requests never run in parallel and the ledger's showState(0)
                            // follows the header's.
                            usingFallback = false;
                            renderWallet(data);
                            loadLedger(uid, false);
                        }

                        @Override
                        public void onError(Throwable e) {
                            // super.onError is skipped for a null throwable. classifyText still
                            // receives it and its text becomes the fallback reason.
                            if (e != null) {
                                super.onError(e);
                            }
                            // Any wallet failure, not just a network one, downgrades to the
                            // balance-only request instead of showing an error.
                            loadBalanceFallback(uid, DataObserver.classifyText(e));
                        }

                        @Override
                        public void onNetError(int code, String msg) {
                            loadBalanceFallback(uid, msg);
                        }

                        @Override
                        public void onSubscribe(Disposable d) {
                        }
                    });
        } catch (Throwable throwable) {
            // A synchronous failure while building the request also takes the fallback, with a
            // null reason.
            loadBalanceFallback(uid, null);
        }
    }

    /**
     * Fetches ledger entries for the current direction filter. A null or empty uid returns without
     * touching the list; selectDirection can pass "" when no user is stored.
     */
    private void loadLedger(final String uid, final boolean fallback) {
        if (uid == null || uid.isEmpty()) {
            return;
        }
        try {
            // directionFilter is read at call time, together with the fixed arguments 1 and 30. A
            // chip tap made while a request is in flight therefore only affects the next request.
            ApiClients.getIpService().coinLedger(uid, directionFilter, 1, 30)
                    .timeout(12L, TimeUnit.SECONDS)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<CoinLedgerBean>() {
                        @Override
                        public void onSuccess(CoinLedgerBean data) {
                            // A null body becomes renderLedger(null), which clears the list and
                            // shows the empty-ledger text.
                            renderLedger(data == null ? null : data.allItems());
                        }

                        @Override
                        public void onError(Throwable e) {
                            // On ledger failure fall back to the plain transaction list.
                            if (e != null) {
                                super.onError(e);
                            }
                            // Any ledger failure switches to the plain transaction list instead of
                            // an error state, so the wallet header stays visible.
                            loadTransactionFallback(uid);
                        }

                        @Override
                        public void onNetError(int code, String msg) {
                            loadTransactionFallback(uid);
                        }

                        @Override
                        public void onSubscribe(Disposable d) {
                        }
                    }.silent());
        } catch (Throwable throwable) {
            loadTransactionFallback(uid);
        }
    }

    /**
     * Last-resort ledger source. Each non-null transaction becomes a CoinLedgerItemBean and null
     * entries are skipped. This request carries no direction, so earn/spend filtering happens only
     * locally in renderLedger. Every failure path renders an empty list, so the user sees the
     * empty-ledger text rather than the error screen.
     */
    private void loadTransactionFallback(final String uid) {
        try {
            ApiClients.getIpService().getCoinTransactions(uid)
                    .timeout(12L, TimeUnit.SECONDS)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<List<CoinTransactionBean>>() {
                        @Override
                        public void onSuccess(List<CoinTransactionBean> data) {
                            usingFallback = true;
                            reportDegraded("ledger-fallback");
                            List<CoinLedgerItemBean> items = new ArrayList<>();
                            if (data != null) {
                                for (CoinTransactionBean tx : data) {
                                    if (tx == null) {
                                        continue;
                                    }
                                    CoinLedgerItemBean item = new CoinLedgerItemBean();
                                    item.setId(tx.getId());
                                    item.setAmount(tx.getAmount());
                                    item.setType(tx.getType());
                                    // The transaction type is copied into source as well, so
                                    // classifySource and describeSource have text to match on.
                                    // Transactions carry no remark, scene code or task code, so
                                    // those stay unset.
                                    item.setSource(tx.getType());
                                    item.setRefId(tx.getRefId());
                                    item.setCreatedAt(tx.getCreatedAt());
                                    items.add(item);
                                }
                            }
                            renderLedger(items);
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Failures still call renderLedger, which shows the empty text and
                            // keeps the content visible.
                            renderLedger(new ArrayList<CoinLedgerItemBean>());
                        }

                        @Override
                        public void onNetError(int code, String msg) {
                            renderLedger(new ArrayList<CoinLedgerItemBean>());
                        }

                        @Override
                        public void onSubscribe(Disposable d) {
                        }
                    }.silent());
        } catch (Throwable throwable) {
            renderLedger(new ArrayList<CoinLedgerItemBean>());
        }
    }

    /**
     * Used when the full wallet call fails. On success it builds a minimal CoinWalletBean with
     * only the balance and expiring fields, so the lots section shows its empty text. If this call
     * fails too, the error state is shown and the retry button starts again from loadWallet.
     */
    private void loadBalanceFallback(final String uid, final String reason) {
        try {
            ApiClients.getIpService().getCoinBalance(uid)
                    .timeout(12L, TimeUnit.SECONDS)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<CoinBalanceBean>() {
                        @Override
                        public void onSuccess(CoinBalanceBean data) {
                            usingFallback = true;
                            // A null reason is sent as an empty suffix, giving "wallet-fallback:".
                            reportDegraded("wallet-fallback:" + (reason == null ? "" : reason));
                            CoinWalletBean bean = new CoinWalletBean();
                            if (data != null) {
                                bean.setBalance(data.getBalance());
                                bean.setExpiringCoin(data.getExpiringCoin());
                                bean.setExpiringAt(data.getExpiringAt());
                                // This path stores the balance even when it is zero, whereas
                                // renderWallet stores only positive balances.
                                MemberChecker.saveBalance(CoinWalletActivity.this, data.getBalance());
                            }
                            renderWallet(bean);
                            // The ledger is still loaded after a degraded header, so the list can
                            // appear even without the full wallet data.
                            loadLedger(uid, true);
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (e != null) {
                                super.onError(e);
                            }
                            // Generic failures show fixed error text, while network failures show
                            // the tip that netErrorTip derives from the message.
                            errorText.setText(getString(R.string.copy_perm930_task_error));
                            showState(3);
                        }

                        @Override
                        public void onNetError(int code, String msg) {
                            errorText.setText(DataObserver.netErrorTip(msg));
                            showState(3);
                        }

                        @Override
                        public void onSubscribe(Disposable d) {
                        }
                    });
        } catch (Throwable throwable) {
            errorText.setText(getString(R.string.copy_perm930_task_error));
            showState(3);
        }
    }

    /**
     * A null bean shows the balance cached by MemberChecker. A non-null bean's balance is saved
     * only when positive, so a zero response never overwrites the cached value, although zero is
     * still displayed.
     */
    private void renderWallet(CoinWalletBean bean) {
        int balance = bean == null ? MemberChecker.getBalance(this) : bean.getBalance();
        if (bean != null && bean.getBalance() > 0) {
            MemberChecker.saveBalance(this, bean.getBalance());
        }
        balanceText.setText(formatAmount(balance));
        // A zero or negative balance shows the "worth unknown" text instead of a formatted worth.
        // For example, 125 coins gives formatWorth "12.5".
        worthText.setText(balance > 0
                ? getString(R.string.copy_parity217_wallet_worth_fmt, formatWorth(balance))
                : getString(R.string.copy_perm930_wallet_worth_unknown));

        // Each figure prefers getPermanent or getExpiring and falls back to getPermanentCoin or
        // getExpiringCoin. Both target views are optional, and any error here is swallowed so the
        // expiry line and lots below still render.
        Integer permanent = null;
        Integer expiring = null;
        try {
            TextView permanentText = (TextView) findViewById(R.id.tv_wallet_perm_value);
            TextView expiringBalanceText = (TextView) findViewById(R.id.tv_wallet_task_value);
            permanent = bean == null ? null : bean.getPermanent();
            if (permanent == null && bean != null) {
                permanent = bean.getPermanentCoin();
            }
            expiring = bean == null ? null : bean.getExpiring();
            if (expiring == null && bean != null) {
                expiring = bean.getExpiringCoin();
            }
            if (permanentText != null) {
                // A missing figure blanks the text instead of showing 0.
                permanentText.setText(permanent == null ? "" : formatAmount(permanent.intValue()));
            }
            if (expiringBalanceText != null) {
                expiringBalanceText.setText(expiring == null ? "" : formatAmount(expiring.intValue()));
            }
        } catch (Throwable ignored) {
        }

        Integer expiringCoin = bean == null ? null : bean.getExpiringCoin();
        String expiringAt = bean == null ? null : bean.getExpiringAt();
        // The dated expiry line appears only for a positive coin count with a non-blank date. A
        // null count blanks the line; a zero count, or a count without a date, shows the "no
        // expiring lot" text.
        if (expiringCoin != null && expiringCoin.intValue() > 0
                && expiringAt != null && !expiringAt.trim().isEmpty()) {
            expiringText.setText(getString(R.string.copy_parity217_wallet_lot_fmt,
                    trimDate(expiringAt), formatAmount(expiringCoin.intValue())));
        } else {
            expiringText.setText(expiringCoin == null ? "" : getString(R.string.copy_parity217_wallet_lot_empty));
        }

        // Clearing first keeps a repeat render, after retry or fallback, from stacking duplicate
        // rows.
        lotsContainer.removeAllViews();
        List<CoinLotBean> lots = bean == null ? null : bean.getLots();
        if (lots == null || lots.isEmpty()) {
            lotsEmptyText.setVisibility(View.VISIBLE);
        } else {
            lotsEmptyText.setVisibility(View.GONE);
            LayoutInflater inflater = LayoutInflater.from(this);
            // An index loop is used so a divider can go after every row except the last one of the
            // list.
            for (int i = 0; i < lots.size(); i++) {
                CoinLotBean lot = lots.get(i);
                if (lot == null) {
                    continue;
                }
                View row = inflater.inflate(R.layout.item_coin_lot, lotsContainer, false);
                TextView name = (TextView) row.findViewById(R.id.tv_lot_name);
                TextView expire = (TextView) row.findViewById(R.id.tv_lot_expire);
                TextView amount = (TextView) row.findViewById(R.id.tv_lot_amount);
                name.setText(lotTitle(lot));
                // Permanent lots show fixed text. Other lots insert the trimmed expiry string, or
                // an empty string when it is null.
                expire.setText(lot.isPermanent()
                        ? getString(R.string.copy_perm930_lot_permanent)
                        : getString(R.string.copy_perm930_lot_expire_fmt, lot.getExpireAt() == null ? "" : lot.getExpireAt().trim()));
                amount.setText(String.valueOf(lot.getAmount()));
                lotsContainer.addView(row);
                if (i < lots.size() - 1) {
                    lotsContainer.addView(createDivider());
                }
            }
        }
        // The content becomes visible only after header and lots are filled, replacing the loading
        // state.
        showState(0);
    }

    /**
     * Filters run in this order: null entries, then direction, then the dialog's source and time
     * filters. visibleCount counts only the rows actually added.
     */
    private void renderLedger(List<CoinLedgerItemBean> items) {
        // Keep the full list so the dialog filter can re-render it.
        ledgerItems = items;
        ledgerContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        int visibleCount = 0;
        if (items != null) {
            for (CoinLedgerItemBean item : items) {
                if (item == null) {
                    continue;
                }
                // isEarn decides the icon tint, the amount colour and which format string gets the
                // absolute amount. The sign therefore comes from the format, not from the number.
                boolean earn = item.isEarn();
                // Direction chip filter.
                if ("earn".equals(directionFilter) && !earn) {
                    continue;
                }
                if ("spend".equals(directionFilter) && earn) {
                    continue;
                }
                // Source/time filter from the dialog.
                if (!matchesFilter(item)) {
                    continue;
                }
                View row = inflater.inflate(R.layout.item_coin_ledger, ledgerContainer, false);
                ImageView icon = (ImageView) row.findViewById(R.id.iv_ledger_icon);
                TextView source = (TextView) row.findViewById(R.id.tv_ledger_source);
                TextView scene = (TextView) row.findViewById(R.id.tv_ledger_desc);
                TextView amount = (TextView) row.findViewById(R.id.tv_ledger_amount);
                icon.setImageResource(R.drawable.ic_coin_gold_v2);
                icon.setColorFilter(getResources().getColor(earn ? R.color.color_brand_deep : R.color.color_text_sub));
                source.setText(describeSource(item));
                scene.setText(buildLedgerSubtitle(item));
                amount.setText(earn
                        ? getString(R.string.copy_perm930_ledger_earn_fmt, item.absAmount())
                        : getString(R.string.copy_perm930_ledger_spend_fmt, item.absAmount()));
                amount.setTextColor(getResources().getColor(earn ? R.color.color_brand_deep : R.color.color_text_strong));
                ledgerContainer.addView(row);
                if (visibleCount < items.size() - 1) {
                    ledgerContainer.addView(createDivider());
                }
                visibleCount++;
            }
        }
        // Separate copy for "nothing matches the filter" and "empty ledger".
        if (visibleCount == 0 && hasActiveFilter()) {
            ledgerEmptyText.setText(R.string.copy_perm930a_filter_empty);
        } else {
            ledgerEmptyText.setText(R.string.copy_perm930_ledger_empty);
        }
        ledgerEmptyText.setVisibility(visibleCount == 0 ? View.VISIBLE : View.GONE);
        // Shows the content even for an empty list, because the ledger empty text lives inside it.
        showState(0);
    }

    /**
     * Only the dialog filters count here; directionFilter is deliberately not part of this check.
     */
    private boolean hasActiveFilter() {
        return (sourceFilter != null && !sourceFilter.isEmpty())
                || (timeFilter != null && !timeFilter.isEmpty());
    }

    // Infer a coarse source category from the ledger item fields.
    private String classifySource(CoinLedgerItemBean item) {
        // Lower-cases the source and tests substrings in a fixed order, and the first hit wins.
        // For example, "daily_sign" contains "daily" and is classed "task", not "sign". A null
        // item or source gives "other".
        String s = item == null || item.getSource() == null ? "" : item.getSource().trim().toLowerCase(Locale.ROOT);
        if (s.contains("task") || s.contains("daily") || s.contains("newbie")
                || s.contains("batch") || s.contains("streak")) {
            return "task";
        }
        if (s.contains("sign") || s.contains("checkin")) {
            return "sign";
        }
        if (s.contains("exchange") || s.contains("redeem")) {
            return "exchange";
        }
        if (s.contains("member") || s.contains("vip")) {
            return "member";
        }
        return "other";
    }

    /**
     * The source and time conditions must both hold. A source mismatch rejects the item before any
     * date is parsed.
     */
    private boolean matchesFilter(CoinLedgerItemBean item) {
        if (!hasActiveFilter()) {
            return true;
        }
        if (sourceFilter != null && !sourceFilter.isEmpty()
                && !sourceFilter.equals(classifySource(item))) {
            return false;
        }
        if (timeFilter != null && !timeFilter.isEmpty()) {
            int days;
            try {
                days = Integer.parseInt(timeFilter);
            } catch (Exception e) {
                // A time value that is not a number disables the time check and keeps the item.
                return true;
            }
            return isWithinDays(item.getCreatedAt(), days);
        }
        return true;
    }

    /**
     * Keeps an item if its time falls between days ago and one day ahead of now. Blank, unparsable
     * or non-positive timestamps are kept, not dropped.
     */
    private boolean isWithinDays(String raw, int days) {
        if (raw == null || raw.trim().isEmpty()) {
            return true; // keep items without a time
        }
        String v = raw.trim();
        long ts = 0L;
        try {
            // The value is cut to the 19 characters of the full pattern, so trailing fractions or
            // zone text are dropped. A value with a 'T' separator fails this pattern and falls to
            // the date-only parse, which counts from midnight in the device time zone.
            String head = v.length() > 19 ? v.substring(0, 19) : v;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            Date date = sdf.parse(head);
            ts = date == null ? 0L : date.getTime();
        } catch (Exception e) {
            try {
                String head2 = v.length() > 10 ? v.substring(0, 10) : v;
                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                Date date = sdf2.parse(head2);
                ts = date == null ? 0L : date.getTime();
            } catch (Exception ignored) {
                return true;
            }
        }
        if (ts <= 0L) {
            return true;
        }
        long now = System.currentTimeMillis();
        // Multiplying by 24L keeps the arithmetic in long. Thirty days is 2,592,000,000 ms, which
        // is above the int maximum of 2,147,483,647. With days 7 the cutoff is now minus
        // 604,800,000 ms.
        long cutoff = now - days * 24L * 3600L * 1000L;
        // The upper bound accepts timestamps up to one day ahead of the device clock.
        return ts >= cutoff && ts <= now + 24L * 3600L * 1000L;
    }

    /**
     * Choices are staged in the one-element arrays src and tim, which the anonymous listeners can
     * change, and are copied to the fields only on OK. Closing the dialog any other way discards
     * them. If inflating the layout fails, nothing is shown.
     */
    private void showFilterDialog() {
        View diaView;
        try {
            diaView = LayoutInflater.from(this).inflate(R.layout.dialog_perm930_ledger_filter, null, false);
        } catch (Throwable throwable) {
            return;
        }
        // Position i in each view array must match position i in its value array, because the
        // click handlers and indexOfValue link them by index.
        final TextView[] sourceViews = new TextView[]{
                (TextView) diaView.findViewById(R.id.fb_src_all),
                (TextView) diaView.findViewById(R.id.fb_src_task),
                (TextView) diaView.findViewById(R.id.fb_src_sign),
                (TextView) diaView.findViewById(R.id.fb_src_exchange),
                (TextView) diaView.findViewById(R.id.fb_src_member),
                (TextView) diaView.findViewById(R.id.fb_src_other)
        };
        final String[] sourceValues = new String[]{"", "task", "sign", "exchange", "member", "other"};
        final TextView[] timeViews = new TextView[]{
                (TextView) diaView.findViewById(R.id.fb_time_all),
                (TextView) diaView.findViewById(R.id.fb_time_7),
                (TextView) diaView.findViewById(R.id.fb_time_30)
        };
        final String[] timeValues = new String[]{"", "7", "30"};

        // Staging starts from the current filters, so the dialog opens showing the selection
        // already in effect.
        final String[] src = new String[]{sourceFilter == null ? "" : sourceFilter};
        final String[] tim = new String[]{timeFilter == null ? "" : timeFilter};
        // Repaints both chip groups from the staged values after every change.
        final Runnable refresh = new Runnable() {
            @Override
            public void run() {
                updateChips(sourceViews, indexOfValue(sourceValues, src[0]));
                updateChips(timeViews, indexOfValue(timeValues, tim[0]));
            }
        };
        for (int i = 0; i < sourceViews.length; i++) {
            if (sourceViews[i] == null) {
                continue;
            }
            final int idx = i;
            sourceViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    src[0] = sourceValues[idx];
                    refresh.run();
                }
            });
        }
        for (int i = 0; i < timeViews.length; i++) {
            if (timeViews[i] == null) {
                continue;
            }
            final int idx = i;
            timeViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tim[0] = timeValues[idx];
                    refresh.run();
                }
            });
        }
        // Paints the initial selection before the dialog is shown.
        refresh.run();

        // The dialog is created before the OK listener is attached so that the listener can
        // dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(diaView).create();
        View reset = diaView.findViewById(R.id.tv_filter_reset);
        if (reset != null) {
            reset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reset clears only the staged values. The list does not change until OK is
                    // pressed.
                    src[0] = "";
                    tim[0] = "";
                    refresh.run();
                }
            });
        }
        View ok = diaView.findViewById(R.id.tv_filter_ok);
        if (ok != null) {
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Commits the staged values, reports them and refreshes the label, then
                    // re-renders the cached ledgerItems locally with no new request.
                    sourceFilter = src[0];
                    timeFilter = tim[0];
                    reportFilter();
                    updateFilterState();
                    renderLedger(ledgerItems);
                    dialog.dismiss();
                }
            });
        }
        try {
            dialog.show();
        } catch (Throwable throwable) {
            ErrorLogger.log(throwable);
        }
    }

    /**
     * Highlights the chip at index selected and dims all others, skipping null views. An index
     * outside the array leaves every chip dimmed.
     */
    private void updateChips(TextView[] views, int selected) {
        if (views == null) {
            return;
        }
        for (int i = 0; i < views.length; i++) {
            if (views[i] == null) {
                continue;
            }
            boolean on = i == selected;
            views[i].setBackgroundResource(on ? R.drawable.bg_cat_chip_on_v2 : R.drawable.bg_cat_chip_off_v2);
            views[i].setTextColor(getResources().getColor(on ? R.color.white : R.color.color_text_sub));
        }
    }

    /**
     * Returns the first index whose value equals current, treating null as "". An unknown value
     * maps to 0, the "all" chip. The array entries must not be null.
     */
    private int indexOfValue(String[] values, String current) {
        if (values == null) {
            return 0;
        }
        String target = current == null ? "" : current;
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(target)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Builds the summary label from fixed value-to-string mappings. Any unknown value gets an
     * empty label and is shown like no filter; for example, source "task" with time "" shows the
     * task label next to the "all time" label.
     */
    private void updateFilterState() {
        if (filterStateText == null) {
            return;
        }
        String srcLabel = "";
        if ("task".equals(sourceFilter)) {
            srcLabel = getString(R.string.copy_perm930a_filter_src_task);
        } else if ("sign".equals(sourceFilter)) {
            srcLabel = getString(R.string.copy_perm930a_filter_src_sign);
        } else if ("exchange".equals(sourceFilter)) {
            srcLabel = getString(R.string.copy_perm930a_filter_src_exchange);
        } else if ("member".equals(sourceFilter)) {
            srcLabel = getString(R.string.copy_perm930a_filter_src_member);
        } else if ("other".equals(sourceFilter)) {
            srcLabel = getString(R.string.copy_perm930a_filter_src_other);
        }
        String timeLabel = "";
        if ("7".equals(timeFilter)) {
            timeLabel = getString(R.string.copy_perm930a_filter_time_7);
        } else if ("30".equals(timeFilter)) {
            timeLabel = getString(R.string.copy_perm930a_filter_time_30);
        }
        if (srcLabel.isEmpty() && timeLabel.isEmpty()) {
            filterStateText.setText(R.string.copy_perm930a_filter_none);
        } else {
            filterStateText.setText(getString(R.string.copy_perm930a_filter_on_fmt,
                    srcLabel.isEmpty() ? getString(R.string.copy_perm930a_filter_none) : srcLabel,
                    timeLabel.isEmpty() ? getString(R.string.copy_perm930a_filter_time_all) : timeLabel));
        }
    }

    /**
     * State codes: 0 content, 1 loading, 2 empty, 3 error. Any other value hides all four.
     */
    private void showState(int state) {
        contentScroll.setVisibility(state == 0 ? View.VISIBLE : View.GONE);
        loadingView.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
        errorView.setVisibility(state == 3 ? View.VISIBLE : View.GONE);
    }

    /**
     * A direction change goes back to the server instead of only re-rendering, because
     * directionFilter is a request parameter. With no stored user the chips change but the list
     * stays as it was.
     */
    private void selectDirection(String direction) {
        updateDirectionChips(direction);
        loadLedger(currentUserId(), false);
    }

    /**
     * A null direction is stored as FILTER_NONE. Each chip's background and text colour follow
     * whether it matches.
     */
    private void updateDirectionChips(String direction) {
        directionFilter = direction == null ? FILTER_NONE : direction;
        segAllText.setBackgroundResource(FILTER_NONE.equals(directionFilter) ? R.drawable.bg_cat_chip_on_v2 : R.drawable.bg_cat_chip_off_v2);
        segEarnText.setBackgroundResource("earn".equals(directionFilter) ? R.drawable.bg_cat_chip_on_v2 : R.drawable.bg_cat_chip_off_v2);
        segSpendText.setBackgroundResource("spend".equals(directionFilter) ? R.drawable.bg_cat_chip_on_v2 : R.drawable.bg_cat_chip_off_v2);
        segAllText.setTextColor(getResources().getColor(FILTER_NONE.equals(directionFilter) ? R.color.white : R.color.color_text_sub));
        segEarnText.setTextColor(getResources().getColor("earn".equals(directionFilter) ? R.color.white : R.color.color_text_sub));
        segSpendText.setTextColor(getResources().getColor("spend".equals(directionFilter) ? R.color.white : R.color.color_text_sub));
    }

    /**
     * post defers the scroll until after layout, so getTop returns a measured position instead of
     * 0 on a view that is not laid out yet.
     */
    private void scrollToLedger() {
        if (ledgerTitle == null || contentScroll == null) {
            return;
        }
        contentScroll.post(new Runnable() {
            @Override
            public void run() {
                contentScroll.smoothScrollTo(0, ledgerTitle.getTop());
            }
        });
    }

    /**
     * Builds a one-field JSON string by hand. JSONObject.quote adds the surrounding quotes and
     * escapes quotes and backslashes inside reason. Tracking errors are logged, never thrown.
     */
    private void reportDegraded(String reason) {
        try {
            EventTracker.track(
                    "business",
                    "gate_degraded",
                    "coin_wallet",
                    "",
                    "",
                    "{\"reason\":" + JSONObject.quote(reason) + "}"
            );
        } catch (Throwable throwable) {
            ErrorLogger.log(throwable);
        }
    }

    // Reports the chosen ledger filter.
    private void reportFilter() {
        // The label joins both filters with "|", for example "task|7", or just "|" when both are
        // cleared.
        try {
            EventTracker.track(
                    "business",
                    "ledger_filter",
                    "coin_wallet",
                    sourceFilter + "|" + timeFilter,
                    "coin_wallet",
                    null
            );
        } catch (Throwable throwable) {
            ErrorLogger.log(throwable);
        }
    }

    /**
     * Never returns null; a missing key or any failure reading preferences gives "", which callers
     * treat as signed out.
     */
    private String currentUserId() {
        try {
            String value = Prefs.getInstance().getString(KEY_UID, "");
            return value == null ? "" : value;
        } catch (Throwable throwable) {
            return "";
        }
    }

    /**
     * Groups thousands with commas, for example 12345 becomes "12,345". Negative values keep their
     * minus sign.
     */
    private String formatAmount(int amount) {
        return String.format(Locale.CHINA, "%,d", amount);
    }

    // Worth is amount / 10, shown without a trailing .0 when it is whole.
    private String formatWorth(int amount) {
        double worth = amount / 10.0;
        double rounded = Math.rint(worth);
        // Values within 0.001 of a whole number print without decimals: 1230 gives 123.0 and
        // prints "123", while 12345 gives 1234.5 and prints "1,234.5".
        if (Math.abs(worth - rounded) < 0.001) {
            return String.format(Locale.CHINA, "%,d", (int) rounded);
        }
        return String.format(Locale.CHINA, "%,.1f", worth);
    }

    /**
     * Keeps only the first 10 characters when the 11th is a space or 'T', dropping the time part
     * of a date-time value. Shorter values, or values in any other shape, are only trimmed.
     */
    private String trimDate(String raw) {
        if (raw == null) {
            return "";
        }
        String value = raw.trim();
        if (value.length() > 10 && (value.charAt(10) == ' ' || value.charAt(10) == 'T')) {
            return value.substring(0, 10);
        }
        return value;
    }

    /**
     * A non-blank label wins. Otherwise the lower-cased source must equal a known key exactly,
     * unlike the substring matching used for ledger items, and anything unmatched gets the generic
     * lot title.
     */
    private String lotTitle(CoinLotBean lot) {
        String label = lot.getLabel();
        if (label != null && !label.trim().isEmpty()) {
            return label.trim();
        }
        String source = lot.getSource() == null ? "" : lot.getSource().trim().toLowerCase(Locale.ROOT);
        if ("task".equals(source)) {
            return getString(R.string.copy_perm930_lot_task);
        }
        if ("recharge".equals(source)) {
            return getString(R.string.copy_perm930_lot_recharge);
        }
        if ("campaign".equals(source)) {
            return getString(R.string.copy_perm930_lot_campaign);
        }
        if ("sign".equals(source) || "checkin".equals(source)) {
            return getString(R.string.copy_perm930_lot_sign);
        }
        if ("backfill".equals(source)) {
            return getString(R.string.copy_perm930_ledger_source_backfill);
        }
        if ("newbie_gift".equals(source)) {
            return getString(R.string.copy_perm930_lot_newbie);
        }
        return getString(R.string.copy_perm930_lot_other);
    }

    /**
     * A non-blank remark wins. Otherwise substrings are tested in a fixed order and the first hit
     * decides. For example, "task_unlock" matches "task" before the unlock check is reached, and
     * "recharge_member" is labelled as recharge.
     */
    private String describeSource(CoinLedgerItemBean item) {
        String remark = item.getRemark();
        if (remark != null && !remark.trim().isEmpty()) {
            return remark.trim();
        }
        String source = item.getSource() == null ? "" : item.getSource().trim().toLowerCase(Locale.ROOT);
        if (source.contains("recharge")) {
            return getString(R.string.copy_perm930_ledger_source_recharge);
        }
        if (source.contains("member_order") || source.contains("member")) {
            return getString(R.string.copy_perm930_ledger_source_member);
        }
        if (source.contains("invite")) {
            return getString(R.string.copy_perm930_ledger_source_invite);
        }
        if (source.contains("task")) {
            return getString(R.string.copy_perm930_ledger_source_task);
        }
        if (source.contains("sign") || source.contains("checkin")) {
            return getString(R.string.copy_perm930_ledger_source_sign);
        }
        // Scene unlock / cost.
        if (source.contains("scene") || source.contains("unlock") || source.contains("cost")) {
            return getString(R.string.copy_perm930_ledger_source_unlock);
        }
        if (source.contains("exchange")) {
            return getString(R.string.copy_perm930_ledger_source_exchange);
        }
        if (source.contains("reconcile") || source.contains("adjust")) {
            return getString(R.string.copy_perm930_ledger_source_reconcile);
        }
        if (source.contains("backfill")) {
            return getString(R.string.copy_perm930_ledger_source_backfill);
        }
        if (source.contains("newbie")) {
            return getString(R.string.copy_perm930_ledger_source_newbie);
        }
        return getString(R.string.copy_perm930_ledger_source_other);
    }

    // Ledger subtitle: created time and scene or task code.
    private String buildLedgerSubtitle(CoinLedgerItemBean item) {
        // The trimmed creation time and the code are joined with " · ". If either is blank only
        // the other appears, and if both are blank the result is empty.
        StringBuilder builder = new StringBuilder();
        String time = item.getCreatedAt();
        if (time != null && !time.trim().isEmpty()) {
            builder.append(time.trim());
        }
        // The scene code is preferred over the task code; a whitespace-only value counts as
        // missing.
        String code = item.getSceneCode() != null && !item.getSceneCode().trim().isEmpty()
                ? item.getSceneCode()
                : (item.getTaskCode() != null && !item.getTaskCode().trim().isEmpty() ? item.getTaskCode() : "");
        code = code.trim();
        if (!code.isEmpty()) {
            if (builder.length() > 0) {
                builder.append(" · ");
            }
            builder.append(code);
        }
        return builder.toString();
    }

    /**
     * Builds a full-width hairline whose height is the pixel size of the dp_1 dimension, added
     * between rows by both list renderers.
     */
    private View createDivider() {
        View line = new View(this);
        line.setBackgroundColor(getResources().getColor(R.color.color_hairline));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.dp_1)
        );
        line.setLayoutParams(params);
        return line;
    }
}
