package cn.pribetra.app.system.activity.min;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.uilts.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.BackendServer;

/**
 * Settings offers sign-out to a signed-in user, its dialog naming each button by what it does, and opens "about us"
 * and the privacy settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MySettingActivityTest {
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
    public void offersSignOutAndOpensItsPages() {
        MySettingActivity activity = Robolectric.buildActivity(MySettingActivity.class).setup().get();
        assertEquals("退出登录", ((TextView) activity.findViewById(R.id.tv_exit_login)).getText().toString());

        MineTestSupport.click(activity.findViewById(R.id.tv_about_us));
        assertEquals(AboutUsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Each row shows its word, the account row among them.
        assertTrue(MineTestSupport.shows(activity.findViewById(R.id.li_acc_sec), "账号与安全"));
        assertTrue(MineTestSupport.shows(activity.findViewById(R.id.rl_privacy_entry), "隐私设置"));
        MineTestSupport.click(activity.findViewById(R.id.rl_privacy_entry));
        assertEquals(PrivacySettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theLogoutDialogsButtonsSayWhatTheyDo() {
        MySettingActivity activity = Robolectric.buildActivity(MySettingActivity.class).setup().get();
        MineTestSupport.click(activity.findViewById(R.id.tv_exit_login));
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView close = dialog.findViewById(R.id.tv_ok);
        TextView signOut = dialog.findViewById(R.id.tv_cancel);
        assertEquals("取消", close.getText().toString());
        assertEquals("退出", signOut.getText().toString());
        MineTestSupport.click(signOut);
        MineTestSupport.waitUntil(() -> AppPreferences.getInstance().getStringOrDefault("user_id", "").isEmpty());
    }
}
