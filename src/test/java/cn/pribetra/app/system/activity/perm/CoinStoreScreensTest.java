/*
 * Robolectric tests of the coin store, coupon, record, milestone, earn-guide and task-export
 * screens against the BackendServer with user "1" signed in. Screens are opened three ways: open()
 * with an explicit intent, a caller activity's start helper, or startedBy, which runs a start
 * helper on the application and builds from the intent it records. waitShows searches for text
 * only in views that are actually shown, because the state panels hold their words while hidden.
 * waitVisible instead waits on one view's own visibility flag.
 */
package cn.pribetra.app.system.activity.perm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.view.ViewGroup;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.min.MineTestSupport;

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

/** The coin store, task center and their records, opened as the app opens them, on the backend stand-in's data. */
@RunWith(RobolectricTestRunner.class)
public class CoinStoreScreensTest {
    /**
     * Kept from setUp so tearDown stops the same server.
     */
    private BackendServer server;

    @Before
    public void setUp() {
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
        MineTestSupport.signIn("1");
    }

    @After
    public void tearDown() {
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    private static <T extends Activity> T open(Class<T> type) {
        // The intent is built directly against the class, for screens whose entry needs no extras.
        return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    /** Waits for a shown view to hold the text (the state panels hold their words from the start, hidden). */
    private static void waitShows(Activity activity, String text) {
        View root = activity.getWindow().getDecorView();
        MineTestSupport.waitUntil(() -> shownWith(root, text));
        // After the text appears, the screen must not be finishing, so a screen that showed data
        // and then closed still fails.
        assertFalse(activity.isFinishing());
    }

    private static boolean shownWith(View v, String text) {
        // contentEquals compares the whole text, so a view holding "VIP 月卡 " or a longer sentence
        // does not count. isShown also fails when any ancestor is hidden.
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup) {
            // The search is depth-first over every child and stops at the first shown, exact
            // match.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shownWith(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void coinVipStoreOffersTheBackendsCourseAndWhatIsStillNeeded() {
        CoinVipStoreActivity store = open(CoinVipStoreActivity.class);
        waitShows(store, "VIP 月卡");
        // The format resource is filled with "180", so the screen must show the need line with
        // that exact amount.
        waitShows(store, store.getString(R.string.copy_perm930d_cvip_need_fmt, "180"));
    }

    @Test
    public void exchangeStoreListsTheStoredCourseProductInItsCourseSection() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // Here the store starts from a real caller activity, and its shadow records the intent.
        ExchangeStoreActivity.start(caller);
        Intent started = shadowOf(caller).getNextStartedActivity();
        ExchangeStoreActivity store = Robolectric.buildActivity(ExchangeStoreActivity.class, started).setup().get();
        waitShows(store, "护士资格 基础精讲");
        // The signed-in user holds that course.
        waitShows(store, store.getString(R.string.copy_coinmall_btn_owned));
        // The VIP card listed by the coin VIP store must not appear here, so the course section
        // holds only the stored course product.
        assertFalse(MineTestSupport.shows(store.getWindow().getDecorView(), "VIP 月卡"));
        // Once items show, neither the empty panel nor the error panel may be shown.
        assertFalse(store.findViewById(R.id.tv_es_empty).isShown());
        assertFalse(store.findViewById(R.id.tv_es_error).isShown());
    }

    @Test
    public void expiringCoinsWithNoLotsSaysNoneExpire() {
        CoinExpiringActivity expiring = open(CoinExpiringActivity.class);
        waitShows(expiring, expiring.getString(R.string.copy_perm930a_expire_sum_none));
    }

    @Test
    public void milestonesWithNoSpendingShowTheEmptyState() {
        ConsumeMilestoneActivity milestones = open(ConsumeMilestoneActivity.class);
        waitShows(milestones, milestones.getString(R.string.copy_perm930d_ms_empty));
    }
    /**
     * The start helper is run first, because the application's shadow only has an intent after it;
     * reading before start would build from no intent.
     */
    private static <T extends Activity> T startedBy(Class<T> type, Runnable start) {
        start.run();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(type, started).setup().get();
    }

    private static void waitVisible(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Only this view's own flag is checked, not its ancestors; that suits a panel that is
        // itself shown or hidden.
        MineTestSupport.waitUntil(() -> view.getVisibility() == View.VISIBLE);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void couponsWithNoneShowTheEmptyState() {
        CouponListActivity coupons = startedBy(CouponListActivity.class,
                () -> CouponListActivity.start(RuntimeEnvironment.getApplication()));
        waitShows(coupons, coupons.getString(R.string.member_coupon_empty));
    }

    @Test
    public void aCouponUsedOnceShowsAsUsedAfterTheReload() {
        // Signing in "2" replaces the user "1" that setUp signed in, so the coupon list loads that
        // user's coupon.
        MineTestSupport.signIn("2");
        CouponListActivity coupons = startedBy(CouponListActivity.class,
                () -> CouponListActivity.start(RuntimeEnvironment.getApplication()));
        waitShows(coupons, "使用（本月额度 +5 次）");
        ViewGroup card = (ViewGroup) ((ViewGroup) coupons.findViewById(R.id.ll_coupon_list)).getChildAt(0);
        // The first card's last child is the control clicked to use the coupon.
        MineTestSupport.click(card.getChildAt(card.getChildCount() - 1));
        // "已使用" appears only once the list has reloaded after the use, so waiting on it orders the
        // toast check after the reload.
        waitShows(coupons, "已使用");
        assertEquals("用券成功：本月下载额度已增加", ShadowToast.getTextOfLatestToast());
        // The use button's text must be gone, so the reloaded card shows only its used state.
        assertFalse(MineTestSupport.shows(coupons.getWindow().getDecorView(), "使用（本月额度 +5 次）"));
    }

    @Test
    public void exchangeRecordsWithNoOrdersShowTheEmptyState() {
        ExchangeRecordsActivity records = startedBy(ExchangeRecordsActivity.class,
                () -> ExchangeRecordsActivity.start(RuntimeEnvironment.getApplication()));
        waitVisible(records, R.id.ll_er_empty);
        // Unlike the panel, this button is checked with isShown, so it and all its ancestors must
        // be visible.
        assertTrue(records.findViewById(R.id.tv_er_empty_go).isShown());
        assertTrue(MineTestSupport.shows(records.findViewById(R.id.ll_er_empty), records.getString(R.string.copy_perm930d_records_empty)));
    }

    @Test
    public void earnGuideListsTheStoredTasksAndARowOpensTheTaskCenter() {
        EarnGuideActivity guide = startedBy(EarnGuideActivity.class,
                () -> EarnGuideActivity.start(RuntimeEnvironment.getApplication()));
        waitShows(guide, "每日刷题");
        assertFalse(guide.findViewById(R.id.tv_eg_tasks_empty).isShown());
        // Clicking the first task row must start the task center.
        MineTestSupport.click((View) ((ViewGroup) guide.findViewById(R.id.ll_eg_tasks)).getChildAt(0));
        assertEquals(TaskCenterActivity.class.getName(),
                shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void taskExportCountsTheCoinsEarnedToday() {
        // One sign-in coin call for user "1" is made and completed before the screen opens, so the
        // export sees it.
        ApiClients.getIpService().signCoin("1").blockingFirst();
        ConsumeTaskExportActivity export = startedBy(ConsumeTaskExportActivity.class,
                () -> ConsumeTaskExportActivity.start(RuntimeEnvironment.getApplication()));
        // The cap format filled with 5 and 100 must appear after that single call.
        waitShows(export, export.getString(R.string.copy_parity217_task_cap_fmt, 5, 100));
    }
}
