package lifecycle;

import com.shuyu.gsyvideoplayer.GSYVideoManager;

/**
 * Stand-in for the video player library's release hook (the library is served by no registry):
 * stops every video when a page that plays them goes away.
 */
public final class AppLifecycle {
    private AppLifecycle() {
    }

    public static void releaseAll() {
        GSYVideoManager.releaseAllVideos();
    }
}
