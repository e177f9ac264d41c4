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

import server.BackendServer;

/** The course list of a course type under the stored types' tabs, and the course search it opens. */
@RunWith(RobolectricTestRunner.class)
public class AllCourseActivityTest {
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
    public void listsTheCoursesOfTheTypeUnderItsTitle() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        AllCourseActivity.start(caller, "11", "1", "护士资格");
        Intent started = shadowOf(caller).getNextStartedActivity();
        AllCourseActivity activity = Robolectric.buildActivity(AllCourseActivity.class, started).setup().get();
        assertEquals("护士资格", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());

        RecyclerView list = activity.findViewById(R.id.recycler);
        AllCouserAdapter adapter = (AllCouserAdapter) list.getAdapter();
        MineTestSupport.waitUntil(() -> !adapter.getData().isEmpty());
        assertEquals("护士资格 基础精讲", adapter.getData().get(0).getCourseName());

        // The stored course types are the tabs, after "all"; the opened type's tab is selected, another lists its own.
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(4, tabs.getTabCount());
        assertEquals("护士资格", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
        assertEquals("执业药师", tabs.getTabAt(3).getText().toString());
        // A late answer of the opening's own type reload selects the opened type's tab again, as a slow network would.
        MineTestSupport.waitUntil(() -> {
            if (tabs.getSelectedTabPosition() != 3) tabs.getTabAt(3).select();
            return adapter.getData().size() == 1 && "执业药师 药学综合".equals(adapter.getData().get(0).getCourseName());
        });

        activity.findViewById(R.id.img_search).performClick();
        assertEquals(SearchMoreActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutItsExtrasTheListShowsTheMissingArgumentsState() {
        AllCourseActivity activity = Robolectric.buildActivity(AllCourseActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(null, list.getAdapter());
    }
}
