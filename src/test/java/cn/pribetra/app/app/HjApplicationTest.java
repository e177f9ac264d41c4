/*
 * Checks HjApplication, the application that Robolectric creates from the manifest: its static
 * instance, the static activity stack, the current-activity tracker, exitApp and the reminder sent
 * on headset or power broadcasts. The activity stack and the store in AppPreferences outlive a
 * single test, so every test starts and ends by clearing the store, and the test that starts
 * background init also clears the static DAO session it opened. Activities are plain
 * android.app.Activity instances, so all tracking comes from the application itself and not from
 * any activity base class.
 */
package cn.pribetra.app.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import cn.pribetra.app.system.activity.min.MineTestSupport;
import cn.pribetra.app.uilts.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HjApplicationTest {
    /**
     * Runs before and after each test, so the reminder timestamp and other stored values never
     * reach the next test.
     */
    @Before
    @After
    public void clearStore() {
        MineTestSupport.clearStore();
    }


    @Test
    public void onCreateRunsThroughAndTracksActivities() {
        // The manifest's application, created and started by Robolectric as the system would.
        HjApplication app = (HjApplication) RuntimeEnvironment.getApplication();
        assertSame(app, HjApplication.getInstance());
        // Empty at the start, which relies on earlier tests having destroyed or finished their
        // activities.
        assertTrue(HjApplication.getActivityStack().isEmpty());

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        // Both activities are on the stack as soon as setup has run their lifecycle.
        assertEquals(2, HjApplication.getActivityStack().size());

        // Only a full teardown removes an activity; the second one, still running, stays tracked.
        first.pause().stop().destroy();
        assertFalse(HjApplication.getActivityStack().contains(first.get()));
        assertTrue(HjApplication.getActivityStack().contains(second.get()));
    }

    @Test
    public void theVisiblePageStaysCurrentWhenThePageLeftBehindStopsLast() throws ReflectiveOperationException {
        HjApplication app = (HjApplication) RuntimeEnvironment.getApplication();
        // The launcher starts the tracker on its start-up thread: a page coming back shows when it is registered.
        app.startBackgroundInit();
        ActivityController<Activity> earlier = Robolectric.buildActivity(Activity.class).setup();
        // Background init may not have registered the tracker yet, so the page is paused and
        // resumed over and over until a resume is recorded as the current activity.
        MineTestSupport.waitUntil(() -> earlier.pause().resume().get() == app.getCurrentActivity());
        // Torn down so it cannot count as the current page in the steps below.
        earlier.pause().stop().destroy();
        // Going from one page to the next: the first pauses, the next comes up, then the first stops.
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        first.pause();
        ActivityController<Activity> next = Robolectric.buildActivity(Activity.class).setup();
        // first stops only after next has resumed, the order a real page change has.
        first.stop();

        // The late stop of the page left behind must not replace the page in front as the current
        // activity.
        assertSame(next.get(), app.getCurrentActivity());
        first.destroy();
        next.pause().stop().destroy();
        // The start-up thread also opened the news cache: once it has, it is closed for the next test.
        MineTestSupport.waitUntil(() -> HjApplication.getDaoSession() != null);
        // Cleared through reflection because the field is a private static that would otherwise
        // carry the open session into the next test.
        Field cache = HjApplication.class.getDeclaredField("daoSession");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    @Test
    public void exitAppFinishesEveryTrackedActivity() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Activity b = Robolectric.buildActivity(Activity.class).setup().get();

        // Finishes every tracked activity and empties the stack in one call.
        HjApplication.exitApp();

        assertTrue(a.isFinishing());
        assertTrue(b.isFinishing());
        assertTrue(HjApplication.getActivityStack().isEmpty());
    }

    @Test
    public void headsetPlugInRemindsOnceAMinuteAndUnplugDoesNot() {
        Context app = RuntimeEnvironment.getApplication();
        // A last reminder time of 0 is long past, so the first plug-in is outside the 60 s window.
        AppPreferences.getInstance().putLong("study_moment_last_ts", 0L);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // state 0 is an unplug, which sends no reminder.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        // state 1 is a plug-in, which posts one reminder notification.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        // Power connected right after: still inside the 60 s window, so no second reminder.
        nm.cancelAll();
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }
}
