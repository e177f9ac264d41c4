/*
 * Shared helpers for the study-screen tests. They wrap MineTestSupport's server lifecycle and
 * polling, set and clear the signed-in user id in AppPreferences, and write a render config file
 * that switches chosen AI pages on. They also search a view tree for text, hand in a fixed paper
 * through the API client, and read the BackendServer's private record store by reflection. Tests
 * call startServer then signIn in setup, and signOut then stopServer in teardown. enableAi must be
 * undone with resetConfig, since the provider keeps what it loaded.
 */
package cn.pribetra.app.system.activity.learn;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.entity.learn.ExamAnswerCommit;
import cn.pribetra.app.system.activity.min.MineTestSupport;
import cn.pribetra.app.uilts.AppPreferences;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import java.util.function.BooleanSupplier;

import network.ApiClients;

import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

/** Test helper for the study screens: the backend stand-in, a signed-in user, finding shown text, waiting for replies. */
public final class LearnTestSupport {
    /**
     * Static helpers only; never instantiated.
     */
    private LearnTestSupport() {
    }

    /** Starts from an empty store (see MineTestSupport.clearStore) and points the base address at a new stand-in. */
    static BackendServer startServer() {
        MineTestSupport.clearStore();
        return MineTestSupport.startServer();
    }

    /** Cancels the screens' requests still in flight, stops the stand-in, restores the base address, empties the store. */
    static void stopServer(BackendServer server) {
        MineTestSupport.stopServer(server);
        // The store is emptied after stopping too, so the next test finds it empty even if it
        // skips startServer.
        MineTestSupport.clearStore();
    }

    static void signIn(String userId) {
        // A sign-in here is only this key; nothing is sent to the server.
        AppPreferences.getInstance().putString("user_id", userId);
    }

    /** The store outlives a test: a test that signed in signs out again. */
    static void signOut() {
        AppPreferences.getInstance().remove("user_id");
    }

    /**
     * Turns only the given AI pages on, as a downloaded render config does (the shipped one turns them all on; an AI
     * page whose switch is off closes itself): the master switch and the given capabilities on for everyone, and the
     * AI-generated label set.
     */
    static void enableAi(String... capabilities) {
        // The master switch always comes first, then one rule per capability. With no arguments
        // only ai.surface is on; enableAi("x") gives the switches ai.surface and x.
        StringBuilder rules = new StringBuilder(rule("ai.surface"));
        for (String c : capabilities) rules.append(',').append(rule(c));
        String config = "{\"version\":1,\"switches\":[" + rules + "],"
                + "\"packaging\":{\"copy\":{\"ai_generated_tag\":\"AI 生成\"}}}";
        // Written where the provider caches a downloaded config, so it is read as if it had been
        // downloaded.
        try (FileOutputStream out = new FileOutputStream(configCache())) {
            out.write(config.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // An IO failure fails the test at once instead of letting it run on the shipped
            // config.
            throw new AssertionError(e);
        }
        // Without this reset the provider keeps using the config it already loaded.
        RenderConfigProvider.resetCache();
    }

    /** Back to the shipped render config (the provider keeps the loaded config for the whole run). */
    static void resetConfig() {
        // delete's result is ignored: with no cache file there is nothing to remove.
        configCache().delete();
        RenderConfigProvider.resetCache();
    }

    private static File configCache() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "render_config_cache.json");
    }

    private static String rule(String key) {
        // Every rule is global, enabled, with gray_ratio 100 and effect on, so no user falls
        // outside it.
        return "{\"switch_key\":\"" + key + "\",\"scope\":\"global\",\"enabled\":1,\"gray_ratio\":100,\"effect\":\"on\"}";
    }

    /** The first TextView under root whose text contains the given text, or null. */
    public static TextView find(View root, String text) {
        // Depth-first in child order with a substring match. Hidden views are searched too, so a
        // found view need not be shown; callers that care check isShown.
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
    public static TextView findExact(View root, String text) {
        // Surrounding whitespace is trimmed before comparing, but text inside a longer label does
        // not match.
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

    /** Hands in paper 401 as the exam screen does, with the given answers to 501 and 502 (B and C are right). */
    public static void handIn401(String answer501, String answer502) {
        List<ExamAnswerCommit.FullAnswer> answers = new ArrayList<>();
        // Pairs of question id and picked answer, sent in this order.
        String[][] sent = {{"501", answer501}, {"502", answer502}};
        for (String[] s : sent) {
            ExamAnswerCommit.FullAnswer a = new ExamAnswerCommit.FullAnswer();
            a.setQuestionId(s[0]);
            a.setUserAnswer(s[1]);
            answers.add(a);
        }
        ExamAnswerCommit commit = new ExamAnswerCommit();
        commit.setUserId("1");
        commit.setExamId("401");
        // Unlike LearnReportActivityTest's commit, this one sets a user exam id and leaves the
        // wrong-question list unset.
        commit.setUserExamId("401");
        commit.setQuestionCount("2");
        commit.setFullAnswers(answers);
        // blockingFirst waits for the reply, so the paper is stored before the caller opens any
        // screen.
        ApiClients.getIpService().commitUserAnswer(commit).blockingFirst();
    }

    /** The stand-in's stored records of a kind, newest first, as its routes read them (its store is private to it). */
    @SuppressWarnings("unchecked")
    static List<JsonObject> stored(BackendServer server, String kind) {
        try {
            // Reads the private store field, then calls its all(String) by name. Renaming either
            // one turns into an AssertionError here rather than a compile error.
            Field field = BackendServer.class.getDeclaredField("store");
            field.setAccessible(true);
            Object store = field.get(server);
            Method all = store.getClass().getDeclaredMethod("all", String.class);
            all.setAccessible(true);
            return (List<JsonObject>) all.invoke(store, kind);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Delegates so that both test sets poll the same way.
     */
    static void waitUntil(BooleanSupplier done) {
        MineTestSupport.waitUntil(done);
    }
}
