package cn.pribetra.app.system.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.min.MineTestSupport;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/** A course's page: its name, price in coins and learners, from the backend; off the shelf, its empty view. */
@RunWith(RobolectricTestRunner.class)
public class CourseDetailsActivityTest {
    private BackendServer server;

    @Before
    public void setUp() {
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
    }

    @After
    public void tearDown() {
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    @Test
    public void showsTheCourseFromTheBackend() throws InterruptedException {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        CourseDetailsActivity.start(caller, "101");
        Intent started = shadowOf(caller).getNextStartedActivity();
        CourseDetailsActivity activity = Robolectric.buildActivity(CourseDetailsActivity.class, started).setup().get();
        TextView name = activity.findViewById(R.id.tv_course_des);
        long end = System.currentTimeMillis() + 20_000;
        while (name.getText().length() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertEquals("护士资格 基础精讲", name.getText().toString());
        assertEquals("19900学币", ((TextView) activity.findViewById(R.id.tv_old_price)).getText().toString());
        assertEquals("已学习：120", ((TextView) activity.findViewById(R.id.tv_learns_num)).getText().toString());
        // The course's first tab is its info tab, which shows the course's detail.
        MineTestSupport.waitUntil(() -> MineTestSupport.shows(activity.getWindow().getDecorView(), "覆盖基础护理、内外科护理的核心考点。"));
    }
}
