package cn.pribetra.app.system.activity.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import cn.pribetra.app.container.route.PageRouteDispatch;
import cn.pribetra.app.container.switches.AiSurface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The AI explain page, opened by its configured page key: with no question handed over it says so. */
@RunWith(RobolectricTestRunner.class)
public class ExplainActivityTest {

    @After
    public void tearDown() {
        LearnTestSupport.resetConfig();
    }

    @Test
    public void openedByItsPageKeyWithoutAQuestionShowsTheEmptyHint() {
        LearnTestSupport.enableAi(AiSurface.CAP_EXPLAIN);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(PageRouteDispatch.openKey(from, "ai_explain_page"));
        Intent open = shadowOf(from).getNextStartedActivity();
        assertEquals(ExplainActivity.class.getName(), open.getComponent().getClassName());

        ExplainActivity a = Robolectric.buildActivity(ExplainActivity.class, open).setup().get();
        assertFalse(a.isFinishing());
        assertEquals("暂无题目内容", a.tvStem.getText().toString());
    }
}
