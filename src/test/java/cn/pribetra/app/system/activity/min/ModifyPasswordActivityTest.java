/*
 * Checks the change-password screen for seed user "1" against a local BackendServer. Matching new
 * passwords with the right old one are accepted by the server, and the page finishes. Mismatched
 * new passwords are refused on the page with an error and no finish. A wrong old password is
 * refused by the server with its own message, also without finishing.
 */
package cn.pribetra.app.system.activity.min;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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

/** Changing the password: two different new passwords are refused; matching ones are accepted by the backend and close the page. */
@RunWith(RobolectricTestRunner.class)
public class ModifyPasswordActivityTest {
    private BackendServer server;

    @Before
    public void setUp() {
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
        MineTestSupport.signIn("1");
    }

    @After
    public void tearDown() {
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    /**
     * Always types "123456" as the old password, which the first test shows the server accepts for
     * user "1"; the activity is returned so each test can check the outcome.
     */
    private static ModifyPasswordActivity submit(String newPassword, String confirm) {
        ModifyPasswordActivity activity = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.ed_old_password)).setText("123456");
        ((EditText) activity.findViewById(R.id.ed_new_password)).setText(newPassword);
        ((EditText) activity.findViewById(R.id.ed_confirm_password)).setText(confirm);
        MineTestSupport.click(activity.findViewById(R.id.tv_set_password));
        return activity;
    }

    @Test
    public void matchingPasswordsAreAccepted() {
        ModifyPasswordActivity activity = submit("new999", "new999");
        // Finishing happens only after the server's reply, so the test waits for it.
        MineTestSupport.waitUntil(activity::isFinishing);
    }

    @Test
    public void differentPasswordsAreRefused() {
        ModifyPasswordActivity activity = submit("new999", "new998");
        // Read right after the click with no wait: the mismatch is caught on the page, before any
        // request.
        assertEquals("两次输入的密码不一致", ((TextView) activity.findViewById(R.id.tv_error_info)).getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aWrongOldPasswordIsRefusedInWords() {
        // Built by hand instead of with submit, because the old password differs.
        ModifyPasswordActivity activity = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.ed_old_password)).setText("wrong1");
        ((EditText) activity.findViewById(R.id.ed_new_password)).setText("new999");
        ((EditText) activity.findViewById(R.id.ed_confirm_password)).setText("new999");
        MineTestSupport.click(activity.findViewById(R.id.tv_set_password));
        TextView error = activity.findViewById(R.id.tv_error_info);
        // This error comes back from the server, so it is waited for, unlike the mismatch message.
        MineTestSupport.waitUntil(() -> "原密码不正确".equals(error.getText().toString()));
        assertFalse(activity.isFinishing());
    }
}
