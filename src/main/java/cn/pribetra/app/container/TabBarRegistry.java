/*
 * Builds the bottom tab menu from the packaging.tabbar array in the raw render configuration. read
 * parses that array into sorted, deduplicated Item records. applyTo calls read and asks the
 * caller's HostBinder for an item id per host page. Only when every id is positive does it clear
 * the menu and add one item per record, recording ids at or above DYNAMIC_BASE in DYNAMIC so
 * hostOfId can map them back. The volatile last* fields keep the outcome of the latest read or
 * apply for diagnostics.
 */
package cn.pribetra.app.container;

import android.content.Context;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 底栏登记表：从渲染配置的 packaging.tabbar 读出底栏格子并装配到 menu。
 *
 * <h3>装配规则</h3>
 * <ul>
 *   <li>登记表空 → 不装配，保留 menu 现状。</li>
 *   <li>每条按 {@code hostPageCode} 经 {@link HostBinder} 取 itemId；只要有一条取不到（&lt;= 0），
 *       整表不装配。</li>
 *   <li>{@code menu.clear()} 后按排序后的登记顺序逐条重建；itemId 不小于动态起始位的记下宿主。</li>
 *   <li>登记条目数 &gt; {@link #MAX_ITEMS}（5）→ 整表不装配（保持现状）。
 *       同 itemCode 去重保留首条；同 sort 按登记先后稳定。</li>
 * </ul>
 */
public final class TabBarRegistry {

    private TabBarRegistry() {}

    /** 登记表在 packaging 下的键。 */
    public static final String SECTION = "tabbar";

    /** 动态 itemId 起始位。 */
    private static final int DYNAMIC_BASE = 0x2A00;

    /** 手机底栏硬上限（登记条目数超过此值整表不装配）。 */
    private static final int MAX_ITEMS = 5;

    /** 一条登记：code/name/宿主/icon/排序。 */
    public static final class Item {
        public final String code;
        public final String name;
        public final String host;
        public final String icon;
        public final int sort;
        Item(String code, String name, String host, String icon, int sort) {
            this.code = code; this.name = name; this.host = host; this.icon = icon; this.sort = sort;
        }
    }

    /** 由调用方提供的宿主 → itemId 映射。 */
    public interface HostBinder {
        /** hostPageCode → itemId；&lt;= 0 表示认不出。 */
        int idOf(String hostPageCode);
    }

    /* 动态 id → 宿主 hostPageCode。 */
    private static final Map<Integer, String> DYNAMIC = new LinkedHashMap<>();

    /** 上次装配条目数（诊断/自检用）。 */
    private static volatile int lastApplied = 0;
    /** 上次读取/装配结果说明（诊断用）。 */
    private static volatile String lastReport = "unresolved";
    /** 上次装配中认不出宿主的条目数（诊断用）。 */
    private static volatile int lastUnknownHost = 0;

    /**
     * 读登记表。doc 读不到 / 非法 / section 缺 → 空 list。
     * 条目数超 {@link #MAX_ITEMS} → 返空并记下原因。结果按 sort 升序。
     */
    public static List<Item> read(Context ctx) {
        List<Item> out = new ArrayList<>();
        if (ctx == null) { lastReport = "null_ctx"; return out; }
        try {
            String raw = RenderConfigProvider.rawConfigJson(ctx);
            if (raw == null || raw.isEmpty()) { lastReport = "no_doc"; return out; }
            JSONObject root = new JSONObject(raw);
            JSONObject packaging = root.optJSONObject("packaging");
            if (packaging == null) { lastReport = "no_packaging"; return out; }
            JSONArray arr = packaging.optJSONArray(SECTION);
            if (arr == null || arr.length() == 0) { lastReport = "no_section"; return out; }
            // The limit is checked on the raw array length before any filtering, so six entries
            // are rejected even if one of them would have been dropped as invalid.
            if (arr.length() > MAX_ITEMS) {
                lastReport = "too_many:" + arr.length();
                android.util.Log.w("TabBarRegistry", "底栏登记表有 " + arr.length()
                        + " 格，超过手机底栏上限 " + MAX_ITEMS + " —— 整表不装配，保持现状");
                return out;
            }
            java.util.List<String> seenCodes = new java.util.ArrayList<>();
            for (int i = 0; i < arr.length() && out.size() < MAX_ITEMS; i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String code = trim(o.optString("itemCode", ""));
                String host = trim(o.optString("hostPageCode", ""));
                // Entries missing either the code or the host page are dropped. The name defaults
                // to the code, and the sort defaults to ten times the raw array index, so an
                // unsorted third element gets 20 even when earlier elements were dropped.
                if (code.isEmpty() || host.isEmpty()) continue;
                if (seenCodes.contains(code)) continue;  /* 同 itemCode 去重 */
                seenCodes.add(code);
                out.add(new Item(code, trim(o.optString("name", code)),
                        host, trim(o.optString("icon", "")), o.optInt("sort", i * 10)));
            }
            /* 按 sort 升序（小为前），同 sort 保留登记先后（插入排序，稳定）。 */
            for (int i = 1; i < out.size(); i++) {
                // Insertion sort moves an item left only past strictly larger sorts, so sorts 30,
                // 10, 10 become 10, 10, 30 with the two tens in their original order.
                Item v = out.get(i); int j = i - 1;
                while (j >= 0 && out.get(j).sort > v.sort) { out.set(j + 1, out.get(j)); j--; }
                out.set(j + 1, v);
            }
            lastReport = out.isEmpty() ? "section_empty" : (out.size() + " items");
            return out;
        } catch (Throwable e) {
            // Any parse failure yields a new empty list, which applyTo treats the same as an empty
            // table.
            lastReport = "read_failed:" + e.getClass().getSimpleName();
            return new ArrayList<>();
        }
    }

    /**
     * 把登记表装配到 menu：{@code menu.clear()} 后按登记顺序逐条重建。
     * 只有当每一条都取到宿主 itemId 时才整表装配；否则保持现状。
     */
    public static int applyTo(
            Context ctx, android.view.Menu menu, HostBinder hb) {
        lastApplied = 0;
        lastUnknownHost = 0;
        if (ctx == null || menu == null || hb == null) return 0;
        List<Item> list = read(ctx);
        if (list.isEmpty()) return 0;  /* 登记表空 → 保持现状。 */
        /* 先全部解析 id；只要有一条认不出宿主，就整表不装配。 */
        java.util.List<Integer> ids = new java.util.ArrayList<>();
        int unknown = 0;
        // All ids are resolved before the menu is touched, so a single unknown host leaves the
        // existing menu intact. ids stays index-aligned with list.
        for (Item it : list) {
            int id = hb.idOf(it.host);
            if (id <= 0) unknown++;
            ids.add(id);
        }
        if (unknown > 0) {
            lastUnknownHost = unknown;
            lastReport = "unknown_host:" + unknown + "/" + list.size();
            android.util.Log.w("TabBarRegistry",
                    "底栏登记表里有认不出的宿主，整表不装配（保持现状） unknown="
                            + unknown + " of " + list.size());
            return 0;
        }
        // The map and the menu are rebuilt under the same lock hostOfId takes, so a lookup sees
        // either the old set or the new one.
        synchronized (DYNAMIC) {
            DYNAMIC.clear();
            menu.clear();
            for (int i = 0; i < list.size(); i++) {
                Item it = list.get(i);
                int id = ids.get(i);
                // Group 0, with the sorted position as the order, keeps the menu in sort order.
                MenuItem mi = menu.add(0, id, i, it.name);
                if (id >= DYNAMIC_BASE) DYNAMIC.put(id, it.host);
                /* 登记了 icon 时按图标值设置本格图标。 */
                if (it.icon != null && !it.icon.isEmpty()) {
                    // Each registered icon value goes through applyOne: none clears the icon,
                    // links load remotely, registered names set a resource, and anything else
                    // leaves the item as added.
                    TabBarIcons.applyOne(ctx, mi, TabBarIcons.SLOT_FOR_REGISTRY, it.icon);
                }
            }
        }
        lastApplied = list.size();
        lastReport = list.size() + " items applied";
        android.util.Log.i("TabBarRegistry", "底栏按登记表装配 " + list.size()
                + " 格：" + describe(list));
        return list.size();
    }

    /** 可读摘要（日志用）。 */
    public static String describe(List<Item> list) {
        StringBuilder sb = new StringBuilder("[");
        if (list != null) for (int i = 0; i < list.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(list.get(i).code).append("->").append(list.get(i).host);
        }
        return sb.append(']').toString();
    }

    /** 动态 id 反查宿主 hostPageCode（非动态返 null）。 */
    public static String hostOfId(int itemId) {
        // Returns null for ids below DYNAMIC_BASE and for ids that were not added by the last
        // successful apply.
        synchronized (DYNAMIC) { return DYNAMIC.get(itemId); }
    }

    public static int lastApplied() { return lastApplied; }
    public static String lastReport() { return lastReport; }
    public static int lastUnknownHost() { return lastUnknownHost; }

    private static String trim(String s) { return s == null ? "" : s.trim(); }

    public static int selfCheck() {
        int bad = 0;
        // Three checks, one point each: the same key gives a stable id, ids are at or above the
        // base, and an empty key gives 0.
        if (dynamicId("my_new_page") != dynamicId("my_new_page")) bad++;   /* 同键同 id */
        if (dynamicId("my_new_page") < DYNAMIC_BASE) bad++;
        if (dynamicId("") != 0) bad++;
        return bad;
    }

    /** 由宿主键派生动态 itemId（同键同 id）；null/空返 0。 */
    public static int dynamicId(String host) {
        if (host == null || host.isEmpty()) return 0;
        int h = 1;
        // A multiply-by-31 fold starting from 1, wrapping on overflow. Only the low eight bits are
        // kept, so ids span DYNAMIC_BASE to DYNAMIC_BASE+255 and different hosts can share an id.
        // For example, "ab" gives h = 128*31+98 = 4066, whose low byte is 226.
        for (int i = 0; i < host.length(); i++) h = h * 31 + host.charAt(i);
        return DYNAMIC_BASE + (h & 0x0FF);
    }
}
