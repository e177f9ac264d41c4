/*
 * Opens the member pages reached from the Mine tab with user 1 signed in on a local backend, then
 * checks their text and the intents they start. The identity page is polled until its rows load
 * from the backend, and picking a row saves the worn identity. The settings page starts the
 * agreement web page. The daily quote is loaded asynchronously and awaited. The pay floor page is
 * built only from its intent extras.
 */
package cn.pribetra.app.system.activity.info;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.login.UserRulesWebActivity;
import cn.pribetra.app.system.activity.min.MineTestSupport;
import cn.pribetra.app.uilts.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

/** The member pages the Mine tab opens: identity center, member settings, daily quote and the pay floor note. */
@RunWith(RobolectricTestRunner.class)
public class MemberPagesTest {
    private BackendServer server;

    @Before
    public void setUp() {
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
        // User 1 has no membership, which the settings page shows.
        MineTestSupport.signIn("1");
    }

    @After
    public void tearDown() {
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    @Test
    public void aReachedLevelCanBeWornAsIdentity() {
        AppPreferences.getInstance().putString("member_identity_wearing", "");
        MemberIdentityActivity activity = Robolectric.buildActivity(MemberIdentityActivity.class).setup().get();
        LinearLayout list = activity.findViewById(R.id.ll_identities);
        // Identity rows are added once the backend answers, so the row count is polled.
        MineTestSupport.waitUntil(() -> list.getChildCount() > 0);
        MineTestSupport.click(list.getChildAt(0));
        // loadWearing reads the saved identity back from preferences, so the click persisted it
        // and did not only change the view.
        assertEquals("普通", MemberIdentityActivity.loadWearing());
        // The header shows the worn identity's name after the wearing prefix.
        assertEquals("已佩戴：普通", ((TextView) activity.findViewById(R.id.tv_identity_wearing)).getText().toString());
    }

    @Test
    public void memberSettingsShowTheStateAndOpenTheAgreement() {
        MemberSettingV8Activity activity = Robolectric.buildActivity(MemberSettingV8Activity.class).setup().get();
        assertEquals("未开通会员", ((TextView) activity.findViewById(R.id.tv_member_expiry)).getText().toString());
        MineTestSupport.click(activity.findViewById(R.id.tv_member_agreement));
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserRulesWebActivity.class.getName(), web.getComponent().getClassName());
        // The agreement page gets its title through the share_title extra.
        assertEquals("会员服务协议", web.getStringExtra("share_title"));
    }

    @Test
    public void dailyQuoteShowsTheBackendsSentence() {
        DailyQuoteActivity activity = Robolectric.buildActivity(DailyQuoteActivity.class).setup().get();
        TextView quote = activity.findViewById(R.id.tv_daily_quote);
        // The quote comes from the backend, so the text is polled until it is non-empty.
        MineTestSupport.waitUntil(() -> quote.getText().length() > 0);
        assertEquals("每天进步一点点。", quote.getText().toString());
    }

    @Test
    public void payFloorNamesThePriceAndSubject() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayFloorActivity.class);
        // priceCoin goes in as an int and subjectCode as a string; the page puts both into one
        // sentence.
        intent.putExtra("priceCoin", 300);
        intent.putExtra("subjectCode", "7000");
        PayFloorActivity activity = Robolectric.buildActivity(PayFloorActivity.class, intent).setup().get();
        assertEquals("本科目（7000）会员需 300 金币，金币不足时请先充值或做任务赚取",
                ((TextView) activity.findViewById(R.id.tv_pay_floor)).getText().toString());
    }
}
