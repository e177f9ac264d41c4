package player;

import android.util.Log;

/** Stand-in for the video player library's debug log (the library is served by no registry). */
public final class PlayerLog {
    private PlayerLog() {
    }

    public static void print(String message) {
        Log.d("PlayerLog", message);
    }
}
