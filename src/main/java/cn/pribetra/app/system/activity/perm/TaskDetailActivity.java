/*
 * Shows one task's name, description, reward and progress, using only the values that start copied
 * into intent extras, so the page works from that snapshot.
 */
package cn.pribetra.app.system.activity.perm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.perm.TaskCenterItemBean;
import cn.pribetra.app.system.activity.base.ThemedAppCompatActivity;

/**
 * 任务详情：任务名、说明、奖励金币与当前进度（任务中心点任务行打开）。
 */
public class TaskDetailActivity extends ThemedAppCompatActivity {

    /**
     * No FLAG_ACTIVITY_NEW_TASK is added, so context should be an activity; item must be non-null.
     */
    public static void start(Context context, TaskCenterItemBean item) {
        Intent intent = new Intent(context, TaskDetailActivity.class);
        // The task name also serves as the page title.
        intent.putExtra("task_name", item.getTaskName());
        intent.putExtra("task_desc", item.getDescription());
        intent.putExtra("task_reward", item.getRewardCoin());
        intent.putExtra("task_cur", item.getCurValue());
        intent.putExtra("task_target", item.getTargetValue());
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_detail);
        Intent intent = getIntent();
        findViewById(R.id.img_back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.tv_title)).setText(intent.getStringExtra("task_name"));
        ((TextView) findViewById(R.id.tv_task_desc)).setText(intent.getStringExtra("task_desc"));
        ((TextView) findViewById(R.id.tv_task_reward)).setText(getString(R.string.task_detail_reward_fmt, intent.getIntExtra("task_reward", 0)));
        // A target of 0, or a missing target, blanks the progress line; otherwise the current
        // value and the target both go into the format, for example 3 and 10.
        int target = intent.getIntExtra("task_target", 0);
        ((TextView) findViewById(R.id.tv_task_progress)).setText(target > 0
                ? getString(R.string.task_detail_progress_fmt, intent.getIntExtra("task_cur", 0), target) : "");
    }
}
