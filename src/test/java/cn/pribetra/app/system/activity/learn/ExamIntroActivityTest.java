/*
 * Drives the exam intro page under Robolectric against the BackendServer. Each test signs a user
 * in, starts the page through its launch helper from a blank activity, and taps the start button.
 * It then checks either the toast that appears or the activity the page starts. setUp starts the
 * backend, and tearDown signs out before stopping it, so no sign-in carries into the next test.
 * The two quota tests share secondMockToday, which runs one full start, drops the kept paper and
 * starts again on the same subject.
 */
package cn.pribetra.app.system.activity.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import cn.pribetra.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/** The mock-exam intro opened from the question bank: starting needs a signed-in user and a chosen subject, and starts a paper of it. */
@RunWith(RobolectricTestRunner.class)
public class ExamIntroActivityTest {
    private BackendServer server;
    private Activity bank;

    @Before
    public void setUp() {
        server = LearnTestSupport.startServer();
        bank = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        LearnTestSupport.signOut();
        LearnTestSupport.stopServer(server);
    }

    private ExamIntroActivity open(String courseTypeId) {
        ExamIntroActivity.launch(bank, "护理模考", "mock", courseTypeId);
        // launch only records an intent on the bank activity. Building ExamIntroActivity from that
        // intent runs its creation with the extras launch put in. Reading the intent also takes it
        // off the queue, so each call of open must follow exactly one launch.
        return Robolectric.buildActivity(ExamIntroActivity.class, shadowOf(bank).getNextStartedActivity()).setup().get();
    }

    @Test
    public void signedOutStartAsksToSignIn() {
        LearnTestSupport.signIn("");
        ExamIntroActivity intro = open("101");
        intro.findViewById(R.id.tv_intro_start).performClick();
        assertEquals(intro.getString(R.string.copy_java_exam_intro_activity_003), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startWithoutASubjectAsksToChooseOne() {
        LearnTestSupport.signIn("1");
        ExamIntroActivity intro = open("");
        intro.findViewById(R.id.tv_intro_start).performClick();
        assertEquals(intro.getString(R.string.copy_exam_intro_need_course), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMockExamStartsWithAPaperOfTheSubject() {
        LearnTestSupport.signIn("1");
        ExamIntroActivity intro = open("11");
        intro.findViewById(R.id.tv_intro_start).performClick();
        // The start answers only after a backend round trip, so the test waits. peek leaves the
        // intent in place for the get on the next line.
        LearnTestSupport.waitUntil(() -> shadowOf(intro).peekNextStartedActivity() != null);
        assertEquals(SelmeTroActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    /** The mock scene's free quota is one a day: a second mock started today is over it, and the backend hands out no paper. */
    @Test
    public void aSecondMockExamTodayIsOverTheFreeQuota() {
        ExamIntroActivity second = secondMockToday();
        // Any toast, not the latest: an answer to the page's own loads may toast after it.
        LearnTestSupport.waitUntil(() -> ShadowToast.showedToast("模拟考试次数已用完（1/1）"));
        // This is checked only after the quota toast appeared, so the refusal has already come
        // back and no paper page was started.
        assertNull(shadowOf(second).peekNextStartedActivity());
    }

    @Test
    public void aMemberStartsASecondMockExamToday() {
        // User 1 is marked paid before both starts, so the same two starts as in the quota test
        // must end on the paper page.
        server.setPaid("1", true);
        ExamIntroActivity second = secondMockToday();
        LearnTestSupport.waitUntil(() -> shadowOf(second).peekNextStartedActivity() != null);
        assertEquals(SelmeTroActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    private ExamIntroActivity secondMockToday() {
        LearnTestSupport.signIn("1");
        ExamIntroActivity first = open("11");
        first.findViewById(R.id.tv_intro_start).performClick();
        LearnTestSupport.waitUntil(() -> shadowOf(first).peekNextStartedActivity() != null);
        shadowOf(first).getNextStartedActivity();
        // Without the paper the first start kept, the second start asks the backend again.
        ExamIntroActivity.deleteMockPaperCache();
        ExamIntroActivity second = open("11");
        second.findViewById(R.id.tv_intro_start).performClick();
        return second;
    }
}
