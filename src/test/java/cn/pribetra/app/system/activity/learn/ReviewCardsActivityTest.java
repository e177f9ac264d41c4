/*
 * Checks memory-card review against a local backend with user 1 signed in and the cards capability
 * on. Each open() routes the page key from a plain host activity, confirms the router picked
 * ReviewCardsActivity and builds the screen from the routed intent. Calling open() twice in one
 * test starts a second round that sees what the first round sent to the server. Progress and card
 * texts are polled because they fill in after server replies.
 */
package cn.pribetra.app.system.activity.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.min.MineTestSupport;
import cn.pribetra.app.container.route.PageRouteDispatch;
import cn.pribetra.app.container.switches.AiSurface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/**
 * Memory-card review, opened by its page key (AI cards on): the user's due cards show one by one, a tap turns a card
 * over, a rating sends it on; a card rated "again" is due in the next round, the others are not. A rating the
 * server does not get leaves the card up.
 */
@RunWith(RobolectricTestRunner.class)
public class ReviewCardsActivityTest {
    private BackendServer server;
    private Activity from;

    @Before
    public void setUp() {
        server = LearnTestSupport.startServer();
        LearnTestSupport.signIn("1");
        LearnTestSupport.enableAi(AiSurface.CAP_CARDS);
        from = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        LearnTestSupport.resetConfig();
        LearnTestSupport.signOut();
        LearnTestSupport.stopServer(server);
    }

    private ReviewCardsActivity open() {
        // openKey must report that it handled the key before the started intent is read from the
        // host.
        assertTrue(PageRouteDispatch.openKey(from, "review_cards"));
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(ReviewCardsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ReviewCardsActivity.class, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void dueCardsAreRatedAndOnlyTheOneRatedAgainComesBack() {
        ReviewCardsActivity a = open();
        // This user starts with two due cards, so the first progress text reads 第1 / 2张.
        LearnTestSupport.waitUntil(() -> "第1 / 2张".equals(text(a, R.id.tv_progress)));
        assertEquals("成人胸外按压频率", text(a, R.id.tv_front));
        // The back stays GONE until the card itself is tapped, which turns it VISIBLE.
        assertEquals(View.GONE, a.findViewById(R.id.ll_back).getVisibility());
        a.findViewById(R.id.ll_card).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_back).getVisibility());
        assertEquals("答案：每分钟 100-120 次", text(a, R.id.tv_back));

        // Rating good moves to the second card. Waiting on the progress text confirms the rating's
        // reply came back before the next assert.
        a.findViewById(R.id.tv_rating_good).performClick();
        LearnTestSupport.waitUntil(() -> "第2 / 2张".equals(text(a, R.id.tv_progress)));
        assertEquals("口温测量时间", text(a, R.id.tv_front));
        a.findViewById(R.id.tv_rating_again).performClick();
        // After the last rating, the front shows the round summary of 2 reviewed cards.
        LearnTestSupport.waitUntil(() -> "本轮已复习2张卡片".equals(text(a, R.id.tv_front)));

        // A fresh screen fetches due cards again. Only the card rated again is due, so progress is
        // 1 of 1 and its front is the second card's.
        ReviewCardsActivity next = open();
        LearnTestSupport.waitUntil(() -> "第1 / 1张".equals(text(next, R.id.tv_progress)));
        assertEquals("口温测量时间", text(next, R.id.tv_front));
    }

    @Test
    public void itsBarStaysAboveTheScrollingCard() {
        ReviewCardsActivity a = open();
        // Walks every ancestor of the title bar; a ScrollView among them would scroll the bar away
        // with the card.
        for (android.view.ViewParent p = a.findViewById(R.id.common_title).getParent(); p != null; p = p.getParent()) {
            assertFalse(p instanceof android.widget.ScrollView);
        }
    }

    @Test
    public void aRatingTheServerDoesNotGetLeavesTheCardUp() {
        ReviewCardsActivity a = open();
        LearnTestSupport.waitUntil(() -> "第1 / 2张".equals(text(a, R.id.tv_progress)));
        // Requests are refused only after the first card loaded, so the rating submit is the call
        // that fails.
        MineTestSupport.refuseRequests(server);
        a.findViewById(R.id.tv_rating_easy).performClick();
        // String.valueOf turns a null latest toast into the text "null". The poll then keeps
        // waiting instead of throwing until the failure toast shows.
        LearnTestSupport.waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("提交失败："));
        // A rating that failed to submit must leave progress and front unchanged.
        assertEquals("第1 / 2张", text(a, R.id.tv_progress));
        assertEquals("成人胸外按压频率", text(a, R.id.tv_front));
        // Assigns a freshly started server to the field, which tearDown then stops.
        server = LearnTestSupport.startServer();
    }
}
