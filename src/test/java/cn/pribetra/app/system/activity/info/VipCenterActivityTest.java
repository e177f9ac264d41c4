/*
 * Robolectric tests of the VIP center activity. They check that it places a VIPFragment in its
 * page body, and that the plan row fills its month, season and year prices from the products the
 * local BackendServer returns for a signed-in user. They also check that tapping a tab bolds that
 * tab only. The price test clears the stored state before and after, and stops the server in a
 * finally block, so a failed assertion leaves nothing behind for the next test.
 */
package cn.pribetra.app.system.activity.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.min.MineTestSupport;
import cn.pribetra.app.system.fragment.VIPFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class VipCenterActivityTest {

    @Test
    public void hostsTheVipPage() {
        VipCenterActivity activity = Robolectric.buildActivity(VipCenterActivity.class).setup().get();
        // Draining the main looper runs the pending fragment transaction; before that, the body
        // container may still hold no fragment.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.page_carrier_body) instanceof VIPFragment);
    }

    /** The plan row's 月卡/季卡/年卡 take the stored VIP products' prices (not a course product's). */
    @Test
    public void thePlanRowShowsTheVipProductsPrices() {
        MineTestSupport.clearStore();
        BackendServer server = MineTestSupport.startServer();
        try {
            MineTestSupport.signIn("1");
            VipCenterActivity activity = Robolectric.buildActivity(VipCenterActivity.class).setup().get();
            TextView year = activity.findViewById(R.id.tv_plan_year_price);
            // Only the year price is waited on, so the month and season prices asserted next must
            // already be on screen once the year shows 1980.
            MineTestSupport.waitUntil(() -> "1980 学币".equals(year.getText().toString()));
            assertEquals("200 学币", ((TextView) activity.findViewById(R.id.tv_plan_month_price)).getText().toString());
            assertEquals("540 学币", ((TextView) activity.findViewById(R.id.tv_plan_season_price)).getText().toString());
        } finally {
            MineTestSupport.stopServer(server);
            MineTestSupport.clearStore();
        }
    }

    /** A tap on 中心 marks 中心, not 我的. */
    @Test
    public void aTappedTabIsTheOneMarked() {
        VipCenterActivity activity = Robolectric.buildActivity(VipCenterActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView center = activity.findViewById(R.id.tv_tab_center);
        MineTestSupport.click(center);
        TextView my = activity.findViewById(R.id.tv_tab_my);
        // Bold marks the selected tab; the unselected one passes with either no typeface set or a
        // normal one.
        assertTrue(center.getTypeface() != null && center.getTypeface().getStyle() == android.graphics.Typeface.BOLD);
        assertTrue(my.getTypeface() == null || my.getTypeface().getStyle() == android.graphics.Typeface.NORMAL);
    }
}
