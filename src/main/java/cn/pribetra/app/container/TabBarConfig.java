/*
 * Holds a process-wide list of tab entries, each tying a menu item id to a behaviour key and an
 * icon name, and reads per-tab title, hint and icon values from the render configuration under
 * keys built from those names. install replaces the whole list. Each lookup scans the list for the
 * first entry with the given item id, and read then fetches the value through
 * RenderConfigProvider.copyOverride, turning blank results or any exception into null. Lookups
 * return null until install has supplied a matching entry. Every method that touches the list is
 * synchronized on the class.
 */
package cn.pribetra.app.container;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * TabBarConfig —— 底栏 tab 的"值"配置 + 条目注册表。
 *
 * <p>本类持有 itemId ↔ key ↔ iconRes 条目注册表，并按 itemId 从渲染配置读出
 * 标题 / 角标 / 图标值。
 *
 * <p><b>所有读方法任何异常降级返回 null，绝不抛</b>——单项配置坏了不能拖垮底栏。
 */
public final class TabBarConfig {

    private TabBarConfig() {}

    /** 一个底栏条目：itemId + 行为键(key) + 图标名(iconRes) + 人读说明(human)。 */
    public static final class Entry {
        public final int itemId;
        public final String key;
        public final String iconRes;
        public final String human;

        public Entry(int itemId, String key, String iconRes, String human) {
            this.itemId = itemId;
            this.key = key;
            this.iconRes = iconRes;
            this.human = human;
        }
    }

    /** 运行时注册表，由 {@link #install(List)} 灌注。 */
    private static final List<Entry> ENTRIES = new ArrayList<>();

    /** 渲染配置里"标题"的键前缀：tab.&lt;key&gt;。 */
    public static final String PREFIX_TITLE = "tab.";

    /** 渲染配置里"角标"的键前缀：tab_hint.&lt;key&gt;。 */
    public static final String PREFIX_HINT = "tab_hint.";

    /** 渲染配置里"图标"的键前缀：icon.view.&lt;iconRes&gt;。 */
    public static final String PREFIX_ICON_SLOT = "icon.view.";

    /* ======================================================================
     * 注册表
     * ====================================================================== */

    /** 灌注注册表：清空现有，整表替换为 entries（null 即清空）。线程安全。 */
    public static synchronized void install(List<Entry> entries) {
        ENTRIES.clear();
        // Only the references in entries are copied, so later changes to the caller's list don't
        // reach the registry; a null list leaves the registry empty.
        if (entries != null) ENTRIES.addAll(entries);
    }

    /** 返回注册表快照（副本，防并发迭代）。 */
    public static synchronized List<Entry> entries() {
        // A fresh copy is made on each call, so callers can iterate while another thread calls
        // install.
        return new ArrayList<>(ENTRIES);
    }

    /* ======================================================================
     * 映射函数
     * ====================================================================== */

    /** itemId → 行为键。无匹配 null。线程安全。 */
    private static synchronized String keyOf(int itemId) {
        // With duplicate item ids, the earliest installed entry wins.
        for (Entry e : ENTRIES) if (e.itemId == itemId) return e.key;
        return null;
    }

    /** itemId → 图标 drawable 名。无匹配 null。线程安全。 */
    private static synchronized String iconResOf(int itemId) {
        for (Entry e : ENTRIES) if (e.itemId == itemId) return e.iconRes;
        return null;
    }

    /** itemId → 图标槽位键 icon.view.&lt;iconRes&gt;。无匹配 null。 */
    public static String iconSlotOf(int itemId) {
        String iconRes = iconResOf(itemId);
        return iconRes == null ? null : PREFIX_ICON_SLOT + iconRes;
    }

    /* ======================================================================
     * 配置值读取
     * ====================================================================== */

