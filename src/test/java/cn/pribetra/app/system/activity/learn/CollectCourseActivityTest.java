/*
 * Robolectric tests of the collected-courses page, opened in the user scope against a local
 * BackendServer with user 1 signed in. They check that the seeded collected course is listed, that
 * a tap in manage mode ticks it, that a refresh clears the ticks, and that a course collected
 * through the API can be deleted from the page. open builds the page from the intent a bare host
 * started, so the page gets the scope extra as an intent would carry it. Each tick is made only
 * after the list has laid out, since a row view exists only then.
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

import cn.pribetra.app.system.activity.min.MineTestSupport;

import network.ApiClients;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/** Collected courses, opened from the mine page: lists the user's collected course; in manage mode a tap ticks it for deletion, and
 * one collected in the app is deleted. */
@RunWith(RobolectricTestRunner.class)
public class CollectCourseActivityTest {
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

    /**
     * Each call builds a new host and a new page.
     */
    private static CollectCourseActivity open() {
        Activity mine = Robolectric.buildActivity(Activity.class).setup().get();
        mine.startActivity(new Intent(mine, CollectCourseActivity.class).putExtra("scope", "user"));
        return Robolectric.buildActivity(CollectCourseActivity.class, shadowOf(mine).getNextStartedActivity()).setup().get();
    }

    @Test
    public void theCollectedCourseIsListedAndTicksInManageMode() {
        CollectCourseActivity a = open();
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(a.recycler, "护士资格 基础精讲") != null);
        assertEquals(View.VISIBLE, a.tvManage.getVisibility());
        // isShown also checks the parents, so the empty state must not be visible anywhere up its
        // tree.
        assertFalse("no empty state over the list", a.llEmpty.isShown());

        a.tvManage.performClick();
        // Entering manage mode requests a new layout; until it finishes, findViewByPosition can
        // return null.
        LearnTestSupport.waitUntil(() -> !a.recycler.isLayoutRequested());
        ((View) a.recycler.getLayoutManager().findViewByPosition(0)).performClick();
        assertTrue("row ticked", a.tvDeleteCollect.isEnabled());
        assertTrue("the manage bar shows 删除", a.tvDeleteCollect.isShown());
        // One ticked row gives a count of 1.
        assertEquals("已选1门课程", a.tvSelCount.getText().toString());
    }

    @Test
    public void aPullToRefreshClearsTheTicksAndTheDeleteButton() {
        CollectCourseActivity a = open();
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(a.recycler, "护士资格 基础精讲") != null);
        a.tvManage.performClick();
        LearnTestSupport.waitUntil(() -> !a.recycler.isLayoutRequested());
        ((View) a.recycler.getLayoutManager().findViewByPosition(0)).performClick();
        assertTrue(a.tvDeleteCollect.isEnabled());

        // The pull-to-refresh reloads the rows unticked: nothing stays selected for delete.
        a.swipeRefresh.setRefreshing(true);
        a.onRefresh();
        LearnTestSupport.waitUntil(() -> !a.swipeRefresh.isRefreshing());
        assertNotNull(LearnTestSupport.find(a.recycler, "护士资格 基础精讲"));
        assertEquals("已选0门课程", a.tvSelCount.getText().toString());
        assertFalse(a.tvDeleteCollect.isEnabled());
    }

    @Test
    public void aCourseCollectedInTheAppIsRemoved() {
        // As the course page collects (type 1).
        ApiClients.getIpService().courseCollect("1", "102", "1").blockingFirst();
        CollectCourseActivity a = open();
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(a.recycler, "护士资格 真题冲刺") != null);

        a.tvManage.performClick();
        LearnTestSupport.waitUntil(() -> !a.recycler.isLayoutRequested());
        ((View) a.recycler.getLayoutManager().findViewByPosition(0)).performClick();
        MineTestSupport.click(a.tvDeleteCollect);
        // The delete is confirmed by waiting for the row to disappear from the reloaded list.
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(a.recycler, "护士资格 真题冲刺") == null);
        assertNotNull(LearnTestSupport.find(a.recycler, "护士资格 基础精讲"));
        // The selection follows the rows left: nothing is ticked, so delete can't resend the removed id.
        assertEquals("已选0门课程", a.tvSelCount.getText().toString());
        assertFalse(a.tvDeleteCollect.isEnabled());
        // The stand-in's answer is shown as it comes, so it reads in the app's language.
        LearnTestSupport.waitUntil(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
    }
}
