/*
 * Drives the offline-video screen end to end against a real download service. Each case writes a
 * download list with DownloadListUtils.saveList and creates a LoadDownService. It registers that
 * service's binder with the shadow application so the screen's bind call reaches it, then launches
 * OfflineVideoActivity from the intent its start method builds. The tests then read each tab's
 * fragment view, tap through manage mode, measure layout and rendered pixels, and delete a row.
 * MineTestSupport.clearStore runs on both sides of every case, so one test's saved state cannot
 * leak into the next.
 */
package cn.pribetra.app.system.fragment.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.learn.OfflineVideoActivity;
import cn.pribetra.app.system.activity.min.MineTestSupport;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.view.mindownload.DownloadListUtils;
import cn.pribetra.app.view.mindownload.LoadDownService;
import cn.pribetra.app.view.mindownload.VideoLoadDownBean;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/** The offline-video screen's two tabs, fed by the download service from the saved download list. */
@RunWith(RobolectricTestRunner.class)
public class OfflineVideoTabsTest {
    @Before
    @After
    public void clearStore() {
        MineTestSupport.clearStore();
    }


    /**
     * Builds one bean whose folder name equals its id, and makes that folder under the download
     * directory as a side effect; mkdirs creates missing parents and does nothing for a folder
     * that already exists, so repeating an id is harmless.
     */
    private static VideoLoadDownBean video(String id, String title, boolean completed) {
        VideoLoadDownBean bean = new VideoLoadDownBean();
        bean.setVideoId(id);
        bean.setTitle(title);
        bean.setUrl("http://127.0.0.1:9/" + id + ".mp4");
        bean.setFileDir(id);
        bean.setCompleted(completed);
        new File(DownloadListUtils.getDownloadDir(), id).mkdirs();
        return bean;
    }

