/*
 * Signs in user "1" against a local BackendServer, then orders a spec with isDelivery 1. It waits
 * for the payable amount to include the freight fetched for that user's default address, and
 * checks both the total and the separate fare line in coins.
 */
package cn.pribetra.app.system.activity.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.course.CourseSpecBean;
import cn.pribetra.app.system.activity.min.MineTestSupport;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/** A delivered spec's order adds the freight the store prices for the province of the user's default address. */
@RunWith(RobolectricTestRunner.class)
public class OrderFreightTest {
    private BackendServer server;

    @Before
    public void setUp() {
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
        // Signed in before any page is built, since the freight depends on the user's stored
        // default address.
        MineTestSupport.signIn("1");
    }

    @After
    public void tearDown() {
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    @Test
    public void freightFollowsTheAddressProvince() {
        // cutoffPrice 19.9 is the base amount, and isDelivery 1 makes the page add freight.
        CourseSpecBean spec = new Gson().fromJson("{\"id\":\"201\",\"courseId\":\"101\",\"name\":\"讲义版\","
                + "\"price\":\"19.9\",\"cutoffPrice\":\"19.9\",\"isDelivery\":1,\"displayType\":1}", CourseSpecBean.class);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        OrderCourseActivity.startWithSource(caller, spec, "101", "护士资格 基础精讲", "course_details");
        Intent started = shadowOf(caller).getNextStartedActivity();
        OrderCourseActivity activity = Robolectric.buildActivity(OrderCourseActivity.class, started).setup().get();
        TextView payable = activity.findViewById(R.id.tv_amount_payable);
        // 北京市 is priced 12 in the store: 19.9 + 12.
        MineTestSupport.waitUntil(() -> "3190".equals(payable.getText().toString()));
        // The fare line shows the freight alone with the coin suffix: 12 × 100 = 1200.
        assertEquals("1200学币", ((TextView) activity.findViewById(R.id.tv_order_fare)).getText().toString());
    }
}
