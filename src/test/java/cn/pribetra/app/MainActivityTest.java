/*
 * Drives MainActivity through Robolectric and checks which fragment shows after tab taps, routed
 * intents, start extras, a recreate and back presses. shown reports the first added, non-hidden
 * fragment after idling the main looper, and every assertion about the visible page goes through
 * it. route plays the pause, new intent, resume sequence of a running screen, so tab switches that
 * happen on resume are exercised. Because the config provider, the picked tab and AppPreferences
 * live across tests in the one JVM, freshProcess resets all three before each test.
 */
package cn.pribetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.system.activity.info.VipCenterActivity;
import cn.pribetra.app.system.activity.min.MineTestSupport;
import cn.pribetra.app.system.fragment.DiscoverFragment;
import cn.pribetra.app.system.fragment.PracticeModeFragment;
import cn.pribetra.app.system.fragment.VideoPageFragment;
import cn.pribetra.app.system.fragment.QuestionBankFragment;
import cn.pribetra.app.system.fragment.RhymelistFragment;
import cn.pribetra.app.system.fragment.VIPFragment;
import cn.pribetra.app.system.fragment.min.MinFragment;
import cn.pribetra.app.uilts.UserAgreementManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void freshProcess() throws Exception {
        // Cleared first, so the agreement flag set next is the only state left in the store.
        MineTestSupport.clearStore();
        // The provider keeps the loaded config for the whole JVM: start from the shipped one, as a new process does.
        RenderConfigProvider.resetCache();
        // With the agreement given, MainActivity opens without the agreement step.
        UserAgreementManager.setAgreed(true);
        // The last picked tab is kept in a static for recreate(); a new process starts without one.
        java.lang.reflect.Field picked = MainActivity.class.getDeclaredField("selectedItemId");
        picked.setAccessible(true);
        // A static field is read with a null receiver; 0 here means no tab was picked.
        picked.setInt(null, 0);
    }

    @After
    public void newInstallAgain() {
        // AppPreferences keeps one store for the whole JVM: leave the agreement as a new install has it.
        MineTestSupport.clearStore();
    }

    /**
     * Idles first so pending fragment transactions commit, then returns the first added and
     * non-hidden fragment in the fragment manager's order, or null if there is none.
     */
    private static Fragment shown(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isAdded() && !f.isHidden()) return f;
        }
        return null;
    }

    private static Class<?> shownClass(MainActivity activity) {
        Fragment f = shown(activity);
        return f == null ? null : f.getClass();
    }

    @Test
    public void eachTabOpensItsFragment() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no extras and no picked tab, the question bank is the starting page.
        assertEquals(QuestionBankFragment.class, shownClass(activity));

        BottomNavigationView bar = activity.findViewById(R.id.bottom_bar);
        // The tab order the assertions fix: main_home shows the rhyme list, main_learn the VIP
        // page, main_my the mine page and main_news the question bank.
        bar.setSelectedItemId(R.id.main_home);
        assertEquals(RhymelistFragment.class, shownClass(activity));
        bar.setSelectedItemId(R.id.main_learn);
        assertEquals(VIPFragment.class, shownClass(activity));
        bar.setSelectedItemId(R.id.main_my);
        assertEquals(MinFragment.class, shownClass(activity));
        bar.setSelectedItemId(R.id.main_news);
        assertEquals(QuestionBankFragment.class, shownClass(activity));
    }

    /** As the system delivers a new intent to the running singleTask screen: pause, onNewIntent, resume. */
    private static void route(ActivityController<MainActivity> controller, Intent intent) {
        controller.pause().newIntent(intent).resume();
    }

    @Test
    public void newIntentRoutesSwitchTabsOnResume() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // goVip switches to the VIP tab, main_tab "rhyme" to the rhyme list and goQuestionBank
        // back to the question bank.
        route(controller, new Intent(activity, MainActivity.class).putExtra("goVip", true));
        assertEquals(VIPFragment.class, shownClass(activity));

        route(controller, new Intent(activity, MainActivity.class).putExtra("main_tab", "rhyme"));
        assertEquals(RhymelistFragment.class, shownClass(activity));

        route(controller, new Intent(activity, MainActivity.class).putExtra("goQuestionBank", true));
        assertEquals(QuestionBankFragment.class, shownClass(activity));

        // An unknown main_tab leaves the shown tab as it is.
        route(controller, new Intent(activity, MainActivity.class).putExtra("main_tab", "nowhere"));
        assertEquals(QuestionBankFragment.class, shownClass(activity));
    }

    @Test
    public void practicePageHasNoTabAndBackReturnsToTheQuestionBank() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        route(controller, new Intent(activity, MainActivity.class).putExtra("main_tab", "practice"));
        // The practice page is reached only through main_tab; no bottom tab shows it.
        assertEquals(PracticeModeFragment.class, shownClass(activity));

        // Back from the practice page goes to the question bank and does not finish the activity.
        activity.onBackPressed();
        assertEquals(QuestionBankFragment.class, shownClass(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void weakPointPracticeStartsWithTheUsersWrongQuestions() {
        // Started inside the test and stopped in finally, so no server is left running for the
        // tests that do not need one.
        server.BackendServer server = MineTestSupport.startServer();
        try {
            // Signs in first, so the wrong answer handed in next belongs to this user.
            MineTestSupport.signIn("1");
            // 502 answered wrong: it is the user's one wrong question.
            cn.pribetra.app.system.activity.learn.LearnTestSupport.handIn401("B", "A");
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            route(controller, new Intent(activity, MainActivity.class).putExtra("main_tab", "practice"));
            android.view.View cell = cn.pribetra.app.system.activity.learn.LearnTestSupport.findExact(shown(activity).getView(), "专项练习");
            while (!(cell.getParent() instanceof android.widget.AdapterView)) cell = (android.view.View) cell.getParent();
            // Earlier starts are cleared so that the peek below sees only the start caused by this
            // click.
            shadowOf(activity).clearNextStartedActivities();
            MineTestSupport.click(cell);
            // The start happens after a backend answer, so the test waits for it rather than
            // checking at once.
            MineTestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
            cn.pribetra.app.system.activity.learn.PracticeActivity practice = Robolectric.buildActivity(
                    cn.pribetra.app.system.activity.learn.PracticeActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
            assertFalse(practice.isFinishing());
            // The practice opens with the wrong question, so its text must show up.
            MineTestSupport.waitUntil(() -> cn.pribetra.app.system.activity.learn.LearnTestSupport.find(
                    practice.getWindow().getDecorView(), "测量口腔温度的时间") != null);
        } finally {
            MineTestSupport.stopServer(server);
        }
    }

    @Test
    public void fiveTabStructureShowsVideoAndDiscoverAndOpensVipAsAPage() throws Exception {
        // The structure switch as the config service sends it, in the config cache the provider reads.
        java.io.File cache = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "render_config_cache.json");
        // Written before the cache reset, so the provider's next load reads this switch with a
        // gray ratio of 100 and turns it on.
        java.nio.file.Files.write(cache.toPath(), ("{\"switches\":[{\"switch_key\":\"ui.structure\",\"scope\":\"global\","
                + "\"enabled\":1,\"gray_ratio\":100,\"effect\":\"on\"}]}").getBytes("UTF-8"));
        RenderConfigProvider.resetCache();
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            // The switch turns on five-tab mode, in which the learn item is removed from the bar.
            assertTrue(activity.isFiveTabMode());
            BottomNavigationView bar = activity.findViewById(R.id.bottom_bar);
            assertEquals(null, bar.getMenu().findItem(R.id.main_learn));
            bar.setSelectedItemId(R.id.main_video);
            assertEquals(VideoPageFragment.class, shownClass(activity));
            bar.setSelectedItemId(R.id.main_discover);
            assertEquals(DiscoverFragment.class, shownClass(activity));

            // In five-tab mode goVip has no tab to switch to, so it starts VipCenterActivity as
            // its own page.
            route(controller, new Intent(activity, MainActivity.class).putExtra("goVip", true));
            assertEquals(VipCenterActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Deleting the file and resetting the cache in finally keeps five-tab mode out of
            // later tests even if an assertion fails.
            cache.delete();
            RenderConfigProvider.resetCache();
        }
    }

    @Test
    public void homeTagFourOpensMyTab() {
        // homeTag given the class's myTabIndex opens the mine tab when the activity starts.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("homeTag", MainActivity.myTabIndex);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(MinFragment.class, shownClass(activity));
    }

    @Test
    public void homeTagOneOpensTheRhymeTabWithItsItemSelected() {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("homeTag", 1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(RhymelistFragment.class, shownClass(activity));
        BottomNavigationView bar = activity.findViewById(R.id.bottom_bar);
        // The bar's selection must match the page shown, or the next tap would not switch away
        // from it.
        assertEquals(R.id.main_home, bar.getSelectedItemId());
        bar.setSelectedItemId(R.id.main_news);
        assertEquals(QuestionBankFragment.class, shownClass(activity));
    }

    @Test
    public void afterARecreateOnlyThePickedTabShows() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((BottomNavigationView) controller.get().findViewById(R.id.bottom_bar)).setSelectedItemId(R.id.main_my);
        // Lets the tab change commit before recreate, so the recreated activity starts from the
        // picked tab.
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = controller.recreate().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_bar)).setSelectedItemId(R.id.main_home);
        shadowOf(Looper.getMainLooper()).idle();
        int shown = 0;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Counts only the fragments placed in frame_layout that are added and not hidden, so
            // one left over from before the recreate would show up here.
            if (f.getId() == R.id.frame_layout && f.isAdded() && !f.isHidden()) shown++;
        }
        // Exactly one: after the switch to the rhyme tab, no page restored from before the
        // recreate may stay visible.
        assertEquals(1, shown);
        assertEquals(RhymelistFragment.class, shownClass(activity));
    }

    @Test
    public void backTwiceExitsFirstBackOnlyWarns() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Idles so the posted toast is shown before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertNotNull(ShadowToast.getLatestToast());
        // The first back press only shows this warning toast and leaves the activity open.
        assertEquals(activity.getString(R.string.copy_java_main_activity_007), ShadowToast.getTextOfLatestToast());

        // Sent before the looper clock moves at all, so it counts as the second press within the
        // window and finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
