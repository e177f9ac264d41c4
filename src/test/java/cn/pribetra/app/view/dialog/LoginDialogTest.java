/*
 * Signs in through LoginDialog against a local BackendServer, checking that the agreement must be
 * ticked before the phone-and-code request is sent. The server starts before the test and stops
 * after it, and the store is cleared on both sides.
 */
package cn.pribetra.app.view.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.pribetra.app.R;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.system.activity.min.MineTestSupport;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest {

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
    public void signsInWithPhoneAndCodeOnlyAfterTheAgreementIsTicked() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // One-element array so the lambda can count how many times the logged-in listener fires.
        final int[] logged = {0};
        LoginDialog dialog = new LoginDialog(activity).setOnLoggedListener(() -> logged[0]++);
        dialog.show();
        ((EditText) dialog.findViewById(R.id.ed_gate_phone)).setText("13800000001");
        ((EditText) dialog.findViewById(R.id.ed_gate_sms)).setText("1234");

        // The first tap comes before the agreement is ticked: the error line shows that string and
        // the listener never fires.
        dialog.findViewById(R.id.tv_gate_login).performClick();
        TextView error = dialog.findViewById(R.id.tv_gate_error);
        assertEquals(activity.getString(R.string.copy_java_login_activity_005), error.getText().toString());
        assertEquals(0, logged[0]);

        // Tapping the whole agreement row ticks it, so the next login tap goes through.
        dialog.findViewById(R.id.ll_gate_agree_row).performClick();
        dialog.findViewById(R.id.tv_gate_login).performClick();
        // Sign-in completes asynchronously, so the test waits for the listener before checking it
        // fired exactly once, the stored user id is "1" and the dialog has closed.
        MineTestSupport.waitUntil(() -> logged[0] > 0);
        assertEquals(1, logged[0]);
        assertEquals("1", AppPreferences.getInstance().getStringOrDefault("user_id", ""));
        assertFalse(dialog.isShowing());
    }
}
