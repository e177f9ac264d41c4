/*
 * Both tests open the launcher activity that the manifest declares, advance the main looper until
 * the next screen starts, build that screen from the started intent and end in walkMain, which
 * visits every visible bottom tab. Each screen's visible texts are printed through print and
 * collect. The two tests set the start flags in AppPreferences and UserAgreementManager
 * beforehand, and those flags decide which path the launcher takes. waitFor mixes real sleeps with
 * looper idles, so answers from the backend server running on other threads can reach the UI.
 */
package cn.pribetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import cn.pribetra.app.system.activity.base.FlashScreenActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.UserAgreementManager;
import cn.pribetra.app.system.activity.min.MineTestSupport;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command: opens the activity the manifest marks MAIN/LAUNCHER against the backend
 * stand-in, walks the start flow to the main screen and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppStartTest {
    /**
     * Started before each test and stopped after it.
     */
    private BackendServer server;

    @Before
    public void startBackend() {
        // Cleared before the server starts, so no flags left over from an earlier test steer the
        // start flow.
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
    }

    @After
    public void stopBackend() {
        MineTestSupport.stopServer(server);
        // AppPreferences keeps one store for the whole JVM: leave a new install's start flags to later tests.
        MineTestSupport.clearStore();
    }

    @Test
    public void firstStartAgreementGuideThenMainWithItsTabs() {
        // Marks this as the first start, which sends the launcher through the agreement dialog and
        // the guide pages.
        AppPreferences.getInstance().putBoolean("is_first", true);
        UserAgreementManager.setAgreed(false);

        Activity launcher = Robolectric.buildActivity(launcherClass(), launcherIntent()).setup().get();
        // Runs messages posted during setup, such as the one that shows the agreement dialog.
        idle();
        print("launcher " + launcher.getClass().getSimpleName(), launcher.getWindow().getDecorView());

        Dialog agreement = ShadowDialog.getLatestDialog();
        assertNotNull("first start shows the agreement dialog", agreement);
        print("agreement dialog", agreement.getWindow().getDecorView());
        // Clicking this view accepts the agreement; the assertion two lines down depends on that.
        agreement.findViewById(R.id.txt_agreement).performClick();
        idle();
        assertTrue(UserAgreementManager.isAgreed());

        ViewPager pager = launcher.findViewById(R.id.viewpager);
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            // No smooth scroll, so the page is current at once and the idle that follows has only
            // its content to settle.
            pager.setCurrentItem(page, false);
            idle();
            // onScreenOnly keeps the texts of neighbouring pages that the pager has already laid
            // out off screen out of the output.
            print("guide page " + (page + 1), launcher.getWindow().getDecorView(), true);
        }
        launcher.findViewById(R.id.btn_guide_enter).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so the guide must have
        // started exactly this screen.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        walkMain(next);
    }

    @Test
    public void laterStartFlashScreenCountdownThenMain() {
        // Not a first start and the agreement already given, so the launcher goes straight to the
        // flash screen.
        AppPreferences.getInstance().putBoolean("is_first", false);
        UserAgreementManager.setAgreed(true);

        Activity launcher = Robolectric.buildActivity(launcherClass(), launcherIntent()).setup().get();
        print("launcher " + launcher.getClass().getSimpleName(), launcher.getWindow().getDecorView());
        // Moves the looper clock on one second, so the launcher's delayed start of the flash
        // screen runs.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Intent toFlash = shadowOf(launcher).getNextStartedActivity();
        assertEquals(FlashScreenActivity.class.getName(), toFlash.getComponent().getClassName());

        Activity flash = Robolectric.buildActivity(FlashScreenActivity.class, toFlash).setup().get();
        // The condition is never true, so this only runs the looper for 300 ms of real time while
        // backend answers come in.
        waitFor(() -> false, 300);
        print("flash screen", flash.getWindow().getDecorView());
        Intent toMain = null;
        // Moves the clock one second at a time, for at most seven seconds, and stops as soon as
        // the flash screen has started something; a countdown longer than seven seconds fails the
        // assertion below.
        for (int second = 0; second < 7 && toMain == null; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            toMain = shadowOf(flash).getNextStartedActivity();
        }
        assertNotNull("the countdown leaves the flash screen", toMain);
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());

        walkMain(toMain);
    }

    /**
     * Opens MainActivity from the given intent, prints the main screen and then each visible
     * bottom tab, and finally selects the first tab again.
     */
    private void walkMain(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor(() -> false, 500);
        print("main screen", main.getWindow().getDecorView());
        BottomNavigationView bar = main.findViewById(R.id.bottom_bar);
        Menu menu = bar.getMenu();
        assertTrue(menu.size() > 0);
        for (int i = 0; i < menu.size(); i++) {
            // Hidden menu items are skipped, since the user cannot pick them.
            if (!menu.getItem(i).isVisible()) continue;
            // Selecting by id runs the bar's selection listener as a tap would, so the tab's
            // fragment is put into frame_layout.
            bar.setSelectedItemId(menu.getItem(i).getItemId());
            waitFor(() -> false, 300);
            print("tab " + menu.getItem(i).getTitle(), main.findViewById(R.id.frame_layout));
        }
        // Back on the first tab, where the next start of the app opens.
        bar.setSelectedItemId(menu.getItem(0).getItemId());
        waitFor(() -> false, 100);
    }

    /**
     * Resolves the launcher activity through the package manager rather than naming a class, so
     * the test follows whatever the manifest declares.
     */
    private static Class<? extends Activity> launcherClass() {
        Context context = RuntimeEnvironment.getApplication();
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launcherIntent(), 0);
        assertEquals("one MAIN/LAUNCHER activity in the manifest", 1, found.size());
        try {
            // asSubclass throws ClassCastException if the declared class is not an Activity.
            return Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            // A missing class is turned into a test failure, not a checked exception.
            throw new AssertionError(e);
        }
    }

    private static Intent launcherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app, so launchers declared by other installed
        // packages are not matched.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
    }

    /** Runs the main looper (and so the answers of the stand-in) until done or the time is up. */
    private static void waitFor(BooleanSupplier done, long millis) {
        // The deadline is in wall-clock time, not looper time, because the backend answers on real
        // threads.
        long end = System.currentTimeMillis() + millis;
        do {
            idle();
            // The condition is checked only after an idle, so anything already posted is run
            // first.
            if (done.getAsBoolean()) return;
            try {
                // The pause lets background threads finish work and post it to the main looper
                // before the next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the wait ends early.
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        // A last idle runs whatever was posted during the final sleep.
        idle();
    }

    private static void idle() {
        // Runs every task due at the current looper time without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(String screen, View root) {
        print(screen, root, false);
    }

    /** onScreenOnly leaves out laid-out views outside the screen, such as the pager's neighbour pages. */
    private static void print(String screen, View root, boolean onScreenOnly) {
        List<String> texts = new ArrayList<>();
        collect(root, texts, onScreenOnly);
        // One line per screen, for example "== main screen: text1 | text2".
        System.out.println("== " + screen + ": " + String.join(" | ", texts));
    }

    private static void collect(View view, List<String> texts, boolean onScreenOnly) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        // Views with zero width are not laid out yet and are kept; only laid-out views with no
        // visible part on screen are left out.
        boolean offScreen = onScreenOnly && view.getWidth() > 0 && !view.getGlobalVisibleRect(new Rect());
        // An off-screen view only loses its own text; its children are still walked and each is
        // checked on its own.
        if (view instanceof TextView && !offScreen) {
            CharSequence text = ((TextView) view).getText();
            // Texts are trimmed, and blank ones are not printed.
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts, onScreenOnly);
        }
    }
}
