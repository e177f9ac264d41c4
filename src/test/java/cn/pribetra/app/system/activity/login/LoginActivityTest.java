/*
 * Drives LoginActivity against a BackendServer started for each test, with the store cleared and
 * signIn("") leaving "user_id" empty, which the refusal tests rely on. passwordForm switches to
 * the password tab, fills phone and password, ticks cb_all and presses login; tests then wait for
 * the page to finish and read the saved user from AppPreferences, or wait for the error hint and
 * check nothing was saved. Other tests chain ModifyPasswordActivity or SetPasswordActivity with a
 * later sign-in to prove the backend keeps the changed password.
 */
package cn.pribetra.app.system.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.min.MineTestSupport;
import cn.pribetra.app.system.activity.min.ModifyPasswordActivity;
import cn.pribetra.app.uilts.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.BackendServer;

/**
 * Password sign-in against the backend saves the user whose stored password it is, refusing any other password or
 * phone; a wrong phone number is refused before any request.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private BackendServer server;

    @Before
    public void setUp() {
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
        MineTestSupport.signIn("");
    }

    @After
    public void tearDown() {
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    private static LoginActivity passwordForm(String phone, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The form is switched to the password tab first, so the password field is the one in use
        // when login is pressed.
        MineTestSupport.click(activity.findViewById(R.id.tv_seg_pwd));
        ((EditText) activity.findViewById(R.id.ed_user_phone)).setText(phone);
        ((EditText) activity.findViewById(R.id.ed_user_password)).setText(password);
        ((CheckBox) activity.findViewById(R.id.cb_all)).setChecked(true);
        MineTestSupport.click(activity.findViewById(R.id.tv_login));
        // Returns right after the click; each caller decides whether to wait for finishing or for
        // the hint.
        return activity;
    }

    @Test
    public void signsInWithPhoneAndPassword() {
        LoginActivity activity = passwordForm("13800000001", "123456");
        MineTestSupport.waitUntil(activity::isFinishing);
        assertEquals("1", AppPreferences.getInstance().getStringOrEmpty("user_id"));
        assertEquals("13800000001", AppPreferences.getInstance().getStringOrEmpty("user_phone"));
    }

    @Test
    public void aPhoneNoUserHasIsRefused() {
        LoginActivity activity = passwordForm("13900000009", "abc123");
        TextView hint = activity.findViewById(R.id.tv_error_hint);
        // A phone no user has gets the same message as a wrong password, and the page stays open.
        MineTestSupport.waitUntil(() -> hint.isShown() && "手机号或密码错误".equals(hint.getText().toString()));
        assertFalse(activity.isFinishing());
        assertTrue(AppPreferences.getInstance().getStringOrEmpty("user_id").isEmpty());
    }

    @Test
    public void afterAPasswordChangeOnlyTheNewPasswordSignsIn() {
        // Changing the password needs a signed-in user, so user "1" signs in first; signIn("")
        // afterwards empties "user_id" again so the sign-in attempts start from no user.
        MineTestSupport.signIn("1");
        ModifyPasswordActivity modify = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
        ((EditText) modify.findViewById(R.id.ed_old_password)).setText("123456");
        ((EditText) modify.findViewById(R.id.ed_new_password)).setText("abc777");
        ((EditText) modify.findViewById(R.id.ed_confirm_password)).setText("abc777");
        MineTestSupport.click(modify.findViewById(R.id.tv_set_password));
        MineTestSupport.waitUntil(modify::isFinishing);
        MineTestSupport.signIn("");

        LoginActivity old = passwordForm("13800000001", "123456");
        TextView hint = old.findViewById(R.id.tv_error_hint);
        // The old password must now fail with the same hint and save no user, while the new one
        // signs user "1" back in.
        MineTestSupport.waitUntil(() -> hint.isShown() && "手机号或密码错误".equals(hint.getText().toString()));
        assertTrue(AppPreferences.getInstance().getStringOrEmpty("user_id").isEmpty());
        LoginActivity changed = passwordForm("13800000001", "abc777");
        MineTestSupport.waitUntil(changed::isFinishing);
        assertEquals("1", AppPreferences.getInstance().getStringOrEmpty("user_id"));
    }

    @Test
    public void refusesAWrongPhoneNumber() {
        // "1380000" has 7 digits; the hint is asserted without waiting, so the phone is refused on
        // the click, before any request.
        LoginActivity activity = passwordForm("1380000", "123456");
        TextView hint = activity.findViewById(R.id.tv_error_hint);
        assertEquals("请输入正确的手机号", hint.getText().toString());
        assertTrue(AppPreferences.getInstance().getStringOrEmpty("user_id").isEmpty());
    }

    @Test
    public void askingForACodeFirstOpensTheSliderCheckWithItsHint() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.ed_user_phone)).setText("13800000001");
        MineTestSupport.click(activity.findViewById(R.id.tv_get_sms));
        // Asking for a code opens a dialog first; its tv_sv_state text is the slider prompt.
        TextView state = ShadowDialog.getLatestDialog().findViewById(R.id.tv_sv_state);
        assertEquals("向右拖动滑块完成验证", state.getText().toString());
    }

    @Test
    public void aNewUsersPasswordSetAfterForgettingItSignsInAndShowsAsSet() {
        LoginActivity code = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) code.findViewById(R.id.ed_user_phone)).setText("13900000077");
        ((EditText) code.findViewById(R.id.ed_user_sms)).setText("123456");
        ((CheckBox) code.findViewById(R.id.cb_all)).setChecked(true);
        MineTestSupport.click(code.findViewById(R.id.tv_login));
        MineTestSupport.waitUntil(code::isFinishing);
        // The default true means an absent key fails this check, so code sign-in must store
        // "user_bind_pwd" as false for this phone.
        assertFalse(AppPreferences.getInstance().getBoolean("user_bind_pwd", true));
        // The page the forget-password page opens once the phone's code is verified.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetPasswordActivity.class).putExtra("user_phone", "13900000077");
        // Built directly with the extra the forget-password page passes, so the code-verification
        // step is not repeated here.
        SetPasswordActivity set = Robolectric.buildActivity(SetPasswordActivity.class, intent).setup().get();
        ((EditText) set.findViewById(R.id.ed_new_password)).setText("new777");
        ((EditText) set.findViewById(R.id.ed_confirm_password)).setText("new777");
        MineTestSupport.click(set.findViewById(R.id.tv_set_password));
        MineTestSupport.waitUntil(set::isFinishing);

        LoginActivity signIn = passwordForm("13900000077", "new777");
        MineTestSupport.waitUntil(signIn::isFinishing);
        // The default false means the key must now be stored as true after signing in with the
        // password set for this phone.
        assertTrue(AppPreferences.getInstance().getBoolean("user_bind_pwd", false));
    }

    /** With remember password unchecked, a password sign-in keeps no copy of the password. */
    @Test
    public void anUncheckedRememberPasswordKeepsThePasswordUnsaved() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        MineTestSupport.click(activity.findViewById(R.id.tv_seg_pwd));
        ((CheckBox) activity.findViewById(R.id.cb_remember_password)).setChecked(false);
        ((EditText) activity.findViewById(R.id.ed_user_phone)).setText("13800000001");
        ((EditText) activity.findViewById(R.id.ed_user_password)).setText("123456");
        ((CheckBox) activity.findViewById(R.id.cb_all)).setChecked(true);
        MineTestSupport.click(activity.findViewById(R.id.tv_login));
        MineTestSupport.waitUntil(activity::isFinishing);
        assertEquals("1", AppPreferences.getInstance().getStringOrEmpty("user_id"));
        // Sign-in still succeeds, but "user_pd" reads back empty.
        assertEquals("", AppPreferences.getInstance().getStringOrEmpty("user_pd"));
    }
}
