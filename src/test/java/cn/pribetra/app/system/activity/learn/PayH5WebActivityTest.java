/*
 * Opens PayH5WebActivity for a result from a bare host activity. It then drives the page through
 * the WebViewClient that Robolectric's shadow records, calling shouldOverrideUrlLoading by hand
 * with the links a payment flow produces. The controller is kept so a test can pause and resume
 * the page, as leaving for another app and coming back would. Results are read from the shadow:
 * the result code, and for the return link the out_trade_no extra.
 */
package cn.pribetra.app.system.activity.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The payment web page, opened for a result as coin recharge opens it with the order's payment link: it loads the
 * link with the site's Referer, hands the order number of the payment-return link back, leaves a WeChat link to the
 * WeChat app (and closes once the user comes back), and back without page history cancels.
 */
@RunWith(RobolectricTestRunner.class)
public class PayH5WebActivityTest {
    /**
     * Kept so tests can drive the lifecycle after setup.
     */
    private ActivityController<PayH5WebActivity> controller;
    private PayH5WebActivity page;
    private WebViewClient client;

    @Before
    public void setUp() {
        Activity recharge = Robolectric.buildActivity(Activity.class).setup().get();
        // 7 is the request code. The host records the result intent, and the page below is built
        // from it.
        PayH5WebActivity.startForResult(recharge, "https://pay.example/h5?order=NO7", 7);
        controller = Robolectric.buildActivity(PayH5WebActivity.class,
                shadowOf(recharge).getNextStartedActivityForResult().intent).setup();
        page = controller.get();
        // The client the page installed on its WebView during setup.
        client = shadowOf(page.webview).getWebViewClient();
    }

    @Test
    public void loadsThePaymentLinkWithTheSitesReferer() {
        assertEquals("学币充值", page.title_bar.getTitle());
        assertEquals("https://pay.example/h5?order=NO7", shadowOf(page.webview).getLastLoadedUrl());
        // The load carries a Referer header; the shadow keeps the last header map passed with a
        // load.
        assertEquals("https://demoapp.example/", shadowOf(page.webview).getLastAdditionalHttpHeaders().get("Referer"));
    }

    @Test
    public void thePaymentReturnLinkHandsTheOrderNumberBack() {
        // true means the page handled the link itself instead of letting the WebView load it.
        assertTrue(client.shouldOverrideUrlLoading(page.webview, "demoapp://pay?outTradeNo=NO7"));
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals("NO7", shadowOf(page).getResultIntent().getStringExtra("out_trade_no"));
    }

    @Test
    public void aWeChatLinkOpensTheAppAndTheReturnClosesThePage() {
        assertTrue(client.shouldOverrideUrlLoading(page.webview, "weixin://wap/pay?prepayid=wx1&package=2"));
        Intent wechat = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, wechat.getAction());
        // Not the link as given: the = after prepayid becomes %3D while the later = stays, which
        // pins exactly how the page rebuilds the link.
        assertEquals("weixin://wap/pay?prepayid%3Dwx1&package=2", wechat.getDataString());

        // Pausing then resuming matches leaving for the other app and returning; the page must
        // then finish with RESULT_OK.
        controller.pause().resume();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }

    @Test
    public void backWithoutPageHistoryCancels() {
        // A fresh page has no history, so back cancels instead of going back a page.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
    }
}
