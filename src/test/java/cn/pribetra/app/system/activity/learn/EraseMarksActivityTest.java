/*
 * Runs the erase-marks screen, opened through the tool grid, against a local server with user 1
 * signed in and the erase capability on. Each test taps the screen's call to action, accepts the
 * album consent dialog and captures the image picker intent, then feeds results back through the
 * shadow. The results fed back are a cancel, a real PNG, or an empty file. The first test expects
 * the photo to appear in the document store under the erase tool's source label. The second waits
 * for the background storing thread to end, then reads the failure row on the document assets
 * screen.
 */
package cn.pribetra.app.system.activity.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.document.DocItem;
import app.document.DocStorage;

import cn.pribetra.app.R;
import cn.pribetra.app.container.ToolCenter;
import cn.pribetra.app.container.switches.AiSurface;
import cn.pribetra.app.system.activity.min.MineTestSupport;
import cn.pribetra.app.system.activity.upzone.MyAssetsActivity;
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

import server.BackendServer;

/**
 * Erasing answer marks, opened from the tool grid with the erase capability on: a cancelled pick changes nothing; a
 * picked photo is remembered in the document store and sent to the erase service (its result: AiStandInScreensTest).
 */
@RunWith(RobolectricTestRunner.class)
public class EraseMarksActivityTest {
    /**
     * This is the preference key that records the album consent for this screen; removing it in
     * tearDown keeps one test's acceptance from skipping the dialog in the next.
     */
    private static final String CONSENT = "privacy_consent_seen_" + PermissionConsentDialogs.PermissionKind.ALBUM.slot
            + "__" + EraseMarksActivity.class.getName() + "#4101";
    private BackendServer server;

    @Before
    public void setUp() {
        MineTestSupport.clearStore();
        server = LearnTestSupport.startServer();
        LearnTestSupport.signIn("1");
        // The capability is switched on before any screen opens so the tool grid can reach the
        // erase screen.
        LearnTestSupport.enableAi(AiSurface.CAP_ERASE_MARKS);
    }

    @After
    public void tearDown() {
        AppPreferences.getInstance().remove(CONSENT);
        LearnTestSupport.signOut();
        LearnTestSupport.resetConfig();
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    @Test
    public void aPickedPhotoIsRememberedAndSentToErase() throws Exception {
        Activity tools = Robolectric.buildActivity(Activity.class).setup().get();
        // Opening by tool id follows the same launch path the grid uses, and the test takes the
        // started intent from the host.
        ToolCenter.open(tools, "erase_marks");
        EraseMarksActivity page = Robolectric.buildActivity(EraseMarksActivity.class,
                shadowOf(tools).getNextStartedActivity()).setup().get();
        View root = page.findViewById(android.R.id.content);
        assertNotNull(LearnTestSupport.find(root, page.getString(R.string.copy_java_erase_marks_activity_002)));

        page.findViewById(R.id.erasemar_cta).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the posted work, so the picker launch is recorded before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent album = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        assertEquals("image/*", album.getType());

        // A cancelled result with no data must leave the screen on its start state, which the next
        // line checks.
        shadowOf(page).receiveResult(album, Activity.RESULT_CANCELED, null);
        assertNotNull(page.findViewById(R.id.erasemar_cta));

        File photo = new File(page.getCacheDir(), "answered_paper.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 40x30 PNG is written so the picked file decodes as an image.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(page).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Once a photo is accepted, the call to action leaves the screen.
        assertNull(page.findViewById(R.id.erasemar_cta));
        // Storing happens off the main thread, so the test waits for an item whose source is the
        // erase tool's label.
        LearnTestSupport.waitUntil(() -> remembered(page, "擦笔迹"));
    }

    @Test
    public void aPhotoThatCannotBeRememberedIsListedAsFailedWithItsReason() throws Exception {
        Activity tools = Robolectric.buildActivity(Activity.class).setup().get();
        ToolCenter.open(tools, "erase_marks");
        EraseMarksActivity page = Robolectric.buildActivity(EraseMarksActivity.class,
                shadowOf(tools).getNextStartedActivity()).setup().get();
        page.findViewById(R.id.erasemar_cta).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent album = shadowOf(page).getNextStartedActivityForResult().intent;

        File photo = new File(page.getCacheDir(), "blank_paper.png");
        // createNewFile leaves a zero-byte file, which is the empty case named in the failure row.
        assertTrue(photo.createNewFile());
        shadowOf(page).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Waits until no thread named upzone-remember is alive, meaning the background storing
        // attempt has ended.
        LearnTestSupport.waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> "upzone-remember".equals(t.getName())));

        MyAssetsActivity assets = Robolectric.buildActivity(MyAssetsActivity.class,
                new Intent(page, MyAssetsActivity.class).putExtra("upzone_type", "doc")).setup().get();
        RecyclerView list = assets.findViewById(R.id.rv_items);
        // The first row is created and bound directly through the adapter, so no layout pass is
        // needed to read it.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 0);
        assertEquals("文档 · 失败了：这个文件是空的",
                ((TextView) row.itemView.findViewById(R.id.tv_row_meta)).getText().toString());
    }

    private static boolean remembered(Activity page, String source) {
        // Scans the stored items of every document type and returns true on the first item whose
        // source matches, or false if none do.
        for (String type : DocItem.TYPES) {
            for (DocItem item : DocStorage.listItems(page, type)) {
                if (source.equals(item.source)) return true;
            }
        }
        return false;
    }
}
