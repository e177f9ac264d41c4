/*
 * Tests ScopeEvaluator on parsed scope JSON against a user context, checking the visible flag and
 * the reason each rule gives. Audience, subject, version, time and gray rules can hide a block,
 * and a damaged scope takes the caller's default. Unknown values stay visible but are flagged, and
 * a gate only reports whether it is unlocked.
 */
package cn.pribetra.app.container.scope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The visibility rules a page block's scope is judged by. */
@RunWith(RobolectricTestRunner.class)
public class ScopeEvaluatorTest {

    /**
     * Builds a context with the given login state and chosen subjects, app version 2.10.0, the
     * current time, a fixed seed and a fixed key.
     */
    private static ScopeContext user(boolean login, String... subjects) {
        return new ScopeContext(login, false, false, Arrays.asList(subjects), "2.10.0",
                System.currentTimeMillis(), "seed-1", "page#block");
    }

    /**
     * Parses the scope and evaluates it with true as the caller's default.
     */
    private static ScopeDecision judge(String scope, ScopeContext ctx) throws Exception {
        return ScopeEvaluator.evaluate(Scope.parse(new JSONObject(scope)), ctx, true);
    }

    @Test
    public void audienceSubjectsAndVersionDecideVisibility() throws Exception {
        assertEquals("audience_miss", judge("{\"audience\":[\"vip\"]}", user(true, "7000")).reason);
        assertTrue(judge("{\"audience\":[\"anon\",\"login\"]}", user(true)).visible);

        // With no subject chosen, a subject rule hides the block and asks for a choice.
        ScopeDecision unchosen = judge("{\"subjects\":[\"7000\"]}", user(false));
        assertFalse(unchosen.visible);
        assertTrue(unchosen.needSubjectChoice);
        // The stored subject " 7000 " is trimmed before it is compared.
        assertTrue(judge("{\"subjects\":[\"7000\"]}", user(false, " 7000 ")).visible);
        assertEquals("subject_miss", judge("{\"subjects\":[\"8000\"]}", user(false, "7000")).reason);

        // Version segments compare as numbers and both bounds are inclusive.
        assertTrue(judge("{\"version\":{\"min\":\"2.9\",\"max\":\"2.10\"}}", user(false)).visible);
        // 2.10.0 falls below a minimum of 2.11 because 10 is less than 11 as a number.
        assertEquals("version_out", judge("{\"version\":{\"min\":\"2.11\"}}", user(false)).reason);
        assertEquals("time_out", judge("{\"time\":{\"end\":\"2001-01-01\"}}", user(false)).reason);
    }

    @Test
    public void brokenOrUnknownScopesFallBackToTheCallersDefault() throws Exception {
        // An audience that is not an array damages the scope, so the result is the caller's
        // default, false here.
        ScopeDecision damaged = ScopeEvaluator.evaluate(
                Scope.parse(new JSONObject("{\"audience\":5}")), user(true), false);
        assertFalse(damaged.visible);
        assertEquals("scope_damaged", damaged.reason);
        assertTrue(ScopeEvaluator.evaluate(Scope.absent(), null, true).visible);
        ScopeDecision unknown = judge("{\"audience\":[\"martian\"]}", user(true));
        assertTrue(unknown.visible);
        assertTrue(unknown.unknown);
        // A gray ratio of 0 lets no one through.
        assertEquals("gray_miss", judge("{\"gray\":{\"ratio\":0}}", user(true)).reason);

        // The gate does not hide a block; it only reports whether it is unlocked.
        ScopeDecision gated = judge("{\"gate\":\"vip\",\"audience\":[\"login\"]}", user(true));
        assertTrue(gated.visible);
        assertFalse(gated.gateUnlocked);
        assertTrue(ScopeEvaluator.gateSatisfied("paid", new ScopeContext(true, true, false,
                Collections.<String>emptyList(), "", 0, "", "")));
    }
}
