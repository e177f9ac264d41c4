/*
 * Drives the course details screen against a local backend server that is started fresh for every
 * test, with the store cleared and the user agreement accepted beforehand. Each test signs in a
 * user, opens a course through the screen's own start launcher, and waits for both course loads to
 * land before acting. One helper waits on the screen's private spec list by reflection. Another
 * scans the fragment manager for the content tab whose list shows given text. The tests then read
 * views by id, click through to the order and payment screens, and switch pager tabs by index.
 */
package cn.pribetra.app.system.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.min.MineTestSupport;
import cn.pribetra.app.system.fragment.one.VideoInfoFragment;
import cn.pribetra.app.uilts.UserAgreementManager;
import cn.pribetra.app.view.dialog.ShoppingDialog;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.BackendServer;

/**
 * A course's page, from the backend, for the signed-in user: on shelf with its tabs, "to learn" for a user who holds
 * it; a user who doesn't orders it at the page's price and reaches the unpaid result page; a free course offers its
 * specs to choose from, and its info tab counts its own comments; its video, exercise and knowledge tabs list the
 * course's stored content by category, flat or by chapter.
 */
@RunWith(RobolectricTestRunner.class)
public class CourseDetailsActivityTest {
    /**
     * The server is started in setUp and stopped in tearDown, so tests never share server state.
     */
    private BackendServer server;

    @Before
    public void setUp() {
        // The store is cleared both before and after each test, so nothing stored carries across
        // tests.
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
        // The agreement is set before any screen is built, so every screen opened here starts with
        // it already accepted.
        UserAgreementManager.setAgreed(true);
    }

