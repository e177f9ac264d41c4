/*
 * Runs SelmeTroActivity exams against the backend server for signed-in user 1. Each paper is
 * started the way a caller would start it, either through SelmeTroActivity.startExam or through
 * the 我的课程 path. The test then answers, hands in, and builds AnswerReportActivity from the intent
 * the exam recorded. The report's result is handed back with receiveResult, and that is how the
 * exam page switches to the wrong questions or to the full parsing. Papers, questions and other
 * users' answers are added directly to the server's stored lists before the page opens, so the
 * page reads them when it loads.
 */
package cn.pribetra.app.system.activity.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.ExamAnswerCommit;
import cn.pribetra.app.system.activity.min.MineTestSupport;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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
        // A plain activity is the caller, so the intent startExam records is the one that opens
        // the exam.
        Activity bank = Robolectric.buildActivity(Activity.class).setup().get();
        SelmeTroActivity.startExam(bank, 0, "401");
        Intent open = shadowOf(bank).getNextStartedActivity();
        SelmeTroActivity exam = Robolectric.buildActivity(SelmeTroActivity.class, open).setup().get();
        View root = exam.getWindow().getDecorView();
        // Questions load after setup; once 501's text is found, the first page is bound.
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(root, "胸外按压的频率") != null);
        // The top-left tag names question 501's type (1: a single-choice question).
        assertEquals("单选题", ((android.widget.TextView) exam.findViewById(R.id.tv_nav_type_tag)).getText().toString());

        // Question 1: pick the right option (B).
        ((View) LearnTestSupport.findExact(root, "100-120 次/分").getParent()).performClick();
        // Submit with question 2 unanswered: the confirm dialog asks first.
        exam.findViewById(R.id.tv_submit).performClick();
        // The dialog shows because question 2 has no answer; its 交卷 button confirms the hand-in.
        Dialog confirm = ShadowDialog.getLatestDialog();
        LearnTestSupport.findExact(confirm.getWindow().getDecorView(), "交卷").performClick();

        // The report is started for a result, so only that record is read, and the started class
        // must be AnswerReportActivity.
        LearnTestSupport.waitUntil(() -> {
            Intent next = shadowOf(exam).peekNextStartedActivityForResult() == null ? null
                    : shadowOf(exam).peekNextStartedActivityForResult().intent;
            return next != null && next.getComponent().getClassName().equals(AnswerReportActivity.class.getName());
        });
        Intent reportIntent = shadowOf(exam).getNextStartedActivityForResult().intent;
        assertNotNull(reportIntent.getSerializableExtra("answer_report"));
        ExamAnswerCommit commit = (ExamAnswerCommit) reportIntent.getSerializableExtra("user_exam_commit_bean");
        // The unanswered question is the one wrong entry; 501 was answered right.
        assertEquals(1, commit.getErrorWQuestionDTO().size());

        AnswerReportActivity report = Robolectric.buildActivity(AnswerReportActivity.class, reportIntent).setup().get();
        // The handed-in paper (one of two right) is among the recent results.
        LearnTestSupport.waitUntil(() -> report.tvRecent10.getText().toString().contains("50%"));
        // The hand-in reaches the stored daily do-question task.
        int n = reportIntent.getIntExtra("course_size", 0);
        // n is the course_size the exam put in the report intent, and it formats the expected task
        // line.
        LearnTestSupport.waitUntil(() -> report.getString(R.string.copy_task2_report_done, n).equals(report.tvTaskProgress.getText().toString()));
        // The wrong-parsing entry finishes the report and puts user_wrong_exam true in its result.
        report.findViewById(R.id.rl_error_parsing).performClick();
        assertTrue(report.isFinishing());
        Intent back = shadowOf(report).getResultIntent();
        assertTrue(back.getBooleanExtra("user_wrong_exam", false));

        // Passing the report's code and intent back to the exam makes it switch to the wrong
        // questions, so question 2's text appears.
        shadowOf(exam).receiveResult(reportIntent, shadowOf(report).getResultCode(), back);
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(root, "测量口腔温度的时间") != null);
        // Its statistics count the one wrong hand-in.
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(root, "我的正确率：0.0%") != null);
    }

    /** A paper stored with no exam time gets one minute a question: it opens to answer, not timed out and handed in. */
    @Test
    public void aPaperWithNoExamTimeIsNotTimedOutAtOnce() {
        // The stored paper is changed in place, so the server returns the zero time when the page
        // loads the paper.
        for (JsonObject paper : LearnTestSupport.stored(server, "exam")) {
            if ("401".equals(paper.get("id").getAsString())) paper.addProperty("examTime", "0");
        }
        Activity bank = Robolectric.buildActivity(Activity.class).setup().get();
        SelmeTroActivity.startExam(bank, 0, "401");
        SelmeTroActivity exam = Robolectric.buildActivity(SelmeTroActivity.class, shadowOf(bank).getNextStartedActivity()).setup().get();
        View root = exam.getWindow().getDecorView();
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(root, "胸外按压的频率") != null);
        // Pending main-thread tasks run here, so any timer already due fires before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, exam.llAnswerCard.getVisibility());
        // If no toast was shown, the latest text is null, which also passes.
        assertNotEquals(exam.getString(R.string.copy_java_do_exam_activity_070), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A paper holding a fill-in (type 3), a multiple-choice (2, right AC) and a single-choice (1) question, put into
     * course 101's first category and opened from 我的课程 -> 做习题 -> its row: each page's tag names its type, A then
     * C is recorded AC and counted right, and 全部解析 starts at page 1 with page 1's type.
     */
    @Test
    public void aMixedPaperFromMyCoursesNamesEachTypeAndRecordsBothPicks() {
        // Paper 404, with three questions, is put first in the stored exams, in chapter 3011 of
        // category 301 of course 101.
        LearnTestSupport.stored(server, "exam").add(0, JsonParser.parseString("{'id':'404','fileId':'paper','chapterId':'3011',"
                + "'categoryId':'301','courseId':'101','title':'基础护理 练习二','coinCost':30,'examTime':'30','index':2,"
                + "'isDisplay':0,'allQuestionNum':3,'questionNum':3,'status':0}").getAsJsonObject());
        // Stored newest first: the fill-in, added last, is page 1.
        for (String q : new String[] {
                "{'id':'606','type':'1','content':'成人腋温的正常范围是？','answer':'B','lstQuestionAnswer':["
                        + "{'id':'1','label':'A','content':'35.0-35.5 ℃'},{'id':'2','label':'B','content':'36.0-37.0 ℃'}]}",
                "{'id':'605','type':'2','content':'下列属于生命体征的是？','answer':'AC','lstQuestionAnswer':["
                        + "{'id':'1','label':'A','content':'体温'},{'id':'2','label':'B','content':'身高'},{'id':'3','label':'C','content':'脉搏'}]}",
                "{'id':'604','type':'3','content':'成人胸外按压与人工呼吸之比为____。','answer':'30:2','lstQuestionAnswer':["
                        + "{'id':'1','label':'1','content':''}]}"}) {
            JsonObject question = JsonParser.parseString(q).getAsJsonObject();
            question.addProperty("examId", "404");
            // Each question is tagged with examId 404 and inserted at index 0, so the final order
            // is 604, 605, 606: fill-in, multiple choice, single choice.
            LearnTestSupport.stored(server, "question").add(0, question);
        }
        // Others handed it in before, scoring 0, 100 and 100: with this one's 67 the average is 66.75, one of three beaten.
        for (int score : new int[] {0, 100, 100}) {
            LearnTestSupport.stored(server, "answer").add(JsonParser.parseString("{'userId':'2','examId':'404','score':" + score + "}").getAsJsonObject());
        }
        Activity mine = Robolectric.buildActivity(Activity.class).setup().get();
        // The course list is started as a plain caller would start it, then built from the
        // recorded intent.
        mine.startActivity(new Intent(mine, MyCourseActivity.class));
        MyCourseActivity courses = Robolectric.buildActivity(MyCourseActivity.class, shadowOf(mine).getNextStartedActivity()).setup().get();
        // Once the course's validity text shows, the list is bound and row 0 can be read.
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(courses.getWindow().getDecorView(), "2026-11-01 - 2027-11-01") != null);
        // 做习题 opens LearnDetailsActivity, which lists the category's papers.
        courses.recycler.getLayoutManager().findViewByPosition(0).findViewById(R.id.tv_do_exercise).performClick();
        LearnDetailsActivity study = Robolectric.buildActivity(LearnDetailsActivity.class, shadowOf(courses).getNextStartedActivity()).setup().get();
        LearnTestSupport.waitUntil(() -> LearnTestSupport.findExact(study.getWindow().getDecorView(), "基础护理 练习二") != null);
        View row = LearnTestSupport.findExact(study.getWindow().getDecorView(), "基础护理 练习二");
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        // The click lands on the row view, the RecyclerView's direct child reached by the climb
        // above.
        row.performClick();
        SelmeTroActivity exam = Robolectric.buildActivity(SelmeTroActivity.class, shadowOf(study).getNextStartedActivity()).setup().get();
        View root = exam.getWindow().getDecorView();
        TextView tag = exam.findViewById(R.id.tv_nav_type_tag);
        // Waits for page 2's text, which shows once the pages are bound, then checks page 1's tag.
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(root, "下列属于生命体征的是") != null);
        assertEquals("填空题", tag.getText().toString());

        // Swiped on: each pick rebinds the pages, so C is looked up again after A.
        exam.viewPager.setCurrentItem(1);
        assertEquals("多选题", tag.getText().toString());
        // A then C, that is 体温 then 脉搏, matching the answer AC.
        MineTestSupport.click((View) LearnTestSupport.findExact(root, "体温").getParent());
        MineTestSupport.click((View) LearnTestSupport.findExact(root, "脉搏").getParent());
        exam.viewPager.setCurrentItem(2);
        assertEquals("单选题", tag.getText().toString());
        // 36.0-37.0 ℃ is 606's answer B, so this question is right.
        MineTestSupport.click((View) LearnTestSupport.findExact(root, "36.0-37.0 ℃").getParent());

        // The fill-in is left open: the confirm dialog asks first.
        exam.findViewById(R.id.tv_submit).performClick();
        LearnTestSupport.findExact(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "交卷").performClick();
        LearnTestSupport.waitUntil(() -> shadowOf(exam).peekNextStartedActivity() != null);
        // getNextStartedActivity takes off the intent whose presence peek has just confirmed.
        Intent reportIntent = shadowOf(exam).getNextStartedActivity();
        // Only the open fill-in is handed in wrong: the multiple choice went in as AC.
        assertEquals(1, ((ExamAnswerCommit) reportIntent.getSerializableExtra("user_exam_commit_bean")).getErrorWQuestionDTO().size());
        AnswerReportActivity report = Robolectric.buildActivity(AnswerReportActivity.class, reportIntent).setup().get();
        // The stored hand-in counts two of three right; the report's rates come with one decimal.
        LearnTestSupport.waitUntil(() -> report.tvRecent10.getText().toString().contains("67%"));
        // 2 of 3 right is 66.7% to one decimal, while the recent-results line shows the whole
        // percent, 67%.
        assertEquals("66.7%", report.tvUserRate.getText().toString());
        // (0 + 100 + 100 + 67) / 4 = 66.75, shown to one decimal as 66.8.
        assertEquals("66.8" + report.getString(R.string.copy_java_answer_report_activity_003), report.tvAverageScore.getText().toString());
        // Only one of the three earlier scores, the 0, is below 67, so the beat rate is 1/3 =
        // 33.3.
        assertEquals(report.getString(R.string.copy_java_answer_report_activity_004) + "33.3" + report.getString(R.string.copy_java_answer_report_activity_005),
                report.tvBeatRate.getText().toString());

        // The all-parsing entry sets the report's result; receiveResult passes it to the exam,
        // which goes back to page 1.
        MineTestSupport.click(report.findViewById(R.id.rl_all_parsing_one));
        shadowOf(exam).receiveResult(reportIntent, shadowOf(report).getResultCode(), shadowOf(report).getResultIntent());
        assertEquals("填空题", tag.getText().toString());
        exam.viewPager.setCurrentItem(1);
        // Idling lets the pager bind page 2 before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        View page = LearnTestSupport.find(exam.viewPager, "下列属于生命体征的是");
        while (page.getParent() != exam.viewPager) page = (View) page.getParent();
        // Spaces are stripped so the match does not depend on how the 您选择 line is spaced; AC shows
        // that both picks were recorded together.
        assertTrue(LearnTestSupport.find(page, "您选择").getText().toString().replace(" ", "").contains("您选择：AC"));
        // Everyone who handed 605 in answered it right: its 来源 line's 难度 reads 容易.
        TextView meta = page.findViewById(R.id.tv_exam_source);
        // The difficulty line fills in later than the page, so the test waits for 容易.
        LearnTestSupport.waitUntil(() -> meta.getText().toString().replace(" ", "").contains("难度：容易"));
    }
}
