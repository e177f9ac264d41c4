/*
 * Opens the feedback screen through its launch method against a local BackendServer. User 1 is
 * expected to have no corrections and at least one opinion. The test waits for the default
 * corrections tab's empty panel, then clicks the opinion label and waits for the list to hold the
 * sent opinion. Visibility is checked with isShown, which also needs every parent visible, because
 * the texts stay in the layout while their group is hidden.
 */
package cn.pribetra.app.system.activity.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import cn.pribetra.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/** My feedback: the corrections tab first, then the opinions tab lists what the user sent. */
@RunWith(RobolectricTestRunner.class)
public class MyFeedbackActivityTest {
    private BackendServer server;

    @Before
    public void setUp() {
        server = LearnTestSupport.startServer();
        LearnTestSupport.signIn("1");
    }

    @After
    public void tearDown() {
        LearnTestSupport.signOut();
        LearnTestSupport.stopServer(server);
    }

    @Test
    public void theOpinionsTabListsTheUsersOpinions() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        MyFeedbackActivity.launch(from);
        MyFeedbackActivity a = Robolectric.buildActivity(MyFeedbackActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        View empty = a.findViewById(R.id.ll_mf_empty);
        // Polled because the panel's visibility is only set once the corrections reply is handled.
        LearnTestSupport.waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        // The tabs are labelled; the empty state shows its texts while the rate line, inside the hidden content, doesn't.
        assertEquals("题目纠错", ((TextView) a.findViewById(R.id.tv_mf_tab_correction)).getText().toString());
        assertTrue(a.findViewById(R.id.tv_mf_empty_title).isShown());
        assertFalse(a.findViewById(R.id.tv_mf_rate_num).isShown());

        a.findViewById(R.id.tv_mf_tab_opinion).performClick();
        // Searched only inside ll_mf_list, so the same text elsewhere on screen would not count.
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(a.findViewById(R.id.ll_mf_list), "希望增加夜间模式") != null);
        // With rows listed the empty texts go with their group.
        assertFalse(a.findViewById(R.id.tv_mf_empty_title).isShown());
    }
}
