/*
 * Robolectric tests of collected questions grouped by course, opened with a scope extra from a
 * bare host activity, against a local BackendServer with user 1 signed in. The chosen-subject
 * preference is removed in setUp and tearDown, so a value set by one test never reaches another.
 * In the user scope each course row shows its count and opens ExerciseListActivity with that
 * course's id and name. In the subject scope, with code 21 chosen, the list is empty.
 */
package cn.pribetra.app.system.activity.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import cn.pribetra.app.uilts.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/**
 * Collected questions, grouped by course: opened as the task center and the assets page open it (the user's scope) it
 * lists each course with how many of its questions the user collected, and a tap opens that course's papers; opened
 * in the subject scope (as the collect toast does) only the chosen subject's courses count.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectExercisesActivityTest {
    private BackendServer server;
    private Activity from;

    @Before
    public void setUp() {
        server = LearnTestSupport.startServer();
        LearnTestSupport.signIn("1");
        AppPreferences.getInstance().remove("user_choose_course_code");
        from = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        AppPreferences.getInstance().remove("user_choose_course_code");
        LearnTestSupport.signOut();
        LearnTestSupport.stopServer(server);
    }

    private CollectExercisesActivity open(String scope) {
        from.startActivity(new Intent(from, CollectExercisesActivity.class).putExtra("scope", scope));
        return Robolectric.buildActivity(CollectExercisesActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    @Test
    public void eachCourseIsListedWithItsCollectedQuestionsAndOpensItsPapers() {
        CollectExercisesActivity a = open("user");
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(a.recycler, "护士资格 真题冲刺") != null);
        // The counts 2 and 1 belong to the two seeded courses, one row each.
        assertNotNull(LearnTestSupport.findExact(a.recycler, "收藏2道题"));
        assertNotNull(LearnTestSupport.findExact(a.recycler, "收藏1道题"));

        ((View) a.recycler.getLayoutManager().findViewByPosition(0)).performClick();
        // The first row is 基础精讲, id 101, so tapping it starts the papers list for that course.
        Intent papers = shadowOf(a).getNextStartedActivity();
        assertEquals(ExerciseListActivity.class.getName(), papers.getComponent().getClassName());
        assertEquals("101", papers.getStringExtra("course_id"));
        assertEquals("护士资格 基础精讲", papers.getStringExtra("course_name"));
    }

    @Test
    public void theSubjectScopeLeavesOutOtherSubjectsCourses() {
        AppPreferences.getInstance().putString("user_choose_course_code", "21");
        CollectExercisesActivity a = open("subject");
        // The empty message is drawn inside the recycler, so find looks for it there.
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(a.recycler, "暂无收藏的题目") != null);
        // find on the shared prefix 护士资格 matches neither seeded course name, so both courses are
        // absent.
        assertNull(LearnTestSupport.find(a.recycler, "护士资格"));
    }
}
