package cn.pribetra.app.system.activity.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/** Collected courses, opened from the mine page: lists the user's collected course; in manage mode a tap ticks it for deletion. */
@RunWith(RobolectricTestRunner.class)
public class CollectCourseActivityTest {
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
    public void theCollectedCourseIsListedAndTicksInManageMode() {
        Activity mine = Robolectric.buildActivity(Activity.class).setup().get();
        mine.startActivity(new Intent(mine, CollectCourseActivity.class).putExtra("scope", "user"));
        CollectCourseActivity a = Robolectric.buildActivity(CollectCourseActivity.class,
                shadowOf(mine).getNextStartedActivity()).setup().get();
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(a.recycler, "护士资格 基础精讲") != null);
        assertEquals(View.VISIBLE, a.tvManage.getVisibility());

        a.tvManage.performClick();
        LearnTestSupport.waitUntil(() -> !a.recycler.isLayoutRequested());
        ((View) a.recycler.getLayoutManager().findViewByPosition(0)).performClick();
        assertTrue("row ticked", a.tvDeleteCollect.isEnabled());
        assertEquals("已选1门课程", a.tvSelCount.getText().toString());
    }
}
