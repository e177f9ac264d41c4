package cn.pribetra.app.system.activity.perm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.min.MineTestSupport;
import cn.pribetra.app.uilts.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The task center shows the tasks it loaded, here the ones a previous visit kept while the backend can't be reached;
 * hiding the old daily bar hides only that bar; with nothing to show, the error state shows its words and the list goes
 * with its scroll view.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskCenterActivityTest {

    @Before
    public void setUp() {
        MineTestSupport.clearStore();
        MineTestSupport.signIn("1");
        AppPreferences.getInstance().putString("task_center_last_items_1",
                "[{\"taskCode\":\"daily_practice\",\"taskName\":\"每日刷题\",\"rewardCoin\":10}]");
        // A stand-in started and stopped leaves the base address on a closed local port.
        MineTestSupport.startServer().stop();
    }

    @After
    public void tearDown() {
        MineTestSupport.restoreBaseUrl();
        MineTestSupport.clearStore();
    }

    @Test
    public void theLoadedTasksStayOnScreen() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        TaskCenterActivity.launch(caller);
        TaskCenterActivity page = Robolectric.buildActivity(TaskCenterActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        View groups = page.findViewById(R.id.ll_task_groups);
        MineTestSupport.waitUntil(() -> MineTestSupport.shows(groups, "每日刷题"));
        assertTrue(groups.isShown());
    }

    @Test
    public void withNothingLoadedTheErrorStateShowsItsWordsAndHidesTheList() {
        AppPreferences.getInstance().remove("task_center_last_items_1");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        TaskCenterActivity.launch(caller);
        TaskCenterActivity page = Robolectric.buildActivity(TaskCenterActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        View error = page.findViewById(R.id.ll_state_error);
        MineTestSupport.waitUntil(error::isShown);
        assertTrue(MineTestSupport.shows(error, "任务加载失败"));
        assertTrue(MineTestSupport.shows(error, "重试"));
        assertFalse(page.findViewById(R.id.ll_task_groups).isShown());
        assertFalse(page.findViewById(R.id.ll_state_loading).isShown());
    }
}
