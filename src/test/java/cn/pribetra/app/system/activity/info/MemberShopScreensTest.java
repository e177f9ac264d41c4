/*
 * Builds member shop screens from intents shaped like their callers' and waits for backend-loaded
 * text to appear anywhere in their window. Each test signs user 1 in; user 1's wallet holds 20
 * coins and its catalog for subject 7000 is empty, which several empty-state checks depend on. The
 * intent helper adds string extras in pairs, while numeric extras are put separately with their
 * own type. waitShows also fails if the screen finishes, so an error exit can't pass as success.
 */
package cn.pribetra.app.system.activity.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.min.MineTestSupport;
import cn.pribetra.app.uilts.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

/** Member shop screens opened with the extras their callers pass, showing what the backend stand-in answers. */
@RunWith(RobolectricTestRunner.class)
public class MemberShopScreensTest {
    private BackendServer server;

    @Before
    public void setUp() {
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
        MineTestSupport.signIn("1");
    }

    @After
    public void tearDown() {
        // The user id is removed before the server stops, then the whole store is cleared.
        AppPreferences.getInstance().remove("user_id");
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Searches the whole decor view, so the text may sit in any child, including rows loaded
     * later.
     */
    private static void waitShows(Activity activity, String text) {
        View root = activity.getWindow().getDecorView();
        MineTestSupport.waitUntil(() -> MineTestSupport.shows(root, text));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void bundleOrderShowsTheWalletBalance() {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), BundleOrderActivity.class);
        it.putExtra("mode", "confirm");
        it.putExtra("bundleTitle", "全科套餐");
        it.putExtra("priceCoin", 300);
        BundleOrderActivity order = open(BundleOrderActivity.class, it);
        // The confirm mode shows user 1's 20-coin balance.
        waitShows(order, order.getString(R.string.copy_bo_v_balance_fmt, "20"));
    }

