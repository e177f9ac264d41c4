/*
 * Robolectric test of coin recharge. The page must show user 1's balance and packages from the
 * local BackendServer, and pressing recharge must start PayH5WebActivity with a pay URL under the
 * server's files path. When the pay page returns cancelled, the processing toast must appear and
 * the balance must stay unchanged.
 */
package cn.pribetra.app.system.activity.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/**
 * Coin recharge, opened from the wallet: shows the balance and the packages (coins plus gift); an order opens the pay
 * page the stand-in serves, and back from it the order is still unpaid ("processing").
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
    public void anOrderOpensThePayPageAndStaysUnpaid() throws InterruptedException {
        Activity wallet = Robolectric.buildActivity(Activity.class).setup().get();
        wallet.startActivity(new Intent(wallet, CoinRechargeActivity.class));
        CoinRechargeActivity a = Robolectric.buildActivity(CoinRechargeActivity.class,
                shadowOf(wallet).getNextStartedActivity()).setup().get();
        // Balance and package grid fill separately, so each is waited on in turn.
        LearnTestSupport.waitUntil(() -> a.tvBalance.getText().toString().equals("20 学币"));
        LearnTestSupport.waitUntil(() -> LearnTestSupport.findExact(a.llAmountGrid, "100 学币") != null);

        a.tvRechargeCta.performClick();
        LearnTestSupport.waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent pay = shadowOf(a).getNextStartedActivity();
        assertEquals(PayH5WebActivity.class.getName(), pay.getComponent().getClassName());
        // The pay URL must sit under the local server's own base, in its files/ path.
        assertTrue(pay.getStringExtra("share_url").startsWith(server.baseUrl() + "files/"));

        // RESULT_CANCELED with no data is how leaving the pay page without paying comes back.
        shadowOf(a).receiveResult(pay, Activity.RESULT_CANCELED, null);
        // Polls for up to 20 seconds: each round advances the main looper by two seconds of posted
        // work and sleeps 20 ms so background calls can answer, until the processing toast shows.
        for (long end = System.currentTimeMillis() + 20_000; ShadowToast.getTextOfLatestToast() == null
                || !ShadowToast.getTextOfLatestToast().equals("订单处理中，请稍后查看余额"); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Thread.sleep(20);
        }
        // The order is unpaid, so the balance is still the 20 shown at the start.
        assertEquals("20 学币", a.tvBalance.getText().toString());
    }
}
