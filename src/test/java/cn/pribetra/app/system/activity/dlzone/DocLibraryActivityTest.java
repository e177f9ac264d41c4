/*
 * Covers DocLibraryActivity's tabs against a local backend, signed in as user 1. The first test
 * downloads document 1001 through DlZoneDocs and checks the monthly quota line counts it. It then
 * lists the server's documents and opens one, then the downloads page. Finally it empties the
 * server's document list by reflection and checks the empty state after switching tabs away and
 * back. The second test lists the papers and starts a download whose record appears in
 * DlZoneStore.
 */
package cn.pribetra.app.system.activity.dlzone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.view.download.dlzone.DlZoneDocs;
import cn.pribetra.app.view.download.dlzone.DlZoneStore;
import cn.pribetra.app.system.activity.min.MineTestSupport;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.BackendServer;

/**
 * The library counts this month's documents in "my downloads" and opens them; its document tab lists the documents of
 * the manifest on the content host (ApiConfig.docsHostWithSlash, pointed at the stand-in) and opens one, and shows its
 * empty state when the host holds none; its paper tab lists the stored papers and downloads one from paper/take.
 */
@RunWith(RobolectricTestRunner.class)
public class DocLibraryActivityTest {
    /**
     * Also read by storedDocs, which reaches into this server instance.
     */
    private BackendServer server;

    @Before
    public void setUp() {
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
        AppPreferences.getInstance().putString("user_id", "1");
    }

    @After
    public void tearDown() {
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    @Test
    public void listsTheStoredDocumentsOpensOneAndCountsThisMonthsDownloads() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final String[] result = new String[1];
        // Downloading first makes this month's used count 1 when the library opens: 5 allowed, 1
        // used, 4 left.
        DlZoneDocs.startDownload(host, "1", "1001", "基础护理讲义", (ok, msg) -> result[0] = ok + ":" + msg);
        MineTestSupport.waitUntil(() -> result[0] != null);
        assertTrue(result[0], result[0].startsWith("true"));

        DocLibraryActivity.launch(host);
        // launch starts the library from the host, so the test builds the activity from the intent
        // it sent.
        Intent started = shadowOf(host).getNextStartedActivity();
        DocLibraryActivity library = Robolectric.buildActivity(DocLibraryActivity.class, started).setup().get();
        assertEquals("下载额度 5 次/月 · 本月已用 1 次（剩 4 次）",
                ((TextView) library.findViewById(R.id.tv_doclib_quota)).getText().toString());

        TextView count = library.findViewById(R.id.tv_doclib_count);
        // The list loads asynchronously; the count text changes once the document list has
        // arrived.
        MineTestSupport.waitUntil(() -> count.getText().toString().equals("共 2 份资料"));
        ListView list = library.findViewById(R.id.list_doclib);
        // Row 1 is a document still to be bought; row 0, the one just downloaded, is tapped next.
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("内科护理要点", ((TextView) second.findViewById(R.id.tv_doc_row_title)).getText().toString());
        assertEquals("需购买 · 2 页", ((TextView) second.findViewById(R.id.tv_doc_row_meta)).getText().toString());
        list.performItemClick(null, 0, 0);
        Intent detail = shadowOf(library).getNextStartedActivity();
        assertEquals(DocDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1001", detail.getStringExtra("bline_doc_id"));
        // The page count reaches the detail screen as an extra taken from the listed row.
        assertEquals(1, detail.getIntExtra("bline_doc_pages", 0));

        library.findViewById(R.id.tv_doclib_mydownload).performClick();
        assertEquals(DownloadZoneActivity.class.getName(),
                shadowOf(library).getNextStartedActivity().getComponent().getClassName());

        // With no documents stored, going back to the document tab shows the empty state.
        storedDocs().clear();
        TabLayout tabs = library.findViewById(R.id.tabs_doclib);
        // Switching to tab 2 and back to tab 0 makes the document tab load again.
        tabs.getTabAt(2).select();
        tabs.getTabAt(0).select();
        // An empty document list shows the same text as an unreachable library, and the adapter
        // holds no rows.
        MineTestSupport.waitUntil(() -> count.getText().toString().equals("暂时连不上资料库（检查网络后重进本页）"));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void thePaperTabListsTheStoredPapersAndDownloadsOne() {
        DocLibraryActivity library = Robolectric.buildActivity(DocLibraryActivity.class).setup().get();
        ((TabLayout) library.findViewById(R.id.tabs_doclib)).getTabAt(1).select();
        TextView count = library.findViewById(R.id.tv_doclib_count);
        // The paper tab's count changes once the stored papers have loaded.
        MineTestSupport.waitUntil(() -> count.getText().toString().equals("共 3 份可下试卷"));
        ListView list = library.findViewById(R.id.list_doclib);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("基础护理 练习一", ((TextView) row.findViewById(R.id.tv_doc_row_title)).getText().toString());
        assertEquals("护士资格 · 2 题 · 30 分钟 · 需解锁", ((TextView) row.findViewById(R.id.tv_doc_row_meta)).getText().toString());
        // 下载 asks for a mode; paper/take answers the stored paper's file, which the save then fetches
        // (rendering its pages needs PdfRenderer, which Robolectric lacks, so the record ends failed).
        row.findViewById(R.id.tv_doc_row_download).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Waits only until the record exists; the title is set when it is created, even though its
        // rendering later fails.
        MineTestSupport.waitUntil(() -> DlZoneStore.findItemById(library, "paper:401_brush") != null);
        assertEquals("基础护理 练习一（刷题版）", DlZoneStore.findItemById(library, "paper:401_brush").title);
    }

    /** The stand-in's stored documents (its store is private to it). */
    private List<?> storedDocs() throws ReflectiveOperationException {
        // Reads BackendServer's private store field, then calls that object's private all method
        // for the doc kind.
        Field store = BackendServer.class.getDeclaredField("store");
        store.setAccessible(true);
        Object s = store.get(server);
        Method all = s.getClass().getDeclaredMethod("all", String.class);
        all.setAccessible(true);
        return (List<?>) all.invoke(s, "doc");
    }
}
