/*
 * Drives DoorGuardActivity, which holds entry behind one quiz question passed as JSON in the
 * guard_question extra. A right answer makes a continue button appear, and clicking it records
 * today's date as yyyyMMdd in door_guard_date and finishes the screen. A wrong answer shows the
 * right label and ignores later taps. JSON that fails to parse falls back to a built-in
 * three-option question, and back does not close the screen.
 */
package cn.pribetra.app.system.activity.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.min.MineTestSupport;
import cn.pribetra.app.uilts.AppPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DoorGuardActivityTest {
    @Before
    @After
    public void clearStore() {
        MineTestSupport.clearStore();
    }


    /**
     * Two options, A and B, with answer A; the tests expect child 0 of the options box to be A and
     * child 1 to be B.
     */
    private static final String QUESTION = "{\"id\":\"q1\",\"type\":\"1\",\"content\":\"正常成人心率？\",\"answer\":\"A\","
            + "\"lstQuestionAnswer\":[{\"label\":\"A\",\"content\":\"60-100次/分\",\"sort\":0},"
            + "{\"label\":\"B\",\"content\":\"40-60次/分\",\"sort\":1}]}";

    /**
     * Runs the full lifecycle; a null question leaves the extra out entirely.
     */
    private static DoorGuardActivity open(String guardQuestion) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DoorGuardActivity.class);
        if (guardQuestion != null) intent.putExtra("guard_question", guardQuestion);
        return Robolectric.buildActivity(DoorGuardActivity.class, intent).setup().get();
    }

    @Test
    public void rightAnswerThenContinueRecordsTodayAndCloses() {
        // Blanking door_guard_date first means the final equality can only pass if the continue
        // click writes today's date.
        AppPreferences.getInstance().putString("door_guard_date", "");
        DoorGuardActivity activity = open(QUESTION);
        ViewGroup options = activity.findViewById(R.id.doorguar_optsbox);
        assertEquals(2, options.getChildCount());
        // No continue button exists until an answer has been chosen.
        assertNull(activity.findViewById(R.id.doorguar_go));

        options.getChildAt(0).performClick();
        assertEquals(activity.getString(R.string.copy_java_door_guard_activity_009), ShadowToast.getTextOfLatestToast());
        assertNotNull(activity.findViewById(R.id.doorguar_go));
        // 继续 reads white on its primary (blue) background.
        assertEquals(android.graphics.Color.WHITE, ((android.widget.TextView) activity.findViewById(R.id.doorguar_go)).getCurrentTextColor());

        activity.findViewById(R.id.doorguar_go).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()),
                AppPreferences.getInstance().getStringOrDefault("door_guard_date", ""));
    }

    @Test
    public void wrongAnswerTellsTheRightOneAndOnlyFirstTapCounts() {
        DoorGuardActivity activity = open(QUESTION);
        ViewGroup options = activity.findViewById(R.id.doorguar_optsbox);

        // Taps B, the wrong option; the toast is the string resource followed by the answer label,
        // A.
        options.getChildAt(1).performClick();
        assertEquals(activity.getString(R.string.copy_java_door_guard_activity_010) + "A",
                ShadowToast.getTextOfLatestToast());
        assertEquals("正确答案：A", ((android.widget.TextView) activity.findViewById(R.id.doorguar_okey)).getText().toString());
        options.getChildAt(0).performClick();
        // A total of one toast proves the second tap, on the right answer, was ignored.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void brokenQuestionFallsBackToBuiltInAndBackDoesNotLeave() {
        // Malformed JSON; three option rows show the built-in question replaced it.
        DoorGuardActivity activity = open("{not json");
        ViewGroup options = activity.findViewById(R.id.doorguar_optsbox);
        assertEquals(3, options.getChildCount());

        // Back is refused: the activity keeps running and shows a toast instead.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.copy_java_door_guard_activity_008), ShadowToast.getTextOfLatestToast());
    }
}
