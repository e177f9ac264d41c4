/*
 * Screen that lists the current user's coin lots that expire, plus a summary line. net() first
 * shows the loading view and reads the user id from AppPreferences. An empty id shows the empty
 * state and no request is made. Otherwise it fetches the wallet, and bindLots filters, sorts and
 * renders the lots, then writes the total, earliest expiry date and days left. Request failures
 * show the error view, and retry calls net() again. The view fields are assigned in
 * initUiAndListener and used without null checks by showState and bindLots, so they must be bound
 * before net runs.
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
import cn.pribetra.app.entity.perm.CoinLotBean;
import cn.pribetra.app.entity.perm.CoinWalletBean;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * 金币即将过期明细：有效期批次存在时展示列表与总量，否则展示空态。
 */
public class CoinExpiringActivity extends BaseActivity {

    /**
     * These views stay null until initUiAndListener runs.
     */
    private ScrollView scrollView;
    private View loadingView;
    private View emptyStateView;
    private View errorView;
    private TextView sumText;
    private LinearLayout lotsContainer;
    private TextView lotsEmptyText;

    /**
     * Returns "" for null and returns trimmed values of 10 characters or fewer unchanged. A longer
     * value whose 11th character is a space or 'T' is cut to its first 10 characters, the date
     * part. Any other longer value is returned whole.
     */
    private String trimExpireDate(String iso) {
        if (iso == null) {
            return "";
        }
        String s = iso.trim();
        if (s.length() <= 10) {
            return s;
        }
        if (s.length() > 10 && (s.charAt(10) == ' ' || s.charAt(10) == 'T')) {
            return s.substring(0, 10);
        }
        return s;
    }

    /** 距过期的整天数（向下取整）；无效返回 -1。 */
    private int daysUntilExpire(String expireAtRaw) {
        // Null, blank, unparsable or non-positive timestamps all give -1.
        if (expireAtRaw == null || expireAtRaw.trim().isEmpty()) {
            return -1;
        }
        String s = expireAtRaw.trim();
        long selMs;
        try {
            String part = s.length() > 19 ? s.substring(0, 19) : s;
            // The format is picked by the full trimmed length, and only the first 19 characters
            // are parsed. The parse uses the device's default time zone, as SimpleDateFormat does
            // unless one is set.
            SimpleDateFormat f = s.length() > 10
                    ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                    : new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            Date d = f.parse(part);
            selMs = d != null ? d.getTime() : 0L;
            if (selMs <= 0L) {
                return -1;
            }
        } catch (Exception e) {
            return -1;
        }
        long nowMs = System.currentTimeMillis();
        // The difference is taken as a double so that floor rounds toward negative infinity. For
        // example, 36 hours ahead is 1.5 days and gives 1, while 12 hours in the past is -0.5 and
        // gives -1.
        double diff = (double) (selMs - nowMs);
        return (int) Math.floor(diff / 86_400_000d);
    }

