package cn.pribetra.app.system.activity.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/**
 * Coin recharge, opened from the wallet: shows the balance and the packages (coins plus gift), and an order the
 * payment stand-in gives no payment link for ends in the failure hint without leaving the page.
 */
@RunWith(RobolectricTestRunner.class)
public class CoinRechargeActivityTest {
    private BackendServer server;

    @Before
    public void setUp() {
        server = LearnTestSupport.startServer();
        LearnTestSupport.signIn("1");
    }

    @After
    public void tearDown() {
        LearnTestSupport.signOut();
        LearnTestSupport.stopServer(server);
    }

    @Test
    public void balanceAndPackageShownAndAnUnpaidOrderStaysOnThePage() {
        Activity wallet = Robolectric.buildActivity(Activity.class).setup().get();
        wallet.startActivity(new Intent(wallet, CoinRechargeActivity.class));
        CoinRechargeActivity a = Robolectric.buildActivity(CoinRechargeActivity.class,
                shadowOf(wallet).getNextStartedActivity()).setup().get();
        LearnTestSupport.waitUntil(() -> a.tvBalance.getText().toString().equals("20 学币"));
        LearnTestSupport.waitUntil(() -> LearnTestSupport.findExact(a.llAmountGrid, "100 学币") != null);

        a.tvRechargeCta.performClick();
        LearnTestSupport.waitUntil(() -> "下单失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(View.VISIBLE, a.llAmountGrid.getVisibility());
    }
}
