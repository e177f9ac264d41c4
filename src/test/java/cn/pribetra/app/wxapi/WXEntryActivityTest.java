/*
 * Runs WXEntryActivity through Robolectric's full setup with an Intent carrying no WeChat data,
 * and expects it to be finishing by the end.
 */
package cn.pribetra.app.wxapi;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** WeChat's share callback page hands the result to the SDK and closes at once. */
@RunWith(RobolectricTestRunner.class)
// The SDK's classes carry no stack map frames (built for Android); Robolectric instruments them so the JVM loads them.
@Config(instrumentedPackages = {"com.tencent.mm.opensdk"})
public class WXEntryActivityTest {
    @Test
    public void closesAfterHandingOnTheCallback() {
        // setup() runs create, start and resume, so a finish() in any of them shows up in
        // isFinishing().
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        assertTrue(activity.isFinishing());
    }
}
