/*
 * Runs one alarm ring as a foreground service. onStartCommand sets the static active flag, posts
 * the ongoing notification whose tap and full-screen intent both open AlarmUnlockActivity, starts
 * the looping sound, and launches the unlock screen directly. stopAlarm clears the flag and stops
 * the service. onDestroy clears it again and releases the player, so the flag reads false however
 * the service ends. START_NOT_STICKY keeps the system from restarting the service after killing
 * it, so a killed ring stays silent.
 */
package cn.pribetra.app.system.alarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.learn.AlarmUnlockActivity;

/**
 * Rings the study alarm: plays the phone's alarm sound in a loop under an ongoing notification and
 * opens the unlock quiz; it rings until the quiz (or snooze) stops it.
 */
public class AlarmFireService extends Service {
    static final String CHANNEL_ID = "study_alarm";
    static final int NOTIFY_ID = 20260926;

    /**
     * Static so other components can ask whether an alarm is ringing without binding. Volatile so
     * a write on one thread is seen by reads on others.
     */
    private static volatile boolean active;
    private MediaPlayer player;

    public static boolean isAlarmActive() {
        return active;
    }

    public static void stopAlarm(Context context) {
        active = false;
        context.stopService(new Intent(context, AlarmFireService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        active = true;
        Intent unlock = new Intent(this, AlarmUnlockActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The fixed request code plus FLAG_UPDATE_CURRENT make repeated rings reuse one
        // PendingIntent. FLAG_IMMUTABLE is required for PendingIntents from Android 12 on.
        PendingIntent open = PendingIntent.getActivity(this, NOTIFY_ID, unlock,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Creating an existing channel again has no effect, so
        // every start can do it.
        if (Build.VERSION.SDK_INT >= 26 && nm != null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.alarm_setting_title), NotificationManager.IMPORTANCE_HIGH));
        }
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        // Promotes the service to the foreground with the ongoing notification, so the ring keeps
        // running while the app is in the background.
        startForeground(NOTIFY_ID, b.setSmallIcon(R.drawable.rs_ic_clock)
                .setContentTitle(getString(R.string.alarm_setting_title))
                .setContentIntent(open)
                .setFullScreenIntent(open, true)
                .setOngoing(true)
                .build());
        startRinging();
        startActivity(unlock);
        return START_NOT_STICKY;
    }

    private void startRinging() {
        // A second start while ringing keeps the current player rather than stacking another
        // sound.
        if (player != null) return;
        try {
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            // With no default alarm sound, the service runs silently.
            if (sound == null) return;
            player = new MediaPlayer();
            // USAGE_ALARM plays on the alarm stream, so the volume follows the alarm volume, not
            // the media volume.
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
            player.setDataSource(this, sound);
            player.setLooping(true);
            player.prepare();
            player.start();
        } catch (Exception e) {
            // No alarm sound on this phone: the notification and the quiz still show.
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        // Cleared here too, for stops that do not go through stopAlarm, such as the system
        // stopping the service.
        active = false;
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
