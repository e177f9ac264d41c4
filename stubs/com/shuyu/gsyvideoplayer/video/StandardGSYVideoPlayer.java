package com.shuyu.gsyvideoplayer.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener;
import com.shuyu.gsyvideoplayer.listener.LockClickListener;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;

/**
 * Stand-in for the video player library's standard player view (the library is served by no
 * registry; a whole media engine is not rebuilt here). It shows the subclass's layout, keeps the
 * player's state (prepared, playing, paused, full screen) and the play position by the clock, and
 * tells the callbacks as the real player does; it decodes no video. The layout's views named start,
 * title, back, fullscreen and thumb are its controls (plain views when the layout has none).
 */
public class StandardGSYVideoPlayer extends FrameLayout {
    public static final int CURRENT_STATE_NORMAL = 0;
    public static final int CURRENT_STATE_PREPAREING = 1;
    public static final int CURRENT_STATE_PLAYING = 2;
    public static final int CURRENT_STATE_PAUSE = 5;
    public static final int CURRENT_STATE_AUTO_COMPLETE = 6;
    public static final int CURRENT_STATE_ERROR = 7;

    protected int mCurrentState = CURRENT_STATE_NORMAL;
    protected String mUrl;
    protected String mTitle;
    protected boolean mCache;
    protected float mSpeed = 1f;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private View startButton;
    private TextView titleView;
    private ImageView backButton;
    private ImageView fullscreenButton;
    private ViewGroup thumbLayout;
    private VideoAllCallBack videoAllCallBack;
    private LockClickListener lockClickListener;
    private GSYVideoProgressListener progressListener;
    private boolean fullscreen;
    private long positionMs;
    private long playingSince;
    private long seekOnStart;
    private Object playTag;
    private int enlargeImageRes;
    private int shrinkImageRes;

    public StandardGSYVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /** The layout of the controls; 0 builds plain ones. */
    public int getLayoutId() {
        // Returns 0 here, so a subclass that does not override it gets plain hidden controls; the
        // library's player returns its standard layout.
        return 0;
    }

    protected void init(Context context) {
        if (getLayoutId() != 0) {
            LayoutInflater.from(context).inflate(getLayoutId(), this, true);
        }
        startButton = find("start", new ImageView(context));
        titleView = find("title", new TextView(context));
        backButton = find("back", new ImageView(context));
        fullscreenButton = find("fullscreen", new ImageView(context));
        thumbLayout = find("thumb", new FrameLayout(context));
        startButton.setOnClickListener(v -> clickStartIcon());
        fullscreenButton.setOnClickListener(v -> startWindowFullscreen(getContext(), true, true));
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T find(String idName, T fallback) {
        int id = getResources().getIdentifier(idName, "id", getContext().getPackageName());
        View found = id == 0 ? null : findViewById(id);
        if (found != null) {
            try {
                return (T) found;
            } catch (ClassCastException ignored) {
                // not the kind of view the control needs: a plain one stands in
            }
        }
        fallback.setVisibility(GONE);
        addView(fallback);
        return fallback;
    }

    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        mUrl = url;
        mCache = cacheWithPlay;
        mTitle = title;
        titleView.setText(title);
        mCurrentState = CURRENT_STATE_NORMAL;
        positionMs = 0;
        // The manager now answers for the video set up here (at 0), not one another page left playing.
        GSYVideoManager.instance().setCurrentPlayer(this);
        return !TextUtils.isEmpty(url);
    }

    /** Prepares the set source and plays it; without a source the player is in error. */
    public void startPlayLogic() {
        GSYVideoManager.instance().setCurrentPlayer(this);
        if (TextUtils.isEmpty(mUrl)) {
            mCurrentState = CURRENT_STATE_ERROR;
            if (videoAllCallBack != null) {
                videoAllCallBack.onPlayError(mUrl, mTitle, this);
            }
            return;
        }
        mCurrentState = CURRENT_STATE_PREPAREING;
        if (videoAllCallBack != null) {
            videoAllCallBack.onStartPrepared(mUrl, mTitle, this);
        }
        // Preparing finishes on the next main-loop turn with nothing loaded, so onPrepared always
        // follows soon after; the library waits for its engine, which can take long or fail.
        handler.post(() -> {
            if (mCurrentState != CURRENT_STATE_PREPAREING) {
                return;
            }
            // A seek point above 0 applies to the start it was set for, once; the next video starts at 0.
            positionMs = seekOnStart > 0 ? seekOnStart : 0;
            seekOnStart = 0;
            playingSince = SystemClock.elapsedRealtime();
            mCurrentState = CURRENT_STATE_PLAYING;
            if (videoAllCallBack != null) {
                videoAllCallBack.onPrepared(mUrl, mTitle, this);
            }
        });
    }

    /** The start control: plays from the start, pauses while playing, resumes when paused. */
    public void clickStartIcon() {
        if (mCurrentState == CURRENT_STATE_PLAYING) {
            onVideoPause();
            if (videoAllCallBack != null) videoAllCallBack.onClickStop(mUrl, mTitle, this);
        } else if (mCurrentState == CURRENT_STATE_PAUSE) {
            onVideoResume(false);
            if (videoAllCallBack != null) videoAllCallBack.onClickResume(mUrl, mTitle, this);
        } else {
            if (videoAllCallBack != null) videoAllCallBack.onClickStartIcon(mUrl, mTitle, this);
            startPlayLogic();
        }
    }

