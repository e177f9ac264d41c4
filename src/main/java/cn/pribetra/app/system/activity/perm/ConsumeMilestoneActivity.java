/*
 * Shows a signed-in user's cumulative consumption totals and a progress row for each milestone,
 * fetched from the consumeMilestone endpoint. initUiAndListener binds the views, wires the back,
 * retry and store controls, then calls loadData. onResume calls loadData again, so the data
 * refreshes each time the page comes back to the front. loadData reads the user ID from
 * preferences and switches to the loading state; on success it stores the bean and calls
 * renderData, which writes the four totals and builds rows through createItemView. showState
 * toggles the panels by an integer code and reads the loginRequired flag that loadData sets before
 * calling it.
 */
package cn.pribetra.app.system.activity.perm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.container.icon.IconTags;
import cn.pribetra.app.entity.perm.ConsumeMilestoneBean;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.system.activity.login.LoginActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.ErrorLogger;
import cn.pribetra.app.uilts.EventTracker;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

/**
 * 消费里程碑：展示累计消费指标与各里程碑进度（全屏）。
 *
 * <p>需登录。本页渲染 4 项指标 + 每个里程碑的进度条（进度按 {@code targetValue} 换算，{@code isGranted} 切换
 * 已领取 / 奖励文案），底部按钮跳转积分商城。
 * 打点：曝光 consume_milestone（ms_{code} 列表）/ 点击 consume_milestone、ms_go。
 */
public class ConsumeMilestoneActivity extends BaseActivity {

    private ScrollView scrollContent;
    private View loadingView;
    private View emptyView;
    private View errorView;
    private TextView emptyText;
    private TextView totalText;
    private TextView monthText;
    private TextView coinText;
    private TextView kindsText;
    private LinearLayout itemsContainer;
    private TextView goButton;

    /**
     * Holds the bean from the last successful fetch; renderData treats null as all-zero totals and
     * no milestones.
     */
    private ConsumeMilestoneBean milestoneBean;
    /**
     * Set when loadData finds no user ID. It switches the empty panel to a login prompt and makes
     * onResume refetch only once an ID appears.
     */
    private boolean loginRequired = false;
    /**
     * Guards the exposure event so it is sent at most once per loadData call; loadData clears it
     * before each fetch.
     */
    private boolean milestoneReported = false;

    /**
     * Returns silently on a null context, and any launch failure is logged and swallowed rather
     * than thrown to the caller.
     */
    public static void start(Context context) {
        if (context == null) {
            return;
        }
        try {
            Intent intent = new Intent(context, ConsumeMilestoneActivity.class);
            // A non-Activity context has no task to launch into, so Android requires
            // FLAG_ACTIVITY_NEW_TASK there.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Throwable throwable) {
            ErrorLogger.logIgnored(throwable);
        }
    }

    @Override
    public String getActivityTitle() {
        return getString(R.string.copy_perm930d_ms_title);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_perm930_milestone;
    }

