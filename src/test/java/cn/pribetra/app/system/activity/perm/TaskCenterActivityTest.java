package cn.pribetra.app.system.activity.perm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.min.MineTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/** The task center stays on screen once its tasks have loaded (hiding the old daily bar hides only that bar). */
@RunWith(RobolectricTestRunner.class)
public class TaskCenterActivityTest {
    private BackendServer server;

    @Before
    public void setUp() {
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
        MineTestSupport.signIn("1");
    }

    @After
    public void tearDown() {
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    @Test
    public void theLoadedPageIsNotBlank() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        TaskCenterActivity.launch(caller);
        TaskCenterActivity page = Robolectric.buildActivity(TaskCenterActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        TextView emptyTitle = page.findViewById(R.id.tv_state_empty_title);
        MineTestSupport.waitUntil(() -> emptyTitle.getText().length() > 0);
        assertTrue(emptyTitle.isShown());
        assertTrue(page.findViewById(R.id.ll_task_groups).isShown());
    }
}
