/*
 * Opens ErrorExercisesActivity with scope "user" for signed-in user 1 and checks its counters
 * after wrong answers are handed in. Wrong answers come from three places: practice, a paper, or a
 * redo. They are produced through PracticeActivity (openPractice, answerWrongAndHandIn) or by
 * adding rows directly to the server's stored question and incorrectQuestion lists. Each book is
 * opened only after that, so it loads the new state. The static filter is tested separately on
 * hand-made groups.
 */
package cn.pribetra.app.system.activity.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;

import org.robolectric.RuntimeEnvironment;

import cn.pribetra.app.R;
import cn.pribetra.app.view.CommonTitleBar;
import cn.pribetra.app.entity.learn.ErrorExercisesBean;
import cn.pribetra.app.system.activity.min.MineTestSupport;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import network.ApiClients;

import server.BackendServer;

/** The wrong-question book opened from the Mine tab ("user" scope), and its tab filter. */
@RunWith(RobolectricTestRunner.class)
public class ErrorExercisesActivityTest {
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
    public void opensWithTheCountsAndTheEmptyNote() {
        ErrorExercisesActivity activity = open();
        // A new user has no wrong questions, so every count is 0 and the empty view shows.
        LearnTestSupport.waitUntil(() -> "0".equals(activity.tvWrongQues.getText().toString()));
        assertEquals(View.VISIBLE, activity.distEmpty.getVisibility());
        assertEquals("0", activity.tvWrongBooks.getText().toString());
    }

    @Test
    public void aWrongAnswerCountsTodayUntilAGoodReviewMastersIt() {
        // A hand-in of paper 401 is stored before the book opens, so the book opens with one wrong
        // question counted today and one due for review.
        LearnTestSupport.handIn401("A", "C");
        ErrorExercisesActivity first = open();
        LearnTestSupport.waitUntil(() -> "1".equals(first.tvWrongToday.getText().toString()));
        assertEquals("1", first.tvWrongReview.getText().toString());
        // The review screen rates the question "good" (3).
        ApiClients.getIpService().srsReview("1", "501", 3, 1000).blockingFirst();
        ErrorExercisesActivity again = open();
        // Both the count and the summary text are waited for, because either can still be empty
        // just after opening.
        LearnTestSupport.waitUntil(() -> "1".equals(again.tvWrongQues.getText().toString())
                && LearnTestSupport.find(again.getWindow().getDecorView(), "错 1 题") != null);
        // Once the question is mastered, nothing is due for review and the group line adds one
        // mastered question.
        assertEquals("0", again.tvWrongReview.getText().toString());
        assertNotNull(LearnTestSupport.find(again.getWindow().getDecorView(), "错 1 题 · 已掌握 1 题"));
    }

    @Test
    public void aQuestionAnsweredWrongInPracticeIsInTheBook() {
        // Mode 1 opens the practice straight to answering.
        answerWrongAndHandIn(openPractice(1));

        ErrorExercisesActivity book = open();
        // The two counts come from two answers.
        LearnTestSupport.waitUntil(() -> "1".equals(book.tvWrongQues.getText().toString())
                && "1".equals(book.tvWrongBooks.getText().toString()));
    }

    @Test
    public void aQuestionAnsweredWrongAfterLeavingReciteModeIsInTheBook() {
        // Opened to recite (mode 2), then switched to answering by its 做题 tab.
        PracticeActivity practice = openPractice(2);
        // The 做题 tab leaves recite mode before the wrong option is picked.
        MineTestSupport.click(practice.findViewById(R.id.tv_practice_mode_exam));
        answerWrongAndHandIn(practice);

        ErrorExercisesActivity book = open();
        LearnTestSupport.waitUntil(() -> "1".equals(book.tvWrongQues.getText().toString()));
    }

