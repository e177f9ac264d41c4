package cn.pribetra.app.system.activity.rhyme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.min.MineTestSupport;

import server.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DoRhymeActivityTest {
    private BackendServer server;

    @Before
    public void startBackend() {
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
    }

    @After
    public void stopBackend() {
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    @Test
    public void aBatchTheServerDoesNotHaveShowsTheEmptyState() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DoRhymeActivity.class)
                .putExtra("batchName", "不存在的批次").putExtra("batchIndex", 3);
        DoRhymeActivity activity = Robolectric.buildActivity(DoRhymeActivity.class, intent).setup().get();
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(activity.getString(R.string.copy_do_rhyme_empty),
                ((TextView) activity.findViewById(R.id.tv_do_rhyme_title)).getText().toString());
        // With nothing to mark, the buttons change nothing.
        activity.findViewById(R.id.tv_do_rhyme_known).performClick();
        assertEquals(activity.getString(R.string.copy_do_rhyme_empty),
                ((TextView) activity.findViewById(R.id.tv_do_rhyme_title)).getText().toString());
    }
}
