package cn.pribetra.app.nursenews.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.nursenews.bean.News;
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

/** A story opened from a news list: its page loads and its bar shows the counts. */
@RunWith(RobolectricTestRunner.class)
public class NewsDetailActivityTest {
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
    public void loadsTheStoryAndShowsLargeCountsInTenThousands() {
        News news = new News();
        news.setId("602");
        news.setTitle("静脉输液的五个要点");
        news.setLink(server.baseUrl() + "news/602");
        news.setUpCount(25999);
        news.setCommentCount(3);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        NewsDetailActivity.launch(caller, news);
        Intent started = shadowOf(caller).getNextStartedActivity();

        NewsDetailActivity activity = Robolectric.buildActivity(NewsDetailActivity.class, started).setup().get();
        WebView page = activity.findViewById(R.id.web_view);
        assertEquals(server.baseUrl() + "news/602", shadowOf(page).getLastLoadedUrl());
        assertEquals("2万", ((TextView) activity.findViewById(R.id.tv_up_all)).getText().toString());
        assertEquals("3", ((TextView) activity.findViewById(R.id.tv_comment_all)).getText().toString());
    }

    @Test
    public void aSecondUpTapTakesTheUpBack() {
        UserAgreementManager.setAgreed(true);
        MineTestSupport.signIn("1");
        News news = new News();
        news.setId("602");
        news.setLink(server.baseUrl() + "news/602");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        NewsDetailActivity.launch(caller, news);
        NewsDetailActivity activity = Robolectric.buildActivity(NewsDetailActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        MineTestSupport.click(activity.findViewById(R.id.up_cb));
        MineTestSupport.waitUntil(() -> storedUps() == 1);
        MineTestSupport.click(activity.findViewById(R.id.up_cb));
        MineTestSupport.waitUntil(() -> storedUps() == 0);
    }

    /** The stand-in's up records (its store has no read route for them). */
    private int storedUps() {
        try {
            Field field = BackendServer.class.getDeclaredField("store");
            field.setAccessible(true);
            Object store = field.get(server);
            Method all = store.getClass().getDeclaredMethod("all", String.class);
            all.setAccessible(true);
            int n = 0;
            // The stand-in writes its store under the store's lock.
            synchronized (store) {
                for (JsonObject o : (List<JsonObject>) all.invoke(store, "operate")) {
                    if ("up".equals(o.get("method").getAsString())) n++;
                }
            }
            return n;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
