/*
 * Builds a read-only page tree from navigation rows. fromNodes turns each Map row into an
 * immutable Entry and skips rows without a pageCode. The private constructor keeps every row in
 * input order and also builds a first-wins index by pageCode. childrenOf and roots filter the rows
 * by parent and enabled flag and order them with BY_SORT; find and the per-page readers go through
 * the index; pathTo walks parent links upward under a hop limit. visibleScope and accessLevel are
 * only carried through and are never applied here.
 */
package cn.pribetra.app.container.route;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 页面路由表。
 *
 * <h3>数据来源</h3>
 * navigation 节点数组，每条：
 * {@code {pageCode, parentCode, sort, entryTitle, entryIcon, jumpTarget,
 *         visibleScope, accessLevel, enabled}}。{@code parentCode==""} 即根。
 *
 * <h3>能力取向</h3>
 * 路由表<b>只描述结构</b>：父子、顺序、题名、入口归属、可见范围标签。
 * 它<b>不执行</b>visibleScope / accessLevel，只把这两个字段忠实地带出来，
 * 由调用方决定怎么用。
 *
 * <h3>容错</h3>
 * 解析时 null、非 Map 行、缺 pageCode 的行都跳过，单行异常不抛。记录是不可变的。
 */
public final class PageRouteTable {

    /**
     * Every parsed row in input order, duplicates included; childrenOf scans this list and size()
     * counts it.
     */
    private final List<Entry> entries;
    /**
     * First row for each non-empty pageCode, in first-seen order. find, isEmpty and pageCodes use
     * only this map, so a later duplicate is never returned by find but can still appear in
     * childrenOf.
     */
    private final Map<String, Entry> byCode;

    /** 一条路由记录。 */
    public static final class Entry {
        public final String pageCode;
        public final String parentCode;
        public final int sort;
        public final String entryTitle;
        public final String entryIcon;
        public final String jumpTarget;
        public final String visibleScope;
        public final String accessLevel;
        public final int enabled;

        /**
         * Null strings are stored as "", so target() and toString() can call isEmpty() without
         * null checks.
         */
        Entry(String pageCode, String parentCode, int sort, String entryTitle,
              String entryIcon, String jumpTarget, String visibleScope,
              String accessLevel, int enabled) {
            this.pageCode = pageCode == null ? "" : pageCode;
            this.parentCode = parentCode == null ? "" : parentCode;
            this.sort = sort;
            this.entryTitle = entryTitle == null ? "" : entryTitle;
            this.entryIcon = entryIcon == null ? "" : entryIcon;
            this.jumpTarget = jumpTarget == null ? "" : jumpTarget;
            this.visibleScope = visibleScope == null ? "" : visibleScope;
            this.accessLevel = accessLevel == null ? "" : accessLevel;
            this.enabled = enabled;
        }

        /**
         * fromNodes stores only 0 or 1, but any non-zero value counts as enabled here.
         */
        public boolean isEnabled() { return enabled != 0; }

        /** 实际跳转目标：jumpTarget 非空且不同于 pageCode 时用 jumpTarget，否则落到 pageCode 自身。 */
        public String target() {
            // Example: pageCode "home" with jumpTarget "" or "home" yields "home"; with jumpTarget
            // "home2" it yields "home2".
            return jumpTarget.isEmpty() || jumpTarget.equals(pageCode) ? pageCode : jumpTarget;
        }

        @Override
        public String toString() {
            // Example: pageCode "a", parentCode "root" and an empty jumpTarget print "a<root → a";
            // a root omits the "<parent" part.
            return pageCode + (parentCode.isEmpty() ? "" : "<" + parentCode) + " → " + target();
        }
    }

    /**
     * Shared instance returned both by empty() and by fromNodes when no row survives parsing.
     */
    private static final PageRouteTable EMPTY = new PageRouteTable(new ArrayList<Entry>());

    /** 不含任何页面的空表。 */
    public static PageRouteTable empty() {
        return EMPTY;
    }

    private PageRouteTable(List<Entry> list) {
        // The input list is copied before wrapping, so later changes to the caller's list do not
        // reach the table.
        this.entries = Collections.unmodifiableList(new ArrayList<>(list));
        Map<String, Entry> map = new LinkedHashMap<>();
        for (Entry e : list) {
            // Rows with an empty pageCode stay in entries but are left out of the index.
            if (e.pageCode.isEmpty()) continue;
            // 重复 pageCode 取首条
            if (!map.containsKey(e.pageCode)) map.put(e.pageCode, e);
        }
        this.byCode = Collections.unmodifiableMap(map);
    }

    /**
     * 解析 navigation 节点数组。每条接受 {@code Map}。
     * 任何畸形条目跳过，数组缺失或无有效条目返回空表；永不抛。
     */
    public static PageRouteTable fromNodes(List<?> nodes) {
        List<Entry> out = new ArrayList<>();
        if (nodes != null) {
            for (Object raw : nodes) {
                // Null and non-Map items are skipped silently.
                if (!(raw instanceof Map)) continue;
                try {
                    Map<?, ?> m = (Map<?, ?>) raw;
                    // pick prefers the camelCase key, and a present camelCase key with a null
                    // value blocks the snake_case fallback. For example, {"pageCode": null,
                    // "page_code": "x"} gives "" and the row is skipped.
                    String pageCode = str(pick(m, "pageCode", "page_code"));
                    if (pageCode.isEmpty()) continue; // 无 pageCode 的入口无意义
                    // sort defaults to 0 when it is missing or unparseable. enabled defaults to 1,
                    // so a row without it, or with text such as "false" that parseInt rejects, is
                    // enabled, while 0 or "0" disables it.
                    Entry e = new Entry(
                        pageCode,
                        str(pick(m, "parentCode", "parent_code")),
                        intOf(pickRaw(m, "sort", "sort"), 0),
                        str(pick(m, "entryTitle", "entry_title")),
                        str(pick(m, "entryIcon", "entry_icon")),
                        str(pick(m, "jumpTarget", "jump_target")),
                        str(pick(m, "visibleScope", "visible_scope")),
                        str(pick(m, "accessLevel", "access_level")),
                        // 非 0 一律归一为 1
                        intOf(pickRaw(m, "enabled", "enabled"), 1) == 0 ? 0 : 1
                    );
                    out.add(e);
                } catch (Throwable ignore) {
                    // 单条异常不影响其余条
                }
            }
        }
        return out.isEmpty() ? EMPTY : new PageRouteTable(out);
    }

