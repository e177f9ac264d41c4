/*
 * Checks the guardian daily report end to end against a local BackendServer. It hands in a paper
 * and signs in for coins through the API clients, opens the report screen through its own start
 * method, taps the generate button and waits for the summary text. It then opens a second,
 * separate instance to see the report read back. setUp signs in after startServer, which begins
 * from an empty store, and tearDown signs out before stopping the server.
 */
package cn.pribetra.app.system.activity.learn;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.ExamAnswerCommit;

import java.util.Collections;

import network.ApiClients;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/** The guardian's daily report: made from today's handed-in papers and sign-in, and read back on the next visit. */
@RunWith(RobolectricTestRunner.class)
public class GuardianDailyReportActivityTest {
    private BackendServer server;
    private Activity from;

    @Before
    public void setUp() {
        server = LearnTestSupport.startServer();
        LearnTestSupport.signIn("1");
        // A bare host activity: open() reads the intent it recorded to build the screen under
        // test.
        from = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        LearnTestSupport.signOut();
        LearnTestSupport.stopServer(server);
    }

    @Test
    public void generatedReportCountsTodaysPaperAndIsThereNextTime() {
        // Only 502 is sent as wrong and no full answer list goes in. The expected "2 answered, 1
        // right" follows from paper 401's two questions with one marked wrong: 1 of 2 is 50%.
        ExamAnswerCommit.ErrorWQuestion wrong = new ExamAnswerCommit.ErrorWQuestion();
        wrong.setQuestionId("502");
        wrong.setUserAnswer("A");
        ExamAnswerCommit paper = new ExamAnswerCommit();
        paper.setUserId("1");
        paper.setExamId("401");
        paper.setErrorWQuestionDTO(Collections.singletonList(wrong));
        ApiClients.getIpService().commitUserAnswer(paper).blockingFirst();
        // The coin sign-in is what the summary's 连续 1 天 streak is expected to reflect.
        ApiClients.getIpService().signCoin("1").blockingFirst();

        GuardianDailyReportActivity a = open();
        View root = a.getWindow().getDecorView();
        // findExact needs the whole trimmed label, so a longer text that merely contains the label
        // is never clicked.
        LearnTestSupport.findExact(root, a.getString(R.string.guardian_report_generate)).performClick();
        // Polled because the generated report comes back asynchronously after the click.
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(root, "答题 2 道 · 答对 1 道（50%）· 连续 1 天") != null);
        assertNotNull(LearnTestSupport.find(root, "最薄弱：基础护理 练习一"));

        // A fresh activity holds nothing from the first one, so finding the rate here shows the
        // report was stored and read back.
        GuardianDailyReportActivity again = open();
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(again.getWindow().getDecorView(), "答对 1 道（50%）") != null);
    }

    /**
     * Goes through the screen's own start method so the extras are the ones the app builds.
     * Robolectric only records the started intent, so it is built here by hand, and each call
     * consumes one recorded intent.
     */
    private GuardianDailyReportActivity open() {
        GuardianDailyReportActivity.start(from);
        return Robolectric.buildActivity(GuardianDailyReportActivity.class, shadowOf(from).getNextStartedActivity())
                .setup().get();
    }
}
