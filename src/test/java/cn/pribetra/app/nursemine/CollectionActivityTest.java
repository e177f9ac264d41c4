/*
 * Exercises CollectionActivity against a freshly started backend. User 1's favourites are listed,
 * a favourite added on the server appears after a pull-down refresh, user 2 gets the empty view,
 * and a tapped row opens its story. The tests read the activity's fields mLv, empty_view and page,
 * and drive the pull with raw touch events sent to the pull-to-refresh view.
 */
package cn.pribetra.app.nursemine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import cn.pribetra.app.nursenews.activity.NewsDetailActivity;
import cn.pribetra.app.nursenews.bean.News;
import cn.pribetra.app.system.activity.min.MineTestSupport;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import network.ApiClients;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

/** The news favourites screen lists the signed-in user's favourites and reloads them when pulled down. */
@RunWith(RobolectricTestRunner.class)
public class CollectionActivityTest {
    private BackendServer server;

    @Before
    public void setUp() {
        // Each test signs in its own user after the server is up.
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
    }

    @After
    public void tearDown() {
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    @Test
    public void listsTheFavouritesAndReloadsWhenPulled() throws Exception {
        MineTestSupport.signIn("1");
        // The manifest declares it (this throws NameNotFoundException otherwise).
        Context app = RuntimeEnvironment.getApplication();
        app.getPackageManager().getActivityInfo(new ComponentName(app, CollectionActivity.class), 0);
        CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class).setup().get();
        // mLv wraps the real ListView, so counts and rows are read from the inner one.
        ListView list = activity.mLv.getRefreshableView();
        // User 1 starts with two favourites.
        MineTestSupport.waitUntil(() -> list.getCount() == 2);
        // Advances the main looper by 100 ms so that work the list posts or delays runs before the
        // text checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(MineTestSupport.shows(list, "护士资格考试报名时间公布"));
        assertTrue(MineTestSupport.shows(list, "静脉输液的五个要点"));
        assertEquals(View.GONE, activity.empty_view.getVisibility());

        // Added on the server only; the screen does not see it until it reloads.
        favourite("1", "603");
        pullDown(activity);
        // After the refresh ends, the reloaded list is expected to hold three rows.
        MineTestSupport.waitUntil(() -> !activity.mLv.isRefreshing());
        assertEquals(3, list.getCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(MineTestSupport.shows(list, "夜班护士的作息建议"));
    }

    @Test
    public void showsTheEmptyViewWithoutFavourites() {
        MineTestSupport.signIn("2");
        CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class).setup().get();
        // page reaching 2 is taken as the sign that the first load has answered.
        MineTestSupport.waitUntil(() -> activity.page == 2);
        assertEquals(0, activity.mLv.getRefreshableView().getCount());
        assertEquals(View.VISIBLE, activity.empty_view.getVisibility());
        // Pulled while only its empty view shows, the list asks again.
        pullDown(activity);
        MineTestSupport.waitUntil(() -> !activity.mLv.isRefreshing());
    }

    @Test
    public void aTappedFavouriteOpensItsStory() {
        MineTestSupport.signIn("1");
        CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class).setup().get();
        ListView list = activity.mLv.getRefreshableView();
        // Waiting for two laid-out children, not only two items, lets getChildAt(0) return a row.
        MineTestSupport.waitUntil(() -> list.getCount() == 2 && list.getChildCount() == 2);
        list.getChildAt(0).performClick();
        // The row was tapped inside the activity, so the activity's shadow holds the started
        // intent.
        Intent story = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), story.getComponent().getClassName());
        // The story receives the tapped row's News as a parcelable, matched here by id.
        assertEquals(((News) list.getItemAtPosition(0)).getId(), ((News) story.getParcelableExtra("one_news")).getId());
    }

    /** Marks a news item as the user's favourite the way the news detail screen does. */
    private static void favourite(String userId, String newsId) {
        Map<String, String> params = new HashMap<>();
        params.put("articleId", newsId);
        params.put("method", "favorite");
        params.put("operateId", "3");
        // With isCancel 0 the call adds the favourite, which is why the list grows from 2 to 3.
        params.put("isCancel", "0");
        params.put("userId", userId);
        // blockingFirst waits for the server's answer, so the favourite exists before the pull.
        ApiClients.getIpService().operate(params).blockingFirst();
    }

    /** Drags the list down from its top past the refresh threshold and lets go. */
    private static void pullDown(CollectionActivity activity) {
        long t = SystemClock.uptimeMillis();
        View ptr = activity.mLv;
        // All four events share down time t, as events of one gesture must, and their event times
        // step by 10 ms.
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 400, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, 500, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10, 500, 0));
        // The refreshing state is already set when the last event returns.
        assertTrue(activity.mLv.isRefreshing());
    }
}
