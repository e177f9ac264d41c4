/*
 * Opens the content-list page through AxisListActivity.openIfConfigured, builds the activity from
 * the intent it started and checks the title, the order of its lists and the items that the
 * backend server returns for a list. clickableRowOf finds a row by its exact text and climbs to
 * the view that takes the click. Each test resets the config provider and the store first, so the
 * lists come from the config the app ships with.
 */
package cn.pribetra.app.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import cn.pribetra.app.R;
import cn.pribetra.app.uilts.UserAgreementManager;
import cn.pribetra.app.system.activity.min.MineTestSupport;

import server.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The content-list page of a grid entry, opened the way the question bank opens it. */
@RunWith(RobolectricTestRunner.class)
public class AxisListActivityTest {

    /**
     * The application context, which openIfConfigured gets and through which the started intent is
     * read back.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshConfig() {
        MineTestSupport.clearStore();
        // The provider keeps its config across tests, so it is reset to load the shipped config
        // again.
        RenderConfigProvider.resetCache();
        UserAgreementManager.setAgreed(true);
    }

    /**
     * Only the first test starts it; the second opens nothing and needs no backend.
     */
    private BackendServer server;

    @After
    public void stopBackend() {
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    /**
     * Searches breadth first for the first TextView whose text equals the given text exactly, then
     * climbs to the nearest ancestor with a click listener; it returns null if either search
     * fails.
     */
    private static View clickableRowOf(View root, String text) {
        View v = null;
        java.util.ArrayDeque<View> todo = new java.util.ArrayDeque<>();
        todo.add(root);
        while (!todo.isEmpty() && v == null) {
            View x = todo.poll();
            // contentEquals compares characters, so styled or non-String text still matches the
            // plain string.
            if (x instanceof TextView && text.contentEquals(((TextView) x).getText())) v = x;
            if (x instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) x).getChildCount(); i++) todo.add(((ViewGroup) x).getChildAt(i));
        }
        while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        return v;
    }

    @Test
    public void aConfiguredEntryOpensWithItsListsInConfigOrderAndAListShowsItsItems() {
        server = MineTestSupport.startServer();

        // Returns true only when the entry has lists in the config, and in that case it starts the
        // page through the application context.
        assertTrue(AxisListActivity.openIfConfigured(app, "question_bank_home", "chapter", "章节练习", ""));
        Intent started = shadowOf(app).getNextStartedActivity();
        AxisListActivity page = Robolectric.buildActivity(AxisListActivity.class, started).setup().get();

        assertFalse(page.isFinishing());
        assertEquals("章节练习", ((TextView) page.findViewById(R.id.generic_title)).getText().toString());
        String body = GenericPageActivityTest.textOf(page.findViewById(R.id.generic_body));
        int papers = body.indexOf("章节试卷");
        int points = body.indexOf("知识点");
        // The first list must come before the second, which checks that the lists keep the
        // config's order.
        assertTrue(body, papers >= 0 && points > papers);

        // Opening a list loads its items from the backend.
        clickableRowOf(page.findViewById(R.id.generic_body), "章节试卷").performClick();
        // The items arrive from the backend later, so the test waits for a known item title to
        // appear.
        MineTestSupport.waitUntil(() -> GenericPageActivityTest.textOf(page.findViewById(R.id.generic_body)).contains("练习一"));
        String items = GenericPageActivityTest.textOf(page.findViewById(R.id.generic_body));
        assertTrue(items, items.contains("基础护理 练习一") && items.contains("内科护理 练习一"));
        // A text from the other list must not appear, so opening one list shows only its own
        // items.
        assertFalse(items, items.contains("生命体征"));
    }

    @Test
    public void anEntryWithoutListsOpensNothing() {
        // The "mock" entry has no lists in the shipped config, so the call returns false and
        // starts no activity.
        assertFalse(AxisListActivity.openIfConfigured(app, "question_bank_home", "mock", "模拟考试", ""));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
