/*
 * Checks the study-team page against a BackendServer started for each test: once a team is
 * created, or joined with an invite code, the page shows the in-team label, and a second page
 * opened afterwards shows it too, which proves the membership is held by the server rather than by
 * the first page. setUp starts the server and signs in user "1" before building the host activity,
 * and tearDown signs out before stopping the server. The helpers open the page through
 * TeamActivity.start, type into the first EditText found and press a button matched by its label.
 */
package cn.pribetra.app.system.activity.learn;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.pribetra.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/** The study team page: a team made or joined there is the user's team when the page opens again. */
@RunWith(RobolectricTestRunner.class)
public class TeamActivityTest {
    private BackendServer server;
    private Activity from;

    @Before
    public void setUp() {
        server = LearnTestSupport.startServer();
        LearnTestSupport.signIn("1");
        from = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        LearnTestSupport.signOut();
        LearnTestSupport.stopServer(server);
    }

    @Test
    public void aCreatedTeamIsTheUsersTeamOnTheNextVisit() {
        TeamActivity a = open();
        send(a, "急救互助组", R.string.team_create);
        // Replies come back asynchronously, so the test waits for the label instead of asserting
        // at once.
        LearnTestSupport.waitUntil(() -> shows(a, R.string.team_in));
        TeamActivity again = open();
        LearnTestSupport.waitUntil(() -> shows(again, R.string.team_in));
    }

    @Test
    public void onlyAKnownInviteCodeJoins() {
        TeamActivity a = open();
        // An unknown code must bring the refusal toast; the known code is then sent on the same
        // page, so the page must accept a second try after a refusal.
        send(a, "XX0000", R.string.team_join);
        LearnTestSupport.waitUntil(() -> "邀请码无效".equals(ShadowToast.getTextOfLatestToast()));
        send(a, "HL2026", R.string.team_join);
        LearnTestSupport.waitUntil(() -> shows(a, R.string.team_in));
        TeamActivity again = open();
        LearnTestSupport.waitUntil(() -> shows(again, R.string.team_in));
    }

    private TeamActivity open() {
        TeamActivity.start(from);
        return Robolectric.buildActivity(TeamActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    private static boolean shows(Activity a, int text) {
        // True once a view with this resource string's text exists anywhere in the window.
        return LearnTestSupport.findExact(a.getWindow().getDecorView(), a.getString(text)) != null;
    }

    private static void send(Activity a, String text, int button) {
        View root = a.getWindow().getDecorView();
        // Both actions type into the same field, the first EditText in depth-first order.
        edit(root).setText(text);
        View b = LearnTestSupport.findExact(root, a.getString(button));
        // Fails with a clear assertion when the label is missing, rather than a
        // NullPointerException on click.
        assertNotNull(b);
        b.performClick();
    }

    /**
     * Depth-first search: returns the view itself if it is an EditText, otherwise the first match
     * among its children in order, and null when there is none; a view that is not a ViewGroup
     * never enters the loop.
     */
    private static EditText edit(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = edit(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }
}
