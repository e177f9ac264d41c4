/*
 * Drives XuebaNoteListActivity and then XuebaNoteDetailActivity against a local BackendServer,
 * with user 1 and course 11 preset. The list test waits on the adapters' counts, then binds
 * category and note rows by hand with createViewHolder and bindViewHolder and clicks them, which
 * builds a row for a given position without depending on the RecyclerView having laid one out. The
 * detail page gives nothing to wait for, so settle idles the looper for a fixed time before and
 * after the unlock tap.
 */
package cn.pribetra.app.system.activity.rhyme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.pribetra.app.R;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.system.activity.min.MineTestSupport;

import server.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Top students' notes: all of them, then a category's, load from the server, a note opens, and a paid note stays locked. */
@RunWith(RobolectricTestRunner.class)
public class XuebaNoteListActivityTest {
    private BackendServer server;

    @Before
    public void startBackend() {
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
        AppPreferences.getInstance().putString("user_id", "1");
        AppPreferences.getInstance().putString("user_choose_course", "11");
    }

    @After
    public void stopBackend() {
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    /**
     * Fifty rounds of idling plus 20 ms sleeps, about one second, let the request finish and post
     * its result; an unlock panel that stays unchanged gives waitUntil nothing to watch for.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void noteListOpensANoteThatStaysLockedUntilPaid() throws Exception {
        XuebaNoteListActivity list = Robolectric.buildActivity(XuebaNoteListActivity.class).setup().get();
        // Pick the first category chip (chip 0 is "all").
        RecyclerView chips = list.findViewById(R.id.recycler_categories);
        RecyclerView notes = list.findViewById(R.id.recycler_notes);
        // "All" (category 0) lists the notes of every category.
        MineTestSupport.waitUntil(() -> notes.getAdapter().getItemCount() == 2);
        MineTestSupport.waitUntil(() -> chips.getAdapter().getItemCount() > 1);
        // Creates a holder of view type 0 and binds it to position 1, the first real category, so
        // its click runs the adapter's handler for that category.
        RecyclerView.ViewHolder chip = chips.getAdapter().createViewHolder(chips, 0);
        chips.getAdapter().bindViewHolder(chip, 1);
        chip.itemView.performClick();
        // The chosen category holds one of the two notes listed under all.
        MineTestSupport.waitUntil(() -> notes.getAdapter().getItemCount() == 1);
        RecyclerView.ViewHolder row = notes.getAdapter().createViewHolder(notes, 0);
        notes.getAdapter().bindViewHolder(row, 0);
        assertEquals("生命体征速记", ((TextView) row.itemView.findViewById(R.id.tv_title)).getText().toString());

        row.itemView.performClick();
        // The row's click queues the detail Intent on the list's shadow; building the detail page
        // from it carries whatever extras the row set.
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(XuebaNoteDetailActivity.class.getName(), open.getComponent().getClassName());
        XuebaNoteDetailActivity detail = Robolectric.buildActivity(XuebaNoteDetailActivity.class, open).setup().get();
        settle();
        // A visible layout_unlock means the paid note is still locked.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_unlock).getVisibility());
        // The server refuses the unlock: the note stays locked.
        detail.findViewById(R.id.tv_unlock_btn).performClick();
        // Settling again after the refused unlock makes the check below see the page after the
        // server has answered.
        settle();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_unlock).getVisibility());
    }
}
