/*
 * Searches the news for a keyword through SearchActivity, finds the SearchResultFragment among the
 * activity's fragments and watches its BaseQuickAdapter. After a first page of one story, a next
 * page that comes back empty must end the loading and still leave the empty note hidden, because
 * results are already on show.
 */
package cn.pribetra.app.nursenews.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.pribetra.app.R;
import cn.pribetra.app.nursenews.activity.SearchActivity;
import cn.pribetra.app.system.activity.min.MineTestSupport;

import com.chad.library.adapter.base.BaseQuickAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/** News search results, as the news search screen shows them. */
@RunWith(RobolectricTestRunner.class)
public class SearchResultFragmentTest {
    private BackendServer server;

    @Before
    public void setUp() {
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
    }

    @After
    public void tearDown() {
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    @Test
    public void anEmptyNextPageLeavesTheResultsWithoutTheEmptyNote() {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText edit = activity.findViewById(R.id.search_edit);
        edit.setText("静脉");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Idling runs the work the search action posted, so the result fragment is added before
        // the fragment list is scanned.
        shadowOf(Looper.getMainLooper()).idle();
        SearchResultFragment results = null;
        // Every SearchResultFragment is checked, and the last one found is kept.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SearchResultFragment) results = (SearchResultFragment) f;
        }
        BaseQuickAdapter<?, ?> adapter = (BaseQuickAdapter<?, ?>) ((RecyclerView) results.getView().findViewById(R.id.recycler)).getAdapter();
        // The first page (one story) ends in the load-more row, and laying that row out asks for the next page at once
        // (the list is shorter than the screen): the story-and-row state can be over before the test looks. The test
        // waits for the story, asks for the next page too, and waits for the row to go, as an empty page makes it.
        MineTestSupport.waitUntil(() -> adapter.getData().size() == 1); // the story
        // Calling onLoadMoreRequested directly ensures the next page is asked for, whether or not
        // laying out the row has already asked.
        results.onLoadMoreRequested();
        // getItemCount includes the load-more row, so one story plus the row gives 2; a count of 1
        // means only the story remains.
        MineTestSupport.waitUntil(() -> adapter.getItemCount() == 1); // the empty next page ended loading
        // An empty next page must not be treated as an empty result set, so empty_layout stays
        // GONE.
        assertEquals(View.GONE, results.getView().findViewById(R.id.empty_layout).getVisibility());
    }
}
