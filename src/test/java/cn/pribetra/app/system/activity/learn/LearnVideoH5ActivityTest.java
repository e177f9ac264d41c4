/*
 * Builds the video web screen straight from an intent that carries the shared title and link
 * extras, then checks what setup did. It looks at the title view, the URL the WebView last loaded
 * as Robolectric's shadow records it, JavaScript being on, and landscape orientation. A click on
 * the back image must leave the activity finishing. No server is started, since nothing here waits
 * on the backend.
 */
package cn.pribetra.app.system.activity.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The video web page (nothing in the app starts it yet): it shows the title and plays the link it is given under the
 * extras the web pages share ("share_title", "share_url"), in landscape, and its back arrow closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class LearnVideoH5ActivityTest {
    @Test
    public void playsTheGivenLinkInLandscapeAndBackCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LearnVideoH5Activity.class)
                .putExtra("share_title", "1.1 生命体征的测量")
                .putExtra("share_url", "https://video.example/play/911");
        LearnVideoH5Activity a = Robolectric.buildActivity(LearnVideoH5Activity.class, intent).setup().get();

        assertEquals("1.1 生命体征的测量", a.videoTitle.getText().toString());
        // The shadow records the load instead of fetching, so no network is touched.
        assertEquals("https://video.example/play/911", shadowOf(a.videoWeb).getLastLoadedUrl());
        assertTrue(a.videoWeb.getSettings().getJavaScriptEnabled());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());

        a.backImg.performClick();
        assertTrue(a.isFinishing());
    }
}
