/*
 * Drives QuestionBankFragment, hosted by open() in a bare FragmentActivity, against a
 * BackendServer reset before each test, and checks what it shows and which screen or dialog each
 * tap leads to. Server state is changed directly through ApiClients (practice hand-ins, coin
 * balance and task calls), so the fragment sees answers as a real hand-in would leave them.
 * Results arrive asynchronously, so most checks poll with MineTestSupport.waitUntil. Started
 * activities are read from the host's shadow queue and dialogs from ShadowAlertDialog. find,
 * clickRow and opened are the view-tree helpers the tests share.
 */
package cn.pribetra.app.system.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import cn.pribetra.app.R;
import cn.pribetra.app.container.AxisListActivity;
import cn.pribetra.app.entity.learn.PracticeSubmitBean;
import cn.pribetra.app.system.activity.info.GridMemberActivity;
import cn.pribetra.app.system.activity.learn.ExamIntroActivity;
import cn.pribetra.app.system.activity.learn.LearnDetailsActivity;
import cn.pribetra.app.system.activity.learn.SrsReviewActivity;
import cn.pribetra.app.system.activity.min.MineTestSupport;
import cn.pribetra.app.uilts.AppPreferences;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import network.ApiClients;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.BackendServer;

/** The question-bank tab against the stand-in: the subject's countdown and papers, and the daily free-question limit. */
@RunWith(RobolectricTestRunner.class)
public class QuestionBankStoreTest {
    private BackendServer server;
    /**
     * host and tab are set only by open(), so any test that reads them, or uses peekStarted or
     * opened, must call open first.
     */
    private FragmentActivity host;
    private QuestionBankFragment tab;

    @Before
    public void setUp() {
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
        MineTestSupport.signIn("1");
        AppPreferences.getInstance().putString("user_choose_course", "11");
    }

    @After
    public void tearDown() {
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    private void open() {
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        tab = new QuestionBankFragment();
        // commitNow adds the fragment synchronously, so its view exists when open returns, though
        // its loads may still be pending.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
    }

    @Test
    public void theSubjectsCountdownAndPapersAreShown() {
        open();
        TextView days = tab.getView().findViewById(R.id.tv_countdown_big);
        // Whole days from today to the fixed exam day; Math.max below keeps the expected text at 0
        // once that day has passed.
        long left = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse("2027-04-17"));
        MineTestSupport.waitUntil(() -> days.getText().toString().equals(String.valueOf(Math.max(0, left))));
        assertNotNull(find(tab.getView(), "护士资格考试"));
        MineTestSupport.waitUntil(() -> find(tab.getView(), "基础护理 练习一") != null);
        // The absence check confirms that only the chosen subject's items are listed.
        assertNull(find(tab.getView(), "执业药师"));
    }

