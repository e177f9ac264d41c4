package cn.pribetra.app.system.activity.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.ExamAnswerCommit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.BackendServer;

/**
 * The exam flow against the backend stand-in: a paper is opened as the question bank opens it,
 * one question is answered right and the other left open, the paper is submitted, the report shows
 * the result and its wrong-answer entry brings the screen back to the wrong questions.
 */
@RunWith(RobolectricTestRunner.class)
public class ExamFlowTest {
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
    public void answerSubmitAndSeeTheReportAndTheWrongAnswers() {
        Activity bank = Robolectric.buildActivity(Activity.class).setup().get();
        SelmeTroActivity.startExam(bank, 0, "401");
        Intent open = shadowOf(bank).getNextStartedActivity();
        SelmeTroActivity exam = Robolectric.buildActivity(SelmeTroActivity.class, open).setup().get();
        View root = exam.getWindow().getDecorView();
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(root, "胸外按压的频率") != null);
        // The top-left tag names question 501's type (1: a single-choice question).
        assertEquals("单选题", ((android.widget.TextView) exam.findViewById(R.id.tv_nav_type_tag)).getText().toString());

        // Question 1: pick the right option (B).
        ((View) LearnTestSupport.findExact(root, "100-120 次/分").getParent()).performClick();
        // Submit with question 2 unanswered: the confirm dialog asks first.
        exam.findViewById(R.id.tv_submit).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        LearnTestSupport.findExact(confirm.getWindow().getDecorView(), "交卷").performClick();

        LearnTestSupport.waitUntil(() -> {
            Intent next = shadowOf(exam).peekNextStartedActivityForResult() == null ? null
                    : shadowOf(exam).peekNextStartedActivityForResult().intent;
            return next != null && next.getComponent().getClassName().equals(AnswerReportActivity.class.getName());
        });
        Intent reportIntent = shadowOf(exam).getNextStartedActivityForResult().intent;
        assertNotNull(reportIntent.getSerializableExtra("answer_report"));
        ExamAnswerCommit commit = (ExamAnswerCommit) reportIntent.getSerializableExtra("user_exam_commit_bean");
        assertEquals(1, commit.getErrorWQuestionDTO().size());

        AnswerReportActivity report = Robolectric.buildActivity(AnswerReportActivity.class, reportIntent).setup().get();
        // The handed-in paper (one of two right) is among the recent results.
        LearnTestSupport.waitUntil(() -> report.tvRecent10.getText().toString().contains("50%"));
        // The hand-in reaches the stored daily do-question task.
        int n = reportIntent.getIntExtra("course_size", 0);
        LearnTestSupport.waitUntil(() -> report.getString(R.string.copy_task2_report_done, n).equals(report.tvTaskProgress.getText().toString()));
        report.findViewById(R.id.rl_error_parsing).performClick();
        assertTrue(report.isFinishing());
        Intent back = shadowOf(report).getResultIntent();
        assertTrue(back.getBooleanExtra("user_wrong_exam", false));

        shadowOf(exam).receiveResult(reportIntent, shadowOf(report).getResultCode(), back);
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(root, "测量口腔温度的时间") != null);
        // Its statistics count the one wrong hand-in.
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(root, "我的正确率：0.0%") != null);
    }
}
