/*
 * Drives DownVideoActivity for course 101 through Robolectric against a backend server that setUp
 * starts, with user 1 signed in. Each test opens the page through open(), which replays the intent
 * DownVideoActivity.start builds. Most tests then go through pickFirst, which waits for the two
 * listed videos, lays the list out and clicks row 0. A queued download shows up as a service start
 * recorded on the shadow Application, so tests read the starts in order with
 * peekNextStartedService and getNextStartedService. tearDown empties the VideoLoadDownBean table,
 * because a bean left there makes the next test's pick count as already listed.
 */
package cn.pribetra.app.system.activity.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.ComponentName;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.learn.DownSingleVideoAdapter;
import cn.pribetra.app.adapter.learn.DownVideoManyAdapter;
import cn.pribetra.app.system.activity.min.MineTestSupport;
import cn.pribetra.app.system.fragment.learn.VideoDownloadOverFragment;
import cn.pribetra.app.view.video.GFVideoPlayer;
import cn.pribetra.app.view.dialog.Perm930UnlockDialog;
import cn.pribetra.app.view.mindownload.DownloadListUtils;
import cn.pribetra.app.view.mindownload.LoadDownService;
import cn.pribetra.app.view.mindownload.VideoLoadDownBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

import java.util.Collections;

/**
 * The video download page, opened as the course's video tab opens it: course 101's videos are listed from the
 * stand-in; a picked video is counted with its size and, once the scene gate answers, handed to the download
 * service. A video already in the download list is not queued again; the downloading key resumes the stored downloads
 * and opens the offline list. A chaptered title lists its chapters, and "all" picks every video of them.
 */
@RunWith(RobolectricTestRunner.class)
public class DownVideoActivityTest {
    /**
     * Replaced in every setUp and stopped in tearDown.
     */
    private BackendServer server;
    /**
     * The Robolectric application whose shadow records every startService call made by the pages
     * under test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The shared store is cleared before the server starts and again after it stops, so each
        // test begins and ends with it empty.
        MineTestSupport.clearStore();
        server = LearnTestSupport.startServer();
        LearnTestSupport.signIn("1");
    }

    @After
    public void tearDown() {
        // Downloads are saved as LitePal rows; a row with videoId v911 left behind would make the
        // next test's pick be refused as already in the list.
        LitePal.deleteAll(VideoLoadDownBean.class);
        LearnTestSupport.signOut();
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    @Test
    public void thePickedVideoIsHandedToTheDownloadService() {
        DownVideoActivity a = open();
        View first = pickFirst(a);
        // The first row is video v911, as the service extras below confirm; the summary counts
        // this one pick with its size.
        assertEquals("1.1 生命体征的测量", ((TextView) first.findViewById(R.id.tv_video_name)).getText().toString());
        assertEquals("已选 1 个视频，共 30M", ((TextView) a.findViewById(R.id.tv_selected_summary)).getText().toString());

        // The count and the disabled key are checked right after the click, but the service start
        // is only waited for afterwards, so it arrives later.
        MineTestSupport.click(a.findViewById(R.id.tv_down_state));
        assertEquals("1", ((TextView) a.findViewById(R.id.tv_downloading_num)).getText().toString());
        assertFalse(a.findViewById(R.id.tv_down_state).isEnabled());
        // peekNextStartedService leaves the intent queued, so getNextStartedService can still take
        // it off on the next line.
        LearnTestSupport.waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(LoadDownService.class.getName(), download.getComponent().getClassName());
        // The single download carries video_type 1; the resuming start in the already-listed test
        // carries 8 instead.
        assertEquals(1, download.getIntExtra("video_type", 0));
        assertEquals("v911", ((VideoLoadDownBean) download.getSerializableExtra("video_download_bean")).getVideoId());
        assertTrue(ShadowToast.showedToast("已加入下载队列"));
    }

    /** video_download grants a free user three downloads a month: the fourth asks to unlock and downloads nothing. */
    @Test
    public void aFreeUsersFourthDownloadThisMonthIsOverTheQuota() {
        // Each round deletes the saved beans first, so v911 is never refused as already listed and
        // every round reaches the quota check. Only the first three rounds start a service, and
        // their intents are taken off, so the final assertNull sees only what the fourth round
        // started.
        for (int i = 0; i < 4; i++) {
            LitePal.deleteAll(VideoLoadDownBean.class);
            DownVideoActivity a = open();
            pickFirst(a);
            MineTestSupport.click(a.findViewById(R.id.tv_down_state));
            if (i < 3) {
                LearnTestSupport.waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
                shadowOf(app).getNextStartedService();
            }
        }
        // The unlock dialog can appear after the click returns, so the test waits until it is the
        // latest dialog.
        LearnTestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof Perm930UnlockDialog);
        // The member row's words show once: on its title, not again on its call to action.
        View unlock = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("开通会员 全部解锁", ((TextView) unlock.findViewById(R.id.tv_unlock_by_member)).getText().toString());
        assertFalse(unlock.findViewById(R.id.tv_member_cta).isShown());
        // Null here means the fourth round queued nothing, because the three earlier intents were
        // already removed.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** 1.1 downloaded from this page is listed under 已完成 and plays from there, off its downloaded file. */
    @Test
    public void theDownloaded11PlaysFromTheFinishedTab() {
        // Storage is reported as mounted before the page opens, so any Environment storage check
        // made during the download sees it as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DownVideoActivity a = open();
        pickFirst(a);
        MineTestSupport.click(a.findViewById(R.id.tv_down_state));
        LearnTestSupport.waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
        // The bean the page sent is taken straight from the service intent, and its download is
        // run here directly instead of through the service.
        VideoLoadDownBean video = (VideoLoadDownBean) shadowOf(app).getNextStartedService().getSerializableExtra("video_download_bean");
        video.startLoadDown();
        LearnTestSupport.waitUntil(video::isCompleted);
        // A finished download keeps the place it reached: the whole file, not the offset it started from.
        assertTrue(video.getFile().length() > 0);
        // For example, a file of N bytes must end with position N; a position left at its starting
        // offset would not match the length.
        assertEquals(video.getFile().length(), video.getPosition());
        // Saved so the offline list has this finished entry to show.
        DownloadListUtils.saveList(Collections.singletonList(video));
        // Binding to LoadDownService now returns this created instance's binder, so the offline
        // list's bindService reaches a real service.
        LoadDownService service = Robolectric.buildService(LoadDownService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LoadDownService.class),
                service.onBind(new Intent(app, LoadDownService.class)));

