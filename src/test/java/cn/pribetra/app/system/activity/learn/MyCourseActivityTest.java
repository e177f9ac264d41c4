/*
 * Opens MyCourseActivity from a bare host activity against a local BackendServer and waits for the
 * course's validity range before acting on the list. Rows are reached through the recycler's
 * layout manager, so position 0 must already be laid out, which the waits ensure. A tap is checked
 * by reading the next intent the screen started, or by building LearnDetailsActivity from it. One
 * test seeds progress records first; another signs in as user 2, whose only course is expired.
 */
package cn.pribetra.app.system.activity.learn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import cn.pribetra.app.R;
import cn.pribetra.app.uilts.UserAgreementManager;

import network.ApiClients;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/** My courses, opened from the mine page: lists the signed-in user's course and a tap opens its study page. */
@RunWith(RobolectricTestRunner.class)
public class MyCourseActivityTest {
    private BackendServer server;

    @Before
    public void setUp() {
        server = LearnTestSupport.startServer();
        LearnTestSupport.signIn("1");
    }

    @After
    public void tearDown() {
        LearnTestSupport.signOut();
        LearnTestSupport.stopServer(server);
    }

    @Test
    public void theUsersCourseIsListedAndOpensItsStudyPage() {
        Activity mine = Robolectric.buildActivity(Activity.class).setup().get();
        mine.startActivity(new Intent(mine, MyCourseActivity.class));
        MyCourseActivity a = Robolectric.buildActivity(MyCourseActivity.class, shadowOf(mine).getNextStartedActivity()).setup().get();
        View root = a.getWindow().getDecorView();
        // The validity text marks the list reply as arrived; before it, position 0 has no view.
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(root, "2026-11-01 - 2027-11-01") != null);

        ((View) a.recycler.getLayoutManager().findViewByPosition(0)).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        // The row opens the study page with the listed course's id as the course_id extra.
        assertEquals(LearnDetailsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("101", open.getStringExtra("course_id"));
    }

    @Test
    public void theCoursesKnowledgeKeyOpensItsKnowledgeTab() {
        Activity mine = Robolectric.buildActivity(Activity.class).setup().get();
        mine.startActivity(new Intent(mine, MyCourseActivity.class));
        MyCourseActivity a = Robolectric.buildActivity(MyCourseActivity.class, shadowOf(mine).getNextStartedActivity()).setup().get();
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(a.getWindow().getDecorView(), "2026-11-01 - 2027-11-01") != null);

        // tv_look_point is the row's knowledge key. It must be visible for this course, and its
        // tap opens the study page at the point list.
        View key = a.recycler.getLayoutManager().findViewByPosition(0).findViewById(R.id.tv_look_point);
        assertEquals(View.VISIBLE, key.getVisibility());
        key.performClick();
        LearnDetailsActivity study = Robolectric.buildActivity(LearnDetailsActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(study.getWindow().getDecorView(), "生命体征的正常值") != null);
    }

    @Test
    public void theCoursesRowCountsThePointsMarkedVideosWatchedAndQuestionsAnswered() {
        // As the point's details page, the player (which reports with the user's id once agreed) and a hand-in write them.
        UserAgreementManager.setAgreed(true);
        // Marks one knowledge point, which gives 1 of the course's 3 points.
        ApiClients.getInstance().queryKnowledgeStatus("1", "1501", "1501", "1701").blockingFirst();
        // One video watched, which gives 1 of 4.
        ApiClients.getIpService().modifyVideoStatus(1, "911", 120).blockingFirst();
        // 501:B is right and 502:A is wrong, yet both count as answered: 2 of the 4 exercise
        // questions done.
        LearnTestSupport.handIn401("B", "A");
        Activity mine = Robolectric.buildActivity(Activity.class).setup().get();
        mine.startActivity(new Intent(mine, MyCourseActivity.class));
        MyCourseActivity a = Robolectric.buildActivity(MyCourseActivity.class, shadowOf(mine).getNextStartedActivity()).setup().get();
        View root = a.getWindow().getDecorView();
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(root, "1/3个知识点") != null);
        // find matches by substring, so 个视频 picks the video count line, which is then compared in
        // full.
        assertEquals("1/4个视频", LearnTestSupport.find(root, "个视频").getText().toString());
        // The exercise tab's 2/4 题.
        assertEquals("已完成 2/4", LearnTestSupport.find(root, "已完成").getText().toString());
    }

    @Test
    public void aUserWhoseOnlyCourseExpiredSeesNoCourse() {
        // Replaces user 1 from setUp; tearDown's signOut removes it either way.
        LearnTestSupport.signIn("2");
        Activity mine = Robolectric.buildActivity(Activity.class).setup().get();
        mine.startActivity(new Intent(mine, MyCourseActivity.class));
        MyCourseActivity a = Robolectric.buildActivity(MyCourseActivity.class, shadowOf(mine).getNextStartedActivity()).setup().get();
        // The empty panel holds its word from the start, hidden: wait for it to show.
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(a.getWindow().getDecorView(), "暂无课程") != null
                && LearnTestSupport.find(a.getWindow().getDecorView(), "暂无课程").isShown());
    }
}
