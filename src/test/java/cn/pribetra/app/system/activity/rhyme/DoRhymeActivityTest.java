/*
 * Runs DoRhymeActivity against a local BackendServer started before and stopped after each test,
 * with the store cleared on both sides. One test opens a batch the server lacks and checks the
 * empty state. The other marks a seeded rhyme known, then follows that mark into
 * KoujueRecordActivity's overview and KoujueReciteActivity's batch list and recent tab, so all
 * three screens must read the same server record. The own helper finds screen-level views while
 * skipping RecyclerView contents, so an id repeated inside a list row is never matched first.
 */
package cn.pribetra.app.system.activity.rhyme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DoRhymeActivityTest {
    /**
     * Kept so the After method stops the same instance the Before method started.
     */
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
        // Fifty rounds of idling the main looper with 20 ms sleeps, about one second in all, give
        // the background request time to answer and post its result; an empty answer leaves no
        // change that waitUntil could watch for.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(activity.getString(R.string.copy_do_rhyme_empty),
                ((TextView) activity.findViewById(R.id.tv_do_rhyme_title)).getText().toString());
        // With nothing to mark, the buttons change nothing.
        activity.findViewById(R.id.tv_do_rhyme_known).performClick();
        // Reading the title again after the click shows the known button left the empty state as
        // it was.
        assertEquals(activity.getString(R.string.copy_do_rhyme_empty),
                ((TextView) activity.findViewById(R.id.tv_do_rhyme_title)).getText().toString());
    }

    @Test
    public void aRhymeMarkedKnownShowsInTheLearningRecordAndAsRecentlyRecited() {
        MineTestSupport.signIn("1");
        // Opened as the recite screen opens a batch.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DoRhymeActivity.class)
                .putExtra("batchName", "基础护理口诀").putExtra("batchIndex", 0).putExtra("dictation", false);
        DoRhymeActivity rhyme = Robolectric.buildActivity(DoRhymeActivity.class, intent).setup().get();
        TextView title = rhyme.findViewById(R.id.tv_do_rhyme_title);
        // The seeded batch's first rhyme is titled 生命体征; waiting for it ensures the batch has
        // loaded before the known button is pressed.
        MineTestSupport.waitUntil(() -> "生命体征".equals(title.getText().toString()));
        MineTestSupport.click(rhyme.findViewById(R.id.tv_do_rhyme_known));
        String saved = rhyme.getString(R.string.copy_java_do_rhyme_activity_011);
        // Waiting for the confirmation toast ensures the mark has been answered before the other
        // screens read the record.
        MineTestSupport.waitUntil(() -> saved.equals(ShadowToast.getTextOfLatestToast()));

        // The record lists the rhyme and counts it mastered; the next review is due tomorrow, not now.
        KoujueRecordActivity record = Robolectric.buildActivity(KoujueRecordActivity.class).setup().get();
        MineTestSupport.waitUntil(() -> "1".equals(overview(record, R.id.tv_record_mastered)));
        // The batch holds two rhymes, and with one mastered, one is pending.
        assertEquals("2", overview(record, R.id.tv_record_total));
        assertEquals("1", overview(record, R.id.tv_record_pending));
        assertEquals("0", overview(record, R.id.tv_record_due));
        // Only the marked rhyme appears as a row of the record list.
        assertEquals(1, ((RecyclerView) record.findViewById(R.id.recycler_koujue_record)).getAdapter().getItemCount());

        // The recite screen's recent tab lists the batch the rhyme came from.
        KoujueReciteActivity recite = Robolectric.buildActivity(KoujueReciteActivity.class).setup().get();
        RecyclerView batches = recite.findViewById(R.id.recycler_batches);
        // The tab and its empty text are both found with own, so a matching id inside a batch row
        // cannot be picked up instead.
        View recent = own(recite.getWindow().getDecorView(), R.id.tv_recite_type_recent);
        TextView empty = own(recite.getWindow().getDecorView(), R.id.copy_recite_empty);
        // The adapter may still be null before the first response, so it is checked before its
        // count of one batch.
        MineTestSupport.waitUntil(() -> batches.getAdapter() != null && batches.getAdapter().getItemCount() == 1);
        // The batches carry the user's own mastery: one of the two rhymes is known now.
        assertEquals("1", ((TextView) own(recite.getWindow().getDecorView(), R.id.tv_mastered)).getText().toString());
        MineTestSupport.click(recent);
        // Once the log has answered, the tab's empty text is the recent one; the batch is still listed.
        MineTestSupport.waitUntil(() -> recite.getString(R.string.copy_recite_recent_empty).equals(empty.getText().toString()));
        // After the tab switch the list keeps its one row and stays visible, so the recent empty
        // text sits beside the list rather than replacing it.
        assertEquals(1, batches.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, batches.getVisibility());
    }

    /** A view of the screen itself, not of its list rows. */
    @SuppressWarnings("unchecked")
    private static <T extends View> T own(View root, int id) {
        if (root.getId() == id) return (T) root;
        if (root instanceof ViewGroup && !(root instanceof RecyclerView)) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T v = own(((ViewGroup) root).getChildAt(i), id);
                if (v != null) return v;
            }
        }
        return null;
    }

    /**
     * Reads one overview number as text from the record screen, for example "1" for mastered.
     */
    private static String overview(KoujueRecordActivity record, int id) {
        return ((TextView) own(record.getWindow().getDecorView(), id)).getText().toString();
    }
}
