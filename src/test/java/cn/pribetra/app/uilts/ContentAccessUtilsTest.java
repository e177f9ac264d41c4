/*
 * Checks how a stored content-access level and real membership combine into an AccessState for
 * "none", "vip" and "paid" gates. Both are written through the application context, by
 * updateVipState and applyProductAccess from a CoinProductBean, or by setSiteAccess from a bare
 * level string.
 */
package cn.pribetra.app.uilts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.pribetra.app.entity.learn.CoinProductBean;
import cn.pribetra.app.uilts.ContentAccessUtils.AccessState;

@RunWith(RobolectricTestRunner.class)
public class ContentAccessUtilsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Builds a bean carrying only the two fields the access code reads here; a null or empty
     * vipEnd stands for no membership.
     */
    private static CoinProductBean products(String contentAccess, String vipEnd) {
        CoinProductBean bean = new CoinProductBean();
        bean.setContentAccess(contentAccess);
        bean.setVipEnd(vipEnd);
        return bean;
    }

    @Test
    public void gatesDecideFromRealMembership() {
        // With no membership stored, an empty level opens like "none", "vip" shows a badge and
        // "paid" stays locked.
        assertEquals(AccessState.UNLOCKED, ContentAccessUtils.getAccessState(ctx, "none", false));
        assertEquals(AccessState.UNLOCKED, ContentAccessUtils.getAccessState(ctx, "", false));
        assertEquals(AccessState.VIP_BADGE, ContentAccessUtils.getAccessState(ctx, "vip", false));
        assertEquals(AccessState.LOCKED, ContentAccessUtils.getAccessState(ctx, "paid", false));
        // A caller's flag does not stand in for membership.
        assertEquals(AccessState.VIP_BADGE, ContentAccessUtils.getAccessState(ctx, "vip", true));
        assertFalse(ContentAccessUtils.hasFullAccess(ctx));
        assertTrue(ContentAccessUtils.isNotAuthorized(ctx));

        // The server says the user is a member until a day far ahead.
        ContentAccessUtils.updateVipState(ctx, products("VIP", "2999-12-31"));
        assertTrue(ContentAccessUtils.hasFullAccess(ctx));
        // Membership is stored now, so the isVip result passed in opens the vip gate fully.
        assertEquals(AccessState.UNLOCKED,
                ContentAccessUtils.resolveAccessState(ctx, null, "vip", MemberChecker.isVip(ctx), "view"));

        // An empty vipEnd means no membership: the stored expiry goes and the gate closes again.
        ContentAccessUtils.updateVipState(ctx, products("VIP", ""));
        assertFalse(MemberChecker.isVip(ctx));
        assertEquals(AccessState.VIP_BADGE,
                ContentAccessUtils.resolveAccessState(ctx, null, "vip", MemberChecker.isVip(ctx), "download"));
    }

    @Test
    public void freeContentAccessOpensEveryGate() {
        // With level FREE, isAccessLocked reports true, and vip and paid gates both open even
        // without membership.
        ContentAccessUtils.applyProductAccess(ctx, products("FREE", null));
        assertTrue(ContentAccessUtils.isAccessLocked(ctx));
        assertEquals(AccessState.UNLOCKED, ContentAccessUtils.getAccessState(ctx, "vip", false));
        assertEquals(AccessState.UNLOCKED, ContentAccessUtils.getAccessState(ctx, "paid", false));

        // An empty level from the site config leaves the stored one; a new level replaces it.
        ContentAccessUtils.setSiteAccess(ctx, " ");
        assertEquals("FREE", ContentAccessUtils.getContentAccess(ctx));
        ContentAccessUtils.setSiteAccess(ctx, "VIP");
        // Level VIP replaces FREE, and with no membership a vip gate falls back to a badge.
        assertFalse(ContentAccessUtils.isAccessLocked(ctx));
        assertEquals(AccessState.VIP_BADGE, ContentAccessUtils.getAccessState(ctx, "vip", false));
    }
}
