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

import java.util.function.BooleanSupplier;

import network.ApiClients;
import network.ApiConfig;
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
        java.lang.reflect.Field busy = NewbieGiftPopup.class.getDeclaredField("busy");
        busy.setAccessible(true);
        busy.setBoolean(null, false);
        server = BackendServer.start(0);
        ApiConfig.baseUrlWithSlash = server.baseUrl();
        ApiConfig.baseUrl = server.baseUrl().substring(0, server.baseUrl().length() - 1);
    }

    @After
    public void stopBackend() {
        AppPreferences.getInstance().putString("user_id", "");
        server.stop();
    }

    private static void waitUntil(BooleanSupplier done) {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void aSignedInNewUserIsOfferedTheGiftOnceAndClaimingItEndsTheOffer() {
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        // Signed out: nothing is asked and nothing shows.
        NewbieGiftPopup.checkAndShow(main);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        AppPreferences.getInstance().putString("user_id", "1");
        NewbieGiftPopup.checkAndShow(main);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        assertTrue(String.valueOf(shadowOf(offer).getMessage()), String.valueOf(shadowOf(offer).getMessage()).contains("20金币"));

        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(offer.isShowing());
        waitUntil(() -> !ApiClients.getInstance().newbieGift("1").blockingFirst().getValue().shouldPopup());

        NewbieGiftPopup.checkAndShow(main);
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
    }
}
