/*
 * Checks the goods center against a local BackendServer with seed user "1". Products load into a
 * LinearLayout after the activity opens, so each test first waits for the month card row. The
 * second test selects that row and presses buy with too few coins. It expects a dialog whose
 * positive button opens coin recharge and whose neutral button is a separate choice.
 */
package cn.pribetra.app.system.activity.min;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.LinearLayout;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.learn.CoinRechargeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.BackendServer;

/** The goods center lists the coin products the backend offers; too few coins offers recharge on its own button. */
@RunWith(RobolectricTestRunner.class)
public class GoodsCenterActivityTest {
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
    public void listsTheProducts() {
        GoodsCenterActivity activity = Robolectric.buildActivity(GoodsCenterActivity.class).setup().get();
        LinearLayout list = activity.findViewById(R.id.ll_gc_list);
        // waitUntil fails with "timed out" if the row never appears, so no further assert is
        // needed.
        MineTestSupport.waitUntil(() -> MineTestSupport.shows(list, "VIP 月卡"));
    }

    @Test
    public void tooFewCoinsOffersRechargeUnderItsOwnName() {
        GoodsCenterActivity activity = Robolectric.buildActivity(GoodsCenterActivity.class).setup().get();
        LinearLayout list = activity.findViewById(R.id.ll_gc_list);
        MineTestSupport.waitUntil(() -> MineTestSupport.shows(list, "VIP 月卡"));
        // The seed user holds 20 coins; the month card costs 200.
        MineTestSupport.click(list.getChildAt(0));
        // The activity's click handler is called directly with the buy view rather than through
        // performClick, so no looper idle follows here; the wait below runs the looper until a
        // dialog exists.
        activity.onViewClicked(activity.findViewById(R.id.copy_gc_buy));
        MineTestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("去充值", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("去赚金币", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // Clicking the positive button starts an activity on the test's activity;
        // getNextStartedActivity returns that intent, and its component names the recharge screen.
        MineTestSupport.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(CoinRechargeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
