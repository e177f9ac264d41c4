/*
 * Opens the wrong-question retry page through its start method for user "1", with a BackendServer
 * started before each test, and checks that when the backend reports no wrong questions the page
 * shows its none message and keeps the start button disabled. Sign-out comes before the server
 * stops after each test.
 */
package cn.pribetra.app.system.activity.learn;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import cn.pribetra.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/** The wrong-question retry opened from the Mine tab (needs PracticeActivity in the build). */
@RunWith(RobolectricTestRunner.class)
public class WrongGroupSpecialActivityTest {
    private BackendServer server;
    private Activity from;

    @Before
    public void setUp() {
        server = LearnTestSupport.startServer();
        LearnTestSupport.signIn("1");
        from = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        LearnTestSupport.signOut();
        LearnTestSupport.stopServer(server);
    }

    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    @Test
    public void wrongRetryWithNoWrongQuestionsCannotStart() {
        WrongGroupSpecialActivity.start(from);
        WrongGroupSpecialActivity a = Robolectric.buildActivity(WrongGroupSpecialActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        // The message appears only after the reply arrives, so the enabled state is checked only
        // once it is shown.
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(root(a), a.getString(R.string.wrong_special_none)) != null);
        assertFalse(LearnTestSupport.find(root(a), a.getString(R.string.wrong_special_start)).isEnabled());
    }

}
