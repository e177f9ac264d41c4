package cn.pribetra.app.container.scope;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 从页面快照文档里取出一个 region 及其身上嵌着的动作与 scope。纯读，不抛。
 * <p>
 * 键名两种写法都认：camelCase {@code pageCode}/{@code regionCode} 与 snake
 * {@code page_code}/{@code region_code}；页面可在 {@code data} 壳内、{@code pages} 数组内或根上。
 */
public final class ScopeDoc {

    private ScopeDoc() {
    }

    /**
     * 在 {@code json} 的 {@code pageCode} 页/{@code regionCode} 区身上取一个动作。
     * <p>
     * <b>键优先级</b>（第一个非空命中即返回）：{@code region.actions[actionKey]} →
     * {@code region.action} → {@code region.sceneActions[actionKey]} → {@code region.actions}
     * 整 map。任一步缺失返回 {@code null}。
     */
    public static JSONObject actionOf(String json, String pageCode, String regionCode,
                                      String actionKey) {
        JSONObject region = regionOf(json, pageCode, regionCode);
        if (region == null) {
            return null;
        }
        JSONObject actions = region.optJSONObject("actions");
        // Step 1 of the priority order: actions[actionKey].
        JSONObject byKey = byKey(actions, actionKey);
        if (byKey != null) {
            return byKey;
        }
        JSONObject single = region.optJSONObject("action");
        // Empty objects are skipped, so {} falls through to the next source.
        if (single != null && single.length() > 0) {
            return single;
        }
        JSONObject scene = byKey(region.optJSONObject("sceneActions"), actionKey);
        if (scene != null) {
            return scene;
        }
        // 末位：整 map 自身，非空才返回
        return actions != null && actions.length() > 0 ? actions : null;
    }

    private static JSONObject byKey(JSONObject actions, String actionKey) {
        if (actions == null || actionKey == null || actionKey.isEmpty()) {
            return null;
        }
        JSONObject own = actions.optJSONObject(actionKey);
        return own != null && own.length() > 0 ? own : null;
    }

    /** 取 pageCode：先 camel 后 snake。 */
    private static String pageCodeOf(JSONObject page) {
        // The snake_case key is read only when "pageCode" is absent. A present but empty
        // "pageCode" gives "".
        return page.optString("pageCode", page.optString("page_code", ""));
    }

    /** 在 pages 数组里按 pageCode 定位页，返回其 regions 数组；没命中返回 null。 */
    private static JSONArray pageIn(JSONArray pages, String pageCode) {
        if (pages == null) {
            return null;
        }
        for (int i = 0; i < pages.length(); i++) {
            JSONObject page = pages.optJSONObject(i);
            if (page == null) {
                continue;
            }
            // The first page whose code matches wins. Its regions may be null, which the caller
            // treats as no match.
            if (pageCode.equals(pageCodeOf(page))) {
                return page.optJSONArray("regions");
            }
        }
        return null;
    }

    /** 按 pageCode 定位页的 regions 数组：data 页本身 → data.pages → 顶层 pages → 根页本身。 */
    public static JSONArray regionsOf(JSONObject root, String pageCode) {
        if (root == null || pageCode == null) {
            return null;
        }
        JSONObject data = root.optJSONObject("data");
        if (data != null) {
            // A data page that matches but has no regions array falls through to data.pages.
            if (pageCode.equals(pageCodeOf(data))) {
                JSONArray r = data.optJSONArray("regions");
                if (r != null) {
                    return r;
                }
            }
            JSONArray r = pageIn(data.optJSONArray("pages"), pageCode);
            if (r != null) {
                return r;
            }
        }
        // 无 data 壳：按顶层 pages 数组或单页根定位
        JSONArray r = pageIn(root.optJSONArray("pages"), pageCode);
        if (r != null) {
            return r;
        }
        if (pageCode.equals(pageCodeOf(root))) {
            return root.optJSONArray("regions");
        }
        return null;
    }

    /** 在 regions 里按 regionCode 定位区；没命中/文档缺失或解析失败返回 null。 */
    public static JSONObject regionOf(String json, String pageCode, String regionCode) {
        // Blank documents and empty codes return before any parsing happens.
        if (json == null || json.trim().isEmpty() || pageCode == null || pageCode.isEmpty()
            || regionCode == null || regionCode.isEmpty()) {
            return null;
        }
        try {
            // Malformed JSON throws here and is caught below, giving null.
            JSONArray regions = regionsOf(new JSONObject(json), pageCode);
            if (regions == null) {
                return null;
            }
            for (int i = 0; i < regions.length(); i++) {
                JSONObject region = regions.optJSONObject(i);
                if (region == null) {
                    continue;
                }
                // Exact, case-sensitive match; the first matching region wins.
                if (regionCode.equals(region.optString("regionCode",
                    region.optString("region_code", "")))) {
                    return region;
                }
            }
        } catch (Throwable ignore) {
            // 文档坏 → 返回 null
        }
        return null;
    }

    /** 在 {@code json} 的 {@code pageCode} 页 {@code regionCode} 区上挂的 {@code scope}
     * 对象；没命中/没声明返回 {@code null}。 */
    public static JSONObject scopeOfBlock(String json, String pageCode, String regionCode) {
        JSONObject region = regionOf(json, pageCode, regionCode);
        // A scope value that is not an object, such as a string, also gives null.
        return region == null ? null : region.optJSONObject("scope");
    }
}
