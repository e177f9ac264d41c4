package cn.pribetra.app.system.activity.learn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/** The paper lists of a course (collected questions, wrong questions) open under the course's name. */
@RunWith(RobolectricTestRunner.class)
public class ExerciseListsTest {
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

    @Test
    public void collectedPapersOpenUnderTheCourse() {
        ExerciseListActivity.start(from, "101", "基础护理");
        ExerciseListActivity list = Robolectric.buildActivity(ExerciseListActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        assertEquals("基础护理", list.commonTitle.getTitle());
    }

    @Test
    public void wrongPapersOpenUnderTheCourse() {
        ErrorExerciseListActivity.start(from, "101", "基础护理");
        ErrorExerciseListActivity list = Robolectric.buildActivity(ErrorExerciseListActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        assertEquals("基础护理", list.commonTitle.getTitle());
    }
}
