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


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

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
}