    @Override
    protected void initUiAndListener() {
        scrollContent = findViewById(R.id.sv_ms_content);
        loadingView = findViewById(R.id.ll_ms_loading);
        emptyView = findViewById(R.id.ll_ms_empty);
        errorView = findViewById(R.id.ll_ms_error);
        emptyText = findViewById(R.id.tv_ms_empty);
        totalText = findViewById(R.id.tv_ms_total);
        monthText = findViewById(R.id.tv_ms_month);
        coinText = findViewById(R.id.tv_ms_coin);
        kindsText = findViewById(R.id.tv_ms_kinds);
        itemsContainer = findViewById(R.id.ll_ms_items);
        goButton = findViewById(R.id.tv_ms_go);

        View back = findViewById(R.id.iv_ms_back);
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        View retry = findViewById(R.id.tv_ms_retry);
        if (retry != null) {
            retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadData();
                }
            });
        }
        // Tapping anywhere on the error panel retries, just as the retry text inside it does.
        if (errorView != null) {
            errorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadData();
                }
            });
        }
        if (goButton != null) {
            goButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openStore();
                }
            });
        }
        loadData();
    }

    @Override
    protected void net() {
        // 数据加载放在 loadData 中，由 initUiAndListener 与 onResume 调用。
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 之前未登录时，仅在已取得用户 ID 后重新拉取；否则每次回到页面都刷新。
        if (loginRequired) {
            String userId = currentUserId();
            if (!userId.isEmpty()) {
                loadData();
            }
            return;
        }
        loadData();
    }

    /** 从接口拉取里程碑数据并渲染。 */
    private void loadData() {
        // An empty ID, including one returned after a preferences failure, means not signed in:
        // the page shows the login prompt and sends no request.
        String userId = currentUserId();
        if (userId.isEmpty()) {
            loginRequired = true;
            showState(2);
            return;
        }
        loginRequired = false;
        // Cleared so that the exposure event fires again for the list this fetch renders.
        milestoneReported = false;
        showState(1);
        ApiClients.getIpService().consumeMilestone(userId)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<ConsumeMilestoneBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // The subscription is handed to the base activity through addDisposables.
                        addDisposables(d);
                    }

                    @Override
                    public void onSuccess(ConsumeMilestoneBean data) {
                        milestoneBean = data;
                        renderData();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Both failure callbacks end in the error state (3), whose panel and retry
                        // control call loadData again.
                        onNetError(-1, null);
                    }

                    @Override
                    public void onFinal() {
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        showState(3);
                    }
                });
    }

    /** 将数据映射到视图。 */
    private void renderData() {
        if (itemsContainer == null) {
            return;
        }
        // Switches to the content state first; the empty state below replaces it when there are no
        // milestones, after the four totals have already been written.
        showState(0);

        ConsumeMilestoneBean data = this.milestoneBean;
        // totalQty is kept because every row measures its progress against this single cumulative
        // total.
        int totalQty = data == null ? 0 : data.getTotalQty();
        if (totalText != null) {
            totalText.setText(String.valueOf(totalQty));
        }
        if (monthText != null) {
            monthText.setText(String.valueOf(data == null ? 0 : data.getMonthQty()));
        }
        if (coinText != null) {
            coinText.setText(String.valueOf(data == null ? 0 : data.getTotalCoin()));
        }
        if (kindsText != null) {
            kindsText.setText(String.valueOf(data == null ? 0 : data.getKinds()));
        }

        // Rows from a previous load are removed before rebuilding, so repeated loads never stack
        // duplicate rows.
        itemsContainer.removeAllViews();
        List<ConsumeMilestoneBean.Milestone> milestones = data == null ? null : data.getMilestones();
        if (milestones == null || milestones.isEmpty()) {
            showState(2);
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        List<String> items = new ArrayList<>();
        for (ConsumeMilestoneBean.Milestone milestone : milestones) {
            // Null entries get neither a row nor an entry in the exposure list.
            if (milestone == null) {
                continue;
            }
            itemsContainer.addView(createItemView(inflater, milestone, totalQty));
            // Each rendered row adds "ms_" plus its code to the exposure list; for example, a code
            // of 3 gives "ms_3".
            items.add("ms_" + milestone.getCode());
        }
        if (!milestoneReported) {
            milestoneReported = true;
            // A tracking failure is logged and ignored so it cannot break rendering.
            try {
                EventTracker.trackSceneExposure("consume_milestone", items, "");
            } catch (Throwable throwable) {
                ErrorLogger.logIgnored(throwable);
            }
        }
    }

    /** 渲染单条里程碑：名称、进度文案（已领取 / 还差 N + 奖励）与进度条。 */
    private View createItemView(LayoutInflater inflater,
                                final ConsumeMilestoneBean.Milestone milestone,
                                int totalQty) {
        View row = inflater.inflate(R.layout.item_consume_milestone, itemsContainer, false);
        IconTags.applyTree(row);
        TextView nameText = row.findViewById(R.id.tv_ms_item_name);
        TextView progressText = row.findViewById(R.id.tv_ms_item_progress);
        TextView rewardText = row.findViewById(R.id.tv_ms_item_reward);
        final View fillView = row.findViewById(R.id.v_ms_item_fill);
        TextView grantedText = row.findViewById(R.id.tv_ms_item_granted);

        // The target is floored at 1 so the ratio below never divides by zero, and current is
        // clamped to 0..target. For example, target 10 with totalQty 13 gives current 10, and a
        // targetValue of 0 gives target 1.
        final int target = Math.max(1, milestone.getTargetValue());
        final int current = Math.min(target, Math.max(0, totalQty));
        // A null or blank name falls back to the page title.
        nameText.setText(milestone.getName() == null || milestone.getName().trim().isEmpty()
                ? getString(R.string.copy_perm930d_ms_title)
                : milestone.getName().trim());
        if (milestone.isGranted()) {
            progressText.setText(getString(R.string.copy_perm930d_ms_progress_done_fmt, current, target));
            grantedText.setVisibility(View.VISIBLE);
            rewardText.setVisibility(View.GONE);
        } else {
            // The remaining amount is target minus totalQty, floored at 0: totalQty 4 against
            // target 10 formats 4, 10 and 6.
            progressText.setText(getString(R.string.copy_perm930d_ms_progress_fmt,
                    current, target, Math.max(0, target - totalQty)));
            grantedText.setVisibility(View.GONE);
            rewardText.setVisibility(View.VISIBLE);
            rewardText.setText(getString(R.string.copy_perm930d_ms_reward_fmt, milestone.getRewardCoin()));
        }

        if (fillView != null) {
            // The ratio is current/target clamped to 0..1; for example, 4/10 gives 0.4.
            final float ratio = Math.min(1f, Math.max(0f, (float) current / (float) target));
            // Posted so it runs after layout, when the parent track has a measured width; a 500 px
            // track at ratio 0.4 gives a 200 px fill. If there is no parent or the width is still
            // 0, the fill keeps its layout width.
            fillView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ViewGroup track = (ViewGroup) fillView.getParent();
                        if (track == null || track.getWidth() <= 0) {
                            return;
                        }
                        ViewGroup.LayoutParams params = fillView.getLayoutParams();
                        params.width = Math.max(0, (int) (track.getWidth() * ratio));
                        fillView.setLayoutParams(params);
                    } catch (Throwable throwable) {
                        ErrorLogger.logIgnored(throwable);
                    }
                }
            });
        }
        return row;
    }

    /** 去逛商城：点击打点 (consume_milestone, ms_go) 后跳转积分商城。 */
    private void openStore() {
        // A tracking failure must not block navigation, so it is logged and the store still opens.
        try {
            EventTracker.trackSceneClick("consume_milestone", "ms_go", "");
        } catch (Throwable throwable) {
            ErrorLogger.logIgnored(throwable);
        }
        ExchangeStoreActivity.start(this);
    }

    /**
     * States are 0 for content plus the store button, 1 for loading, 2 for the empty or login
     * prompt, and 3 for error; each call hides every panel except the chosen one.
     */
    private void showState(int state) {
        scrollContent.setVisibility(state == 0 ? View.VISIBLE : View.GONE);
        goButton.setVisibility(state == 0 ? View.VISIBLE : View.GONE);
        loadingView.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
        errorView.setVisibility(state == 3 ? View.VISIBLE : View.GONE);
        // The empty panel's text depends on loginRequired, so loadData must set that flag before
        // calling showState(2).
        if (state == 2 && emptyText != null) {
            emptyText.setText(getString(loginRequired
                    ? R.string.copy_perm930d_login_hint
                    : R.string.copy_perm930d_ms_empty));
            if (loginRequired) {
                // Only in the login case does the empty panel open LoginActivity on tap; when the
                // user returns, onResume finds the ID and reloads.
                emptyView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            startActivity(new Intent(ConsumeMilestoneActivity.this, LoginActivity.class));
                        } catch (Throwable throwable) {
                            ErrorLogger.logIgnored(throwable);
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns "" when the preference is missing, is null, or throws on read, so callers need only
     * an isEmpty check.
     */
    private String currentUserId() {
        try {
            String value = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            return value == null ? "" : value;
        } catch (Throwable throwable) {
            return "";
        }
    }
}
