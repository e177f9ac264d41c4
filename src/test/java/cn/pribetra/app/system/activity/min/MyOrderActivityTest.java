/*
 * Checks the orders screen for seed user "1" against a local BackendServer. Course orders go into
 * a RecyclerView and member orders into a LinearLayout above it. Some tests first create orders
 * through ApiClients and block until the server has them, so the screen sees them when it loads.
 * The tests cover paid course orders only, member order level and price, and scrolling the page
 * through both lists.
 */
package cn.pribetra.app.system.activity.min;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import cn.pribetra.app.R;

import network.ApiClients;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/** My orders lists the user's course and member orders with their number and state, a member order with its level and price. */
@RunWith(RobolectricTestRunner.class)
public class MyOrderActivityTest {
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
    public void listsTheUsersOrders() {
        MyOrderActivity activity = Robolectric.buildActivity(MyOrderActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // Waiting for one order number means the list has loaded before the remaining texts are
        // checked.
        MineTestSupport.waitUntil(() -> MineTestSupport.shows(root, "订单号：NO1001"));
        assertTrue(MineTestSupport.shows(root, "待评价"));
        // The page's bar names it.
        assertTrue(MineTestSupport.shows(root, "我的订单"));
    }

    /** An unpaid course order (confirmed on the course order page, kept unpaid) is not among the paid ones listed. */
    @Test
    public void listsOnlyPaidCourseOrders() {
        // blockingFirst waits for the server's reply, so the new unpaid order exists before the
        // screen asks for its list.
        ApiClients.getIpService().courseOrderPay("1", "", "0", 0, 2, "99.00", "[{\"courseId\":\"101\",\"specId\":\"201\"}]").blockingFirst();
        MyOrderActivity activity = Robolectric.buildActivity(MyOrderActivity.class).setup().get();
        androidx.recyclerview.widget.RecyclerView courses = activity.findViewById(R.id.rlv_order);
        View root = activity.getWindow().getDecorView();
        MineTestSupport.waitUntil(() -> MineTestSupport.shows(root, "订单号：NO1001") && MineTestSupport.shows(root, "订单号：NO1002"));
        // Exactly the two seed orders NO1001 and NO1002 are in the adapter, so the order created
        // above is left out.
        assertEquals(2, ((cn.pribetra.app.adapter.min.MyOrderAdapter) courses.getAdapter()).getData().size());
    }

    @Test
    public void listsTheUsersMemberOrders() {
        // The order number comes from the server's reply, and the wait below looks for it.
        String orderNo = ApiClients.getIpService().createMemberOrder("1", "L2", "").blockingFirst().getValue().getOrderNo();
        MyOrderActivity activity = Robolectric.buildActivity(MyOrderActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        MineTestSupport.waitUntil(() -> MineTestSupport.shows(root, "订单号：" + orderNo));
        assertTrue(MineTestSupport.shows(root, "待支付"));
        // The stored level's name and coin price.
        assertTrue(MineTestSupport.shows(root, "青铜"));
        assertTrue(MineTestSupport.shows(root, "实付 300 金币"));
        // A member order row wraps its content, so the course orders below it stay in view.
        View row = ((ViewGroup) activity.findViewById(R.id.ll_member_orders)).getChildAt(0);
        // A fixed or MATCH_PARENT height would push the course orders further down.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, row.getLayoutParams().height);
    }

    @Test
    public void threeMemberOrdersLeaveTheCourseOrdersReachable() {
        // Each creation blocks until answered, so all three exist before the screen opens.
        for (int i = 0; i < 3; i++) ApiClients.getIpService().createMemberOrder("1", "L2", "").blockingFirst();
        MyOrderActivity activity = Robolectric.buildActivity(MyOrderActivity.class).setup().get();
        ViewGroup members = activity.findViewById(R.id.ll_member_orders);
        ViewGroup courses = activity.findViewById(R.id.rlv_order);
        // Both lists must have loaded: three member rows, and LearnTestSupport.find returning
        // something for NO1002 in the course list.
        MineTestSupport.waitUntil(() -> members.getChildCount() == 3
                && cn.pribetra.app.system.activity.learn.LearnTestSupport.find(courses, "NO1002") != null);
        // One page scrolls through both lists.
        assertTrue(MineTestSupport.reachable(members.getChildAt(2)));
        assertTrue(MineTestSupport.reachable(cn.pribetra.app.system.activity.learn.LearnTestSupport.find(courses, "NO1002")));
    }
}
