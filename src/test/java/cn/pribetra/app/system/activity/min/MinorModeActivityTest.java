/*
 * Runs the minor-mode screen without a server: it turns the switch on, picks the 30-minute limit,
 * and tries an invalid passcode and then a valid one. Afterwards MinorModeManager must report the
 * mode on, a 30-minute limit and passcode "1234". The settings live in the shared store, so
 * tearDown clears them.
 */
package cn.pribetra.app.system.activity.min;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import cn.pribetra.app.R;
import cn.pribetra.app.uilts.MinorModeManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The minor-mode screen saves the switch, the daily limit and a 4-digit passcode; other passcodes are refused. */
@RunWith(RobolectricTestRunner.class)
public class MinorModeActivityTest {
    /**
     * There is no setUp, so the test itself resets the manager's state before opening the screen.
     */
    @After
    public void tearDown() {
        // Minor mode stays on with its passcode and limit otherwise, for every later test in this JVM.
        MineTestSupport.clearStore();
    }

    @Test
    public void savesTheSettingsChosenOnScreen() {
        // Reset through the manager before the screen opens, so the switch starts off and no
        // passcode is stored whatever an earlier test left.
        MinorModeManager.setMinorModeOn(null, false);
        MinorModeManager.setPasscode(null, "");
        MinorModeActivity activity = Robolectric.buildActivity(MinorModeActivity.class).setup().get();

        MineTestSupport.click(activity.findViewById(R.id.sw_minor_mode));
        MineTestSupport.click(activity.findViewById(R.id.rb_limit_30));
        EditText passcode = activity.findViewById(R.id.et_passcode);
        // Three digits and a letter, so the save is refused.
        passcode.setText("12a4");
        MineTestSupport.click(activity.findViewById(R.id.tv_passcode_save));
        assertEquals("请输入 4 位数字密码", ShadowToast.getTextOfLatestToast());
        // The refused save must not store anything.
        assertFalse(MinorModeManager.hasPasscode(activity));
        passcode.setText("1234");
        MineTestSupport.click(activity.findViewById(R.id.tv_passcode_save));

        // The switch and limit are checked only after the valid save, so whether they were stored
        // on click or on save is not distinguished here.
        assertTrue(MinorModeManager.isMinorModeOn(activity));
        assertEquals(30, MinorModeManager.getLimitMinutes(activity));
        assertEquals("1234", MinorModeManager.getPasscode(activity));
    }
}
