package com.shuyu.gsyvideoplayer.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

/**
 * Stand-in for the video player library's orientation helper (the library is served by no
 * registry): turns the screen to landscape for the player's full screen and back, while enabled.
 */
public class OrientationUtils {
    private final Activity activity;
    private final StandardGSYVideoPlayer player;
    private boolean enabled = true;
    private boolean landscape;

    public OrientationUtils(Activity activity, StandardGSYVideoPlayer player) {
        this.activity = activity;
        this.player = player;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Starts following the player: it begins in portrait. */
    public void init() {
        // No sensor is watched here, so the screen turns only through toggleOrientation and
        // handleBack; the library's helper also follows the device's rotation.
        landscape = false;
    }

    /** The full-screen control: landscape when portrait, portrait when landscape. */
    public void toggleOrientation() {
        if (!enabled) {
            return;
        }
        landscape = !landscape;
        activity.setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /** Back from full screen: returns to portrait. */
    public void handleBack() {
        if (landscape) {
            landscape = false;
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public void release() {
        enabled = false;
    }

    public void destroy() {
        release();
    }
}
