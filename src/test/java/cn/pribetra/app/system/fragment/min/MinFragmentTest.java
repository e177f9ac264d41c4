/*
 * Hosts MinFragment in a bare FragmentActivity against a local BackendServer, with user "1" signed
 * in and a nickname stored in preferences. Tests wait for the asynchronously filled name and body,
 * tap entries and check which activity each tap launches. The server starts before every case and
 * stops after it, and the store is cleared on both sides.
 */
package cn.pribetra.app.system.fragment.min;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.min.MineTestSupport;
import cn.pribetra.app.system.activity.min.GoodsCenterActivity;
import cn.pribetra.app.system.activity.min.MyOrderActivity;
import cn.pribetra.app.system.activity.min.MySettingActivity;
import cn.pribetra.app.uilts.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/**
 * The Mine tab greets the signed-in user by nickname, its gear opens the settings, its entries their pages; the page's
 * configured blocks show in its body with their words.
 */
@RunWith(RobolectricTestRunner.class)
public class MinFragmentTest {
    /**
     * Owned by a single test: started in setUp and stopped in tearDown.
     */
    private BackendServer server;

    @Before
    public void setUp() {
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
        MineTestSupport.signIn("1");
        // Written after signIn, so the value the screen shows is this nickname.
        AppPreferences.getInstance().putString("user_nickname", "小护士");
    }

    @After
    public void tearDown() {
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    @Test
    public void showsTheUserAndOpensSettings() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MinFragment fragment = new MinFragment();
        // commitNow runs the transaction at once, so getView is non-null on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        TextView name = fragment.getView().findViewById(R.id.tv_user_name);
        // Waits rather than asserting straight away, since the name appears some time after the
        // view exists.
        MineTestSupport.waitUntil(() -> "小护士".equals(name.getText().toString()));

        MineTestSupport.click(fragment.getView().findViewById(R.id.iv_mine_setting));
        // getNextStartedActivity removes the intent it returns, so each later check reads only the
        // activity its own tap launched.
        assertEquals(MySettingActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void myOrdersAndTheGoodsCenterOpenFromTheTab() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MinFragment fragment = new MinFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        MineTestSupport.click(fragment.getView().findViewById(R.id.li_my_order));
        assertEquals(MyOrderActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        MineTestSupport.click(fragment.getView().findViewById(R.id.li_product_center));
        assertEquals(GoodsCenterActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theMinePageBlocksShowTheirWords() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MinFragment fragment = new MinFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View body = fragment.getView().findViewById(R.id.mine_shell_body);
        // The nickname showing inside the body marks the blocks as filled before their words are
        // checked.
        MineTestSupport.waitUntil(() -> MineTestSupport.shows(body, "小护士"));
        for (String word : new String[]{"会员权益", "金币充值", "我的课程", "查看学习报告", "错题本"}) {
            assertTrue(word, MineTestSupport.shows(body, word));
        }
        // The new-features card must sit directly in the body, not deeper in the tree, and the
        // body must be shown.
        assertTrue(body.isShown() && fragment.getView().findViewById(R.id.card_mine_new_features).getParent() == body);
    }
}
