/*
 * Exercises four ShareCenter calls under Robolectric. shareToWechat falls back to a system chooser
 * carrying the plain text. buildShareLink assembles the query, copyLink trims the link before
 * putting it on the clipboard, and shareImage hands out a content URI. Each test builds a bare
 * Activity so that the intents it starts can be read from its shadow.
 */
package cn.pribetra.app.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import cn.pribetra.app.system.activity.min.MineTestSupport;
import cn.pribetra.app.uilts.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Sharing: WeChat is tried through its SDK (no WeChat here, so the text share takes over); links carry source and sharer. */
@RunWith(RobolectricTestRunner.class)
// The SDK's classes carry no stack map frames (built for Android); Robolectric instruments them so the JVM loads them.
@Config(instrumentedPackages = {"com.tencent.mm.opensdk"})
public class ShareCenterTest {
    // Runs both before and after each test, so nothing an earlier class stored reaches these tests
    // and no user_id set here leaks into later ones.
    @Before
    @After
    public void clearStore() {
        MineTestSupport.clearStore();
    }

    @Test
    public void withoutWechatTheTextShareTakesOver() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        boolean shared = ShareCenter.shareToWechat(activity, "https://acme.example/h5/invite?src=app", "一起学习", "刷题备考",
                null, false, "一起学习 https://acme.example/h5/invite?src=app", "invite", "");
        // The toast and the chooser are posted to the main looper, so it must be idled before
        // either can be asserted.
        ShadowLooper.idleMainLooper();

        assertFalse(shared);
        assertEquals("微信分享失败：未安装微信", ShadowToast.getTextOfLatestToast());
        // The started intent is the chooser; the intent carrying the text sits inside it under
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("一起学习 https://acme.example/h5/invite?src=app", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void linksCarryTheSourceCodeAndSharer() {
        AppPreferences.getInstance().putString("user_id", "7");
        // A bare URL gains src from the source argument, then code, then from with the stored
        // user_id 7. In the second case the URL already has code=X1, so no second code is added,
        // the empty source becomes src=app, and from still follows.
        assertEquals("https://acme.example/h5/invite?src=invite&code=AB12CD&from=7",
                ShareCenter.buildShareLink("https://acme.example/h5/invite", "invite", "AB12CD"));
        assertEquals("https://acme.example/p?code=X1&src=app&from=7",
                ShareCenter.buildShareLink("https://acme.example/p?code=X1", "", "AB12CD"));
    }

    @Test
    public void copyLinkPutsTheLinkOnTheClipboard() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The spaces around the link are expected to be trimmed before it is copied.
        ShareCenter.copyLink(activity, " https://acme.example/x ", "invite", "");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://acme.example/x", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void anImageGoesOutThroughTheAppsFileProvider() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An 8x8 bitmap is enough, since only the stream URI's scheme and FileProvider authority
        // are checked.
        Bitmap card = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        assertTrue(ShareCenter.shareImage(activity, card, "成绩卡", "score", "", "https://acme.example/s"));
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("cn.pribetra.app.fileProvider", stream.getAuthority());
    }
}
