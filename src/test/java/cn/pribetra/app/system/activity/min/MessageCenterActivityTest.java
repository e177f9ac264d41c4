/*
 * Opens the message center with no user signed in and waits for notices from the local
 * BackendServer to fill the list. It then checks that one notice title is shown and that the empty
 * hint view is GONE.
 */
package cn.pribetra.app.system.activity.min;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;

import cn.pribetra.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/** The message center lists the notices from the backend and hides the empty hint. */
@RunWith(RobolectricTestRunner.class)
public class MessageCenterActivityTest {
    private BackendServer server;

    @Before
    public void setUp() {
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
    }

    @After
    public void tearDown() {
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    @Test
    public void listsTheNotices() {
        MessageCenterActivity activity = Robolectric.buildActivity(MessageCenterActivity.class).setup().get();
        LinearLayout list = activity.findViewById(R.id.ll_messages);
        // Rows are added only after the server answers; until then the list has no children.
        MineTestSupport.waitUntil(() -> list.getChildCount() > 0);
        assertTrue(MineTestSupport.shows(list, "系统维护通知"));
        // Once notices exist the empty hint must be GONE, not just INVISIBLE.
        assertEquals(View.GONE, activity.findViewById(R.id.tv_message_empty).getVisibility());
    }
}