    public boolean isInPlayingState() {
        return mCurrentState != CURRENT_STATE_NORMAL && mCurrentState != CURRENT_STATE_ERROR
                && mCurrentState != CURRENT_STATE_AUTO_COMPLETE;
    }

    public int getCurrentState() {
        return mCurrentState;
    }

    public void onVideoPause() {
        if (mCurrentState == CURRENT_STATE_PLAYING) {
            positionMs = getCurrentPositionWhenPlaying();
            mCurrentState = CURRENT_STATE_PAUSE;
        }
    }

    public void onVideoResume(boolean seek) {
        if (mCurrentState == CURRENT_STATE_PAUSE) {
            playingSince = SystemClock.elapsedRealtime();
            mCurrentState = CURRENT_STATE_PLAYING;
        }
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        mCurrentState = CURRENT_STATE_NORMAL;
        positionMs = 0;
        GSYVideoManager.instance().releasePlayer(this);
    }

    public int getCurrentPositionWhenPlaying() {
        if (mCurrentState == CURRENT_STATE_PLAYING) {
            // The position grows with the clock times the speed while playing: from 1000 ms, 2000
            // ms at speed 1.5 gives 1000 + 3000 = 4000. The library reads it from its engine.
            return (int) (positionMs + (SystemClock.elapsedRealtime() - playingSince) * mSpeed);
        }
        return (int) positionMs;
    }

    /** Unknown without a decoder: 0. */
    public int getDuration() {
        return 0;
    }

    public StandardGSYVideoPlayer getCurrentPlayer() {
        return this;
    }

    public GSYVideoManager getGSYVideoManager() {
        return GSYVideoManager.instance();
    }

    /**
     * Only sets the flag and returns this same player; the library's player builds a second player
     * in the window's decor view and returns that one.
     */
    public StandardGSYVideoPlayer startWindowFullscreen(Context context, boolean actionBar, boolean statusBar) {
        fullscreen = true;
        if (shrinkImageRes != 0) fullscreenButton.setImageResource(shrinkImageRes);
        GSYVideoManager.instance().setCurrentPlayer(this);
        if (videoAllCallBack != null) videoAllCallBack.onEnterFullscreen(mUrl, mTitle, this);
        return this;
    }

    /** Leaves full screen; the callback gets the url, the title and this player. */
    public void quitWindowFullscreen() {
        fullscreen = false;
        if (enlargeImageRes != 0) fullscreenButton.setImageResource(enlargeImageRes);
        if (videoAllCallBack != null) videoAllCallBack.onQuitFullscreen(mUrl, mTitle, this);
    }

    public boolean isIfCurrentIsFullscreen() {
        return fullscreen;
    }

    public View getStartButton() {
        return startButton;
    }

    public TextView getTitleTextView() {
        return titleView;
    }

    public ImageView getBackButton() {
        return backButton;
    }

    public ImageView getFullscreenButton() {
        return fullscreenButton;
    }

    public void setThumbImageView(View view) {
        thumbLayout.removeAllViews();
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        thumbLayout.addView(view);
    }

    public void setSpeed(float speed) {
        positionMs = getCurrentPositionWhenPlaying();
        playingSince = SystemClock.elapsedRealtime();
        mSpeed = speed;
    }

    public float getSpeed() {
        return mSpeed;
    }

    public void setSeekOnStart(long seekOnStart) {
        this.seekOnStart = seekOnStart;
    }

    public void setPlayTag(Object playTag) {
        this.playTag = playTag;
    }

    public Object getPlayTag() {
        return playTag;
    }

    public void setVideoAllCallBack(VideoAllCallBack callBack) {
        videoAllCallBack = callBack;
    }

    public void setLockClickListener(LockClickListener listener) {
        lockClickListener = listener;
    }

    /**
     * Stored but never called here, since nothing plays; the library calls it as playback
     * advances.
     */
    public void setGSYVideoProgressListener(GSYVideoProgressListener listener) {
        progressListener = listener;
    }

    public void setEnlargeImageRes(int res) {
        enlargeImageRes = res;
        if (!fullscreen) fullscreenButton.setImageResource(res);
    }

    public void setShrinkImageRes(int res) {
        shrinkImageRes = res;
    }

    // Settings of the real engine's behaviour that have no effect without one.
    public void setNeedShowWifiTip(boolean needShowWifiTip) {
    }

    public void setReleaseWhenLossAudio(boolean releaseWhenLossAudio) {
    }

    public void setShowFullAnimation(boolean showFullAnimation) {
    }

    public void setIsTouchWiget(boolean isTouchWiget) {
    }

    public void setRotateViewAuto(boolean rotateViewAuto) {
    }

    public void setLockLand(boolean lockLand) {
    }

    public void setAutoFullWithSize(boolean autoFullWithSize) {
    }

    public void setNeedLockFull(boolean needLockFull) {
    }

    public void setCacheWithPlay(boolean cacheWithPlay) {
        mCache = cacheWithPlay;
    }
}
