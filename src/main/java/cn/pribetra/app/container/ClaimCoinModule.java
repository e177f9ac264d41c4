package cn.pribetra.app.container;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.TaskBean;
import cn.pribetra.app.uilts.AppPreferences;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.List;

/**
 * 领学币组块：在 host 里列出今日可领的金币任务（任务名 · 奖励），每行一个「领取」按钮，
 * 经 {@link TaskClaimer} 领取；领过或已完成的任务显示「已领取」。未登录时不显示。
 */
public final class ClaimCoinModule {

    private ClaimCoinModule() {}

    public static void bind(final Context ctx, final LinearLayout host) {
        if (ctx == null || host == null) return;
        final String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        if (userId == null || userId.isEmpty()) {
            host.setVisibility(View.GONE);
            return;
        }
        ApiClients.getInstance().getTasks(userId)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<List<TaskBean>>() {
                    @Override public void onSubscribe(Disposable d) {}

                    @Override public void onSuccess(List<TaskBean> tasks) {
                        fill(ctx, host, tasks);
                    }
                }.silent());
    }

    private static void fill(final Context ctx, final LinearLayout host, List<TaskBean> tasks) {
        host.removeAllViews();
        host.setOrientation(LinearLayout.VERTICAL);
        if (tasks == null || tasks.isEmpty()) {
            host.setVisibility(View.GONE);
            return;
        }
        TextView title = new TextView(ctx);
        title.setText(R.string.claim_coin_title);
        title.setTextSize(16);
        title.setTextColor(ctx.getResources().getColor(R.color.color_text_main));
        host.addView(title);
        for (final TaskBean t : tasks) {
            if (t == null || t.getTaskCode() == null) continue;
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView name = new TextView(ctx);
            String label = t.getTaskName() == null ? t.getTaskCode() : t.getTaskName();
            name.setText(ctx.getString(R.string.claim_coin_row, label, t.getRewardCoin()));
            name.setTextColor(ctx.getResources().getColor(R.color.color_text_sub));
            row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            final TextView btn = new TextView(ctx);
            boolean claimed = t.isDone() || TaskClaimer.isClaimedToday(ctx, t.getTaskCode());
            btn.setText(claimed ? R.string.claim_coin_claimed : R.string.claim_coin_claim);
            btn.setEnabled(!claimed);
            btn.setBackgroundResource(R.drawable.bg_btn_shadow_primary_selector_v2);
            btn.setTextColor(ctx.getResources().getColor(R.color.btn_primary_text));
            int p = (int) (8 * ctx.getResources().getDisplayMetrics().density);
            btn.setPadding(2 * p, p / 2, 2 * p, p / 2);
            row.setPadding(0, p / 2, 0, p / 2);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    btn.setEnabled(false);
                    TaskClaimer.claim(ctx, t.getTaskCode(), t.getRewardCoin(), new TaskClaimer.Callback() {
                        @Override public void onSuccess(int newBalance) {
                            btn.setText(R.string.claim_coin_claimed);
                            Toast.makeText(ctx, R.string.copy_task_claim_ok, Toast.LENGTH_SHORT).show();
                            MineZoneBlock.refreshTaskBalance(ctx);
                        }

                        @Override public void onFail(String msg) {
                            btn.setEnabled(true);
                            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
                        }

                        @Override public void onAlreadyClaimed() {
                            btn.setText(R.string.claim_coin_claimed);
                        }
                    });
                }
            });
            row.addView(btn);
            host.addView(row);
        }
        host.setVisibility(View.VISIBLE);
    }
}
