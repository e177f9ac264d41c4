package cn.pribetra.app.system.activity.min;

import android.widget.LinearLayout;

import cn.pribetra.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/** The goods center lists the coin products the backend offers. */
@RunWith(RobolectricTestRunner.class)
public class GoodsCenterActivityTest {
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
    public void listsTheProducts() {
        GoodsCenterActivity activity = Robolectric.buildActivity(GoodsCenterActivity.class).setup().get();
        LinearLayout list = activity.findViewById(R.id.ll_gc_list);
        MineTestSupport.waitUntil(() -> MineTestSupport.shows(list, "护理学基础课"));
    }
}
