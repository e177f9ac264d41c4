package cn.pribetra.app.system.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import cn.pribetra.app.R;
import cn.pribetra.app.system.fragment.VideoPageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The carrier pages: the video page holds the video fragment; my packages shows its page or says it is empty. */
@RunWith(RobolectricTestRunner.class)
public class PageCarrierActivitiesTest {

    @Test
    public void theVideoPageHoldsTheVideoFragment() {
        VideoPageActivity activity = Robolectric.buildActivity(VideoPageActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.page_carrier_body) instanceof VideoPageFragment);
    }

    @Test
    public void myPackagesWithoutItsPageInTheConfigShowsTheEmptyNote() {
        MyPackageActivity.start(RuntimeEnvironment.getApplication());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MyPackageActivity activity = Robolectric.buildActivity(MyPackageActivity.class, started).setup().get();
        ViewGroup body = activity.findViewById(R.id.page_carrier_body);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.page_carrier_empty).getVisibility());
        assertEquals(0, body.getChildCount());
    }
}
