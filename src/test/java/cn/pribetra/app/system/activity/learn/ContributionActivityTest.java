/*
 * Robolectric tests of the contributions page, opened through ContributionActivity.start. For user
 * 2 the stored corrections give the counts, adoption rate, coins and two milestones. User 1 has
 * none and gets the empty state. When signed out, the empty state asks the user to sign in and its
 * button starts LoginActivity. setUp signs out first, so each test sets its own user.
 */
package cn.pribetra.app.system.activity.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.login.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/**
 * My contributions, opened from the task center: the counts, adoption rate, coins and milestones come from the
 * user's stored corrections; a user with none sees the empty state, a signed-out one is sent to sign in.
 */
@RunWith(RobolectricTestRunner.class)
public class ContributionActivityTest {
    private BackendServer server;
    private Activity from;

    @Before
    public void setUp() {
        server = LearnTestSupport.startServer();
        LearnTestSupport.signOut();
        from = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        LearnTestSupport.signOut();
        LearnTestSupport.stopServer(server);
    }

    private ContributionActivity open() {
        ContributionActivity.start(from);
        return Robolectric.buildActivity(ContributionActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    private static String text(Activity a, int id) {
        // Reads a TextView's text as a plain string for comparison.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void theUsersCorrectionsAreCountedWithRateCoinsAndMilestones() {
        LearnTestSupport.signIn("2");
        ContributionActivity a = open();
        // The content block becomes visible only once the data has arrived, so it is waited on
        // before any text is read.
        LearnTestSupport.waitUntil(() -> a.findViewById(R.id.ll_cb_content).getVisibility() == View.VISIBLE);
        assertEquals("2", text(a, R.id.tv_cb_published));
        assertEquals("1", text(a, R.id.tv_cb_passed));
        // 1 adopted out of 2 published gives 1 / 2 = 50%.
        assertEquals("采纳率 50%", text(a, R.id.tv_cb_rate));
        assertEquals("10", text(a, R.id.tv_cb_coin));
        // Of the 2 corrections, 1 is adopted and 1 is still pending.
        assertEquals("1 条待处理 · 纠错 2 条，已采纳 1 条", text(a, R.id.tv_cb_detail));
        LinearLayout milestones = a.findViewById(R.id.ll_cb_milestones);
        assertEquals(2, milestones.getChildCount());
        // The first milestone needs 1 adopted correction; it is reached, and its 5 coins are
        // granted.
        assertNotNull(LearnTestSupport.find(milestones.getChildAt(0), "1/1，已获得 5 学币"));
        // The second milestone needs 5; with 1 adopted it is 5 − 1 = 4 short, and it shows its
        // 30-coin reward.
        assertNotNull(LearnTestSupport.find(milestones.getChildAt(1), "1/5，还差 4 条"));
        assertNotNull(LearnTestSupport.find(milestones.getChildAt(1), "+30 学币"));
    }

    @Test
    public void noCorrectionsShowTheEmptyStateAndSignedOutAsksToSignIn() {
        LearnTestSupport.signIn("1");
        ContributionActivity a = open();
        LearnTestSupport.waitUntil(() -> a.findViewById(R.id.ll_cb_empty).getVisibility() == View.VISIBLE);
        assertEquals("还没有纠错记录", text(a, R.id.tv_cb_empty_title));
        assertEquals(View.GONE, a.findViewById(R.id.ll_cb_content).getVisibility());

        LearnTestSupport.signOut();
        ContributionActivity out = open();
        // Signed out, the title is checked without any wait, so it is set with no server answer.
        assertEquals("登录后查看", text(out, R.id.tv_cb_empty_title));
        out.findViewById(R.id.tv_cb_empty_go).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(out).getNextStartedActivity().getComponent().getClassName());
    }
}
