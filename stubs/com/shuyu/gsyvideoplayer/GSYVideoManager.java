package com.shuyu.gsyvideoplayer;

import android.content.Context;

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

/**
 * Stand-in for the video player library's manager (the library is served by no registry; a whole
 * media engine is not rebuilt here): knows the player that plays now (the one a video was last set
 * up or started in, until it is released) and answers its position.
 */
public class GSYVideoManager {
    private static final GSYVideoManager INSTANCE = new GSYVideoManager();
    private StandardGSYVideoPlayer current;

    public static GSYVideoManager instance() {
        return INSTANCE;
    }

    public void setCurrentPlayer(StandardGSYVideoPlayer player) {
        current = player;
    }

    /** A released player no longer plays: the manager answers 0 until another video is set up. */
    public void releasePlayer(StandardGSYVideoPlayer player) {
        if (current == player) {
            current = null;
        }
    }

    public long getCurrentPosition() {
        return current == null ? 0 : current.getCurrentPositionWhenPlaying();
    }

    public long getDuration() {
        // Always 0 in this stub, since its player reports no duration; the library's manager asks
        // its media engine for the loaded video's length.
        return current == null ? 0 : current.getDuration();
    }

    /** Leaves full screen if the playing video is in it; true when a back press was used so. */
    public static boolean backFromWindowFull(Context context) {
        StandardGSYVideoPlayer player = INSTANCE.current;
        if (player != null && player.isIfCurrentIsFullscreen()) {
            player.quitWindowFullscreen();
            return true;
        }
        return false;
    }

    public static void releaseAllVideos() {
        if (INSTANCE.current != null) {
            INSTANCE.current.release();
        }
    }
}
