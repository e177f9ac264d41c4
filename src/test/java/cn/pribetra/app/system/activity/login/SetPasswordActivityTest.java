package cn.pribetra.app.system.activity.login;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.min.MineTestSupport;

import network.ApiClients;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

/** Setting a new password changes the password the phone signs in with. */
@RunWith(RobolectricTestRunner.class)
public class SetPasswordActivityTest {
    private BackendServer server;

    @Before
    public void setUp() {
        server = MineTestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theNewPasswordSignsIn() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetPasswordActivity.class);
        intent.putExtra("user_phone", "13800000002");
        SetPasswordActivity activity = Robolectric.buildActivity(SetPasswordActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.ed_new_password)).setText("abc789");
        ((EditText) activity.findViewById(R.id.ed_confirm_password)).setText("abc789");
        activity.findViewById(R.id.tv_set_password).performClick();
        MineTestSupport.waitUntil(activity::isFinishing);
        assertEquals("2", ApiClients.getIpService().userPwdLogin("13800000002", "abc789").blockingFirst().getValue().getUserId());
    }
}
