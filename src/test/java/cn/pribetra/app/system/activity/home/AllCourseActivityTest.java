/*
 * Checks AllCourseActivity against a local BackendServer that is started fresh for each test, with
 * the shared store cleared before and after. The main test starts the page through its static
 * start helper. It builds the page step by step so a tab listener is attached before the lifecycle
 * runs, then waits on the background loads before asserting the list, the tabs and the search
 * launch. The second test builds the page with no extras and expects the list to have no adapter.
 */
package cn.pribetra.app.system.activity.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;


import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.course.AllCouserAdapter;
import cn.pribetra.app.nursenews.activity.SearchMoreActivity;
import cn.pribetra.app.system.activity.min.MineTestSupport;



import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.BackendServer;

/** The course list of a course type under the stored types' tabs, and the course search it opens. */
@RunWith(RobolectricTestRunner.class)
public class AllCourseActivityTest {
    /**
     * Started in setUp and stopped in tearDown, so each test talks to its own server instance.
     */
    private BackendServer server;

    @Before
    public void setUp() {
        // Cleared before the server starts, so data stored by a previous test cannot seed this
        // one.
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
    }

    @After
    public void tearDown() {
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }


    @Test
    public void listsTheCoursesOfTheTypeUnderItsTitle() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        AllCourseActivity.start(caller, "11", "1", "护士资格");
        Intent started = shadowOf(caller).getNextStartedActivity();
        // The opening's type answer selects the opened type's tab, which loads the types again; that second answer
        // selects it once more (a reselect): the test acts once it has landed, or it takes the tab back under the test.
        ActivityController<AllCourseActivity> page = Robolectric.buildActivity(AllCourseActivity.class, started).create();
        AllCourseActivity activity = page.get();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // A one-element array lets the anonymous listener bump a counter that the wait lambda
        // below can read; both capture an effectively final reference.
        int[] reselected = {0};
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override public void onTabSelected(TabLayout.Tab tab) { }
            @Override public void onTabUnselected(TabLayout.Tab tab) { }
            @Override public void onTabReselected(TabLayout.Tab tab) { reselected[0]++; }
        });
        // create() ran only onCreate; the rest of the lifecycle runs here, after the listener is
        // attached, so the reselect caused by the second type answer is counted.
        page.start().postCreate(null).resume().visible().topActivityResumed(true);
        assertEquals("护士资格", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());

        RecyclerView list = activity.findViewById(R.id.recycler);
        AllCouserAdapter adapter = (AllCouserAdapter) list.getAdapter();
        // Both conditions are needed: the adapter can fill before the second type answer, and
        // acting while reselected is still zero would let that answer move the tab afterwards.
        MineTestSupport.waitUntil(() -> !adapter.getData().isEmpty() && reselected[0] > 0);
        assertEquals("护士资格 基础精讲", adapter.getData().get(0).getCourseName());

        // The stored course types are the tabs, after "all"; the opened type's tab is selected, another lists its own.
        assertEquals(4, tabs.getTabCount());
        assertEquals("护士资格", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
        assertEquals("执业药师", tabs.getTabAt(3).getText().toString());
        // Selecting another tab reloads the same adapter in place, so the wait checks both the
        // size and the first name to tell the new list from the old one.
        tabs.getTabAt(3).select();
        MineTestSupport.waitUntil(() -> adapter.getData().size() == 1 && "执业药师 药学综合".equals(adapter.getData().get(0).getCourseName()));
        assertEquals(3, tabs.getSelectedTabPosition());

        // performClick runs the listener synchronously, so the started intent is already recorded
        // when it is read.
        activity.findViewById(R.id.img_search).performClick();
        assertEquals(SearchMoreActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutItsExtrasTheListShowsTheMissingArgumentsState() {
        // Without extras the page has no type to load and leaves the RecyclerView with no adapter.
        AllCourseActivity activity = Robolectric.buildActivity(AllCourseActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(null, list.getAdapter());
    }
}
