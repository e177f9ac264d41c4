/*
 * Drives SearchMoreActivity's course search against a fresh BackendServer for each test. A keyword
 * is typed, the keyboard search action is fired, and NewsSearchWait polls until the
 * HotCourseAdapter holds results. The first test checks the single match and that the results'
 * container is visible. The second signs in user 1, clears the search box to bring back the
 * history, checks that it shows the keyword, then deletes the history. Finally it confirms that a
 * new activity shows no history and shows the hint guide instead.
 */
package cn.pribetra.app.nursenews.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.home.HotCourseAdapter;
import cn.pribetra.app.system.activity.min.MineTestSupport;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/** Searching the courses by keyword, and the signed-in user's search history. */
@RunWith(RobolectricTestRunner.class)
public class SearchMoreActivityTest {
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
    public void listsTheCoursesThatMatchTheKeyword() {
        SearchMoreActivity activity = Robolectric.buildActivity(SearchMoreActivity.class).setup().get();
        EditText edit = activity.findViewById(R.id.ed_search_content);
        edit.setText("真题");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView results = activity.findViewById(R.id.rlv_search);
        // The adapter is taken before any results arrive, so the wait relies on the activity
        // filling this same adapter rather than replacing it.
        HotCourseAdapter adapter = (HotCourseAdapter) results.getAdapter();
        NewsSearchWait.until(() -> !adapter.getData().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.swipe_refresh).getVisibility());
        // Exactly one seeded course must contain the keyword.
        assertEquals(1, adapter.getData().size());
        assertEquals("护士资格 真题冲刺", adapter.getData().get(0).getCourseName());
    }

    @Test
    public void theSignedInUsersKeywordIsKeptInTheHistoryUntilCleared() {
        // Signing in comes first because the history checked below belongs to the signed-in user.
        MineTestSupport.signIn("1");
        SearchMoreActivity activity = Robolectric.buildActivity(SearchMoreActivity.class).setup().get();
        EditText edit = activity.findViewById(R.id.ed_search_content);
        edit.setText("真题");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        HotCourseAdapter adapter = (HotCourseAdapter) ((RecyclerView) activity.findViewById(R.id.rlv_search)).getAdapter();
        NewsSearchWait.until(() -> !adapter.getData().isEmpty());

        // Clearing the box must bring the history panel back in place of the results, listing the
        // keyword just searched.
        MineTestSupport.click(activity.findViewById(R.id.img_delete_content));
        View history = activity.findViewById(R.id.fl_history);
        NewsSearchWait.until(() -> history.getVisibility() == View.VISIBLE && MineTestSupport.shows(history, "真题"));

        MineTestSupport.click(activity.findViewById(R.id.tv_delete_history));
        NewsSearchWait.until(() -> history.getVisibility() == View.GONE);
        // A second activity is built after the delete, to check that the history stays gone beyond
        // the first screen's views.
        SearchMoreActivity again = Robolectric.buildActivity(SearchMoreActivity.class).setup().get();
        NewsSearchWait.until(() -> again.findViewById(R.id.fl_history).getVisibility() == View.GONE);
        // With no history left, the hint guide must be shown instead.
        assertEquals(View.VISIBLE, again.findViewById(R.id.tv_hint_guide).getVisibility());
    }
}
