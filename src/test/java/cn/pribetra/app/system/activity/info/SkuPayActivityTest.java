/*
 * Checks the SKU pay screen's wallet breakdown and what its main button does when the balance is
 * short. The open helper builds the screen from a fixed order intent in which only the price
 * varies. The wallet figures load from the backend, so they are polled; the button's next intent
 * is then read off the shadow. Signing in again inside a test replaces the setUp user before the
 * screen opens.
 */
package cn.pribetra.app.system.activity.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.learn.CoinRechargeActivity;
import cn.pribetra.app.system.activity.min.MineTestSupport;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.CoinManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

/** The pay screen the order screen opens (paying itself, unpaid at the billing stand-in: MemberCatalogScreensTest). */
@RunWith(RobolectricTestRunner.class)
public class SkuPayActivityTest {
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
     * Every extra except the price is fixed, so the tests differ only in the price and the
     * signed-in user.
     */
    private SkuPayActivity open(int priceCoin) {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), SkuPayActivity.class);
        it.putExtra("orderNo", "NO1");
        it.putExtra("priceCoin", priceCoin);
        it.putExtra("skuCode", "grid_30d");
        it.putExtra("skuName", "护理学基础");
        it.putExtra("subjectCode", "7000");
        it.putExtra("subjectName", "护理学");
        it.putExtra("gridName", "护理学基础");
        return Robolectric.buildActivity(SkuPayActivity.class, it).setup().get();
    }

    /** The wallet's permanent and time-limited coins add up to the balance, spent coins coming off the time-limited ones first (user 3: 50 permanent, 30 time-limited, 20 spent; balance 60). */
    @Test
    public void spentCoinsComeOffTheTimeLimitedOnesFirst() {
        // User 3 replaces the user 1 signed in by setUp.
        MineTestSupport.signIn("3");
        SkuPayActivity pay = open(100);
        TextView expiring = pay.findViewById(R.id.tv_expiring);
        // Time-limited 30 - 20 spent = 10 expiring; permanent stays 50, for a balance of 60.
        MineTestSupport.waitUntil(() -> "10".equals(expiring.getText().toString()));
        assertEquals("50", ((TextView) pay.findViewById(R.id.tv_permanent)).getText().toString());
    }

    @Test
    public void aShortBalanceSendsToRechargeInsteadOfPaying() {
        // User 1 has 20 coins, so a 500-coin price is short by 500 - 20 = 480.
        SkuPayActivity pay = open(500);
        TextView shortText = pay.findViewById(R.id.b215_short_text);
        String shortBy = pay.getString(R.string.copy_parity215_skp_short_fmt, 480);
        // The short-by text is awaited before the click, so the button acts on the loaded balance.
        MineTestSupport.waitUntil(() -> shortBy.equals(shortText.getText().toString()));
        MineTestSupport.click(pay.findViewById(R.id.btn_primary));
        Intent next = shadowOf(pay).getNextStartedActivity();
        assertEquals(CoinRechargeActivity.class.getName(), next.getComponent().getClassName());
        // Going to recharge leaves the user without membership.
        assertFalse(CoinManager.isVip(pay));
    }
}
