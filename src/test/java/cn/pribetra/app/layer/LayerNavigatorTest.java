/*
 * Calls LayerNavigator's static methods with layer codes against the shipped render config.
 * Robolectric's started-activity queue then shows which screen each code starts, or that it starts
 * none.
 */
package cn.pribetra.app.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import cn.pribetra.app.container.RenderConfigProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

/** Layer codes open what RouteRegistry registers for them. */
@RunWith(RobolectricTestRunner.class)
public class LayerNavigatorTest {

    @Before
    public void shippedConfig() {
        // The provider keeps the loaded config for the whole JVM: route by the shipped one, as a new process does.
        RenderConfigProvider.resetCache();
    }

    @Test
    public void activityRoutesStartTheirScreenContainersTheirLayerPageWhenItRendersAndRestrictedOnesNothing() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = Shadows.shadowOf(app);

        // An activity route returns true and starts its registered screen directly.
        assertTrue(LayerNavigator.navigate(app, "content.L5"));
        assertEquals("cn.pribetra.app.system.activity.learn.QuestionBankDetailActivity",
                shadow.getNextStartedActivity().getComponent().getClassName());

        // A container opens its layer page only when the page renders: coin.C3 has a configured page, coin.C2 none.
        assertTrue(LayerNavigator.navigate(app, "coin.C3"));
        Intent page = shadow.getNextStartedActivity();
        assertEquals(LayerPageActivity.class.getName(), page.getComponent().getClassName());
        // The page code handed on is the layer code behind a layer_page. prefix.
        assertEquals("layer_page.coin.C3", page.getStringExtra(LayerPageActivity.EXTRA_LAYER_PAGE_CODE));

        // A false result comes with no started intent, which the null check below confirms for all
        // three calls.
        assertFalse(LayerNavigator.navigate(app, "coin.C2"));
        assertFalse(LayerNavigator.navigate(app, "content.L8"));
        assertFalse(LayerNavigator.openRegistered(app, "content.L4", "daily"));
        assertNull(shadow.getNextStartedActivity());
        // resolveNavCode only returns the display name registered for the code; it starts nothing.
        assertEquals("内容(试卷/视频/知识点)", LayerNavigator.resolveNavCode(app, "content.L5"));
    }
}
