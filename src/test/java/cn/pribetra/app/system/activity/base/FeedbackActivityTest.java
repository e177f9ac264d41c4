/*
 * Opens FeedbackActivity the way the app does: FeedbackActivity.start is called from a host
 * activity, then the activity is built from the intent it started. A local BackendServer is
 * started and user id 1 stored before each test, so a submit reaches a live endpoint. Empty text
 * is refused with a toast; non-empty text is sent and the screen finishes. The question_error type
 * shows the error-type choices under their own label.
 */
package cn.pribetra.app.system.activity.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.system.activity.min.MineTestSupport;

import server.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    /**
     * Started in setup and stopped in teardown, so each test gets a fresh server.
     */
    private BackendServer server;

    @Before
    public void startBackend() {
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
        AppPreferences.getInstance().putString("user_id", "1");
    }

    @After
    public void stopBackend() {
        MineTestSupport.stopServer(server);
        // AppPreferences keeps one store for the whole JVM: leave no signed-in user to later tests.
        MineTestSupport.clearStore();
    }

    /**
     * Going through start checks that the extras it puts on the intent are the ones the activity
     * reads; a null type gives the general form.
     */
    private static FeedbackActivity open(String type) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FeedbackActivity.start(host, type);
        Intent started = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(FeedbackActivity.class, started).setup().get();
    }

    @Test
    public void emptyTextIsRefusedAndTextIsSentThenScreenCloses() throws Exception {
        FeedbackActivity activity = open(null);
        View submit = activity.findViewById(R.id.btn_feedback_submit);
        // The layout's words stay when no copy is configured: 提交, the hint and the type label.
        assertEquals("提交", ((TextView) submit).getText().toString());
        assertEquals("请描述你遇到的问题或建议", ((TextView) activity.findViewById(R.id.tv_feedback_hint)).getText().toString());
        assertTrue(MineTestSupport.shows(activity.findViewById(R.id.feedback_shell_body), "反馈类型"));

        submit.performClick();
        assertEquals(activity.getString(R.string.copy_java_min_fragment_068), ShadowToast.getTextOfLatestToast());
        // The refusal leaves the screen open.
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.et_feedback)).setText("题目解析太短");
        submit.performClick();
        // The submit is asynchronous, so the test polls until the activity finishes before reading
        // the success toast.
        MineTestSupport.waitUntil(activity::isFinishing);
        assertEquals(activity.getString(R.string.copy_java_min_fragment_069), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void questionErrorFormShowsTheErrorTypes() {
        // question_error makes the type block visible and relabels it.
        FeedbackActivity activity = open("question_error");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_feedback_types).getVisibility());
        assertEquals("纠错类型", ((TextView) activity.findViewById(R.id.tv_feedback_type_label)).getText().toString());
    }
}
