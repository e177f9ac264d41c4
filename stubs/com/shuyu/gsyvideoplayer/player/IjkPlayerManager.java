package com.shuyu.gsyvideoplayer.player;

/**
 * Stand-in for the video player library's ijkplayer engine (the library is served by no registry;
 * a whole media engine is not rebuilt here): the engine class the app selects through
 * PlayerFactory. It decodes nothing.
 */
public class IjkPlayerManager {

    private static int logLevel;

    /** The engine's log level (8 = silent). */
    public static void setLogLevel(int level) {
        // Only kept here; the library hands it to each ijkplayer it creates.
        logLevel = level;
    }
}
