/*
 * Checks the About us page with the store cleared and a BackendServer started for each test: one
 * test waits for the introduction text from the backend and reads the version line, the other
 * checks the bar's back picture, title and closing behaviour.
 */
package cn.pribetra.app.system.activity.min;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.TextView;

import cn.pribetra.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/** About us shows the introduction the backend gives and the app's version. */
@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {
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
    public void showsTheIntroductionFromTheBackend() {
        AboutUsActivity activity = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        TextView content = activity.findViewById(R.id.tv_about_content);
        // The introduction arrives asynchronously, so the test waits for any text before
        // comparing.
        MineTestSupport.waitUntil(() -> content.getText().length() > 0);
        assertEquals("学习助手：课程、题库与笔记。", content.getText().toString());
        // The version is compared without waiting, so it must already be set when the page is
        // created.
        assertEquals("当前版本 3.0.1", ((TextView) activity.findViewById(R.id.tv_about_version)).getText().toString());
    }

    @Test
    public void itsBarShowsTheBackPictureBesideTheTitle() {
        AboutUsActivity activity = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        ImageView back = activity.findViewById(R.id.img_back);
        TextView title = activity.findViewById(R.id.tv_title);
        assertNotNull(back.getDrawable());
        assertEquals("关于我们", title.getText().toString());
        // The back picture and the title must sit in the same parent layout.
        assertSame(back.getParent(), title.getParent());
        MineTestSupport.click(back);
        // Clicking back must finish the page at once.
        assertTrue(activity.isFinishing());
    }
}
