/*
 * Checks the member purchase screens against a local backend seeded with a catalog for subject
 * 7100, with user 1 signed in unless a test switches users. The open helper builds a screen
 * directly from an intent, reading its varargs as key-value extra pairs. waitText waits for a view
 * to show a given text and then requires that the screen has not finished. The tests follow the
 * grid to the order and pay screens, check the server's error reasons in toasts, and read prices
 * on the tier, upgrade, grid detail and price note screens.
 */
package cn.pribetra.app.system.activity.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.min.MineTestSupport;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.CoinManager;


import network.ApiClients;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/** Member screens that sell from the catalog of subject 7100 (the stand-in's seeded grid "chapter": 30/90/365-day SKUs, one paper). */
@RunWith(RobolectricTestRunner.class)
public class MemberCatalogScreensTest {
    private BackendServer server;

    @Before
    public void setUp() {
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
        MineTestSupport.signIn("1");
    }

    @After
    public void tearDown() {
        // The signed-in id is removed explicitly before the server stops and the store is cleared.
        AppPreferences.getInstance().remove("user_id");
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    private static <T extends Activity> T open(Class<T> type, String... extras) {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), type);
        // Extras are read two at a time, so ("subjectCode", "7100") becomes one extra; the count
        // must be even, because an odd trailing key throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) it.putExtra(extras[i], extras[i + 1]);
        return Robolectric.buildActivity(type, it).setup().get();
    }

    private static void waitText(Activity activity, int id, String text) {
        TextView view = activity.findViewById(id);
        try {
            MineTestSupport.waitUntil(() -> text.equals(view.getText().toString()));
        } catch (AssertionError timedOut) {
            // On timeout the equality check reruns so the failure reports the expected and actual
            // text instead of a bare timeout.
            assertEquals(text, view.getText().toString());
        }
        // A screen that finished, for example on a load error, fails here even if its text
        // matched.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void gridMemberListsTheGridAndChoosingItsYearSkuGoesToTheOrder() {
        GridMemberActivity grids = open(GridMemberActivity.class, "subjectCode", "7100");
        waitText(grids, R.id.tv_grid_name, "章节练习");
        waitText(grids, R.id.tv_bar_price, "800 金币");
        // With no plan picked, the primary button orders the year SKU, chapter_365d, at 800 coins.
        MineTestSupport.click(grids.findViewById(R.id.btn_primary));
        Intent order = shadowOf(grids).getNextStartedActivity();
        assertEquals(SkuOrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("chapter_365d", order.getStringExtra("skuCode"));
        // 0 is only the fallback when the extra is missing, so a missing price fails this check.
        assertEquals(800, order.getIntExtra("priceCoin", 0));
    }

    @Test
    public void aMonthCardFromTheGridIsOrderedAtItsCatalogPriceAndItsPaymentStaysUnpaid() {
        // User 2: 200 time-limited coins, and 50 permanent ones claimed for inviting user 3: enough for the 120-coin
        // month card with its 30% floor left in permanent coins.
        MineTestSupport.signIn("2");
        // Reads user 2's invite code, binds user 3 to it, then claims the invite reward, which
        // grants the 50 permanent coins the comment above counts on.
        String code = ApiClients.getIpService().getMyInviteCode("2").blockingFirst().getValue().getInviteCode();
        ApiClients.getIpService().bindInvite("3", code).blockingFirst();
        ApiClients.getIpService().taskRewardCoin("2", "invite_friend").blockingFirst();
        GridMemberActivity grids = open(GridMemberActivity.class, "subjectCode", "7100");
        waitText(grids, R.id.tv_grid_name, "章节练习");
        // Picking the month card switches the ordered SKU from the year SKU to chapter_30d.
        MineTestSupport.click(grids.findViewById(R.id.plan_card_month));
        MineTestSupport.click(grids.findViewById(R.id.btn_primary));
        SkuOrderActivity order = Robolectric.buildActivity(SkuOrderActivity.class,
                shadowOf(grids).getNextStartedActivity()).setup().get();
        ((CheckBox) order.findViewById(R.id.cb_agree)).setChecked(true);
        MineTestSupport.click(order.findViewById(R.id.btn_primary));
        // The order is created through the server, so the test waits for the next screen before
        // reading it.
        MineTestSupport.waitUntil(() -> shadowOf(order).peekNextStartedActivity() != null);
        Intent toPay = shadowOf(order).getNextStartedActivity();
        assertEquals("chapter_30d", toPay.getStringExtra("skuCode"));
        assertEquals(120, toPay.getIntExtra("priceCoin", 0));
        // A non-empty order number shows the server created the order before the pay screen
        // opened.
        assertFalse(toPay.getStringExtra("orderNo").isEmpty());
        SkuPayActivity pay = Robolectric.buildActivity(SkuPayActivity.class, toPay).setup().get();
        // 200 time-limited plus 50 permanent coins is 250, and 250 - 120 = 130 is the balance
        // expected after paying.
        waitText(pay, R.id.tv_after, pay.getString(R.string.copy_parity215_skp_after_fmt, "130"));
        MineTestSupport.click(pay.findViewById(R.id.btn_primary));
        MineTestSupport.waitUntil(() -> pay.getString(R.string.copy_gridm_pay_fail_fmt, "未支付：此环境没有支付服务")
                .equals(ShadowToast.getTextOfLatestToast()));
        // After the failure no screen is started, and the user stays on the pay screen.
        assertNull(shadowOf(pay).getNextStartedActivity());
        // The failure gives the button back for a retry.
        assertEquals(pay.getString(R.string.copy_skp_cta), ((TextView) pay.findViewById(R.id.btn_primary)).getText().toString());
        // The unpaid order leaves the user without VIP.
        assertFalse(CoinManager.isVip(pay));
    }

    @Test
    public void anOrderForASkuTheCatalogDoesNotSellFailsWithTheServersReason() {
        // chapter_7d is not a SKU the catalog sells, so the order request is refused by the
        // server.
        SkuOrderActivity order = open(SkuOrderActivity.class, "skuCode", "chapter_7d", "subjectCode", "7100");
        ((CheckBox) order.findViewById(R.id.cb_agree)).setChecked(true);
        MineTestSupport.click(order.findViewById(R.id.btn_primary));
        String failed = order.getString(R.string.copy_gridm_pay_fail_fmt, "商品不存在或已下架");
        MineTestSupport.waitUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(order).getNextStartedActivity());
    }

    @Test
    public void memberOpenShowsTheThreeTiersOfTheGrid() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        MemberOpenV9Activity.start(caller, "7100", "chapter", "章节练习");
        Intent started = shadowOf(caller).getNextStartedActivity();
        MemberOpenV9Activity open = Robolectric.buildActivity(MemberOpenV9Activity.class, started).setup().get();
        // For the same grid, the tiers read 800 for the year and 300 for the quarter.
        waitText(open, R.id.tv_tier_year_price, "800");
        waitText(open, R.id.tv_tier_quarter_price, "300");
        assertEquals(View.VISIBLE, open.findViewById(R.id.ll_open_content).getVisibility());
    }

    @Test
    public void upgradeGuidePricesTheGridsYearSku() {
        UpgradeGuideActivity guide = open(UpgradeGuideActivity.class,
                "subjectCode", "7100", "gridCode", "chapter", "gridName", "章节练习");
        waitText(guide, R.id.tv_v2, "800 金币");
        // The v1 line is formatted from 40L * 30 = 1200, a long matching the format's argument
        // type.
        waitText(guide, R.id.tv_v1, guide.getString(R.string.copy_ugp_v1_fmt, 40L * 30));
    }

    @Test
    public void upgradeGuideOnAFailedNetworkSaysTheLoadFailed() {
        // Refusing every request makes the screen's load fail, so its state line shows the
        // load-failure text.
        MineTestSupport.refuseRequests(server);
        UpgradeGuideActivity guide = open(UpgradeGuideActivity.class,
                "subjectCode", "7100", "gridCode", "chapter", "gridName", "章节练习");
        waitText(guide, R.id.tv_state, guide.getString(R.string.copy_gridm_load_fail));
    }

    @Test
    public void gridDetailListsItsPaperWithItsPriceAndNamesTheGridInTheScreensBar() {
        GridDetailActivity grid = open(GridDetailActivity.class,
                "subjectCode", "7100", "gridCode", "chapter", "gridName", "章节练习");
        View root = grid.getWindow().getDecorView();
        MineTestSupport.waitUntil(() -> MineTestSupport.shows(root, "第一章 基础护理") && MineTestSupport.shows(root, "30 金币"));
        // Once rows show, the bar found by id is still the screen's own: a row holds no view of the screen.
        for (ViewParent p = grid.findViewById(R.id.tv_bar_title_top).getParent(); p instanceof View; p = p.getParent()) {
            assertNotSame(grid.findViewById(R.id.list), p);
        }
        waitText(grid, R.id.tv_bar_title_top, "章节练习");
    }

    @Test
    public void priceNoteExplainsTheYearPrice() {
        SkuPriceNoteActivity note = open(SkuPriceNoteActivity.class, "subjectCode", "7100");
        // The price note shows the same 800-coin year price as the grid screen.
        waitText(note, R.id.b215_r2_value, "800 金币");
    }
}
