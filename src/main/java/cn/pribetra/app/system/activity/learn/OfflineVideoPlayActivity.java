/*
 * Plays one video: an online address, an absolute local file, or a downloaded file named relative
 * to the download directory, which is first copied to a cache file. initUiAndListener reads the
 * extras written by start and resolves the path, then waits for the scene-quota check to allow
 * playback before startPlayback configures the player. When userVideoId is non-empty, a 2-second
 * ticker raises watchedSeconds from the player position, and reportProgress sends it to the server
 * at most every 15 seconds, with forced reports on pause, back and completion. The same seconds
 * are saved per video in SharedPreferences and restored as a start seek on the next visit.
 * Landscape is allowed only while the player is in fullscreen.
 */
package cn.pribetra.app.system.activity.learn;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import butterknife.BindView;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.uilts.FileUtils;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.uilts.SceneQuotaView;
import cn.pribetra.app.view.mindownload.DownloadListUtils;
import cn.pribetra.app.view.video.GFVideoPlayer;

import player.PlayerBackend;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import app.ui.listeners.EmptyVideoCallback;
import network.ApiClients;
import network.BaseObserver;
import network.RxSchedulers;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;
import com.shuyu.gsyvideoplayer.player.PlayerFactory;
import app.ui.widget.EmptyStateHelper;

import io.reactivex.disposables.Disposable;

import java.io.File;

/**
 * 描述: 视频播放页面
 */
public class OfflineVideoPlayActivity extends BaseActivity {


    /**
     * Filled by the view binding from R.id.video_player and set to null again by its unbind.
     */
    @BindView(R.id.video_player)
    GFVideoPlayer detailPlayer;

