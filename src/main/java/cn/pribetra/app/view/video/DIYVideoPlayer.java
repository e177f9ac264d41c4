/*
 * Custom video player view built on StandardGSYVideoPlayer that places its own start and pause
 * icons and a speed label into the library's control layout. init finds these views after
 * super.init and wires a speed dropdown, the two icons and the library start button to the player.
 * Each handler that changes the icons shows one and hides the other. Clicking the library start
 * button first checks the user agreement and, until it is accepted, shows a dialog instead of
 * starting playback. A progress listener puts the start icon back once progress reaches 99.
 */
package cn.pribetra.app.view.video;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pribetra.app.MainActivity;
import cn.pribetra.app.R;
import cn.pribetra.app.uilts.UserAgreementManager;
import cn.pribetra.app.view.dialog.UserAgreementAndPolicyDialog;
import cn.pribetra.app.view.pop.SpeedPopupWindow;

import com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

 public class DIYVideoPlayer extends StandardGSYVideoPlayer {

    private ImageView startImg;
    private ImageView suspendImg;
    private TextView speedText;
    private SpeedPopupWindow speedPopup;
    private int topVideoWatchTime=-1;

    public DIYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Maps a label from the speed popup to a playback rate, e.g. "1.25x" gives 1.25f; a label that
     * is not one of the five listed returns early and leaves the current speed unchanged.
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
        // The layout must contain img_start, img_suspend and speed, because init looks them up by
        // these ids and uses them without null checks.
        return R.layout.video_layout_gf_diy;
    }

    @Override
    protected void init(final Context context) {
        // super.init sets up the layout from getLayoutId, so the findViewById calls below work
        // only after it.
        super.init(context);

        this.startImg = (ImageView) findViewById(R.id.img_start);
        this.suspendImg = (ImageView) findViewById(R.id.img_suspend);
        this.speedText = (TextView) findViewById(R.id.speed);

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
                // The label is set before applySpeed, so an unknown label still shows in the text
                // even though the rate stays the same.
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
            private void openMainActivity(Context context) {
                Intent intent = new Intent(context, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
            @Override
            public void onClick(final View v) {
                // Until the agreement is accepted, the click only shows the dialog and returns.
                // Declining dismisses the dialog, and accepting opens MainActivity with
                // FLAG_ACTIVITY_CLEAR_TOP. clickStartIcon is not reached on this click in either
                // case.
                if(!UserAgreementManager.isAgreed()){
                    UserAgreementAndPolicyDialog dialog=new UserAgreementAndPolicyDialog(context);
                    dialog.setDisagreementListener(()->{dialog.dismiss();});
                    dialog.setAgreementListener(()->{
                        openMainActivity(context);
                    });
                    dialog.show();
                    return;
                }
                clickStartIcon();

                // The state is read after clickStartIcon has acted on it: states 1 or 2 show the
                // pause icon, and every other state shows the start icon.
                if (DIYVideoPlayer.this.mCurrentState == 2 || DIYVideoPlayer.this.mCurrentState == 1) {
                    startImg.setVisibility(GONE);
                    suspendImg.setVisibility(VISIBLE);
                } else {
                    startImg.setVisibility(VISIBLE);
                    suspendImg.setVisibility(GONE);
                }
            }
        });

        setGSYVideoProgressListener(new GSYVideoProgressListener() {
            @Override
            public void onProgress(int progress, int secProgress, int currentPosition, int duration) {

                Log.i("播放","progress"+progress+",secProgress"+secProgress+",currentPosition"+currentPosition+",duration"+duration);
                // At progress 99 or more the icons are switched back to the start icon, so a tap
                // on img_start is what resumes the player from there.
                if(progress>=99){
                    startImg.setVisibility(VISIBLE);
                    suspendImg.setVisibility(GONE);
                }
            }
        });
    }

    /**
     * Lets callers set the icons from outside: mode 0 shows the pause icon, and any other value
     * shows the start icon.
     */
    public void setImg(int mode){

        if(mode==0){
            startImg.setVisibility(GONE);
            suspendImg.setVisibility(VISIBLE);

        }else{
            startImg.setVisibility(VISIBLE);
            suspendImg.setVisibility(GONE);
        }

    }
}
