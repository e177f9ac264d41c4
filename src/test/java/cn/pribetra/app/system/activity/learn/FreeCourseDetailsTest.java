package cn.pribetra.app.system.activity.learn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/** A free chapter's papers, opened from the question bank with the chapter (category) id. */
@RunWith(RobolectricTestRunner.class)
public class FreeCourseDetailsTest {
    private BackendServer server;

    @Before
    public void setUp() {
        server = LearnTestSupport.startServer();
        LearnTestSupport.signIn("1");
    }

    @After
    public void tearDown() {
        LearnTestSupport.signOut();
        LearnTestSupport.stopServer(server);
    }

    @Test
    public void theChaptersPapersAreListed() {
        Activity bank = Robolectric.buildActivity(Activity.class).setup().get();
        FreeCourseDetails.start(bank, "11", "301", 1, "基础护理");
        FreeCourseDetails a = Robolectric.buildActivity(FreeCourseDetails.class, shadowOf(bank).getNextStartedActivity()).setup().get();
        View root = a.getWindow().getDecorView();
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(root, "基础护理 练习一") != null);
    }
}
