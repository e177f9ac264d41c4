package cn.pribetra.app.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import cn.pribetra.app.R;
import cn.pribetra.app.uilts.UserAgreementManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The content-list page of a grid entry, opened the way the question bank opens it. */
@RunWith(RobolectricTestRunner.class)
public class AxisListActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshConfig() {
        RenderConfigProvider.resetCache();
        UserAgreementManager.setAgreed(true);
    }

    @Test
    public void aConfiguredEntryOpensWithItsListsInConfigOrder() {
        assertTrue(AxisListActivity.openIfConfigured(app, "question_bank_home", "chapter", "Chapter practice", ""));
        Intent started = shadowOf(app).getNextStartedActivity();
        AxisListActivity page = Robolectric.buildActivity(AxisListActivity.class, started).setup().get();

        assertFalse(page.isFinishing());
        assertEquals("Chapter practice", ((TextView) page.findViewById(R.id.generic_title)).getText().toString());
        String body = GenericPageActivityTest.textOf(page.findViewById(R.id.generic_body));
        int papers = body.indexOf("Chapter papers");
        int points = body.indexOf("Key points");
        assertTrue(body, papers >= 0 && points > papers);
    }

    @Test
    public void anEntryWithoutListsOpensNothing() {
        assertFalse(AxisListActivity.openIfConfigured(app, "question_bank_home", "mock", "Mock exam", ""));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