        // Started from the download page with index 0; the list page is then built from the intent
        // it recorded, so it gets the same extras.
        OfflineVideoActivity.start(a, 0);
        OfflineVideoActivity list = Robolectric.buildActivity(OfflineVideoActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // Running the queued main-thread work lets the list's fragments create their views before
        // they are searched.
        shadowOf(Looper.getMainLooper()).idle();
        View done = null;
        // If no VideoDownloadOverFragment is attached, done stays null and the search below has
        // nothing to search.
        for (Fragment f : list.getSupportFragmentManager().getFragments()) {
            if (f instanceof VideoDownloadOverFragment) done = f.getView();
        }
        // The text sits inside a row; climbing up to the view whose parent is the RecyclerView
        // reaches the item view that takes the click.
        View row = LearnTestSupport.find(done, "1.1 生命体征的测量");
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        MineTestSupport.click(row);
        // The row click starts OfflineVideoPlayActivity from the list, and that recorded intent is
        // built into the player page.
        OfflineVideoPlayActivity play = Robolectric.buildActivity(OfflineVideoPlayActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        GFVideoPlayer player = play.findViewById(R.id.video_player);
        // The player only reaches its playing state once the downloaded file has loaded.
        LearnTestSupport.waitUntil(player::isInPlayingState);
    }

    @Test
    public void aVideoAlreadyInTheDownloadListIsNotQueuedAgainAndTheListResumesIt() {
        // A bean for v911, the same video pickFirst selects, is saved before the page opens.
        VideoLoadDownBean queued = new VideoLoadDownBean();
        queued.setVideoId("v911");
        queued.setUrl(server.baseUrl() + "files/video911");
        // saveOrUpdate with this condition updates a row whose videoId is v911 if there is one,
        // and otherwise inserts a new row.
        queued.saveOrUpdate("videoId = ?", "v911");
        DownVideoActivity a = open();
        pickFirst(a);
        MineTestSupport.click(a.findViewById(R.id.tv_down_state));
        assertTrue(ShadowToast.showedToast("所选视频已在下载列表中"));
        // The count stays GONE and no service starts: the refused pick changes nothing except the
        // toast.
        assertEquals(View.GONE, a.findViewById(R.id.tv_downloading_num).getVisibility());
        assertNull(shadowOf(app).getNextStartedService());

        // The resuming service and the offline list are read with no wait, so both must be started
        // during the click itself.
        MineTestSupport.click(a.findViewById(R.id.tv_downloading));
        Intent resume = shadowOf(app).getNextStartedService();
        assertEquals(8, resume.getIntExtra("video_type", 0));
        assertEquals(1, resume.getIntExtra("last_wait_video", 0));
        Intent list = shadowOf(a).getNextStartedActivity();
        assertEquals(OfflineVideoActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(1, list.getIntExtra("user_jump_index", 0));
    }

    @Test
    public void aChapteredTitleListsItsChaptersAndSelectsThemAll() {
        DownVideoActivity a = open();
        // recycler_title holds the titles; recycler holds what the chosen title lists.
        RecyclerView titles = a.findViewById(R.id.recycler_title);
        RecyclerView list = a.findViewById(R.id.recycler);
        // The first title's videos load on opening; the second is picked once they are shown.
        LearnTestSupport.waitUntil(() -> titles.getAdapter().getItemCount() == 2
                && list.getAdapter() instanceof DownSingleVideoAdapter && list.getAdapter().getItemCount() > 0);
        assertEquals(View.VISIBLE, titles.getVisibility());
        // Measuring and laying out gives the RecyclerView its children; without it,
        // findViewByPosition returns null.
        titles.measure(0, 0);
        titles.layout(0, 0, 1080, 400);
        titles.getLayoutManager().findViewByPosition(1).performClick();
        // Picking the chaptered title swaps the list to DownVideoManyAdapter.
        LearnTestSupport.waitUntil(() -> list.getAdapter() instanceof DownVideoManyAdapter);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        // The two items are the chapters, not videos; 2.2, a video under the second chapter, is
        // among the laid-out views.
        assertEquals(2, list.getAdapter().getItemCount());
        assertNotNull(LearnTestSupport.find(list, "2.2 止血包扎"));

        CheckBox all = a.findViewById(R.id.cb_all);
        // Checking cb_all picks every video under both chapters, so the summary counts two, and
        // the box switches to its cancel label.
        MineTestSupport.click(all);
        assertEquals("已选 2 个视频，共 30M", ((TextView) a.findViewById(R.id.tv_selected_summary)).getText().toString());
        assertTrue(all.isChecked());
        assertEquals("取消全选", all.getText().toString());
        // Each video is its own file, so both are downloaded.
        MineTestSupport.click(a.findViewById(R.id.tv_down_state));
        LearnTestSupport.waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
        // Each getNextStartedService call removes one intent, so this compares the first queued
        // download's URL with the second's.
        String url = shadowOf(app).getNextStartedService().getStringExtra("video_url");
        assertNotEquals(url, shadowOf(app).getNextStartedService().getStringExtra("video_url"));
    }

    /**
     * A plain activity is built as the caller, so start() really runs and the intent it records,
     * with course 101 and "subject", becomes the page's own.
     */
    private static DownVideoActivity open() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        DownVideoActivity.start(from, "101", "subject");
        return Robolectric.buildActivity(DownVideoActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    private static View pickFirst(DownVideoActivity a) {
        RecyclerView list = a.findViewById(R.id.recycler);
        // The adapter fills in after the page opens, so the test waits for exactly the two videos
        // of the first title before laying the list out.
        LearnTestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        list.measure(0, 0);
        // The same layout step as in the chaptered test; the size only has to fit both rows.
        list.layout(0, 0, 1080, 2000);
        View first = list.getLayoutManager().findViewByPosition(0);
        // Clicking row 0 picks it; the row is returned so callers can read its name.
        first.performClick();
        return first;
    }
}
