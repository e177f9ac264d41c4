/*
 * Shows the signed-in user's coin exchange orders as a list of rows. Startup wires the buttons and
 * calls loadOrders. loadOrders reads the stored user id, requests the orders, copies the non-null
 * ones into the shared orders list and hands off to renderOrders, which builds one row per order
 * through createItemView. showState toggles four sibling panels by an int code. The needLogin flag
 * ties the logged-out empty state, its tap-to-login handler and onResume together, so the list
 * reloads once a user id appears.
 */
package cn.pribetra.app.system.activity.perm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.container.icon.IconTags;
import cn.pribetra.app.entity.perm.ExchangeOrderBean;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.system.activity.dlzone.DownloadZoneActivity;
import cn.pribetra.app.system.activity.home.VideoPageActivity;
import cn.pribetra.app.system.activity.login.LoginActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.EventTracker;
import cn.pribetra.app.uilts.LogUtils;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 兑换记录页：拉取当前用户的兑换订单，按内容 / 加载 / 空 / 错四种状态展示。
 */
public class ExchangeRecordsActivity extends BaseActivity {

    /**
     * Four sibling panels of which showState keeps at most one visible: code 0 is content, 1 is
     * loading, 2 is empty and 3 is error.
     */
    private ScrollView contentScroll;
    private View loadingView;
    private View emptyView;
    private View errorView;
    private LinearLayout itemsContainer;
    /**
     * Holds only the latest successful response; it is cleared on each success and null entries
     * are dropped before renderOrders reads it.
     */
    private final List<ExchangeOrderBean> orders = new ArrayList<ExchangeOrderBean>();
    /**
     * True only after loadOrders found no user id; it makes a tap on the empty panel open login
     * and lets onResume trigger a reload.
     */
    private boolean needLogin = false;

    @Override
    public String getActivityTitle() {
        return getString(R.string.copy_perm930d_records_title);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_perm930_exchange_records;
    }

