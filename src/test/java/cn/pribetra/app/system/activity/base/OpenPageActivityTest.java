/*
 * Checks OpenPageActivity's two-second countdown on Robolectric's paused main looper. At 1.5 s
 * nothing has started; by 2.1 s FlashScreenActivity has started and the page is finishing. A
 * countdown interrupted by stopping the page starts nothing while stopped, and it goes on after
 * the page is restarted.
 */
package cn.pribetra.app.system.activity.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OpenPageActivityTest {

    @Test
    public void opensFlashScreenAfterTwoSeconds() {
        OpenPageActivity activity = Robolectric.buildActivity(OpenPageActivity.class).setup().get();
        // 1500 ms, then 600 ms more, bracket the two-second mark: 1500 < 2000 ≤ 2100.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FlashScreenActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Sent to the background during the countdown, it opens nothing until it comes back, then goes on. */
    @Test
    public void opensNothingWhileInTheBackground() {
        ActivityController<OpenPageActivity> controller = Robolectric.buildActivity(OpenPageActivity.class).setup();
        OpenPageActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Stopped 500 ms into the countdown; the 3000 ms that follow would pass the two-second
        // mark if it were still running.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull(shadowOf(activity).getNextStartedActivity());

        controller.restart().resume();
        // 2100 ms covers the countdown after resuming, whether it starts over or goes on, since
        // either needs at most 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FlashScreenActivity.class.getName(), next.getComponent().getClassName());
    }
}
