/*
 * Checks the AI explain page under Robolectric, reached through PageRouteDispatch by its page key
 * rather than by class. The first test uses the shipped render config and hands over no question.
 * The second enables the explain capability and runs the BackendServer inside try, so it stops
 * even on failure. It then hands a question over as JSON, opens the player dialog, and drives its
 * seek bar and speed control. tearDown resets the config so an enabled capability does not reach
 * other tests.
 */
package cn.pribetra.app.system.activity.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.pribetra.app.R;

import cn.pribetra.app.container.route.PageRouteDispatch;
import cn.pribetra.app.container.switches.AiSurface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.BackendServer;

/** The AI explain page, opened by its configured page key: with no question handed over it says so. */
@RunWith(RobolectricTestRunner.class)
public class ExplainActivityTest {

    @After
    public void tearDown() {
        LearnTestSupport.resetConfig();
    }

    @Test
    public void openedByItsPageKeyWithoutAQuestionShowsTheEmptyHint() {
        // The shipped render config turns the AI pages on: the page opens instead of closing with AI 功能暂未开放.
        LearnTestSupport.resetConfig();
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // openKey returns true when the key routed, and the started intent is then read from the
        // source activity's shadow.
        assertTrue(PageRouteDispatch.openKey(from, "ai_explain_page"));
        Intent open = shadowOf(from).getNextStartedActivity();
        assertEquals(ExplainActivity.class.getName(), open.getComponent().getClassName());

        ExplainActivity a = Robolectric.buildActivity(ExplainActivity.class, open).setup().get();
        assertFalse(a.isFinishing());
        // Without a question_json extra, the stem shows the empty hint.
        assertEquals("暂无题目内容", a.tvStem.getText().toString());
    }

    @Test
    public void aStoredQuestionPlaysItsPackFromTheLessonHost() {
        BackendServer server = LearnTestSupport.startServer();
        try {
            LearnTestSupport.enableAi(AiSurface.CAP_EXPLAIN);
            Activity from = Robolectric.buildActivity(Activity.class).setup().get();
            assertTrue(PageRouteDispatch.openKey(from, "ai_explain_page"));
            // The question is added to the routed intent, so the page built from it finds the
            // question as if the caller had sent it.
            Intent open = shadowOf(from).getNextStartedActivity().putExtra("question_json",
                    "{\"id\":\"501\",\"type\":\"1\",\"content\":\"成人心肺复苏时，胸外按压的频率为？\",\"answer\":\"B\"}");
            ExplainActivity a = Robolectric.buildActivity(ExplainActivity.class, open).setup().get();
            a.findViewById(R.id.tv_explain_btn).performClick();
            TextView time = ShadowDialog.getLatestDialog().findViewById(R.id.tv_explain_time);
            TextView speed = ShadowDialog.getLatestDialog().findViewById(R.id.tv_explain_speed);
            // The speed control shows the starting speed before any tap, and the next step after one.
            assertEquals("1.0x", speed.getText().toString());
            // The stored pack of question 501: one line of 28 characters, 7.68 s.
            LearnTestSupport.waitUntil(() -> time.getText().toString().endsWith(" / 0:07"));
            // A finger pressed halfway along the seek bar shows about half; dragged to the far end, the
            // whole length; released there, the player seeks to the end.
            SeekBar bar = ShadowDialog.getLatestDialog().findViewById(R.id.sb_explain_progress);
            // Full width and half height put the touches on the bar's track, at its middle and at
            // its end.
            float w = bar.getWidth(), y = bar.getHeight() / 2f;
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w / 2, y, 0));
            // Half of 7.68 s is 3.84 s, shown as 0:03.
            assertEquals("0:03 / 0:07", time.getText().toString());
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, w, y, 0));
            assertEquals("0:07 / 0:07", time.getText().toString());
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, w, y, 0));
            Intent pushed = null;
            // Drains every started service and keeps the last one, which is the one sent on
            // release.
            for (Intent i; (i = shadowOf(a).getNextStartedService()) != null; ) pushed = i;
            // The release at the far end seeks to the full 7.68 s, which is 7680 ms.
            assertEquals(7680, pushed.getLongExtra("pos", -1));
            speed.performClick();
            // One tap steps the speed from 1.0x to 1.25x.
            assertEquals("1.25x", speed.getText().toString());
            ShadowDialog.getLatestDialog().dismiss();
        } finally {
            LearnTestSupport.stopServer(server);
        }
    }
}
