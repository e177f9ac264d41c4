/*
 * Displays the state held by PomodoroTimer, reached only through its static calls, and drives its
 * phase changes. A one-second tick on the main looper, which runs only between onResume and
 * onPause, redraws the phase, the time left and today's finished count. The buttons change the
 * timer and redraw at once instead of waiting for the next tick. The screen keeps no timer state
 * of its own.
 */
package cn.pribetra.app.system.activity.learn;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.study.PomodoroTimer;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.base.ThemedActivity;

import java.util.Locale;

/**
 * Pomodoro focus timer: shows the phase and the time left, with start, pause and reset. When a
 * running phase reaches zero, a finished focus phase is counted and the timer moves to the next
 * phase.
 */
public class PomodoroActivity extends ThemedActivity {
    /** PomodoroTimer's phase number of a focus (work) phase. */
    static final int FOCUS_PHASE = 0;
    private TextView phaseText;
    private TextView timeText;
    private TextView doneText;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every second. onPause removes it, so no ticks run while the screen is hidden.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            refresh();
            handler.postDelayed(this, 1000L);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout column = ScreenViews.page(this, R.string.pomodoro_title);
        phaseText = ScreenViews.text(column, "");
        timeText = ScreenViews.text(column, "");
        doneText = ScreenViews.text(column, "");
        ScreenViews.button(column, getString(R.string.pomodoro_start), v -> { PomodoroTimer.start(this); refresh(); });
        ScreenViews.button(column, getString(R.string.pomodoro_pause), v -> { PomodoroTimer.pauseSession(this); refresh(); });
        ScreenViews.button(column, getString(R.string.pomodoro_reset), v -> { PomodoroTimer.reset(this); refresh(); });
        // Loads the stored timer state before the first tick reads it in onResume.
        PomodoroTimer.loadState();
        PomodoroTimer.clearExitFrozen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to this screen clears the guard flag; PomodoroGuardActivity also clears it on
        // both of its buttons.
        PomodoroTimer.setGuardLaunched(false);
        handler.post(tick);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(tick);
        super.onPause();
    }

    static String formatMillis(long millis) {
        // Negative values show as 00:00. For example, 125000 ms is 125 s, shown as 02:05.
        long seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private void refresh() {
        long left = PomodoroTimer.getRemainingMillis();
        // The phase only changes here, inside a refresh. A phase that ends while the screen is
        // hidden is counted and switched on the next refresh.
        if (PomodoroTimer.isRunning() && left <= 0) {
            // Only a focus phase that runs out adds to the done count; the end of any other phase
            // does not.
            if (PomodoroTimer.getPhase() == FOCUS_PHASE) PomodoroTimer.recordDone(this);
            PomodoroTimer.switchPhase(this);
            // Read again so the display shows the new phase's time instead of the old phase's
            // zero.
            left = PomodoroTimer.getRemainingMillis();
        }
        phaseText.setText(PomodoroTimer.getPhaseLabel());
        timeText.setText(formatMillis(left));
        doneText.setText(getString(R.string.pomodoro_done_today, PomodoroTimer.getDoneToday()));
    }
}
