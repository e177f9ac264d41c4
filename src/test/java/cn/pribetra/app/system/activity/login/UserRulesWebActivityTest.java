/*
 * Builds the agreement page with "share_title" and "share_url" extras and checks that its
 * CommonTitleBar shows the title and its WebView last loaded exactly that URL; it needs no server
 * or sign-in.
 */
package cn.pribetra.app.system.activity.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import cn.pribetra.app.R;
import cn.pribetra.app.view.CommonTitleBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The agreement / policy page shows the title it is given and loads the page it is given. */
@RunWith(RobolectricTestRunner.class)
public class UserRulesWebActivityTest {
    @Test
    public void showsTheGivenTitleAndLoadsTheGivenPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserRulesWebActivity.class);
        intent.putExtra("share_title", "用户协议");
        intent.putExtra("share_url", "file:///android_asset/help_center.html");
        UserRulesWebActivity activity = Robolectric.buildActivity(UserRulesWebActivity.class, intent).setup().get();

        CommonTitleBar title = activity.findViewById(R.id.common_title);
        assertEquals("用户协议", title.getTitle());
        WebView web = activity.findViewById(R.id.wb_user_rule);
        // The WebView shadow records the last URL passed to it, so the check does not depend on
        // the page rendering.
        assertEquals("file:///android_asset/help_center.html", shadowOf(web).getLastLoadedUrl());
    }
}
