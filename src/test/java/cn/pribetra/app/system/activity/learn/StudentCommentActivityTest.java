/*
 * Opens the student comments screen with the intent a course tab would send, carrying course_id
 * 101, against a local backend with user 1 signed in. The intent is started from a plain host and
 * read back from its shadow, so the activity receives it exactly as sent. The test then waits for
 * one comment's text and another row's commenter name to appear.
 */
package cn.pribetra.app.system.activity.learn;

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

/** The course's student comments, opened from the course study tabs with the course id. */
@RunWith(RobolectricTestRunner.class)
public class StudentCommentActivityTest {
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
    public void theCoursesCommentsAreListed() {
        Activity tab = Robolectric.buildActivity(Activity.class).setup().get();
        tab.startActivity(new Intent(tab, StudentCommentActivity.class).putExtra("course_id", "101"));
        StudentCommentActivity a = Robolectric.buildActivity(StudentCommentActivity.class,
                shadowOf(tab).getNextStartedActivity()).setup().get();
        View root = a.getWindow().getDecorView();
        // Each find is polled because rows appear only after the comments request answers.
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(root, "讲得很清楚，考点全面。") != null);
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(root, "学员二号") != null);
    }
}
