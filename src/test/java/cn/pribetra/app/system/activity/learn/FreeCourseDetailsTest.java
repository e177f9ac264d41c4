/*
 * Checks the free category pages under Robolectric against the BackendServer, with user 1 signed
 * in from setUp. Each test starts a page through its static start from a blank activity and builds
 * it from the recorded intent. FreeCourseDetails is built through open(), while
 * FreeCourseManyDetails is built inline. The tests then wait for text to appear in the decor view,
 * since the pages fill in only after the backend answers.
 */
package cn.pribetra.app.system.activity.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.login.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/**
 * A free category's papers (under its chapters for a chaptered one), opened from the question bank with the category
 * id, as the user has done them.
 */
@RunWith(RobolectricTestRunner.class)
public class FreeCourseDetailsTest {
    private BackendServer server;
    private Activity bank;

    @Before
    public void setUp() {
        server = LearnTestSupport.startServer();
        LearnTestSupport.signIn("1");
        bank = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        LearnTestSupport.signOut();
        LearnTestSupport.stopServer(server);
    }

    @Test
    public void aFreeChaptersPaperShowsTheUsersHandIn() {
        FreeCourseDetails.start(bank, "11", "301", 1, "基础护理");
        View first = open().getWindow().getDecorView();
        // Before any hand-in, the paper shows its two questions as not done.
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(first, "共 2 题 · 未做过") != null);

        // Two answers go in for paper 401's two questions, one of them right, so the rate reads
        // 50%.
        LearnTestSupport.handIn401("B", "A");
        // A fresh page reloads from the backend and sees the hand-in.
        FreeCourseDetails.start(bank, "11", "301", 1, "基础护理");
        View again = open().getWindow().getDecorView();
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(again, "已做过 · 正确率 50%") != null);
        assertNull(LearnTestSupport.find(again, "未做过"));
    }

    @Test
    public void aChapteredCategoryListsItsChaptersAndPapers() {
        // The free chain opens a category of list type 2 (历年真题) this way.
        FreeCourseManyDetails.start(bank, "11", "303", 2, "历年真题");
        FreeCourseManyDetails many = Robolectric.buildActivity(FreeCourseManyDetails.class,
                shadowOf(bank).getNextStartedActivity()).setup().get();
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(many.getWindow().getDecorView(), "2025 年真题") != null);
        // The whole list came in one answer: no load-more row follows it, so none asks again and closes an opened chapter.
        com.chad.library.adapter.base.BaseQuickAdapter<?, ?> rows = (com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) many.recycler.getAdapter();
        // An item count equal to the data size means no extra footer row follows the data.
        assertEquals(rows.getData().size(), rows.getItemCount());
    }

    @Test
    public void signedOutTheChapteredListAsksForLoginAndOpensIt() {
        // Undoes setUp's sign-in for this test only.
        LearnTestSupport.signOut();
        FreeCourseManyDetails.start(bank, "11", "303", 2, "历年真题");
        FreeCourseManyDetails many = Robolectric.buildActivity(FreeCourseManyDetails.class,
                shadowOf(bank).getNextStartedActivity()).setup().get();
        View prompt = many.findViewById(R.id.rl_free_netfail);
        LearnTestSupport.waitUntil(() -> prompt.isShown() && LearnTestSupport.find(prompt, "请先登录") != null);
        // The login prompt takes the place of the empty view.
        assertFalse(many.findViewById(R.id.rl_free_empty).isShown());
        prompt.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(many).getNextStartedActivity().getComponent().getClassName());
    }

    private FreeCourseDetails open() {
        // Takes the next intent the bank started, so each start must be followed by exactly one
        // open.
        return Robolectric.buildActivity(FreeCourseDetails.class, shadowOf(bank).getNextStartedActivity()).setup().get();
    }
}