    /**
     * Holds the address after resolveLocalPath: an http address, an absolute path, or a name
     * relative to the download directory.
     */
    private String videoUrl;
    private String videoTitle;
    /**
     * Created in setupPlayer with setEnabled(false), and released in onDestroy only if
     * startPlayback ever ran.
     */
    private OrientationUtils videoHelper;
    /**
     * 已观看到的最大秒数，用来回传服务器进度。
     */
    private int watchedSeconds = 0;
    /**
     * 上次回传的时间戳（毫秒）。用来限频，避免每两秒打一次请求。
     */
    private long lastReportTime = 0L;
    /**
     * 上次回传的视频秒数。
     */
    private int lastReportedSeconds = -1;
    /**
     * Bound to the looper of the thread that constructs the activity, which is the main thread, so
     * the ticker runs there.
     */
    private final android.os.Handler handler = new android.os.Handler();
    /**
     * Posted by startPlayback only when userVideoId is non-empty. It refreshes watchedSeconds,
     * lets reportProgress apply its own throttling and then reposts itself, so it stops only when
     * onDestroy or reportPlayError removes it.
     */
    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            updateWatchedSeconds();
            reportProgress(false);
            handler.postDelayed(this, 2000);
        }
    };

    /**
     * The shorter overloads pass empty strings for the missing ids, which turns off progress
     * reporting and the unlock arguments.
     */
    public static void start(Context context, String videoUrl, String videoTitle) {
        start(context, videoUrl, videoTitle, "");
    }

    public static void start(Context context, String videoUrl, String videoTitle, String userVideoId) {
        start(context, videoUrl, videoTitle, userVideoId, "");
    }

    public static void start(Context context, String videoUrl, String videoTitle, String userVideoId,
                             String unlockVideoId) {
        Intent intent = new Intent(context, OfflineVideoPlayActivity.class);
        intent.putExtra("video_url", videoUrl);
        // Null becomes an empty string here and for both ids below, so this method never writes a
        // null extra.
        intent.putExtra("video_title", videoTitle == null || videoTitle.equals("") ? "" : videoTitle);
        intent.putExtra("user_video_id", userVideoId == null ? "" : userVideoId);
        intent.putExtra("unlock_video_id", unlockVideoId == null ? "" : unlockVideoId);
        context.startActivity(intent);
    }

    @Override
    public String getActivityTitle() {
        return null;
    }
    /**
     * 视频记录id，空值表示不上报进度。
     */
    private String userVideoId;
    @Override
    protected int getLayoutId() {
        return R.layout.activity_offline_video_play;
    }
    @Override
    protected void initUiAndListener() {
        // Never null: a missing intent or missing extras give an empty Bundle, which is treated as
        // a launch without arguments.
        final Bundle launchArguments = getLaunchArguments();
        if (launchArguments.isEmpty()) {
            EmptyStateHelper.showEmptyState(this, R.string.copy_page_args_missing, 0, R.string.copy_state_back, view -> onMissingArgsBackClick(view));
            return;
        }
        videoUrl = launchArguments.getString("video_url");
        videoTitle = launchArguments.getString("video_title");
        // Resolved before the length check, so a legacy download name can be replaced by the
        // absolute path of its stored file.
        videoUrl = resolveLocalPath(videoUrl);
        userVideoId = launchArguments.getString("user_video_id");
        if (userVideoId == null) userVideoId = "";
        // Addresses of four characters or fewer are rejected. For example "a.mp" (length 4) shows
        // the empty state, while "a.mp4" passes.
        if (videoUrl == null || videoUrl.length() <= 4) {
            // 播放地址无效时显示空态。
            EmptyStateHelper.showEmptyState(this, R.string.copy_page_args_missing, 0, R.string.copy_state_back, view -> onMissingUrlBackClick(view));
            return;
        }
        String unlockVideoId = launchArguments.getString("unlock_video_id", "");
        // 延迟提示弹窗，放行后在 Allow 里取消。
        final SceneQuotaView.PendingDialog pendingDialog =
                SceneQuotaView.showDelayedDialog(this, R.string.unlock_zone_video_locked);
        // An empty unlock id makes the check receive null for both the unlock type and the id; a
        // non-empty id passes type "video" together with the id.
        SceneQuotaView.checkSceneAndRun(this, "video_view", "视频观看",
                unlockVideoId != null && !unlockVideoId.isEmpty() ? "video" : null,
                unlockVideoId != null && !unlockVideoId.isEmpty() ? unlockVideoId : null,
                new SceneQuotaView.Allow() {
                    @Override
                    public void run() {
                        // The check can finish after the user has left, so a finishing or
                        // destroyed activity never starts playback.
                        if (isFinishing() || isDestroyed()) return;
                        // 先取消延迟弹窗，再起播放流程。
                        SceneQuotaView.cancelDelayedDialog(pendingDialog);
                        startPlayback();
                    }
                });
    }
    /**
     * 起播视频——场景检查放行后回调。
     * 这里才真正把 url 交给播放器。
     */
    void startPlayback() {
        try {
            started = true;
            setupPlayer();
            // 选择播放内核
            PlayerFactory.setManagerClass(PlayerBackend.class);
            // 在线视频直接播放，相对路径的本地视频先复制到缓存文件再播放。
            String playUrl;
            // Branch order matters: an http address is never treated as a file, and only values
            // that are neither http nor absolute reach the copy branch.
            if (videoUrl != null && videoUrl.length() > 4 && videoUrl.startsWith("http")) {
                playUrl = videoUrl;
                detailPlayer.setUp(playUrl, false, videoTitle);
            } else if (videoUrl != null && new File(videoUrl).isAbsolute()) {
                // 绝对路径直接交给播放器读取。
                playUrl = videoUrl;
                detailPlayer.setUp(playUrl, true, videoTitle);
            } else {
                // createCacheFile has already deleted any previous cache.mp4. The copy runs on a
                // background thread, and the player starts only once the copy has finished.
                final String finalUrl = createCacheFile();
                playUrl = finalUrl;
                new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] objects) {
                        // The source is the download directory plus the relative name. The copy
                        // runs off the main thread into the file whose old copy createCacheFile
                        // removed.
                        FileUtils.copyFile(DownloadListUtils.getDownloadDir() + "/" + videoUrl, finalUrl);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        // 复制完成后才起播；用户已离开则不再起播。
                        if (isFinishing() || isDestroyed()) return;
                        detailPlayer.startPlayLogic();
                    }
                }.execute();
                // Runs on the main thread before onPostExecute can, because onPostExecute is
                // delivered later through the main looper, so the cache path is set up before
                // startPlayLogic is called.
                detailPlayer.setUp(playUrl, true, videoTitle);
            }
            // Set after setUp in all three branches. These callbacks route start and play errors
            // to reportPlayError and keep inFullscreen current for setRequestedOrientation.
            detailPlayer.setVideoAllCallBack(new EmptyVideoCallback() {
                @Override
                public void onPrepared(String url, Object... objects) {
                    super.onPrepared(url, objects);
                    // 时长到准备完成才有值；播放器在此回调之后才执行起播跳转，这里再按时长判一次。
                    restoreResumePosition();
                }

                @Override
                public void onClickStartError(String url, Object... objects) {
                    reportPlayError("start");
                }

                @Override
                public void onPlayError(String url, Object... objects) {
                    reportPlayError("error");
                }

                @Override
                public void onEnterFullscreen(String url, Object... objects) {
                    // 先置旗标再调 super，全屏时的横屏请求经 setRequestedOrientation 才会被放行。
                    inFullscreen = true;
                    super.onEnterFullscreen(url, objects);
                }

                @Override
                public void onQuitFullscreen(String url, Object... objects) {
                    inFullscreen = false;
                    super.onQuitFullscreen(url, objects);
                    // 退出全屏后回到竖屏。
                    try {
                        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } catch (Throwable ignored) {
                        LogUtils.logIgnored(ignored);
                    }
                }

                @Override
                public void onAutoComplete(String url, Object... objects) {
                    // 播放完成时按总时长上报进度。
                    if (userVideoId == null || userVideoId.isEmpty()) return;
                    updateWatchedSeconds();
                    try {
                        // Example: a duration of 600000 ms gives 600, so watchedSeconds rises to
                        // 600 even if the last tick read 598, and the forced report sends the full
                        // length.
                        int total = detailPlayer.getDuration() / 1000;
                        if (total > watchedSeconds) {
                            watchedSeconds = total;
                        }
                    } catch (Throwable ignored) {
                        LogUtils.logIgnored(ignored);
                    }
                    reportProgress(true);
                }
            });
            // Replaces the TAG set in setupPlayer with the actual play address or cache path.
            detailPlayer.setPlayTag(playUrl);
            // 按本地缓存的位置接续播放。
            restoreResumePosition();
            // Only the cache copy differs from videoUrl; it starts in onPostExecute once copied.
            if (playUrl.equals(videoUrl)) detailPlayer.startPlayLogic();
            // Clears any status text; reportPlayError later writes the error text into the same
            // place.
            detailPlayer.setStatus("");
        String reportHint;
        // Without a video record id neither server reports nor local resume data are produced,
        // because getResumeKey is then empty as well.
        if (userVideoId != null && !userVideoId.isEmpty()) {
            // 每 2 秒刷新一次观看进度并按需上报。
            handler.postDelayed(progressTicker, 2000);
            reportHint = "play report ON userVideoId=" + userVideoId;
        } else {
            reportHint = "play report OFF（调用方未给 userVideoId）";
        }
            android.util.Log.i("VideoChain", reportHint);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    /**
     * Configures the player controls before any setUp call; it is called only from startPlayback.
     */
    void setupPlayer() {
        detailPlayer.setNeedShowWifiTip(false);
        detailPlayer.getBackButton().setVisibility(View.VISIBLE);
        detailPlayer.getFullscreenButton().setVisibility(View.VISIBLE);
        videoHelper = new OrientationUtils(this, detailPlayer);
        // Sensor rotation stays off; rotation is driven by the fullscreen callbacks and the
        // setRequestedOrientation override instead.
        videoHelper.setEnabled(false);
        videoHelper.init();
        try {
            // Passes the override below because portrait is always allowed.
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Throwable ignored) {
            LogUtils.logIgnored(ignored);
        }
        detailPlayer.setPlayTag(TAG);
        detailPlayer.setReleaseWhenLossAudio(false);
        detailPlayer.setShowFullAnimation(false);
        // The on-screen back button takes the same path as the system back key, so progress is
        // reported and saved.
        detailPlayer.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private Bundle getLaunchArguments() {
        Intent intent = getIntent();
        Bundle extras = intent == null ? null : intent.getExtras();
        return extras == null ? new Bundle() : extras;
    }

    /**
     * 清空并返回外部缓存目录下的 cache.mp4 路径，作为本地视频的播放副本。
     */
    private String createCacheFile() {
        // Uses the app's external cache directory and creates it when it is absent.
        File cacheDir = getExternalCacheDir();
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        File file = new File(cacheDir, "cache.mp4");
        // Every local copy reuses this one fixed name, so only the latest copy exists, and
        // deleting it first makes the background copy write a fresh file.
        if (file.exists()) {
            file.delete();
        }
        return new File(cacheDir, "cache.mp4").getAbsolutePath();
    }

    private void onMissingArgsBackClick(View view) {
        finish();
    }

    private void onMissingUrlBackClick(View view) {
        finish();
    }

    /**
     * Nothing is sent unless userVideoId is non-empty and the player is bound.
     */
    private void reportProgress(boolean force) {
        if (userVideoId == null || userVideoId.isEmpty() || detailPlayer == null) return;
        // Throwable（含 OOM 等 Error）兜底。
            try {
                // Zero seconds are never sent, even when the call is forced.
                if (watchedSeconds <= 0) return;
                long now = System.currentTimeMillis();
            // An unforced call needs both 15 seconds since the last send and new progress.
            // Example: a send of 30 s made 10 s ago blocks the next tick, and 16 s after that
            // send, with watchedSeconds at 44, the value 44 is sent.
            if (!force && now - lastReportTime < 15_000L) return;
            if (!force && watchedSeconds <= lastReportedSeconds) return;
            // The throttle state is updated before the request, so a failed request is not
            // repeated until progress grows or a forced call comes.
            lastReportedSeconds = watchedSeconds;
            lastReportTime = now;
            // The value is captured so the log line reports what was sent, even if watchedSeconds
            // grows in the meantime.
            final int seconds = watchedSeconds;
            // Only a successful response is logged here.
            ApiClients.getIpService()
                    .modifyVideoStatus(0, userVideoId, seconds)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new BaseObserver<Data>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onNext(Data data) {
                            android.util.Log.i("VideoChain", "progress reported " + seconds + "s");
                        }
                    });
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    @Override
    public void onBackPressed() {
        // Report and save come before finishing, so the last known seconds are kept when the user
        // leaves this way.
        reportProgress(true);
        saveResumePosition();
        finish();
        // 清理播放回调。
        detailPlayer.setVideoAllCallBack(null);
        super.onBackPressed();
    }
    @Override
    protected void net() {
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 非全屏时被转到横屏则拉回竖屏。
        if (!inFullscreen && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            try {
                setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } catch (Throwable ignored) {
                LogUtils.logIgnored(ignored);
            }
        }
    }
    @Override
    public void onDestroy() {
        // The ticker is stopped first, so no report is posted after destruction.
        handler.removeCallbacks(progressTicker);
        cn.pribetra.app.view.download.dlzone.DlZoneStore.resetTempDir(getApplicationContext());
        super.onDestroy();
        // Releases every video held by the shared GSY manager, then the orientation helper, which
        // exists only if startPlayback ran.
        GSYVideoManager.releaseAllVideos();
        if (videoHelper != null) videoHelper.release();
    }
    @Override
    public void onPause() {
        // The forced report and the save use watchedSeconds from the last tick, which can trail
        // the player by up to 2 seconds.
        reportProgress(true);
        saveResumePosition();
        detailPlayer.onVideoPause();
        paused = true;
        super.onPause();
    }
    /**
     * Set in onPause and cleared in onResume.
     */
    private volatile boolean paused;
    /**
     * 是否已进入起播流程。
     */
    private volatile boolean started;
    /**
     * 当前是否处于全屏播放模式，由播放器全屏回调维护。
     * 全屏时才允许横屏，退出全屏立刻回到竖屏。
     */
    private volatile boolean inFullscreen = false;

    /**
     * 播放失败时停止进度心跳、打印日志并显示错误遮罩。
     */
    private void reportPlayError(String type) {
        try {
            handler.removeCallbacks(progressTicker);
            // Only the first 60 characters of the address are logged; for example, a 100-character
            // address is cut to characters 0 through 59.
            String hint = "play failed at " + type + " url=" + (videoUrl == null ? "" : videoUrl.substring(0, Math.min(60, videoUrl.length())))
                    + " userVideoId=" + userVideoId;
            android.util.Log.w("VideoChain", hint);
            if (detailPlayer != null) {
                detailPlayer.setStatus(getString(R.string.copy_video_play_error));
            }
            showPlayErrorOverlay();
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    /**
     * 在内容区上叠加一层占满的播放失败提示，点击提示文字返回。
     */
    private void showPlayErrorOverlay() {
        try {
            android.view.View decor = findViewById(android.R.id.content);
            android.view.ViewGroup container = decor instanceof android.view.ViewGroup
                    ? (android.view.ViewGroup) decor : null;
            if (container == null) return;
            // The overlay carries this resource id as its view id, so a second failure finds it
            // and adds nothing.
            if (container.findViewById(R.raw.sfx_hurry) != null) return;

            android.widget.LinearLayout wrap = new android.widget.LinearLayout(this);
            wrap.setId(R.raw.sfx_hurry);
            wrap.setOrientation(android.widget.LinearLayout.VERTICAL);
            wrap.setGravity(android.view.Gravity.CENTER);

            android.widget.LinearLayout card = new android.widget.LinearLayout(this);
            card.setOrientation(android.widget.LinearLayout.VERTICAL);
            card.setGravity(android.view.Gravity.CENTER);
            // 半透明深色底板。
            card.setBackgroundColor(getResources().getColor(R.color.color_hex_b3000000));
            card.setPadding(dpToPx(28), dpToPx(20), dpToPx(28), dpToPx(20));

            android.widget.TextView title = new android.widget.TextView(this);
            title.setText(R.string.copy_video_play_error);
            title.setTextColor(getResources().getColor(R.color.white));
            title.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.ts_module_m));
            title.setGravity(android.view.Gravity.CENTER);
            card.addView(title);

            android.widget.TextView hint = new android.widget.TextView(this);
            hint.setText(R.string.copy_video_play_error_back);
            hint.setTextColor(getResources().getColor(R.color.color_white_75));
            hint.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.ts_aux));
            hint.setGravity(android.view.Gravity.CENTER);
            hint.setPadding(0, dpToPx(12), 0, 0);
            // 提示文字可点击返回。
            hint.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    onBackPressed();
                }
            });
            card.addView(hint);

            wrap.addView(card);
            // Added on top of android.R.id.content and filling it, so it covers the player.
            container.addView(wrap, new android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 20 dp at density 2.625 is 52.5, plus 0.5 gives 53.0, so the
        // result is 53.
        return (int) (dp * density + 0.5f);
    }

    @Override
    public void onResume() {
        detailPlayer.onVideoResume(false);
        paused = false;
        super.onResume();
    }
    /**
     * 非全屏时只放行竖屏和未指定方向的请求，其余方向请求直接拦掉。
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // Portrait and unspecified always pass. Any other orientation passes only while
        // inFullscreen is true, and a blocked request leaves nothing but the log line.
        if (!inFullscreen
                && requestedOrientation != android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                && requestedOrientation != android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            android.util.Log.i("VideoChain", "orientation request BLOCKED -> " + requestedOrientation);
            return;
        }
        super.setRequestedOrientation(requestedOrientation);
    }

    /**
     * 把相对的下载文件名解析成本地文件路径；在线地址、绝对路径和下载目录里已有的文件原样返回。
     */
    private String resolveLocalPath(String storedValue) {
        try {
            if (storedValue == null) return storedValue;
            if (storedValue.startsWith("http")) return storedValue;
            java.io.File asAbsolute = new java.io.File(storedValue);
            if (asAbsolute.isAbsolute()) return storedValue;
            java.io.File inDownloadDir = new java.io.File(
                    cn.pribetra.app.view.mindownload.DownloadListUtils.getDownloadDir(),
                    storedValue);
            // A file already present in the download directory keeps its relative name, so
            // startPlayback copies it to the cache.
            if (inDownloadDir.isFile()) return storedValue;
            // Otherwise the name is looked up as a legacy entry. When one is found, its file's
            // absolute path is returned, and startPlayback plays that path directly without
            // copying.
            cn.pribetra.app.view.download.dlzone.DownloadItem entity =
                    cn.pribetra.app.view.download.dlzone.DlZoneStore.findByLegacyName(this, storedValue);
            if (entity == null) return storedValue;
            java.io.File file = cn.pribetra.app.view.download.dlzone.OfflineVideoHelper
                    .toFile(this, entity);
            return file.getAbsolutePath();
        } catch (Throwable t) {
            // On any failure the input comes back unchanged.
            LogUtils.logIgnored(t);
            return storedValue;
        }
    }
    /** SharedPreferences key：进度持久化命名空间。 */
    private static final String RESUME_SP_NAME = "video_resume_sp";
    /** 小于5秒直接忽略，避免误触记录。 */
    private static final int RESUME_MIN_SEC = 5;
    /**
     * 以 userVideoId 生成进度缓存 key。
     * userVideoId 为空时返回空串——调用点记得判空。
     */
    private String getResumeKey() {
        String id = userVideoId == null ? "" : userVideoId;
        // Example: id "42" gives the key "vp_42".
        return id.isEmpty() ? "" : "vp_" + id;
    }

    /**
     * 把播放器当前位置刷进 watchedSeconds——维护 reportProgress 回传用的秒数。
     */
    private void updateWatchedSeconds() {
        try {
            if (detailPlayer == null) return;
            // Milliseconds are truncated to whole seconds, so 12999 ms gives 12. Only larger
            // values are kept, so watchedSeconds never decreases, even after seeking back.
            int pos = (int) (detailPlayer.getGSYVideoManager().getCurrentPosition() / 1000);
            if (pos > watchedSeconds) watchedSeconds = pos;
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    /**
     * 按本地缓存的进度设置起播位置；已看过 95% 以上时从头播放。
     */
    private void restoreResumePosition() {
        try {
            String key = getResumeKey();
            if (key.isEmpty() || detailPlayer == null) return;
            int duration = 0;
            int saved = getSharedPreferences(RESUME_SP_NAME, Context.MODE_PRIVATE).getInt(key, 0);
            // When fewer than 5 seconds are saved, no seek is set.
            if (saved < RESUME_MIN_SEC) return;
            try {
                // If reading the duration fails it stays 0, which skips the 95% test and seeks to
                // the saved value.
                duration = (int) (detailPlayer.getGSYVideoManager().getDuration() / 1000);
            } catch (Exception ignored) {
            }
            // Example: for a 600 s video the limit is 600*95/100 = 570, so a saved value of 580
            // starts from the beginning. The duration is 0 until the player is prepared, so only
            // the call from onPrepared can drop a seek set before the start.
            if (duration > 0 && saved > duration * 95 / 100) {
                detailPlayer.setSeekOnStart(0);
                return;
            }
            // The seek is given in milliseconds: 120 saved seconds become 120000.
            detailPlayer.setSeekOnStart(saved * 1000);
            Log.i("VideoChain", "resume seek to " + saved + "s");
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }

    /**
     * 把观看进度存到本地，供下次进入时接续。
     */
    private void saveResumePosition() {
        try {
            String key = getResumeKey();
            if (key.isEmpty()) return;
            // Values under 5 seconds are not written, so an earlier saved value remains. Because
            // watchedSeconds never decreases within one visit, what is written is the furthest
            // point reached in that visit.
            if (watchedSeconds < RESUME_MIN_SEC) return;
            getSharedPreferences(RESUME_SP_NAME, Context.MODE_PRIVATE)
                    .edit().putInt(key, watchedSeconds).apply();
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }
}
