package cn.pribetra.app.system.activity.min;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;

import cn.pribetra.app.uilts.AppPreferences;

import java.lang.reflect.Field;

import java.util.function.BooleanSupplier;

import network.ApiConfig;

import server.BackendServer;

/** Test helper for the Mine tab's screens: the backend stand-in, a signed-in user and waiting for replies. */
public final class MineTestSupport {
    private MineTestSupport() {
    }

    /** Starts the stand-in and points the app's base address at it. */
    public static BackendServer startServer() {
        BackendServer server = BackendServer.start(0);
        ApiConfig.baseUrlWithSlash = server.baseUrl();
        ApiConfig.baseUrl = server.baseUrl().substring(0, server.baseUrl().length() - 1);
        return server;
    }

    /** Signs in the seed user with this id ("" signs out). */
    public static void signIn(String userId) {
        AppPreferences.getInstance().putString("user_id", userId);
    }

    /**
     * Clicks a view and lets the main looper run what the click posted. ButterKnife's debounce flag is static and is
     * re-enabled by a posted runnable, which a test that ended before idling leaves unrun: it is set back first.
     */
    public static void click(View view) {
        try {
            Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
            enabled.setAccessible(true);
            enabled.setBoolean(null, true);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether a TextView under root shows exactly this text. */
    public static boolean shows(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return true;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    public static void waitUntil(BooleanSupplier done) {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
