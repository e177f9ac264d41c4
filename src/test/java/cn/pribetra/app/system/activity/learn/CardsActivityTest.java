/*
 * Robolectric test of the AI cards page opened in the user scope, with the cards capability
 * enabled and user 1 signed in. A source shorter than 20 characters must show the shortfall
 * message and add no card views. setUp and tearDown start and stop the local BackendServer and
 * undo the sign-in and AI config.
 */
package cn.pribetra.app.system.activity.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import cn.pribetra.app.container.switches.AiSurface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/**
 * AI memory cards, opened from the mine page: a source under 20 characters is refused with the shortfall and makes no
 * cards (cards from a longer text: AiStandInScreensTest).
 */
@RunWith(RobolectricTestRunner.class)
public class CardsActivityTest {
    private BackendServer server;

    @Before
    public void setUp() {
        server = LearnTestSupport.startServer();
        LearnTestSupport.signIn("1");
        LearnTestSupport.enableAi(AiSurface.CAP_CARDS);
    }

    @After
    public void tearDown() {
        LearnTestSupport.resetConfig();
        LearnTestSupport.signOut();
        LearnTestSupport.stopServer(server);
    }

    @Test
    public void shortSourceRefusedWithTheShortfall() {
        Activity mine = Robolectric.buildActivity(Activity.class).setup().get();
        mine.startActivity(new Intent(mine, CardsActivity.class).putExtra("scope", "user"));
        CardsActivity a = Robolectric.buildActivity(CardsActivity.class, shadowOf(mine).getNextStartedActivity()).setup().get();
        assertFalse(a.isFinishing());

        a.etSource.setText("静脉输液");
        a.btnGen.performClick();
        assertEquals(View.VISIBLE, a.tvSourceErr.getVisibility());
        // 静脉输液 is 4 characters, so the shortfall is 20 − 4 = 16.
        assertEquals("内容至少 20 字，还差16字", a.tvSourceErr.getText().toString());
        // These checks follow the click with no wait, so the refusal happens on the main thread
        // before any card is built.
        assertEquals(0, a.llCards.getChildCount());
    }
}
