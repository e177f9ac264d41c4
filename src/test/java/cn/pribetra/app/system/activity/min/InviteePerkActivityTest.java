/*
 * Checks the invitee page with seed user "2" against a local BackendServer. The registration
 * reward loads into two views, checked once the promo line fills. A two-character code is then
 * refused with a message stating the allowed length of 4 to 12.
 */
package cn.pribetra.app.system.activity.min;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import cn.pribetra.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/** The invitee page shows the rewards from the backend and refuses a code that is too short. */
@RunWith(RobolectricTestRunner.class)
public class InviteePerkActivityTest {
    private BackendServer server;

    @Before
    public void setUp() {
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
        MineTestSupport.signIn("2");
    }

    @After
    public void tearDown() {
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    @Test
    public void showsTheRewardsAndRefusesAShortCode() {
        InviteePerkActivity activity = Robolectric.buildActivity(InviteePerkActivity.class).setup().get();
        TextView promo = activity.findViewById(R.id.tv_ip_promo_sub);
        // The promo text comes from the server, so it starts empty and is waited for.
        MineTestSupport.waitUntil(() -> promo.getText().length() > 0);
        assertEquals("注册得 5 金币，首单再得 10 金币", promo.getText().toString());
        assertEquals("5 金币", ((TextView) activity.findViewById(R.id.tv_ip_reg_amount)).getText().toString());

        ((EditText) activity.findViewById(R.id.et_ip_code)).setText("A1");
        MineTestSupport.click(activity.findViewById(R.id.tv_ip_bind_cta));
        // No waitUntil here: the message must be set by the time the click's posted work has run.
        assertEquals("邀请码为 4 到 12 位字母或数字", ((TextView) activity.findViewById(R.id.tv_ip_state)).getText().toString());
    }
}
