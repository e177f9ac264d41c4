package cn.pribetra.app.system.fragment.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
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
import org.robolectric.shadows.ShadowEnvironment;

/** The offline-video screen's two tabs, fed by the download service from the saved download list. */
@RunWith(RobolectricTestRunner.class)
public class OfflineVideoTabsTest {
    @Before
    @After
    public void clearStore() {
        MineTestSupport.clearStore();
    }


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

    private static boolean shows(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return true;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void finishedDownloadsListUnderDoneAndUnfinishedUnderDownloading() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppPreferences.getInstance().putString("user_id", "u1");
        AppPreferences.getInstance().putString("user_phone", "13800000000");
        DownloadListUtils.getDownloadDir().mkdirs();
        DownloadListUtils.saveList(Arrays.asList(video("v1", "第一节 心脏结构", true), video("v2", "第二节 血液循环", false)));
        LoadDownService service = Robolectric.buildService(LoadDownService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LoadDownService.class),
                service.onBind(new Intent(app, LoadDownService.class)));

        android.app.Activity caller = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        OfflineVideoActivity.start(caller, 0);
        Intent started = shadowOf(caller).getNextStartedActivity();
        OfflineVideoActivity screen = Robolectric.buildActivity(OfflineVideoActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View done = null;
        View downloading = null;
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
}
