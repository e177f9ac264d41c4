/*
 * Downloads document 1001 from a local backend through DocDetailActivity's download button. It
 * then checks the download store: item doc:1001 is recorded with status 1 and one page, and its
 * content file holds one page. Only user id 1 is stored and there is no licence, so both
 * DlZoneExporter.export and ZoneDocViewerActivity report that the licence has expired.
 */
package cn.pribetra.app.system.activity.dlzone;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.view.download.dlzone.DlZoneStore;
import cn.pribetra.app.view.download.dlzone.DownloadItem;
import cn.pribetra.app.view.download.dlzone.PageStore;
import cn.pribetra.app.system.activity.min.MineTestSupport;

import server.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A library document downloads its pages from the server into "my downloads", encrypted; the viewer and export stay locked without a licence. */
@RunWith(RobolectricTestRunner.class)
public class DocDetailActivityTest {
    private BackendServer server;

    @Before
    public void startBackend() {
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
        // Only a user id is stored, with no licence, which keeps the export and the viewer locked
        // below.
        AppPreferences.getInstance().putString("user_id", "1");
    }

    @After
    public void stopBackend() {
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    @Test
    public void downloadSavesEncryptedPagesAndTheViewerStaysLocked() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocDetailActivity.class)
                .putExtra("bline_doc_id", "1001").putExtra("bline_doc_title", "基础护理讲义");
        DocDetailActivity detail = Robolectric.buildActivity(DocDetailActivity.class, intent).setup().get();
        detail.findViewById(R.id.tv_docd_download).performClick();
        // The download finishes off the main thread; the toast text is the signal that it is done.
        MineTestSupport.waitUntil(() -> "已下载到「我的下载」".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("已下载到「我的下载」", ShadowToast.getTextOfLatestToast());
        // Store ids join the item type and document id with a colon.
        DownloadItem item = DlZoneStore.findItemById(detail, "doc:1001");
        assertEquals(1, item.status);
        assertEquals(1, item.pages);
        // Counts the pages in the stored content file itself, not just the recorded number.
        assertEquals(1, PageStore.countPages(DlZoneStore.getContentFile(detail, item)));

        // Without a licence the encrypted package can't be exported either.
        final String[] export = new String[1];
        cn.pribetra.app.view.download.dlzone.DlZoneExporter.export(detail, item, (ok, msg) -> export[0] = ok + ":" + msg);
        assertEquals("false:离线许可已过期，联网后即可继续使用", export[0]);

        Intent open = new Intent(detail, ZoneDocViewerActivity.class).putExtra("dlzone_id", item.itemId);
        ZoneDocViewerActivity viewer = Robolectric.buildActivity(ZoneDocViewerActivity.class, open).setup().get();
        assertEquals(viewer.getString(R.string.dlzone_license_expired),
                ((TextView) viewer.findViewById(R.id.tv_state)).getText().toString());
    }
}
