/*
 * Drives the exam search screen against a local backend that is started fresh for each test.
 * Typing into the search field starts the searches: the exam search shows after a short
 * main-looper idle, while the question search waits about 700 ms after typing stops. Because
 * answers come back asynchronously, the tests poll with waitUntil. The tests also check which tab
 * each answer may show on, since the exam and question results share one screen. The store is
 * cleared on both sides of the server's life, so the signed-in user and chosen course never carry
 * over between tests.
 */
package cn.pribetra.app.system.activity.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.pribetra.app.R;
import androidx.recyclerview.widget.RecyclerView;

import cn.pribetra.app.container.JumpType;
import cn.pribetra.app.container.route.ActionRouter;
import cn.pribetra.app.system.activity.min.MineTestSupport;
import cn.pribetra.app.uilts.AppPreferences;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

/** Searching the exams and questions: a typed keyword finds the stored ones by their text and says when nothing matches. */
@RunWith(RobolectricTestRunner.class)
public class SearchExamActivityTest {
    /**
     * Each test gets its own server; tearDown stops it before clearing the store.
     */
    private BackendServer server;

    @Before
    public void setUp() {
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
    }

    @After
    public void tearDown() {
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    @Test
    public void aKeywordWithNoExamSaysSoInTheResults() {
        SearchExamActivity activity = Robolectric.buildActivity(SearchExamActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_search_input)).setText("心肺");
        // 20 ms of looper time is enough for the exam-side result but shorter than the question
        // search's wait after typing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // Once a keyword is typed, the tab row appears and the hot-search title is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_tab_row).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_hot_title).getVisibility());
        TextView empty = activity.findViewById(R.id.tv_search_empty);
        // The empty message quotes the typed keyword back inside the corner quotes.
        assertEquals("没有找到与“心肺”相关的试卷", empty.getText().toString());
    }

    @Test
    public void storedPapersAndQuestionsAreFoundByTheirTextNotByFieldNames() {
        // Signing in as user 1 and choosing course 11 selects the stored records the keyword can
        // match.
        MineTestSupport.signIn("1");
        AppPreferences.getInstance().putString("user_choose_course", "11");
        SearchExamActivity activity = Robolectric.buildActivity(SearchExamActivity.class).setup().get();
        EditText input = activity.findViewById(R.id.et_search_input);
        RecyclerView papers = activity.findViewById(R.id.rv_search_result);
        input.setText("基础护理");
        // Exactly one stored paper matches this keyword.
        MineTestSupport.waitUntil(() -> papers.getAdapter().getItemCount() == 1);

        // Switching to the question tab searches the current word at once, without the typing
        // delay.
        activity.findViewById(R.id.tv_tab_question).performClick();
        RecyclerView questions = activity.findViewById(R.id.rv_search_question);
        // The tab searches the word typed at once: its answer comes in before the next word's, which it would overwrite.
        MineTestSupport.waitUntil(() -> questions.getVisibility() == View.VISIBLE
                || activity.findViewById(R.id.tv_search_empty_question).getVisibility() == View.VISIBLE);
        input.setText("心肺复苏");
        // The question search waits for typing to stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        MineTestSupport.waitUntil(() -> questions.getAdapter().getItemCount() == 1);
        // The keyword is a field name rather than text in any question, so the list must come back
        // empty with the empty view shown.
        input.setText("content");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        MineTestSupport.waitUntil(() -> questions.getAdapter().getItemCount() == 0
                && activity.findViewById(R.id.tv_search_empty_question).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aQuestionSearchAnsweredWhileTheExamTabShowsStaysOffIt() {
        SearchExamActivity activity = Robolectric.buildActivity(SearchExamActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_search_input)).setText("无此内容");
        // 700 ms lets the delayed question search fire while the exam tab is still selected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        TextView questionEmpty = activity.findViewById(R.id.tv_search_empty_question);
        // Waiting for the question empty text proves the question answer arrived before the
        // visibility is checked.
        MineTestSupport.waitUntil(() -> questionEmpty.getText().length() > 0);
        // The answer fills its text but leaves its view hidden, because the exam tab is the one
        // showing.
        assertEquals(View.GONE, questionEmpty.getVisibility());
    }

    @Test
    public void examMatchesFoundWhileTheQuestionTabShowsStayOffIt() {
        MineTestSupport.signIn("1");
        AppPreferences.getInstance().putString("user_choose_course", "11");
        // A keyword extra starts the search without typing and opens the screen on the question
        // tab.
        SearchExamActivity activity = Robolectric.buildActivity(SearchExamActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), SearchExamActivity.class).putExtra("keyword", "基础护理")).setup().get();
        RecyclerView papers = activity.findViewById(R.id.rv_search_result);
        MineTestSupport.waitUntil(() -> papers.getAdapter().getItemCount() == 1);
        // The exam result list is already filled but stays hidden until its tab is chosen.
        assertEquals(View.GONE, papers.getVisibility());
        activity.findViewById(R.id.tv_tab_exam).performClick();
        assertEquals(View.VISIBLE, papers.getVisibility());
    }

    @Test
    public void aSearchActionOpensWithItsKeywordOnTheQuestionTab() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // The search action carries the keyword, and no further argument is passed with it.
        ActionRouter.dispatch(from, JumpType.SEARCH, "心肺", null);
        SearchExamActivity activity = Robolectric.buildActivity(SearchExamActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        assertEquals("心肺", ((EditText) activity.findViewById(R.id.et_search_input)).getText().toString());
        RecyclerView questions = activity.findViewById(R.id.rv_search_question);
        // isShown shows that the question tab is the one opened, and one question matches the
        // keyword.
        MineTestSupport.waitUntil(() -> questions.isShown() && questions.getAdapter().getItemCount() == 1);
    }
}
