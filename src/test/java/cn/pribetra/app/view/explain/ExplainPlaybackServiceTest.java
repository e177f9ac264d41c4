/*
 * Drives ExplainPlaybackService the way the players do. A statically registered Host receives the
 * transport calls, and startPlayback asks the application to start the service. Robolectric's
 * ServiceController then creates the service from that Intent and feeds it start commands. The
 * tests read the posted notification's title and first action, send TOGGLE and STOP intents, and
 * switch lectures while advancing the main looper.
 */
package cn.pribetra.app.view.explain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The lock-screen/notification playback service as the explain and listen players start it. */
@RunWith(RobolectricTestRunner.class)
public class ExplainPlaybackServiceTest {
    /**
     * Records each host callback in order, so one assertion can compare the whole sequence.
     */
    private final List<String> calls = new ArrayList<>();
    private final ExplainPlaybackService.Host host = new ExplainPlaybackService.Host() {
        @Override
        public void onTransportPlay() {
            calls.add("play");
        }

        @Override
        public void onTransportPause() {
            calls.add("pause");
        }

        @Override
        public void onTransportSeekTo(long posMs) {
            calls.add("seek");
        }
    };

    @After
    public void tearDown() {
        // setHost and unregisterHost are static calls, so the registration is removed after each
        // test instead of staying for the next one.
        ExplainPlaybackService.unregisterHost(host);
    }

    @Test
    public void startedPlaybackShowsTitleAndItsButtonsDriveTheHost() {
        Application app = RuntimeEnvironment.getApplication();
        ExplainPlaybackService.setHost(host);
        ExplainPlaybackService.startPlayback(app, "第3讲 心脏的泵血", 60_000L, true, 1_000L, 1f);

        // Robolectric records a started service's Intent instead of running it. The test therefore
        // builds the service from that same Intent and issues start id 1 itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ExplainPlaybackService.class.getName(), started.getComponent().getClassName());
        ServiceController<ExplainPlaybackService> controller =
                Robolectric.buildService(ExplainPlaybackService.class, started).create().startCommand(0, 1);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("第3讲 心脏的泵血", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        // With true passed to startPlayback, the first action carries the pause label.
        assertEquals("暂停", String.valueOf(shown.actions[0].title));

        // The notification's pause button while playing pauses the player; its stop button pauses and ends the service.
        controller.withIntent(new Intent(app, ExplainPlaybackService.class).setAction("cn.pribetra.app.explain.TOGGLE"))
                .startCommand(0, 2);
        // Start ids rise with each command, 2 for TOGGLE and 3 for STOP, as the system would
        // assign them.
        controller.withIntent(new Intent(app, ExplainPlaybackService.class).setAction("cn.pribetra.app.explain.STOP"))
                .startCommand(0, 3);
        // TOGGLE while playing gives one pause and STOP gives a second; no play or seek call
        // appears.
        assertEquals(List.of("pause", "pause"), calls);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    /** A lecture stopped and another started at once: the notification shows the new one, not the stopped one's ticks. */
    @Test
    public void aStoppedLecturesProgressNoLongerShowsOnceTheNextHasStarted() {
        Application app = RuntimeEnvironment.getApplication();
        ExplainPlaybackService.startPlayback(app, "第3讲 心脏的泵血", 60_000L, true, 1_000L, 1f);
        ServiceController<ExplainPlaybackService> first = Robolectric.buildService(ExplainPlaybackService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Advancing the main looper by a second lets any progress updates the first lecture posted
        // run before it is stopped and destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ExplainPlaybackService.stopPlayback(app);
        first.destroy();
        ExplainPlaybackService.startPlayback(app, "第4讲 血液循环", 60_000L, true, 0L, 1f);
        ServiceController<ExplainPlaybackService> next = Robolectric.buildService(ExplainPlaybackService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // A further 1.5 s gives a leftover update from the first lecture time to run, yet the
        // notification must still carry the second title.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("第4讲 血液循环", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        next.destroy();
    }
}
