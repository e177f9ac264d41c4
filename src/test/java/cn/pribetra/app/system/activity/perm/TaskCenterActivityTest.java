/*
 * Drives TaskCenterActivity through Robolectric, opening it the way TaskCenterActivity.launch does
 * from a plain caller activity. Each test runs against either a running BackendServer or one
 * started and stopped at once, so every request fails. Every test starts and ends with
 * MineTestSupport.clearStore, and tearDown also restores the base URL, so cached task lists,
 * preferences and the signed-in user never carry over between tests. Checks go through
 * MineTestSupport.waitUntil because the page fills in asynchronously, only after the main looper
 * runs the response.
 */
package cn.pribetra.app.system.activity.perm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.learn.LearnTestSupport;
import cn.pribetra.app.system.activity.min.MineTestSupport;
import cn.pribetra.app.uilts.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import network.ApiClients;
import server.BackendServer;

/**
 * The task center shows the tasks it loaded, here the ones a previous visit kept while the backend can't be reached,
 * and the stored tasks with the user's own progress, claimed once; with nothing to show, the error state shows its words and the
 * list goes with its scroll view.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskCenterActivityTest {

    @Before
    public void setUp() {
        // Clearing before each test means a cached task list or sign-in left by an earlier test
        // cannot decide what this one shows.
        MineTestSupport.clearStore();
    }

    /**
     * Uses the real launch helper, then builds the activity from the exact Intent it started, so
     * any extras launch adds reach onCreate. getNextStartedActivity takes that Intent off the
     * caller's queue, so each call opens a fresh page.
     */
    private static TaskCenterActivity open() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        TaskCenterActivity.launch(caller);
        return Robolectric.buildActivity(TaskCenterActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
    }

    @After
    public void tearDown() {
        // The base URL is restored first, undoing the address startServer set, including in tests
        // that stopped their server straight away.
        MineTestSupport.restoreBaseUrl();
        MineTestSupport.clearStore();
    }

    @Test
    public void theLoadedTasksStayOnScreen() {
        MineTestSupport.signIn("1");
        // Seeds the cache key suffixed with the signed-in id 1 with one task in JSON; since the
        // backend call fails, the task can only come from this cache.
        AppPreferences.getInstance().putString("task_center_last_items_1",
                "[{\"taskCode\":\"daily_practice\",\"taskName\":\"每日刷题\",\"rewardCoin\":10}]");
        // A stand-in started and stopped leaves the base address on a closed local port.
        MineTestSupport.startServer().stop();
        View groups = open().findViewById(R.id.ll_task_groups);
        MineTestSupport.waitUntil(() -> MineTestSupport.shows(groups, "每日刷题"));
        // Once the cached task name appears, isShown confirms the list container itself is visible
        // rather than hidden behind the error state; isShown also checks every ancestor.
        assertTrue(groups.isShown());
    }

    @Test
    public void withNothingLoadedTheErrorStateShowsItsWordsAndHidesTheList() {
        MineTestSupport.signIn("1");
        // No cached list is seeded here, so the failed request leaves nothing to show and the page
        // falls back to its error state.
        MineTestSupport.startServer().stop();
        TaskCenterActivity page = open();
        View error = page.findViewById(R.id.ll_state_error);
        MineTestSupport.waitUntil(error::isShown);
        assertTrue(MineTestSupport.shows(error, "任务加载失败"));
        assertTrue(MineTestSupport.shows(error, "重试"));
        // Both the list and the loading panel must be hidden once the error panel shows, so only
        // one state is on screen at a time.
        assertFalse(page.findViewById(R.id.ll_task_groups).isShown());
        assertFalse(page.findViewById(R.id.ll_state_loading).isShown());
    }

    /**
     * The stored tasks with the user's own progress: today's sign-in task can be claimed once the user has signed in;
     * the claim pays its reward into the wallet and shows the task done, and a second claim is refused.
     */
    @Test
    public void theSignInTaskIsClaimedOnceAfterTodaysSignIn() {
        BackendServer server = MineTestSupport.startServer();
        try {
            MineTestSupport.signIn("2");
            // User 2 has not signed in today yet, so the sign-in row appears without its claim
            // button.
            View before = open().findViewById(R.id.ll_task_groups);
            MineTestSupport.waitUntil(() -> MineTestSupport.shows(before, "每日签到"));
            assertFalse(MineTestSupport.shows(before, "领取"));
            // Signs in through the API directly and reads the balance the claim will add to; the
            // page is then opened again so it reloads the task progress.
            ApiClients.getIpService().signCoin("2").blockingFirst();
            int balance = ApiClients.getIpService().getCoinBalance("2").blockingFirst().getValue().getBalance();
            View tasks = open().findViewById(R.id.ll_task_groups);
            MineTestSupport.waitUntil(() -> MineTestSupport.shows(tasks, "领取"));
            MineTestSupport.click(LearnTestSupport.findExact(tasks, "领取"));
            MineTestSupport.waitUntil(() -> MineTestSupport.shows(tasks, "已完成"));
            // The claim's result dialog is the latest one Robolectric recorded; its balance line
            // must show the old balance plus 5, for example a balance of 20 reads 当前余额 25 学币.
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            assertEquals("任务奖励", ((TextView) dialog.findViewById(R.id.tv_gain_title)).getText().toString());
            assertTrue(MineTestSupport.shows(dialog, "当前余额 " + (balance + 5) + " 学币"));
            // Claiming daily_sign again through the API reports a duplicate, and the balance is
            // still balance + 5, so the reward is paid only once.
            assertTrue(ApiClients.getIpService().taskClaim("2", "daily_sign", "").blockingFirst().getValue().isDuplicated());
            assertEquals(balance + 5, ApiClients.getIpService().getCoinBalance("2").blockingFirst().getValue().getBalance());
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the server running into
            // the next test.
            MineTestSupport.stopServer(server);
        }
    }

    /** The streak entry names the stored sign-in rule's reward for the streak's next day. */
    @Test
    public void theStreakEntryNamesTheNextDaysReward() {
        BackendServer server = MineTestSupport.startServer();
        try {
            MineTestSupport.signIn("1");
            ApiClients.getIpService().signCoin("1").blockingFirst();
            TaskCenterActivity page = open();
            android.widget.TextView streak = page.findViewById(R.id.tv_streak_sub);
            // The expected subtitle is built from the same format resource with fixed arguments,
            // so the check depends on the values the page fills in, not on the format's wording.
            String next = page.getString(R.string.copy_perm930_streak_entry_sub_fmt, 1, 8);
            MineTestSupport.waitUntil(() -> next.equals(streak.getText().toString()));
        } finally {
            MineTestSupport.stopServer(server);
        }
    }

    /** A user who signed in today taps the streak entry and goes straight to the sign-in page, without the broken-streak notice. */
    @Test
    public void aStreakKeptTodayOpensTheSignInPage() {
        MineTestSupport.signIn("1");
        // Marks today in the local streak record; with the server then stopped, only this local
        // mark says today's streak is kept.
        cn.pribetra.app.uilts.StreakUtils.markToday("1");
        MineTestSupport.startServer().stop();
        TaskCenterActivity page = open();
        // Clears intents queued while the page opened, so the next started activity can only come
        // from the click.
        shadowOf(page).clearNextStartedActivities();
        MineTestSupport.click(page.findViewById(R.id.ll_streak_entry));
        android.content.Intent next = shadowOf(page).getNextStartedActivity();
        assertTrue(next != null);
        assertEquals(cn.pribetra.app.system.activity.learn.StreakSigninActivity.class.getName(),
                next.getComponent().getClassName());
    }

    /** The bar reads 任务中心, and a stored task's row shows its progress once, under its description. */
    @Test
    public void theTitleIsTheTaskCentreAndARowShowsItsProgressOnce() {
        BackendServer server = MineTestSupport.startServer();
        try {
            MineTestSupport.signIn("1");
            TaskCenterActivity page = open();
            View groups = page.findViewById(R.id.ll_task_groups);
            MineTestSupport.waitUntil(() -> MineTestSupport.shows(groups, "每日签到"));
            // The title is looked for inside the back button's parent, the bar, so a matching text
            // elsewhere on the page would not pass.
            assertTrue(MineTestSupport.shows((View) page.findViewById(R.id.iv_task_back).getParent(), "任务中心"));
            // Two getParent steps climb from the name label to the row holding it, so the
            // description and progress are checked within that one row.
            View row = (View) LearnTestSupport.findExact(groups, "每日签到").getParent().getParent();
            assertTrue(MineTestSupport.shows(row, "每天签到一次"));
            // Exactly one visible text must equal the progress formatted with 0 and 1, so a row
            // that repeats its progress, or lacks it, fails.
            assertEquals(1, countShown(row, page.getString(R.string.copy_perm930_task_progress_fmt, 0, 1)));
        } finally {
            MineTestSupport.stopServer(server);
        }
    }

    /**
     * Walks the whole subtree depth first, counting each visible TextView whose text equals the
     * string exactly; contentEquals compares characters, so a styled CharSequence still matches. A
     * row holding its progress in one label returns 1.
     */
    private static int countShown(View v, String text) {
        int n = v instanceof android.widget.TextView && v.isShown() && text.contentEquals(((android.widget.TextView) v).getText()) ? 1 : 0;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) n += countShown(((android.view.ViewGroup) v).getChildAt(i), text);
        }
        return n;
    }
}
