/*
 * Robolectric tests of the nurse tools: drip-rate results, reachability of the last tab and chip
 * at a 360dp width, launching each tool screen, a question bank opening its exam, and a shift
 * reminder becoming a notification. Only the BackendServer is started; no store is cleared and no
 * user signs in. The two layout tests use native graphics, so text is measured at real widths and
 * line counts mean something. The reminder test goes through AlarmManager's shadow and the main
 * looper to reach a posted notification.
 */
package cn.pribetra.app.system.activity.nurse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.learn.LearnTestSupport;
import cn.pribetra.app.system.activity.learn.SelmeTroActivity;
import cn.pribetra.app.system.activity.min.MineTestSupport;

import java.time.LocalDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import server.BackendServer;

/**
 * The nurse tools: the drip-rate calculator computes from its inputs; at 360dp the last calculator tab and the last
 * SBAR risk chip can be reached and tapped, whole (drawn natively, so labels take their real widths); each tool
 * screen opens; a question bank opens its questions; a shift reminder reaches its receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class NurseToolsTest {
    /**
     * Started before and stopped after each test; the tools that load data read from it.
     */
    private BackendServer server;

    @Before
    public void setUp() {
        server = MineTestSupport.startServer();
    }

    @After
    public void tearDown() {
        MineTestSupport.stopServer(server);
    }

    @Test
    public void dripRateFollowsTheVolume() {
        NurseCalcActivity calc = Robolectric.buildActivity(NurseCalcActivity.class).setup().get();
        TextView result = calc.findViewById(R.id.nursecal_result);
        calc.findViewById(R.id.nursecal_calcbtn).performClick();
        String defaults = result.getText().toString();
        // The first click runs with the screen's default inputs, and that result text must contain
        // "83".
        assertTrue(defaults, defaults.contains("83"));
        ((EditText) calc.findViewById(("et" + "vol").hashCode())).setText("1000");
        calc.findViewById(R.id.nursecal_calcbtn).performClick();
        assertNotEquals(defaults, result.getText().toString());
        // With volume 1000 the result must differ from the default text and contain "16".
        assertTrue(result.getText().toString(), result.getText().toString().contains("16"));
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theLastCalculatorTabCanBeTapped() {
        NurseCalcActivity calc = Robolectric.buildActivity(NurseCalcActivity.class).setup().get();
        TextView bsa = LearnTestSupport.findExact(calc.getWindow().getDecorView(), "体表面积BSA");
        // The tab must be reachable for a click at this width, not pushed off screen.
        assertTrue(MineTestSupport.reachable(bsa));
        // A single line shows the label was not wrapped, which only native text measuring can
        // tell.
        assertEquals(1, bsa.getLineCount());
        MineTestSupport.click(bsa);
        MineTestSupport.click(calc.findViewById(R.id.nursecal_calcbtn));
        String result = ((TextView) calc.findViewById(R.id.nursecal_result)).getText().toString();
        // The BSA tab computes from its own default inputs, so no field is set before calculating.
        assertTrue(result, result.contains("1.84 m²"));
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theLastRiskChipCanBeChosen() {
        NurseSbarActivity sbar = Robolectric.buildActivity(NurseSbarActivity.class).setup().get();
        TextView mood = sbar.findViewById(R.id.nursesba_risk_5);
        assertTrue(MineTestSupport.reachable(mood));
        // As with the calculator tab, the chip's label must fit on one line at 360dp.
        assertEquals(1, mood.getLineCount());
        MineTestSupport.click(mood);
        MineTestSupport.click(sbar.findViewById(R.id.nursesba_gen));
        String preview = ((TextView) sbar.findViewById(R.id.nursesba_preview)).getText().toString();
        // The generated preview must name the chosen chip, showing the click selected the last
        // risk option.
        assertTrue(preview, preview.contains("重点问题 = 情绪/心理"));
    }

    @Test
    public void toolScreensOpen() {
        Class<?>[] screens = {NurseWorkbenchActivity.class, NurseScaleActivity.class, NurseSbarActivity.class,
                NurseShiftActivity.class, NurseExamBankActivity.class};
        for (Class<?> screen : screens) {
            // buildActivity needs a Class of an Activity subtype, so the wildcard class is cast,
            // which is unchecked.
            @SuppressWarnings("unchecked")
            Activity a = Robolectric.buildActivity((Class<Activity>) screen).setup().get();
            // The class's simple name is the assert message, so a failure names the screen that
            // finished during setup.
            assertFalse(screen.getSimpleName(), a.isFinishing());
        }
    }

    @Test
    public void aBankOpensItsQuestions() {
        NurseExamBankActivity bank = Robolectric.buildActivity(NurseExamBankActivity.class).setup().get();
        // The first bank's start button (laboratory).
        bank.findViewById(R.id.nurseexa_start).performClick();
        // The start button must start SelmeTroActivity, and that intent is reused to build the
        // exam screen.
        Intent open = shadowOf(bank).getNextStartedActivity();
        assertEquals(SelmeTroActivity.class.getName(), open.getComponent().getClassName());
        SelmeTroActivity exam = Robolectric.buildActivity(SelmeTroActivity.class, open).setup().get();
        View root = exam.getWindow().getDecorView();
        // Questions load from the server, so the test waits for this question's text.
        MineTestSupport.waitUntil(() -> MineTestSupport.shows(root, "紫头管（EDTA-K2）"));
        assertFalse(exam.isFinishing());
    }

    @Test
    public void aShiftReminderReachesItsReceiver() {
        Application app = RuntimeEnvironment.getApplication();
        // Tomorrow's date puts the shift in the future, so the helper schedules an alarm rather
        // than skipping it.
        NurseShiftReminderHelper.scheduleReminder(app, LocalDate.now().plusDays(1).toString(), "day");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The next scheduled alarm is fired directly, with no waiting for its time.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Idling the main looper lets the receiver's work run before notifications are counted.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification means the alarm reached its receiver once and the receiver
        // posted once.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }
}
