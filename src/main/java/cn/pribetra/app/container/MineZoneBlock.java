package cn.pribetra.app.container;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.entity.learn.CoinBalanceBean;
import cn.pribetra.app.R;
import cn.pribetra.app.uilts.AppPreferences;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 「我的专区」组块：标题 + 学币余额行。余额由 {@link #refreshTaskBalance} 向后端取，
 * 刷新所有已绑定的余额行（领币成功后也会刷新）。未登录时不显示。
 */
public final class MineZoneBlock {

    private static final List<WeakReference<TextView>> BALANCE_VIEWS = new CopyOnWriteArrayList<>();

    private MineZoneBlock() {}

    public static void bind(Context ctx, LinearLayout host, int titleRes) {
        bind(ctx, host, titleRes, false);
    }

    /** topGap：块上方留出与上一块的间距。 */
    public static void bind(Context ctx, LinearLayout host, int titleRes, boolean topGap) {
        if (ctx == null || host == null) return;
        String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        if (userId == null || userId.isEmpty()) {
            host.setVisibility(View.GONE);
            return;
        }
        host.removeAllViews();
        host.setOrientation(LinearLayout.VERTICAL);
        float d = ctx.getResources().getDisplayMetrics().density;
        if (topGap) host.setPadding(host.getPaddingLeft(), (int) (12 * d), host.getPaddingRight(), host.getPaddingBottom());
        TextView title = new TextView(ctx);
        title.setText(titleRes);
        title.setTextSize(16);
        title.setTextColor(ctx.getResources().getColor(R.color.color_text_main));
        host.addView(title);
        TextView balance = new TextView(ctx);
        balance.setTextColor(ctx.getResources().getColor(R.color.color_text_sub));
        host.addView(balance);
        BALANCE_VIEWS.add(new WeakReference<>(balance));
        host.setVisibility(View.VISIBLE);
    }

    public static void refreshTaskBalance(Context ctx) {
        if (ctx == null) return;
        String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        if (userId == null || userId.isEmpty()) return;
        ApiClients.getInstance().getCoinBalance(userId)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<CoinBalanceBean>() {
                    @Override public void onSubscribe(Disposable d) {}

                    @Override public void onSuccess(CoinBalanceBean bean) {
                        if (bean == null) return;
                        Iterator<WeakReference<TextView>> it = BALANCE_VIEWS.iterator();
                        while (it.hasNext()) {
                            WeakReference<TextView> ref = it.next();
                            TextView tv = ref.get();
                            if (tv == null) {
                                BALANCE_VIEWS.remove(ref);
                                continue;
                            }
                            tv.setText(tv.getContext().getString(R.string.mine_zone_balance, bean.getBalance()));
                        }
                    }
                }.silent());
    }
}
