package router;

import com.shuyu.gsyvideoplayer.player.PlayerFactory;

/**
 * Stand-in for the video player library's engine switch, under the name some callers use: the
 * same setting as com.shuyu.gsyvideoplayer.player.PlayerFactory.
 */
public final class ActivityRouter {
    private ActivityRouter() {
    }

    public static void setBackend(Class<?> engine) {
        PlayerFactory.setManagerClass(engine);
    }
}
