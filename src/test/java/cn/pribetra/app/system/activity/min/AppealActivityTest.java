package cn.pribetra.app.system.activity.min;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import cn.pribetra.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/** The appeal page shows the account state from the backend and asks for a code before verifying. */
@RunWith(RobolectricTestRunner.class)
public class AppealActivityTest {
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
    public void showsTheAccountStateAndNeedsACode() {
        AppealActivity activity = Robolectric.buildActivity(AppealActivity.class).setup().get();
        TextView state = activity.findViewById(R.id.tv_appeal_state);
        MineTestSupport.waitUntil(() -> state.getText().length() > 0);
        assertEquals("账号状态：已解除", state.getText().toString());

        MineTestSupport.click(activity.findViewById(R.id.tv_appeal_submit));
        ShadowLooper.idleMainLooper();
        assertEquals("请输入短信验证码", ShadowToast.getTextOfLatestToast());
    }
}
