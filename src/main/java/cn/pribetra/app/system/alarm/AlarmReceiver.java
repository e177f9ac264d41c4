/*
 * Handles broadcasts by the suffix of their action, so the receiver does not depend on the prefix.
 * Each branch first acts on the event, then arms the next occurrence, so one broadcast keeps the
 * chain going.
 */
package cn.pribetra.app.system.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.reminder.AlarmScheduler;
import app.reminder.BedtimeNotifier;
import app.reminder.BedtimeReporter;

/**
 * Receives the reminders AlarmManager fires: the study alarm (daily, with its "alarm_hhmm" time,
 * re-armed for the next day, or a snooze) starts the ringing service; the bedtime reminder and the
 * morning report show their notifications and arm the next one.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or action becomes an empty string, which matches no suffix, so the
        // broadcast is ignored.
        String action = intent == null || intent.getAction() == null ? "" : intent.getAction();
        if (action.endsWith(".ALARM_FIRE")) {
            AlarmScheduler.startAlarmService(context);
            String hhmm = intent.getStringExtra("alarm_hhmm");
            // Schedules the next daily alarm only when the broadcast carries a time and alarms are
            // still enabled. A broadcast without alarm_hhmm rings once and schedules nothing.
            if (hhmm != null && AlarmScheduler.isAlarmEnabled()) AlarmScheduler.scheduleDailyAlarm(context, hhmm);
        } else if (action.endsWith(".BEDTIME_REMIND")) {
            BedtimeNotifier.showBedtimeNotification(context);
            // Shows the notification before arming the next reminder.
            BedtimeNotifier.refreshBedtimeReminder(context);
        } else if (action.endsWith(".BEDTIME_REPORT")) {
            BedtimeReporter.showDailyReport(context);
            BedtimeReporter.scheduleReport(context);
        }
    }
}
