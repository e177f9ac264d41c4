package playback;

import android.app.Activity;

import com.shuyu.gsyvideoplayer.GSYVideoManager;

/**
 * Stand-in for the video player library's back-press hook (the library is served by no registry).
 */
public final class AppLifecycle {
    private AppLifecycle() {
    }

    /** A back press first leaves the video's full screen; true when it did. */
    public static boolean consumeBack(Activity activity) {
        return GSYVideoManager.backFromWindowFull(activity);
    }
}
