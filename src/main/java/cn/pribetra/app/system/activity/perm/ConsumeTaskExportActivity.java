/*
 * Shows today's earned coins against a daily cap and a list of task rows, with finished tasks
 * first, fetched from the taskCenter endpoint. initUiAndListener binds the views and calls
 * loadTasks, which also serves as the retry handler. loadTasks sends the request with a 12-second
 * timeout and passes the result to renderTasks; on failure it puts a message in errorText and
 * switches to the error state. renderTasks orders the tasks, builds each row with createRowView,
 * separates the rows with createDivider and shows the content state. Tapping a row opens
 * TaskCenterActivity.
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
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.perm.TaskCenterBean;
import cn.pribetra.app.entity.perm.TaskCenterItemBean;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.ErrorLogger;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 消费任务导出：展示当日已获得 / 上限与各任务进度（全屏）。
 *
 * <p>每项用 {@code item_consume_task_row} 渲染（未完成：进度/目标文案 + 奖励；已完成：奖励 chip），
 * 已完成项置顶，整项点击跳 {@link TaskCenterActivity}。
 */
public class ConsumeTaskExportActivity extends BaseActivity {

    private ScrollView scrollContent;
    private View loadingView;
    private View errorView;
    private TextView capText;
    private TextView errorText;
    private TextView emptyText;
    private LinearLayout rowsContainer;

