/*
 * Checks a course's collected-question and wrong-question paper lists under Robolectric, against
 * the BackendServer with user 1 signed in from setUp. Each test first writes to the backend
 * through the same ApiClients service the app uses, blocking until it answers. It then starts the
 * list from a blank activity and builds it from the recorded intent. The list loads
 * asynchronously, so the tests wait until the recycler's adapter becomes a SingleExerciseAdapter
 * before reading its papers. tearDown signs out and stops the backend.
 */
package cn.pribetra.app.system.activity.learn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.learn.SingleExerciseAdapter;
import cn.pribetra.app.entity.learn.CollectExercisesSingle;
import cn.pribetra.app.entity.learn.ExamAnswerCommit;

import com.google.gson.Gson;

import network.ApiClients;
import server.BackendServer;

/**
 * The paper lists of a course (collected questions, wrong questions) open under the course's name, with the papers the
 * user's questions come from, by category.
 */
@RunWith(RobolectricTestRunner.class)
public class ExerciseListsTest {
    private BackendServer server;
    private Activity from;

    @Before
    public void setUp() {
        server = LearnTestSupport.startServer();
        // Every test acts as user 1, so the seeded collects and the hand-in below belong to the
        // list's user.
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
        // Seeded: two questions of paper 401 (category 301); one of paper 402 (category 302) is collected now.
        ApiClients.getIpService().saveUserCollect("101", "1", "402", "503").blockingFirst();
        ExerciseListActivity.start(from, "101", "基础护理");
        ExerciseListActivity list = Robolectric.buildActivity(ExerciseListActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        // The name passed to start becomes the page title unchanged.
        assertEquals("基础护理", list.commonTitle.getTitle());
        LearnTestSupport.waitUntil(() -> list.recycler.getAdapter() instanceof SingleExerciseAdapter);
        // The title list holds one entry per category that has a collected question: 301 and 302
        // after the new collect.
        assertEquals(2, list.titleAdapter.getData().size());
        CollectExercisesSingle paper = ((SingleExerciseAdapter) list.recycler.getAdapter()).getData().get(0);
        assertEquals("基础护理 练习一", paper.getTitle());
        // The first paper counts the two seeded questions collected from it.
        assertEquals(2, paper.getIncorrectQuestionCount());
        // Each paper row offers its two actions by name.
        LearnTestSupport.waitUntil(() -> list.recycler.getChildCount() > 0);
        // Rows exist only once the recycler has laid them out, hence the wait before reading the
        // first child.
        View row = list.recycler.getChildAt(0);
        assertEquals("查看", ((TextView) row.findViewById(R.id.tv_look)).getText().toString());
        assertEquals("练习", ((TextView) row.findViewById(R.id.tv_do_practice)).getText().toString());
    }

    @Test
    public void aQuestionCollectedAgainCountsOnce() {
        // Seeded: question 501 of paper 401 is collected already.
        ApiClients.getIpService().saveUserCollect("101", "1", "401", "501").blockingFirst();
        ExerciseListActivity.start(from, "101", "基础护理");
        ExerciseListActivity list = Robolectric.buildActivity(ExerciseListActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        LearnTestSupport.waitUntil(() -> list.recycler.getAdapter() instanceof SingleExerciseAdapter);
        // Question 501 plus the other seeded question of paper 401 make 2; collecting 501 again
        // must not raise it to 3.
        assertEquals(2, ((SingleExerciseAdapter) list.recycler.getAdapter()).getData().get(0).getIncorrectQuestionCount());
    }

    @Test
    public void wrongPapersOpenUnderTheCourse() {
        // Paper 401 handed in with question 501 (answer B) answered A.
        ApiClients.getIpService().commitUserAnswer(new Gson().fromJson("{\"userId\":\"1\",\"examId\":\"401\","
                + "\"fullAnswers\":[{\"questionId\":\"501\",\"userAnswer\":\"A\"}]}", ExamAnswerCommit.class)).blockingFirst();
        ErrorExerciseListActivity.start(from, "101", "基础护理");
        ErrorExerciseListActivity list = Robolectric.buildActivity(ErrorExerciseListActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        assertEquals("基础护理", list.commonTitle.getTitle());
        LearnTestSupport.waitUntil(() -> list.recycler.getAdapter() instanceof SingleExerciseAdapter);
        // The wrong-question list shows no category title row.
        assertEquals(View.GONE, list.recyclerTitle.getVisibility());
        CollectExercisesSingle paper = ((SingleExerciseAdapter) list.recycler.getAdapter()).getData().get(0);
        assertEquals("401", paper.getExamId());
        // One wrongly answered question gives a count of 1.
        assertEquals(1, paper.getIncorrectQuestionCount());
    }
}
