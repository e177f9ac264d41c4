/*
 * Runs an Android foreground service that shows the app's playback state in a media-style
 * notification and a MediaSession, and sends notification taps, lock-screen and headset controls
 * back to a registered Host or ExtendedHost. Pages call startPlayback or startPlaybackWithSubtext,
 * which pack the state into intent extras. onStartCommand either handles an action intent from a
 * notification button or stores those extras. It then requests audio focus, refreshes the
 * notification, restarts a two-second ticker and updates the session. The static host references
 * and the running flag link the static API to the single service instance, and onDestroy releases
 * the session, the focus and the notification.
 */
package cn.pribetra.app.view.explain;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;

import cn.pribetra.app.R;
import cn.pribetra.app.uilts.ForegroundServiceCompat;
import cn.pribetra.app.uilts.LogUtils;

/**
 * 前台服务：MediaStyle 控制栏、AudioFocus、锁屏/蓝牙媒体控制（MediaSession）。
 */
public class ExplainPlaybackService extends Service {
    /**
     * These action strings mark intents sent by the notification's own PendingIntents;
     * onStartCommand checks them before it treats an intent as a state update.
     */
    private static final String ACTION_TOGGLE = "cn.pribetra.app.explain.TOGGLE";
    private static final String ACTION_STOP = "cn.pribetra.app.explain.STOP";
    private static final int REQUEST_CODE_OPEN_APP = 3;
    private static final int REQUEST_CODE_STOP = 2;
    private static final int REQUEST_CODE_TOGGLE = 1;
    private static final String CHANNEL_ID = "yhzj_explain_playback";
    private static final int NOTIFICATION_ID = 31265;
    /**
     * This value is both the ticker interval and the fixed amount added to positionMs on each tick
     * while playing, whatever the speed.
     */
    private static final long PROGRESS_POLL_MS = 2000L;
    /**
     * The host is static so that both the static focus listener and the session callbacks can
     * reach the page without holding the service instance.
     */
    @android.annotation.SuppressLint("StaticFieldLeak")
    private static volatile Host hostRef = null;
    /**
     * onCreate and startPlaybackWithSubtext set this flag and onDestroy clears it; it decides
     * between startForegroundService and startService, and it stops the ticker from rescheduling
     * itself.
     */
    private static volatile boolean running = false;
    // 为 false 时不申请音频焦点
    private static boolean audioFocusEnabled = true;

    /**
     * The session exists only between onCreate and onDestroy, so updateMediaSession and
     * buildNotification both check it for null.
     */
    private MediaSession mediaSession;

    private AudioManager audioManager;
    private AudioFocusRequest focusRequest;
    private boolean hasAudioFocus;

