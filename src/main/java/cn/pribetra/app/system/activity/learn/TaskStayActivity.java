/*
 * Shows a task name chosen from the kind extra, and a stay counter that refreshes every second
 * while the screen is in front. The counter measures time since onCreate, so it includes time
 * spent paused. onResume starts the ticking and onPause stops it.
 */
package cn.pribetra.app.system.activity.learn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.base.ThemedActivity;

/**
 * Landing page of a task-center task the user completes by staying: it names the task (2 daily
 * practice, 3 listening, 4 recite streak, 5 study time, 6 weekly paper) and counts the time spent
 * here.
 */
public class TaskStayActivity extends ThemedActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView stayText;
    private long enteredAt;
    /**
     * Each run reposts this runnable one second later, forming a chain that only removeCallbacks
     * in onPause breaks.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            stayText.setText(getString(R.string.task_stay_time,
                    PomodoroActivity.formatMillis(System.currentTimeMillis() - enteredAt)));
            handler.postDelayed(this, 1000L);
        }
    };

    public static void start(Activity activity, int kind) {
        activity.startActivity(new Intent(activity, TaskStayActivity.class).putExtra("kind", kind));
    }

    /** The task name shown for a kind; an unknown kind gets the generic one. */
    static int taskName(int kind) {
        switch (kind) {
            case 2: return R.string.task_stay_practice;
            case 3: return R.string.task_stay_listen;
            case 4: return R.string.task_stay_recite;
            case 5: return R.string.task_stay_study;
            case 6: return R.string.task_stay_weekly;
            default: return R.string.task_stay_title;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout column = ScreenViews.page(this, R.string.task_stay_title);
        // A missing kind extra reads as 0 and shows the generic title.
        ScreenViews.text(column, getString(taskName(getIntent().getIntExtra("kind", 0))));
        stayText = ScreenViews.text(column, "");
        enteredAt = System.currentTimeMillis();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first tick runs at once, so the counter is filled as soon as the screen appears.
        handler.post(tick);
    }

    @Override
    protected void onPause() {
        // Removing the callback before pausing keeps a later onResume from starting a second chain
        // alongside the first.
        handler.removeCallbacks(tick);
        super.onPause();
    }
}
