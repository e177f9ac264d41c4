/*
 * Checks FeatureSwitch.decide against one fixed switch document and a few broken ones, asserting
 * the on state, unknown flag or reason code of each case, and checks FeatureSwitch.tagMatches on
 * its own. Each call reads the JSON string it is given, so the tests share nothing but the
 * constant.
 */
package cn.pribetra.app.container.switches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How a delivered switch document turns a feature on or off at one spot of a page. */
@RunWith(RobolectricTestRunner.class)
public class FeatureSwitchTest {

    /**
     * Four rules for key k: global on; page mine off for users matching its tag expression; region
     * r1 on page mine, disabled; and region r2 with no page. Every ratio used is 100.
     */
    private static final String DOC = "{\"switches\":["
            + "{\"switch_key\":\"k\",\"scope\":\"global\",\"enabled\":1,\"effect\":\"on\",\"gray_ratio\":100},"
            + "{\"switch_key\":\"k\",\"scope\":\"page\",\"target_code\":\"mine\",\"enabled\":1,\"effect\":\"off\",\"gray_ratio\":100,\"tag_expr\":\"new && !vip\"},"
            + "{\"switch_key\":\"k\",\"scope\":\"region\",\"target_code\":\"r1\",\"target_page\":\"mine\",\"enabled\":0},"
            + "{\"switch_key\":\"k\",\"scope\":\"region\",\"target_code\":\"r2\",\"enabled\":1}]}";

    private static FeatureSwitch.Decision at(String page, String region, String... tags) {
        // The final false differs from the true that the broken-document cases pass and then get
        // back as on.
        return FeatureSwitch.decide(DOC, "k", page, region, null, tags, "seed", false);
    }

    @Test
    public void theMostSpecificRuleDecidesAndAnOffRuleSwitchesOffItsCrowd() {
        // Home has no page rule, so the global on rule is expected to decide.
        assertTrue(at("home", null).on);
        // The tags {new} satisfy new && !vip, so mine's off rule applies and the reason is hit.
        assertFalse(at("mine", null, "new").on);
        assertEquals("hit", at("mine", null, "new").reason);
        // With vip also held the expression fails, so mine's off rule does not cover this user and
        // the result is on again.
        assertTrue(at("mine", null, "new", "vip").on);
        // The disabled r1 rule on page mine is reported as rule_off rather than hit.
        assertEquals("rule_off", at("mine", "r1").reason);
    }

    @Test
    public void missingOrBrokenDocumentsKeepTheFallback() {
        FeatureSwitch.Decision bad = FeatureSwitch.decide("{oops", "k", "p", null, null, null, "s", true);
        assertTrue(bad.on && bad.unknown);
        assertEquals("section_absent", FeatureSwitch.decide("{}", "k", "p", null, null, null, "s", true).reason);
        String regionOnly = "{\"switches\":{\"k\":{\"scope\":\"region\",\"target_code\":\"r\",\"enabled\":1}}}";
        assertEquals("unknown_region_page",
                FeatureSwitch.decide(regionOnly, "k", "p", "r", null, null, "s", true).reason);
        String halfRatio = "{\"switches\":[{\"switch_key\":\"k\",\"scope\":\"global\",\"enabled\":1,"
                + "\"effect\":\"on\",\"gray_ratio\":\"50%\"}]}";
        // A ratio given as the string 50% yields unknown_ratio.
        assertEquals("unknown_ratio", FeatureSwitch.decide(halfRatio, "k", "p", null, null, null, "s", false).reason);
        // A dangling && makes the expression fail even though tag a is held.
        assertFalse(FeatureSwitch.tagMatches("a&&", new String[] {"a"}));
        // Only b is held, so a true result means the string reads as (x && y) || b.
        assertTrue(FeatureSwitch.tagMatches("x && y || b", new String[] {"b"}));
    }
}
