/*
 * Checks the subject picker with MineTestSupport: each test clears the store, starts a
 * BackendServer and signs in user "1". One test waits for the backend's subjects to fill the
 * recycler, clicks the first row, and expects the page to finish with the subject's name and code
 * stored in AppPreferences; the other opens the page through its start method and checks the title
 * text and the close picture.
 */
package cn.pribetra.app.system.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.min.MineTestSupport;
import cn.pribetra.app.uilts.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/** Choosing a subject lists the backend's subjects and saves the one picked for the user. */
@RunWith(RobolectricTestRunner.class)
public class ChooseSubjectActivityTest {
    private BackendServer server;

    @Before
    public void setUp() {
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
        MineTestSupport.signIn("1");
    }

    @After
    public void tearDown() {
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    @Test
    public void savesThePickedSubject() {
        ChooseSubjectActivity activity = Robolectric.buildActivity(ChooseSubjectActivity.class).setup().get();
        RecyclerView children = activity.findViewById(R.id.recycler_child);
        // Rows come from the backend, so the test waits until the recycler shows the subject
        // before clicking.
        MineTestSupport.waitUntil(() -> MineTestSupport.shows(children, "护士资格"));
        MineTestSupport.click(children.getChildAt(0));
        MineTestSupport.waitUntil(activity::isFinishing);
        // The name is saved under "user_course" and the code under "user_choose_course".
        assertEquals("护士资格", AppPreferences.getInstance().getStringOrEmpty("user_course"));
        assertEquals("11", AppPreferences.getInstance().getStringOrEmpty("user_choose_course"));
    }

    @Test
    public void itsBarShowsTheTitleAndAClosePicture() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ChooseSubjectActivity.start(home, 1, "");
        ChooseSubjectActivity activity = Robolectric.buildActivity(ChooseSubjectActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        assertTrue(MineTestSupport.shows(activity.getWindow().getDecorView(), "选择科目"));
        ImageView close = activity.findViewById(R.id.img_close_subject);
        // A non-null drawable shows the close picture was set; clicking it must finish the page
        // without any wait.
        assertNotNull(close.getDrawable());
        MineTestSupport.click(close);
        assertTrue(activity.isFinishing());
    }
}
