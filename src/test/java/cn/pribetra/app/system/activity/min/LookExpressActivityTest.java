/*
 * Opens the logistics screen the way an order list would, through LookExpressActivity.start on a
 * host activity. It replays that intent into a new activity and checks the carrier name taken from
 * the extras. It then waits for the delivery address line and the tracking steps loaded from the
 * local server and store. No user is signed in; the store is cleared around the test.
 */
package cn.pribetra.app.system.activity.min;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.pribetra.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/** Logistics shows the carrier and waybill it is opened with, and the order's tracking steps kept in the store. */
@RunWith(RobolectricTestRunner.class)
public class LookExpressActivityTest {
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
    public void showsTheWaybillAndTheOrdersStoredSteps() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // As MyOrderAdapter opens it for the shipped order NO1002.
        LookExpressActivity.start(host, "YT2026110601", "yuantong", "yt", "圆通速递", "", "北京市 海淀区 学院路 1 号");
        // Pops the intent start() fired, so buildActivity gets the same extras the app would pass.
        Intent intent = shadowOf(host).getNextStartedActivity();
        LookExpressActivity activity = Robolectric.buildActivity(LookExpressActivity.class, intent).setup().get();
        assertEquals("圆通速递", ((TextView) activity.findViewById(R.id.tv_logistics_name)).getText().toString());
        View root = activity.getWindow().getDecorView();
        // The steps fill the screen below the waybill; the first step is at the list's end.
        RecyclerView steps = activity.findViewById(R.id.recycler_view);
        // The address is shown once the screen has loaded, so it is waited for before the steps
        // are used.
        MineTestSupport.waitUntil(() -> MineTestSupport.shows(root, "收货地址：北京市 海淀区 学院路 1 号"));
        // The RecyclerView only binds rows in view, so the last position is scrolled to before its
        // text can be found; as the comment above says, the first step is the last item.
        steps.scrollToPosition(steps.getAdapter().getItemCount() - 1);
        MineTestSupport.waitUntil(() -> MineTestSupport.shows(root, "【上海市】快件已揽收"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recycler_view).getVisibility());
    }
}