    @Override
    protected void initUiAndListener() {
        contentScroll = findViewById(R.id.sv_er_content);
        loadingView = findViewById(R.id.ll_er_loading);
        emptyView = findViewById(R.id.ll_er_empty);
        errorView = findViewById(R.id.ll_er_error);
        itemsContainer = findViewById(R.id.ll_er_items);

        View back = findViewById(R.id.iv_er_back);
        if (back != null) back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        View retry = findViewById(R.id.tv_er_retry);
        if (retry != null) retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadOrders();
            }
        });
        // The whole error panel, not just the retry text, restarts the load, so a tap anywhere on
        // it sends a new request.
        if (errorView != null) errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadOrders();
            }
        });
        // 空态兑换引导 → 兑换商店。
        View goExchange = findViewById(R.id.tv_er_empty_go);
        if (goExchange != null) goExchange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExchangeStoreActivity.start(ExchangeRecordsActivity.this);
            }
        });
        // The empty panel serves both the logged-out hint and a real empty list; the tap only acts
        // in the first case, because needLogin is false after any request.
        if (emptyView != null) emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 未登录时空态文案提示去登录 → 跳登录页，登录完成后 onResume 自动回刷。
                if (needLogin) {
                    try {
                        Intent intent = new Intent(ExchangeRecordsActivity.this, LoginActivity.class);
                        intent.putExtra("login_tag", true);
                        startActivity(intent);
                    } catch (Throwable t) {
                        LogUtils.logIgnored(t);
                    }
                }
            }
        });
        // Loading starts at the end of setup because showState dereferences all four panels, so
        // every lookup above must already have run.
        loadOrders();
    }

    @Override
    protected void net() {
        // 数据加载在 loadOrders() 内发起。
    }

    /** 登录后返回时刷新。 */
    @Override
    protected void onResume() {
        super.onResume();
        // Reloads only when an earlier load marked the page logged-out, so coming back from other
        // screens while signed in sends no extra request.
        if (needLogin && !currentUserId().isEmpty()) {
            loadOrders();
        }
    }

    /** 打开兑换记录页；非 Activity 上下文时追加 NEW_TASK 标记。 */
    public static void start(Context context) {
        if (context == null) return;
        try {
            Intent intent = new Intent(context, ExchangeRecordsActivity.class);
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    private void loadOrders() {
        // currentUserId returns "" instead of null, so an absent or unreadable id always takes
        // this logged-out branch.
        String userId = currentUserId();
        if (userId.isEmpty()) {
            needLogin = true;
            showState(2);
            TextView hint = (TextView) findViewById(R.id.tv_er_empty);
            if (hint != null) hint.setText(getString(R.string.copy_perm930d_login_hint));
            return;
        }
        needLogin = false;
        // The loading panel shows before the request; the observer later swaps it for content,
        // empty or error.
        showState(1);
        ApiClients.getIpService().coinExchangeOrders(userId)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<List<ExchangeOrderBean>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        // The subscription is handed to BaseActivity's addDisposables rather than
                        // kept here.
                        addDisposables(disposable);
                    }

                    @Override
                    public void onSuccess(List<ExchangeOrderBean> data) {
                        orders.clear();
                        if (data != null) {
                            for (int i = 0; i < data.size(); i++) {
                                if (data.get(i) != null) orders.add(data.get(i));
                            }
                        }
                        renderOrders();
                    }

                    @Override
                    public void onFinal() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Transport failures reuse the business-error path, so both kinds of
                        // failure end in the error panel with the retry action.
                        onNetError(-1, null);
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        showState(3);
                    }
                });
    }

    private void renderOrders() {
        if (itemsContainer == null) return;
        itemsContainer.removeAllViews();
        // An empty list, including a null response, lands in the empty state; there only the
        // go-exchange link acts, since needLogin is false.
        if (orders.isEmpty()) {
            showState(2);
            return;
        }
        showState(0);
        LayoutInflater inflater = LayoutInflater.from(this);
        java.util.List<String> pids = new java.util.ArrayList<String>();
        for (int i = 0; i < orders.size(); i++) {
            // A divider goes before every row but the first, so n orders give n rows and n-1
            // dividers.
            if (i > 0) itemsContainer.addView(createDivider());
            ExchangeOrderBean order = orders.get(i);
            itemsContainer.addView(createItemView(inflater, order));
            // Exposure ids use the same exo_ prefix as the click tracking in createItemView; order
            // id 42 gives exo_42, and all ids go out in one batch call after the loop.
            pids.add("exo_" + order.getOrderId());
        }
        // 订单行曝光（批量上报）。
        try { EventTracker.trackSceneExposure("exchange_records", pids, ""); } catch (Throwable t) { LogUtils.logIgnored(t); }
    }

    private View createItemView(LayoutInflater inflater, final ExchangeOrderBean order) {
        // Inflated against the container for its layout params but not attached; renderOrders adds
        // the returned row itself.
        View row = inflater.inflate(R.layout.item_exchange_record, itemsContainer, false);
        IconTags.applyTree(row);
        ImageView icon = (ImageView) row.findViewById(R.id.iv_ro_icon);
        TextView name = (TextView) row.findViewById(R.id.tv_ro_name);
        TextView sub = (TextView) row.findViewById(R.id.tv_ro_sub);
        TextView orderNo = (TextView) row.findViewById(R.id.tv_ro_order);
        TextView chip = (TextView) row.findViewById(R.id.tv_ro_chip);
        final TextView action = (TextView) row.findViewById(R.id.tv_ro_use);

        String deliverType = order.getDeliverType();
        // Trimming and lower-casing with a fixed locale make matching case-insensitive; for
        // example " Addon_Export " becomes addon_export, and null becomes "".
        final String dt = deliverType == null ? "" : deliverType.trim().toLowerCase(Locale.ROOT);
        // Counts as delivered when fulfill status is 1, or when the type is member or any addon_
        // type whatever the status; status 2 marks the order closed.
        boolean deliverable = order.getFulfillStatus() == 1 || "member".equals(dt) || dt.startsWith("addon_");
        boolean closed = order.getFulfillStatus() == 2;

        name.setText(order.getName() == null ? "" : order.getName());
        String when = formatTime(order.getCreateTime());
        // The subtitle is time, separator, then cost, or just the cost when formatTime yields an
        // empty string.
        sub.setText((when.isEmpty() ? "" : when + " · ")
                + getString(R.string.copy_perm930d_records_cost_fmt, order.getCoinCost()));
        orderNo.setText(getString(R.string.copy_perm930d_order_fmt, order.getOrderId()));
        // Closed takes precedence over delivered: status 2 with type member still shows the closed
        // chip.
        chip.setText(getString(closed ? R.string.copy_perm930d_chip_closed
                : deliverable ? R.string.copy_perm930d_chip_done : R.string.copy_perm930d_chip_pending));
        if (icon != null) {
            icon.setImageResource(iconForType(dt));
            icon.setColorFilter(getResources().getColor(R.color.color_brand_deep));
        }

        final Runnable act = actionFor(dt);
        // actionFor returns non-null only for member and addon_ types, which are always
        // deliverable, so the button ends up hidden for closed orders and for types without an
        // action.
        if (act != null && deliverable && !closed) {
            action.setVisibility(View.VISIBLE);
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try { EventTracker.trackSceneClick("exchange_records", "exo_" + order.getOrderId(), ""); } catch (Throwable t) { LogUtils.logIgnored(t); }
                    act.run();
                }
            });
        } else {
            action.setVisibility(View.GONE);
        }
        return row;
    }

    private View createDivider() {
        View d = new View(this);
        d.setBackgroundColor(getResources().getColor(R.color.color_hairline));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dimenPx(R.dimen.dp_1));
        // The divider's left inset is tile_size plus gap_12, both read as pixel sizes.
        p.leftMargin = dimenPx(R.dimen.tile_size) + dimenPx(R.dimen.gap_12);
        d.setLayoutParams(p);
        return d;
    }

    private int dimenPx(int resId) {
        return getResources().getDimensionPixelSize(resId);
    }

    /**
     * Maps the normalized type to a click action: member opens VideoPageActivity, any addon_ type
     * opens DownloadZoneActivity, and every other type gets null, which hides the row button.
     */
    private Runnable actionFor(String dt) {
        if ("member".equals(dt)) {
            return new Runnable() {
                @Override
                public void run() {
                    try { startActivity(new Intent(ExchangeRecordsActivity.this, VideoPageActivity.class)); } catch (Throwable t) { LogUtils.logIgnored(t); }
                }
            };
        }
        if (dt.startsWith("addon_")) {
            return new Runnable() {
                @Override
                public void run() {
                    try { startActivity(new Intent(ExchangeRecordsActivity.this, DownloadZoneActivity.class)); } catch (Throwable t) { LogUtils.logIgnored(t); }
                }
            };
        }
        return null;
    }

    /**
     * Icons match exact types only, so an addon_ type other than download or export, or any
     * unknown type, gets the gift icon.
     */
    private int iconForType(String dt) {
        if ("member".equals(dt)) return R.drawable.ops_icon_home_nav_vip;
        if ("addon_download".equals(dt)) return R.drawable.ops_icon_tool_offline_download;
        if ("addon_export".equals(dt)) return R.drawable.ops_icon_order_detail;
        return R.drawable.ic_scene_gift_v2;
    }

    private String formatTime(String time) {
        if (time == null || time.trim().isEmpty()) return "";
        String t = time.trim();
        try {
            String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            // Expects a leading yyyy-MM-dd and HH:mm at characters 11 to 15, as in yyyy-MM-dd
            // HH:mm:ss. If the date part equals the device's current date, the result is the today
            // label plus HH:mm. Other values of 16 or more characters drop their first five
            // characters (yyyy-), leaving MM-dd HH:mm:ss.
            if (t.length() >= 16 && t.substring(0, 10).equals(today)) {
                return getString(R.string.copy_perm930d_today) + " " + t.substring(11, 16);
            }
            // 非今日：去掉年份部分。
            if (t.length() >= 16) return t.substring(5);
        } catch (Throwable e) {
            LogUtils.logIgnored(e);
        }
        // Strings shorter than 16 characters, and any that throw while formatting, come back
        // trimmed but otherwise unchanged.
        return t;
    }

    /**
     * Codes 0 to 3 select content, loading, empty and error; any other value hides all four
     * panels.
     */
    private void showState(int state) {
        contentScroll.setVisibility(state == 0 ? View.VISIBLE : View.GONE);
        loadingView.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
        errorView.setVisibility(state == 3 ? View.VISIBLE : View.GONE);
    }

    private String currentUserId() {
        // A null result or any exception from preferences becomes "", which every caller here
        // treats as logged out.
        try {
            String v = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            return v == null ? "" : v;
        } catch (Throwable ignored) {
            return "";
        }
    }
}