    /** itemId 对应的 tab 标题（渲染配置 tab.&lt;key&gt;）。null 表"用调用方默认标题"。 */
    public static String titleOf(Context ctx, int itemId) {
        String key = keyOf(itemId);
        if (key == null) {
            return null;
        }
        // A null ctx is passed straight through; if the provider throws on it, read turns that
        // into null.
        return read(ctx, PREFIX_TITLE + key);
    }

    /**
     * itemId 对应的 tab 角标（渲染配置 tab_hint.&lt;key&gt;）。
     *
     * <p>返回已 trim 的值；读不到、空值或读取异常 = null。
     */
    public static String hintOf(Context ctx, int itemId) {
        String key = keyOf(itemId);
        if (key == null) {
            return null;
        }
        return read(ctx, PREFIX_HINT + key);
    }

    /**
     * itemId 对应的 tab 图标值（渲染配置 icon.view.&lt;iconRes&gt;）。
     *
     * <p>返回原始图标值，由调用方判定；无对应条目或 ctx 为 null 时返回 null。
     */
    public static String iconValueOf(Context ctx, int itemId) {
        String iconRes = iconResOf(itemId);
        // Unlike the title and hint lookups, a null context returns null here before any read.
        if (iconRes == null || ctx == null) {
            return null;
        }
        return read(ctx, PREFIX_ICON_SLOT + iconRes);
    }

    /**
     * 底层读。key 已含 prefix。经 {@link RenderConfigProvider#copyOverride} 取原始配置值，
     * trim 后为空或任何异常返回 null（调用方降级）。
     */
    private static String read(Context ctx, String key) {
        try {
            String v = RenderConfigProvider.copyOverride(ctx, "", key);
            if (v == null) {
                return null;
            }
            // Whitespace-only values count as unset, so a blank title falls back to the caller's
            // default just like a missing one.
            v = v.trim();
            return v.isEmpty() ? null : v;
        } catch (Throwable ignored) {
            /* 配置读取异常不拖垮底栏，调用方按 null 降级。 */
        }
        return null;
    }

    /**
     * 注册表自检。返回 0 = 健康；非 0 = 问题条数。
     *
     * <p>校验：(a) 注册表非空；(b) 每条 key/iconRes 非空；(c) key 唯一。
     */
    public static synchronized int selfCheck() {
        int bad = 0;
        // An empty registry counts as one problem. Each entry then adds one for an empty key, one
        // for an empty iconRes and one for a key already seen; entries (1,"home","ic") and
        // (2,"home","") give 2.
        if (ENTRIES.isEmpty()) bad++;
        Map<String, Boolean> seenKey = new LinkedHashMap<>();
        for (Entry e : ENTRIES) {
            if (e.key == null || e.key.length() == 0) bad++;
            if (e.iconRes == null || e.iconRes.length() == 0) bad++;
            // Null keys are never put in the seen map, so two null-key entries count only as empty
            // keys, not as duplicates.
            if (e.key != null && seenKey.containsKey(e.key)) bad++; else if (e.key != null) seenKey.put(e.key, Boolean.TRUE);
        }
        return bad;
    }

    /** 调试摘要：注册表条目数 + 各条 key。 */
    public static synchronized String describe() {
        StringBuilder sb = new StringBuilder();
        // The output is the entry count, a fixed label, then the keys comma-joined in install
        // order.
        sb.append(ENTRIES.size()).append(" 格[");
        for (int i = 0; i < ENTRIES.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(ENTRIES.get(i).key);
        }
        sb.append(']');
        return sb.toString();
    }

    /** 所有配置槽位键：每条目标题、角标各一条，外加一条图标槽。 */
    public static synchronized java.util.List<String> allSlots() {
        java.util.List<String> out = new java.util.ArrayList<>();
        // Each entry adds three keys (title, hint and icon), so four entries give twelve slots. A
        // null key or iconRes becomes the text null through string concatenation.
        for (Entry e : ENTRIES) {
            out.add(PREFIX_TITLE + e.key);
            out.add(PREFIX_HINT + e.key);
            out.add(PREFIX_ICON_SLOT + e.iconRes);
        }
        return out;
    }
}
