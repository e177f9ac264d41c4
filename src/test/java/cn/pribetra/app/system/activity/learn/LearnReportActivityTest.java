/*
 * Drives the study report screen against a local BackendServer in its two scopes, passed as the
 * "scope" extra. Each test first writes data through the API clients: a handed-in paper, a
 * study-hour report, or a practice paper submitted through PracticeActivity. It then builds the
 * report from the intent a bare host activity recorded. Fields fill from asynchronous replies, so
 * each test polls one of them before asserting. The last test signs out first and checks that the
 * refusal appears both as a toast and as the backend's message in the empty view.
 */
package cn.pribetra.app.system.activity.learn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.uilts.AppPreferences;

import cn.pribetra.app.entity.learn.ExamAnswerCommit;

import java.util.ArrayList;
import java.util.List;

import network.ApiClients;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/** The study report, opened from the mine page (scope "user") and from the VIP page (scope "subject"). */
@RunWith(RobolectricTestRunner.class)
public class LearnReportActivityTest {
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

    /**
     * Builds one row as the exam screen sends it. Grading is left to the backend, so the picked
     * letter alone decides right or wrong.
     */
    private static ExamAnswerCommit.FullAnswer answer(String questionId, String picked) {
        ExamAnswerCommit.FullAnswer a = new ExamAnswerCommit.FullAnswer();
        a.setQuestionId(questionId);
        a.setUserAnswer(picked);
        return a;
    }

    @Test
    public void aHandedInPaperCountsInTheReport() {
        // Paper 401 handed in with one of its two questions right.
        List<ExamAnswerCommit.FullAnswer> answers = new ArrayList<>();
        // As handIn401's note says, B and C are right. So 501:B is right and 502:A is wrong: 1 of
        // 2, shown as 50.0%.
        answers.add(answer("501", "B"));
        answers.add(answer("502", "A"));
        ExamAnswerCommit commit = new ExamAnswerCommit();
        commit.setUserId("1");
        commit.setExamId("401");
        commit.setQuestionCount("2");
        commit.setFullAnswers(answers);
        commit.setErrorWQuestionDTO(new ArrayList<>());
        ApiClients.getIpService().commitUserAnswer(commit).blockingFirst();

        from.startActivity(new Intent(from, LearnReportActivity.class).putExtra("scope", "user"));
        LearnReportActivity a = Robolectric.buildActivity(LearnReportActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        // Only the total is awaited; the other fields are read straight after, so they are
        // expected to arrive with the same reply.
        LearnTestSupport.waitUntil(() -> "2".equals(a.tvTotalDoNum.getText().toString()));
        assertEquals("2", a.tvTodayDoNum.getText().toString());
        // One exercise day, because the only paper was handed in today.
        assertEquals("1", a.tvTotalExerciseDays.getText().toString());
        assertEquals("50.0%", a.tvNowCorrectRate.getText().toString());
        assertEquals(View.VISIBLE, a.examView.getVisibility());
    }

    @Test
    public void reportedStudyTimeShowsInTheReport() {
        // Ten minutes of explain audio, reported as StudyHourReporter does.
        ApiClients.getIpService().reportStudyHour("1", "audio", "501", 600, null).blockingFirst();
        from.startActivity(new Intent(from, LearnReportActivity.class).putExtra("scope", "user"));
        LearnReportActivity a = Robolectric.buildActivity(LearnReportActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        // The study hours and the report both fill these two: they agree whichever comes last.
        LearnTestSupport.waitUntil(() -> "10".equals(a.tvTotalLearnTime.getText().toString())
                && a.tvLearnTime.getText().toString().contains("10"));
    }

    @Test
    public void aPracticePaperShowsInTheSubjectReport() {
        // A practice paper of question 501 (subject 11, 护士资格) answered wrong and handed in from the practice screen.
        String json = "[{\"id\":\"501\",\"type\":\"0\",\"content\":\"成人心肺复苏时，胸外按压的频率为？\",\"answer\":\"B\","
                + "\"lstQuestionAnswer\":[{\"label\":\"A\",\"content\":\"60-80 次/分\"},{\"label\":\"B\",\"content\":\"100-120 次/分\"}]}]";
        PracticeActivity.startWithQuestions(from, json, "练习", "practice", 1);
        PracticeActivity practice = Robolectric.buildActivity(PracticeActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        View root = practice.getWindow().getDecorView();
        // The matched text view may not take clicks itself. The loop climbs parents to the first
        // view with a click listener, which is what a tap on the option reaches.
        View option = LearnTestSupport.find(root, "60-80 次/分");
        while (!option.hasOnClickListeners()) option = (View) option.getParent();
        option.performClick();
        // Submitting is taken as done once the practice screen starts its next screen, which means
        // the paper is on the backend before the report asks for it.
        practice.findViewById(R.id.tv_submit_practice).performClick();
        LearnTestSupport.waitUntil(() -> shadowOf(practice).peekNextStartedActivity() != null);

        // The subject scope reads the chosen course from this preference, and 11 is question 501's
        // subject. The key is removed at the end because the store outlives a test.
        AppPreferences.getInstance().putString("user_choose_course", "11");
        from.startActivity(new Intent(from, LearnReportActivity.class).putExtra("scope", "subject"));
        LearnReportActivity a = Robolectric.buildActivity(LearnReportActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        // Weak points, the year report and the subject progress come in separate answers: wait for all three.
        LearnTestSupport.waitUntil(() -> a.llWeakPoints.getVisibility() == View.VISIBLE
                && LearnTestSupport.find(a.llWeakPoints, "护士资格") != null
                && a.llYearReport.getVisibility() == View.VISIBLE && LearnTestSupport.find(a.llYearReport, "1 题") != null
                && "已完成 1 / 6".equals(((TextView) a.findViewById(R.id.tv_subject_progress)).getText().toString()));
        AppPreferences.getInstance().remove("user_choose_course");
    }

    @Test
    public void aSignedOutSubjectReportIsRefusedAndSaysSo() {
        // The VIP page opens the subject report without asking the user to sign in first.
        LearnTestSupport.signOut();
        from.startActivity(new Intent(from, LearnReportActivity.class).putExtra("scope", "subject"));
        LearnReportActivity a = Robolectric.buildActivity(LearnReportActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        // The refusal shows as a toast, while the empty view carries the backend's error text word
        // for word.
        LearnTestSupport.waitUntil(() -> ShadowToast.showedToast("学习报告加载失败"));
        assertEquals("userId 不能为空", a.mTvNoData.getText().toString());
    }
}
