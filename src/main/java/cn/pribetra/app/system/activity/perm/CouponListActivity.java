/*
 * Shows the signed-in user's coupons and lets unused ones be redeemed. loadCoupons reads the user
 * id from AppPreferences and requests the list on a background thread. Back on the main thread,
 * showCoupons rebuilds listContainer with one card per item from buildCouponCard. The loading,
 * empty and retry views are always toggled together through setStateVisibility, so each screen
 * state is a single call. Tapping the use label on an unused card calls useCoupon, which disables
 * that label, posts the redemption and reloads the whole list on success.
 */
package cn.pribetra.app.system.activity.perm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.perm.CouponItemBean;
import cn.pribetra.app.entity.perm.CouponMyBean;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.List;

/**
 * 我的券：展示登录用户的优惠券列表，未使用的券可点击使用以增加本月下载额度。
 */
public class CouponListActivity extends BaseActivity {

    /**
     * Holds the coupon cards; it is cleared and refilled on every successful load.
     */
    private LinearLayout listContainer;
    private TextView emptyView;
    private TextView retryView;
    private View loadingView;

    /**
     * 构建单张优惠券卡片。未使用时展示使用入口；已使用/过期展示状态文字。
     */
    private View buildCouponCard(CouponItemBean item) {
        // The card is built in code rather than inflated: a vertical column of title, subtitle,
        // and then either a use label or a status label, with a bottom margin separating cards.
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_card_surface_v2);
        int pad = getResources().getDimensionPixelSize(R.dimen.gap_12);
        card.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.gap_8);
        card.setLayoutParams(llp);

        TextView title = new TextView(this);
        title.setText(item.title == null ? "券" : item.title);
        title.setTextColor(getResources().getColor(R.color.color_text_strong));
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.ts_module));
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        card.addView(title);

        TextView sub = new TextView(this);
        String subText = item.subTitle == null ? "" : item.subTitle;
        // 截取 ISO 时间串的前 10 位作为到期日期
        if (item.expireAt != null && item.expireAt.length() >= 10) {
            // The length check keeps substring(0, 10) in range; a null or shorter expireAt leaves
            // the subtitle without the expiry suffix.
            subText = subText + "（有效期至 " + item.expireAt.substring(0, 10) + "）";
        }
        sub.setText(subText);
        sub.setTextColor(getResources().getColor(R.color.color_text_aux));
        sub.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.ts_aux));
        LinearLayout.LayoutParams lpSub = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lpSub.topMargin = getResources().getDimensionPixelSize(R.dimen.gap_4);
        card.addView(sub, lpSub);

        // status 0 is treated as unused and gets a clickable label; 1 shows the used text, and any
        // other value shows the expired text.
        if (item.status == 0) {
            TextView btn = new TextView(this);
            // With addonQty 3 the label reads "+3"; a non-positive addonQty falls back to 5 here,
            // but the text is cleared just below for that case.
            int qty = item.addonQty > 0 ? item.addonQty : 5;
            btn.setText("使用（本月额度 +" + qty + " 次）");
            btn.setTextColor(getResources().getColor(R.color.color_brand_deep));
            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.ts_aux));
            btn.setPadding(0, getResources().getDimensionPixelSize(R.dimen.gap_8), 0, 0);
            // 额度无效时不显示使用文字
            btn.setText(item.addonQty > 0 ? btn.getText() : "");
            // The listener passes the label itself, so useCoupon can disable it during the request
            // and re-enable it on failure.
            btn.setOnClickListener(v -> useCoupon(item.userCouponId, btn));
            card.addView(btn);
        } else {
            TextView st = new TextView(this);
            st.setText(item.status == 1 ? "已使用" : "已过期");
            st.setTextColor(getResources().getColor(R.color.color_text_aux));
            st.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.ts_aux));
            LinearLayout.LayoutParams ls = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            ls.topMargin = getResources().getDimensionPixelSize(R.dimen.gap_8);
            card.addView(st, ls);
        }
        return card;
    }

    @Override
    public String getActivityTitle() {
        return "我的券";
    }

    @Override
    protected void net() {
        loadCoupons();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_coupon_list;
    }

    @Override
    protected void initUiAndListener() {
        View back = findViewById(R.id.iv_coupon_back);
        if (back != null) {
            back.setOnClickListener(this::onBackClick);
        }
        listContainer = findViewById(R.id.ll_coupon_list);
        emptyView = findViewById(R.id.tv_coupon_empty);
        retryView = findViewById(R.id.tv_coupon_retry);
        loadingView = findViewById(R.id.ll_coupon_loading);
        if (retryView != null) {
            retryView.setOnClickListener(this::onRetryClick);
        }
    }

    private void onBackClick(View v) {
        finish();
    }

    private void onRetryClick(View v) {
        loadCoupons();
    }

    private void loadCoupons() {
        // No stored user id means signed out: the empty view is shown and no request is made.
        String userId = currentUserId();
        if (userId.isEmpty()) {
            setStateVisibility(View.GONE, View.VISIBLE, View.GONE);
            return;
        }
        // Only the loading view is visible while the request is in flight.
        setStateVisibility(View.VISIBLE, View.GONE, View.GONE);
        ApiClients.getIpService()
                .couponMy(userId)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<CouponMyBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(CouponMyBean body) {
                        // The response can arrive after the screen has started closing; view
                        // updates are skipped in that case.
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        showCoupons(body);
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        // 请求失败：显示重试入口
                        setStateVisibility(View.GONE, View.GONE, View.VISIBLE);
                    }
                });
    }

    /**
     * A null body or a null or empty list shows the empty view. Otherwise all state views are
     * hidden and null entries are skipped. Old cards are removed first, so a reload never
     * duplicates them.
     */
    private void showCoupons(CouponMyBean body) {
        if (listContainer == null) {
            return;
        }
        listContainer.removeAllViews();
        List<CouponItemBean> list = body == null ? null : body.list;
        if (list == null || list.isEmpty()) {
            setStateVisibility(View.GONE, View.VISIBLE, View.GONE);
            return;
        }
        setStateVisibility(View.GONE, View.GONE, View.GONE);
        for (CouponItemBean item : list) {
            if (item == null) {
                continue;
            }
            listContainer.addView(buildCouponCard(item));
        }
    }

    /**
     * Arguments are View visibility constants for the loading, empty and retry views, in that
     * order.
     */
    private void setStateVisibility(int loading, int empty, int retry) {
        if (loadingView != null) {
            loadingView.setVisibility(loading);
        }
        if (emptyView != null) {
            emptyView.setVisibility(empty);
        }
        if (retryView != null) {
            retryView.setVisibility(retry);
        }
    }

    /**
     * A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity; a null context is
     * ignored, and launch failures are logged and dropped.
     */
    public static void start(Context context) {
        if (context == null) {
            return;
        }
        try {
            Intent intent = new Intent(context, CouponListActivity.class);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    /**
     * Returns the trimmed stored user id, or an empty string when none is stored, so callers only
     * need to test isEmpty().
     */
    private String currentUserId() {
        String prefUserId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        return prefUserId != null ? prefUserId.trim() : "";
    }

    /** 使用优惠券：成功后提示并刷新列表，失败时恢复按钮可点 */
    private void useCoupon(long userCouponId, TextView btn) {
        String userId = currentUserId();
        // No request is sent for a signed-out user or a non-positive coupon id, and the label
        // stays enabled in that case.
        if (userId.isEmpty() || userCouponId <= 0L) {
            return;
        }
        // The label is disabled before the request, so repeated taps cannot send a second
        // redemption for the same coupon.
        btn.setEnabled(false);
        ApiClients.getIpService()
                .couponUse(userId, userCouponId)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(Object body) {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        Toast.makeText(CouponListActivity.this, "用券成功：本月下载额度已增加", Toast.LENGTH_SHORT).show();
                        // Reloading rebuilds every card, so the redeemed coupon shows the status
                        // now returned by the server.
                        loadCoupons();
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        // Re-enabling lets the user try again; the server message is shown when
                        // present, and a generic failure text otherwise.
                        btn.setEnabled(true);
                        Toast.makeText(CouponListActivity.this,
                                (msg == null || msg.isEmpty()) ? "用券失败" : msg,
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                });
    }
}
