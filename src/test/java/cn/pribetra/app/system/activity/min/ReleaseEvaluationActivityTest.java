/*
 * Robolectric tests of publishing a course evaluation against the BackendServer. open() builds a
 * course from JSON and starts the screen through ReleaseEvaluationActivity.start with order
 * "NO1001". The first test publishes text, waits for the screen to finish, then opens the course's
 * student-comment list to find the new row and its date. The second test checks that an empty
 * comment is refused with a worded toast and the screen stays open.
 */
package cn.pribetra.app.system.activity.min;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.course.CourseInfosBean;
import cn.pribetra.app.system.activity.learn.LearnTestSupport;
import cn.pribetra.app.system.activity.learn.StudentCommentActivity;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/** Evaluating a bought course: a written comment is published, closes the page and is listed with its date; an empty one is refused. */
@RunWith(RobolectricTestRunner.class)
public class ReleaseEvaluationActivityTest {
    private BackendServer server;

    @Before
    public void setUp() {
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
        MineTestSupport.signIn("1");
    }

    @After
    public void tearDown() {
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    private static ReleaseEvaluationActivity open() {
        // Gson fills only courseId "101", courseName and price "0", which is enough for the screen
        // to show the name and to tie the comment to course "101".
        CourseInfosBean course = new Gson().fromJson("{\"courseId\":\"101\",\"courseName\":\"护理学基础\",\"price\":\"0\"}", CourseInfosBean.class);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The start helper builds the intent. The host's shadow records it, and the real activity
        // is then built from that same intent.
        ReleaseEvaluationActivity.start(host, course, "NO1001");
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(ReleaseEvaluationActivity.class, intent).setup().get();
    }

    @Test
    public void publishesTheComment() {
        ReleaseEvaluationActivity activity = open();
        assertEquals("护理学基础", ((TextView) activity.findViewById(R.id.tv_goods_name_evaluation)).getText().toString());
        ((EditText) activity.findViewById(R.id.ed_input_evaluation)).setText("讲得很清楚");
        MineTestSupport.click(activity.findViewById(R.id.tv_publish));
        // Publishing finishes the activity after the server accepts, so isFinishing is the signal
        // that the comment was stored.
        MineTestSupport.waitUntil(activity::isFinishing);
        // The course's 学员评论 list (opened from its study tab with the course id) dates the new comment today.
        Activity tab = Robolectric.buildActivity(Activity.class).setup().get();
        // The list is opened with "course_id" "101", the same course the comment was published on.
        tab.startActivity(new Intent(tab, StudentCommentActivity.class).putExtra("course_id", "101"));
        StudentCommentActivity list = Robolectric.buildActivity(StudentCommentActivity.class,
                shadowOf(tab).getNextStartedActivity()).setup().get();
        RecyclerView rows = list.findViewById(R.id.recycler);
        // The wait repeats until the list's load has produced a view with exactly this text.
        MineTestSupport.waitUntil(() -> LearnTestSupport.findExact(rows, "讲得很清楚") != null);
        View row = LearnTestSupport.findExact(rows, "讲得很清楚");
        while (row.getParent() != rows) row = (View) row.getParent();
        // LocalDate.toString gives the ISO form, for example "2024-05-01", so the row's time text
        // must be a bare date of today.
        assertEquals(java.time.LocalDate.now().toString(), ((TextView) row.findViewById(R.id.tv_comment_time)).getText().toString());
    }

    /** The refusal says what is missing in words, not the request field's name (comment 不能为空). */
    @Test
    public void anEmptyCommentIsRefused() {
        ReleaseEvaluationActivity activity = open();
        MineTestSupport.click(activity.findViewById(R.id.tv_publish));
        // Nothing is typed before publishing, so the toast must carry the worded message rather
        // than a field name.
        MineTestSupport.waitUntil(() -> "评价内容不能为空".equals(ShadowToast.getTextOfLatestToast()));
        // The refused screen must stay open so the user can write a comment.
        assertFalse(activity.isFinishing());
    }
}
