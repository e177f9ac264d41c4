/*
 * Resolves page keys against a page tree read from the render config's packaging.tree, and opens
 * jump targets through a chain of fallbacks. table() parses that tree on every call. normalizeKey,
 * entriesOfAll, go and breadcrumbOf each call it and normalize the incoming key before looking up
 * nodes. go checks that a node is enabled and visible and not a jump to the current page, then
 * hands its target to openInternal. openInternal tries, in order, layer pages, the route registry,
 * PageCarrierMap, system homes and the generic host, and stops at the first success. Every public
 * entry point returns false, an empty string or an empty list instead of throwing when something
 * cannot be resolved.
 */
package cn.pribetra.app.container.route;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.pribetra.app.container.AxisListActivity;
import cn.pribetra.app.container.GenericPageActivity;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.container.SceneConfig;
import cn.pribetra.app.layer.LayerNavigator;
import cn.pribetra.app.layer.LayerPageActivity;
import cn.pribetra.app.layer.RouteRegistry;
import cn.pribetra.app.uilts.CoinManager;
import cn.pribetra.app.uilts.LoginState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.layer.LayerPageRegistry;
import app.layer.PageLabel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 页面跳转分发器：按 RenderConfig {@code packaging.tree} 的权威树查子入口、面包屑，
 * 并把跳转目标依次交给层级页、路由编码层、{@link PageCarrierMap}、系统主页与通用宿主页打开。
 * 任一环节都打不开时返 false，调用方走原有路由。
 */
public final class PageRouteDispatch {

    /**
     * Log tag shared by every warning and info message in this class.
     */
    private static final String TAG = "PageRoute";

    /** 树在 RenderConfig packaging 里的键。 */
    public static final String CONFIG_KEY = "tree";

    /** 树内节点数组的字段名。 */
    private static final String NODES = "nodes";

    private PageRouteDispatch() {}

    /** 树是否可用（非空）。 */
    public static boolean hasConfig(Context ctx) {
        // Re-reads and re-parses the config through table(), so the answer follows the current
        // render config rather than a cached copy.
        return !table(ctx).isEmpty();
    }

    /** {@code pageKey} 在树里的子入口（排 disabled + 登录态/VIP 可见性过滤）——给 UI 渲染用。 */
    public static List<PageRouteTable.Entry> entriesOf(Context ctx, String pageKey) {
        // Two stages: entriesOfAll collects every child of the node, then filterVisible drops
        // those that are disabled or outside the user's scope.
        return filterVisible(ctx, entriesOfAll(ctx, pageKey));
    }

    /** {@code pageKey} 在树里的全部子入口，不过滤可见性；树空或 key 解不出时返空 list。 */
    public static List<PageRouteTable.Entry> entriesOfAll(Context ctx, String pageKey) {
        PageRouteTable table = table(ctx);
        // When there is no tree, a fresh mutable list is returned instead of null, so callers can
        // iterate without checking.
        if (table.isEmpty()) return new ArrayList<>();
        String code = normalizeKey(ctx, pageKey);
        // normalizeKey returns "" for a key it cannot resolve, and that case ends here before any
        // tree lookup.
        if (code.isEmpty()) return new ArrayList<>();
        // The code may come from the pageForLayer mapping, which is not checked against the tree,
        // so childrenOf may be asked about a code the tree does not contain.
        return table.childrenOf(code);
    }

    /** 按 {@link #isVisible} 过滤一组入口（保留顺序）。 */
    public static List<PageRouteTable.Entry> filterVisible(Context ctx, List<PageRouteTable.Entry> raw) {
        // Always a new list. A null input gives an empty list, and kept entries stay in their
        // original order.
        List<PageRouteTable.Entry> out = new ArrayList<>();
        if (raw == null) return out;
        for (PageRouteTable.Entry e : raw) {
            if (isVisible(ctx, e)) out.add(e);
        }
        return out;
    }