    @After
    public void tearDown() {
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    private static CourseDetailsActivity open(String userId, String courseId) {
        // Signing in comes first because the page loads the course for whoever is signed in; the
        // started intent carries only the course id.
        MineTestSupport.signIn(userId);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        CourseDetailsActivity.start(caller, courseId);
        Intent started = shadowOf(caller).getNextStartedActivity();
        // The page loads the course in onCreate and again in onResume, and each answer rebuilds the tabs (the pager
        // back on its first tab): the test acts once both have landed.
        ActivityController<CourseDetailsActivity> page = Robolectric.buildActivity(CourseDetailsActivity.class, started).create();
        TextView name = page.get().findViewById(R.id.tv_course_des);
        MineTestSupport.waitUntil(() -> name.getText().length() > 0);
        // Clearing the name gives the second wait something to detect: it passes only after the
        // onResume load writes the name again.
        name.setText("");
        // Running the rest of the lifecycle by hand is what triggers the second load, in onResume.
        page.start().postCreate(null).resume().visible().topActivityResumed(true);
        MineTestSupport.waitUntil(() -> name.getText().length() > 0);
        return page.get();
    }

    private static void waitForSpecs(CourseDetailsActivity activity) throws Exception {
        // specs is private, so it is read by reflection; the wait then holds until the list is
        // non-empty, so buy clicks only happen once specs are loaded.
        java.lang.reflect.Field specs = CourseDetailsActivity.class.getDeclaredField("specs");
        specs.setAccessible(true);
        MineTestSupport.waitUntil(() -> {
            try {
                return !((List<?>) specs.get(activity)).isEmpty();
            } catch (IllegalAccessException e) {
                // The reflective failure is rewrapped as an unchecked assertion error so it can
                // leave the lambda without a checked exception.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void aHeldCourseShowsOnShelfWithItsTabsAndOffersToLearn() {
        CourseDetailsActivity activity = open("1", "101");
        assertEquals("护士资格 基础精讲", ((TextView) activity.findViewById(R.id.tv_course_des)).getText().toString());
        // The old price for course 101 is 19900, while the current page price checked in the
        // purchase test is 9900.
        assertEquals("19900学币", ((TextView) activity.findViewById(R.id.tv_old_price)).getText().toString());
        assertEquals("已学习：120", ((TextView) activity.findViewById(R.id.tv_learns_num)).getText().toString());
        // A hidden empty view together with a visible buy bar confirm the page shows a loaded
        // course.
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_buy).getVisibility());
        View tabs = activity.findViewById(R.id.slid_tab);
        for (String tab : new String[] {"课程介绍", "视频", "习题", "知识点"}) assertTrue(tab, MineTestSupport.shows(tabs, tab));
        assertEquals("去学习", ((TextView) activity.findViewById(R.id.tv_courser_do)).getText().toString());
        // The bar's back control shows its icon (it was an empty 24dp square).
        assertTrue(((android.widget.ImageView) activity.findViewById(R.id.img_back)).getDrawable() != null);
        // The course's first tab is its info tab, which shows the course's detail.
        MineTestSupport.waitUntil(() -> MineTestSupport.shows(activity.getWindow().getDecorView(), "覆盖基础护理、内外科护理的核心考点。"));
    }

    @Test
    public void aUserWithoutTheCourseOrdersItAtThePagePriceAndReachesTheUnpaidPage() throws Exception {
        // User 2 does not hold course 101, so the same action button offers an immediate purchase
        // instead of "to learn".
        CourseDetailsActivity activity = open("2", "101");
        TextView buy = activity.findViewById(R.id.tv_courser_do);
        assertEquals("立即购买", buy.getText().toString());
        waitForSpecs(activity);
        MineTestSupport.click(buy);
        Intent toOrder = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderCourseActivity.class.getName(), toOrder.getComponent().getClassName());

        OrderCourseActivity order = Robolectric.buildActivity(OrderCourseActivity.class, toOrder).setup().get();
        String pagePrice = ((TextView) activity.findViewById(R.id.tv_courser_price)).getText().toString();
        assertEquals("9900学币", pagePrice);
        // The order screen shows the bare amount, 9900, while the page shows the same number
        // followed by its coin unit.
        assertEquals("9900", ((TextView) order.findViewById(R.id.tv_amount_payable)).getText().toString());

        MineTestSupport.click(order.findViewById(R.id.tv_confirm_order));
        // Confirming goes through the server, so the test first peeks, which leaves the intent
        // queued, and takes it only once one exists.
        MineTestSupport.waitUntil(() -> shadowOf(order).peekNextStartedActivity() != null);
        assertEquals(PayFailActivity.class.getName(), shadowOf(order).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFreeCourseWithoutCommentsOffersItsSpecsAndNoRatingCount() {
        CourseDetailsActivity activity = open("1", "102");
        View page = activity.getWindow().getDecorView();
        // The comment count lives in a tab layout that appears only after the page loads, so the
        // wait checks the view exists before reading its visibility.
        MineTestSupport.waitUntil(() -> page.findViewById(R.id.tv_comment_num) != null
                && page.findViewById(R.id.tv_comment_num).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, page.findViewById(R.id.tv_hint_error).getVisibility());

        // For this free course, the action opens the spec sheet as a dialog instead of starting an
        // order.
        MineTestSupport.click(activity.findViewById(R.id.tv_courser_do));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShoppingDialog);
        // Outside taps don't close the sheet: its close control shows and closes it (it was an empty 0x0 view).
        ShoppingDialog sheet = (ShoppingDialog) ShadowDialog.getLatestDialog();
        View close = sheet.findViewById(R.id.img_close);
        assertTrue(((android.widget.ImageView) close).getDrawable() != null);
        assertTrue(MineTestSupport.reachable(close));
        MineTestSupport.click(close);
        assertFalse(sheet.isShowing());
    }

    @Test
    public void theContentTabsListTheCourseStoredVideosPapersAndKnowledgeByCategory() {
        CourseDetailsActivity activity = open("1", "101");
        ViewPager pager = activity.findViewById(R.id.view_pager);
        View page = activity.getWindow().getDecorView();
        // Index 1 is the video tab, since the tabs run in the order the first test checks: info,
        // video, exercises, knowledge.
        pager.setCurrentItem(1);
        MineTestSupport.waitUntil(() -> MineTestSupport.shows(page, "1.1 生命体征的测量"));
        assertTrue(MineTestSupport.shows(page, "10分钟"));
        // The video tab's second category is listed by chapter: its chapter opens to the chapter's videos.
        VideoInfoFragment videos = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // The pager keeps several VideoInfoFragment instances alive, so the video tab is
            // picked by its tab id "2" rather than by type alone.
            if (f instanceof VideoInfoFragment && "2".equals(((VideoInfoFragment) f).tabId)) videos = (VideoInfoFragment) f;
        }
        RecyclerView bar = videos.getView().findViewById(R.id.recycler_title);
        assertTrue(MineTestSupport.shows(bar, "第二章 急救护理"));
        // The title bar's second row, at index 1, is the category listed by chapter.
        MineTestSupport.click(bar.getChildAt(1));
        RecyclerView list = videos.getView().findViewById(R.id.recycler);
        MineTestSupport.waitUntil(() -> MineTestSupport.shows(list, "2.1 心肺复苏"));
        // Tapping the chapter row expands its videos into the same list beneath it.
        MineTestSupport.click(list.getChildAt(0));
        MineTestSupport.waitUntil(() -> MineTestSupport.shows(list, "2.1.1 胸外按压"));
        // A second tap closes the chapter.
        MineTestSupport.click(list.getChildAt(0));
        MineTestSupport.waitUntil(() -> !MineTestSupport.shows(list, "2.1.1 胸外按压"));

        // Index 2 is the exercise tab and index 3 the knowledge tab; their counts read "2道题" and
        // "1个知识点" for the stored content.
        pager.setCurrentItem(2);
        MineTestSupport.waitUntil(() -> MineTestSupport.shows(page, "基础护理 练习一"));
        assertTrue(MineTestSupport.shows(page, "2道题"));
        pager.setCurrentItem(3);
        MineTestSupport.waitUntil(() -> MineTestSupport.shows(page, "生命体征的正常值"));
        assertTrue(MineTestSupport.shows(page, "1个知识点"));
    }

    @Test
    public void aHeldCoursesChapterLessonOpensTheLearnPageWithTheCoursesDisplayType() {
        CourseDetailsActivity activity = open("1", "101");
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        VideoInfoFragment videos = tabShowing(activity, "1.1 生命体征的测量");
        MineTestSupport.click(((RecyclerView) videos.getView().findViewById(R.id.recycler_title)).getChildAt(1));
        RecyclerView list = videos.getView().findViewById(R.id.recycler);
        MineTestSupport.waitUntil(() -> MineTestSupport.shows(list, "2.1 心肺复苏"));
        MineTestSupport.click(list.getChildAt(0));
        MineTestSupport.waitUntil(() -> MineTestSupport.shows(list, "2.1.1 胸外按压"));
        // Clearing the intents started so far ensures the next one read comes from the lesson tap.
        shadowOf(activity).clearNextStartedActivities();
        // Index 0 is the expanded chapter, so index 1 is its first lesson.
        MineTestSupport.click(list.getChildAt(1));
        Intent learn = shadowOf(activity).getNextStartedActivity();
        assertEquals(cn.pribetra.app.system.activity.learn.LearnDetailsActivity.class.getName(), learn.getComponent().getClassName());
        // Course 101 is stored with display type 2, which picks the learn page's tabs.
        assertEquals("2", learn.getStringExtra("choose_display_type"));
    }

    /** The content tab whose list shows this text, once one does. */
    private static VideoInfoFragment tabShowing(CourseDetailsActivity activity, String text) {
        // The one-slot array lets the lambda record the match, because a lambda cannot assign to a
        // local variable.
        VideoInfoFragment[] found = {null};
        MineTestSupport.waitUntil(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof VideoInfoFragment && f.getView() != null && MineTestSupport.shows(f.getView(), text)) found[0] = (VideoInfoFragment) f;
            }
            // Beyond finding the text, the wait also holds until that fragment's firstLoad flag is
            // cleared, so callers act on settled rows.
            return found[0] != null && !found[0].firstLoad;
        });
        return found[0];
    }

    @Test
    public void pullingOnTheVideoTabKeepsTheKnowledgeTabsRows() {
        CourseDetailsActivity activity = open("1", "101");
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Visiting the knowledge tab first makes sure both fragments exist before the refresh.
        pager.setCurrentItem(3);
        VideoInfoFragment knowledge = tabShowing(activity, "生命体征的正常值");
        pager.setCurrentItem(1);
        VideoInfoFragment videos = tabShowing(activity, "1.1 生命体征的测量");
        activity.onRefresh();
        // After the page-level refresh, the test waits until neither tab reports firstLoad, then
        // checks that each still shows its own rows.
        MineTestSupport.waitUntil(() -> !videos.firstLoad && !knowledge.firstLoad);
        assertTrue(MineTestSupport.shows(knowledge.getView(), "生命体征的正常值"));
        assertTrue(MineTestSupport.shows(videos.getView(), "1.1 生命体征的测量"));
    }

    @Test
    public void aPaidCourseIsOrderedAtItsStoredSpecPrice() throws Exception {
        CourseDetailsActivity activity = open("1", "103");
        waitForSpecs(activity);
        MineTestSupport.click(activity.findViewById(R.id.tv_courser_do));
        Intent toOrder = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderCourseActivity.class.getName(), toOrder.getComponent().getClassName());
        OrderCourseActivity order = Robolectric.buildActivity(OrderCourseActivity.class, toOrder).setup().get();
        // The order carries the spec's stored price, 19900, taken from the specs the page loaded.
        assertEquals("19900", ((TextView) order.findViewById(R.id.tv_amount_payable)).getText().toString());
    }
}
