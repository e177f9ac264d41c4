/*
 * Drives NewsDetailActivity under Robolectric against a BackendServer that each test starts
 * afresh. A story reaches the page in one of two ways: through NewsDetailActivity.launch from a
 * plain caller, or by tapping the first row of the first tab in NewsListActivity. In both cases
 * the captured Intent is then used to build the detail activity. Ups, stars and comments are made
 * by clicking its views, and the results are checked on the page and also in the server's own
 * records, which storedUps reads. parcelled sends an Intent through a Parcel so its extras are
 * rebuilt as they would be between screens on a device.
 */
package cn.pribetra.app.nursenews.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.news.fragment.NewsListFragment;

import cn.pribetra.app.R;
import cn.pribetra.app.nursenews.adapter.NewsRecyclerAdapter;
import cn.pribetra.app.nursenews.bean.News;
import cn.pribetra.app.nursenews.fragment.NewsFragment;
import cn.pribetra.app.system.activity.home.NewsListActivity;
import cn.pribetra.app.system.activity.min.MineTestSupport;
import cn.pribetra.app.uilts.UserAgreementManager;

import com.google.gson.JsonObject;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/** A story opened from a news list: its page (served by the stand-in) loads, its bar shows the counts, the view counts. */
@RunWith(RobolectricTestRunner.class)
public class NewsDetailActivityTest {
    /**
     * Started in setUp and stopped in tearDown. Its baseUrl builds the story links, and storedUps
     * reads its private store.
     */
    private BackendServer server;

    @Before
    public void setUp() {
        // The store is cleared before the server starts and again after it stops, so every test
        // begins from the same state.
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
    }

