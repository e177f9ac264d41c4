package cn.pribetra.app.system.fragment.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.learn.LearnDetailsActivity;
import cn.pribetra.app.system.activity.learn.LearnTestSupport;
import cn.pribetra.app.system.activity.learn.PointDetailsActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.UserAgreementManager;
import cn.pribetra.app.system.activity.min.MineTestSupport;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import network.ApiClients;

import server.BackendServer;

/** A bought course's study page: its video and exercise tabs load the course's chapters and items from the backend. */
@RunWith(RobolectricTestRunner.class)
public class LearnDetailsTabsTest {
    private BackendServer server;
    private LearnDetailsActivity screen;

    @Before
    public void openCourse() {
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
        AppPreferences.getInstance().putString("user_id", "1");
    }

    /**
     * Opens course 101 as the search results do, without its module id: the page asks the course for it (201) and the
     * tabs send that; the display type picks the tabs ("1" video + exercise, "7" points).
     */
    private void open(String displayType) {
        open(displayType, "101");
    }

    private void open(String displayType, String courseId) {
        android.app.Activity caller = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        LearnDetailsActivity.launch(caller, displayType, courseId, "", 0, "护士资格 基础精讲", null, "");
        Intent started = shadowOf(caller).getNextStartedActivity();
        screen = Robolectric.buildActivity(LearnDetailsActivity.class, started).setup().get();
    }

    @After
    public void tearDown() {
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    /** The tab's view; null while the page hasn't added it (it adds its tabs once the course answers). */
    private View tab(Class<? extends Fragment> type) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        return null;
    }

