/*
 * Opens the configurable page host the way callers do, through start, and checks what it renders
 * from the shipped config. Before each test the store and config cache are reset and the user
 * agreement is marked as agreed, so every page is built from the shipped config. Helpers walk the
 * view tree to collect or find text.
 */
package cn.pribetra.app.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;


import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.min.MineTestSupport;
import cn.pribetra.app.uilts.UserAgreementManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The configurable page host, opened with a page code from the shipped render config. */
@RunWith(RobolectricTestRunner.class)
public class GenericPageActivityTest {

    @Before
    public void freshConfig() {
        MineTestSupport.clearStore();
        RenderConfigProvider.resetCache();
        UserAgreementManager.setAgreed(true);
    }

    @After
    public void clearStore() {
        MineTestSupport.clearStore();
    }

    /**
     * Collects text depth first. A TextView gives its text plus a newline, a group gives its
     * children's text in order, and any other view gives nothing.
     */
    static String textOf(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) sb.append(textOf(g.getChildAt(i)));
        }
        return sb.toString();
    }

    /**
     * The activity is built from the very Intent that start produced, so the page code reaches it
     * the same way it would in the app.
     */
    private GenericPageActivity open(String pageCode) {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        GenericPageActivity.start(from, pageCode);
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(GenericPageActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(GenericPageActivity.class, started).setup().get();
    }

    /**
     * Returns the first TextView, depth first, whose text equals the given string exactly, or null
     * when none does.
     */
    private static TextView find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    @Test
    public void showsTheConfiguredPageAndAnOptionWithoutATargetSaysSo() {
        // The "my coupons" entry of the Mine tab opens this page.
        GenericPageActivity page = open("CouponActivity");

        // The page stays open, so "CouponActivity" was found in the shipped config.
        assertFalse(page.isFinishing());
        assertEquals("我的优惠券", ((TextView) page.findViewById(R.id.generic_title)).getText().toString());
        LinearLayout body = page.findViewById(R.id.generic_body);
        String shown = textOf(body);
        assertTrue(shown, shown.contains("未使用") && shown.contains("已过期"));

        find(body, "未使用").performClick();
        assertEquals("暂时无法打开", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPageTheConfigLacksClosesAndABlankCodeOpensNothing() {
        // A code the config lacks still starts the host, which then finishes itself. A blank code
        // never starts it at all.
        assertTrue(open("no_such_page").isFinishing());

        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        GenericPageActivity.start(from, "  ");
        assertEquals(null, shadowOf(from).getNextStartedActivity());
    }
}
