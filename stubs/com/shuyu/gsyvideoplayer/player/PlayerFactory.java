package com.shuyu.gsyvideoplayer.player;

/**
 * Stand-in for the video player library's engine factory (the library is served by no registry):
 * remembers which engine class the players are to use.
 */
public final class PlayerFactory {
    private static Class<?> managerClass;

    private PlayerFactory() {
    }

    public static void setManagerClass(Class<?> engine) {
        managerClass = engine;
    }

    public static Class<?> getManagerClass() {
        return managerClass;
    }
}