    /**
     * Depth-first search that is true when any TextView in the tree contains the text as a
     * substring, not an exact match; a null root matches neither instanceof check and returns
     * false, so assertFalse on a missing view passes while assertTrue fails.
     */
    private static boolean shows(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return true;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static OfflineVideoActivity open() {
        // Default list: v1 finished, v2 still downloading, so each tab should hold exactly one
        // title.
        return open(() -> Arrays.asList(video("v1", "第一节 心脏结构", true), video("v2", "第二节 血液循环", false)));
    }

    private static OfflineVideoActivity open(java.util.function.Supplier<java.util.List<VideoLoadDownBean>> saved) {
        Application app = RuntimeEnvironment.getApplication();
        // Mounted storage and the two user preferences are set before getDownloadDir is first
        // called, the same order aVideoSavedTwiceInTheDownloadListIsListedOnce repeats.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppPreferences.getInstance().putString("user_id", "u1");
        AppPreferences.getInstance().putString("user_phone", "13800000000");
        DownloadListUtils.getDownloadDir().mkdirs();
        DownloadListUtils.saveList(saved.get());
        // create() runs the service's onCreate; its binder is then registered for the
        // LoadDownService component, and without that the activity's bindService would receive no
        // binder.
        LoadDownService service = Robolectric.buildService(LoadDownService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LoadDownService.class),
                service.onBind(new Intent(app, LoadDownService.class)));

        // Starting through a plain caller captures whatever intent and extras
        // OfflineVideoActivity.start builds, and the screen is then built from exactly that
        // intent.
        android.app.Activity caller = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        OfflineVideoActivity.start(caller, 0);
        Intent started = shadowOf(caller).getNextStartedActivity();
        OfflineVideoActivity screen = Robolectric.buildActivity(OfflineVideoActivity.class, started).setup().get();
        // Runs queued main-looper work, such as the service-connection callback, before any test
        // reads the lists.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void finishedDownloadsListUnderDoneAndUnfinishedUnderDownloading() {
        OfflineVideoActivity screen = open();
        View done = null;
        View downloading = null;
        // Both tab fragments are found by type among the manager's fragments; a type that isn't
        // found leaves its view null.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof VideoDownloadOverFragment) done = f.getView();
            if (f instanceof VideoDownloadingFragment) downloading = f.getView();
        }
        assertTrue(shows(done, "第一节 心脏结构"));
        assertFalse(shows(done, "第二节 血液循环"));
        assertTrue(shows(downloading, "第二节 血液循环"));
        assertFalse(shows(downloading, "第一节 心脏结构"));
        // The start-all button shows its word (a tap on an empty label is ignored); the edit-mode menu stays hidden.
        assertEquals("全部开始", ((TextView) downloading.findViewById(R.id.all_start_or_stop)).getText().toString());
        assertEquals(View.GONE, downloading.findViewById(R.id.layout_downloading_bottom_menu).getVisibility());
    }

    @Test
    public void aVideoSavedTwiceInTheDownloadListIsListedOnce() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppPreferences.getInstance().putString("user_id", "u1");
        AppPreferences.getInstance().putString("user_phone", "13800000000");
        DownloadListUtils.getDownloadDir().mkdirs();
        // Three entries with two distinct ids, v1 twice: the service, which reads the list when it
        // is created, must report 2 beans.
        DownloadListUtils.saveList(Arrays.asList(video("v1", "第一节 心脏结构", true), video("v2", "第二节 血液循环", true),
                video("v1", "第一节 心脏结构", true)));
        LoadDownService service = Robolectric.buildService(LoadDownService.class).create().get();
        assertEquals(2, service.getDownloadBeans().size());
    }

    /**
     * Window coordinates from getGlobalVisibleRect let views under different parents be compared
     * directly; a view that isn't visible yields an empty rect.
     */
    private static Rect onScreen(View v) {
        Rect r = new Rect();
        v.getGlobalVisibleRect(r);
        return r;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h740dp-xhdpi")
    public void inManageModeEachRowsBoxSitsBesideItAndTicksItAndTheEnabledDeleteReads() {
        OfflineVideoActivity screen = open();
        ViewPager pager = screen.findViewById(R.id.view_pager);
        View decor = screen.getWindow().getDecorView();
        // Each tab is selected without animation, manage mode is turned on with tv_right, the
        // first row is checked, and tv_right is tapped again at the end so the next tab starts
        // outside manage mode.
        for (int tab = 0; tab < 2; tab++) {
            pager.setCurrentItem(tab, false);
            MineTestSupport.click(screen.findViewById(R.id.tv_right));
            View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView();
            View row = ((RecyclerView) page.findViewById(R.id.recycler)).getChildAt(0);
            View box = row.findViewById(R.id.down_over_choose);
            // The box's left edge must not lie before the title's right edge, which puts it to the
            // right of the text.
            assertTrue("box beside the title", onScreen(box).left >= onScreen(row.findViewById(R.id.tv_down_des)).right);
            // A tap on the box reaches the row: 删除 takes its enabled look, a white ghost button, not the disabled grey.
            Rect at = onScreen(box);
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                // A real down/up pair sent through the decor view, rather than performClick, also
                // proves that hit-testing at the box's centre reaches the row.
                decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at.exactCenterX(), at.exactCenterY(), 0));
            }
            // View posts its click on ACTION_UP, so the looper must run before the delete button's
            // state changes.
            shadowOf(Looper.getMainLooper()).idle();
            TextView delete = page.findViewById(R.id.tv_user_delete_down);
            assertEquals(0xFF666666, delete.getCurrentTextColor());
            // The button is drawn into a bitmap and sampled halfway into its left padding at
            // mid-height, a spot clear of the glyphs, so the pixel shows the button's own fill.
            Bitmap look = Bitmap.createBitmap(delete.getWidth(), delete.getHeight(), Bitmap.Config.ARGB_8888);
            delete.draw(new Canvas(look));
            assertEquals(Color.WHITE, look.getPixel(delete.getPaddingLeft() / 2, delete.getHeight() / 2));
            // The bar reads on one line: 删除 (and 下载中's 已选1项) on 全选's baseline, 删除 off the edge.
            View all = page.findViewById(R.id.cb_all);
            // Window top plus baseline gives each label's baseline in window coordinates; equal
            // values mean they share one text line.
            assertEquals(onScreen(all).top + all.getBaseline(), onScreen(delete).top + delete.getBaseline());
            assertTrue(onScreen(delete).right < decor.getWidth());
            TextView count = page.findViewById(R.id.tv_user_select);
            // The count label exists only on the downloading tab's bar; on the finished tab the
            // lookup returns null and the check is skipped.
            if (count != null) {
                assertEquals("已选1项", count.getText().toString());
                assertEquals(onScreen(all).top + all.getBaseline(), onScreen(count).top + count.getBaseline());
            }
            MineTestSupport.click(screen.findViewById(R.id.tv_right));
        }
    }

    @Test
    public void deletingOneFinishedVideoKeepsTheOtherWhoseIdItsIdHolds() {
        // v12's id begins with v1's, so deleting v12 must remove exactly that entry and not also
        // match v1.
        OfflineVideoActivity screen = open(() -> Arrays.asList(video("v12", "第十二节 心电图", true), video("v1", "第一节 心脏结构", true)));
        View done = null;
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof VideoDownloadOverFragment) done = f.getView();
        }
        MineTestSupport.click(screen.findViewById(R.id.tv_right));
        RecyclerView list = done.findViewById(R.id.recycler);
        // An explicit 720×1280 measure and layout make the RecyclerView create its rows, so the
        // loop below has children to search and tap.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Tapping the row whose text contains the v12 title selects it in manage mode.
            if (shows(list.getChildAt(i), "第十二节 心电图")) MineTestSupport.click(list.getChildAt(i));
        }
        MineTestSupport.click(done.findViewById(R.id.tv_user_delete_down));
        // Deletion waits for the confirm dialog, so its tv_ok is tapped in the most recently shown
        // dialog.
        MineTestSupport.click(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok));
        assertFalse(shows(done, "第十二节 心电图"));
        assertTrue(shows(done, "第一节 心脏结构"));
    }
}
