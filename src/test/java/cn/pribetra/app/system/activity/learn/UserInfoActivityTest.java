/*
 * Opens the profile page for signed-in user "1" against a BackendServer started for each test,
 * waits for the nickname and sex loaded from it, then either saves a changed nickname and confirms
 * a fresh page loads it back, or checks that a blank nickname is refused on the spot. tearDown
 * signs out, removes the "user_choose_course_code" preference and stops the server, so neither a
 * sign-in nor that key carries into the next test.
 */
package cn.pribetra.app.system.activity.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.uilts.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/** The profile page: loads the signed-in user's profile from the backend and saves an edited nickname. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {
    private BackendServer server;
    private Activity from;

    @Before
    public void setUp() {
        server = LearnTestSupport.startServer();
        LearnTestSupport.signIn("1");
        from = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        LearnTestSupport.signOut();
        AppPreferences.getInstance().remove("user_choose_course_code");
        LearnTestSupport.stopServer(server);
    }

    private UserInfoActivity open() {
        UserInfoActivity.start(from);
        return Robolectric.buildActivity(UserInfoActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    @Test
    public void editedNicknameIsSavedAndShownNextTime() {
        UserInfoActivity a = open();
        EditText nickname = a.findViewById(R.id.et_nickname);
        // Editing only after the loaded nickname appears keeps the typed value from racing the
        // load.
        LearnTestSupport.waitUntil(() -> "小护士".equals(nickname.getText().toString()));
        assertEquals("女", ((TextView) a.findViewById(R.id.tv_sex)).getText().toString());

        nickname.setText("护理新人");
        a.findViewById(R.id.tv_save).performClick();
        // Saving finishes the page only after the backend round trip, so the test waits for it;
        // the success toast is then the _007 string.
        LearnTestSupport.waitUntil(a::isFinishing);
        assertEquals(a.getString(R.string.copy_java_user_info_activity_007), ShadowToast.getTextOfLatestToast());

        UserInfoActivity again = open();
        EditText shown = again.findViewById(R.id.et_nickname);
        // A new page instance must load the saved nickname, showing it was stored by the backend
        // and not kept in the first page.
        LearnTestSupport.waitUntil(() -> "护理新人".equals(shown.getText().toString()));
    }

    @Test
    public void anEmptyNicknameIsRefused() {
        UserInfoActivity a = open();
        EditText nickname = a.findViewById(R.id.et_nickname);
        LearnTestSupport.waitUntil(() -> !nickname.getText().toString().isEmpty());
        // Two spaces rather than an empty string: the page must treat whitespace-only input as
        // blank.
        nickname.setText("  ");
        a.findViewById(R.id.tv_save).performClick();
        // Asserted without waiting, so the refusal happens on the click itself, and the page stays
        // open.
        assertEquals(a.getString(R.string.copy_java_user_info_activity_006), ShadowToast.getTextOfLatestToast());
        assertTrue(!a.isFinishing());
    }
}
