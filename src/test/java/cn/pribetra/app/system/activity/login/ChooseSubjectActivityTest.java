package cn.pribetra.app.system.activity.login;

import static org.junit.Assert.assertEquals;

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
        MineTestSupport.waitUntil(() -> MineTestSupport.shows(children, "护士资格"));
        MineTestSupport.click(children.getChildAt(0));
        MineTestSupport.waitUntil(activity::isFinishing);
        assertEquals("护士资格", AppPreferences.getInstance().getStringOrEmpty("user_course"));
        assertEquals("11", AppPreferences.getInstance().getStringOrEmpty("user_choose_course"));
    }
}
