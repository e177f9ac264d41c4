package cn.pribetra.app.system.activity.learn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/** The daily review opened as the question bank opens it; answers are matched letter by letter. */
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
    public void showsWhatIsDueToday() {
        Activity bank = Robolectric.buildActivity(Activity.class).setup().get();
        SrsReviewActivity.start(bank, "subject");
        Intent open = shadowOf(bank).getNextStartedActivity();
        SrsReviewActivity activity = Robolectric.buildActivity(SrsReviewActivity.class, open).setup().get();
        String none = activity.getString(cn.pribetra.app.R.string.srs_none_due);
        LearnTestSupport.waitUntil(() -> activity.tvQuestion.getText().length() > 0);
        assertTrue(activity.tvQuestion.getText().toString().equals(none) || activity.llOptions.getChildCount() > 0);
    }

    @Test
    public void answersMatchInAnyOrderAndCase() {
        assertTrue(SrsReviewActivity.isCorrect("AC", "ca"));
        assertTrue(SrsReviewActivity.isCorrect("A,C", "C A"));
        assertFalse(SrsReviewActivity.isCorrect("A", "B"));
        assertFalse(SrsReviewActivity.isCorrect(null, "A"));
    }
}
