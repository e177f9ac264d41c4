/*
 * Robolectric tests of the privacy settings screen: its entries start the expected screens, and
 * its bar places the title beside the back button. No server is started, because these checks need
 * only local layout and intents.
 */
package cn.pribetra.app.system.activity.min;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.login.UserRulesWebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each privacy entry opens its page; the minor-mode entry opens the minor-mode settings. */
@RunWith(RobolectricTestRunner.class)
public class PrivacySettingsActivityTest {
    @Test
    public void entriesOpenTheirPages() {
        PrivacySettingsActivity activity = Robolectric.buildActivity(PrivacySettingsActivity.class).setup().get();

        MineTestSupport.click(activity.findViewById(R.id.tv_user_agreement));
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserRulesWebActivity.class.getName(), web.getComponent().getClassName());
        // The web page's title travels in the "share_title" extra, so the agreement entry must set
        // it to "用户协议".
        assertEquals("用户协议", web.getStringExtra("share_title"));

        MineTestSupport.click(activity.findViewById(R.id.tv_about_minor));
        assertEquals(MinorModeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void itsBarShowsTheBackBesideTheTitle() {
        PrivacySettingsActivity activity = Robolectric.buildActivity(PrivacySettingsActivity.class).setup().get();
        android.view.View back = activity.findViewById(R.id.img_back);
        // The back button's direct parent must also show the title, which ties both to the same
        // bar container.
        assertTrue(MineTestSupport.shows((android.view.View) back.getParent(), "隐私设置"));
    }
}
