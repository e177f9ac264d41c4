/*
 * Checks KoujueCollectActivity against a local BackendServer, with user id 1 written straight into
 * AppPreferences rather than signed in. The test first opens the page with nothing collected, then
 * collects a rhyme through the API and builds a second page so the new load includes it. Each
 * page's started intents are read from that page's own shadow, so clicks on the first page cannot
 * be mistaken for the second's.
 */
package cn.pribetra.app.system.activity.rhyme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import cn.pribetra.app.R;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.system.activity.min.MineTestSupport;

import network.ApiClients;
import server.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Collected rhymes: empty until one is collected, then listed with its title, text and batch; a row opens its batch. */
@RunWith(RobolectricTestRunner.class)
public class KoujueCollectActivityTest {
    private BackendServer server;

    @Before
    public void startBackend() {
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
        AppPreferences.getInstance().putString("user_id", "1");
    }

    @After
    public void stopBackend() {
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    /**
     * Idles the main looper 60 times with 20 ms sleeps, about 1.2 seconds, so the empty answer has
     * arrived before the checks; there is no condition to wait on, because an empty list shows no
     * change.
     */
    private static KoujueCollectActivity open() throws InterruptedException {
        KoujueCollectActivity a = Robolectric.buildActivity(KoujueCollectActivity.class).setup().get();
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return a;
    }

    @Test
    public void collectedRhymeIsListedAndOpensItsBatch() throws Exception {
        KoujueCollectActivity empty = open();
        // Zero items confirms the first load found nothing collected for user 1.
        assertEquals(0, ((RecyclerView) empty.findViewById(R.id.recycler_koujue_collect)).getAdapter().getItemCount());
        // The empty panel shows its words and its way to the rhymes; the error panel stays hidden.
        assertTrue(empty.findViewById(R.id.tv_kc_empty_title).isShown());
        assertFalse(empty.findViewById(R.id.tv_collect_net_error).isShown());
        MineTestSupport.click(empty.findViewById(R.id.btn_kc_empty_action));
        // The empty panel's action button starts KoujueReciteActivity.
        assertEquals(KoujueReciteActivity.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());

        // blockingFirst waits for the server's answer, so the page built next already sees the
        // collected rhyme 1302.
        ApiClients.getIpService().collectKoujue("1", 1302L, 1).blockingFirst();
        KoujueCollectActivity a = Robolectric.buildActivity(KoujueCollectActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.recycler_koujue_collect);
        // Waits on the rhyme title 心肺复苏, then checks the same row also shows its batch name and
        // its text.
        MineTestSupport.waitUntil(() -> MineTestSupport.shows(list, "心肺复苏"));
        assertEquals(1, list.getAdapter().getItemCount());
        assertFalse(a.findViewById(R.id.tv_kc_empty_title).isShown());
        assertTrue(MineTestSupport.shows(list, "基础护理口诀"));
        assertTrue(MineTestSupport.shows(list, "按压一百到一二，深度五到六厘米"));

        // Clicking the first row starts DoRhymeActivity with the row's batch name in the batchName
        // extra, the extra DoRhymeActivity is opened with elsewhere.
        MineTestSupport.click(list.getChildAt(0));
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(DoRhymeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("基础护理口诀", started.getStringExtra("batchName"));
    }
}