    /**
     * Builds a full-width separator whose height comes from the dp_1 dimension and whose colour is
     * the hairline colour.
     */
    private View createDivider() {
        View v = new View(this);
        v.setBackgroundColor(getResources().getColor(R.color.color_hairline));
        int h = getResources().getDimensionPixelSize(R.dimen.dp_1);
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h));
        return v;
    }

    /**
     * A non-blank label wins and is returned trimmed. Otherwise the lowercased source picks a
     * string: any source containing "task" counts as task, and "sign" and "checkin" share one
     * string. Null, blank or unknown sources fall back to the default row text, as a null lot
     * does.
     */
    private String describeLot(CoinLotBean lot) {
        if (lot == null) {
            return getString(R.string.copy_perm930a_expire_row_default);
        }
        String lb = lot.getLabel();
        if (lb != null && !lb.trim().isEmpty()) {
            return lb.trim();
        }
        String src0 = lot.getSource() == null ? "" : lot.getSource().trim().toLowerCase(Locale.ROOT);
        int resId;
        if ("recharge".equals(src0)) {
            resId = R.string.copy_perm930_lot_recharge;
        } else if ("task".equals(src0) || src0.contains("task")) {
            resId = R.string.copy_perm930_lot_task;
        } else if ("campaign".equals(src0)) {
            resId = R.string.copy_perm930_lot_campaign;
        } else if ("sign".equals(src0) || "checkin".equals(src0)) {
            resId = R.string.copy_perm930_lot_sign;
        } else if ("backfill".equals(src0)) {
            resId = R.string.copy_perm930_ledger_source_backfill;
        } else {
            return getString(R.string.copy_perm930a_expire_row_default);
        }
        return getString(resId);
    }

    private void bindLots(List<CoinLotBean> rows) {
        List<CoinLotBean> list = new ArrayList<>();
        if (rows != null) {
            for (CoinLotBean lb : rows) {
                if (lb == null) {
                    continue;
                }
                // Only finite lots that still hold coins and carry an expiry are listed.
                // Permanent, zero-amount and undated lots are dropped.
                if (lb.isPermanent() || lb.getAmount() <= 0) {
                    continue;
                }
                String ex = lb.getExpireAt();
                if (ex == null || ex.trim().isEmpty()) {
                    continue;
                }
                list.add(lb);
            }
        }
        // Lots are compared as plain strings, so the order is chronological only while every
        // expireAt shares one fixed-width format.
        Collections.sort(list, new Comparator<CoinLotBean>() {
            @Override
            public int compare(CoinLotBean a, CoinLotBean b) {
                String ea = a.getExpireAt() == null ? "" : a.getExpireAt().trim();
                String eb = b.getExpireAt() == null ? "" : b.getExpireAt().trim();
                return ea.compareTo(eb);
            }
        });

        // Old rows are cleared first so that a retry does not append duplicates.
        lotsContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        int total = 0;
        for (int i = 0; i < list.size(); i++) {
            CoinLotBean lot = list.get(i);
            total += lot.getAmount();

            View item = inflater.inflate(R.layout.item_coin_lot, lotsContainer, false);
            TextView lotName = item.findViewById(R.id.tv_lot_name);
            TextView lotExpire = item.findViewById(R.id.tv_lot_expire);
            TextView lotAmount = item.findViewById(R.id.tv_lot_amount);

            lotName.setText(describeLot(lot));
            lotExpire.setText(getString(R.string.copy_perm930a_expire_date_fmt,
                    trimExpireDate(lot.getExpireAt())));
            lotAmount.setText(getString(R.string.copy_perm930a_expire_amount_fmt, lot.getAmount()));
            lotsContainer.addView(item);
            // Dividers go only between rows, so three lots produce two dividers.
            if (i < list.size() - 1) {
                lotsContainer.addView(createDivider());
            }
        }

        lotsEmptyText.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);

        if (list.isEmpty()) {
            sumText.setText(R.string.copy_perm930a_expire_sum_none);
        } else {
            // After the sort, element 0 has the earliest expiry, so the summary reports that date.
            // daysLeft can be -1 when the date fails to parse.
            String date = trimExpireDate(list.get(0).getExpireAt());
            int daysLeft = daysUntilExpire(list.get(0).getExpireAt());
            sumText.setText(getString(R.string.copy_perm930a_expire_sum_days_fmt,
                    total, date, daysLeft));
        }

        // The content state is shown even when no lot survives the filter. In that case
        // lotsEmptyText is visible instead of the empty-state view.
        showState(3);
    }

    /** 0 加载中，1 空态，2 出错，3 内容。 */
    private void showState(int state) {
        // For 0 to 3, exactly one of the four views is visible. Any other value hides all four.
        scrollView.setVisibility(state == 3 ? View.VISIBLE : View.GONE);
        loadingView.setVisibility(state == 0 ? View.VISIBLE : View.GONE);
        emptyStateView.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
        errorView.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
    }

    public static void start(Context context) {
        // Exceptions are logged and swallowed, and a null context does nothing.
        try {
            if (context == null) {
                return;
            }
            Intent it = new Intent(context, CoinExpiringActivity.class);
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof Activity)) {
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(it);
        } catch (Throwable e) {
            LogUtils.logIgnored(e);
        }
    }

    /**
     * Returns "" when the id is missing or reading preferences throws, which net() treats as no
     * user.
     */
    private String currentUserId() {
        try {
            String u = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            return u == null ? "" : u;
        } catch (Throwable e) {
            return "";
        }
    }

    @Override
    public String getActivityTitle() {
        return getString(R.string.copy_perm930a_expire_title);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_perm930_expiring;
    }

    @Override
    protected void initUiAndListener() {
        scrollView = findViewById(R.id.sv_exp_content);
        loadingView = findViewById(R.id.ll_exp_loading);
        emptyStateView = findViewById(R.id.ll_exp_empty_state);
        errorView = findViewById(R.id.ll_exp_error);
        sumText = findViewById(R.id.tv_exp_sum);
        lotsContainer = findViewById(R.id.ll_exp_lots);
        lotsEmptyText = findViewById(R.id.tv_exp_lots_empty);

        // Both the back and retry views are optional in the layout, so each listener is attached
        // only if the view exists.
        View back = findViewById(R.id.iv_exp_back);
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
        View retry = findViewById(R.id.tv_exp_retry);
        if (retry != null) {
            retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    net();
                }
            });
        }
    }

    @Override
    protected void net() {
        // Loading is shown before anything else, so every path below replaces it with another
        // state.
        showState(0);
        String uid = currentUserId();
        if (uid.isEmpty()) {
            showState(1);
            return;
        }
        try {
            ApiClients.getIpService()
                    .coinWallet(uid)
                    .timeout(12, TimeUnit.SECONDS)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(
                            new DataObserver<CoinWalletBean>() {
                                @Override
                                public void onSubscribe(Disposable d) {
                                }

                                @Override
                                public void onSuccess(CoinWalletBean data) {
                                    // A null body becomes a null list, which bindLots shows as
                                    // content with the "no lots" text.
                                    bindLots(data == null ? null : data.getLots());
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    // Only a non-null throwable is passed to the base handler, but
                                    // the error state is shown either way.
                                    if (throwable != null) {
                                        super.onError(throwable);
                                    }
                                    showState(2);
                                }

                                @Override
                                public void onNetError(int code, String msg) {
                                    showState(2);
                                }
                            }.silent());
        } catch (Throwable e) {
            // Exceptions thrown while building or subscribing to the request also show the error
            // state.
            showState(2);
        }
    }
}
