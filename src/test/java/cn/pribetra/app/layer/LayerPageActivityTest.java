/*
 * Walks from tabs, lists and detail screens into LayerPageActivity pages and on to the screens
 * their rows open, checking titles, listed rows and the extras each started intent carries. Before
 * each test a backend is started, user 1 signs in and subject 11 is stored as the chosen course.
 * Robolectric only records started activities, so the helpers wait for the recorded intent, check
 * its class and build the screen from it. rowOf waits for a text to appear and climbs to the
 * clickable row around it, so each tap lands where a user would tap.
 */
package cn.pribetra.app.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import cn.pribetra.app.container.route.PageRouteDispatch;
import cn.pribetra.app.system.activity.base.ActivityCenterActivity;
import cn.pribetra.app.system.activity.learn.LearnTestSupport;
import cn.pribetra.app.system.activity.learn.StreakSigninActivity;
import cn.pribetra.app.system.activity.perm.CoinWalletActivity;
import cn.pribetra.app.system.activity.perm.TaskCenterActivity;
import cn.pribetra.app.system.fragment.DiscoverFragment;
import cn.pribetra.app.system.fragment.min.MinFragment;
import cn.pribetra.app.uilts.ItemUnlockGate;
import cn.pribetra.app.MainActivity;
import cn.pribetra.app.R;
import cn.pribetra.app.container.AxisListActivity;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.system.activity.home.VideoPageActivity;
import cn.pribetra.app.system.activity.learn.OfflineVideoPlayActivity;
import cn.pribetra.app.system.activity.learn.PointDetailsActivity;
import cn.pribetra.app.system.activity.learn.PracticeActivity;
import cn.pribetra.app.system.activity.learn.QuestionBankDetailActivity;
import cn.pribetra.app.system.activity.min.MineTestSupport;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.UserAgreementManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

