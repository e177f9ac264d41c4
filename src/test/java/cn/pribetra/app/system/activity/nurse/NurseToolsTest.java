package cn.pribetra.app.system.activity.nurse;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import cn.pribetra.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The nurse tools: the drip-rate calculator computes from its inputs; each tool screen opens. */
@RunWith(RobolectricTestRunner.class)
public class NurseToolsTest {

    @Test
    public void dripRateFollowsTheVolume() {
        NurseCalcActivity calc = Robolectric.buildActivity(NurseCalcActivity.class).setup().get();
        TextView result = calc.findViewById(R.id.nursecal_result);
        calc.findViewById(R.id.nursecal_calcbtn).performClick();
        String defaults = result.getText().toString();
        assertTrue(defaults, defaults.contains("83"));
        ((EditText) calc.findViewById(("et" + "vol").hashCode())).setText("1000");
        calc.findViewById(R.id.nursecal_calcbtn).performClick();
        assertNotEquals(defaults, result.getText().toString());
        assertTrue(result.getText().toString(), result.getText().toString().contains("16"));
    }

    @Test
    public void toolScreensOpen() {
        Class<?>[] screens = {NurseWorkbenchActivity.class, NurseScaleActivity.class, NurseSbarActivity.class,
                NurseShiftActivity.class, NurseExamBankActivity.class};
        for (Class<?> screen : screens) {
            @SuppressWarnings("unchecked")
            Activity a = Robolectric.buildActivity((Class<Activity>) screen).setup().get();
            assertFalse(screen.getSimpleName(), a.isFinishing());
        }
    }
}
