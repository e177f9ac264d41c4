/*
 * Robolectric tests of the study alarm. Calling AlarmReceiver with the fire action must start
 * AlarmFireService. Once that service is running, pressing snooze on its unlock quiz must mark the
 * alarm inactive, finish the quiz and leave a new alarm scheduled with AlarmManager.
 */
package cn.pribetra.app.system.activity.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import cn.pribetra.app.R;
import cn.pribetra.app.system.alarm.AlarmFireService;
import cn.pribetra.app.system.alarm.AlarmReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The study alarm: the fired alarm starts the ringing service; snoozing on the unlock quiz stops it and re-arms. */
@RunWith(RobolectricTestRunner.class)
public class AlarmUnlockActivityTest {

    @Test
    public void firedAlarmStartsTheRingingService() {
        Application app = RuntimeEnvironment.getApplication();
        // The receiver is called directly with the fire action, not reached through a sent
        // broadcast.
        new AlarmReceiver().onReceive(app, new Intent("cn.pribetra.app.action.ALARM_FIRE"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AlarmFireService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void snoozeStopsTheAlarmAndRingsAgainLater() {
        server.BackendServer server = LearnTestSupport.startServer();
        LearnTestSupport.signIn("1");
        Application app = RuntimeEnvironment.getApplication();
        // The arguments 0 and 1 are the start flags and start id; starting the service marks the
        // alarm active and starts the quiz activity that is read back below.
        Robolectric.buildService(AlarmFireService.class).create().startCommand(0, 1);
        assertTrue(AlarmFireService.isAlarmActive());
        AlarmUnlockActivity quiz = Robolectric.buildActivity(AlarmUnlockActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The quiz is polled until its snooze control exists before it is tapped.
        LearnTestSupport.waitUntil(() -> quiz.findViewById(R.id.alarmunl_snooze) != null);
        quiz.findViewById(R.id.alarmunl_snooze).performClick();
        assertFalse(AlarmFireService.isAlarmActive());
        assertTrue(quiz.isFinishing());
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // An alarm scheduled after the snooze is the re-arm; without it, nothing would ring again.
        assertNotNull(shadowOf(am).getNextScheduledAlarm());
        LearnTestSupport.signOut();
        LearnTestSupport.stopServer(server);
    }
}
