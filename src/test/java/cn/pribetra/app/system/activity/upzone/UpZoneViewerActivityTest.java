/*
 * Checks the import-and-view path for documents. A small PNG written to the cache is imported
 * through DocImporter, which must consume the source and leave a local stored file.
 * UpZoneViewerActivity, started with that item's id, must then show its title and a visible
 * picture. A second test starts the viewer with an id that matches nothing and checks the fallback
 * title sits in the same bar as the back button. The last test feeds DocStorage.copyCapped more
 * bytes than its cap and expects an IOException with no file left behind.
 */
package cn.pribetra.app.system.activity.upzone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.document.DocImporter;
import app.document.DocItem;
import app.document.DocStorage;

import cn.pribetra.app.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** My documents: an imported picture is stored encrypted and opens in the viewer, decrypted. */
@RunWith(RobolectricTestRunner.class)
public class UpZoneViewerActivityTest {
    @Test
    public void importedPictureOpensInTheViewer() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File png = new File(ctx.getCacheDir(), "ward.png");
        // An 8×8 bitmap compressed at quality 100 gives a real, decodable PNG, so the viewer has
        // an image to render into iv_page.
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        DocItem item = DocImporter.importFileChecked(ctx, png, "image", "病房示意图", "相册", 40, true);
        // The import consumes its source, so the cache file must be gone while
        // DocStorage.localFile resolves the stored copy for the returned item.
        assertFalse(png.exists());
        assertTrue(DocStorage.localFile(ctx, item).isFile());

        // MyAssetsActivity opens the viewer with the item's id (its own page is gated by the AI config).
        Intent started = new Intent(ctx, UpZoneViewerActivity.class).putExtra("upzone_id", item.id);
        UpZoneViewerActivity viewer = Robolectric.buildActivity(UpZoneViewerActivity.class, started).setup().get();
        assertEquals("病房示意图", ((TextView) viewer.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.iv_page).getVisibility());
    }

    @Test
    public void aMissingItemStillHasItsBarTitleBesideTheBack() {
        Intent started = new Intent(RuntimeEnvironment.getApplication(), UpZoneViewerActivity.class).putExtra("upzone_id", "gone");
        UpZoneViewerActivity viewer = Robolectric.buildActivity(UpZoneViewerActivity.class, started).setup().get();
        TextView title = viewer.findViewById(R.id.tv_title);
        assertEquals("我的资料", title.getText().toString());
        assertTrue(title.getParent() == viewer.findViewById(R.id.img_back).getParent());
    }

    @Test
    public void oversizedCopyIsRefusedAndRemoved() {
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "big.src");
        try {
            // 2048 zero bytes against a cap of 1024 must overflow; the catch then checks that the
            // target does not exist afterwards.
            DocStorage.copyCapped(new ByteArrayInputStream(new byte[2048]), target, 1024);
            // Reached only if copyCapped returns normally; AssertionError is not an IOException,
            // so it escapes the catch and fails the test.
            throw new AssertionError("copy over the limit must fail");
        } catch (IOException expected) {
            assertFalse(target.exists());
        }
    }
}