    // ── 查询 ─────────────────────────────────────────────────────────

    /** 启用的直接子页（sort 升序，相等按 pageCode 忽略大小写的字典序）。 */
    public List<Entry> childrenOf(String parentCode) {
        // Trimmed to match parentCode values, which fromNodes trims via str; null is treated as
        // the root level.
        String p = parentCode == null ? "" : parentCode.trim();
        List<Entry> out = new ArrayList<>();
        for (Entry e : entries) {
            // Disabled rows are dropped only here, so a disabled page disappears from its parent's
            // child list while find still returns it.
            if (e.isEnabled() && p.equals(e.parentCode)) out.add(e);
        }
        // Collections.sort is stable, so rows that are equal under BY_SORT keep their input order.
        Collections.sort(out, BY_SORT);
        return out;
    }

    /** 系统入口（parentCode==""），按同序。 */
    public List<Entry> roots() {
        return childrenOf("");
    }

    /** 按 pageCode 取条目，找不到返回 null。 */
    public Entry find(String pageCode) {
        if (pageCode == null) return null;
        return byCode.get(pageCode.trim());
    }

    /** 根到 pageCode 的 pageCode 链（含两端）；找不到或超过 32 跳返回空表。 */
    public List<String> pathTo(String pageCode) {
        List<String> rev = new ArrayList<>();
        Entry e = find(pageCode);
        if (e == null) return rev;
        int hop = 0;
        while (e != null) {
            // Inserting at index 0 keeps the list root-first while the loop walks upward.
            rev.add(0, e.pageCode);
            if (e.parentCode.isEmpty()) break;
            // If the parent code has no entry, e becomes null and the loop ends, so the chain then
            // starts at the highest ancestor found rather than at a root.
            e = find(e.parentCode);
            // Example: for a cycle a→b→a, the counter passes 32 on the 33rd parent step, and an
            // empty list is returned instead of looping forever.
            if (++hop > 32) { return new ArrayList<>(); } // 环兜底
        }
        return rev;
    }

    /** pageCode 的下一跳目标：首个启用子页的 target()；无子页返回空串。 */
    public String nextTargetOf(String pageCode) {
        List<Entry> kids = childrenOf(pageCode);
        // Uses the same enabled filter and ordering as childrenOf, so the first child after
        // BY_SORT decides, and its target() may be its jumpTarget rather than its own pageCode.
        return kids.isEmpty() ? "" : kids.get(0).target();
    }

    public boolean isEmpty() { return byCode.isEmpty(); }
    public int size() { return entries.size(); }

    /** 全量 pageCode 的副本列表。 */
    public List<String> pageCodes() { return new ArrayList<>(byCode.keySet()); }

    /** visibleScope / accessLevel / entryTitle 的按页读取；找不到返回空串。 */
    public String visibleScopeOf(String pageCode) {
        Entry e = find(pageCode); return e == null ? "" : e.visibleScope;
    }
    public String accessLevelOf(String pageCode) {
        Entry e = find(pageCode); return e == null ? "" : e.accessLevel;
    }
    public String titleOf(String pageCode) {
        Entry e = find(pageCode); return e == null ? "" : e.entryTitle;
    }

    // ── 内部 ──────────────────────────────────────────────────────────

    private static final Comparator<Entry> BY_SORT = new Comparator<Entry>() {
        @Override public int compare(Entry a, Entry b) {
            // Example: sort 1 comes before sort 2; two rows with sort 1 and codes "b" and "A"
            // order as "A" then "b", because the codes are compared lowercased.
            if (a.sort != b.sort) return a.sort < b.sort ? -1 : 1;
            return a.pageCode.toLowerCase(Locale.ROOT).compareTo(b.pageCode.toLowerCase(Locale.ROOT));
        }
    };

    private static String str(String s) {
        return s == null ? "" : s.trim();
    }

    private static int intOf(Object o, int def) {
        if (o == null) return def;
        // Numbers are truncated by intValue, so 2.9 becomes 2; any other value goes through
        // String.valueOf and parseInt and falls back to def.
        if (o instanceof Number) return ((Number) o).intValue();
        try { return Integer.parseInt(String.valueOf(o).trim()); }
        catch (Exception e) { return def; }
    }

    private static Object pickRaw(Map<?, ?> m, String k1, String k2) {
        // containsKey, not a null check, decides whether k2 is consulted.
        return m.containsKey(k1) ? m.get(k1) : m.get(k2);
    }

    private static String pick(Map<?, ?> m, String k1, String k2) {
        Object o = pickRaw(m, k1, k2);
        return o == null ? "" : String.valueOf(o);
    }
}