    /** Practice of question 501 (answer B), opened in the given mode. */
    private static PracticeActivity openPractice(int mode) {
        // A plain activity is the caller, so startWithQuestions runs and the intent it records
        // opens the practice page.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // A single question, 501, with options A and B; B is the answer, so picking A is wrong.
        String json = "[{\"id\":\"501\",\"type\":\"0\",\"content\":\"成人心肺复苏时，胸外按压的频率为？\",\"answer\":\"B\","
                + "\"lstQuestionAnswer\":[{\"label\":\"A\",\"content\":\"60-80 次/分\"},{\"label\":\"B\",\"content\":\"100-120 次/分\"}]}]";
        PracticeActivity.startWithQuestions(from, json, "练习", "practice", mode);
        return Robolectric.buildActivity(PracticeActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /**
     * Picks option A, which is wrong against answer B, hands the paper in, and treats the next
     * started activity as the sign that the hand-in finished.
     */
    private static void answerWrongAndHandIn(PracticeActivity practice) {
        // The option's text view may not handle clicks itself, so the loop below climbs to the
        // first ancestor that has a click listener.
        View option = LearnTestSupport.find(practice.getWindow().getDecorView(), "60-80 次/分");
        while (!option.hasOnClickListeners()) option = (View) option.getParent();
        option.performClick();
        practice.findViewById(R.id.tv_submit_practice).performClick();
        LearnTestSupport.waitUntil(() -> shadowOf(practice).peekNextStartedActivity() != null);
    }

    @Test
    public void itsTitledBarStaysAboveTheScrollingPage() {
        ErrorExercisesActivity activity = open();
        CommonTitleBar bar = activity.findViewById(R.id.common_title);
        assertEquals("错题本", bar.getTitle());
        // Every ancestor up to the root is checked, so the bar sits outside any ScrollView and
        // does not scroll with the page.
        for (ViewParent p = bar.getParent(); p != null; p = p.getParent()) assertFalse(p instanceof ScrollView);
    }

    /**
     * Paper 401 given a third and a fourth question, with 501, 502 and 507 in the wrong book: redone from 错题本 -> its
     * group -> 练习, two right and one wrong, the report reads 66.7% and the hand-in is stored 2 of 3 as that rate says,
     * not on the whole paper.
     */
    @Test
    public void aRedoOfThreeWrongQuestionsIsStoredOnTheThreeAsked() {
        // Both questions are added to paper 401, with answer B being 36.0-37.0 ℃.
        for (String q : new String[] {"507", "508"}) {
            LearnTestSupport.stored(server, "question").add(JsonParser.parseString("{'id':'" + q + "','examId':'401','type':'1','content':'成人腋温的正常范围是？',"
                    + "'answer':'B','lstQuestionAnswer':[{'id':'1','label':'A','content':'35.0-35.5 ℃'},{'id':'2','label':'B','content':'36.0-37.0 ℃'}]}").getAsJsonObject());
        }
        for (String q : new String[] {"501", "502", "507"}) {
            // Inserted at index 0, so they come first in the stored list; each id is 9 followed by
            // the question id.
            LearnTestSupport.stored(server, "incorrectQuestion").add(0, JsonParser.parseString("{'id':'9" + q + "','userId':'1','examId':'401',"
                    + "'courseId':'101','questionId':'" + q + "','userAnswer':'A'}").getAsJsonObject());
        }
        ErrorExercisesActivity book = open();
        LearnTestSupport.waitUntil(() -> book.recycler.getChildCount() > 0);
        // The first group row opens the group list, and that list's 练习 button opens
        // SelmeTroActivity on the group's wrong questions.
        book.recycler.getChildAt(0).performClick();
        ErrorExerciseListActivity list = Robolectric.buildActivity(ErrorExerciseListActivity.class, shadowOf(book).getNextStartedActivity()).setup().get();
        LearnTestSupport.waitUntil(() -> list.recycler.getChildCount() > 0);
        list.recycler.getChildAt(0).findViewById(R.id.tv_do_practice).performClick();
        SelmeTroActivity redo = Robolectric.buildActivity(SelmeTroActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        View root = redo.getWindow().getDecorView();
        LearnTestSupport.waitUntil(() -> LearnTestSupport.findExact(root, "100-120 次/分") != null);
        // The picks are 100-120 次/分, which is 501's B, then 1 分钟, which is the wrong one, then
        // 36.0-37.0 ℃, which is 507's B. setCurrentItem brings each later page into view before
        // its option is searched for.
        MineTestSupport.click((View) LearnTestSupport.findExact(root, "100-120 次/分").getParent());
        redo.viewPager.setCurrentItem(1);
        MineTestSupport.click((View) LearnTestSupport.findExact(root, "1 分钟").getParent());
        redo.viewPager.setCurrentItem(2);
        MineTestSupport.click((View) LearnTestSupport.findExact(root, "36.0-37.0 ℃").getParent());
        redo.findViewById(R.id.tv_submit).performClick();
        LearnTestSupport.waitUntil(() -> shadowOf(redo).peekNextStartedActivity() != null);
        AnswerReportActivity report = Robolectric.buildActivity(AnswerReportActivity.class, shadowOf(redo).getNextStartedActivity()).setup().get();
        // 2 right of the 3 asked is 66.7% to one decimal; counted over all four questions of 401
        // it would be 50%.
        assertEquals("66.7%", report.tvUserRate.getText().toString());
        LearnTestSupport.waitUntil(() -> report.tvRecent10.getText().length() > 0);
        // The recent-results line shows the same hand-in rounded to a whole percent: 66.7 becomes
        // 67%.
        assertEquals(report.getString(R.string.copy_qb_recent10_fmt, "67%"), report.tvRecent10.getText().toString());
    }

    /**
     * Scope "user" is the extra the Mine tab passes when it opens the book.
     */
    private static ErrorExercisesActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ErrorExercisesActivity.class)
                .putExtra("scope", "user");
        return Robolectric.buildActivity(ErrorExercisesActivity.class, intent).setup().get();
    }

    @Test
    public void tabsKeepGroupsToReviewOrMastered() {
        Gson gson = new Gson();
        // Group a has all 3 of its wrong questions mastered; group b has none of its 2 mastered.
        List<ErrorExercisesBean> groups = Arrays.asList(
                gson.fromJson("{\"title\":\"a\",\"incorrectQuestionCount\":3,\"masteredCount\":3}", ErrorExercisesBean.class),
                gson.fromJson("{\"title\":\"b\",\"incorrectQuestionCount\":2,\"masteredCount\":0}", ErrorExercisesBean.class));
        // TAB_ALL keeps both groups, TAB_REVIEW keeps only b, which still has questions to master,
        // and TAB_MASTERED keeps only a.
        assertEquals(2, ErrorExercisesActivity.filter(groups, ErrorExercisesActivity.TAB_ALL).size());
        assertEquals("b", ErrorExercisesActivity.filter(groups, ErrorExercisesActivity.TAB_REVIEW).get(0).getTitle());
        assertEquals(1, ErrorExercisesActivity.filter(groups, ErrorExercisesActivity.TAB_REVIEW).size());
        assertTrue(ErrorExercisesActivity.filter(groups, ErrorExercisesActivity.TAB_MASTERED).get(0).getTitle().equals("a"));
    }
}
