/*
 * Video player view built on StandardGSYVideoPlayer with its own start and pause icons, a speed
 * dropdown and a status label, all wired up in init after super.init. Each handler that changes
 * the icons shows one and hides the other. A caller can store a last-watched time in minutes with
 * setTopVideoWatchTime. The next start click that leaves the player in state 1 or 2 turns that
 * time into a seek point 30 seconds earlier and clears it. setStatus sets the status label text,
 * and a progress listener puts the start icon back once progress reaches 99.
 */
package cn.pribetra.app.view.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.view.pop.SpeedPopupWindow;

import com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener;
import com.shuyu.gsyvideoplayer.player.IjkPlayerManager;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import util.Logger2;

public class GFVideoPlayer extends StandardGSYVideoPlayer {

    private ImageView startImg;
    private ImageView suspendImg;
    private TextView speedText;
    private SpeedPopupWindow speedPopup;
    /**
     * Minutes watched earlier. Any value of 0 or less means there is no resume point, and the
     * field is reset to -1 once it has been used.
     */
    public int topVideoWatchTime=-1;
    private TextView playStatusText;
    private int startTime=-1;

    public GFVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Same label-to-rate mapping as DIYVideoPlayer, e.g. "2.0x" gives 2.0f; unknown labels return
     * without calling setSpeed.
     */
    private void applySpeed(final String speed) {
        float v;
        if (speed.equals("0.75x")) {
            v = 0.75f;
        } else if (speed.equals("1.0x")) {
            v = 1.0f;
        } else if (speed.equals("1.25x")) {
            v = 1.25f;
        } else if (speed.equals("1.5x")) {
            v = 1.5f;
        } else if (speed.equals("2.0x")) {
            v = 2.0f;
        } else {
            return;
        }
        setSpeed(v);
    }

    @Override
    public int getLayoutId() {
        return R.layout.video_layout_gf;
    }

    public int getTopVideoWatchTime() {
        return topVideoWatchTime;
    }

    @Override
    protected void init(final Context context) {
        super.init(context);
        // This is a static call, not a per-instance setting, and it runs again on every init.
        IjkPlayerManager.setLogLevel(8);
        this.startImg = (ImageView) findViewById(R.id.img_start);
        this.suspendImg = (ImageView) findViewById(R.id.img_suspend);
        this.speedText = (TextView) findViewById(R.id.speed);

        // setStatus checks this view for null before using it, but the start-button handler does
        // not.
        this.playStatusText = (TextView) findViewById(R.id.tv_play_status);

        this.speedPopup = new SpeedPopupWindow(context);
        
        this.speedText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (speedPopup != null) {
                    speedPopup.showDropDown(speedText);
                }
            }
        });

        this.speedPopup.setListener(new SpeedPopupWindow.OnSpeedListener() {
            @Override
            public void OnSpeedListener(String speed) {
                speedText.setText(speed);
                applySpeed(speed);

                speedPopup.dismiss();
            }
        });

        this.startImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                getCurrentPlayer().onVideoResume(false);
                startImg.setVisibility(GONE);
                suspendImg.setVisibility(VISIBLE);
            }
        });

        this.suspendImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Pausing is tried only while isInPlayingState() holds; otherwise the click
                // changes neither the player nor the icons.
                if (isInPlayingState()) {
                    getCurrentPlayer().onVideoPause();
                    startImg.setVisibility(VISIBLE);
                    suspendImg.setVisibility(GONE);
                }
            }
        });


        getStartButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                clickStartIcon();
                // The status label is hidden on every start click, whatever state the player ends
                // in.
                playStatusText.setVisibility(GONE);
                // This check runs after clickStartIcon has changed the state; only states 1 or 2
                // show the pause icon and may schedule the resume seek.
                if (GFVideoPlayer.this.mCurrentState == 2 || GFVideoPlayer.this.mCurrentState == 1) {
                    startImg.setVisibility(GONE);
                    suspendImg.setVisibility(VISIBLE);

                    // 从上次观看的分钟数往前 30 秒处开始播放
                    if (topVideoWatchTime > 0) {
                        // Example: topVideoWatchTime 5 gives 5*60000 - 30000 = 270000 ms, i.e. 4
                        // min 30 s. A value of 1 gives 30000 ms. Resetting to -1 means the seek is
                        // scheduled only once.
                        setSeekOnStart((topVideoWatchTime * 60 * 1000) - 30 * 1000);
                        topVideoWatchTime = -1;
                    }
                } else {
                    startImg.setVisibility(VISIBLE);
                    suspendImg.setVisibility(GONE);
                }
            }
        });

        setGSYVideoProgressListener(new GSYVideoProgressListener() {
            @Override
            public void onProgress(int progress, int secProgress, int currentPosition, int duration) {
                Logger2.info("播放", "progress" + progress + ",secProgress" + secProgress + ",currentPosition" + currentPosition + ",duration" + duration);

                // At progress 99 or more the icons are switched back to the start icon, whatever
                // state the player is in.
                if(progress>=99){
                    startImg.setVisibility(VISIBLE);
                    suspendImg.setVisibility(GONE);
                }
            }
        });
    }

    /**
     * Must be called before the start click to take effect; a value of 0 or less never leads to a
     * seek.
     */
    public void setTopVideoWatchTime(final int topVideoWatchTime) {
        this.topVideoWatchTime = topVideoWatchTime;
    }

    /**
     * Null or empty input hides the label and still passes the value to setText. A non-empty value
     * only changes the text and does not make a hidden label visible again.
     */
    public void setStatus(final String ultraClear) {
        if(ultraClear==null||ultraClear.equals("")){
            if(playStatusText!=null)
                playStatusText.setVisibility(GONE);
        }

        if(playStatusText!=null)
            this.playStatusText.setText(ultraClear);

    }
}
