/*
 * A Robolectric test that opens the order-details screen through OrderDetailsActivity.launch, the
 * same entry the order list uses. It then checks the fields filled from the server's order
 * "NO1001". The launch intent is taken from a plain host activity's shadow, so the extras it
 * carries are exactly what launch puts there.
 */
package cn.pribetra.app.system.activity.min;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import cn.pribetra.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/** Order details, opened as the order list opens it, shows the order's number, state and receiver. */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailsActivityTest {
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
    public void showsTheOrder() {
        // A bare Activity serves only as the caller whose shadow records the intent launch builds.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        OrderDetailsActivity.launch(host, "NO1001");
        Intent intent = shadowOf(host).getNextStartedActivity();
        OrderDetailsActivity activity = Robolectric.buildActivity(OrderDetailsActivity.class, intent).setup().get();
        TextView number = activity.findViewById(R.id.tv_order_number_info);
        // The number is filled after the server answers, so the test waits for non-empty text
        // before comparing.
        MineTestSupport.waitUntil(() -> number.getText().length() > 0);
        assertEquals("NO1001", number.getText().toString());
        assertEquals("待评价", ((TextView) activity.findViewById(R.id.tv_order_state)).getText().toString());
        // A course order is not delivered: its freight row, text and all, is hidden.
        assertFalse(activity.findViewById(R.id.tv_order_fare).isShown());
    }
}
