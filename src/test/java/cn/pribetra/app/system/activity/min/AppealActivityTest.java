/*
 * Drives the appeal screen against a local BackendServer with seed user "1" signed in and the
 * agreement set. The first test checks what loads on open and that submitting with no code only
 * shows a toast. The second sends a code, types one and submits, then expects the released state
 * and an emptied code field. setUp clears the store before signing in, and tearDown stops the
 * server before clearing again, so no user, agreement or in-flight request reaches the next test.
 */
package cn.pribetra.app.system.activity.min;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.uilts.UserAgreementManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/**
 * The appeal page shows the signed-in user's account state and masked phone, asks for a code before verifying, and
 * shows the account released once an appeal is verified.
 */
@RunWith(RobolectricTestRunner.class)
public class AppealActivityTest {
    /**
     * Started in setUp on a free port and stopped in tearDown, so every test gets a fresh server.
     */
    private BackendServer server;

    @Before
    public void setUp() {
        // Must come before signIn: clearing afterwards would erase the user_id that signIn writes.
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
        MineTestSupport.signIn("1");
        // Agreed at the first start: requests then carry the signed-in user.
        UserAgreementManager.setAgreed(true);
    }

    @After
    public void tearDown() {
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    @Test
    public void showsTheAccountStateAndNeedsACode() {
        // setup() runs the activity through resume, but the state arrives from the server later,
        // so the text is empty at first and the next line waits for it to fill.
        AppealActivity activity = Robolectric.buildActivity(AppealActivity.class).setup().get();
        TextView state = activity.findViewById(R.id.tv_appeal_state);
        MineTestSupport.waitUntil(() -> state.getText().length() > 0);
        assertEquals("账号状态：正常", state.getText().toString());
        assertEquals("138****0001", ((TextView) activity.findViewById(R.id.tv_appeal_sms_left)).getText().toString());
        // Under its titled bar, the account state comes before the code field that concerns it.
        android.view.ViewGroup page = (android.view.ViewGroup) state.getParent();
        assertTrue(MineTestSupport.shows(page, "账号申诉"));
        assertTrue(page.indexOfChild(state) < page.indexOfChild(activity.findViewById(R.id.ed_appeal_code)));

        // click already idles the main looper; the second idle runs whatever the click's handler
        // posted in turn, such as the toast.
        MineTestSupport.click(activity.findViewById(R.id.tv_appeal_submit));
        ShadowLooper.idleMainLooper();
        assertEquals("请输入短信验证码", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aVerifiedAppealReleasesTheAccount() {
        AppealActivity activity = Robolectric.buildActivity(AppealActivity.class).setup().get();
        TextView state = activity.findViewById(R.id.tv_appeal_state);
        MineTestSupport.waitUntil(() -> state.getText().length() > 0);
        // The code's reply reloads the account state: the test submits once that reload has landed, or its answer (from
        // before the appeal) could come in after the verified one's and put the state back.
        int[] stateShown = {0};
        state.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(android.text.Editable s) { stateShown[0]++; }
        });
        MineTestSupport.click(activity.findViewById(R.id.tv_appeal_send_sms));
        // Both the toast and at least one state change are required, so the reload triggered by
        // sending the code has been shown before the submit below.
        MineTestSupport.waitUntil(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()) && stateShown[0] > 0);
        ((EditText) activity.findViewById(R.id.ed_appeal_code)).setText("1234");
        MineTestSupport.click(activity.findViewById(R.id.tv_appeal_submit));
        MineTestSupport.waitUntil(() -> "账号状态：已解除".equals(state.getText().toString()));
        // A successful verify both reloads the state and empties the code field typed as "1234".
        assertEquals("", ((EditText) activity.findViewById(R.id.ed_appeal_code)).getText().toString());
    }
}