    @After
    public void tearDown() {
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    @Test
    public void loadsTheStoryAndShowsLargeCountsInTenThousands() {
        // The story is built by hand, so its link and counts are exactly the values the assertions
        // below expect.
        News news = new News();
        news.setId("602");
        news.setTitle("静脉输液的五个要点");
        news.setLink(server.baseUrl() + "files/news602");
        // 25999 / 10000 = 2.5999, and the expected "2万" keeps only the whole part rather than
        // rounding it to 3 or showing 2.6.
        news.setUpCount(25999);
        // A count below ten thousand is expected to appear unchanged, as "3".
        news.setCommentCount(3);
        // A bare Activity is the caller, so the Intent that launch starts can be captured from its
        // shadow without a real list screen.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        NewsDetailActivity.launch(caller, news);
        // launch only starts the activity. The Intent it produced is taken from the caller's
        // shadow and replayed below to build the detail page.
        Intent started = shadowOf(caller).getNextStartedActivity();

        NewsDetailActivity activity = Robolectric.buildActivity(NewsDetailActivity.class, started).setup().get();
        WebView page = activity.findViewById(R.id.web_view);
        // Robolectric's WebView shadow records the last URL it was asked to load, so the story's
        // link can be compared exactly.
        assertEquals(server.baseUrl() + "files/news602", shadowOf(page).getLastLoadedUrl());
        assertEquals("2万", ((TextView) activity.findViewById(R.id.tv_up_all)).getText().toString());
        assertEquals("3", ((TextView) activity.findViewById(R.id.tv_comment_all)).getText().toString());
    }

    @Test
    public void aSecondUpTapTakesTheUpBack() {
        // Agreement and sign-in are set before the page opens. Without a signed-in reader, an up
        // tap opens the login page and sends nothing, as the signed-out test below checks.
        UserAgreementManager.setAgreed(true);
        MineTestSupport.signIn("1");
        News news = new News();
        news.setId("602");
        // This link is never asserted here; only the up records matter.
        news.setLink(server.baseUrl() + "news/602");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        NewsDetailActivity.launch(caller, news);
        NewsDetailActivity activity = Robolectric.buildActivity(NewsDetailActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        // The first tap should add one up record. The wait polls storedUps because the write has
        // not finished when click returns.
        MineTestSupport.click(activity.findViewById(R.id.up_cb));
        MineTestSupport.waitUntil(() -> storedUps() == 1);
        // A second tap on the same checkbox must remove the record, bringing the count back to 0
        // rather than storing a second up.
        MineTestSupport.click(activity.findViewById(R.id.up_cb));
        MineTestSupport.waitUntil(() -> storedUps() == 0);
    }

    /** The stand-in's up records (its store has no read route for them). */
    private int storedUps() {
        // The private store field and its all method are reached by reflection, so renaming either
        // in BackendServer makes this helper fail with a ReflectiveOperationException.
        try {
            Field field = BackendServer.class.getDeclaredField("store");
            field.setAccessible(true);
            Object store = field.get(server);
            Method all = store.getClass().getDeclaredMethod("all", String.class);
            all.setAccessible(true);
            int n = 0;
            // The stand-in writes its store under the store's lock.
            synchronized (store) {
                // Only "operate" records whose method is "up" are counted; every other operate
                // record is skipped. The unchecked cast relies on all returning JsonObject items.
                for (JsonObject o : (List<JsonObject>) all.invoke(store, "operate")) {
                    if ("up".equals(o.get("method").getAsString())) n++;
                }
            }
            return n;
        } catch (ReflectiveOperationException e) {
            // Wrapping the checked exception keeps storedUps free of throws clauses, so it can be
            // used inside the waitUntil conditions.
            throw new AssertionError(e);
        }
    }

    /**
     * Finds the NewsListFragment for pager position 0 inside the NewsFragment in news_list_body,
     * and returns its list's adapter once that adapter holds rows. Both waits are needed because
     * the child fragments and the rows appear only after the looper has run and the server has
     * answered. If no child has position 0, this throws AssertionError.
     */
    private static NewsRecyclerAdapter firstTab(NewsListActivity list) {
        NewsFragment page = (NewsFragment) list.getSupportFragmentManager().findFragmentById(R.id.news_list_body);
        MineTestSupport.waitUntil(() -> page.getChildFragmentManager().getFragments().size() > 0);
        for (Fragment f : page.getChildFragmentManager().getFragments()) {
            // The instanceof test runs first, so getArguments is read only on NewsListFragment
            // children. position is the pager index each list was created for.
            if (f instanceof NewsListFragment && f.getArguments().getInt("position") == 0) {
                NewsRecyclerAdapter adapter = (NewsRecyclerAdapter) ((RecyclerView) f.getView().findViewById(R.id.recycler)).getAdapter();
                MineTestSupport.waitUntil(() -> !adapter.getData().isEmpty());
                return adapter;
            }
        }
        throw new AssertionError("no first tab");
    }

    @Test
    public void aStoredStoryOpensFromTheListOnTheStandInsPageAndCountsTheView() {
        NewsListActivity list = Robolectric.buildActivity(NewsListActivity.class).setup().get();
        NewsRecyclerAdapter adapter = firstTab(list);
        News story = adapter.getData().get(0);
        // The first row of tab 0 must be the story whose page is files/news601. It is checked by
        // title here and by URL below.
        assertEquals("护士资格考试报名时间公布", story.getTitle());
        // The click listener is called directly with a null view and position 0, so the listener
        // must not need the row's view.
        adapter.getOnItemClickListener().onItemClick(adapter, null, 0);
        Intent started = shadowOf(list).getNextStartedActivity();

        NewsDetailActivity activity = Robolectric.buildActivity(NewsDetailActivity.class, started).setup().get();
        // The detail page must stay open when built from the Intent that the list started.
        assertFalse(activity.isFinishing());
        assertEquals(server.baseUrl() + "files/news601", shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl());

        // Each poll builds a new NewsListActivity, so the view count is read from a fresh load
        // rather than from the list already on screen. It must reach 11 after this opening.
        MineTestSupport.waitUntil(() -> firstTab(Robolectric.buildActivity(NewsListActivity.class).setup().get()).getData().get(0).getViewCount() == 11);
    }

    /** A story the reader starred, upped and commented twice on opens from the list starred and upped, with the stored counts. */
    @Test
    public void aStoryFromTheListCarriesTheReadersStarUpAndCounts() {
        UserAgreementManager.setAgreed(true);
        MineTestSupport.signIn("1");
        // Seeded: user 1 starred story 601. An up and two comments are made on its page now.
        NewsListActivity list = Robolectric.buildActivity(NewsListActivity.class).setup().get();
        NewsRecyclerAdapter adapter = firstTab(list);
        adapter.getOnItemClickListener().onItemClick(adapter, null, 0);
        // parcelled rebuilds the Intent's extras from written bytes, so the detail page works on
        // its own copy of the story rather than on the list's object.
        NewsDetailActivity page = Robolectric.buildActivity(NewsDetailActivity.class,
                parcelled(shadowOf(list).getNextStartedActivity())).setup().get();
        // One up is written and awaited before commenting, so the reopened page can show an up
        // count of "1".
        MineTestSupport.click(page.findViewById(R.id.up_cb));
        MineTestSupport.waitUntil(() -> storedUps() == 1);
        android.widget.EditText comment = page.findViewById(R.id.comment_edit);
        // The two comments are sent one after another. Waiting for the box to clear keeps each
        // send from overlapping the text of the next.
        for (String text : new String[] {"很有用", "已报名"}) {
            comment.setText(text);
            MineTestSupport.click(page.findViewById(R.id.send_tv));
            MineTestSupport.waitUntil(() -> comment.getText().length() == 0);
        }
        // The page is finished and a new list is built, so the reopened story comes from a new
        // load rather than from the object the first page changed.
        page.finish();
        NewsListActivity again = Robolectric.buildActivity(NewsListActivity.class).setup().get();
        NewsRecyclerAdapter reloaded = firstTab(again);
        reloaded.getOnItemClickListener().onItemClick(reloaded, null, 0);
        NewsDetailActivity activity = Robolectric.buildActivity(NewsDetailActivity.class,
                parcelled(shadowOf(again).getNextStartedActivity())).setup().get();
        // isFavorite is read as a field of the activity. The star was seeded; the single up and
        // the two comments were written above, which gives "1" and "2".
        assertTrue(activity.isFavorite);
        assertTrue(((android.widget.CheckBox) activity.findViewById(R.id.up_cb)).isChecked());
        assertEquals("1", ((TextView) activity.findViewById(R.id.tv_up_all)).getText().toString());
        assertEquals("2", ((TextView) activity.findViewById(R.id.tv_comment_all)).getText().toString());
    }

    /** A story starred and upped on its page and closed reopens from the same list starred and upped, the up counted (the story goes as a parcel, as on a device). */
    @Test
    public void aStoryStarredUppedAndClosedReopensStarredAndUppedFromTheList() {
        UserAgreementManager.setAgreed(true);
        // Reader 2 is used because the seeded star on story 601 belongs to reader 1, so this page
        // must open unstarred.
        MineTestSupport.signIn("2");
        NewsListActivity list = Robolectric.buildActivity(NewsListActivity.class).setup().get();
        NewsRecyclerAdapter adapter = firstTab(list);
        adapter.getOnItemClickListener().onItemClick(adapter, null, 0);
        NewsDetailActivity activity = Robolectric.buildActivity(NewsDetailActivity.class,
                parcelled(shadowOf(list).getNextStartedActivity())).setup().get();
        assertFalse(activity.isFavorite);
        // The up count is kept as text so the reopened page can be compared with it plus one.
        String ups = ((TextView) activity.findViewById(R.id.tv_up_all)).getText().toString();
        MineTestSupport.click(activity.findViewById(R.id.collected_tv));
        // The star is awaited before the up tap. The up tap itself is not awaited before
        // finishing.
        MineTestSupport.waitUntil(() -> activity.isFavorite);
        MineTestSupport.click(activity.findViewById(R.id.up_cb));
        activity.finish();
        // The same adapter opens the story again without reloading the list, so the star and up
        // must reach the reopened page from the list's copy of the story.
        adapter.getOnItemClickListener().onItemClick(adapter, null, 0);
        NewsDetailActivity again = Robolectric.buildActivity(NewsDetailActivity.class,
                parcelled(shadowOf(list).getNextStartedActivity())).setup().get();
        assertTrue(again.isFavorite);
        assertTrue(((android.widget.CheckBox) again.findViewById(R.id.up_cb)).isChecked());
        // Example: if ups was "5", the reopened bar must show "6". parseInt works only while the
        // count has no 万 unit.
        assertEquals(String.valueOf(Integer.parseInt(ups) + 1), ((TextView) again.findViewById(R.id.tv_up_all)).getText().toString());
    }

    /** A signed-out reader's 赞 opens the login page and changes nothing: the page stays unticked, its count as before, nothing is sent; the story closed reopens from the list not upped. */
    @Test
    public void aSignedOutReadersUpOpensLoginAndIsNotWrittenBack() {
        // Agreement is set, but no reader signs in.
        UserAgreementManager.setAgreed(true);
        NewsListActivity list = Robolectric.buildActivity(NewsListActivity.class).setup().get();
        NewsRecyclerAdapter adapter = firstTab(list);
        adapter.getOnItemClickListener().onItemClick(adapter, null, 0);
        NewsDetailActivity activity = Robolectric.buildActivity(NewsDetailActivity.class,
                parcelled(shadowOf(list).getNextStartedActivity())).setup().get();
        String ups = ((TextView) activity.findViewById(R.id.tv_up_all)).getText().toString();
        MineTestSupport.click(activity.findViewById(R.id.up_cb));
        // Instead of writing an up, the tap must start LoginActivity, which is read from the
        // activity's shadow.
        assertEquals(cn.pribetra.app.system.activity.login.LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(((android.widget.CheckBox) activity.findViewById(R.id.up_cb)).isChecked());
        assertEquals(ups, ((TextView) activity.findViewById(R.id.tv_up_all)).getText().toString());
        // storedUps reads the server directly, so 0 shows that no up request reached it, not
        // merely that the checkbox stayed unticked.
        assertEquals(0, storedUps());
        activity.finish();
        // Reopening from the same adapter checks that the refused up was not written into the
        // list's copy of the story either.
        adapter.getOnItemClickListener().onItemClick(adapter, null, 0);
        NewsDetailActivity again = Robolectric.buildActivity(NewsDetailActivity.class,
                parcelled(shadowOf(list).getNextStartedActivity())).setup().get();
        assertFalse(((android.widget.CheckBox) again.findViewById(R.id.up_cb)).isChecked());
        assertEquals(ups, ((TextView) again.findViewById(R.id.tv_up_all)).getText().toString());
    }

    /**
     * Writes the Intent into a Parcel and reads a new Intent back from it, so the extras are
     * rebuilt from the bytes instead of being shared with the original Intent.
     */
    private static Intent parcelled(Intent intent) {
        android.os.Parcel parcel = android.os.Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Reading starts at the current position, so the parcel is rewound to 0; without this the
        // read would begin after the written data.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // The Parcel is returned to the pool only after the copy has been read out of it.
        parcel.recycle();
        return copy;
    }
}
