/*
 * Tests where the question bank config comes from: the shipped asset, until a download from a
 * local HTTP server replaces it. Each test clears the provider's cache and its static listener and
 * copy-binding lists. It then starts a loopback server that returns whatever served holds, and
 * only after the first load writes the override URL file pointing at that server. Refreshes report
 * UPDATED, UNCHANGED or FAILED. A downloaded theme reaches ThemeManager only while the user has
 * not picked one.
 */
package cn.pribetra.app.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import cn.pribetra.app.system.activity.min.MineTestSupport;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Where the rendered config comes from: the shipped asset first, then a valid download. */
@RunWith(RobolectricTestRunner.class)
public class RenderConfigProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer cdn;
    /**
     * Written by the test thread and read by the server's handler thread, hence volatile. It stays
     * empty until a test sets a body.
     */
    private volatile String served = "";

    @Before
    public void setUp() throws Exception {
        MineTestSupport.clearStore();
        RenderConfigProvider.resetCache();
        // Listeners and copy bindings are static: screens of earlier tests in this JVM, never destroyed, would be
        // called back (recreated, re-rendered) on this test's looper.
        for (String name : new String[] {"LISTENERS", "COPY_BINDINGS"}) {
            java.lang.reflect.Field f = RenderConfigProvider.class.getDeclaredField(name);
            f.setAccessible(true);
            ((List<?>) f.get(null)).clear();
        }
        // Port 0 lets the system pick a free port, which is read back later from getAddress.
        // Binding to the loopback address keeps the server local.
        cdn = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers every request with status 200, the exact UTF-8 byte length of served, and that
        // body.
        cdn.createContext("/render_config.json", ex -> {
            byte[] b = served.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        });
        cdn.start();
    }

    /**
     * The override file is the app's setting for where the config is fetched from. Written after the
     * first load, so that load's own background refresh goes elsewhere and cannot race the test.
     */
    private void pointAtTestCdn() throws Exception {
        // A background refresh (from this or an earlier test's load) shares the provider's state: let it end first.
        java.lang.reflect.Field refreshing = RenderConfigProvider.class.getDeclaredField("refreshing");
        refreshing.setAccessible(true);
        // Waits at most 20 seconds for a running refresh to end, then writes the file whether or
        // not it did.
        long end = System.currentTimeMillis() + 20_000;
        while ((Boolean) refreshing.get(null) && System.currentTimeMillis() < end) Thread.sleep(10);
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "render_config_url.txt"))) {
            out.write(("http://127.0.0.1:" + cdn.getAddress().getPort() + "/render_config.json").getBytes(StandardCharsets.UTF_8));
        }
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        cdn.stop(0);
        // Drops the theme the second test picked, so it cannot override packaging in later tests.
        ThemeManager.clearUserSet();
        MineTestSupport.clearStore();
        // The downloaded test config stays loaded for the whole JVM: later tests must render the shipped one.
        RenderConfigProvider.resetCache();
    }

    /**
     * Builds a config with a packaging theme and one question_bank_home page holding a list region
     * with the single scene "daily". For example, config("night", x) yields a night theme and a
     * first scene titled x.
     */
    private static String config(String theme, String sceneName) {
        return "{\"packaging\":{\"theme\":\"" + theme + "\"},\"pages\":[{\"pageCode\":\"question_bank_home\","
                + "\"regions\":[{\"regionCode\":\"qb_scenes\",\"containerType\":\"list\","
                + "\"scenes\":[{\"sceneCode\":\"daily\",\"name\":\"" + sceneName + "\"}]}]}]}";
    }

    @Test
    public void theShippedConfigRendersUntilAValidDownloadReplacesIt() throws Exception {
        // With no download yet, the first scene's title comes from the shipped asset.
        List<SceneConfig> shipped = RenderConfigProvider.load(app, RenderConfigProvider.PAGE_QUESTION_BANK);
        assertEquals("每日一练", shipped.get(0).title(app));
        assertEquals("asset", RenderConfigProvider.currentSource(app));
        // A page the config does not hold falls back to the scenes bundled with the app.
        assertFalse(RenderConfigProvider.load(app, RenderConfigProvider.PAGE_RANK).isEmpty());
        pointAtTestCdn();

        final AtomicInteger notified = new AtomicInteger();
        RenderConfigProvider.OnConfigChanged l = notified::incrementAndGet;
        RenderConfigProvider.addConfigListener(l);
        try {
            served = config("night", "今日新题");
            assertEquals(RenderConfigProvider.REFRESH_UPDATED, RenderConfigProvider.refreshNowEx(app));
            // The notification count is read only after the main looper has run its queued work.
            // One updating refresh gives exactly one notification.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, notified.get());
            assertEquals("今日新题", RenderConfigProvider.load(app, RenderConfigProvider.PAGE_QUESTION_BANK).get(0).title(app));
            assertEquals("cache", RenderConfigProvider.currentSource(app));
            // The downloaded packaging reaches the theme, since the user never picked one.
            assertTrue(ThemeManager.isNight(app));

            // The same text again is a valid but unchanged refresh.
            assertEquals(RenderConfigProvider.REFRESH_UNCHANGED, RenderConfigProvider.refreshNowEx(app));
        } finally {
            // The listener list is static, so the listener is removed even when an assertion
            // fails.
            RenderConfigProvider.removeConfigListener(l);
        }
    }

    @Test
    public void aDownloadThatIsNoConfigIsDroppedAndAUserThemeStays() throws Exception {
        ThemeManager.setTheme(app, ThemeManager.EYE);
        RenderConfigProvider.load(app, RenderConfigProvider.PAGE_QUESTION_BANK);
        pointAtTestCdn();

        served = "<html>maintenance</html>";
        // An HTML body is not a config, so the refresh fails and the shipped scenes stay loaded.
        assertEquals(RenderConfigProvider.REFRESH_FAILED, RenderConfigProvider.refreshNowEx(app));
        assertEquals("每日一练",
                RenderConfigProvider.load(app, RenderConfigProvider.PAGE_QUESTION_BANK).get(0).title(app));

        served = config("night", "今日新题");
        assertEquals(RenderConfigProvider.REFRESH_UPDATED, RenderConfigProvider.refreshNowEx(app));
        // The valid night config is taken, yet the eye theme the user set stays.
        assertTrue(ThemeManager.isEye(app));
    }
}
