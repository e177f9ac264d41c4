/*
 * Robolectric tests of the artwork page, opened with a title, a material id padded with spaces,
 * and the scene quiz. setUp points ApiConfig's base URL at a fixed local address so the preview
 * URL can be compared whole, enables document analysis, and keeps the old base for tearDown to
 * restore along with the AI config. The page is built directly from the intent, with no launching
 * activity. The WebView callbacks are fired by hand, since Robolectric's WebView loads nothing.
 */
package cn.pribetra.app.system.activity.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.container.switches.AiSurface;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import network.ApiConfig;

/**
 * The artwork page, opened as the document analysis opens it (material id and scene): it previews the scene page
 * the AI gateway renders for the material in the saved document style; an export that never finishes ends in a
 * named failure with a retry, and nothing can be saved before an export has made a file. A failed page load shows
 * its HTTP status and stays failed when the page still reports finished.
 */
@RunWith(RobolectricTestRunner.class)
public class DocArtworkActivityTest {
    private DocArtworkActivity page;
    private WebView preview;
    private String base;

    @Before
    public void setUp() {
        base = ApiConfig.baseUrlWithSlash;
        ApiConfig.baseUrlWithSlash = "http://127.0.0.1:9/";
        LearnTestSupport.enableAi(AiSurface.CAP_DOC_ANALYZE);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), DocArtworkActivity.class)
                .putExtra("title", "护理讲义").putExtra("materialId", " m7 ").putExtra("scene", "quiz");
        page = Robolectric.buildActivity(DocArtworkActivity.class, open).setup().get();
        preview = page.findViewById(R.id.daw_preview);
    }

    @After
    public void tearDown() {
        ApiConfig.baseUrlWithSlash = base;
        LearnTestSupport.resetConfig();
    }

    @Test
    public void previewsTheScenePageAndAStalledExportFailsWithRetry() {
        assertFalse(page.isFinishing());
        // The URL is the base, then api/ai/scene_html/, the trimmed id, a slash and the scene,
        // followed by the style parameters.
        assertEquals("http://127.0.0.1:9/api/ai/scene_html/m7/quiz?paper=white&fs=m&density=tight&accent=brand"
                + "&num=circle&sep=line&sign=on&wm=none", shadowOf(preview).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.findViewById(R.id.daw_preview_loading).getVisibility());
        shadowOf(preview).getWebViewClient().onPageFinished(preview, shadowOf(preview).getLastLoadedUrl());
        assertEquals(View.VISIBLE, preview.getVisibility());

        page.findViewById(R.id.daw_save_work).performClick();
        // Before any export has made a file, saving only shows the daw_save_none toast.
        assertEquals(page.getString(R.string.daw_save_none), ShadowToast.getTextOfLatestToast());

        page.findViewById(R.id.daw_route_long).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.daw_progress).getVisibility());
        // While an export runs, the other export route is disabled.
        assertFalse(page.findViewById(R.id.daw_route_pages).isEnabled());
        // Advancing the main looper 21 seconds lets the export run past its time limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals("处理失败：导出超时", ((TextView) page.findViewById(R.id.daw_status)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.daw_status_retry).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.daw_progress).getVisibility());
        // Saving stays disabled after the failure, because no file was made.
        assertFalse(page.findViewById(R.id.daw_save_work).isEnabled());

        page.findViewById(R.id.daw_status_retry).performClick();
        // Retry starts the export again, so the progress bar returns.
        assertEquals(View.VISIBLE, page.findViewById(R.id.daw_progress).getVisibility());
    }

    @Test
    public void aFailedPageLoadShowsItsStatusAndRetryReloads() {
        shadowOf(preview).getWebViewClient().onReceivedHttpError(preview, null,
                new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null));
        // The finish callback that follows the error must not hide the error view.
        shadowOf(preview).getWebViewClient().onPageFinished(preview, shadowOf(preview).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.findViewById(R.id.daw_preview_error).getVisibility());
        // The error text carries the status code of the failed response.
        assertEquals("出错了：404", ((TextView) page.findViewById(R.id.daw_error_sub)).getText().toString());

        page.findViewById(R.id.daw_error_retry).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.daw_preview_loading).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.daw_preview_error).getVisibility());
    }
}
