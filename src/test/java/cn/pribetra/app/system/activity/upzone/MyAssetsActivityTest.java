/*
 * Prepares MyAssetsActivity by writing a render config into the app's files directory and
 * resetting RenderConfigProvider's cache, so the page reads switches that turn on AiSurface.MASTER
 * and CAP_DOC2EXAM, together with an AI label. A local BackendServer runs for each test. tearDown
 * deletes the config file and resets the cache again so later tests see no switches. The test
 * stores a picture through DocImporter, opens the page on its image tab and then moves to the
 * document tab.
 */
package cn.pribetra.app.system.activity.upzone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.document.DocImporter;

import cn.pribetra.app.R;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.container.switches.AiSurface;
import cn.pribetra.app.system.activity.min.MineTestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

/** My documents: with an AI capability switched on, the page lists what DocStorage holds under its type's tab. */
@RunWith(RobolectricTestRunner.class)
public class MyAssetsActivityTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
        // As a downloaded render config does: the master switch and one capability of the page on, the label set.
        String rule = "{\"scope\":\"global\",\"enabled\":1,\"gray_ratio\":100,\"effect\":\"on\",\"switch_key\":\"";
        // The resulting JSON holds version 1, a switches array of two rule objects keyed MASTER
        // and CAP_DOC2EXAM, and packaging copy holding the ai_generated_tag label.
        String config = "{\"version\":1,\"switches\":[" + rule + AiSurface.MASTER + "\"}," + rule
                + AiSurface.CAP_DOC2EXAM + "\"}],\"packaging\":{\"copy\":{\"ai_generated_tag\":\"AI 生成\"}}}";
        try (FileOutputStream out = new FileOutputStream(configCache())) {
            out.write(config.getBytes(StandardCharsets.UTF_8));
        }
        // Resetting drops any config loaded earlier, so the page built next reads this file.
        RenderConfigProvider.resetCache();
    }

    @After
    public void tearDown() {
        // The file is deleted before the cache reset, so the next load cannot read it again.
        configCache().delete();
        RenderConfigProvider.resetCache();
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    private static File configCache() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "render_config_cache.json");
    }

    @Test
    public void storedPictureIsListedUnderItsTab() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File png = new File(ctx.getCacheDir(), "chart.png");
        // An 8 by 8 ARGB bitmap compressed to PNG gives DocImporter a real image file to store.
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // Imports the PNG as an image document titled 体温单, the one entry the image tab must list.
        DocImporter.importFileChecked(ctx, png, "image", "体温单", "相册", 40, true);

        // MinFragment opens the page this way, asking for a tab by its type.
        Intent intent = new Intent(ctx, MyAssetsActivity.class).putExtra("upzone_type", "image");
        MyAssetsActivity page = Robolectric.buildActivity(MyAssetsActivity.class, intent).setup().get();
        // With these switches on, the page must stay open on the requested tab.
        assertFalse(page.isFinishing());
        RecyclerView list = page.findViewById(R.id.rv_items);
        assertEquals(View.VISIBLE, list.getVisibility());
        RecyclerView.Adapter adapter = list.getAdapter();
        // Exactly one row, the imported picture; binding position 0 by hand reads its title
        // without waiting for layout.
        assertEquals(1, adapter.getItemCount());
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(row, 0);
        assertEquals("体温单", ((TextView) row.itemView.findViewById(R.id.tv_row_title)).getText().toString());

        // The document tab holds nothing and shows its empty hint.
        ((com.google.android.material.tabs.TabLayout) page.findViewById(R.id.tab_layout)).getTabAt(0).select();
        assertEquals(0, adapter.getItemCount());
        assertEquals(View.VISIBLE, page.findViewById(R.id.empty_layout).getVisibility());
        // The hint shows the document tab's own upzone_empty_doc text.
        assertEquals(page.getString(R.string.upzone_empty_doc),
                ((TextView) page.findViewById(R.id.tv_empty)).getText().toString());
    }
}
