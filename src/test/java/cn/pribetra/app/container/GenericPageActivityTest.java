package cn.pribetra.app.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import cn.pribetra.app.R;
import cn.pribetra.app.uilts.UserAgreementManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The configurable page host, opened with a page code from the shipped render config. */
@RunWith(RobolectricTestRunner.class)
public class GenericPageActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshConfig() {
        RenderConfigProvider.resetCache();
        UserAgreementManager.setAgreed(true);
    }

    static String textOf(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) sb.append(textOf(g.getChildAt(i)));
        }
        return sb.toString();
    }

    private GenericPageActivity open(String pageCode) {
        GenericPageActivity.start(app, pageCode);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(GenericPageActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(GenericPageActivity.class, started).setup().get();
    }

    @Test
    public void showsTheConfiguredPageTitleAndItsScenes() {
        GenericPageActivity page = open("question_bank_home");

        assertFalse(page.isFinishing());
        assertEquals("Question bank", ((TextView) page.findViewById(R.id.generic_title)).getText().toString());
        String body = textOf((LinearLayout) page.findViewById(R.id.generic_body));
        assertTrue(body, body.contains("Daily practice"));
        assertTrue(body, body.contains("Mock exam"));
    }

    @Test
    public void aPageTheConfigLacksClosesAndABlankCodeOpensNothing() {
        assertTrue(open("no_such_page").isFinishing());

        GenericPageActivity.start(app, "  ");
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
