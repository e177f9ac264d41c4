/*
 * Checks that the download gate allows consuming until teen mode's daily allowance is fully spent,
 * and then refuses with a toast. Teen mode and the store are reset around each test, because the
 * mode and the time used live in persistent state.
 */
package cn.pribetra.app.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.pribetra.app.system.activity.min.MineTestSupport;
import cn.pribetra.app.uilts.MinorModeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The gate in front of video downloads: teen mode's daily time limit stops them. */
@RunWith(RobolectricTestRunner.class)
public class ChainPermissionTest {

    @Before
    @After
    public void teenModeOff() {
        MinorModeManager.setMinorModeOn(null, false);
        MineTestSupport.clearStore();
    }

    @Test
    public void teenModeBlocksOnlyOnceTodaysTimeIsUsedUp() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(ChainPermission.canConsume(act, null));

        MinorModeManager.setMinorModeOn(act, true);
        MinorModeManager.setLimitMinutes(act, 30);
        assertTrue(ChainPermission.canConsume(act, null));

        // 30 * 60_000 ms is exactly 1,800,000 ms, the whole 30-minute limit. So reaching the
        // limit, not passing it, already blocks.
        MinorModeManager.addUsedTime(act, 30 * 60_000L);
        assertFalse(ChainPermission.canConsume(act, null));
        assertEquals(act.getString(cn.pribetra.app.R.string.chain_minor_limit), ShadowToast.getTextOfLatestToast());
    }
}
