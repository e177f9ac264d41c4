/*
 * Checks that the gate asks for each missing prerequisite in order, subject first and login
 * second, each with its own dialog. It returns false while anything is missing and runs the action
 * synchronously once both are stored.
 */
package cn.pribetra.app.container.gate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.pribetra.app.system.activity.min.MineTestSupport;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.view.dialog.LoginDialog;
import cn.pribetra.app.view.dialog.SubjectPickerDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The gate that asks for a subject, then a login, before a user action runs. */
@RunWith(RobolectricTestRunner.class)
public class AppGateTest {

    /**
     * Counts how often the action has run; each run adds one.
     */
    private final int[] ran = new int[1];
    private final AppGate.Action action = new AppGate.Action() {
        @Override
        public void run() {
            ran[0]++;
        }
    };

    /**
     * The subject and user id live in the store, so the store is cleared on both sides of each
     * test.
     */
    @Before
    @After
    public void clear() {
        MineTestSupport.clearStore();
    }

    @Test
    public void asksForWhatIsMissingFirstAndRunsTheActionOnlyWhenAllIsThere() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();

        assertFalse(AppGate.require(act, AppGate.NEED_SUBJECT_THEN_LOGIN, action));
        assertTrue(ShadowDialog.getLatestDialog() instanceof SubjectPickerDialog);

        AppPreferences.getInstance().putString("user_choose_course_code", "7000");
        assertFalse(AppGate.require(act, AppGate.NEED_SUBJECT_THEN_LOGIN, action));
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
        assertEquals(0, ran[0]);

        AppPreferences.getInstance().putString("user_id", "u1");
        // With a subject and a user id stored, require returns true and runs the action before
        // returning, so the count is already 1.
        assertTrue(AppGate.require(act, AppGate.NEED_SUBJECT_THEN_LOGIN, action));
        assertEquals(1, ran[0]);

        // Without a live host nothing can be asked, so the action runs at once.
        AppPreferences.getInstance().remove("user_id");
        assertTrue(AppGate.requireLogin(null, action));
        assertEquals(2, ran[0]);
    }
}
