/*
 * Fills the phone and code on the forgot-password page, presses next, and waits for the page to
 * finish once the backend has checked them; the page it started must be SetPasswordActivity with
 * the same phone under "user_phone", which is how the next page knows whose password to set. The
 * store is cleared and a server started for each test, with nobody signed in.
 */
package cn.pribetra.app.system.activity.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.min.MineTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/** Forgot password: a verified phone and code lead on to setting a new password for that phone. */
@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordActivityTest {
    private BackendServer server;

    @Before
    public void setUp() {
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
    }

    @After
    public void tearDown() {
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    @Test
    public void aVerifiedCodeOpensSetPasswordForThatPhone() {
        ForgetPasswordActivity activity = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.ed_user_phone)).setText("13800000001");
        ((EditText) activity.findViewById(R.id.ed_forget_sms)).setText("123456");
        MineTestSupport.click(activity.findViewById(R.id.tv_forget_next));
        MineTestSupport.waitUntil(activity::isFinishing);
        // Read only after finishing, because the next page is started when the verification reply
        // arrives.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetPasswordActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("13800000001", next.getStringExtra("user_phone"));
    }
}
