/*
 * Drives the new-user gift popup against a local backend started for each test. A signed-out call
 * shows nothing, and a signed-in one shows an offer dialog once the reply arrives. Claiming the
 * gift makes the server stop reporting one. The popup's static busy flag is reached through
 * reflection, both to reset it and to learn when a query has ended.
 */
package cn.pribetra.app.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.system.activity.min.MineTestSupport;

import network.ApiClients;
import server.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The new-user gift the main screen offers once, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NewbieGiftPopupTest {

    private BackendServer server;

    @Before
    public void startBackend() throws ReflectiveOperationException {
        // The popup's in-flight flag is static: a screen of an earlier test in this JVM (the Mine tab, the main screen)
        // may have left it set, its reply or its dialog's dismissal never delivered once that test ended.
        busy().setBoolean(null, false);
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
    }

    @After
    public void stopBackend() {
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    /**
     * Opens the private static busy field of NewbieGiftPopup. setAccessible is needed before it
     * can be read or written.
     */
    private static java.lang.reflect.Field busy() throws ReflectiveOperationException {
        java.lang.reflect.Field busy = NewbieGiftPopup.class.getDeclaredField("busy");
        busy.setAccessible(true);
        return busy;
    }

    @Test
    public void aSignedInNewUserIsOfferedTheGiftOnceAndClaimingItEndsTheOffer() throws ReflectiveOperationException {
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        // Signed out: nothing is asked and nothing shows.
        NewbieGiftPopup.checkAndShow(main);
        // Idling the main looper runs anything the call posted, so no dialog here means none was
        // ever created.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        AppPreferences.getInstance().putString("user_id", "1");
        NewbieGiftPopup.checkAndShow(main);
        // The reply comes back asynchronously, so the test polls until a dialog exists instead of
        // idling once.
        MineTestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        assertTrue(String.valueOf(shadowOf(offer).getMessage()), String.valueOf(shadowOf(offer).getMessage()).contains("20金币"));

        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(offer.isShowing());
        // Polls the server directly until it no longer asks for a popup for user "1", which shows
        // the claim was recorded.
        MineTestSupport.waitUntil(() -> !ApiClients.getInstance().newbieGift("1").blockingFirst().getValue().shouldPopup());

        // Asked again, the server's answer (no gift pending) ends the query without a new dialog.
        NewbieGiftPopup.checkAndShow(main);
        java.lang.reflect.Field busy = busy();
        // No dialog is expected this time, so the end of the query is seen through the busy flag
        // going false. The checked IllegalAccessException is rethrown as an AssertionError because
        // the lambda cannot throw it.
        MineTestSupport.waitUntil(() -> {
            try {
                return !busy.getBoolean(null);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
    }
}
