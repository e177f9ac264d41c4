/*
 * Robolectric tests that drive the settings screen and the dialogs it opens, on data served by the
 * BackendServer started before each test. Every test builds MySettingActivity fresh and then
 * either clicks a row or reads a label. For rows that start another screen, the test reads the
 * started intent from the activity's shadow. For rows that open a dialog, it reads ShadowDialog's
 * latest dialog. The font-tier test writes a render-config cache file and resets
 * RenderConfigProvider around its run, so no other test sees that configuration.
 */
package cn.pribetra.app.system.activity.min;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.uilts.AppPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/**
 * Settings offers sign-out to a signed-in user, its dialog naming each button by what it does, and opens "about us"
 * and the privacy settings; its version check finds the app's version the newest stored release.
 */
@RunWith(RobolectricTestRunner.class)
public class MySettingActivityTest {
    /**
     * Kept from setUp so tearDown can stop the same server instance.
     */
    private BackendServer server;

    @Before
    public void setUp() {
        // The store is cleared before the server starts and the user signs in, so each test begins
        // from the same signed-in user "1" state.
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
        MineTestSupport.signIn("1");
    }

    @After
    public void tearDown() {
        // The server is stopped before the store is cleared, and clearing again leaves nothing for
        // the next test class.
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    @Test
    public void offersSignOutAndOpensItsPages() {
        MySettingActivity activity = Robolectric.buildActivity(MySettingActivity.class).setup().get();
        assertEquals("退出登录", ((TextView) activity.findViewById(R.id.tv_exit_login)).getText().toString());

        MineTestSupport.click(activity.findViewById(R.id.tv_about_us));
        // getNextStartedActivity takes the intent off the shadow's queue, so the next check reads
        // only what the following click started.
        assertEquals(AboutUsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Each row shows its word, the account row among them.
        assertTrue(MineTestSupport.shows(activity.findViewById(R.id.li_acc_sec), "账号与安全"));
        assertTrue(MineTestSupport.shows(activity.findViewById(R.id.rl_privacy_entry), "隐私设置"));
        MineTestSupport.click(activity.findViewById(R.id.rl_privacy_entry));
        assertEquals(PrivacySettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // 练习设置's switches keep their labels.
        MineTestSupport.click(activity.findViewById(R.id.li_practice_setting));
        // The practice-setting row opens a dialog rather than an activity, so its labels are read
        // from the latest dialog's decor view.
        assertTrue(MineTestSupport.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "错题优先"));
    }

    @Test
    public void versionInfoFindsNoStoredReleaseNewerThanTheApp() {
        MySettingActivity activity = Robolectric.buildActivity(MySettingActivity.class).setup().get();
        MineTestSupport.click(activity.findViewById(R.id.rl_version_info));
        // The version result arrives as a toast after a server answer, so the test waits for that
        // text instead of asserting at once.
        MineTestSupport.waitUntil(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theLogoutDialogsButtonsSayWhatTheyDo() {
        MySettingActivity activity = Robolectric.buildActivity(MySettingActivity.class).setup().get();
        MineTestSupport.click(activity.findViewById(R.id.tv_exit_login));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The ids are read as they stand: tv_ok holds the closing label and tv_cancel holds the
        // sign-out label, and the asserts below pin that pairing.
        TextView close = dialog.findViewById(R.id.tv_ok);
        TextView signOut = dialog.findViewById(R.id.tv_cancel);
        assertEquals("取消", close.getText().toString());
        assertEquals("退出", signOut.getText().toString());
        MineTestSupport.click(signOut);
        // getStringOrDefault returns "" when "user_id" is missing, so the wait ends whether
        // sign-out removed the key or blanked it.
        MineTestSupport.waitUntil(() -> AppPreferences.getInstance().getStringOrDefault("user_id", "").isEmpty());
    }

    @Test
    public void accountSecurityRowsOpenPasswordChangeAndTheCancellationCheck() {
        MySettingActivity activity = Robolectric.buildActivity(MySettingActivity.class).setup().get();
        MineTestSupport.click(activity.findViewById(R.id.li_acc_sec));
        Dialog security = ShadowDialog.getLatestDialog();
        View pwdRow = security.findViewById(R.id.rl_accsec_pwd);
        assertTrue(MineTestSupport.shows(pwdRow, "修改登录密码"));
        // A positive height means the row was laid out with real size rather than collapsed, which
        // shows alone does not check.
        assertTrue(pwdRow.getHeight() > 0);
        MineTestSupport.click(pwdRow);
        assertEquals(ModifyPasswordActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The account dialog is opened again and re-read from ShadowDialog, so the checks below
        // act on a dialog from this second click.
        MineTestSupport.click(activity.findViewById(R.id.li_acc_sec));
        security = ShadowDialog.getLatestDialog();
        assertTrue(MineTestSupport.shows(security.findViewById(R.id.rl_accsec_close), "注销账号"));
        MineTestSupport.click(security.findViewById(R.id.rl_accsec_close));
        Dialog logOff = ShadowDialog.getLatestDialog();
        // The cancellation check is a second dialog opened from the first, so the latest dialog
        // must be the one now showing.
        assertTrue(logOff.isShowing());
        assertTrue(MineTestSupport.shows(logOff.getWindow().getDecorView(), "注销后账号及学习记录将无法恢复。如确定注销，请在下方输入“确认注销”。"));
    }

    @Test
    public void theFontTierTheConfigurationSendsShowsWhileTheUserHasPickedNone() throws Exception {
        // The cache file is written where the provider reads it, holding only a packaging tier of
        // "elder_low".
        File cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), "render_config_cache.json");
        try (FileOutputStream out = new FileOutputStream(cache)) {
            out.write("{\"packaging\":{\"tier\":\"elder_low\"}}".getBytes(StandardCharsets.UTF_8));
        }
        // Resetting before the read drops any configuration cached by an earlier test, so the file
        // just written is what gets loaded.
        RenderConfigProvider.resetCache();
        try {
            // The configuration is read as at start, then settings opens.
            RenderConfigProvider.rawConfigJson(RuntimeEnvironment.getApplication());
            MySettingActivity activity = Robolectric.buildActivity(MySettingActivity.class).setup().get();
            assertEquals("大字号", ((TextView) activity.findViewById(R.id.tv_font_tier)).getText().toString());
        } finally {
            // Deleting the file and resetting the cache in finally keeps the "elder_low" tier out
            // of later tests even when the assert fails.
            cache.delete();
            RenderConfigProvider.resetCache();
        }
    }

    /** The account dialog is drawn at a readable width, not squeezed to its widest word. */
    @Test
    @Config(qualifiers = "w360dp-h740dp-xhdpi")
    public void theAccountSecurityDialogIsReadablyWide() {
        MySettingActivity activity = Robolectric.buildActivity(MySettingActivity.class).setup().get();
        MineTestSupport.click(activity.findViewById(R.id.li_acc_sec));
        View decor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The main looper is idled after the dialog opens so its layout pass runs before the decor
        // width is read.
        shadowOf(Looper.getMainLooper()).idle();
        // xhdpi: 2 px a dp, so wider than 250dp.
        assertTrue(decor.getWidth() > 500);
    }
}
