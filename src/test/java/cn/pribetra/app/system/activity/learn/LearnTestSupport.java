package cn.pribetra.app.system.activity.learn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.pribetra.app.uilts.AppPreferences;

import java.util.function.BooleanSupplier;

import network.ApiConfig;

import server.BackendServer;

/** Test helper for the study screens: the backend stand-in, a signed-in user, finding shown text, waiting for replies. */
final class LearnTestSupport {
    private LearnTestSupport() {
    }

    static BackendServer startServer() {
        BackendServer server = BackendServer.start(0);
        ApiConfig.baseUrlWithSlash = server.baseUrl();
        ApiConfig.baseUrl = server.baseUrl().substring(0, server.baseUrl().length() - 1);
        return server;
    }

    static void signIn(String userId) {
        AppPreferences.getInstance().putString("user_id", userId);
    }

    /** The first TextView under root whose text contains the given text, or null. */
    static TextView find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first TextView under root whose whole text is the given text, or null. */
    static TextView findExact(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().trim().equals(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findExact(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void waitUntil(BooleanSupplier done) {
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