    /**
     * 按树跳转到 {@code pageKey}：归一 key 后取节点的跳转目标，经 {@link #openInternal} 派发。
     * 树里查不到、disabled、不可见或目标就是当前页时返 false。
     */
    public static boolean go(Activity from, String fromPageKey, String pageKey) {
        // A null Activity ends at once, because every later step needs it to start pages.
        if (from == null) return false;
        PageRouteTable table = table(from);
        if (table.isEmpty()) return false;
        String code = normalizeKey(from, pageKey);
        if (code.isEmpty()) return false;
        PageRouteTable.Entry entry = table.find(code);
        // A code missing from the tree and a node with enabled = 0 are both rejected before any
        // visibility check.
        if (entry == null || !entry.isEnabled()) return false;
        if (!isVisible(from, entry)) return false;
        String jumpTo = entry.target();
        // If fromPageKey cannot be resolved, from2 is "", which can only equal an empty target.
        // That case is excluded by the check below.
        String from2 = normalizeKey(from, fromPageKey);
        // 不再自己跳自己。
        if (!jumpTo.isEmpty() && jumpTo.equals(from2)) return false;
        // An empty target still reaches this call and is rejected at the start of openInternal.
        return open(from, jumpTo);
    }

    /** 直接按 {@code target} 开页，不查树、不判可见性。 */
    public static boolean openKey(Activity from, String target) {
        // Skips tree lookup, enabled and visibility checks, and key normalization; the raw target
        // goes straight to the fallback chain.
        return openInternal(from, target);
    }

    /** 读 RenderConfig {@code packaging.tree}；读取或解析失败时返空树。 */
    public static PageRouteTable table(Context ctx) {
        // A null context gives the empty table instead of calling the config provider.
        if (ctx == null) return PageRouteTable.empty();
        try {
            JSONObject pkg = RenderConfigProvider.packagingObject(ctx, CONFIG_KEY);
            return tableOf(pkg);
        } catch (Throwable t) {
            // A read or parse failure degrades to the empty tree, and every caller treats that as
            // "fall back to legacy routing".
            Log.w(TAG, "read packaging." + CONFIG_KEY + " failed, fallback to legacy routing: " + t);
            return PageRouteTable.empty();
        }
    }

