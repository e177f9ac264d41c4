/*
 * Builds a QuestionMoreSheet with one group holding an action row and a switch row, then checks
 * that the switch both follows and writes its state and that an action row closes the sheet.
 */
package cn.pribetra.app.view.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.pribetra.app.R;

@RunWith(RobolectricTestRunner.class)
public class QuestionMoreSheetTest {

    @Test
    public void switchRowFollowsItsStateAndANavRowClosesTheSheetBeforeItsAction() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Arrays stand in for the state the getter and setter lambdas read and write.
        final boolean[] night = {false};
        final int[] collected = {0};
        // Rows added with keys collect and night are found below at qm_row_collect and
        // qm_row_night.
        QuestionMoreSheet sheet = QuestionMoreSheet.builder(activity)
                .setTitle("更多")
                .addGroup("题目")
                .addActionRow("collect", "收藏本题", () -> collected[0]++)
                .addSwitchRow("night", "夜间模式", "开", "关", () -> night[0], on -> night[0] = on)
                .end()
                .build();
        sheet.show();

        TextView title = sheet.findViewById(R.id.qm_title);
        assertEquals("更多", title.getText().toString());
        Switch nightSwitch = sheet.findViewById(R.id.qm_row_night).findViewById(R.id.qm_row_switch);
        TextView nightValue = sheet.findViewById(R.id.qm_row_night).findViewById(R.id.qm_row_value);
        // The switch starts from the getter's value, false.
        assertFalse(nightSwitch.isChecked());
        // Toggling the switch calls the setter and swaps the value label to the "on" text given in
        // addSwitchRow.
        nightSwitch.setChecked(true);
        assertTrue(night[0]);
        assertEquals("开", nightValue.getText().toString());

        // After one tap the sheet is closed and the action has run once.
        sheet.findViewById(R.id.qm_row_collect).performClick();
        assertFalse(sheet.isShowing());
        assertEquals(1, collected[0]);
    }
}