    /**
     * Ignores a null context and logs any launch failure; a non-Activity context needs
     * FLAG_ACTIVITY_NEW_TASK.
     */
    public static void start(Context context) {
        if (context == null) {
            return;
        }
        try {
            Intent intent = new Intent(context, ConsumeTaskExportActivity.class);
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
        return getString(R.string.copy_parity217_cte_title);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_consume_task_export;
    }

    @Override
    protected void initUiAndListener() {
        scrollContent = findViewById(R.id.sv_cte_content);
        loadingView = findViewById(R.id.ll_cte_loading);
        errorView = findViewById(R.id.ll_cte_error);
        capText = findViewById(R.id.tv_cte_cap);
        errorText = findViewById(R.id.tv_cte_error);
        emptyText = findViewById(R.id.tv_cte_empty);
        rowsContainer = findViewById(R.id.ll_cte_rows);

        View back = findViewById(R.id.iv_cte_back);
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        View retry = findViewById(R.id.tv_cte_retry);
        if (retry != null) {
            retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadTasks();
                }
            });
        }
        loadTasks();
    }

    @Override
    protected void net() {
        // 数据加载放在 loadTasks 中，由 initUiAndListener 与重试按钮调用。
    }

    /** 从接口拉取任务并渲染。 */
    private void loadTasks() {
        // Without a user ID no request is sent: renderTasks(null) shows the content state with the
        // unknown-cap text and the empty message, not a login prompt.
        String userId = currentUserId();
        if (userId.isEmpty()) {
            renderTasks(null);
            return;
        }
        showState(1);
        try {
            // The timeout makes a stalled request end in an error after 12 seconds instead of
            // leaving the loading panel up.
            ApiClients.getIpService().taskCenter(userId, "")
                    .timeout(12, TimeUnit.SECONDS)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<TaskCenterBean>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            // 不登记订阅。
                        }

                        @Override
                        public void onSuccess(TaskCenterBean data) {
                            renderTasks(data);
                        }

                        @Override
                        public void onNetError(int code, String msg) {
                            // Server-side failures show the text that DataObserver.netErrorTip
                            // builds from msg.
                            errorText.setText(DataObserver.netErrorTip(msg));
                            showState(2);
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A non-null error first goes through DataObserver's own onError, and
                            // then the generic task-error text is shown.
                            if (e != null) {
                                super.onError(e);
                            }
                            errorText.setText(getString(R.string.copy_perm930_task_error));
                            showState(2);
                        }
                    });
        } catch (Throwable throwable) {
            errorText.setText(getString(R.string.copy_perm930_task_error));
            showState(2);
        }
    }

    /** 将数据映射到视图：上限行 + 已完成置顶的任务行。 */
    private void renderTasks(TaskCenterBean data) {
        // Missing data counts as 0 earned. The cap line shows earned and cap only for a positive
        // cap, for example 30 and 50, and the unknown-cap text otherwise.
        int earned = data == null ? 0 : data.getDailyEarned();
        Integer cap = data == null ? null : data.getDailyCap();
        if (cap != null && cap > 0) {
            capText.setText(getString(R.string.copy_parity217_task_cap_fmt, earned, cap));
        } else {
            capText.setText(R.string.copy_parity217_task_cap_unknown);
        }

        // Old rows are cleared first so a retry never stacks rows from an earlier load.
        rowsContainer.removeAllViews();
        List<TaskCenterItemBean> tasks = data == null ? null : data.allItems();
        // 已完成置顶、未完成在后，组内保持接口顺序。
        List<TaskCenterItemBean> ordered = new ArrayList<>();
        // Two passes keep the API order within each group: [A open, B done, C open, D done]
        // becomes B, D, A, C. Null tasks are dropped.
        if (tasks != null) {
            for (TaskCenterItemBean task : tasks) {
                if (task != null && task.isFinished()) {
                    ordered.add(task);
                }
            }
            for (TaskCenterItemBean task : tasks) {
                if (task != null && !task.isFinished()) {
                    ordered.add(task);
                }
            }
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < ordered.size(); i++) {
            rowsContainer.addView(createRowView(inflater, ordered.get(i)));
            // A divider goes only between rows, so n rows get n-1 dividers and the last row has
            // none.
            if (i < ordered.size() - 1) {
                rowsContainer.addView(createDivider());
            }
        }
        // The empty message sits inside the content area, so it appears under state 0 rather than
        // as a separate state.
        emptyText.setVisibility(ordered.isEmpty() ? View.VISIBLE : View.GONE);
        showState(0);
    }

    /** 渲染单项任务行：未完成显进度/目标 + 奖励；已完成显奖励 chip。 */
    private View createRowView(LayoutInflater inflater, TaskCenterItemBean task) {
        View row = inflater.inflate(R.layout.item_consume_task_row, rowsContainer, false);
        ImageView iconImg = row.findViewById(R.id.b217_cte_icon);
        TextView titleText = row.findViewById(R.id.b217_cte_title);
        TextView subText = row.findViewById(R.id.b217_cte_sub);
        TextView amountText = row.findViewById(R.id.b217_cte_amount);
        TextView chipText = row.findViewById(R.id.b217_cte_chip);

        // Finished rows show a check icon and unfinished rows a clock icon.
        boolean finished = task.isFinished();
        iconImg.setImageResource(finished ? R.drawable.ic_sem_check_v2 : R.drawable.rs_ic_clock);

        String title = task.getTaskName();
        // A null or blank name falls back to the task code as text.
        titleText.setText(title == null || title.trim().isEmpty() ? String.valueOf(task.getTaskCode()) : title.trim());

        // A positive targetValue selects curValue against targetValue; otherwise todayCount
        // against dailyLimit is used. For example, targetValue 0, dailyLimit 3 and todayCount 1
        // shows 1 of 3.
        int target = task.getTargetValue() > 0 ? task.getTargetValue() : task.getDailyLimit();
        int progress = task.getTargetValue() > 0 ? task.getCurValue() : task.getTodayCount();
        // Finished tasks, and tasks with no positive target, show their group name instead of
        // progress.
        if (finished || target <= 0) {
            subText.setText(getGroupName(task.groupCode()));
        } else {
            subText.setText(getString(R.string.copy_parity217_task_in_progress_fmt, progress, target));
        }

        if (finished) {
            amountText.setVisibility(View.GONE);
            chipText.setVisibility(View.VISIBLE);
            // Reward coins are floored at 0 in both the chip and the amount text.
            chipText.setText(getString(R.string.copy_parity217_task_done_fmt, Math.max(0, task.getRewardCoin())));
        } else {
            chipText.setVisibility(View.GONE);
            amountText.setVisibility(View.VISIBLE);
            amountText.setText(buildRewardText(Math.max(0, task.getRewardCoin())));
        }

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskCenterActivity.launch(ConsumeTaskExportActivity.this);
            }
        });
        return row;
    }

    /** 创建列表项之间的分隔线。 */
    private View createDivider() {
        View divider = new View(this);
        // The divider spans the full width, is as tall as the pixel size of the dp_1 dimension,
        // and uses the hairline color.
        divider.setBackgroundColor(getResources().getColor(R.color.color_hairline));
        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.dp_1));
        divider.setLayoutParams(params);
        return divider;
    }

    /** 分组编码 → 分组名（未知回「其他」）。 */
    private String getGroupName(String groupCode) {
        int nameRes;
        // Putting the constant first in equals means a null code falls through to the "other" name
        // instead of throwing.
        if ("newbie".equals(groupCode)) {
            nameRes = R.string.copy_perm930_group_newbie;
        } else if ("daily".equals(groupCode)) {
            nameRes = R.string.copy_perm930_group_daily;
        } else if ("behavior".equals(groupCode)) {
            nameRes = R.string.copy_perm930_group_behavior;
        } else if ("growth".equals(groupCode)) {
            nameRes = R.string.copy_perm930_group_growth;
        } else if ("campaign".equals(groupCode)) {
            nameRes = R.string.copy_perm930_group_campaign;
        } else {
            nameRes = R.string.copy_perm930_group_other;
        }
        return getString(nameRes);
    }

    /** 构造奖励文案：首个空格前用品牌深色加粗，其后用次要色。 */
    private CharSequence buildRewardText(int coin) {
        String full = getString(R.string.copy_parity217_task_reward_fmt, coin);
        SpannableStringBuilder builder = new SpannableStringBuilder(full);
        // Splits at the first space: if it sits at index 3, characters 0–2 get the brand color and
        // bold, and index 3 to the end gets the secondary color.
        int startSuffix = full.indexOf(' ');
        // With no space (-1) or a leading space (0), the whole string becomes the bold,
        // brand-colored part and the secondary span is skipped.
        if (startSuffix <= 0) {
            startSuffix = full.length();
        }
        builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_brand_deep)),
                0, startSuffix, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new StyleSpan(Typeface.BOLD), 0, startSuffix, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (startSuffix < full.length()) {
            builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_text_sub)),
                    startSuffix, full.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /**
     * 切换页面状态：0=内容，1=加载中，2=错误。
     */
    private void showState(int state) {
        scrollContent.setVisibility(state == 0 ? View.VISIBLE : View.GONE);
        loadingView.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
        errorView.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
    }

    /**
     * Any exception or null value yields "", which loadTasks treats as signed out.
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
