/*
 * Tests the search-by-photo screen opened through the tool center's search_photo entry, with user
 * 1 signed in and the photo-search capability on. setUp builds the page from the intent the tool
 * center started, so each test starts on a fresh screen. One test goes the album route through the
 * consent dialog, returns a small PNG and waits for the result area to show the failure. The other
 * presses search with nothing picked. tearDown clears consent, then undoes sign-in, config and
 * server in that order.
 */
package cn.pribetra.app.system.activity.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import cn.pribetra.app.container.ToolCenter;
import cn.pribetra.app.container.switches.AiSurface;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.view.dialog.PermissionConsentDialogs;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/**
 * Search by photo, opened from the tool grid with the photo-search capability on: a photo picked from the album is
 * shown and sent to the image search (which the stand-in's AI service refuses), and a search without a photo asks
 * for one first.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchByPhotoActivityTest {
    /**
     * Consent key for the album notice on this screen. Its request code 2001 is written out here,
     * so it must match the code the activity uses, or tearDown removes a key that was never
     * stored.
     */
    private static final String CONSENT = "privacy_consent_seen_" + PermissionConsentDialogs.PermissionKind.ALBUM.slot
            + "__" + SearchByPhotoActivity.class.getName() + "#2001";
    private BackendServer server;
    private SearchByPhotoActivity page;

    @Before
    public void setUp() {
        server = LearnTestSupport.startServer();
        LearnTestSupport.signIn("1");
        LearnTestSupport.enableAi(AiSurface.CAP_SEARCH_PHOTO);
        Activity tools = Robolectric.buildActivity(Activity.class).setup().get();
        ToolCenter.open(tools, "search_photo");
        page = Robolectric.buildActivity(SearchByPhotoActivity.class, shadowOf(tools).getNextStartedActivity()).setup().get();
    }

    @After
    public void tearDown() {
        AppPreferences.getInstance().remove(CONSENT);
        LearnTestSupport.signOut();
        LearnTestSupport.resetConfig();
        LearnTestSupport.stopServer(server);
    }

    @Test
    public void aPickedPhotoIsShownAndSearched() throws Exception {
        // Drops intents started while the page was built, so the album intent read below is the
        // one the button triggered.
        shadowOf(page).clearNextStartedActivities();
        page.btnPick.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent album = shadowOf(page).getNextStartedActivityForResult().intent;
        // The picker must be a GET_CONTENT request.
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());

        File photo = new File(page.getCacheDir(), "paper.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 40x30 PNG is enough for the page to decode and preview.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The preview shows and the empty placeholder hides as soon as the result arrives; the
        // search reply is awaited separately.
        shadowOf(page).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertEquals(View.VISIBLE, page.ivPreview.getVisibility());
        assertEquals(View.GONE, page.llPhotoEmpty.getVisibility());
        // No separate search tap comes first. The result area is polled until the failure text
        // appears, and a toast then carries the server's reason.
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(page.llResult, "识别失败，请重试") != null);
        assertTrue(ShadowToast.showedToast("AI 服务在此环境不可用"));
    }

    @Test
    public void searchWithoutAPhotoAsksForOne() {
        // With no photo chosen, search must stop at the toast and add nothing to the result list.
        page.btnSearch.performClick();
        assertEquals("请先选择图片", ShadowToast.getTextOfLatestToast());
        assertEquals(0, page.llResult.getChildCount());
    }
}