    private static boolean shows(View root, String text) {
        if (root == null) return false;
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return true;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private void waitFor(Class<? extends Fragment> type, String text) {
        for (long end = System.currentTimeMillis() + 20_000; !shows(tab(type), text) && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue(type.getSimpleName() + " shows " + text, shows(tab(type), text));
    }

    /** Picks the tab's category row that shows this text, once it shows. */
    /** Taps the category named text once the first category's list (showing loaded) is in, so its answer can't land later. */
    private void pick(Class<? extends Fragment> type, String loaded, String text) {
        waitFor(type, loaded);
        waitFor(type, text);
        View row = find(tab(type), text);
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) row = (View) row.getParent();
        MineTestSupport.click(row);
    }

    private static View find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    @Test
    public void videoTabListsTheChapterAndItsVideos() {
        open("1");
        waitFor(LearnVideoFragment.class, "第一章 基础护理");
        waitFor(LearnVideoFragment.class, "1.2 心肺复苏");
        // videoTime holds seconds: 600 s is 10 minutes.
        waitFor(LearnVideoFragment.class, "未学习 · 10分钟");
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h740dp-xhdpi")
    public void videoTabShowsTheChaptersRowsAndCommentEntryOnOneScreen() {
        open("1");
        waitFor(LearnVideoFragment.class, "1.2 心肺复苏");
        View tab = tab(LearnVideoFragment.class);
        ViewGroup chapters = tab.findViewById(R.id.recycler_h);
        ViewGroup videos = tab.findViewById(R.id.recycler_learn_video);
        MineTestSupport.waitUntil(() -> chapters.getChildCount() == 2 && videos.getChildCount() == 2);
        // The rows follow the chapter chips with no blank band; they and 学员评论 show in full.
        int[] chip = new int[2];
        int[] row = new int[2];
        chapters.getChildAt(0).getLocationInWindow(chip);
        videos.getChildAt(0).getLocationInWindow(row);
        assertTrue(row[1] - chip[1] - chapters.getChildAt(0).getHeight() < 16 * screen.getResources().getDisplayMetrics().density);
        for (View v : new View[] {videos.getChildAt(0), videos.getChildAt(1), tab.findViewById(R.id.tv_comment)}) {
            android.graphics.Rect shown = new android.graphics.Rect();
            assertTrue(v.getHeight() > 0 && v.getGlobalVisibleRect(shown) && shown.height() == v.getHeight());
        }
        // The player's 开始学习 sits below its start button, not under it.
        View start = tab.findViewById(R.id.start);
        assertTrue(tab.findViewById(R.id.tv_play_status).getTop() >= start.getBottom());
    }

    @Test
    public void pointTabListsTheKnowledgePointsOfTheFirstCategory() {
        open("7");
        waitFor(LearnPointFragment.class, "生命体征的正常值");
        waitFor(LearnPointFragment.class, "心肺复苏的步骤");
    }

    @Test
    public void aPointMarkedOnItsDetailsPageIsMasteredForThatUserAndIsTheOneToContinue() {
        open("7");
        pick(LearnPointFragment.class, "生命体征的正常值", "生命体征的正常值");
        Intent toDetails = shadowOf(screen).getNextStartedActivity();
        PointDetailsActivity details = Robolectric.buildActivity(PointDetailsActivity.class, toDetails).setup().get();
        TextView mark = details.findViewById(R.id.tv_mastered);
        MineTestSupport.waitUntil(() -> "/1".equals(((TextView) details.findViewById(R.id.tv_total_page)).getText().toString()));
        // The title bar's counter, from the page number on, reads "1/1": the total's text brings its own slash.
        View page = details.findViewById(R.id.tv_point_page);
        ViewGroup bar = (ViewGroup) page.getParent();
        StringBuilder counter = new StringBuilder();
        for (int i = bar.indexOfChild(page); i < bar.getChildCount(); i++) counter.append(((TextView) bar.getChildAt(i)).getText());
        assertEquals("1/1", counter.toString());
        assertTrue(mark.isEnabled());
        assertEquals("标记为已掌握", mark.getText().toString());
        MineTestSupport.click(mark);
        MineTestSupport.waitUntil(() -> "已掌握".equals(mark.getText().toString()) && !mark.isEnabled());

        open("7");
        waitFor(LearnPointFragment.class, "已掌握 · 已看0次");
        waitFor(LearnPointFragment.class, "继续学习：生命体征的正常值");
        MineTestSupport.click(tab(LearnPointFragment.class).findViewById(R.id.tv_continue_answer));
        assertEquals("1501", shadowOf(screen).getNextStartedActivity().getStringExtra("user_knowledge_id"));
        // Another user's details page of the same point is still unmarked.
        AppPreferences.getInstance().putString("user_id", "2");
        PointDetailsActivity other = Robolectric.buildActivity(PointDetailsActivity.class, toDetails).setup().get();
        MineTestSupport.waitUntil(() -> "/1".equals(((TextView) other.findViewById(R.id.tv_total_page)).getText().toString()));
        assertEquals("标记为已掌握", ((TextView) other.findViewById(R.id.tv_mastered)).getText().toString());
    }

    /** A page marked mastered on a point's details page still reads mastered after paging to the next page and back. */
    @Test
    public void aPageMarkedMasteredStaysMarkedWhenPagedBackTo() {
        open("7");
        pick(LearnPointFragment.class, "心肺复苏的步骤", "心肺复苏的步骤");
        PointDetailsActivity details = Robolectric.buildActivity(PointDetailsActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        TextView mark = details.findViewById(R.id.tv_mastered);
        MineTestSupport.waitUntil(() -> "/2".equals(((TextView) details.findViewById(R.id.tv_total_page)).getText().toString()));
        MineTestSupport.click(mark);
        MineTestSupport.waitUntil(() -> "已掌握".equals(mark.getText().toString()));
        MineTestSupport.click(details.findViewById(R.id.tv_next_point));
        assertEquals("标记为已掌握", mark.getText().toString());
        MineTestSupport.click(details.findViewById(R.id.tv_last_point));
        assertEquals("已掌握", mark.getText().toString());
        assertFalse(mark.isEnabled());
    }

    /**
     * A point whose details page is viewed twice, each time until its watch timer's last second, reads 已看2次 on the
     * points tab. The tick is fired by hand: under Robolectric's exact clock the timer's last tick comes at 1000 ms
     * left, never under the one second the page reports at (on a device the ticks run a little late).
     */
    @Test
    public void aPointViewedOnItsDetailsPageReadsItsWatchCount() throws ReflectiveOperationException {
        open("7");
        pick(LearnPointFragment.class, "生命体征的正常值", "生命体征的正常值");
        Intent toDetails = shadowOf(screen).getNextStartedActivity();
        java.lang.reflect.Field timer = PointDetailsActivity.class.getDeclaredField("watchTimer");
        timer.setAccessible(true);
        for (int views = 1; views <= 2; views++) {
            PointDetailsActivity details = Robolectric.buildActivity(PointDetailsActivity.class, toDetails).setup().get();
            MineTestSupport.waitUntil(() -> "/1".equals(((TextView) details.findViewById(R.id.tv_total_page)).getText().toString()));
            shadowOf((android.os.CountDownTimer) timer.get(details)).invokeTick(500);
            // The report is sent and forgotten: the points tab, opened again, shows it once it has landed.
            open("7");
            waitFor(LearnPointFragment.class, "学习中 · 已看" + views + "次");
        }
    }

    @Test
    public void aPointsDetailsPageShowsItsStoredPage() {
        open("7");
        pick(LearnPointFragment.class, "生命体征的正常值", "生命体征的正常值");
        PointDetailsActivity details = Robolectric.buildActivity(PointDetailsActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        ViewGroup pager = details.findViewById(R.id.view_pager);
        MineTestSupport.waitUntil(() -> pager.getChildCount() > 0);
        assertEquals(server.baseUrl() + "files/point1701", shadowOf((android.webkit.WebView) pager.getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void pointTabCountsTheUsersOwnMasteredPoints() {
        open("7");
        waitFor(LearnPointFragment.class, "0/3");
        // The point's details page marks it mastered: the point's knowledge id, the row's id, the detail shown.
        ApiClients.getInstance().queryKnowledgeStatus("1", "1501", "1501", "1701").blockingFirst();
        open("7");
        waitFor(LearnPointFragment.class, "1/3");
        AppPreferences.getInstance().putString("user_id", "2");
        open("7");
        waitFor(LearnPointFragment.class, "0/3");
    }

    @Test
    public void chapteredPointsCountTheUsersOwnMasteredPoints() {
        open("7");
        pick(LearnPointFragment.class, "生命体征的正常值", "急救护理图解");
        waitFor(LearnPointFragment.class, "共1个知识点");
        ApiClients.getInstance().queryKnowledgeStatus("1", "1503", "1503", "1703").blockingFirst();
        open("7");
        pick(LearnPointFragment.class, "生命体征的正常值", "急救护理图解");
        // The chapter reads done; tapped, it lists its mastered point with its view count, and the point opens.
        pick(LearnPointFragment.class, "已学完 · 共1个知识点", "心肺复苏");
        pick(LearnPointFragment.class, "已掌握 · 已看0次", "胸外按压的部位与深度");
        assertEquals("1503", shadowOf(screen).getNextStartedActivity().getStringExtra("user_knowledge_id"));
    }

    @Test
    public void continueInAChapteredCategoryOpensThatPointsRow() {
        ApiClients.getInstance().queryKnowledgeStatus("1", "1503", "1503", "1703").blockingFirst();
        open("7");
        pick(LearnPointFragment.class, "生命体征的正常值", "急救护理图解");
        waitFor(LearnPointFragment.class, "继续学习：胸外按压的部位与深度");
        MineTestSupport.click(tab(LearnPointFragment.class).findViewById(R.id.tv_continue_answer));
        // The same row id as tapping the point in its chapter.
        assertEquals("1503", shadowOf(screen).getNextStartedActivity().getStringExtra("user_knowledge_id"));
    }

    @Test
    public void exerciseTabCountsTheHandedInQuestions() {
        open("1");
        waitFor(LearnExerciseFragment.class, "0/4");
        LearnTestSupport.handIn401("B", "A");
        open("1");
        waitFor(LearnExerciseFragment.class, "2/4");
    }

    @Test
    public void aChapteredExerciseCategoryListsItsPapers() {
        open("1", "102");
        waitFor(LearnExerciseFragment.class, "2025 年真题");
        // Tapping the chapter (2025 年真题) expands it: its one paper, of the same name, shows below it.
        androidx.recyclerview.widget.RecyclerView list = tab(LearnExerciseFragment.class).findViewById(R.id.recycler);
        MineTestSupport.click(list.getChildAt(0));
        MineTestSupport.waitUntil(() -> list.getChildCount() == 2);
        assertTrue(shows(list.getChildAt(1), "2025 年真题"));
    }

    @Test
    public void exerciseTabListsTheCategoriesAndThePapersOfTheFirst() {
        open("1");
        waitFor(LearnExerciseFragment.class, "内科护理");
        waitFor(LearnExerciseFragment.class, "基础护理 练习一");
    }

    @Test
    public void videoTabContinuesWithTheLastWatchedVideo() {
        UserAgreementManager.setAgreed(true);
        open("1");
        waitFor(LearnVideoFragment.class, "开始学习");
        waitFor(LearnVideoFragment.class, "1.1 生命体征的测量");
        // The player reports the place reached in a video, as LearnVideoFragment does after a minute of it.
        ApiClients.getIpService().modifyVideoStatus(0, "912", 120).blockingFirst();
        open("1");
        waitFor(LearnVideoFragment.class, "继续学习：1.2 心肺复苏");
        // The continued row's title keeps its place at the row's start, beside its 继续学习 button.
        View first = find(tab(LearnVideoFragment.class), "1.1 生命体征的测量");
        View continued = find(tab(LearnVideoFragment.class).findViewById(R.id.recycler_learn_video), "1.2 心肺复苏");
        MineTestSupport.waitUntil(() -> continued.getWidth() > 0);
        assertEquals(first.getLeft(), continued.getLeft());
        // 120 s reached: the player resumes at minute 2.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof LearnVideoFragment) assertEquals(2, ((LearnVideoFragment) f).detailPlayer.getTopVideoWatchTime());
        }
    }

    @Test
    public void switchingVideosSavesThePlaceReachedInTheOneLeft() {
        UserAgreementManager.setAgreed(true);
        open("1");
        waitFor(LearnVideoFragment.class, "1.2 心肺复苏");
        tapVideo("1.2 心肺复苏");
        // Two minutes into the tapped video, the user taps another one.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(120));
        tapVideo("1.1 生命体征的测量");
        waitFor(LearnVideoFragment.class, "已学习2分钟");
    }

    @Test
    public void aSeekPointAppliesOnceAndANewPageDoesNotSaveTheLeftPagesPlace() {
        UserAgreementManager.setAgreed(true);
        // 8 of 1.2's 12 minutes watched: tapping it resumes at 450 s.
        ApiClients.getIpService().modifyVideoStatus(0, "912", 480).blockingFirst();
        open("1");
        waitFor(LearnVideoFragment.class, "1.1 生命体征的测量");
        tapVideo("1.2 心肺复苏");
        LearnVideoFragment left = videoTab();
        assertTrue(left.detailPlayer.getCurrentPositionWhenPlaying() >= 450_000);
        tapVideo("1.1 生命体征的测量");
        assertTrue(left.detailPlayer.getCurrentPositionWhenPlaying() < 60_000);
        // A new page of the course, the left one's player two minutes into 1.1: a tap there keeps 1.2's 7 minutes
        // (saved when 1.1 was tapped) rather than saving the left page's place for the new page's 1.2.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(120));
        open("1");
        waitFor(LearnVideoFragment.class, "继续学习：1.2 心肺复苏");
        tapVideo("1.1 生命体征的测量");
        open("1");
        waitFor(LearnVideoFragment.class, "已学习7分钟");
    }

    @Test
    public void aNeverWatchedChapterVideoSavesAllThePlayedTime() {
        UserAgreementManager.setAgreed(true);
        open("1");
        pick(LearnVideoFragment.class, "1.1 生命体征的测量", "第二章 急救护理");
        // 2.1.1 was never watched: its row (its chapter opens expanded) asks the player to start at 0 watched minutes.
        View videos = tab(LearnVideoFragment.class).findViewById(R.id.recycler_learn_video);
        MineTestSupport.waitUntil(() -> shows(videos, "2.1.1 胸外按压"));
        tapVideo("2.1.1 胸外按压");
        // Two minutes of play, then the user switches chapters: the two minutes are saved.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(120));
        pick(LearnVideoFragment.class, "2.1 心肺复苏", "第一章 基础护理");
        open("1");
        pick(LearnVideoFragment.class, "1.1 生命体征的测量", "第二章 急救护理");
        waitFor(LearnVideoFragment.class, "已看2分钟");
    }

    private LearnVideoFragment videoTab() {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof LearnVideoFragment) return (LearnVideoFragment) f;
        }
        return null;
    }

    /** Taps the video row showing title and waits until the player plays it (the row's gate answers first). */
    private void tapVideo(String title) {
        View row = find(tab(LearnVideoFragment.class).findViewById(cn.pribetra.app.R.id.recycler_learn_video), title);
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) row = (View) row.getParent();
        MineTestSupport.click(row);
        View player = tab(LearnVideoFragment.class).findViewById(cn.pribetra.app.R.id.gs_video_player);
        MineTestSupport.waitUntil(() -> ((com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer) player).getCurrentState()
                == com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer.CURRENT_STATE_PLAYING && shows(player, title));
    }

    @Test
    public void videoChaptersShowTheUsersOwnProgress() {
        UserAgreementManager.setAgreed(true);
        open("1");
        pick(LearnVideoFragment.class, "1.1 生命体征的测量", "第二章 急救护理");
        waitFor(LearnVideoFragment.class, "共8分钟");
        assertFalse(shows(tab(LearnVideoFragment.class), "已看完"));
        // The player reports the end of the chapter's one video.
        ApiClients.getIpService().modifyVideoStatus(0, "921", 480).blockingFirst();
        open("1");
        pick(LearnVideoFragment.class, "1.1 生命体征的测量", "第二章 急救护理");
        waitFor(LearnVideoFragment.class, "已看完 · 共8分钟");
    }
}
