package cn.pribetra.app.system.activity.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import cn.pribetra.app.R;
import cn.pribetra.app.view.mindownload.DownloadListUtils;
import cn.pribetra.app.view.video.GFVideoPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.BackendServer;

/** A downloaded video played from the device, as the finished-downloads tab opens it. */
@RunWith(RobolectricTestRunner.class)
public class OfflineVideoPlayActivityTest {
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
    public void aDownloadedVideoPlaysWithItsTitle() throws IOException {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        File video = new File(from.getFilesDir(), "v1.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // Any non-empty content will do here; only a real file must exist at the path.
            out.write(new byte[64]);
        }
        OfflineVideoPlayActivity.start(from, video.getAbsolutePath(), "第一节 心脏结构");
        // getNextStartedActivity hands back the Intent that start fired, so the screen is built
        // with the path and title it carried.
        OfflineVideoPlayActivity a = Robolectric.buildActivity(OfflineVideoPlayActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        GFVideoPlayer player = a.findViewById(R.id.video_player);
        // Playback starts asynchronously, so the test polls for the playing state before reading
        // the title.
        LearnTestSupport.waitUntil(() -> player.isInPlayingState());
        assertNotNull(player.getTitleTextView());
        assertEquals("第一节 心脏结构", player.getTitleTextView().getText().toString());
        assertTrue(a.findViewById(R.id.video_player).isShown());
    }

    /**
     * A video stored by its name in the download folder is copied to the cache first: the player starts once the copy
     * is whole, not while it is still being written. The copy is held until the test lets it run.
     */
    @Test
    public void aVideoStoredByNamePlaysOnceItsCopyIsWhole() throws IOException {
        List<Runnable> copies = new ArrayList<>();
        // Every AsyncTask runnable is queued in copies instead of run, so the copy to the cache
        // happens only when the test runs it.
        ShadowPausedAsyncTask.overrideExecutor(copies::add);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        File dir = DownloadListUtils.getDownloadDir();
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "v2.mp4"))) {
            out.write(new byte[64]);
        }
        // A bare name rather than an absolute path, unlike the first test.
        OfflineVideoPlayActivity.start(from, "v2.mp4", "第二节 血液循环");
        OfflineVideoPlayActivity a = Robolectric.buildActivity(OfflineVideoPlayActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        GFVideoPlayer player = a.findViewById(R.id.video_player);
        // The copy task is queued, but the player must not be playing until that task has run.
        LearnTestSupport.waitUntil(() -> !copies.isEmpty());
        assertFalse("the player opened the copy before it was written", player.isInPlayingState());
        copies.remove(0).run();
        LearnTestSupport.waitUntil(() -> player.isInPlayingState());
        // The cache copy holds all 64 bytes that were written, so it was complete before playback
        // began.
        assertEquals(64, new File(a.getExternalCacheDir(), "cache.mp4").length());
    }
}
