/*
 * Tests the news tab that NewsListActivity shows, against a fresh BackendServer. The NewsNavBar
 * chips and the ViewPager each hold three tabs. Every tab is a NewsListFragment child of the
 * NewsFragment in news_list_body, and its RecyclerView adapter fills from the server. Tests wait
 * on the looper for tabs, rows and banner covers, then check titles, the tab chosen by a news_zone
 * extra, the layout at a fixed screen size, and that revisited tabs do not repeat their banner or
 * rows. tearDown also clears HjApplication's static daoSession, which one test opens.
 */
package cn.pribetra.app.nursenews.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.news.fragment.NewsListFragment;

import cn.pribetra.app.R;
import cn.pribetra.app.app.HjApplication;
import cn.pribetra.app.nursenews.activity.SearchActivity;
import cn.pribetra.app.nursenews.adapter.NewsRecyclerAdapter;
import cn.pribetra.app.nursenews.view.NewsNavBar;
import cn.pribetra.app.system.activity.home.NewsListActivity;
import cn.pribetra.app.system.activity.min.MineTestSupport;
import cn.pribetra.app.view.CommonTitleBar;



import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.BackendServer;

/** The news tab, as NewsListActivity shows it: its type tabs and the news of the first tab. */
@RunWith(RobolectricTestRunner.class)
public class NewsFragmentTest {
    private BackendServer server;

    @Before
    public void setUp() {
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
        // daoSession is static, so it outlives each activity. set(null, null) passes no instance
        // because the field is static, then stores null.
        Field cache = HjApplication.class.getDeclaredField("daoSession");
        cache.setAccessible(true);
        cache.set(null, null);
    }


    /**
     * Reads the label of the chip that the bar's layout manager has laid out at this position.
     * findViewByPosition returns null for a chip not laid out yet, so callers wait for the adapter
     * and idle the looper first.
     */
    private static String chip(NewsNavBar bar, int position) {
        View item = bar.getLayoutManager().findViewByPosition(position);
        return ((TextView) item.findViewById(R.id.tv)).getText().toString();
    }

    @Test
    public void listsTheTypesAsTabsAndTheNewsOfTheFirstTab() {
        NewsListActivity activity = Robolectric.buildActivity(NewsListActivity.class).setup().get();
        NewsNavBar bar = activity.findViewById(R.id.news_nav_bar);
        // The bar's adapter appears only after the types arrive from the server, so both its
        // presence and its count of 3 are polled.
        MineTestSupport.waitUntil(() -> bar.getAdapter() != null && bar.getAdapter().getItemCount() == 3);
        // The extra idle lets the bar lay out its chips, so chip finds their views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals("热门", chip(bar, 0));
        assertEquals("护理资讯", chip(bar, 1));

        NewsFragment page = (NewsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.news_list_body);
        NewsListFragment first = null;
        // The match is found by the position argument each child was created with, not by the
        // order that getFragments returns.
        for (Fragment f : page.getChildFragmentManager().getFragments()) {
            if (f instanceof NewsListFragment && f.getArguments().getInt("position") == 0) {
                first = (NewsListFragment) f;
            }
        }
        RecyclerView list = first.getView().findViewById(R.id.recycler);
        NewsRecyclerAdapter adapter = (NewsRecyclerAdapter) list.getAdapter();
        MineTestSupport.waitUntil(() -> !adapter.getData().isEmpty());
        assertEquals("护士资格考试报名时间公布", adapter.getData().get(0).getTitle());
    }

