package com.shuyu.gsyvideoplayer.utils;

import android.util.Log;

/** Stand-in for the video player library's debug log (the library is served by no registry). */
public final class Debuger {
    private Debuger() {
    }

    public static void print(String message) {
        // Logs every message; the library's Debuger stays silent unless debug logging has been
        // switched on.
        Log.d("PlayerLog", message);
    }
}