    /**
     * Only permanent or transient loss pauses the host. Ducking and regained focus are ignored, so
     * playback never resumes by itself.
     */
    private static void onAudioFocusChange(int focusChange) {
        Host host = hostRef;
        if (host == null) return;
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            host.onTransportPause();
        }
    }

    private void requestAudioFocus() {
        // hasAudioFocus stops start commands from requesting again until focus is lost for good.
        // Focus is given back only by abandonAudioFocus, which onDestroy calls.
        if (audioManager == null || hasAudioFocus) return;
        if (!audioFocusEnabled) return;
        try {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attrs)
                    .setOnAudioFocusChangeListener(fc -> {
                        // Only permanent loss clears the flag. After a transient loss, later start
                        // commands do not request focus again.
                        if (fc == AudioManager.AUDIOFOCUS_LOSS) hasAudioFocus = false;
                        onAudioFocusChange(fc);
                    })
                    .build();
            // Any result other than GRANTED leaves the flag false, so the next onStartCommand
            // tries again.
            hasAudioFocus = audioManager.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    private void abandonAudioFocus() {
        // focusRequest is null if focus was never requested, for example while requests are
        // disabled; in that case there is nothing to give back.
        if (audioManager == null || focusRequest == null) return;
        try {
            audioManager.abandonAudioFocusRequest(focusRequest);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
        // Clearing both fields means the next requestAudioFocus builds a fresh request.
        focusRequest = null;
        hasAudioFocus = false;
    }

    private void updateMediaSession() {
        if (mediaSession == null) return;
        try {
            MediaMetadata md = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, "示例课堂 · 名师讲课")
                    .putLong(MediaMetadata.METADATA_KEY_DURATION, Math.max(0, durationMs))
                    .build();
            mediaSession.setMetadata(md);

            // Only PLAYING or PAUSED is ever published, even after a stop control.
            int state = playing
                    ? PlaybackState.STATE_PLAYING
                    : PlaybackState.STATE_PAUSED;
            // A paused state reports speed 0 so that controllers do not move the position forward.
            // While playing, the speed has a floor of 0.1, so a speed of 0 sent with playing=true
            // is published as 0.1.
            float spd = playing ? Math.max(0.1f, speed) : 0f;
            // Previous and next are not advertised to the session; they are reachable only through
            // the notification buttons.
            PlaybackState builder = new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_STOP
                            | PlaybackState.ACTION_PLAY
                            | PlaybackState.ACTION_PAUSE
                            | PlaybackState.ACTION_PLAY_PAUSE
                            | PlaybackState.ACTION_SEEK_TO)
                    .setState(state, Math.max(0, positionMs), spd)
                    .build();
            mediaSession.setPlaybackState(builder);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    /**
     * The new setting applies from the next requestAudioFocus call; turning it off does not give
     * back focus that is already held.
     */
    public static void setAudioFocusEnabled(boolean enabled) {
        audioFocusEnabled = enabled;
    }

    /** 注册上一讲 / 下一讲 / 倍速的回调。 */
    public static void setExtendedHost(@Nullable ExtendedHost host) {
        extendedHostRef = host;
    }

    private static volatile ExtendedHost extendedHostRef = null;

    /**
     * Setting a host replaces any earlier one; only one page receives transport callbacks.
     */
    public static void setHost(@Nullable Host host) {
        hostRef = host;
    }

    public static void unregisterHost(@Nullable Host host) {
        // The reference is cleared only if it is the same instance, so a page that registered
        // later is not removed when an older page tears down.
        if (hostRef == host) hostRef = null;
    }

    /** 页面正在关闭或已销毁时返回 true。 */
    private static boolean isActivityGone(Context ctx) {
        try {
            // A non-Activity context, such as the application, always counts as alive, and so does
            // a context whose check throws.
            if (ctx instanceof Activity) {
                Activity a = (Activity) ctx;
                return a.isFinishing() || a.isDestroyed();
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    public static void unregisterExtendedHost(@Nullable ExtendedHost host) {
        // Uses the same identity check as unregisterHost.
        if (extendedHostRef == host) extendedHostRef = null;
    }

    /**
     * These fields hold the last reported state. They persist between commands because missing
     * extras fall back to the current values.
     */
    private String title = "";
    private long durationMs;
    private long positionMs;
    private boolean playing;
    private float speed = 1f;
    private String subtext = "";
    private boolean notificationShown;
    /**
     * The handler uses the main looper, so the ticker runs on the main thread, as the session
     * callbacks do.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // 播放中每 2 秒推进进度并刷新通知
    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // After onDestroy the flag is false, so a tick that is already running returns without
            // posting itself again.
            if (!running) return;
            // Between state updates the position is estimated locally; the next start command
            // replaces it with the caller's value.
            if (playing) positionMs += PROGRESS_POLL_MS;
            try {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (nm != null) nm.notify(NOTIFICATION_ID, buildNotification());
            } catch (Throwable t) {
                LogUtils.logIgnored(t);
            }
            handler.postDelayed(this, PROGRESS_POLL_MS);
        }
    };

    /**
     * Playback controls from the session and the notification arrive here. Stop from either source
     * is delivered as a pause.
     */
    public interface Host {
        void onTransportPlay();

        void onTransportPause();

        void onTransportSeekTo(long posMs);
    }

    /** 通知栏上一讲 / 下一讲 / 倍速的回调。 */
    public interface ExtendedHost {
        void onTransportPrev();

        void onTransportNext();

        void onTransportSpeed();
    }

    private void createNotificationChannel() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Creating the channel is skipped once it exists, so calling this on every onCreate is
        // harmless.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
        // Low importance with no sound or badge keeps the regular refreshes silent.
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "听课播放", NotificationManager.IMPORTANCE_LOW);
        ch.setShowBadge(false);
        ch.setSound(null, null);
        nm.createNotificationChannel(ch);
    }

    private Notification buildNotification() {
        Intent toggle = new Intent(this, ExplainPlaybackService.class).setAction(ACTION_TOGGLE);
        PendingIntent toggleIntent = PendingIntent.getService(this, REQUEST_CODE_TOGGLE, toggle, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent stop = new Intent(this, ExplainPlaybackService.class).setAction(ACTION_STOP);
        PendingIntent stopIntent = PendingIntent.getService(this, REQUEST_CODE_STOP, stop, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // These intents stay null unless an ExtendedHost is registered; that null check later
        // decides whether the three extra buttons are added.
        PendingIntent prevIntent = null;
        PendingIntent nextIntent = null;
        PendingIntent speedIntent = null;
        if (extendedHostRef != null) {
            final int REQ_PREV = 4;
            final int REQ_NEXT = 5;
            final int REQ_SPEED = 6;
            Intent prev = new Intent(this, ExplainPlaybackService.class).setAction("cn.pribetra.app.explain.PREV");
            prevIntent = PendingIntent.getService(this, REQ_PREV, prev, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Intent next = new Intent(this, ExplainPlaybackService.class).setAction("cn.pribetra.app.explain.NEXT");
            nextIntent = PendingIntent.getService(this, REQ_NEXT, next, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Intent spd = new Intent(this, ExplainPlaybackService.class).setAction("cn.pribetra.app.explain.SPEED");
            speedIntent = PendingIntent.getService(this, REQ_SPEED, spd, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        PendingIntent openPi = null;
        try {
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // If the launch intent cannot be resolved, openPi stays null and the notification gets
            // no tap action.
            openPi = PendingIntent.getActivity(this, REQUEST_CODE_OPEN_APP, launch, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }

        Notification.Builder b = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play_pink_v2)
                .setContentTitle(title == null || title.isEmpty() ? "名师讲课" : title)
                .setContentText(!playing ? "已暂停" : (subtext == null || subtext.isEmpty() ? "正在讲解 · 锁屏也能听" : subtext))
                .setOngoing(playing)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .addAction(new Notification.Action.Builder(null, playing ? "暂停" : "继续", toggleIntent).build())
                .addAction(new Notification.Action.Builder(null, "结束", stopIntent).build());

        if (prevIntent != null) {
            b.addAction(new Notification.Action.Builder(null, "上一讲", prevIntent).build());
            b.addAction(new Notification.Action.Builder(null, "下一讲", nextIntent).build());
            b.addAction(new Notification.Action.Builder(null, "倍速", speedIntent).build());
        }
        if (openPi != null) {
            b.setContentIntent(openPi);
        }

        Notification.MediaStyle style = new Notification.MediaStyle()
                .setShowActionsInCompactView(0);
        if (mediaSession != null) {
            // Linking the session token lets the system show the session's controls with this
            // notification.
            style.setMediaSession(mediaSession.getSessionToken());
        }
        b.setStyle(style);
        return b.build();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        createNotificationChannel();
        // startForegroundService requires a prompt startForeground call, so the first notification
        // is posted before the session exists and carries no session token; the next refresh adds
        // it.
        ForegroundServiceCompat.startForegroundWithType2(
                this,
                NOTIFICATION_ID,
                buildNotification()
        );
        notificationShown = true;

        mediaSession = new MediaSession(this, "yhzj-explain");
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                Host h = hostRef;
                if (h != null) h.onTransportPlay();
            }

            @Override
            public void onPause() {
                Host h = hostRef;
                if (h != null) h.onTransportPause();
            }

            @Override
            public void onSeekTo(long pos) {
                Host h = hostRef;
                if (h != null) h.onTransportSeekTo(pos);
            }

            // A stop from the session only pauses the host; the service keeps running.
            @Override
            public void onStop() {
                Host h = hostRef;
                if (h != null) h.onTransportPause();
            }
        });
        mediaSession.setActive(true);

        try {
            Intent activity = getPackageManager().getLaunchIntentForPackage(getPackageName());
            PendingIntent pi = PendingIntent.getActivity(this, 4, activity,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // Tapping the session in system media UI opens the app's launch activity.
            mediaSession.setSessionActivity(pi);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
        android.util.Log.i("ExplainPlayback", "前台播放服务已起（通知栏 / 锁屏可控）");
    }

    @Override
    public void onDestroy() {
        // The flag is cleared first so that a tick already taken from the queue stops without
        // rescheduling.
        running = false;
        handler.removeCallbacks(progressTicker);
        notificationShown = false;
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }
        abandonAudioFocus();
        // Passing true also removes the notification.
        stopForeground(true);
        super.onDestroy();
        android.util.Log.i("ExplainPlayback", "前台播放服务已停");
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // A null intent skips straight to refreshing with the stored state.
        if (intent != null) {
            final String act = intent.getAction();
            if (ACTION_TOGGLE.equals(act)) {
                final Host h = hostRef;
                if (h != null) {
                    // The toggle chooses based on the last reported playing flag; the host is
                    // expected to send the new state back through startPlayback.
                    if (playing) h.onTransportPause();
                    else h.onTransportPlay();
                }
                return START_NOT_STICKY;
            }
            if (ACTION_STOP.equals(act)) {
                final Host h = hostRef;
                if (h != null) h.onTransportPause();
                // stopSelf leads to onDestroy, which releases the session and focus.
                stopSelf();
                return START_NOT_STICKY;
            }
            // The previous, next and speed actions return before the refresh and leave the stored
            // state unchanged.
            final ExtendedHost xh = extendedHostRef;
            if ("cn.pribetra.app.explain.PREV".equals(act)) {
                if (xh != null) xh.onTransportPrev();
                return START_NOT_STICKY;
            }
            if ("cn.pribetra.app.explain.NEXT".equals(act)) {
                if (xh != null) xh.onTransportNext();
                return START_NOT_STICKY;
            }
            if ("cn.pribetra.app.explain.SPEED".equals(act)) {
                if (xh != null) xh.onTransportSpeed();
                return START_NOT_STICKY;
            }// 记录最新状态
            final String newTitle = intent.getStringExtra("title");
            if (newTitle != null) title = newTitle;
            // Each extra defaults to the current value. startPlaybackWithSubtext always sends all
            // six, replacing null title or subtext with "".
            durationMs = intent.getLongExtra("total", durationMs);
            positionMs = intent.getLongExtra("pos", positionMs);
            playing = intent.getBooleanExtra("playing", playing);
            speed = intent.getFloatExtra("speed", speed);
            final String newSub = intent.getStringExtra("subtext");
            if (newSub != null) subtext = newSub;
        }

        // This runs on every state command, including paused ones; the guards inside prevent
        // repeat requests.
        requestAudioFocus();

        // onCreate already shows the notification, so usually the else branch updates it in place
        // through notify.
        if (!notificationShown) {
            ForegroundServiceCompat.startForegroundWithType2(
                    this,
                    NOTIFICATION_ID,
                    buildNotification()
            );
            notificationShown = true;
        } else {
            try {
                final NotificationManager nm = (NotificationManager)
                        getSystemService(NOTIFICATION_SERVICE);
                if (nm != null) nm.notify(NOTIFICATION_ID, buildNotification());
            } catch (final Throwable t) {
                LogUtils.logIgnored(t);
            }
        }
        // Rescheduling here restarts the countdown, so the next tick fires 2 s after the latest
        // update.
        scheduleProgressTicker();
        updateMediaSession();
        return START_NOT_STICKY;
    }

    private void scheduleProgressTicker() {
        handler.removeCallbacks(progressTicker);
        handler.postDelayed(progressTicker, PROGRESS_POLL_MS);
    }

    /** 结束前台服务，清掉常驻通知。 */
    public static void stopPlayback(final Context ctx) {
        // A null context is ignored. The stopped service resets running in its own onDestroy.
        if (ctx == null) return;
        try {
            ctx.stopService(new Intent(ctx, ExplainPlaybackService.class));
        } catch (final Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    public static void startPlayback(final Context ctx, final String title, final long durationMs, final boolean playing, final long posMs, final float speed) {
        // An empty subtext makes the playing notification show its default line.
        startPlaybackWithSubtext(ctx,title,durationMs,playing,posMs,speed,"");

    }
    public static void startPlaybackWithSubtext(final Context ctx, final String title, final long durationMs, final boolean playing, final long posMs, final float speed,final String subtext) {
        if (ctx == null) return;
        // 页面正在关闭/已销毁时不再起前台服务
        if (isActivityGone(ctx)) {
            android.util.Log.i("ExplainPlayback", "页面正在关闭，跳过起前台服务");
            return;
        }
        try {
            final Intent i = new Intent(ctx, ExplainPlaybackService.class);
            i.putExtra("title", title == null ? "" : title);
            i.putExtra("total", durationMs);
            i.putExtra("pos", posMs);
            i.putExtra("playing", playing);
            i.putExtra("speed", speed);
            i.putExtra("subtext", subtext == null ? "" : subtext);
            // The flag is set right away so that a second call before onCreate runs uses
            // startService. Start failures are logged and ignored, and then running stays false.
            if (!running) {
                ctx.startForegroundService(i);
                running = true;
            } else {
                ctx.startService(i);
            }
        } catch (final Throwable t) {
            LogUtils.logIgnored(t);
        }
    }
}
