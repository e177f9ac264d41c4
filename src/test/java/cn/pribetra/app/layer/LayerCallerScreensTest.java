/*
 * Taps buttons on the VIP and mine tabs and on the settings screen, and checks that each tap
 * starts the expected screen and that this screen, built from the started intent, fills with data
 * from the local backend. Every test signs in user 1 against a BackendServer started just for it.
 * Tabs are hosted in a bare FragmentActivity. Robolectric records started activities rather than
 * opening them, so next turns the recorded intent into a live activity.
 */
package cn.pribetra.app.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import cn.pribetra.app.R;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.system.activity.info.VipCenterActivity;
import cn.pribetra.app.system.activity.learn.CoinRechargeActivity;
import cn.pribetra.app.system.activity.learn.LearnDetailsActivity;
import cn.pribetra.app.system.activity.learn.LearnTestSupport;
import cn.pribetra.app.system.activity.min.MineTestSupport;
import cn.pribetra.app.system.activity.min.MySettingActivity;
import cn.pribetra.app.system.fragment.VIPFragment;
import cn.pribetra.app.system.fragment.min.MinFragment;
import cn.pribetra.app.uilts.UserAgreementManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.BackendServer;

/**
 * Buttons whose layer (a container with no page the shipped config renders) is tried first open the caller's own
 * screen, which shows its content.
 */
@RunWith(RobolectricTestRunner.class)
public class LayerCallerScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started before each test and stopped after it.
     */
    private BackendServer server;

    @Before
    public void signedIn() {
        // The store is cleared and the render config cache reset first, so no state from an
        // earlier test in the same JVM reaches this one.
        MineTestSupport.clearStore();
        RenderConfigProvider.resetCache();
        // The agreement is marked accepted before any screen is built.
        UserAgreementManager.setAgreed(true);
        server = MineTestSupport.startServer();
        MineTestSupport.signIn("1");
    }

    @After
    public void stopBackend() {
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    private static View tab(Fragment fragment) {
        // The host activity is not kept; only the fragment's view is returned.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so getView returns the created view
        // instead of null.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.getView();
    }

    /** The screen the last tap started, checked to be of this class, opened. */
    private <T extends android.app.Activity> T next(Class<T> screen) {
        // Takes the intent off Robolectric's queue, so each started screen is checked once and the
        // next call sees the following one.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // Building with the started intent hands the screen the extras the tap put into it.
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    @Test
    public void theVipTabsCourseRowOpensTheCourseAndItsStatusTheVipCentre() {
        View vip = tab(new VIPFragment());
        RecyclerView courses = vip.findViewById(R.id.rv_my_course);
        // Rows arrive from the backend asynchronously; without this wait getChildAt(0) could find
        // no row.
        MineTestSupport.waitUntil(() -> courses.getChildCount() > 0);

        MineTestSupport.click(courses.getChildAt(0));
        LearnDetailsActivity course = next(LearnDetailsActivity.class);
        // The first row carries course id 101 from the backend data.
        assertEquals("101", course.getIntent().getStringExtra("course_id"));
        MineTestSupport.waitUntil(() -> LearnTestSupport.find(course.getWindow().getDecorView(), "1.1 生命体征的测量") != null);

        MineTestSupport.click(vip.findViewById(R.id.tv_vip_status));
        VipCenterActivity centre = next(VipCenterActivity.class);
        TextView status = centre.findViewById(R.id.tv_vip_status);
        MineTestSupport.waitUntil(() -> status.isShown() && status.getText().length() > 0);
    }

    @Test
    public void theMineCoinBalanceOpensTheRechargeAndSettingsOnlineServiceTheContactDialog() {
        View mine = tab(new MinFragment());
        MineTestSupport.click(mine.findViewById(R.id.tv_my_coin_balance));
        CoinRechargeActivity recharge = next(CoinRechargeActivity.class);
        TextView balance = recharge.findViewById(R.id.tv_balance);
        // Waits until the recharge screen has loaded user 1's balance of 20 学币.
        MineTestSupport.waitUntil(() -> balance.getText().toString().equals("20 学币"));

        MySettingActivity settings = Robolectric.buildActivity(MySettingActivity.class).setup().get();
        MineTestSupport.click(settings.findViewById(R.id.rl_online_service));
        // Online service opens a dialog instead of a screen, so the latest dialog is inspected
        // rather than the started-activity queue.
        Dialog contact = ShadowDialog.getLatestDialog();
        assertTrue(contact.isShowing());
        assertEquals(settings.getString(R.string.copy_df_service_hint),
                ((TextView) contact.findViewById(R.id.tv_frozen_title)).getText().toString());
    }
}
