/*
 * Stores the current tag set as an immutable snapshot and answers tag queries as present, absent
 * or unknown. setSnapshot swaps the set and the completeness flag, bumps version and clears
 * ScopeCache. has and absenceIsTrustworthy read those volatile fields without locking. Before any
 * snapshot is loaded, every query is unknown.
 */
package cn.pribetra.app.container.scope;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 范围容器的标签数据源。
 *
 * 它不连任何服务：本类是对 [FeatureSwitch.TagSource] 的"本地事实 + 同步来的标签集"实现，
 * 由 ScopeSources 装到 [FeatureSwitch.setTagSource]。
 *
 * 线程安全：标签集合由单次调用 [setSnapshot] 整体换进来，读取时
 * 拿的是 volatile 当前快照，避免读到半更新的集合。
 */
public final class ScopeTagSource {

    /** 当前标签快照；null 表示尚未装入。 */
    private static volatile Set<String> snapshot = null;

    /** 完整标签画像：允许把"本机可判断标签"外的 tag 缺失判为明确 absent。 */
    private static volatile boolean complete = false;

    /**
     * Starts at 1 and rises by one on each setSnapshot, including a null reset.
     */
    private static volatile long version = 1L;

    private ScopeTagSource() {
    }

    /** 本机基础标签：未同步前也必须按本机事实判 true/false，不能误判 unknown。 */
    private static final String[] SELF_KNOWN_PREFIXES = {"anon", "login", "vip", "paid",
            "subject:", "subject_", "version:"};
    private static final Set<String> SELF_KNOWN = java.util.Collections.unmodifiableSet(
            new java.util.HashSet<>(Arrays.asList(SELF_KNOWN_PREFIXES)));

    /**
     * anon, login, vip, paid and subject_ match only as whole tags; entries ending in ':' match as
     * prefixes, so "subject:1203" counts but "subject_1203" does not.
     */
    private static boolean selfKnown(String tag) {
        if (SELF_KNOWN.contains(tag)) return true;
        for (String p : SELF_KNOWN_PREFIXES) {
            if (p.endsWith(":") && tag.startsWith(p)) return true;
        }
        return false;
    }

    /** absent 是否可信：完整画像整个都可信；不完整时只有本机可判标签才可信。 */
    public static boolean absenceIsTrustworthy(String tag) {
        if (complete) return true;
        return tag != null && selfKnown(tag.trim());
    }

    /** 人读诊断：当前快照的呈现。 */
    public static String describe() {
        Set<String> s = snapshot;
        if (s == null) return "<未知：标签数据源未装>";
        return (complete ? "完整画像" : "本机可判族") + ":" + s.toString();
    }

    public static int has(String name) {
        if (name == null || name.trim().isEmpty()) return ScopeTagSource.UNKNOWN;
        String key = name.trim();
        Set<String> snap = snapshot;
        if (snap == null) return ScopeTagSource.UNKNOWN;
        if (snap.contains(key)) return ScopeTagSource.HAS;
        if (complete) return ScopeTagSource.ABSENT;
        // Example with the incomplete snapshot {login}: "login" gives 1, "vip" gives 0 and
        // "beta_user" gives -1; with complete set to true, "beta_user" would give 0.
        return selfKnown(key) ? ScopeTagSource.ABSENT : ScopeTagSource.UNKNOWN;
    }

    /**
     * 标签画像版本。每次 setSnapshot 加一。
     */
    public static long version() {
        return ScopeTagSource.version;
    }

    /** 明确未命中 */
    public static final int ABSENT = 0;

    public static final int HAS = 1;

    public static final int UNKNOWN = -1;

    public static void setSnapshot(String[] names, boolean complete) {
        // A null array returns the source to the unloaded state, where has answers unknown for
        // every tag.
        if (names == null) {
            ScopeTagSource.snapshot = null;
            ScopeTagSource.complete = false;
        } else {
            Set<String> set = new HashSet<String>();
            for (String n : names) {
                if (n != null && !n.trim().isEmpty()) {
                    set.add(n.trim());
                }
            }
            ScopeTagSource.snapshot = Collections.unmodifiableSet(set);
            ScopeTagSource.complete = complete;
        }
        ScopeTagSource.version += 1;
        // 标签集合一换，所有按标签算的缓存结果就作废，整个清
        ScopeCache.invalidateAll("tag_snapshot");
    }
}