    /**
     * 把 {@code packaging.tree} 的 {@link JSONObject} 还原成 {@link PageRouteTable}。
     * 每个节点一个 {@link Map}，字段同时接受驼峰与下划线两种写法。
     */
    public static PageRouteTable tableOf(JSONObject pkg) {
        if (pkg == null) return PageRouteTable.empty();
        // A missing or empty nodes array yields the empty table, exactly as if there were no tree.
        JSONArray arr = pkg.optJSONArray(NODES);
        if (arr == null || arr.length() == 0) return PageRouteTable.empty();
        List<Map<String, Object>> list = new ArrayList<>(arr.length());
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            // Array elements that are not objects are skipped, so one bad node does not discard
            // the whole tree.
            if (o == null) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            // The camelCase field wins and snake_case is the fallback. {"page_code":"a"} gives
            // pageCode "a", and {"pageCode":"b","page_code":"a"} gives "b".
            m.put("pageCode", o.optString("pageCode", o.optString("page_code", "")));
            m.put("parentCode", o.optString("parentCode", o.optString("parent_code", "")));
            m.put("sort", o.optInt("sort", 0));
            m.put("entryTitle", o.optString("entryTitle", o.optString("entry_title", "")));
            m.put("entryIcon", o.optString("entryIcon", o.optString("entry_icon", "")));
            m.put("jumpTarget", o.optString("jumpTarget", o.optString("jump_target", "")));
            // A node with no scope field defaults to "all", which isVisible treats as visible to
            // everyone.
            m.put("visibleScope", o.optString("visibleScope", o.optString("visible_scope", "all")));
            m.put("accessLevel", o.optString("accessLevel", o.optString("access_level", "free")));
            // enabled defaults to 1, so a node is enabled unless it explicitly sets 0.
            m.put("enabled", o.optInt("enabled", 1));
            list.add(m);
        }
        return PageRouteTable.fromNodes(list);
    }

    /**
     * 把 {@code pageKey} 归一为树里的 pageCode：
     * <ol>
     *   <li>本身就是树 code → 直接返回；</li>
     *   <li>经 {@link LayerPageRegistry} 解出的 key；</li>
     *   <li>{@link RenderConfigProvider#pageForLayer} 映射出的页面 code。</li>
     * </ol>
     * 都解不出返空串。
     */
    public static String normalizeKey(Context ctx, String pageKey) {
        if (pageKey == null) return "";
        // The key is trimmed before each step, so " a " and "a" resolve to the same code.
        String k = pageKey.trim();
        if (k.isEmpty()) return "";
        PageRouteTable table = table(ctx);

        // (1) 本身即是树 code？
        if (!table.isEmpty() && table.find(k) != null) return k;

        try {
            // (2) 层级编码 -> key；不论是否落在树下都返回。
            PageLabel label = LayerPageRegistry.find(k);
            // A primary registry hit returns its key whether or not that key is in the tree.
            if (label != null) {
                String canonical = label.getKey();
                if (!table.isEmpty() && table.find(canonical) != null) return canonical;
                return canonical;
            }
            // 其余登记项只有落在树下才返回。
            PageLabel anyLabel = LayerPageRegistry.findAny(k);
            // A hit from findAny is returned only if its key is a tree node. Otherwise the mapping
            // below is tried.
            if (anyLabel != null) {
                String canonical = anyLabel.getKey();
                if (!table.isEmpty() && table.find(canonical) != null) return canonical;
            }
            // (3) 渲染配置里的层级页映射。
            String layerPage = RenderConfigProvider.pageForLayer(k);
            // The mapped page is trimmed and returned without checking it against the tree.
            if (layerPage != null && !layerPage.trim().isEmpty()) return layerPage.trim();
        } catch (Throwable t) {
            // Any exception from the registries or the config provider is logged, and the method
            // falls through to "".
            Log.w(TAG, "normalizeKey failed for " + k + ": " + t);
        }
        return "";
    }

    private static boolean open(Activity from, String target) {
        // Private entry point used by go; it adds nothing beyond openInternal.
        return openInternal(from, target);
    }

    private static boolean openByClass(Activity from, String className) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(className);
            // A bare Intent with no extras, so the carrier must open without arguments.
            Intent it = new Intent(from, cls);
            from.startActivity(it);
            return true;
        } catch (Throwable t) {
            // A missing class, a failed cast or a rejected launch all return false. openInternal
            // then continues to its later steps.
            Log.w(TAG, "openByClass " + className + " failed: " + t);
            return false;
        }
    }

    /**
     * 派发 {@code target}，依次尝试：
     * <ol>
     *   <li>层级编码 → {@link LayerPageActivity}；</li>
     *   <li>路由编码层 {@link RouteRegistry} 可打开的 → {@link LayerNavigator}；</li>
     *   <li>{@link PageCarrierMap} 的主界面 Tab 与承载 Activity；</li>
     *   <li>{@code *_system_home} 系统主页；</li>
     *   <li>渲染配置里有的页 → {@link GenericPageActivity}。</li>
     * </ol>
     * 都不通返 false。
     */
    private static boolean openInternal(Activity from, String target) {
        // null and "" are rejected here. A whitespace-only target is not, and it continues down
        // the chain.
        if (target == null || target.isEmpty()) return false;

        try {
            // 1) 层级编码
            PageLabel label = LayerPageRegistry.find(target);
            if (label != null) {
                // Opened with the registry's key rather than the raw target, so an alias opens the
                // layer page under its canonical key.
                LayerPageActivity.start(from, label.getKey());
                return true;
            }
            PageLabel anyLabel = LayerPageRegistry.findAny(target);
            if (anyLabel != null) {
                LayerPageActivity.start(from, anyLabel.getKey());
                return true;
            }

            // 2) 路由编码层
            RouteRegistry.RouteInfo ri = RouteRegistry.findRoute(target);
            // The target must be registered and openable, and navigate must also succeed. If
            // navigate returns false, the chain falls through to PageCarrierMap.
            if (ri != null && ri.isOpenable()
                    && LayerNavigator.navigate(from, target)) {
                return true;
            }

            // 3) PageCarrierMap
            if (PageCarrierMap.openMainTab(from, target)) return true;
            String carrier = PageCarrierMap.carrierOf(target);
            if (carrier != null) {
                // If loading or launching the carrier class fails, the chain continues.
                // canUseGenericHost rejects SELF_SERVE codes, so such a target ends with false
                // unless it is a configured system home.
                if (openByClass(from, carrier)) return true;
            }

            // 4) 系统主页 *_system_home
            if (target.endsWith("_system_home")) {
                SceneConfig sc = RenderConfigProvider.systemEntry(from, target);
                if (sc != null) {
                    // A system entry is used only if openIfConfigured accepts it. Otherwise the
                    // generic host is tried next.
                    if (AxisListActivity.openIfConfigured(
                            from, target, sc.sceneCode, sc.title(from), target)) {
                        return true;
                    }
                }
            }

            // 5) 通用宿主页
            if (PageCarrierMap.canUseGenericHost(from, target)) {
                GenericPageActivity.start(from, target);
                Log.i(TAG, "通用宿主接管配置页 target=" + target);
                return true;
            }
        } catch (Throwable t) {
            // An exception in any step stops the remaining steps. The target is then reported as
            // unopenable, just like a full fall-through.
            Log.w(TAG, "open " + target + " failed: " + t);
        }
        // Reached after both a full fall-through and a caught exception, so callers see false and
        // use their existing routing.
        Log.w(TAG, "no carrier for configured target=" + target + " (fallback to legacy routing)");
        return false;
    }

    /**
     * {@code pageKey} 从树根到当前节点的面包屑路径，节点用标题（无标题时用 code），以
     * {@code separator} 连接。树空、key 解不出或路径不足两级时返空串。
     */
    public static String breadcrumbOf(Context ctx, String pageKey, String separator) {
        PageRouteTable table = table(ctx);
        if (table.isEmpty()) return "";
        String code = normalizeKey(ctx, pageKey);
        if (code.isEmpty()) return "";
        // A path of fewer than two elements, such as a root node alone, gives no breadcrumb.
        List<String> path = table.pathTo(code);
        if (path.size() < 2) return "";
        StringBuilder sb = new StringBuilder();
        for (String p : path) {
            if (sb.length() > 0) sb.append(separator);
            String t = table.titleOf(p);
            // Untitled nodes show their code. For the path [home, a], where home is titled "Home"
            // and a has no title, separator " > " gives "Home > a".
            sb.append(t.isEmpty() ? p : t);
        }
        return sb.toString();
    }

    /**
     * 入口是否可见：disabled 不可见；{@code all} 或空范围可见；{@code login} 看登录态、
     * {@code vip} 看会员态；其余范围或判断出错均不可见。
     */
    public static boolean isVisible(Context ctx, PageRouteTable.Entry e) {
        // Disabled nodes are hidden before the scope is read.
        if (e == null || !e.isEnabled()) return false;
        String s = e.visibleScope;
        // Scope matching is exact and case-sensitive, so "Login" is neither login nor vip and ends
        // up hidden. accessLevel plays no part in visibility.
        if (s == null || s.isEmpty() || "all".equals(s)) return true;
        try {
            // A login-scoped entry shows only while LoginState reports a signed-in user.
            if ("login".equals(s)) return LoginState.isLoggedIn();
            // A vip-scoped entry depends on CoinManager's membership check for this context.
            if ("vip".equals(s)) return CoinManager.isVip(ctx);
        } catch (Throwable t) {
            Log.w(TAG, "isVisible failed for " + e.pageCode + ": " + t);
        }
        // Unknown scopes, and checks that throw, both hide the entry.
        return false;
    }
}
