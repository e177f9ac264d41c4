/*
 * Opens the study plans screen through the layer route and checks its list, empty and error
 * states. Plans are loaded from the backend asynchronously, so the list is polled until rows
 * appear. The screen switches between three views: the plan list scroll, the empty state and the
 * error panel, and only one of them is visible at a time. For the retry test the server first
 * refuses requests and is then started again before retry is pressed.
 */
package cn.pribetra.app.system.activity.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import cn.pribetra.app.R;
import cn.pribetra.app.layer.LayerNavigator;
import cn.pribetra.app.system.activity.min.MineTestSupport;
import cn.pribetra.app.uilts.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/** The study plans screen, opened by its layer route edu.J3; plans come from the stand-in's records of the user. */
@RunWith(RobolectricTestRunner.class)
public class StudyPlanActivityTest {
    private BackendServer server;

    @Before
    public void setUp() {
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
        MineTestSupport.signIn("1");
    }

    @After
    public void tearDown() {
        AppPreferences.getInstance().remove("user_id");
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    /**
     * navigate must return true, and the intent it started is used to build the screen.
     */
    private static StudyPlanActivity open() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(LayerNavigator.navigate(caller, "edu.J3"));
        return Robolectric.buildActivity(StudyPlanActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
    }

    @Test
    public void theRouteOpensTheUsersPlansEachOnce() {
        StudyPlanActivity plans = open();
        LinearLayout list = plans.findViewById(R.id.ll_plan_list);
        // Rows are added when the plans arrive, so the count is polled before it is checked.
        MineTestSupport.waitUntil(() -> list.getChildCount() > 0);
        // The second stored plan differs only by a trailing space in its name: shown once.
        assertEquals(2, list.getChildCount());
        View first = list.getChildAt(0);
        assertTrue(MineTestSupport.shows(first, "护理学 30 天冲刺"));
        // The first plan is shown as in progress, next to its name and its start and end dates.
        assertTrue(MineTestSupport.shows(first, "进行中"));
        assertTrue(MineTestSupport.shows(first, "2026-12-01 ~ 2026-12-31"));
        // A plan without a name takes the default title; a finished one says so.
        assertTrue(MineTestSupport.shows(list.getChildAt(1), plans.getString(R.string.copy_mine_plan)));
        assertTrue(MineTestSupport.shows(list.getChildAt(1), "已完成"));
        assertEquals(View.VISIBLE, plans.findViewById(R.id.sv_plan_list).getVisibility());
        assertEquals(View.GONE, plans.findViewById(R.id.ll_plan_empty).getVisibility());
    }

    @Test
    public void signedOutShowsTheEmptyState() {
        // No wait is needed: the empty state is checked right after setup.
        MineTestSupport.signIn("");
        StudyPlanActivity plans = open();
        assertEquals(View.VISIBLE, plans.findViewById(R.id.ll_plan_empty).getVisibility());
        assertEquals(View.GONE, plans.findViewById(R.id.sv_plan_list).getVisibility());
    }

    @Test
    public void aFailedLoadShowsTheErrorAndRetryBringsThePlansBack() {
        // Requests are refused before the screen opens, so its first load fails.
        MineTestSupport.refuseRequests(server);
        StudyPlanActivity plans = open();
        View error = plans.findViewById(R.id.ll_plan_error);
        MineTestSupport.waitUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, plans.findViewById(R.id.sv_plan_list).getVisibility());
        // The new server replaces the field, so tearDown stops the one now running.
        server = MineTestSupport.startServer();
        MineTestSupport.click(plans.findViewById(R.id.btn_plan_error_retry));
        LinearLayout list = plans.findViewById(R.id.ll_plan_list);
        // The retry loads the same two rows, with the duplicate still merged.
        MineTestSupport.waitUntil(() -> list.getChildCount() == 2);
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, plans.findViewById(R.id.sv_plan_list).getVisibility());
    }
}
