/*
 * Warns the user who left during a focus session and shows the time left as mm:ss using
 * PomodoroActivity.formatMillis. Both buttons clear the guard flag before closing. Going back
 * opens the timer screen and keeps the session; quitting resets the session first.
 */
package cn.pribetra.app.system.activity.learn;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import app.study.PomodoroTimer;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.base.ThemedActivity;

/**
 * Shown when the user leaves the app during a focus session: back to the timer keeps the session,
 * giving up ends it.
 */
public class PomodoroGuardActivity extends ThemedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout column = ScreenViews.page(this, R.string.pomodoro_guard_title);
        // The time left is read once when the screen opens and is not updated while it stays open.
        ScreenViews.text(column, getString(R.string.pomodoro_guard_left,
                PomodoroActivity.formatMillis(PomodoroTimer.getRemainingMillis())));
        ScreenViews.button(column, getString(R.string.pomodoro_guard_back), v -> {
            PomodoroTimer.setGuardLaunched(false);
            startActivity(new Intent(this, PomodoroActivity.class));
            finish();
        });
        ScreenViews.button(column, getString(R.string.pomodoro_guard_quit), v -> {
            PomodoroTimer.resetSession(this);
            PomodoroTimer.setGuardLaunched(false);
            finish();
        });
    }
}
