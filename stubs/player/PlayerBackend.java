package player;

import com.shuyu.gsyvideoplayer.player.IjkPlayerManager;

/**
 * Stand-in for the video player library's media engine, under the name some callers use; it is
 * the same engine as IjkPlayerManager and decodes nothing.
 */
public class PlayerBackend extends IjkPlayerManager {
}
