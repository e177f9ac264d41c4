/*
 * Each test builds SetPasswordActivity with a "user_phone" extra like the one the forgot-password
 * page sends, fills the two password fields or leaves them blank, and presses tv_set_password. It
 * then either waits for the page to finish, meaning the password was accepted, or waits for
 * tv_error_info to become visible with text and checks the page stayed open. The store is cleared
 * and a server started around every test.
 */
package cn.pribetra.app.system.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.min.MineTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

/** Setting a new password: the backend accepts it and the page closes; an empty one or a mismatched
 * confirmation shows the refusal and stays. */
@RunWith(RobolectricTestRunner.class)
public class SetPasswordActivityTest {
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
    public void theNewPasswordIsAccepted() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetPasswordActivity.class);
        // The phone in the extra tells the page whose password to set.
        intent.putExtra("user_phone", "13800000002");
        SetPasswordActivity activity = Robolectric.buildActivity(SetPasswordActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.ed_new_password)).setText("abc789");
        ((EditText) activity.findViewById(R.id.ed_confirm_password)).setText("abc789");
        MineTestSupport.click(activity.findViewById(R.id.tv_set_password));
        MineTestSupport.waitUntil(activity::isFinishing);
    }

    @Test
    public void anEmptyPasswordShowsTheBackendsRefusal() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetPasswordActivity.class);
        intent.putExtra("user_phone", "13800000002");
        SetPasswordActivity activity = Robolectric.buildActivity(SetPasswordActivity.class, intent).setup().get();
        // Both fields are left untouched, so the new password and its confirmation are both empty.
        MineTestSupport.click(activity.findViewById(R.id.tv_set_password));
        TextView error = activity.findViewById(R.id.tv_error_info);
        // Waits rather than asserting at once, so a message that arrives after a round trip still
        // counts; any non-empty text passes, not a set wording.
        MineTestSupport.waitUntil(() -> error.getVisibility() == View.VISIBLE && error.getText().length() > 0);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aMismatchedConfirmationIsRefused() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetPasswordActivity.class);
        intent.putExtra("user_phone", "13800000002");
        SetPasswordActivity activity = Robolectric.buildActivity(SetPasswordActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.ed_new_password)).setText("abc789");
        ((EditText) activity.findViewById(R.id.ed_confirm_password)).setText("abc788");
        MineTestSupport.click(activity.findViewById(R.id.tv_set_password));
        TextView error = activity.findViewById(R.id.tv_error_info);
        MineTestSupport.waitUntil(() -> error.getVisibility() == View.VISIBLE && error.getText().length() > 0);
        // Unlike the empty case, the exact wording is checked here.
        assertEquals("两次输入的密码不一致", error.getText().toString());
        assertFalse(activity.isFinishing());
    }
}
