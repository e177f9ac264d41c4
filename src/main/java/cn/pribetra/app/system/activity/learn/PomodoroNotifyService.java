/*
 * Runs as a foreground service. Callers use startNotifyService when focus begins and
 * stopNotifyService when it ends. Each start command rebuilds the notification from
 * PomodoroTimer's remaining time at that moment, so the text is a snapshot that changes only when
 * the service is started again.
 */
package cn.pribetra.app.system.activity.learn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import app.study.PomodoroTimer;

import cn.pribetra.app.R;

/**
 * Keeps an ongoing notification with the focus time left while a focus phase runs; tapping it
 * opens the timer.
 */
public class PomodoroNotifyService extends Service {
    static final String CHANNEL_ID = "pomodoro_focus";
    static final int NOTIFY_ID = 20260501;

    public static void startNotifyService(Context ctx) {
        Intent intent = new Intent(ctx, PomodoroNotifyService.class);
        // From API 26 a service started this way must call startForeground soon after starting,
        // and onStartCommand always does so.
        if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(intent);
        else ctx.startService(intent);
    }

    public static void stopNotifyService(Context ctx) {
        ctx.stopService(new Intent(ctx, PomodoroNotifyService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26 && nm != null) {
            // Creating a channel whose id already exists does no harm, so this runs on every start
            // command; low importance keeps the notification silent.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.pomodoro_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // FLAG_IMMUTABLE is required for PendingIntents from API 31. FLAG_UPDATE_CURRENT lets a
        // rebuilt intent replace the earlier one that has the same request code.
        PendingIntent open = PendingIntent.getActivity(this, NOTIFY_ID,
                new Intent(this, PomodoroActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        Notification n = b.setSmallIcon(R.drawable.rs_ic_clock)
                .setContentTitle(getString(R.string.pomodoro_title))
                .setContentText(getString(R.string.pomodoro_guard_left,
                        PomodoroActivity.formatMillis(PomodoroTimer.getRemainingMillis())))
                .setContentIntent(open)
                .setOngoing(true)
                .build();
        startForeground(NOTIFY_ID, n);
        // If the system kills the service it is not recreated; only a new start call brings the
        // notification back.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
