/*
 * Drives the quick-question screen the way a user reaches it. It posts the study-moment
 * notification, pulls the saved intent out of that notification's content PendingIntent and builds
 * the activity from it, so the screen gets exactly the extras the notification carries. The single
 * test then checks three things in order: back is refused before an answer, only the first option
 * tap is judged, and the done button closes the screen.
 */
package cn.pribetra.app.system.activity.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import cn.pribetra.app.R;
import cn.pribetra.app.uilts.StudyMomentNotifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The day's quick question, opened from the study-moment notification: one answer a visit, then done closes it. */
@RunWith(RobolectricTestRunner.class)
public class QuickQuestionActivityTest {

    @Test
    public void oneAnswerIsJudgedAndDoneCloses() {
        Context app = RuntimeEnvironment.getApplication();
        StudyMomentNotifier.showStudyMomentNotification(app);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) takes the first posted notification, so the notifier is expected to have posted
        // the wanted one first. Robolectric's PendingIntent shadow hands back the intent it was
        // built with without firing it.
        Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        QuickQuestionActivity a = Robolectric.buildActivity(QuickQuestionActivity.class, open).setup().get();

        // Pressing back before answering must only raise the toast; isFinishing staying false
        // shows finish was not called.
        a.onBackPressed();
        assertEquals("请先作答", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        ViewGroup options = a.findViewById(R.id.quickque_optsbox);
        options.getChildAt(0).performClick();
        String judged = ShadowToast.getTextOfLatestToast();
        // Either verdict passes because the test does not fix which option is right. Passing the
        // toast text as the message shows the actual toast when the assertion fails.
        assertTrue(judged, judged.equals("回答正确") || judged.startsWith("回答错误，正确答案："));
        // The toast count is taken after the first judgment. A second tap that was judged again,
        // right or wrong, would raise it, so equal counts show the answer locked after one try.
        int shown = ShadowToast.shownToastCount();
        options.getChildAt(1).performClick();
        assertEquals(shown, ShadowToast.shownToastCount());

        View done = a.findViewById(R.id.quickque_done);
        assertNotNull(done);
        // 完成 reads white on the primary (brand blue) button, as its other users set.
        assertEquals(android.graphics.Color.WHITE, ((android.widget.TextView) done).getCurrentTextColor());
        // Once an answer is in, the done button closes the activity where back did not.
        done.performClick();
        assertTrue(a.isFinishing());
    }
}
