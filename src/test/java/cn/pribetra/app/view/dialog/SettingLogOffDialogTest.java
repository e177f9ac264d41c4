/*
 * Checks that SettingLogOffDialog enables its confirm button, with the danger colour, only for the
 * full phrase, and that confirm and cancel each do their part.
 */
package cn.pribetra.app.view.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.pribetra.app.R;

@RunWith(RobolectricTestRunner.class)
public class SettingLogOffDialogTest {

    @Test
    public void confirmTurnsOnOnlyForTheExactPhraseAndCallsTheListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SettingLogOffDialog dialog = new SettingLogOffDialog(activity);
        final int[] confirmed = {0};
        dialog.setOnOkListener(() -> confirmed[0]++);
        dialog.show();

        TextView ok = dialog.findViewById(R.id.tv_setting_ok);
        EditText input = dialog.findViewById(R.id.tv_setting_txt);
        // The confirm button starts disabled with an empty input.
        assertFalse(ok.isEnabled());

        // A prefix of the phrase is not enough: the button stays disabled and uses the muted
        // colour.
        input.setText("确认");
        assertFalse(ok.isEnabled());
        assertEquals(activity.getResources().getColor(R.color.color_text_muted), ok.getCurrentTextColor());

        // Only the full phrase enables the button and turns it to the danger colour; a tap then
        // calls the listener once.
        input.setText("确认注销");
        assertTrue(ok.isEnabled());
        assertEquals(activity.getResources().getColor(R.color.color_danger), ok.getCurrentTextColor());
        ok.performClick();
        assertEquals(1, confirmed[0]);

        // Cancel closes the dialog.
        dialog.findViewById(R.id.tv_setting_cancel).performClick();
        assertFalse(dialog.isShowing());
    }
}