    @Test
    public void skuOrderShowsTheWalletBalance() {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), SkuOrderActivity.class);
        it.putExtra("subjectCode", "7000");
        it.putExtra("durationDays", 30);
        it.putExtra("priceCoin", 120);
        SkuOrderActivity order = open(SkuOrderActivity.class, it);
        // The SKU order page shows the same 20-coin wallet balance.
        waitShows(order, order.getString(R.string.copy_sko_balance_fmt, "20"));
    }

    @Test
    public void trialListsTheGridsSetsAndLeadsToMembership() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The start helper builds the trial intent from the subject, grid names and grid code; the
        // screen is built from that intent.
        TrialV9Activity.start(caller, "401", "本格", "护理学基础", "g1");
        Intent started = shadowOf(caller).getNextStartedActivity();
        TrialV9Activity trial = open(TrialV9Activity.class, started);
        waitShows(trial, "护理学基础 · 第 1 套");
        // The capsule row leads to the member open screen.
        MineTestSupport.click(trial.findViewById(R.id.row_trial_capsule));
        Intent open = shadowOf(trial).getNextStartedActivity();
        assertEquals(MemberOpenV9Activity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void unlockSuccessShowsTheSevenDayExpiryAndTheUpgradeLeft() {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), UnlockSuccessActivity.class);
        it.putExtra("subjectCode", "7100");
        it.putExtra("paidCoin", 30);
        UnlockSuccessActivity done = open(UnlockSuccessActivity.class, it);
        // The expected date is today plus 7 days, 604,800,000 ms, in yyyy-MM-dd format.
        String day = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA)
                .format(new java.util.Date(System.currentTimeMillis() + 7L * 24 * 3600 * 1000));
        waitShows(done, done.getString(R.string.copy_uns_expire_fmt, day));
        // The year card costs 800: the 30 coins paid count against it and the button asks for the rest.
        waitShows(done, "已付 30 金币可抵扣");
        waitShows(done, "补 770 金币升级");
    }

    @Test
    public void rightsTableShowsFreeMemberAndExpiryColumns() {
        // Started from the application context, so the intent is read from the application's
        // shadow.
        VipRightsAllActivity.start(RuntimeEnvironment.getApplication());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        VipRightsAllActivity rights = open(VipRightsAllActivity.class, started);
        waitShows(rights, rights.getString(R.string.copy_perm930b_col_vip));
    }

    @Test
    public void growthLogWithNoRecordsShowsTheEmptyState() {
        MemberGrowthLogActivity log = open(MemberGrowthLogActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MemberGrowthLogActivity.class));
        waitShows(log, log.getString(R.string.member_growth_empty_title));
        // The screen is still this class and has not been replaced by a redirect.
        assertEquals(MemberGrowthLogActivity.class, log.getClass());
    }
    /**
     * Adds string extras in key-value pairs; the i + 1 < length bound skips a key that has no
     * value.
     */
    private static Intent intent(Class<?> type, String... extras) {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), type);
        for (int i = 0; i + 1 < extras.length; i += 2) it.putExtra(extras[i], extras[i + 1]);
        return it;
    }

    @Test
    public void paidResultShowsWhatThePayScreenHandsOn() {
        Intent it = intent(SkuPaidActivity.class, "gridName", "护理学基础", "subjectCode", "7000", "vipEnd", "2027-01-01",
                "skuName", "月卡");
        // The price is an int, so it is put here and not through the string helper.
        it.putExtra("priceCoin", 120);
        SkuPaidActivity paid = open(SkuPaidActivity.class, it);
        // The end date text is shown exactly as the vipEnd extra passed it.
        waitShows(paid, "2027-01-01");
        waitShows(paid, paid.getString(R.string.v8_paid_price_fmt, "120"));
    }

    @Test
    public void gridDetailWithNoPapersNamesTheGrid() {
        GridDetailActivity grid = open(GridDetailActivity.class,
                intent(GridDetailActivity.class, "subjectCode", "7000", "gridCode", "g1", "gridName", "护理学基础"));
        waitShows(grid, grid.getString(R.string.copy_parity215_empty_title_fmt, "护理学基础"));
    }

    @Test
    public void gridMemberWithNoGridsSaysSo() {
        GridMemberActivity grids = open(GridMemberActivity.class, intent(GridMemberActivity.class, "subjectCode", "7000"));
        waitShows(grids, grids.getString(R.string.copy_gridm_empty_sub));
    }

    @Test
    public void rightDetailShowsTheUnlockLevel() {
        Intent it = intent(MemberRightDetailActivity.class, "right_name", "离线下载", "category", "content");
        // The unlock level and current level are ints; level 2 is above level 1, so the lock line
        // names level 2.
        it.putExtra("unlock_level", 2);
        it.putExtra("cur_level", 1);
        MemberRightDetailActivity detail = open(MemberRightDetailActivity.class, it);
        waitShows(detail, "离线下载");
        waitShows(detail, detail.getString(R.string.member_right_detail_lock_fmt, "2"));
    }

    @Test
    public void benefitPageOpensOnTheTabTheMineTabAsksFor() {
        // The benefit extra chooses which tab the page opens on.
        MemberBenefitV8Activity benefits = open(MemberBenefitV8Activity.class,
                intent(MemberBenefitV8Activity.class, "benefit", "analysis"));
        waitShows(benefits, benefits.getString(R.string.v8_b_analysis_sub));
    }

    @Test
    public void myBundlesWithNoneShowTheEmptyState() {
        BundleMineActivity mine = open(BundleMineActivity.class, intent(BundleMineActivity.class));
        waitShows(mine, mine.getString(R.string.copy_bm_empty));
        // The count line reads 0 when the user has no bundles.
        waitShows(mine, mine.getString(R.string.copy_parity216_bm_count_fmt, "0"));
    }

    @Test
    public void bundleUpgradeShowsTheBundlesPrice() {
        // The upgrade mode puts the bundle title into the header.
        Intent it = intent(BundleUpgradeActivity.class, "mode", "upgrade", "bundleTitle", "全科");
        it.putExtra("priceCoin", 300);
        BundleUpgradeActivity up = open(BundleUpgradeActivity.class, it);
        waitShows(up, up.getString(R.string.copy_bu_head_upgrade_fmt, "全科"));
        waitShows(up, up.getString(R.string.copy_parity216_price_coin_fmt, "300"));
    }

    @Test
    public void gridInfoListsWhatTheGridHasAndLacks() {
        // Built with no extras; the page still lists its benefits and marks what is missing.
        GridInfoActivity info = open(GridInfoActivity.class, intent(GridInfoActivity.class));
        waitShows(info, info.getString(R.string.copy_parity215_benefits_card1));
        waitShows(info, info.getString(R.string.copy_ginfo_mark_out));
    }
    @Test
    public void compareShowsWhatTheNextLevelAdds() {
        // User 1's 20 growth is level 1 (普通); level 2 (青铜) adds offline downloads and 10 coins.
        MemberCompareActivity compare = open(MemberCompareActivity.class, intent(MemberCompareActivity.class));
        waitShows(compare, "离线下载");
        // The reward title formats the level number and name.
        waitShows(compare, compare.getString(R.string.member_compare_reward_title_fmt, 2, "青铜"));
    }

    @Test
    public void renewWithAnEmptyCatalogOffersNoPrice() {
        SkuRenewActivity renew = open(SkuRenewActivity.class, intent(SkuRenewActivity.class, "subjectCode", "7000"));
        // Subject 7000's catalog is empty, so renewal shows the no-price text.
        waitShows(renew, renew.getString(R.string.copy_gridm_no_price));
    }
}
