/*
 * Checks how rhymes (koujue items) saved through DlZoneKoujue show up and open in my downloads.
 * With no account, a save succeeds, but the row carries the expired-licence note, the viewer
 * refuses to open and the video tab is empty. The viewer also has its own texts for a missing item
 * and a locked one. An unencrypted item exports the file the server keeps for its batch. An item
 * saved by user 1 refuses to open for user 2. Only those last two tests start a backend, and each
 * stops it in finally.
 */
package cn.pribetra.app.system.activity.dlzone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.min.MineTestSupport;
import cn.pribetra.app.view.download.dlzone.DlZoneExporter;
import cn.pribetra.app.view.download.dlzone.DlZoneKoujue;
import cn.pribetra.app.view.download.dlzone.DownloadItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/**
 * A rhyme saved to "my downloads" is listed under its tab and stays locked without a licence; an unencrypted one
 * exports the PDF the server keeps for its batch.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadZoneActivityTest {

    /**
     * Wiping preferences also signs out, so tests that do not sign in run without an account or
     * licence.
     */
    @org.junit.Before
    @org.junit.After
    public void signedOut() {
        MineTestSupport.clearStore();
    }

    @Test
    public void savedRhymeIsListedAndOpensOnlyWithALicence() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final String[] result = new String[1];
        // No server is running; the assert right after expects the callback to have already
        // reported a successful save.
        DlZoneKoujue.downloadById(host, 7L, "静脉输液口诀", "一查二对三核实", "三核实", "护理基础",
                (ok, message) -> result[0] = ok + ":" + message);
        assertEquals("true:已存到「我的下载」· 口诀", result[0]);

        // Index 3 opens the page on the rhyme tab.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadZoneActivity.class)
                .putExtra("user_jump_index", 3);
        DownloadZoneActivity activity = Robolectric.buildActivity(DownloadZoneActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_items);
        // Rows load asynchronously; wait until the adapter is set and holds items.
        MineTestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        RecyclerView.Adapter adapter = list.getAdapter();
        assertEquals(1, adapter.getItemCount());
        // Creating and binding a holder by hand reads a row's text without relying on layout.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(row, 0);
        assertEquals("静脉输液口诀", ((TextView) row.itemView.findViewById(R.id.tv_row_title)).getText().toString());
        String meta = ((TextView) row.itemView.findViewById(R.id.tv_row_meta)).getText().toString();
        // Only the ending of the meta line is checked: the licence message.
        assertTrue(meta, meta.endsWith(activity.getString(R.string.dlzone_license_expired)));
        // The row's open and export actions show their words.
        assertEquals("查看", ((TextView) row.itemView.findViewById(R.id.tv_row_action)).getText().toString());
        assertEquals("导出", ((TextView) row.itemView.findViewById(R.id.tv_row_export)).getText().toString());

        // Signed out and unlicensed: opening is refused, no viewer starts.
        row.itemView.performClick();
        assertEquals(activity.getString(R.string.dlzone_license_expired), ShadowToast.getTextOfLatestToast());
        // The refused tap started no viewer.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // The video tab is empty.
        ((com.google.android.material.tabs.TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(0).select();
        // The same adapter instance serves the video tab, so its count drops to zero.
        assertEquals(0, adapter.getItemCount());
    }

    @Test
    public void theDownloadsAreReachableBelowTheToolGrid() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DlZoneKoujue.downloadById(host, 7L, "静脉输液口诀", "一查二对三核实", "三核实", "护理基础", (ok, message) -> { });
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadZoneActivity.class)
                .putExtra("user_jump_index", 3);
        DownloadZoneActivity activity = Robolectric.buildActivity(DownloadZoneActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_items);
        // The page scrolls past the tool grid to the saved rhyme's row.
        MineTestSupport.waitUntil(() -> list.getChildCount() > 0);
        // The first row must be reachable by scrolling past the tool grid above it.
        assertTrue(MineTestSupport.reachable(list.getChildAt(0)));
    }

    @Test
    public void koujueViewerStaysLockedOrReportsAMissingItem() {
        // koujue:404 was never saved, so the viewer shows its missing-content text.
        Intent missing = new Intent(RuntimeEnvironment.getApplication(), ZoneKoujueViewerActivity.class)
                .putExtra("dlzone_id", "koujue:404");
        ZoneKoujueViewerActivity viewer = Robolectric.buildActivity(ZoneKoujueViewerActivity.class, missing).setup().get();
        assertEquals("这条口诀的离线内容不在了，请回「我的下载」重新下载",
                ((TextView) viewer.findViewById(R.id.tv_k_content)).getText().toString());

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Item 8 is saved, but with no account it stays locked.
        DlZoneKoujue.downloadById(host, 8L, "口诀", "内容", "", "", (ok, message) -> { });
        Intent saved = new Intent(RuntimeEnvironment.getApplication(), ZoneKoujueViewerActivity.class)
                .putExtra("dlzone_id", "koujue:8");
        viewer = Robolectric.buildActivity(ZoneKoujueViewerActivity.class, saved).setup().get();
        assertEquals(viewer.getString(R.string.dlzone_license_expired),
                ((TextView) viewer.findViewById(R.id.tv_k_content)).getText().toString());
    }

    @Test
    public void anUnencryptedRhymeExportsItsBatchsStoredFile() {
        BackendServer server = MineTestSupport.startServer();
        try {
            MineTestSupport.signIn("1");
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            // A rhyme saved without encryption (as older downloads were): no licence is needed to export it.
            DownloadItem item = new DownloadItem();
            item.itemId = "koujue:1301";
            item.type = "koujue";
            item.title = "生命体征";
            item.extra = "{\"batchName\":\"基础护理口诀\"}";
            final String[] result = new String[1];
            DlZoneExporter.export(host, item, (ok, message) -> result[0] = ok + ":" + message);
            MineTestSupport.waitUntil(() -> result[0] != null);
            // The message starts with the exported file's path; what follows the title is not
            // checked.
            assertTrue(result[0], result[0].startsWith("true:下载/医护之家/生命体征-"));
        } finally {
            MineTestSupport.stopServer(server);
        }
    }

    @Test
    public void aRhymeDownloadedByOneAccountDoesNotOpenForAnother() {
        BackendServer server = MineTestSupport.startServer();
        try {
            MineTestSupport.signIn("1");
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            final String[] result = new String[1];
            // Saved while signed in as user 1.
            DlZoneKoujue.downloadById(host, 9L, "口诀", "内容", "", "", (ok, message) -> result[0] = ok + ":" + message);
            MineTestSupport.waitUntil(() -> result[0] != null);
            assertEquals("true:已存到「我的下载」· 口诀", result[0]);

            // Switching to user 2 without downloading again makes the viewer show the
            // other-account message rather than the expired one.
            MineTestSupport.signIn("2");
            Intent saved = new Intent(RuntimeEnvironment.getApplication(), ZoneKoujueViewerActivity.class)
                    .putExtra("dlzone_id", "koujue:9");
            ZoneKoujueViewerActivity viewer = Robolectric.buildActivity(ZoneKoujueViewerActivity.class, saved).setup().get();
            assertEquals(viewer.getString(R.string.dlzone_license_other_account),
                    ((TextView) viewer.findViewById(R.id.tv_k_content)).getText().toString());
        } finally {
            MineTestSupport.stopServer(server);
        }
    }
}
