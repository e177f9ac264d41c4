/*
 * Exercises the spaced-repetition review against a local backend with user 1 signed in. The main
 * test hands in an answer through the real API client so that a wrong question exists. It then
 * opens the review as the question bank does, answers and rates the question, and builds a second
 * screen from the same intent to show the rated question is no longer due. The other tests check
 * that the title bar sits outside any ScrollView and call the static answer matcher directly.
 */
package cn.pribetra.app.system.activity.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.ExamAnswerCommit;
import cn.pribetra.app.view.CommonTitleBar;

import com.google.gson.Gson;

import network.ApiClients;
import server.BackendServer;

/**
 * The daily review opened as the question bank opens it: the user's wrong questions that are due, a rated one moved on
 * to a later day; answers are matched letter by letter.
 */
@RunWith(RobolectricTestRunner.class)
public class SrsReviewActivityTest {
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
    public void showsWhatIsDueTodayAndMovesARatedQuestionOn() {
        // Paper 401 handed in with question 501 (answer B) answered A: a wrong question, due now.
        ApiClients.getIpService().commitUserAnswer(new Gson().fromJson("{\"userId\":\"1\",\"examId\":\"401\","
                + "\"fullAnswers\":[{\"questionId\":\"501\",\"userAnswer\":\"A\"}]}", ExamAnswerCommit.class)).blockingFirst();
        Activity bank = Robolectric.buildActivity(Activity.class).setup().get();
        // start gets the bank host and a subject string. The intent it starts is captured once and
        // reused for the second screen below.
        SrsReviewActivity.start(bank, "subject");
        Intent open = shadowOf(bank).getNextStartedActivity();
        SrsReviewActivity activity = Robolectric.buildActivity(SrsReviewActivity.class, open).setup().get();
        // Options are built only when the due question arrives, so a non-empty option list marks
        // the load as done.
        LearnTestSupport.waitUntil(() -> activity.llOptions.getChildCount() > 0);
        assertEquals("成人心肺复苏时，胸外按压的频率为？", activity.tvQuestion.getText().toString());
        // Taps the second option, then rates the question good. The next button turning visible
        // shows the rating went through.
        activity.llOptions.getChildAt(1).performClick();
        activity.tvRatingGood.performClick();
        LearnTestSupport.waitUntil(() -> activity.tvNext.getVisibility() == View.VISIBLE);

        // Reopening from the same intent reloads what is due. The question just rated has moved to
        // a later day, so the screen shows the none-due string.
        SrsReviewActivity later = Robolectric.buildActivity(SrsReviewActivity.class, open).setup().get();
        String none = later.getString(cn.pribetra.app.R.string.srs_none_due);
        LearnTestSupport.waitUntil(() -> none.equals(later.tvQuestion.getText().toString()));
    }

    @Test
    public void itsTitleBarStaysAboveTheScrollingQuestion() {
        Activity bank = Robolectric.buildActivity(Activity.class).setup().get();
        SrsReviewActivity.start(bank, "subject");
        SrsReviewActivity activity = Robolectric.buildActivity(SrsReviewActivity.class,
                shadowOf(bank).getNextStartedActivity()).setup().get();
        CommonTitleBar bar = activity.findViewById(R.id.common_title);
        assertEquals(activity.getString(R.string.srs_title), bar.getTitle());
        // A ScrollView among the ancestors would carry the bar off screen with the question.
        for (ViewParent p = bar.getParent(); p != null; p = p.getParent()) assertFalse(p instanceof ScrollView);
    }

    @Test
    public void answersMatchInAnyOrderAndCase() {
        // Order, case and separators do not matter: AC matches ca, and A,C matches C A.
        assertTrue(SrsReviewActivity.isCorrect("AC", "ca"));
        assertTrue(SrsReviewActivity.isCorrect("A,C", "C A"));
        assertFalse(SrsReviewActivity.isCorrect("A", "B"));
        // A null first argument gives false rather than an exception.
        assertFalse(SrsReviewActivity.isCorrect(null, "A"));
    }
}