    @Test
    public void theOpenVipPromptComesOnceTodaysFreeQuestionsAreUsed() {
        open();
        MineTestSupport.click(tab.getView().findViewById(R.id.tv_today_review_btn));
        MineTestSupport.waitUntil(() -> peekStarted() != null);
        // getNextStartedActivity also removes this intent from the queue, which the assertNull at
        // the end of the test relies on.
        assertEquals(SrsReviewActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        // 24 questions handed in today, over a daily allowance of 20.
        for (int round = 0; round < 4; round++) handInPractice("501", "502", "503", "504", "505", "506");
        MineTestSupport.click(tab.getView().findViewById(R.id.tv_today_review_btn));
        MineTestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(find(prompt.getWindow().getDecorView(), "20 题，今日已完成"));
        // No activity was queued by the second tap: the prompt takes the place of the review
        // screen.
        assertNull(peekStarted());
    }

    @Test
    public void aNonMemberSeesTheVipBannerWhichOpensTheMemberGridOfTheSubject() {
        // Sets the subject code as well as the subject id before opening, so both keys are in
        // place when the fragment first loads.
        AppPreferences.getInstance().putString("user_choose_course_code", "11");
        open();
        View banner = tab.getView().findViewById(R.id.ll_vip_banner);
        // isShown is true only once the banner and all its ancestors are visible, which happens
        // after the membership answer has arrived.
        MineTestSupport.waitUntil(banner::isShown);
        MineTestSupport.click(banner);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(GridMemberActivity.class.getName(), started.getComponent().getClassName());
        GridMemberActivity grid = Robolectric.buildActivity(GridMemberActivity.class, started).setup().get();
        TextView name = grid.findViewById(R.id.tv_grid_name);
        // The grid loads its name asynchronously, so the test polls for it instead of reading it
        // at once.
        MineTestSupport.waitUntil(() -> name.getText().toString().equals("章节练习"));
    }

    /** A paid paper's detail sheet names its stored coin price, and so does the unlock prompt its start opens. */
    @Test
    public void aPaidPapersUnlockPromptNamesItsCoinPrice() {
        open();
        MineTestSupport.waitUntil(() -> find(tab.getView(), "基础护理 练习一") != null);
        clickRow(find(tab.getView(), "基础护理 练习一"));
        MineTestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        android.view.View sheet = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertNotNull(find(sheet, "30学币"));
        MineTestSupport.click(find(sheet, "开始考试"));
        // The sheet's decor view is captured, so a different decor view means a new dialog, the
        // unlock prompt, has opened.
        MineTestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView() != sheet);
        assertNotNull(find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "解锁本卷需要 30 学币"));
    }

    /** The 赚金币 rows' 领取 buttons stand apart (they touched and read as one button with 领取 twice). */
    @Test
    public void eachEarnCoinRowsClaimButtonStandsApart() {
        open();
        android.view.ViewGroup list = tab.getView().findViewById(R.id.ll_claim_coin_qb);
        // Children 1 and 2 are the rows compared; waiting for a positive height ensures layout has
        // run, so tops and bottoms are real.
        MineTestSupport.waitUntil(() -> list.getChildCount() > 2 && list.getChildAt(2).getHeight() > 0);
        android.view.View first = ((android.view.ViewGroup) list.getChildAt(1)).getChildAt(1);
        android.view.View second = ((android.view.ViewGroup) list.getChildAt(2)).getChildAt(1);
        assertEquals("领取", ((TextView) second).getText().toString());
        // Both buttons are taken into list coordinates (row top plus button offset). Example: row
        // 1 at top 40 with a button bottom of 30 gives 70, which must be less than row 2's top
        // plus its button's top.
        assertTrue(list.getChildAt(1).getTop() + first.getBottom() < list.getChildAt(2).getTop() + second.getTop());
    }

    /** 领取 on a reached task (每日刷题 after a hand-in) claims it: the row reads 已领取 and the wallet is paid once. */
    @Test
    public void claimingAReachedTaskPaysOnceAndReadsClaimed() {
        // The hand-in comes before open, so the task is already reached when the fragment first
        // loads its list.
        handInPractice("501");
        open();
        android.view.ViewGroup list = tab.getView().findViewById(R.id.ll_claim_coin_qb);
        MineTestSupport.waitUntil(() -> find(list, "每日刷题") != null);
        // The claim button is the second child of the row that holds the task title.
        TextView claim = (TextView) ((android.view.ViewGroup) find(list, "每日刷题").getParent()).getChildAt(1);
        assertEquals("领取", claim.getText().toString());
        MineTestSupport.click(claim);
        MineTestSupport.waitUntil(() -> "已领取".equals(claim.getText().toString()));
        // The seed user's 20 coins and the task's 10, once: a second claim of the day is refused.
        assertEquals(30, ApiClients.getIpService().getCoinBalance("1").blockingFirst().getValue().getBalance());
        // This direct call is the second claim; its message together with the unchanged balance
        // shows the click was the only payout.
        assertTrue(ApiClients.getIpService().taskRewardCoin("1", "daily_practice").blockingFirst().getValue().getMsg().contains("已领取"));
        assertEquals(30, ApiClients.getIpService().getCoinBalance("1").blockingFirst().getValue().getBalance());
    }

    /** Clicks the nearest view at or above a text that takes clicks (a list row, a grid cell). */
    private static void clickRow(android.view.View v) {
        while (!v.hasOnClickListeners()) v = (android.view.View) v.getParent();
        // The click goes to the first view at or above the text that has a listener, the same
        // climb used elsewhere in these tests.
        MineTestSupport.click(v);
    }

    @Test
    public void theSceneGridShowsItsPracticeScenesAndEachOpensItsScreen() {
        // With no subject chosen yet the grid holds the configured scenes, not a subject's types.
        AppPreferences.getInstance().remove("user_choose_course");
        open();
        GridView grid = tab.getView().findViewById(R.id.gv_scenes);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // Cells are checked in adapter order: positions 0, 1 and 2 must carry these names and
        // start these screens.
        assertEquals(SrsReviewActivity.class.getName(), opened(grid, 0, "每日一练"));
        assertEquals(AxisListActivity.class.getName(), opened(grid, 1, "章节练习"));
        assertEquals(ExamIntroActivity.class.getName(), opened(grid, 2, "模拟考试"));
    }

    @Test
    public void theTypeGridShowsTheSubjectsStoredTypesAndACellOpensItsCourse() {
        open();
        GridView grid = tab.getView().findViewById(R.id.gv_scenes);
        // Waits until the adapter holds the subject's type list with exactly one cell; getView
        // with a null convert view builds a fresh cell to search.
        MineTestSupport.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1
                && find(grid.getAdapter().getView(0, null, grid), "历年真题") != null);
        // The free-bank chain takes the cell to the user's exercise course of the subject.
        assertEquals(LearnDetailsActivity.class.getName(), opened(grid, 0, "历年真题"));
    }

    /** Taps the grid's cell at position (checked to show name) and gives the screen it starts. */
    private String opened(GridView grid, int position, String name) {
        // This is a detached cell built by the adapter, not the one on screen; performClick on it
        // runs the listener the adapter set on the cell.
        View cell = grid.getAdapter().getView(position, null, grid);
        assertNotNull(find(cell, name));
        while (peekStarted() != null) shadowOf(host).getNextStartedActivity();
        cell.performClick();
        MineTestSupport.waitUntil(() -> peekStarted() != null);
        return shadowOf(host).getNextStartedActivity().getComponent().getClassName();
    }

    private Intent peekStarted() {
        // Peeks without removing, so waiting on it leaves the intent in place for
        // getNextStartedActivity.
        return shadowOf(host).peekNextStartedActivity();
    }

    /** Hands in a practice paper as PracticeActivity does. */
    private static void handInPractice(String... questionIds) {
        // Every answer is A and marked wrong; only the number of question ids matters to the limit
        // and task tests, and one id is enough to reach the daily practice task.
        List<PracticeSubmitBean.FullAnswer> answers = new ArrayList<>();
        for (String id : questionIds) {
            PracticeSubmitBean.FullAnswer a = new PracticeSubmitBean.FullAnswer();
            a.setQuestionId(id);
            a.setUserAnswer("A");
            a.setIsRight(0);
            answers.add(a);
        }
        PracticeSubmitBean bean = new PracticeSubmitBean();
        bean.setUserId("1");
        bean.setAnswers(answers);
        // blockingFirst waits for the submission, so the server state is updated before the next
        // step runs.
        ApiClients.getApi().submitPractice(bean).blockingFirst();
    }

    /**
     * Depth-first search, children in index order, returning the first TextView whose text
     * contains the substring, or null. Callers use it both to find a view and to assert that one
     * is absent.
     */
    private static TextView find(android.view.View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return (TextView) root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView f = find(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }
}
