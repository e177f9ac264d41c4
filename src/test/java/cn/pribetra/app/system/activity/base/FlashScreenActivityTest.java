/*
 * Checks where FlashScreenActivity routes a signed-in user. The agreement is accepted and user 3
 * signed in against a local backend. With no subject chosen, the first launch goes to
 * ChooseSubjectActivity. After a course is submitted for that user through the API client, the
 * next launch goes to MainActivity.
 */
package cn.pribetra.app.system.activity.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import cn.pribetra.app.MainActivity;
import cn.pribetra.app.system.activity.login.ChooseSubjectActivity;
import cn.pribetra.app.system.activity.min.MineTestSupport;
import cn.pribetra.app.uilts.UserAgreementManager;

import java.time.Duration;

import network.ApiClients;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/** The flash screen sends a signed-in user who has not chosen a subject to choose one, and the others on to the main page. */
@RunWith(RobolectricTestRunner.class)
public class FlashScreenActivityTest {
    private BackendServer server;

    @Before
    public void setUp() {
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
        UserAgreementManager.setAgreed(true);
        MineTestSupport.signIn("3");
    }

    @After
    public void tearDown() {
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    /** Where the flash screen goes once its countdown ends, after the first-entry answer has come. */
    private static String next() {
        Activity flash = Robolectric.buildActivity(FlashScreenActivity.class).setup().get();
        // For 1.5 real seconds the main looper is idled repeatedly, so an answer arriving from the
        // backend on another thread can be posted back and handled.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idle();
        Intent started = null;
        // Then up to eight simulated seconds pass one at a time, stopping at the first started
        // activity; if none starts, started stays null and the next line throws.
        for (int second = 0; second < 8 && started == null; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            started = shadowOf(flash).getNextStartedActivity();
        }
        return started.getComponent().getClassName();
    }

    @Test
    public void aUserWithoutASubjectChoosesOneFirst() {
        assertEquals(ChooseSubjectActivity.class.getName(), next());
        // The subject page saves the choice.
        ApiClients.getIpService().userSubmitCourse("11", "3").blockingFirst();
        assertEquals(MainActivity.class.getName(), next());
    }
}
