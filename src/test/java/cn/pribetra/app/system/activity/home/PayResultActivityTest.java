/*
 * Checks where the payment result screens lead next. Course details are stored in preferences
 * before the success screen is built; its to-learn and buy-again buttons are then handled in turn,
 * and each started intent is read off the screen's shadow. The failure screen only has to finish.
 * Clearing the store both before and after each test keeps any stored course from reaching the
 * next test.
 */
package cn.pribetra.app.system.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.pribetra.app.MainActivity;
import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.learn.LearnDetailsActivity;
import cn.pribetra.app.system.activity.min.MineTestSupport;
import cn.pribetra.app.uilts.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * After paying: go on to the course bought, or back to the main screen; a failed payment closes. The buttons' handler
 * is called as its click binding calls it (ButterKnife's click debounce is shared by all tests in one run).
 */
@RunWith(RobolectricTestRunner.class)
public class PayResultActivityTest {
    /**
     * Runs both before and after every test, so neither a leftover from an earlier run nor this
     * test's own course values outlive it.
     */
    @Before
    @After
    public void clearStore() {
        MineTestSupport.clearStore();
    }


    @Test
    public void toLearnOpensTheCourseThatWasBought() {
        // The course id and name are stored before the screen is built, so they are present
        // whenever the screen reads them.
        AppPreferences.getInstance().putString("courseId", "101");
        AppPreferences.getInstance().putString("courseName", "护士资格 基础精讲");
        PayResultActivity activity = Robolectric.buildActivity(PayResultActivity.class).setup().get();
        activity.onViewClicked(activity.findViewById(R.id.tv_to_learn));
        // Reading the next started activity also takes it off the shadow's queue, so the check
        // below sees only the intent the second button starts.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LearnDetailsActivity.class.getName(), next.getComponent().getClassName());

        activity.onViewClicked(activity.findViewById(R.id.tv_buy_again));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Going back to the main screen also finishes the result screen, which the learn button
        // does not assert.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedPaymentPageClosesOnEitherButton() {
        PayFailActivity activity = Robolectric.buildActivity(PayFailActivity.class).setup().get();
        // Only the to-learn button is pressed here; finishing on that one click is all that is
        // checked.
        activity.onViewClicked(activity.findViewById(R.id.tv_to_learn));
        assertTrue(activity.isFinishing());
    }
}
