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

import com.google.gson.Gson;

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
        LearnTestSupport.waitUntil(() -> "0".equals(activity.tvWrongQues.getText().toString()));
        assertEquals(View.VISIBLE, activity.distEmpty.getVisibility());
        assertEquals("0", activity.tvWrongBooks.getText().toString());
    }

    @Test
    public void aWrongAnswerCountsTodayUntilAGoodReviewMastersIt() {
        LearnTestSupport.handIn401("A", "C");
        ErrorExercisesActivity first = open();
        LearnTestSupport.waitUntil(() -> "1".equals(first.tvWrongToday.getText().toString()));
        assertEquals("1", first.tvWrongReview.getText().toString());
        // The review screen rates the question "good" (3).
        ApiClients.getIpService().srsReview("1", "501", 3, 1000).blockingFirst();
        ErrorExercisesActivity again = open();
        LearnTestSupport.waitUntil(() -> "1".equals(again.tvWrongQues.getText().toString())
                && LearnTestSupport.find(again.getWindow().getDecorView(), "错 1 题") != null);
        assertEquals("0", again.tvWrongReview.getText().toString());
        assertNotNull(LearnTestSupport.find(again.getWindow().getDecorView(), "错 1 题 · 已掌握 1 题"));
    }

    @Test
    public void aQuestionAnsweredWrongInPracticeIsInTheBook() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        String json = "[{\"id\":\"501\",\"type\":\"0\",\"content\":\"成人心肺复苏时，胸外按压的频率为？\",\"answer\":\"B\","
                + "\"lstQuestionAnswer\":[{\"label\":\"A\",\"content\":\"60-80 次/分\"},{\"label\":\"B\",\"content\":\"100-120 次/分\"}]}]";
        PracticeActivity.startWithQuestions(from, json, "练习", "practice", 1);
        PracticeActivity practice = Robolectric.buildActivity(PracticeActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        View option = LearnTestSupport.find(practice.getWindow().getDecorView(), "60-80 次/分");
        while (!option.hasOnClickListeners()) option = (View) option.getParent();
        option.performClick();
        practice.findViewById(R.id.tv_submit_practice).performClick();
        LearnTestSupport.waitUntil(() -> shadowOf(practice).peekNextStartedActivity() != null);

        ErrorExercisesActivity book = open();
        // The two counts come from two answers.
        LearnTestSupport.waitUntil(() -> "1".equals(book.tvWrongQues.getText().toString())
                && "1".equals(book.tvWrongBooks.getText().toString()));
    }

    @Test
    public void itsTitledBarStaysAboveTheScrollingPage() {
        ErrorExercisesActivity activity = open();
        CommonTitleBar bar = activity.findViewById(R.id.common_title);
        assertEquals("错题本", bar.getTitle());
        for (ViewParent p = bar.getParent(); p != null; p = p.getParent()) assertFalse(p instanceof ScrollView);
    }

    private static ErrorExercisesActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ErrorExercisesActivity.class)
                .putExtra("scope", "user");
        return Robolectric.buildActivity(ErrorExercisesActivity.class, intent).setup().get();
    }

    @Test
    public void tabsKeepGroupsToReviewOrMastered() {
        Gson gson = new Gson();
        List<ErrorExercisesBean> groups = Arrays.asList(
                gson.fromJson("{\"title\":\"a\",\"incorrectQuestionCount\":3,\"masteredCount\":3}", ErrorExercisesBean.class),
                gson.fromJson("{\"title\":\"b\",\"incorrectQuestionCount\":2,\"masteredCount\":0}", ErrorExercisesBean.class));
        assertEquals(2, ErrorExercisesActivity.filter(groups, ErrorExercisesActivity.TAB_ALL).size());
        assertEquals("b", ErrorExercisesActivity.filter(groups, ErrorExercisesActivity.TAB_REVIEW).get(0).getTitle());
        assertEquals(1, ErrorExercisesActivity.filter(groups, ErrorExercisesActivity.TAB_REVIEW).size());
        assertTrue(ErrorExercisesActivity.filter(groups, ErrorExercisesActivity.TAB_MASTERED).get(0).getTitle().equals("a"));
    }
}
