/*
 * Drives WXPayEntryActivity's onResp with two hand-built PayResp results in a row and checks which
 * panels and buttons show after each. The same instance receives both results, so the second call
 * has to undo what the first one showed.
 */
package cn.pribetra.app.jiankang.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import cn.pribetra.app.R;

import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** WeChat's pay result: success shows the success panel, a cancel shows the failure panel. */
@RunWith(RobolectricTestRunner.class)
// The SDK's classes carry no stack map frames (built for Android); Robolectric instruments them so the JVM loads them.
@Config(instrumentedPackages = {"com.tencent.mm.opensdk"})
public class WXPayEntryActivityTest {
    // Only errCode is set; in the WeChat SDK 0 means success and -2 means the user cancelled.
    private static PayResp result(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        return resp;
    }

    @Test
    public void showsThePayResult() {
        WXPayEntryActivity activity = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        // Before a result arrives nothing says the order is paid.
        assertFalse(activity.findViewById(R.id.tv_to_learn).isShown());
        activity.onResp(result(0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_pay_success).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_pay_fail).getVisibility());
        // isShown also requires every parent to be visible, so this proves the button sits inside
        // a shown panel.
        assertTrue(activity.findViewById(R.id.tv_to_learn).isShown());
        assertFalse(activity.findViewById(R.id.tv_pay_again).isShown());

        activity.onResp(result(-2));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_pay_success).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_pay_fail).getVisibility());
        // A cancelled payment offers to pay again, not to go and learn.
        assertTrue(activity.findViewById(R.id.tv_pay_again).isShown());
        assertFalse(activity.findViewById(R.id.tv_to_learn).isShown());
        // Apart from pay again, no follow-up button shows after a cancel.
        assertFalse(activity.findViewById(R.id.tv_buy_again).isShown());
    }
}
