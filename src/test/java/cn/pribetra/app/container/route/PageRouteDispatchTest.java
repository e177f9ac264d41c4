/*
 * Tests how action JSON and page codes turn into started screens. A page code goes first to its
 * main-screen tab, then to a registered carrier activity, then to the generic page host, and an
 * unknown code starts nothing. Action JSON is read for its type and first real payload; unknown
 * types are refused and reported, and close finishes the caller. A route table built from node
 * JSON orders children, follows jump targets, builds paths and hides entries by visible scope.
 */
package cn.pribetra.app.container.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import cn.pribetra.app.MainActivity;
import cn.pribetra.app.R;
import cn.pribetra.app.container.GenericPageActivity;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.container.page.VipBlocks;
import cn.pribetra.app.layer.LayerPageActivity;
import cn.pribetra.app.system.activity.home.DiscoverPageActivity;
import cn.pribetra.app.system.activity.home.NewsListActivity;
import cn.pribetra.app.system.activity.learn.LearnReportActivity;
import cn.pribetra.app.system.activity.min.MineTestSupport;
import cn.pribetra.app.system.activity.web.WebActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.UserAgreementManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The container's routes: an action or page code leads to the screen it names. */
@RunWith(RobolectricTestRunner.class)
public class PageRouteDispatchTest {

    private Activity from;

