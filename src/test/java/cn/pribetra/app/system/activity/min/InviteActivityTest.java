/*
 * Checks the invite screen against a local BackendServer. Seed user "1" should show code "AB12CD"
 * and one invitee, and copying should put that code on the clipboard. User "2" gets a code
 * starting with "IV" and no invitees. The last test opens the screen through InviteActivity.start
 * and checks the back image and the title in the bar.
 */
package cn.pribetra.app.system.activity.min;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import cn.pribetra.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/** Invite friends shows my own invite code and how many I invited; "copy" puts the code on the clipboard. */
@RunWith(RobolectricTestRunner.class)
public class InviteActivityTest {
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

    @Test
    public void showsMyCodeAndCopiesIt() {
        InviteActivity activity = Robolectric.buildActivity(InviteActivity.class).setup().get();
        TextView code = activity.findViewById(R.id.tv_invite_code);
        TextView count = activity.findViewById(R.id.tv_invite_count);
        // The code and the count may fill at different times, so both are required before the
        // count is read.
        MineTestSupport.waitUntil(() -> code.getText().toString().equals("AB12CD") && count.getText().length() > 0);
        assertEquals("已邀请 1 人", count.getText().toString());

        MineTestSupport.click(activity.findViewById(R.id.tv_invite_copy));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy click put one clip on the system clipboard; item 0 carries the code as text.
        assertEquals("AB12CD", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void anotherUserHasACodeOfTheirOwn() {
        // Overwrites the "1" that setUp stored, so the screen loads the second user's data.
        MineTestSupport.signIn("2");
        InviteActivity activity = Robolectric.buildActivity(InviteActivity.class).setup().get();
        TextView code = activity.findViewById(R.id.tv_invite_code);
        TextView count = activity.findViewById(R.id.tv_invite_count);
        MineTestSupport.waitUntil(() -> code.getText().toString().startsWith("IV") && count.getText().length() > 0);
        assertEquals("已邀请 0 人", count.getText().toString());
    }

    @Test
    public void itsBarShowsTheBackPictureAndTheTitle() {
        // A plain Activity hosts start(), and its next started intent is handed to buildActivity,
        // so the screen opens with exactly the intent start() builds.
        android.app.Activity mine = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        InviteActivity.start(mine);
        InviteActivity activity = Robolectric.buildActivity(InviteActivity.class,
                org.robolectric.Shadows.shadowOf(mine).getNextStartedActivity()).setup().get();
        android.widget.ImageView back = activity.findViewById(R.id.img_back);
        // A null drawable would mean the back image shows nothing.
        assertNotNull(back.getDrawable());
        assertTrue(MineTestSupport.shows((android.view.View) back.getParent(), "邀请好友"));
        MineTestSupport.click(back);
        // Clicking back finishes the screen.
        assertTrue(activity.isFinishing());
    }
}
