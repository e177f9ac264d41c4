/*
 * Runs SearchActivity under Robolectric against a fresh BackendServer for each test. The search
 * helper types a keyword, fires the keyboard's search action and gives the main looper 20 ms. Each
 * test then waits with NewsSearchWait for either the result count or the error layout. One test
 * checks the count text and that the keyword was saved to the history preference; the other makes
 * the server refuse requests and checks that the error text carries the keyword.
 */
package cn.pribetra.app.nursenews.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.system.activity.min.MineTestSupport;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/** Searching the news: the results page counts the matches; a failed search offers a retry. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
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

    private static SearchActivity search(String keyword) {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText edit = activity.findViewById(R.id.search_edit);
        edit.setText(keyword);
        // IME_ACTION_SEARCH reproduces the keyboard's search key, which is what starts the search
        // here.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // One short idle runs the work the search action posted, before the caller starts waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return activity;
    }

    @Test
    public void showsHowManyNewsMatchAndKeepsTheKeyword() {
        SearchActivity activity = search("输液");
        // The result view is null-checked because it may not exist until results are shown.
        NewsSearchWait.until(() -> {
            TextView count = activity.findViewById(R.id.result_tv);
            return count != null && count.getText().length() > 0;
        });
        TextView count = activity.findViewById(R.id.result_tv);
        assertEquals("共 1 条与 “输液” 相关的资讯", count.getText().toString());
        // The keyword must appear in the history_default preference string, so a search also
        // records history.
        assertTrue(AppPreferences.getInstance().getStringOrEmpty("history_default").contains("输液"));
    }

    @Test
    public void aFailedSearchShowsTheErrorWithTheKeyword() {
        MineTestSupport.refuseRequests(server);
        SearchActivity activity = search("输液");
        NewsSearchWait.until(() -> {
            View error = activity.findViewById(R.id.error_layout);
            return error != null && error.getVisibility() == View.VISIBLE;
        });
        TextView sub = activity.findViewById(R.id.error_sub_tv);
        assertTrue(sub.getText().toString().contains("输液"));
        // A new server replaces the field, so tearDown stops this instance rather than the one
        // refuseRequests was applied to.
        server = BackendServer.start(0);
    }
}
