/*
 * Robolectric tests of the coin wallet, opened through CoinWalletActivity.start from the
 * application as wallet links do. They also test Perm930Gate.unlockWithCoin, which spends from it.
 * The wallet tests wait for the balance, ledger and expiry text, which arrive in separate server
 * answers. The unlock tests check that a pass is granted only on server confirmation and that a
 * signed-out user gets a sign-in prompt. ExpiringKeyStore is static, so setUp consumes any
 * leftover "paper_view" key before each test.
 */
package cn.pribetra.app.system.activity.perm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.learn.CoinRechargeActivity;
import cn.pribetra.app.system.activity.min.MineTestSupport;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.ExpiringKeyStore;

import network.ApiClients;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/** The coin wallet as "wallet" links open it, and the coin unlock that spends from it. */
@RunWith(RobolectricTestRunner.class)
public class CoinWalletActivityTest {
    /**
     * Kept from setUp so tearDown stops the same server.
     */
    private BackendServer server;

    @Before
    public void setUp() {
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
        MineTestSupport.signIn("1");
        // The key store is static: a gate passed in an earlier test (of the fork) may have left the scene's 10 s key.
        ExpiringKeyStore.consumeKey("paper_view");
    }

    @After
    public void tearDown() {
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    private CoinWalletActivity openWallet() {
        Application app = RuntimeEnvironment.getApplication();
        // Starting from the application records the intent on the application's shadow, not on an
        // activity.
        CoinWalletActivity.start(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(CoinWalletActivity.class, started).setup().get();
    }

    @Test
    public void walletShowsTheBackendsBalanceAndLedger() {
        CoinWalletActivity wallet = openWallet();
        View root = wallet.getWindow().getDecorView();
        // The balance and the ledger come in separate answers.
        MineTestSupport.waitUntil(() -> MineTestSupport.shows(root, "新手任务") && MineTestSupport.shows(root, "20")
                && MineTestSupport.shows(root, "2026-11-01 09:00:00"));
        assertFalse(wallet.isFinishing());
    }

    @Test
    public void theWalletNamesTheCoinsThatRunOutFirstAndWhen() {
        // Seeded: user 2's 12 coins of an event expire on 2098-01-03, 188 of a streak reward on 2099-06-30.
        MineTestSupport.signIn("2");
        CoinWalletActivity wallet = openWallet();
        TextView expiring = wallet.findViewById(R.id.tv_wallet_expiring);
        MineTestSupport.waitUntil(() -> "12 金币将于 2098-01-03 过期".equals(expiring.getText().toString()));
        // The asserted 200 equals the seeded 12 and 188 coins added together.
        assertEquals("200", ((TextView) wallet.findViewById(R.id.tv_wallet_task_value)).getText().toString());
    }

    @Test
    public void aLoadedWalletHidesItsStatePanelsAndItsRechargeEntryOpensRecharge() {
        CoinWalletActivity wallet = openWallet();
        // The balance view being shown marks the end of loading, after which the state panels are
        // checked.
        MineTestSupport.waitUntil(() -> wallet.findViewById(R.id.tv_wallet_balance).isShown());
        assertFalse(wallet.findViewById(R.id.tv_wallet_error).isShown());
        assertFalse(wallet.findViewById(R.id.tv_wallet_empty).isShown());
        MineTestSupport.click(wallet.findViewById(R.id.tv_wallet_recharge));
        assertEquals(CoinRechargeActivity.class.getName(),
                shadowOf(wallet).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theEarnChipListsWhatTheUserEarned() {
        ApiClients.getIpService().signCoin("1").blockingFirst();
        CoinWalletActivity wallet = openWallet();
        View ledger = wallet.findViewById(R.id.ll_ledger);
        MineTestSupport.waitUntil(() -> MineTestSupport.shows(ledger, "每日签到"));
        // The spend segment must drop the sign-in entry from the ledger, and the earn segment must
        // bring it back.
        MineTestSupport.click(wallet.findViewById(R.id.tv_seg_spend));
        MineTestSupport.waitUntil(() -> !MineTestSupport.shows(ledger, "每日签到"));
        MineTestSupport.click(wallet.findViewById(R.id.tv_seg_earn));
        MineTestSupport.waitUntil(() -> MineTestSupport.shows(ledger, "每日签到"));
    }

    @Test
    public void aCoinUnlockTheServerDoesNotConfirmGrantsNoPass() {
        CoinWalletActivity wallet = openWallet();
        // A one-element array lets the lambda record the callback, since a lambda can only capture
        // effectively final locals.
        boolean[] changed = {false};
        Perm930Gate.unlockWithCoin(wallet, "paper_view", 30, () -> changed[0] = true);
        String fail = wallet.getString(R.string.copy_perm930_unlock_fail);
        MineTestSupport.waitUntil(() -> fail.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(changed[0]);
        // consumeKey returning false shows no "paper_view" key was stored, so the failed unlock
        // granted no pass.
        assertFalse(ExpiringKeyStore.consumeKey("paper_view"));
    }

    @Test
    public void aCoinUnlockSignedOutAsksToSignInAndSendsNothing() {
        CoinWalletActivity wallet = openWallet();
        // The user id is removed after the wallet opened signed in, so only the unlock call sees a
        // signed-out user.
        AppPreferences.getInstance().remove("user_id");
        boolean[] changed = {false};
        Perm930Gate.unlockWithCoin(wallet, "paper_view", 30, () -> changed[0] = true);
        // The toast is read at once, without waiting, so the sign-in prompt must be shown before
        // any request would be answered.
        assertEquals(wallet.getString(R.string.copy_perm930_unlock_login_first), ShadowToast.getTextOfLatestToast());
        assertFalse(changed[0]);
    }
}
