/*
 * Checks screens whose numbers the local backend works out from stored hand-ins, with user 1
 * signed in. handIn401 records answers for paper 401 before a screen opens. Each screen is opened
 * by its start method and built from the intent the host recorded, so a later open sees the
 * earlier hand-in. The chapter test expects a rate after one hand-in, and the weak-point test
 * compares the page before and after a hand-in.
 */
package cn.pribetra.app.system.activity.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import cn.pribetra.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/** Study screens whose answers the stand-in works out from the store: they change after the user's hand-ins. */
@RunWith(RobolectricTestRunner.class)
public class StudyStoreAnswersTest {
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

    private <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    @Test
    public void theChapterTreeShowsTheSubjectsChaptersAndTheUsersRate() {
        // Hands in B then A, and the chapter tree must then show the 50% rate these produce.
        LearnTestSupport.handIn401("B", "A");
        // Subject id 11 and title 护理题库 are passed the way the bank page's callers pass them.
        QuestionBankDetailActivity.start(from, "11", "护理题库");
        View root = open(QuestionBankDetailActivity.class).getWindow().getDecorView();
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(root, "第一节 生命体征与急救") != null);
        assertNotNull(LearnTestSupport.find(root, "第一节 慢性病护理"));
        assertNotNull(LearnTestSupport.find(root, "50%"));
    }

    @Test
    public void weakPointPracticeIsBuiltFromTheWrongQuestions() {
        WrongGroupSpecialActivity.start(from);
        WrongGroupSpecialActivity before = open(WrongGroupSpecialActivity.class);
        // Before any hand-in, the page shows the none string.
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(root(before), before.getString(R.string.wrong_special_none)) != null);

        // A hand-in with a wrong answer leaves exactly one question to redo.
        LearnTestSupport.handIn401("A", "C");
        WrongGroupSpecialActivity.start(from);
        WrongGroupSpecialActivity after = open(WrongGroupSpecialActivity.class);
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(root(after), "1 道错题待重练") != null);
        LearnTestSupport.findExact(root(after), after.getString(R.string.wrong_special_start)).performClick();
        // The start button must launch PracticeActivity.
        assertEquals(PracticeActivity.class.getName(), shadowOf(after).getNextStartedActivity().getComponent().getClassName());
    }

    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }
}
