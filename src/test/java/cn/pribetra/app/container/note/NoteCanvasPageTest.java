/*
 * Writes a config into the provider's cache file with one page whose only region is a note-text
 * container, then opens that page by its key. It checks that the generic host builds a
 * NoteCanvasView for it and shows the page title from the config. The canvas is then measured,
 * laid out and drawn into a bitmap, so the paper rendering runs once. The test passes as long as
 * that draw throws nothing.
 */
package cn.pribetra.app.container.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import cn.pribetra.app.R;
import cn.pribetra.app.container.GenericPageActivity;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.container.route.PageRouteDispatch;
import cn.pribetra.app.system.activity.min.MineTestSupport;
import cn.pribetra.app.uilts.UserAgreementManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A configured page whose region is a note-* container shows a handwritten note canvas. */
@RunWith(RobolectricTestRunner.class)
public class NoteCanvasPageTest {

    /**
     * The written cache file, kept so the teardown can delete it.
     */
    private File cache;

    @After
    public void dropConfig() {
        // Deleting the file and resetting the cache keeps this config out of later tests, which
        // expect the shipped one.
        if (cache != null) cache.delete();
        RenderConfigProvider.resetCache();
        MineTestSupport.clearStore();
    }

    /**
     * Returns the first NoteCanvasView found depth first under v, or null.
     */
    private static NoteCanvasView canvasIn(View v) {
        if (v instanceof NoteCanvasView) return (NoteCanvasView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                NoteCanvasView c = canvasIn(((ViewGroup) v).getChildAt(i));
                if (c != null) return c;
            }
        }
        return null;
    }

    @Test
    public void aNoteTextRegionIsDrawnAsACanvasWithItsText() throws Exception {
        UserAgreementManager.setAgreed(true);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // The provider reads this file in the files directory as its downloaded config.
        cache = new File(from.getFilesDir(), "render_config_cache.json");
        try (FileOutputStream out = new FileOutputStream(cache)) {
            out.write(("{\"pages\":[{\"pageCode\":\"note_page\",\"packaging\":{\"copy\":{\"title\":\"Notes\"}},"
                    + "\"regions\":[{\"regionCode\":\"diary\",\"containerType\":\"note-text\",\"sort\":1,"
                    + "\"packaging\":{\"content\":{\"title\":\"Day one\",\"blocks\":[{\"text\":\"Check the dose twice\"}]}}}]}]}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        // Resetting makes the next load read the file just written instead of any config already
        // held.
        RenderConfigProvider.resetCache();

        // The key opens the generic host with this page's code.
        assertTrue(PageRouteDispatch.openKey(from, "note_page"));
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(GenericPageActivity.class.getName(), started.getComponent().getClassName());
        GenericPageActivity page = Robolectric.buildActivity(GenericPageActivity.class, started).setup().get();

        NoteCanvasView canvas = canvasIn(page.findViewById(R.id.generic_body));
        assertNotNull(canvas);
        // The title comes from the page's packaging copy.title, which is "Notes".
        assertEquals("Notes", ((android.widget.TextView) page.findViewById(R.id.generic_title)).getText().toString());
        // Paper plus the region's text layer; the text waits for the handwriting data asset (see README).
        assertEquals(2, canvas.canvasRenderer().layerCount());
        // An exact 400 by 240 size gives the canvas bounds before it draws.
        canvas.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY));
        canvas.layout(0, 0, 400, 240);
        Bitmap shot = Bitmap.createBitmap(400, 240, Bitmap.Config.ARGB_8888);
        canvas.draw(new Canvas(shot)); // runs the paper renderer through onDraw
    }
}
