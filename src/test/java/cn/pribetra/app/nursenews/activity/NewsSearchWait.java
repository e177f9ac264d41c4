/*
 * Polls a condition for up to 20 seconds of wall-clock time. Each round moves the main looper's
 * clock ahead 20 ms and sleeps 20 ms of real time so replies from the server can be posted. It
 * fails with "timed out" if the condition still does not hold.
 */
package cn.pribetra.app.nursenews.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until a condition holds (answers from the backend stand-in arrive on it). */
final class NewsSearchWait {
    private NewsSearchWait() {
    }

    static void until(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and polling continues until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
