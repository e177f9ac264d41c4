/*
 * Checks how InviteManager normalises invite codes before it stores the pending code in
 * AppPreferences or caches the user's own code, and that an invalid code leaves the stored value
 * as it was.
 */
package app.invitecode;

import static org.junit.Assert.assertEquals;

import cn.pribetra.app.system.activity.min.MineTestSupport;
import cn.pribetra.app.uilts.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Invite codes keep letters and digits, upper-cased, 4 to 12 of them; anything else is dropped. */
@RunWith(RobolectricTestRunner.class)
public class InviteManagerTest {
    /**
     * Runs before and after each test, so no test sees codes that another test stored.
     */
    @Before
    @After
    public void clearStore() {
        MineTestSupport.clearStore();
    }

    @Test
    public void pendingCodesAreNormalizedOrDropped() {
        InviteManager.clearPendingInvite();
        // Spaces and the hyphen are dropped and the letters upper-cased: " ab-12 cd " becomes
        // "AB12CD", six characters, inside the 4 to 12 range.
        InviteManager.savePendingInviteCode(" ab-12 cd ");
        assertEquals("AB12CD", AppPreferences.getInstance().getStringOrEmpty("pending_invite_code"));
        // "ab-1" leaves "AB1", only three characters, so nothing is saved and the earlier code
        // stays.
        InviteManager.savePendingInviteCode("ab-1");
        assertEquals("AB12CD", AppPreferences.getInstance().getStringOrEmpty("pending_invite_code"));
    }

    @Test
    public void myCodeIsCachedOnlyWhenValid() {
        InviteManager.cacheMyInviteCode("xy99");
        // Thirteen digits is one over the limit, so the cache keeps "XY99".
        InviteManager.cacheMyInviteCode("1234567890123");
        assertEquals("XY99", InviteManager.getCachedMyInviteCode());
    }
}
