/*
 * Presses CalculatorDialog's keys by view id and reads its display to check operator precedence,
 * decimal output, division-by-zero handling and closing.
 */
package cn.pribetra.app.view.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.pribetra.app.R;

@RunWith(RobolectricTestRunner.class)
public class CalculatorDialogTest {

    private CalculatorDialog open() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CalculatorDialog dialog = new CalculatorDialog(activity);
        dialog.show();
        return dialog;
    }

    /**
     * Clicks each id in the order given, the way a user would tap the keys.
     */
    private static void press(CalculatorDialog d, int... ids) {
        for (int id : ids) d.findViewById(id).performClick();
    }

    private static String display(CalculatorDialog d) {
        return ((TextView) d.findViewById(R.id.tv_calc_display)).getText().toString();
    }

    @Test
    public void keysComputeWithPowerBeforePlus() {
        CalculatorDialog d = open();
        // 2 + 3 ^ 2 = 2 + 9 = 11; evaluating left to right would give 25, so power binds tighter
        // than plus.
        press(d, R.id.btn_calc_2, R.id.btn_calc_add, R.id.btn_calc_3, R.id.btn_calc_pow, R.id.btn_calc_2, R.id.btn_calc_eq);
        assertEquals("11", display(d));
        // C clears the previous result first; 10 ÷ 4 then shows as 2.5.
        press(d, R.id.btn_calc_c, R.id.btn_calc_1, R.id.btn_calc_0, R.id.btn_calc_div, R.id.btn_calc_4, R.id.btn_calc_eq);
        assertEquals("2.5", display(d));
        press(d, R.id.tv_calc_close);
        assertFalse(d.isShowing());
    }

    @Test
    public void divisionByZeroShowsErrorUntilCleared() {
        CalculatorDialog d = open();
        press(d, R.id.btn_calc_1, R.id.btn_calc_div, R.id.btn_calc_0, R.id.btn_calc_eq);
        String error = d.getContext().getString(R.string.copy_calc_error);
        assertEquals(error, display(d));
        // A digit after an error leaves the error shown; only C clears it, after which 5 displays
        // normally.
        press(d, R.id.btn_calc_5);
        assertEquals(error, display(d));
        press(d, R.id.btn_calc_c, R.id.btn_calc_5);
        assertEquals("5", display(d));
    }

    @Test
    public void anOperatorAfterAClosedGroupKeepsTheGroupsValue() {
        CalculatorDialog d = open();
        // 2 × (3 + 4) + 1: the group gives 7, times 2 is 14, plus 1 is 15, so the + after ) must
        // keep the group's value.
        press(d, R.id.btn_calc_2, R.id.btn_calc_mul, R.id.btn_calc_lparen, R.id.btn_calc_3, R.id.btn_calc_add,
                R.id.btn_calc_4, R.id.btn_calc_rparen, R.id.btn_calc_add, R.id.btn_calc_1, R.id.btn_calc_eq);
        assertEquals("15", display(d));
    }
}
