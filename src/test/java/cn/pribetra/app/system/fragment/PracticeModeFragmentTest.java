/*
 * Hosts PracticeModeFragment in a bare FragmentActivity, with a signed-in user and a chosen
 * subject, then taps its random-practice cell and checks the screen it starts. setUp clears the
 * store before starting the server and signing in, and tearDown stops the server and clears the
 * store again, so each test begins from the same state.
 */
package cn.pribetra.app.system.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import cn.pribetra.app.system.activity.learn.LearnTestSupport;
import cn.pribetra.app.system.activity.learn.PracticeActivity;
import cn.pribetra.app.system.activity.min.MineTestSupport;
import cn.pribetra.app.uilts.AppPreferences;

import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/** The practice tab's scenes against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PracticeModeFragmentTest {
    private BackendServer server;

    @Before
    public void setUp() {
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
        MineTestSupport.signIn("1");
        // The fragment reads this key as the chosen subject, so the question count asserted below
        // depends on the subject stored here.
        AppPreferences.getInstance().putString("user_choose_course", "11");
    }

    @After
    public void tearDown() {
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    /** Random practice takes a use of its daily quota and practises the subject's stored questions. */
    @Test
    public void randomPracticeOpensWithTheSubjectsQuestions() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PracticeModeFragment tab = new PracticeModeFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        // Idling the main looper lets posted layout and load work run before the view tree is
        // searched.
        shadowOf(Looper.getMainLooper()).idle();
        // The matched text is usually a child of the clickable cell, so the loop below climbs
        // parents until one has a listener.
        View cell = LearnTestSupport.findExact(tab.getView(), "随机练习");
        while (!cell.hasOnClickListeners()) cell = (View) cell.getParent();
        MineTestSupport.click(cell);
        // The start can follow a server round-trip, so the test waits until an intent is queued
        // before taking it.
        MineTestSupport.waitUntil(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(PracticeActivity.class.getName(), started.getComponent().getClassName());
        // questionsJson carries the questions as a JSON array string, and 6 is its length.
        assertEquals(6, JsonParser.parseString(started.getStringExtra("questionsJson")).getAsJsonArray().size());
    }
}
