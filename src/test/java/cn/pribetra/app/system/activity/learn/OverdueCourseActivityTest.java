/*
 * Builds OverdueCourseActivity directly from an intent after open() signs in, against a local
 * BackendServer. The backend is expected to hold an expired course for user 2 and a valid one for
 * user 1. The list fills from an asynchronous reply, so each test waits for either the validity
 * line or the empty word in the recycler. Teardown also removes video_last_course_id so it does
 * not carry into later tests.
 */
package cn.pribetra.app.system.activity.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import cn.pribetra.app.system.activity.home.CourseDetailsActivity;
import cn.pribetra.app.uilts.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

/**
 * Expired courses, opened as its intent says (nothing in the app starts it): a course whose validity has closed is
 * listed with its validity and opens its details; a course still valid is not listed.
 */
@RunWith(RobolectricTestRunner.class)
public class OverdueCourseActivityTest {
    private BackendServer server;

    @Before
    public void setUp() {
        server = LearnTestSupport.startServer();
    }

    @After
    public void tearDown() {
        AppPreferences.getInstance().remove("video_last_course_id");
        LearnTestSupport.signOut();
        LearnTestSupport.stopServer(server);
    }

    private OverdueCourseActivity open(String userId) {
        // The user is stored before the activity is built, so the request made during setup
        // already sees it.
        LearnTestSupport.signIn(userId);
        return Robolectric.buildActivity(OverdueCourseActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OverdueCourseActivity.class)).setup().get();
    }

    @Test
    public void anExpiredCourseIsListedAndOpensItsDetails() {
        OverdueCourseActivity a = open("2");
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(a.recycler, "有效期：2025-01-01 - 2025-12-31") != null);
        ((View) a.recycler.getLayoutManager().findViewByPosition(0)).performClick();
        Intent details = shadowOf(a).getNextStartedActivity();
        assertEquals(CourseDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("102", details.getStringExtra("course_id"));
    }

    @Test
    public void aCourseStillValidIsNotListed() {
        OverdueCourseActivity a = open("1");
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(a.recycler, "暂无过期课程") != null);
        // Checked only once the empty word shows, so the reply has arrived; null means no row
        // carries a validity line.
        assertNull(LearnTestSupport.find(a.recycler, "有效期"));
    }
}
