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

import cn.pribetra.app.system.fragment.QuestionBankFragment;
import cn.pribetra.app.system.fragment.RhymelistFragment;
import cn.pribetra.app.system.fragment.VIPFragment;
import cn.pribetra.app.system.fragment.min.MinFragment;
import cn.pribetra.app.uilts.UserAgreementManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void agreed() {
        UserAgreementManager.setAgreed(true);
    }

    private static Fragment shown(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isAdded() && !f.isHidden()) return f;
        }
        return null;
    }

    @Test
    public void eachTabOpensItsFragment() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shown(activity) instanceof QuestionBankFragment);

        BottomNavigationView bar = activity.findViewById(R.id.bottom_bar);
        bar.setSelectedItemId(R.id.main_home);
        assertTrue(shown(activity) instanceof RhymelistFragment);
        bar.setSelectedItemId(R.id.main_learn);
        assertTrue(shown(activity) instanceof VIPFragment);
        bar.setSelectedItemId(R.id.main_my);
        assertTrue(shown(activity) instanceof MinFragment);
        bar.setSelectedItemId(R.id.main_news);
        assertTrue(shown(activity) instanceof QuestionBankFragment);
    }

    @Test
    public void newIntentRoutesSwitchTabsOnResume() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("goVip", true));
        assertTrue(shown(activity) instanceof VIPFragment);

        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("main_tab", "rhyme"));
        assertTrue(shown(activity) instanceof RhymelistFragment);

        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("goQuestionBank", true));
        assertTrue(shown(activity) instanceof QuestionBankFragment);

        // An unknown main_tab leaves the shown tab as it is.
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("main_tab", "nowhere"));
        assertTrue(shown(activity) instanceof QuestionBankFragment);
    }

    @Test
    public void homeTagFourOpensMyTab() {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("homeTag", MainActivity.myTabIndex);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(shown(activity) instanceof MinFragment);
    }

    @Test
    public void backTwiceExitsFirstBackOnlyWarns() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertNotNull(ShadowToast.getLatestToast());
        assertEquals(activity.getString(R.string.copy_java_main_activity_007), ShadowToast.getTextOfLatestToast());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
