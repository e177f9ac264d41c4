/*
 * Static helpers shared by these tests and by other packages' tests, holding no instances.
 * startServer points every ApiConfig address at a new local BackendServer. refuseRequests swaps it
 * for a port that refuses connections. stopServer cancels in-flight calls, stops the server and
 * restores the shipped addresses. clearStore and signIn control the SharedPreferences behind
 * AppPreferences, while click, waitUntil and reachable drive the main looper, which tests must use
 * in place of real time. ButterKnife's static click flag and the refusing socket are state shared
 * across tests and are reset here.
 */
package cn.pribetra.app.system.activity.min;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;

import cn.pribetra.app.uilts.AppPreferences;

import java.io.IOException;

import java.lang.reflect.Field;

import java.net.InetSocketAddress;
import java.net.Socket;

import java.util.function.BooleanSupplier;

import network.ApiClients;
import network.ApiConfig;

import okhttp3.Dispatcher;

import server.BackendServer;

/**
 * Test helper for the Mine tab's screens, also used by other packages' tests: the backend stand-in, a signed-in user,
 * a clean store and waiting for replies.
 */
public final class MineTestSupport {
    private MineTestSupport() {
    }

    /** Starts the stand-in and points the app's base address and content hosts at it. */
    public static BackendServer startServer() {
        // Port 0 lets the OS pick a free port, so concurrent test JVMs don't collide.
        BackendServer server = BackendServer.start(0);
        ApiConfig.baseUrlWithSlash = server.baseUrl();
        ApiConfig.baseUrl = server.baseUrl().substring(0, server.baseUrl().length() - 1);
        ApiConfig.docsHostWithSlash = server.baseUrl();
        ApiConfig.lessonHostWithSlash = server.baseUrl();
        return server;
    }

    /**
     * A port bound by a socket that never listens: requests to it are refused, as to a stopped server, but no other test
     * JVM can take it over (a stopped server's port can be bound again by another fork's stand-in, which then answers).
     */
    private static Socket refusing;

    /** Stops the stand-in and points the app at a port that refuses every request (a failed network). */
    public static void refuseRequests(BackendServer server) {
        // The server is stopped first, so nothing answers on its old port either.
        server.stop();
        try {
            refusing = new Socket();
            // Bound but never connected or listening; the OS-assigned port read below is what the
            // app is pointed at.
            refusing.bind(new InetSocketAddress("127.0.0.1", 0));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        ApiConfig.baseUrl = "http://127.0.0.1:" + refusing.getLocalPort();
        ApiConfig.baseUrlWithSlash = ApiConfig.baseUrl + "/";
        ApiConfig.docsHostWithSlash = ApiConfig.baseUrlWithSlash;
        ApiConfig.lessonHostWithSlash = ApiConfig.baseUrlWithSlash;
    }

    /**
     * Stops the stand-in and points the base address back at the app's own setting (network.ApiConfig). Requests the
     * test's screens still have in flight are cancelled first: answered later, they would run their callbacks (a
     * "network failed" toast ...) on the next test's looper.
     */
    public static void stopServer(BackendServer server) {
        try {
            // The private static field of ApiClients is read by reflection, hence get(null); if
            // the field is renamed or missing, the AssertionError fails the test instead of
            // letting requests leak.
            Field dispatcher = ApiClients.class.getDeclaredField("dispatcher");
            dispatcher.setAccessible(true);
            ((Dispatcher) dispatcher.get(null)).cancelAll();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // A null server is allowed: cancelling and restoring still run.
        if (server != null) server.stop();
        restoreBaseUrl();
    }

    /** The base address and content hosts the app ships with. */
    public static void restoreBaseUrl() {
        try {
            // Releasing the socket frees the port bound by refuseRequests; a close failure is
            // ignored because nothing else uses it.
            if (refusing != null) refusing.close();
        } catch (IOException ignored) {
            // The socket only held its port.
        }
        refusing = null;
        // Fixed values, so the next test starts from the same addresses whether or not it starts a
        // server.
        ApiConfig.baseUrl = "https://api.example";
        ApiConfig.baseUrlWithSlash = "https://api.example/";
        ApiConfig.docsHostWithSlash = "https://cdn.docs.example/";
        ApiConfig.lessonHostWithSlash = "https://cdn.lesson-host.example/";
    }

    /**
     * AppPreferences keeps the store of the first test's application for the whole JVM: a test empties it before and
     * after, so nothing an earlier test or its screens stored (a signed-in user, a search history, the agreement)
     * reaches it. ButterKnife's click flag is static as well (see click): it is set back too.
     */
    public static void clearStore() {
        try {
            // The private prefs field is read from the singleton; commit() writes before
            // returning, so the clear is complete when the next step runs.
            Field prefs = AppPreferences.class.getDeclaredField("prefs");
            prefs.setAccessible(true);
            ((SharedPreferences) prefs.get(AppPreferences.getInstance())).edit().clear().commit();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Resets ButterKnife's flag so a click left disabled by an earlier test doesn't swallow
        // this test's first click.
        enableClicks();
    }

    /** Signs in the seed user with this id ("" signs out). */
    public static void signIn(String userId) {
        // Screens read this key to know the current user; a later call overwrites an earlier one,
        // as InviteActivityTest does after setUp.
        AppPreferences.getInstance().putString("user_id", userId);
    }

    /**
     * Clicks a view and lets the main looper run what the click posted. ButterKnife's debounce flag is static and is
     * re-enabled by a posted runnable, which a test that ended before idling leaves unrun: it is set back first.
     */
    public static void click(View view) {
        enableClicks();
        // performClick runs the listener at once; idling then runs what it posted, including
        // ButterKnife's runnable that re-enables clicks.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void enableClicks() {
        try {
            // A static field, so setBoolean gets a null target.
            Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
            enabled.setAccessible(true);
            enabled.setBoolean(null, true);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether a TextView under root shows exactly this text. */
    public static boolean shows(View root, String text) {
        // Matches on the full text, not a substring, and ignores visibility, so a hidden TextView
        // holding the text also counts; the search descends depth first and stops at the first
        // match.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return true;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Runs the main looper until done; the deadline is long, since a loaded machine answers late. */
    public static void waitUntil(BooleanSupplier done) {
        // done is checked before each pass, so an already true condition returns without idling;
        // otherwise the looper is idled and the thread sleeps 20 ms, up to 20 seconds, about 1000
        // passes.
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is kept set for the caller; the wait goes on until done or
                // the deadline.
                Thread.currentThread().interrupt();
            }
        }
        // One last check after the deadline, so a condition met on the final pass still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Scrolls the page to view as a user's swipe would; whether all of it then shows on screen, at a non-zero height. */
    public static boolean reachable(View view) {
        // With immediate true, the parents (a scroll view, for instance) jump to the rectangle
        // instead of animating, and the idle then lets layout settle.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        Rect shown = new Rect();
        // All of the view must be visible: a 100 px row with 40 px cut off gives a visible height
        // of 60, which is not 100, so the result is false.
        return view.isShown() && view.getHeight() > 0 && view.getGlobalVisibleRect(shown) && shown.height() == view.getHeight();
    }
}
