/*
 * Lists the signed-in user's unfinished tasks and offers fixed entries to the check-in, recharge
 * and membership screens. net switches to the loading state, fetches the task center with a
 * 12-second timeout, and hands the items to showTasks. showTasks inflates one row per unfinished
 * task and then switches to the content state. showState is the single switch between the loading,
 * error and content views, and failures in the request path end in the error state, from which the
 * retry label calls net again. initUiAndListener must run first, because showState and showTasks
 * use the looked-up views without null checks.
 */
package cn.pribetra.app.system.activity.perm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.perm.TaskCenterBean;
import cn.pribetra.app.entity.perm.TaskCenterItemBean;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.system.activity.info.VipCenterActivity;
import cn.pribetra.app.system.activity.learn.CoinRechargeActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * 获取金币说明页：列出未完成的任务，并提供签到、充值、会员入口。
 */
public class EarnGuideActivity extends BaseActivity {

    private View loadingView;
    private View errorView;

    /**
     * Visible only in the content state (2).
     */
    private ScrollView scrollView;
    private LinearLayout taskList;
    private TextView emptyView;

    @Override
    public String getActivityTitle() {
        return getString(R.string.copy_perm930a_earn_title);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_perm930_earn_guide;
    }

    @Override
    protected void initUiAndListener() {
        scrollView = findViewById(R.id.sv_eg_content);
        loadingView = findViewById(R.id.ll_eg_loading);
        errorView = findViewById(R.id.ll_eg_error);
        taskList = findViewById(R.id.ll_eg_tasks);
        emptyView = findViewById(R.id.tv_eg_tasks_empty);

        View back = findViewById(R.id.iv_eg_back);
        if (back != null) {
            back.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    finish();
                }
            });
        }

        View retry = findViewById(R.id.tv_eg_retry);
        if (retry != null) {
            retry.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    // Retry reruns the whole load, including the switch back to the loading state.
                    net();
                }
            });
        }

        // Each entry opens its target screen directly, whether or not the tasks have loaded.
        bindNavEntry(R.id.ll_eg_way_sign, TaskCenterActivity.class);
        bindNavEntry(R.id.ll_eg_way_recharge, CoinRechargeActivity.class);
        bindNavEntry(R.id.ll_eg_way_member, VipCenterActivity.class);
    }

    @Override
    protected void net() {
        // 0 shows loading, 1 shows the error view and 2 shows content; see showState.
        showState(0);
        String userId = currentUserId();
        // 未登录时直接显示空任务列表
        if (userId.isEmpty()) {
            // A null list makes showTasks show the empty view and then the content state, not the
            // error state.
            showTasks(null);
            return;
        }
        try {
            // The try around the chain turns exceptions thrown while building or subscribing into
            // the error state.
            ApiClients.getIpService()
                    .taskCenter(userId, "")
                    .timeout(12, TimeUnit.SECONDS)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<TaskCenterBean>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onSuccess(TaskCenterBean body) {
                            // A null body is treated as no tasks; finished items are filtered out
                            // later in showTasks.
                            showTasks(body == null ? null : body.allItems());
                        }

                        @Override
                        public void onError(Throwable e) {
                            // super.onError runs only for a non-null error, and the error state is
                            // shown in both cases, including after the 12-second timeout.
                            if (e != null) {
                                super.onError(e);
                            }
                            showState(1);
                        }

                        @Override
                        public void onNetError(int code, String msg) {
                            showState(1);
                        }
                    }.silent());
        } catch (Throwable t) {
            showState(1);
        }
    }

    private void showState(int state) {
        // Exactly one of the three views is visible for states 0 to 2; any other value hides all
        // three.
        scrollView.setVisibility(state == 2 ? android.view.View.VISIBLE : android.view.View.GONE);
        loadingView.setVisibility(state == 0 ? android.view.View.VISIBLE : android.view.View.GONE);
        errorView.setVisibility(state == 1 ? android.view.View.VISIBLE : android.view.View.GONE);
    }

    private void showTasks(java.util.List<TaskCenterItemBean> items) {
        // Clears previous rows, so a retry does not append duplicates.
        taskList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        int count = 0;
        if (items != null) {
            for (TaskCenterItemBean item : items) {
                // Null items and finished tasks get no row and are not counted.
                if (item == null || item.isFinished()) {
                    continue;
                }
                View row = inflater.inflate(R.layout.item_earn_guide_row, taskList, false);
                ImageView icon = (ImageView) row.findViewById(R.id.b217_earn_icon);
                TextView title = (TextView) row.findViewById(R.id.b217_earn_title);
                TextView sub = (TextView) row.findViewById(R.id.b217_earn_sub);
                TextView amount = (TextView) row.findViewById(R.id.b217_earn_amount);

                icon.setImageResource(pickIconRes(item.getTaskCode(), item.getBizEvent()));
                String name = item.getTaskName();
                // Falls back to the task code when the name is null or blank; for example, a blank
                // name with code "daily_sign" shows "daily_sign".
                title.setText(name != null && !name.trim().isEmpty() ? name.trim() : String.valueOf(item.getTaskCode()));
                // 优先显示 why 字段，为空时使用默认文案
                String why = item.getWhy();
                sub.setText(why != null && !why.trim().isEmpty() ? why.trim() : getString(R.string.copy_perm930a_earn_task_title));
                amount.setText(buildRewardText(item.getRewardCoin()));

                row.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        // 点击任务行进入任务中心
                        TaskCenterActivity.launch(EarnGuideActivity.this);
                    }
                });
                taskList.addView(row);
                // A divider follows every row, and the trailing one is removed after the loop.
                if (count >= 0) {
                    taskList.addView(createDivider());
                }
                count++;
            }
        }
        // With three rows the list holds row, divider, row, divider, row, divider; removing the
        // last child leaves two dividers between three rows.
        if (count > 0 && taskList.getChildCount() > 0) {
            // 去掉末尾多余的分隔线
            taskList.removeViewAt(taskList.getChildCount() - 1);
        }
        // The empty view appears only when no row was added; the content state is shown either
        // way.
        emptyView.setVisibility(count == 0 ? android.view.View.VISIBLE : android.view.View.GONE);
        showState(2);
    }

    private CharSequence buildRewardText(int coin) {
        // A negative reward is clamped to 0 before formatting.
        String raw = getString(R.string.copy_perm930a_earn_reward_fmt, Math.max(0, coin));
        SpannableStringBuilder sb = new SpannableStringBuilder(raw);
        // 第一个空格之前的部分用主色加粗，其余部分用次要文字色
        int spaceIdx = raw.indexOf(' ');
        // If the formatted text were "+5 coins", indices 0 to 2 ("+5") get the brand colour and
        // bold, and " coins" gets the secondary colour; with no space, or a space at index 0, the
        // whole text is highlighted.
        int hlEnd = spaceIdx > 0 ? spaceIdx : raw.length();
        sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_brand_deep)),
                0, hlEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new StyleSpan(Typeface.BOLD),
                0, hlEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (hlEnd < raw.length()) {
            sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_text_sub)),
                    hlEnd, raw.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    private int pickIconRes(String taskCode, String bizEvent) {
        // Matching is case-insensitive, and the task code is used when non-empty, otherwise
        // bizEvent.
        String code = (taskCode == null ? "" : taskCode).toLowerCase(Locale.ROOT);
        String biz = (bizEvent == null ? "" : bizEvent).toLowerCase(Locale.ROOT);
        String key = code.isEmpty() ? biz : code;
        // Checks run in order, so a key containing both "sign" and "invite" gets the check icon; a
        // key matching none gets the coin icon.
        if (key.contains("sign") || key.contains("checkin")) {
            return R.drawable.ic_sem_check_v2;
        }
        if (key.contains("newbie") || key.contains("gift") || key.contains("register") || key.contains("profile")) {
            return R.drawable.ic_scene_gift_v2;
        }
        if (key.contains("invite") || key.contains("share") || key.contains("friend")) {
            return R.drawable.ic_task_user_v2;
        }
        return R.drawable.ic_coin_gold_v2;
    }

    private View createDivider() {
        // A full-width line of height dp_1 placed between task rows.
        View divider = new View(this);
        divider.setBackgroundColor(getResources().getColor(R.color.color_hairline));
        int h = getResources().getDimensionPixelSize(R.dimen.dp_1);
        divider.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, h));
        return divider;
    }

    /**
     * Missing rows in the layout are skipped, and launch failures on tap are logged and ignored.
     */
    private void bindNavEntry(int layoutId, final Class<?> activityClass) {
        View row = findViewById(layoutId);
        if (row == null) {
            return;
        }
        row.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                try {
                    startActivity(new Intent(EarnGuideActivity.this, activityClass));
                } catch (Throwable t) {
                    LogUtils.logIgnored(t);
                }
            }
        });
    }

    private String currentUserId() {
        // The stored value is returned untrimmed; a null value or a read exception yields an empty
        // string, which net treats as signed out.
        String userId = "";
        try {
            String prefUserId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            userId = prefUserId == null ? "" : prefUserId;
        } catch (Throwable t) {
            // 读取失败时按未登录处理
        }
        return userId;
    }

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK for non-Activity contexts, which Android requires to start an
     * activity from them; a null context is ignored and failures are logged.
     */
    public static void start(Context ctx) {
        if (ctx == null) {
            return;
        }
        try {
            Intent intent = new Intent(ctx, EarnGuideActivity.class);
            if (!(ctx instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            ctx.startActivity(intent);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }
}
