/*
 * Turns a page, block and slot into one position string, gathers the device context for it and
 * asks ScopeEvaluator, through its cache, whether a scope makes the entry visible. A second path
 * asks FeatureSwitch for a switch decision that uses the device seed. Both paths overwrite one
 * shared volatile summary, LAST_REPORT, which describe and lastReport expose, so it holds
 * whichever call finished last on any thread. Scope results that are hidden, undecided or need a
 * subject choice are also logged.
 */
package cn.pribetra.app.container.scope;

import android.content.Context;
import android.util.Log;

import cn.pribetra.app.container.switches.FeatureSwitch;

import org.json.JSONObject;

/**
 * 容器页面入口的判定门面：按 [page, block, slot] 拼出位置，
 * 取本机上下文后判定 scope 或开关，并留下最近一次判定摘要供诊断。
 */
public final class ScopeGuard {

    private static final String TAG = "ScopeGuard";

    /** “选科目”入口的 slot 码 */
    public static final String SLOT_PICK_SUBJECT = "scope_pick_subject";

    /** “选科目”页面码 */
    public static final String PAGE_PICK_SUBJECT = "course_picker";

    private ScopeGuard() {}

    /** 判定一个 block 的 scope：先取该 block 的 scope 对象，再按 [page, block, slot] 判定 */
    public static ScopeDecision forBlock(Context ctx, String source,
                                         String page,
                                         String block,
                                         String slot,
                                         boolean defaultWhenUnknown) {
        // The block's raw scope object is looked up and handed to forScopeObj, so both scope entry
        // points share one parse, context and report path.
        return forScopeObj(ctx, scopeOfBlock(source, page, block), page, block, slot, defaultWhenUnknown);
    }

    /** 判定一个 scope 对象在 [page, block, slot] 位置上可不可见，并记录摘要 */
    public static ScopeDecision forScopeObj(Context ctx, JSONObject scopeObj,
                                            String page,
                                            String block,
                                            String slot,
                                            boolean defaultWhenUnknown) {
        Scope scope = Scope.parse(scopeObj);
        // The context is built for this exact position; the evaluator also uses that position as
        // the gray salt when the scope sets none.
        ScopeContext scopeCtx = ScopeSources.context(ctx, positionOf(page, block, slot));
        ScopeDecision d = ScopeEvaluator.evaluateCached(scope, scopeCtx, defaultWhenUnknown);
        report("scope", page, block, slot, d, scopeCtx);
        return d;
    }

    // ─── 便利入口 ───────────────────────────────────────────────

    /** 开关判定：以设备种子分桶；判定异常时返回 null */
    public static FeatureSwitch.Decision forSwitch(Context ctx, String source,
                                                   String key,
                                                   String page,
                                                   String block,
                                                   String slot,
                                                   boolean defaultWhenUnknown) {
        // Sources are installed before the seed is read, and the seed is the only device value
        // passed to decide.
        ScopeSources.install(ctx);
        String deviceSeed = ScopeSources.deviceSeed(ctx);
        FeatureSwitch.Decision d;
        try {
            d = FeatureSwitch.decide(source, key, page, block, slot, null, deviceSeed, defaultWhenUnknown);
        } catch (Throwable t) {
            Log.w(TAG, "switch decide failed: " + t.getClass().getSimpleName() + " key=" + key);
            return null;
        }
        // Switch results update the summary but, unlike scope results, are never logged.
        LAST_REPORT = "switch=" + key + " on=" + d.on + " hit=" + d.hit + " unknown=" + d.unknown
                + " reason=" + d.reason + " pos=" + positionOf(page, block, slot);
        return d;
    }

    /** 开关明确命中且判定为关 → true；判定失败或没命中 → false */
    public static boolean switchOff(Context ctx, String source,
                                    String key,
                                    String page,
                                    String block,
                                    String slot) {
        // A fallback of true means an undecidable switch leans on; only an explicit hit that is
        // off returns true, while a failure or no hit returns false.
        FeatureSwitch.Decision d = forSwitch(ctx, source, key, page, block, slot, true);
        return d != null && d.hit && !d.on;
    }

    // ─── 诊断快照 ───────────────────────────────────────────────

    /** 诊断快照：标签源是否就绪、上下文来源与最近一次判定摘要 */
    public static String describe(Context ctx) {
        return "scopeTagSource=" + FeatureSwitch.hasTagSource()
                + " " + ScopeSources.describe(ctx) + " last=[" + LAST_REPORT + "]";
    }

    public static String lastReport() {
        return LAST_REPORT;
    }

    // ─── 内核 ───────────────────────────────────────────────────

    /** 位置坐标：page#block，slot 非空时再接 #slot */
    private static String positionOf(String page, String block, String slot) {
        // Example: home, banner and an empty slot give home#banner; a null page and block become
        // empty strings, so all-null input gives #.
        StringBuilder sb = new StringBuilder();
        sb.append(page == null ? "" : page);
        sb.append('#').append(block == null ? "" : block);
        if (slot != null && !slot.isEmpty()) {
            sb.append('#').append(slot);
        }
        return sb.toString();
    }

    /** 记录判定摘要；不可见 / 判不了 / 要选科目时写日志 */
    private static void report(String kind, String page, String block, String slot,
                               ScopeDecision d, ScopeContext scopeCtx) {
        if (d == null) {
            return;
        }
        LAST_REPORT = kind + " " + positionOf(page, block, slot) + " visible=" + d.visible + " unknown=" + d.unknown
                + " gate=" + d.gate + " unlocked=" + d.gateUnlocked
                + " needSubject=" + d.needSubjectChoice + " reason=" + d.reason
                + " detail=" + d.detail;
        // Only hidden, undecided or subject-needing results are logged, at info level, together
        // with the context description.
        if (d.unknown || !d.visible || d.needSubjectChoice) {
            Log.i(TAG, LAST_REPORT + " ctx=[" + (scopeCtx == null ? "null" : scopeCtx.describe()) + "]");
        }
    }

    /** 最近一次判定摘要 */
    private static volatile String LAST_REPORT = "unresolved";

    /** 取一个 block 的 scope 对象原样（不解析不求值） */
    public static JSONObject scopeOfBlock(String source, String page, String block) {
        // Returns the object unparsed, so it can be inspected or passed to forScopeObj.
        return ScopeDoc.scopeOfBlock(source, page, block);
    }

}
