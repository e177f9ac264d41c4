/*
 * Settings screen for study alarms, backed entirely by AlarmScheduler. A toggle button flips the
 * enabled flag, an add button opens a 24-hour time picker, and each stored time is listed as a row
 * that removes itself when tapped. Every change goes to AlarmScheduler first; refresh then redraws
 * the toggle label and the list from what AlarmScheduler reports, so the screen mirrors the stored
 * state.
 */
package cn.pribetra.app.system.activity.learn;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.reminder.AlarmScheduler;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.base.ThemedActivity;

import java.util.Locale;

/**
 * Study alarm settings: turn the alarm on or off, add a daily time, tap a time to remove it.
 */
public class AlarmSettingActivity extends ThemedActivity {
    private TextView toggle;
    private LinearLayout timesBox;

    public static void start(Context context) {
        context.startActivity(new Intent(context, AlarmSettingActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout column = ScreenViews.page(this, R.string.alarm_setting_title);
        // Created with empty text; the refresh call at the end of onCreate sets its label.
        toggle = ScreenViews.button(column, "", v -> {
            AlarmScheduler.setAlarmEnabled(this, !AlarmScheduler.isAlarmEnabled());
            refresh();
        });
        ScreenViews.button(column, getString(R.string.alarm_setting_add), v ->
                new TimePickerDialog(this, (picker, hour, minute) -> {
                    AlarmScheduler.addAlarmTime(this, formatTime(hour, minute));
                    refresh();
                }, 7, 0, true).show());
        timesBox = new LinearLayout(this);
        timesBox.setOrientation(LinearLayout.VERTICAL);
        column.addView(timesBox);
        refresh();
    }

    /**
     * Pads both parts to two digits, so hour 7 and minute 5 give 07:05. Locale.US keeps ASCII
     * digits whatever the device language.
     */
    static String formatTime(int hour, int minute) {
        return String.format(Locale.US, "%02d:%02d", hour, minute);
    }

    private void refresh() {
        toggle.setText(AlarmScheduler.isAlarmEnabled() ? R.string.alarm_setting_on : R.string.alarm_setting_off);
        // The rows are rebuilt from scratch each time, so removed times disappear and added ones
        // appear without duplicates.
        timesBox.removeAllViews();
        for (String time : AlarmScheduler.loadAlarmTimes()) {
            // Each row captures its own time string, so a tap removes exactly that entry.
            ScreenViews.text(timesBox, getString(R.string.alarm_setting_time, time)).setOnClickListener(v -> {
                AlarmScheduler.removeAlarmTime(this, time);
                refresh();
            });
        }
    }
}
