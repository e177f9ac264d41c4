/*
 * Memoizes ScopeEvaluator results in one process-wide, access-ordered map keyed by scope text,
 * context signature and the paywall flag. Map access and the counters sit behind the map's
 * monitor. invalidateAll empties the map and records why, and stats reports the counters with the
 * current size.
 */
package cn.pribetra.app.container.scope;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * {@link Scope} 求值结果缓存。
 * <p>
 * <b>键 = {@link Scope#describe()} + {@link ScopeContext#signature()} + 布尔档位</b>：
 * 上下文任一维变化键即变，旧缓存自然不命中。
 * <p>
 * <b>失效点</b>：{@link #invalidateAll(String)} 全量清空并记下原因。
 */
public final class ScopeCache {

    /** 有界上限，超出按访问顺序淘汰最旧条目。 */
    private static final int MAX_ENTRIES = 512;

    /**
     * With access order set to true, get moves a hit to the end, and removeEldestEntry drops the
     * least recently used entry once a put pushes the size past 512.
     */
    private static final Map<String, ScopeDecision> CACHE =
        new LinkedHashMap<String, ScopeDecision>(64, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, ScopeDecision> eldest) {
                return size() > MAX_ENTRIES;
            }
        };

    /** 最近一次失效原因（stats）。 */
    private static volatile String lastInvalidation = "init";
    private static volatile long hits = 0L;
    private static volatile long misses = 0L;

    private ScopeCache() {
    }

    /**
     * 求值（命中优先）。命中复用先前结果；未命中算一次写入。
     * scope 为 null/未声明或 ctx 为 null 时直接求值，不进缓存。
     */
    public static ScopeDecision evaluate(Scope scope, ScopeContext ctx, boolean paywallEnabled) {
        // Absent scopes and null contexts bypass both the map and the hit and miss counters.
        if (scope == null || !scope.present || ctx == null) {
            return ScopeEvaluator.evaluate(scope, ctx, paywallEnabled);
        }
        // The signature includes the current minute, so the same scope and user get a new key each
        // minute and old keys age out through the size limit.
        String key = scope.describe() + "||" + ctx.signature() + "||" + paywallEnabled;
        synchronized (CACHE) {
            ScopeDecision hit = CACHE.get(key);
            if (hit != null) {
                hits++;
                return hit;
            }
        }
        // 未命中在锁外求值
        ScopeDecision fresh = ScopeEvaluator.evaluate(scope, ctx, paywallEnabled);
        // Two threads missing on the same key may both evaluate, and the later put replaces the
        // earlier result.
        synchronized (CACHE) {
            misses++;
            CACHE.put(key, fresh);
        }
        return fresh;
    }

    /** 全量失效 + 记原因（null 记为 manual）。 */
    public static void invalidateAll(String reason) {
        synchronized (CACHE) {
            CACHE.clear();
            lastInvalidation = reason == null ? "manual" : reason;
        }
    }

    /** 学员切换时全量失效。 */
    public static void onSubjectChanged() {
        invalidateAll("subject_changed");
    }

    /** 缓存条目数。 */
    public static int size() {
        synchronized (CACHE) {
            return CACHE.size();
        }
    }

    /** 命中/未命中/条目/最近失效原因。 */
    public static String stats() {
        long h;
        long m;
        synchronized (CACHE) {
            h = hits;
            m = misses;
        }
        // size() takes the lock again, so it may reflect a slightly later moment than the
        // counters.
        return "hits=" + h + " misses=" + m + " size=" + size()
            + " lastInvalidate=" + lastInvalidation;
    }
}
