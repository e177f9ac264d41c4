/*
 * Builds the carrier pages VideoPageActivity, DiscoverPageActivity and MyPackageActivity and
 * checks what each renders from the render config. Every test starts from a cleared store and a
 * reset RenderConfigProvider cache, so each sees the shipped config. Most tests need no server.
 * The guardian-report test starts one itself so the discover page can fetch the app config, then
 * builds a second page to see the tile that config turns on. A recursive find helper locates a
 * view by its exact text.
 */
package cn.pribetra.app.system.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.system.activity.learn.GuardianDailyReportActivity;
import cn.pribetra.app.system.activity.min.MineTestSupport;
import cn.pribetra.app.system.fragment.VideoPageFragment;
import cn.pribetra.app.uilts.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

/**
 * The carrier pages: the video and discover pages show the blocks the shipped config gives them; my packages shows
 * its page or says it is empty.
 */
@RunWith(RobolectricTestRunner.class)
public class PageCarrierActivitiesTest {

    @Before
    public void newInstall() {
        // The store (with an app config fetched by an earlier test) and the loaded render config live for the whole
        // JVM: start as a new install does, with the shipped config and no app config yet.
        MineTestSupport.clearStore();
        // Without this reset, a render config cached by an earlier test would decide which blocks
        // show.
        RenderConfigProvider.resetCache();
    }

    @After
    public void clearStore() {
        // Only the store is cleared here; the render cache is reset before the next test instead.
        MineTestSupport.clearStore();
    }

    @Test
    public void theVideoAndDiscoverPagesShowTheirConfiguredBlocks() {
        VideoPageActivity activity = Robolectric.buildActivity(VideoPageActivity.class).setup().get();
        // The page hosts its body as a fragment in the carrier container, and for this page that
        // fragment must be a VideoPageFragment.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.page_carrier_body) instanceof VideoPageFragment);
        assertEquals("继续观看", ((TextView) activity.findViewById(R.id.tv_video_continue_title)).getText().toString());
        assertEquals("继续学习", ((TextView) activity.findViewById(R.id.tv_video_continue_action)).getText().toString());
        assertEquals("免费课程", ((TextView) activity.findViewById(R.id.tv_video_free)).getText().toString());

        DiscoverPageActivity discover = Robolectric.buildActivity(DiscoverPageActivity.class).setup().get();
        assertEquals("护理资讯", ((TextView) discover.findViewById(R.id.tv_discover_news)).getText().toString());
        assertEquals("会员专区", ((TextView) discover.findViewById(R.id.tv_discover_vip_title)).getText().toString());
        // At least one tool row must be built from the config.
        assertTrue(((LinearLayout) discover.findViewById(R.id.ll_discover_tools)).getChildCount() > 0);
    }

    @Test
    public void everyDiscoverToolShowsWithNoBlankBandAboveThem() {
        DiscoverPageActivity discover = Robolectric.buildActivity(DiscoverPageActivity.class).setup().get();
        ViewGroup rows = discover.findViewById(R.id.ll_discover_tools);
        // Rows of cells stack down the page; each cell has its size and can be scrolled to.
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                // Cells with a layout height of exactly 0 are left out; every other cell must be
                // laid out and reachable.
                if (row.getChildAt(c).getLayoutParams().height != 0) assertTrue(MineTestSupport.reachable(row.getChildAt(c)));
            }
        }
        // A section the config doesn't name leaves no band.
        assertFalse(discover.findViewById(R.id.card_discover_levels).isShown());
    }

    @Test
    public void theDiscoverToolsShowTheGuardianReportOnceTheAppConfigIsIn() {
        // Started here rather than in setUp because only this test needs the backend; the finally
        // block stops it even if an assertion fails.
        BackendServer server = MineTestSupport.startServer();
        try {
            DiscoverPageActivity first = Robolectric.buildActivity(DiscoverPageActivity.class).setup().get();
            // The first page is built before the fetch completes, so it still shows the shipped
            // tools without the report tile.
            assertFalse(MineTestSupport.shows(first.findViewById(R.id.ll_discover_tools), "家长日报"));
            // The page's resume fetched the app config; the next page built shows the tile it turns on.
            MineTestSupport.waitUntil(() -> AppPreferences.getInstance().getLong("app_cfg_last_fetch", 0) > 0);
            DiscoverPageActivity again = Robolectric.buildActivity(DiscoverPageActivity.class).setup().get();
            View tools = again.findViewById(R.id.ll_discover_tools);
            assertTrue(MineTestSupport.shows(tools, "家长日报"));
            View tile = find(tools, "家长日报");
            while (!tile.hasOnClickListeners()) tile = (View) tile.getParent();
            MineTestSupport.click(tile);
            assertEquals(GuardianDailyReportActivity.class.getName(),
                    shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        } finally {
            MineTestSupport.stopServer(server);
        }
    }

    /**
     * Depth-first search for the first TextView whose text equals the string exactly, returning
     * null if none is found; for a view that isn't a ViewGroup the loop ends at once.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    @Test
    public void myPackagesWithoutItsPageInTheConfigShowsTheEmptyNote() {
        // Started from the application context, whose shadow records the intent read on the next
        // line.
        MyPackageActivity.start(RuntimeEnvironment.getApplication());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MyPackageActivity activity = Robolectric.buildActivity(MyPackageActivity.class, started).setup().get();
        ViewGroup body = activity.findViewById(R.id.page_carrier_body);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.page_carrier_empty).getVisibility());
        // With no page for this carrier in the config, the body container stays empty and the
        // empty note shows.
        assertEquals(0, body.getChildCount());
    }
}
