/*
 * Builds links with DeepLinkActivity.buildDeepLink, opens them as ACTION_VIEW intents and reads
 * which activity the link page forwards to. The open helper also checks that the link page
 * finishes itself. The main test raises access step by step: signed out, signed in, then with a
 * VIP expiry set. It expects the login page, the main screen, then the recite page with the batch
 * extras. Sign-in and VIP state are wiped before and after every test.
 */
package cn.pribetra.app.system.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import cn.pribetra.app.MainActivity;
import cn.pribetra.app.system.activity.login.LoginActivity;
import cn.pribetra.app.system.activity.min.MineTestSupport;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.CoinManager;
import cn.pribetra.app.system.activity.rhyme.DoRhymeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The link in the rhyme export's QR code opens the recite page on its batch, behind the rhyme list's access rule. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkActivityTest {

    /**
     * Always asserts the page has finished, so every link case must close the link page after
     * starting the next one.
     */
    private static Intent open(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        DeepLinkActivity activity = Robolectric.buildActivity(DeepLinkActivity.class, view).setup().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Runs both before and after, so sign-in and VIP expiry left by another test never change
     * which page a link reaches.
     */
    @Before
    @After
    public void signOut() {
        MineTestSupport.clearStore();
        CoinManager.clearVipExpiry(org.robolectric.RuntimeEnvironment.getApplication());
    }

    @Test
    public void theExportLinkOpensTheBatchOnlyBehindSignInAndAccess() {
        String link = DeepLinkActivity.buildDeepLink("内科 口诀 1", "koujue_export");
        assertEquals(LoginActivity.class.getName(), open(link).getComponent().getClassName());

        // Writing the user id directly counts as signed in for the link page; without VIP the link
        // still stops at the main screen.
        AppPreferences.getInstance().putString("user_id", "1");
        assertEquals(MainActivity.class.getName(), open(link).getComponent().getClassName());

        // A far-future expiry date makes VIP active for this run.
        CoinManager.syncVipExpiry(org.robolectric.RuntimeEnvironment.getApplication(), "2099-12-31");
        Intent next = open(link);
        assertEquals(DoRhymeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("内科 口诀 1", next.getStringExtra("batchName"));
        // The -1 default shows the extra is really present and holds 0, the first batch.
        assertEquals(0, next.getIntExtra("batchIndex", -1));
    }

    @Test
    public void aLinkWithoutABatchOpensTheMainScreen() {
        // A handwritten link with only the source parameter and no batch goes to the main screen,
        // even while signed out.
        Intent next = open("pribetra://rhyme?from=koujue_export");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