/** Content layers drawn by their renderers, opened the way the app opens them, against the stand-in's store. */
@RunWith(RobolectricTestRunner.class)
public class LayerPageActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started in the setup method and stopped in the teardown method of every test.
     */
    private BackendServer server;

    @Before
    public void signedInWithASubject() {
        MineTestSupport.clearStore();
        RenderConfigProvider.resetCache();
        UserAgreementManager.setAgreed(true);
        server = MineTestSupport.startServer();
        MineTestSupport.signIn("1");
        // Chosen subject 11, the same code the video layer test passes explicitly.
        AppPreferences.getInstance().putString("user_choose_course_code", "11");
    }

    @After
    public void stopBackend() {
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    /** The clickable row that shows this text, once the page shows it. */
    private static View rowOf(View root, String text) {
        // Waits first, because pages fill from the backend after they are built.
        MineTestSupport.waitUntil(() -> MineTestSupport.shows(root, text));
        View v = find(root, text);
        while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        return v;
    }

    private static View find(View v, String text) {
        // Searches depth-first with children in order, so the first exact match wins;
        // contentEquals compares characters whatever kind of CharSequence the view holds.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The screen the last tap started (some taps start it after an answer), checked to be of this class. */
    private Intent next(Class<?> screen) {
        // Peeking leaves the intent in the queue, so the get that follows can take it and check
        // it.
        MineTestSupport.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }

    private LayerPageActivity nextLayerPage() {
        // Builds the page with its own started intent, so it reads the code and extras the tap put
        // there.
        return Robolectric.buildActivity(LayerPageActivity.class, next(LayerPageActivity.class)).setup().get();
    }

    /** The rhyme tab's 急救护理图解 cell, then its chapter 心肺复苏: the chapter's items page. */
    private LayerPageActivity cardiacItemsFromTheRhymeTab() {
        // A user holding no knowledge course: the free-bank chain finds none to take the cell to.
        MineTestSupport.signIn("3");
        // The main_tab extra asks MainActivity to open on the rhyme tab.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("main_tab", "rhyme")).setup().get();
        MineTestSupport.click(rowOf(main.getWindow().getDecorView(), "急救护理图解"));
        LayerPageActivity chapters = nextLayerPage();
        // Searching only inside generic_body keeps a matching title from being taken for the row.
        MineTestSupport.click(rowOf(chapters.findViewById(R.id.generic_body), "心肺复苏"));
        return nextLayerPage();
    }

    @Test
    public void theRhymeTabsKnowledgeCellListsTheCategorysChaptersAndItemsAndAnItemOpens() {
        LayerPageActivity items = cardiacItemsFromTheRhymeTab();
        assertEquals("心肺复苏", ((TextView) items.findViewById(R.id.generic_title)).getText().toString());
        View body = items.findViewById(R.id.generic_body);
        View item = rowOf(body, "胸外按压的部位与深度");
        // Only the chapter's own items: the other category's points are not listed.
        assertFalse(MineTestSupport.shows(body, "生命体征的正常值"));
        MineTestSupport.click(item);
        // The item opens its point's detail screen with chapter id 1503.
        assertEquals("1503", next(PointDetailsActivity.class).getStringExtra("course_chapter_id"));
    }

    @Test
    public void aRhymeTabPictureItemsDownloadSavesThePicturesOfItsPointsPages() {
        LayerPageActivity items = cardiacItemsFromTheRhymeTab();
        View body = items.findViewById(R.id.generic_body);
        rowOf(body, "胸外按压的部位与深度");
        // The download control is found by its label rather than an id, and the same view is then
        // watched for its label to change.
        TextView download = (TextView) find(body, "下载");
        MineTestSupport.click(download);
        // Completion shows as the label turning into 已下载.
        MineTestSupport.waitUntil(() -> "已下载".contentEquals(download.getText()));
        // 我的下载 holds the point's one page: the picture its detail page holds.
        cn.pribetra.app.view.download.dlzone.DownloadItem saved =
                cn.pribetra.app.view.download.dlzone.DlZoneStore.findItemById(items, "doc:pic_1503|");
        assertEquals(1, saved.pages);
    }

    @Test
    public void aKnowledgeCategoryRowOfAnAxisListOpensTheCategorysChapters() {
        // A true result means the list screen was started, so its intent is next in the queue.
        assertTrue(AxisListActivity.openIfConfigured(app, "question_bank_home", "chapter", "章节练习", ""));
        AxisListActivity list = Robolectric.buildActivity(AxisListActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // First the 知识点 row, then, once it shows, the category row; each rowOf waits for the list
        // to redraw.
        MineTestSupport.click(rowOf(list.findViewById(R.id.generic_body), "知识点"));
        MineTestSupport.click(rowOf(list.findViewById(R.id.generic_body), "急救护理图解"));

        LayerPageActivity layer = nextLayerPage();
        // The category page lists the chapter as a clickable row, as the rhyme tab path does.
        assertTrue(rowOf(layer.findViewById(R.id.generic_body), "心肺复苏").isClickable());
    }

    @Test
    public void aVideoChapterLayerListsTheStoredChaptersAndPlaysAChaptersVideo() {
        // Opens the page directly rather than through a button, with the #video suffix on the code
        // and subject 11 passed as arguments.
        LayerPageActivity.start(app, "layer_page.content.L5#video", "11", "902", null);
        LayerPageActivity layer = nextLayerPage();
        View body = layer.findViewById(R.id.generic_body);
        View second = rowOf(body, "2.2 止血包扎");
        // Both stored chapters are listed, not only the one about to be tapped.
        assertTrue(MineTestSupport.shows(body, "2.1 心肺复苏"));

        MineTestSupport.click(second);
        Intent play = next(OfflineVideoPlayActivity.class);
        // The video URL points at the running backend's files path for video 922.
        assertEquals(server.baseUrl() + "files/video922", play.getStringExtra("video_url"));
        assertEquals("922", play.getStringExtra("user_video_id"));
    }

    @Test
    public void theVideoPageListsTheSubjectsVideoTypesACellPlaysOneAndTheContinueCardPlaysTheFirst() {
        VideoPageActivity page = Robolectric.buildActivity(VideoPageActivity.class).setup().get();
        View tab = page.findViewById(R.id.card_video_types);
        // Only the by-chapter category (listType 2) is a type cell, its name cut to six characters.
        MineTestSupport.click(rowOf(tab, "第二章 急救"));
        assertFalse(MineTestSupport.shows(tab, "第一章"));

        LayerPageActivity chapters = nextLayerPage();
        MineTestSupport.click(rowOf(chapters.findViewById(R.id.generic_body), "2.2 止血包扎"));
        // A chapter tapped on the type's page plays video 922, as in the direct-open test.
        assertEquals("922", next(OfflineVideoPlayActivity.class).getStringExtra("user_video_id"));

        MineTestSupport.click(page.findViewById(R.id.card_video_continue));
        // The continue card skips the chapter page and plays 911, the first video.
        assertEquals("911", next(OfflineVideoPlayActivity.class).getStringExtra("user_video_id"));
    }

    private static int count(View v, String text) {
        // A TextView is never a ViewGroup, so it returns here with 1 or 0 without recursing.
        if (v instanceof TextView) return text.contentEquals(((TextView) v).getText()) ? 1 : 0;
        int n = 0;
        if (v instanceof ViewGroup) {
            // Unlike find, the count does not stop at the first match, so a row drawn twice shows
            // up as 2.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += count(((ViewGroup) v).getChildAt(i), text);
        }
        return n;
    }

    @Test
    public void aQuestionBankChapterListsEachPaperOnceWithoutItsLoadingNoteAndAPaperOpensPractice() {
        Activity tab = Robolectric.buildActivity(Activity.class).setup().get();
        // Any built activity works as the caller; start only queues the bank detail's intent.
        QuestionBankDetailActivity.start(tab, "11", "题库详情");
        QuestionBankDetailActivity bank = Robolectric.buildActivity(QuestionBankDetailActivity.class,
                next(QuestionBankDetailActivity.class)).setup().get();
        // The section row is looked for anywhere in the window and opens that section's chapter
        // page.
        MineTestSupport.click(rowOf(bank.getWindow().getDecorView(), "第一节 生命体征与急救"));

        LayerPageActivity chapter = nextLayerPage();
        View body = chapter.findViewById(R.id.generic_body);
        rowOf(body, "基础护理 练习一");
        // The rows are drawn again once the papers' unlock states answer.
        MineTestSupport.waitUntil(() -> ItemUnlockGate.isUnlocked("exam", "401") != null);
        // Runs the redraw posted after the unlock answer, so the count below sees the rows as they
        // are finally drawn.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one row per paper, even after that second drawing.
        assertEquals(1, count(body, "基础护理 练习一"));
        assertFalse(MineTestSupport.shows(body, chapter.getString(R.string.copy_layer_loading)));
        MineTestSupport.click(rowOf(body, "基础护理 练习一"));
        // Papers from another chapter, such as 内科护理, do not appear on this page.
        assertFalse(MineTestSupport.shows(body, "内科护理"));
        // The practice screen gets exam id 401, the same paper whose unlock state was awaited.
        assertEquals("401", next(PracticeActivity.class).getStringExtra("examId"));
    }

    @Test
    public void theBankDetailsSubtitleDoesNotOpenTheBankDetailAgainWithoutItsCourse() {
        Activity tab = Robolectric.buildActivity(Activity.class).setup().get();
        QuestionBankDetailActivity.start(tab, "11", "题库详情");
        QuestionBankDetailActivity bank = Robolectric.buildActivity(QuestionBankDetailActivity.class,
                next(QuestionBankDetailActivity.class)).setup().get();
        MineTestSupport.click(bank.findViewById(R.id.tv_p0_hero_sub));
        // content.L5's page closes back to the bank detail, the screen content.L5 routes to.
        assertTrue(nextLayerPage().isFinishing());
        // Nothing further is started, so the bank detail is not opened a second time.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theMineTabsTaskCentreAndCoinFlowRowsOpenPagesWhoseRowsOpenTheirScreens() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MinFragment mine = new MinFragment();
        // commitNow creates the fragment's view before the clicks below.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mine).commitNow();

        MineTestSupport.click(mine.getView().findViewById(R.id.li_task_center));
        LayerPageActivity tasks = nextLayerPage();
        assertEquals("任务分类", ((TextView) tasks.findViewById(R.id.generic_title)).getText().toString());
        View rows = tasks.findViewById(R.id.generic_body);
        MineTestSupport.click(rowOf(rows, "任务中心"));
        // Each call to next consumes one intent, so the three taps on the same page are checked in
        // order.
        next(TaskCenterActivity.class);
        MineTestSupport.click(rowOf(rows, "每日签到"));
        next(StreakSigninActivity.class);
        MineTestSupport.click(rowOf(rows, "活动中心"));
        next(ActivityCenterActivity.class);

        MineTestSupport.click(mine.getView().findViewById(R.id.li_coin_flow));
        LayerPageActivity coins = nextLayerPage();
        MineTestSupport.click(rowOf(coins.findViewById(R.id.generic_body), "学币钱包"));
        CoinWalletActivity wallet = Robolectric.buildActivity(CoinWalletActivity.class, next(CoinWalletActivity.class)).setup().get();
        View balance = wallet.findViewById(R.id.tv_wallet_balance);
        // Ends once the wallet has drawn its balance view, which shows the screen loaded.
        MineTestSupport.waitUntil(balance::isShown);
    }

    @Test
    public void aLayerCodeRoutedToAnActivityOpensThatActivityFromItsPage() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // A true result; task.T3 goes through a layer page first.
        assertTrue(PageRouteDispatch.openKey(from, "task.T3"));
        // That page finishes itself at once, and the activity the code routes to is started
        // afterwards.
        assertTrue(nextLayerPage().isFinishing());
        StreakSigninActivity signin = Robolectric.buildActivity(StreakSigninActivity.class,
                next(StreakSigninActivity.class)).setup().get();
        // The sign-in screen has loaded once 已连续签到 appears.
        MineTestSupport.waitUntil(() -> LearnTestSupport.find(signin.getWindow().getDecorView(), "已连续签到") != null);
    }

    @Test
    public void theDiscoverEmotionCardNamesAndOpensTheActivityCentre() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DiscoverFragment discover = new DiscoverFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, discover).commitNow();
        View card = discover.getView().findViewById(R.id.li_discover_emotion);
        // Waits for the card to show before checking its label.
        MineTestSupport.waitUntil(card::isShown);
        assertTrue(MineTestSupport.shows(card, "活动中心"));

        MineTestSupport.click(card);
        // The card opens a layer page that closes itself and starts the activity centre, just as
        // task.T3 does above.
        assertTrue(nextLayerPage().isFinishing());
        ActivityCenterActivity centre = Robolectric.buildActivity(ActivityCenterActivity.class,
                next(ActivityCenterActivity.class)).setup().get();
        assertTrue(MineTestSupport.shows(centre.getWindow().getDecorView(), "活动中心"));
    }
}
