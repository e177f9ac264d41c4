/*
 * Exercises the study screens that work without a backend by building each activity under
 * Robolectric, finding its controls by their displayed text through LearnTestSupport, clicking
 * them, and checking the static state read from PomodoroTimer and AlarmScheduler, the activity's
 * finishing flag, or the result it hands back. Screens that take extras are opened by calling
 * their own static start method on a plain host activity and replaying the intent Robolectric
 * recorded, so the extras those methods put in are part of what is checked. The last test
 * schedules an alarm through the shadowed AlarmManager and undoes its own changes in a finally
 * block.
 */
package cn.pribetra.app.system.activity.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.reminder.AlarmScheduler;
import app.study.DocScenePicks;
import app.study.PomodoroTimer;

import cn.pribetra.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The study tools that need no server: focus timer, its guard, alarm settings, task page, scene pick, practice report. */
@RunWith(RobolectricTestRunner.class)
public class StudyToolScreensTest {

    /**
     * The decor view is the top of the window, so searches from it see every view the activity has
     * inflated.
     */
    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    @Test
    public void focusTimerStartsAndPauses() {
        PomodoroActivity a = Robolectric.buildActivity(PomodoroActivity.class).setup().get();
        // The button is looked up by the same string resource the screen uses, and the timer's
        // state is read from PomodoroTimer's static methods rather than from any view.
        LearnTestSupport.find(root(a), a.getString(R.string.pomodoro_start)).performClick();
        assertTrue(PomodoroTimer.isRunning());
        LearnTestSupport.find(root(a), a.getString(R.string.pomodoro_pause)).performClick();
        // Both conditions must hold: a stopped timer alone does not pass unless the pause is also
        // recorded as the user's.
        assertTrue(!PomodoroTimer.isRunning() && PomodoroTimer.isUserPaused());
    }

    @Test
    public void guardGivesUpTheSession() {
        PomodoroGuardActivity a = Robolectric.buildActivity(PomodoroGuardActivity.class).setup().get();
        LearnTestSupport.find(root(a), a.getString(R.string.pomodoro_guard_quit)).performClick();
        assertTrue(a.isFinishing());
        // Quitting must leave the timer neither armed nor flagged as having launched the guard,
        // besides finishing the guard page.
        assertTrue(!PomodoroTimer.isArmed() && !PomodoroTimer.isGuardLaunched());
    }

    @Test
    public void alarmSettingTurnsTheAlarmOn() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        AlarmSettingActivity.start(from);
        // getNextStartedActivity returns the intent start recorded on the host's shadow, so the
        // page is built from exactly what start sent.
        AlarmSettingActivity a = Robolectric.buildActivity(AlarmSettingActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        // The button is found by its "off" label, so alarms must be disabled when the page opens;
        // after the click the flag is on and the same page must now show the "on" label.
        LearnTestSupport.find(root(a), a.getString(R.string.alarm_setting_off)).performClick();
        assertTrue(AlarmScheduler.isAlarmEnabled());
        assertNotNull(LearnTestSupport.find(root(a), a.getString(R.string.alarm_setting_on)));
    }

    @Test
    public void taskPageNamesItsTask() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // Task number 4 travels in the intent; the page opened for it must offer the recite
        // button.
        TaskStayActivity.start(from, 4);
        TaskStayActivity a = Robolectric.buildActivity(TaskStayActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        assertNotNull(LearnTestSupport.find(root(a), a.getString(R.string.task_stay_recite)));
        // For 9, taskName returns the title resource itself.
        assertEquals(R.string.task_stay_title, TaskStayActivity.taskName(9));
    }

    @Test
    public void scenePickSavesTheChosenScenes() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // newPickIntent is the picker's entry point, so the page is opened the same way callers
        // open it.
        DocScenePickActivity a = Robolectric.buildActivity(DocScenePickActivity.class, DocScenePicks.newPickIntent(from)).setup().get();
        LearnTestSupport.find(root(a), "清单").performClick();
        LearnTestSupport.find(root(a), a.getString(R.string.doc_scene_save)).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The scene labelled "清单" must come back as code "checklist", first in the list read back
        // from the activity, so the label-to-code pairing is checked along with RESULT_OK.
        assertEquals("checklist", DocScenePicks.getSceneCodes(a).get(0));
    }

    @Test
    public void practiceReportSendsBackTheQuestionToReview() {
        Activity practice = Robolectric.buildActivity(Activity.class).setup().get();
        // Two questions, index 0 with state 1 and index 1 with state 2, and one type row with 1
        // right of 2; the wrong-question button must send back index 1, the one whose state is 2.
        String json = "{\"questions\":[{\"index\":0,\"state\":1},{\"index\":1,\"state\":2}],"
                + "\"typeStats\":[{\"typeName\":\"单选题\",\"right\":1,\"total\":2}]}";
        PracticeResultActivity.start(practice, "练习报告", 2, 1, 2, json, 7);
        // start launches the page for a result, so its intent is read with
        // getNextStartedActivityForResult, not getNextStartedActivity.
        Intent open = shadowOf(practice).getNextStartedActivityForResult().intent;
        PracticeResultActivity a = Robolectric.buildActivity(PracticeResultActivity.class, open).setup().get();
        assertNotNull(LearnTestSupport.find(root(a), "单选题"));
        LearnTestSupport.find(root(a), a.getString(R.string.practice_result_wrong)).performClick();
        // The default of -1 makes a missing extra fail instead of passing as 0.
        assertEquals(1, shadowOf(a).getResultIntent().getIntExtra("review_index", -1));
    }

    @Test
    public void removingAnAlarmTimeCancelsItsAlarm() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        AlarmManager am = (AlarmManager) from.getSystemService(Context.ALARM_SERVICE);
        try {
            AlarmScheduler.setAlarmEnabled(from, true);
            AlarmScheduler.addAlarmTime(from, "08:30");
            // With alarms enabled, adding one time must schedule exactly one alarm on the shadowed
            // AlarmManager.
            assertEquals(1, shadowOf(am).getScheduledAlarms().size());
            AlarmSettingActivity.start(from);
            AlarmSettingActivity a = Robolectric.buildActivity(AlarmSettingActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
            // The row is found by the formatted alarm_setting_time text for "08:30"; clicking it
            // must drop the time from the saved list and cancel its scheduled alarm.
            LearnTestSupport.find(root(a), a.getString(R.string.alarm_setting_time, "08:30")).performClick();
            assertTrue(AlarmScheduler.loadAlarmTimes().isEmpty());
            assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        } finally {
            // Runs whether the assertions pass or fail, so the scheduler's static time list and
            // enabled flag do not carry into other tests.
            AlarmScheduler.removeAlarmTime(from, "08:30");
            AlarmScheduler.setAlarmEnabled(from, false);
        }
    }
}