    /**
     * Each test starts from an empty store and the shipped config with the agreement accepted, and
     * opens screens from a fresh plain activity.
     */
    @Before
    public void setUp() {
        MineTestSupport.clearStore();
        RenderConfigProvider.resetCache();
        UserAgreementManager.setAgreed(true);
        from = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void clearUser() {
        // Removes the cache file the discover test writes and resets the provider, so that
        // download does not reach later tests.
        new File(from.getFilesDir(), "render_config_cache.json").delete();
        RenderConfigProvider.resetCache();
        MineTestSupport.clearStore();
    }

    /**
     * Takes and consumes the next Intent started from the caller, or returns null when nothing was
     * started.
     */
    private Intent next() {
        return shadowOf(from).getNextStartedActivity();
    }

    @Test
    public void aPageActionOpensTheDiscoverPageWithItsConfiguredNewsRow() throws Exception {
        // A downloaded config that gives the discover page a news entry row.
        try (FileOutputStream out = new FileOutputStream(new File(from.getFilesDir(), "render_config_cache.json"))) {
            out.write(("{\"pages\":[{\"pageCode\":\"discover_page\",\"regions\":[{\"regionCode\":\"news_list\","
                    + "\"containerType\":\"list\",\"sort\":1}]}]}").getBytes(StandardCharsets.UTF_8));
        }
        // Resetting the cache makes the provider read the file just written.
        RenderConfigProvider.resetCache();

        // A page action carries its page code, and discover_page opens DiscoverPageActivity rather
        // than the generic host.
        assertTrue(ActionRouter.dispatch(from, new JSONObject("{\"type\":\"page\",\"pageCode\":\"discover_page\"}")));
        Intent started = next();
        assertEquals(DiscoverPageActivity.class.getName(), started.getComponent().getClassName());

        DiscoverPageActivity page = Robolectric.buildActivity(DiscoverPageActivity.class, started).setup().get();
        TextView title = page.findViewById(R.id.tv_discover_title);
        assertEquals(page.getString(R.string.copy_discover_title), title.getText().toString());
        TextView news = page.findViewById(R.id.tv_discover_news);
        assertEquals(page.getString(R.string.copy_discover_news), news.getText().toString());
        // The configured news row is clickable and opens the news list.
        page.findViewById(R.id.li_discover_news).performClick();
        assertEquals(NewsListActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pageCodesGoToTheirTabCarrierOrGenericHostInThatOrder() {
        assertTrue(PageRouteDispatch.openKey(from, "question_bank_home"));
        Intent tab = next();
        assertEquals(MainActivity.class.getName(), tab.getComponent().getClassName());
        // question_bank_home is a main-screen tab, so MainActivity is started with the tab name
        // "news" as an extra.
        assertEquals("news", tab.getStringExtra(PageCarrierMap.EXTRA_MAIN_TAB));

        // report_page is also a configured page, but its registered carrier wins.
        assertTrue(PageRouteDispatch.openKey(from, "report_page"));
        assertEquals(LearnReportActivity.class.getName(), next().getComponent().getClassName());

        // CouponActivity ends at the generic host, which receives it as its page code extra.
        assertTrue(PageRouteDispatch.openKey(from, "CouponActivity"));
        Intent generic = next();
        assertEquals(GenericPageActivity.class.getName(), generic.getComponent().getClassName());
        assertEquals("CouponActivity", generic.getStringExtra(GenericPageActivity.EXTRA_PAGE_CODE));

        assertFalse(PageRouteDispatch.openKey(from, "no_such_page"));
        assertNull(next());

        // Layer pages take a prefixed code, so "vip" becomes "layer_page.vip".
        VipBlocks.openLayerPage(from, "vip");
        Intent layer = next();
        assertEquals(LayerPageActivity.class.getName(), layer.getComponent().getClassName());
        assertEquals("layer_page.vip", layer.getStringExtra(LayerPageActivity.EXTRA_LAYER_PAGE_CODE));
    }

    @Test
    public void actionJsonPicksTheFirstRealPayloadAndRefusesUnknownTypes() throws Exception {
        // The payload field holds the string "null", which is passed over for the url field, so
        // the web screen gets the url. startsWith allows extra text after it.
        assertTrue(ActionRouter.dispatch(from,
                new JSONObject("{\"jump_type\":\"url\",\"payload\":\"null\",\"url\":\"https://example.org/a\"}")));
        Intent web = next();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("share_url"), web.getStringExtra("share_url").startsWith("https://example.org/a"));

        assertFalse(ActionRouter.dispatch(from, new JSONObject("{\"type\":\"teleport\",\"url\":\"x\"}")));
        // The refusal is recorded, and lastReport starts with the resolved type, UNKNOWN.
        assertTrue(ActionRouter.lastReport(), ActionRouter.lastReport().startsWith("type=UNKNOWN"));
        // An h5 action with no url is refused as well, and neither refusal started anything.
        assertFalse(ActionRouter.dispatch(from, new JSONObject("{\"type\":\"h5\"}")));
        assertNull(next());

        assertTrue(ActionRouter.dispatch(from, new JSONObject("{\"type\":\"close\"}")));
        assertTrue(from.isFinishing());
    }

    @Test
    public void theTreeOrdersChildrenFollowsJumpTargetsAndHidesByScope() throws Exception {
        // Nodes may use camelCase or snake_case keys. "off" is disabled with enabled 0, and x and
        // y are each other's parent, forming a cycle.
        PageRouteTable table = PageRouteDispatch.tableOf(new JSONObject("{\"nodes\":["
                + "{\"pageCode\":\"home\"},"
                + "{\"page_code\":\"b\",\"parent_code\":\"home\",\"sort\":2},"
                + "{\"pageCode\":\"a\",\"parentCode\":\"home\",\"sort\":1,\"jumpTarget\":\"report_page\",\"visibleScope\":\"login\"},"
                + "{\"pageCode\":\"off\",\"parentCode\":\"home\",\"sort\":0,\"enabled\":0},"
                + "{\"pageCode\":\"x\",\"parentCode\":\"y\"},{\"pageCode\":\"y\",\"parentCode\":\"x\"}]}"));

        // Children come sorted by sort, a (1) before b (2). The disabled "off" is left out even
        // though its sort is 0.
        List<PageRouteTable.Entry> kids = table.childrenOf("home");
        assertEquals("a", kids.get(0).pageCode);
        assertEquals("b", kids.get(1).pageCode);
        assertEquals(2, kids.size());
        // report_page is the jump target of a, the first child of home.
        assertEquals("report_page", table.nextTargetOf("home"));
        // b has no jump target, so its target is its own code.
        assertEquals("b", table.find("b").target());
        assertEquals(Arrays.asList("home", "b"), table.pathTo("b"));
        // x and y never reach a root, so the path is empty rather than endless.
        assertTrue(table.pathTo("x").isEmpty());

        // Signed out, a is hidden by its login scope and only b stays. Once a user id is stored,
        // both show.
        assertEquals(1, PageRouteDispatch.filterVisible(from, kids).size());
        AppPreferences.getInstance().putString("user_id", "u1");
        assertEquals(2, PageRouteDispatch.filterVisible(from, kids).size());
    }
}