    @Test
    public void aZoneFromTheIntentOpensItsTabWithoutTheLeadingNumber() {
        // The zone string begins with a tab number, and the activity must use it to open the pager
        // at index 2.
        Intent intent = new Intent().putExtra("news_zone", "2 - 职场生活");
        NewsListActivity activity = Robolectric.buildActivity(NewsListActivity.class, intent).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // The pager's adapter is set only after the tabs load, so the test waits for 3 pages
        // before reading the current item.
        MineTestSupport.waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3);
        assertEquals(2, pager.getCurrentItem());
    }

    /** On a 360x740dp phone the title bar keeps its 48dp and the tabs and the list sit on screen below it. */
    @Test
    @Config(qualifiers = "w360dp-h740dp-xhdpi")
    public void theTabsAndListSitOnScreenBelowA48dpTitleBar() {
        NewsListActivity activity = Robolectric.buildActivity(NewsListActivity.class).setup().get();
        // Idling runs the pending layout pass, so the views below have real sizes and positions.
        shadowOf(Looper.getMainLooper()).idle();
        View bar = activity.findViewById(R.id.title_bar);
        View tabs = activity.findViewById(R.id.news_nav_bar);
        View list = activity.findViewById(R.id.viewpager);
        // xhdpi: 2 px a dp.
        assertEquals(96, bar.getHeight());
        // The tabs must start exactly where the title bar ends, with no other bar or gap between
        // them.
        assertEquals(bar.getBottom(), tabs.getTop());
        // At 740dp and xhdpi the screen is 1480 px tall. The list must be taller than 1000 px and
        // end within the decor view, so it is on screen and fills most of it.
        assertTrue(list.getHeight() > 1000 && list.getBottom() <= activity.getWindow().getDecorView().getHeight());
    }

    /** The page's bar shows its title and the search button its code wires; the top story's banner shows its cover. */
    @Test
    public void theBarShowsTitleAndSearchAndTheBannerTheTopStorysCover() {
        NewsListActivity activity = Robolectric.buildActivity(NewsListActivity.class).setup().get();
        CommonTitleBar bar = activity.findViewById(R.id.title_bar);
        assertEquals("资讯", bar.getTitle());
        View search = bar.findViewById(R.id.img_right);
        // isShown is true only when the button and all of its ancestors are visible.
        assertTrue(search.isShown());
        MineTestSupport.click(search);
        assertEquals(SearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        NewsFragment page = (NewsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.news_list_body);
        MineTestSupport.waitUntil(() -> page.getChildFragmentManager().getFragments().size() > 0);
        Fragment first = page.getChildFragmentManager().getFragments().get(0);
        // The banner holds its own pager that reuses the viewpager id, so the search is scoped
        // through banner to pick that pager.
        ViewGroup covers = first.getView().findViewById(R.id.banner).findViewById(R.id.viewpager);
        // A drawable on the first cover shows that the image was actually loaded, not only that a
        // page view exists.
        MineTestSupport.waitUntil(() -> covers.getChildCount() > 0 && ((ImageView) covers.getChildAt(0)).getDrawable() != null);
    }

    /** The 职场生活 tab (category 2) opened from its zone shows its top story's cover in the banner above its list. */
    @Test
    public void theCategory2TabsBannerShowsItsTopStorysCover() {
        Intent intent = new Intent().putExtra("news_zone", "2 - 职场生活");
        NewsListActivity activity = Robolectric.buildActivity(NewsListActivity.class, intent).setup().get();
        NewsFragment page = (NewsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.news_list_body);
        MineTestSupport.waitUntil(() -> {
            for (Fragment f : page.getChildFragmentManager().getFragments()) {
                // getView is checked because the pager can create a fragment before its view
                // exists. The wait returns false until position 2's banner has a loaded cover.
                if (f instanceof NewsListFragment && f.getArguments().getInt("position") == 2 && f.getView() != null) {
                    ViewGroup covers = f.getView().findViewById(R.id.banner).findViewById(R.id.viewpager);
                    return covers.getChildCount() > 0 && ((ImageView) covers.getChildAt(0)).getDrawable() != null;
                }
            }
            return false;
        });
    }

    /** 热门 -> 职场生活 -> 热门 -> 职场生活: each tab whose view the pager built again shows its banner and its rows once. */
    @Test
    public void aTabThatComesBackShowsItsBannerAndRowsOnce() {
        // The news cache is open, as after the guide page: 职场生活 lists the stories 热门 stored.
        HjApplication.getInstance().startBackgroundInit();
        // The DAO session is opened in the background, so the test waits for it before the list
        // screen uses the cache.
        MineTestSupport.waitUntil(() -> HjApplication.getDaoSession() != null);
        NewsListActivity activity = Robolectric.buildActivity(NewsListActivity.class).setup().get();
        NewsNavBar bar = activity.findViewById(R.id.news_nav_bar);
        MineTestSupport.waitUntil(() -> bar.getAdapter() != null && bar.getAdapter().getItemCount() == 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        NewsFragment page = (NewsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.news_list_body);
        // Tabs 0 and 2 alternate twice, so each one is shown, left and shown again. A ViewPager
        // keeps one page on either side by default, so moving between 0 and 2 can drop the other
        // tab's view and force a rebuild on return.
        for (int tab : new int[] {0, 2, 0, 2}) {
            // Only a tab that is not already current is clicked; the first round starts on tab 0
            // and needs no click.
            if (tab != ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem()) {
                MineTestSupport.click(bar.getLayoutManager().findViewByPosition(tab).findViewById(R.id.tv));
            }
            // The tag uses the format FragmentPagerAdapter gives its pages, "android:switcher:"
            // plus the pager id and the position, so it finds this tab's fragment directly.
            Fragment shown = page.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + tab);
            RecyclerView list = shown.getView().findViewById(R.id.recycler);
            NewsRecyclerAdapter adapter = (NewsRecyclerAdapter) list.getAdapter();
            MineTestSupport.waitUntil(() -> {
                View banner = list.findViewById(R.id.banner);
                ViewGroup covers = banner == null ? null : banner.findViewById(R.id.viewpager);
                return !adapter.getData().isEmpty() && covers != null && covers.getChildCount() > 0
                        && ((ImageView) covers.getChildAt(0)).getDrawable() != null;
            });
            // Exactly one header view: a rebuilt tab must not add its banner header a second time.
            assertEquals(1, adapter.getHeaderLayout().getChildCount());
            Set<String> ids = new HashSet<>();
            // ids.add returns false for an id already seen, so a duplicated row fails with its
            // title as the message.
            adapter.getData().forEach(news -> assertTrue(news.getTitle(), ids.add(news.getId())));
        }
    }

    /** The app theme draws no action bar: the page's own title bar is its only bar. */
    @Test
    public void theAppThemeHasNoActionBarAboveThePagesOwnBar() {
        NewsListActivity activity = Robolectric.buildActivity(NewsListActivity.class).setup().get();
        // getSupportActionBar returns null when the activity's theme provides no action bar.
        assertNull(activity.getSupportActionBar());
    }
}
