/*
 * Keeps a process-wide catalog of layer systems (codes, per-system layer counts, prefixes and
 * layer names) and of cross-layer edges and numbering rules, all in static state. The static
 * initializer fills the systems from the bundled axis_system_catalog.json. Later, loadEdges takes
 * a packaging JSON, refreshes the systems through loadSystems and then replaces the edges and
 * rules. Each update builds fresh collections first and swaps them in under the class lock, so an
 * empty or unusable delivery leaves the previous catalog. findTargets reads edges from a copy
 * taken under that lock, and getPrefix and getLayerNames look codes up trimmed and lower-cased.
 */
package app.layer;

import android.util.Log;

import cn.pribetra.app.container.PageRenderParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AxisCatalog {

    private AxisCatalog() {}

    /**
     * System codes in delivery order; a repeated sysCode in the source appears here once per
     * occurrence.
     */
    private static final List<String> systemCodes      = new ArrayList<>();
    /**
     * Layer count per system code; the same counts are summed into totalLayers on each load.
     */
    private static final Map<String, Integer> layerCounts = new HashMap<>();
    /**
     * Prefix per system code, keyed as delivered; getPrefix lower-cases its query, so only codes
     * stored in lower case can be found.
     */
    private static final Map<String, String> prefixes     = new HashMap<>();
    /** sysCode → 各层名（按 layers 数组顺序）。 */
    private static final Map<String, String[]> layerNames = new HashMap<>();

    /** 后端下发的横向边：fromLayer → toLayer。 */
    public static final class AxisEdge {
        /**
         * Matched by exact string equality against the trimmed query in findTargets; loadEdges
         * drops edges whose fromLayer or toLayer is empty.
         */
        public final String fromLayer;
        public final String toLayer;
        public final String kind;
        /**
         * Empty when not delivered; the value TPL_SKELETON_EXPORT is what findNonSkeletonTargets
         * filters out.
         */
        public final String templateCode;

        private AxisEdge(String from, String to, String kind, String tpl) {
            this.fromLayer = from;
            this.toLayer = to;
            this.kind = kind;
            this.templateCode = tpl;
        }
    }

    /** 后端下发的编号规则（packaging.axis.edgeRules 中的一项）。 */
    public static final class AxisEdgeRule {
        public final String ruleCode;
        public final String ruleName;
        /**
         * Defaults to "*" when absent, while the other text fields default to the empty string and
         * kind defaults to "cross".
         */
        public final String fromSys;
        public final String fromLayerNo;
        public final String toSys;
        public final String toLayerNo;
        public final String kind;

        private AxisEdgeRule(String ruleCode, String ruleName,
                             String fromSys, String fromLayerNo,
                             String toSys, String toLayerNo, String kind) {
            this.ruleCode = ruleCode;
            this.ruleName = ruleName;
            this.fromSys = fromSys;
            this.fromLayerNo = fromLayerNo;
            this.toSys = toSys;
            this.toLayerNo = toLayerNo;
            this.kind = kind;
        }
    }

    /**
     * Delivered edges in array order; that order decides the order of targets returned by
     * findTargets.
     */
    private static final List<AxisEdge> edges = new ArrayList<>();
    /** 编号规则（由后端下发的 axis.edgeRules 覆盖）。 */
    private static final List<AxisEdgeRule> edgeRules = new ArrayList<>();
    /**
     * Sum of layerCount over the loaded systems, counting a repeated sysCode once per occurrence.
     */
    private static int totalLayers = 0;
    private static boolean loaded = false;
    /**
     * Holds the reason the bundled catalog failed to load; a successful loadSystems resets it to
     * the empty string.
     */
    private static String loadError = "";

    static {
        // Runs once when the class is initialized, so the bundled catalog is in place before any
        // static accessor returns.
        loadCatalog();
    }

    /** 返回当前已加载的体系编码列表。*/
    public static String[] getSystemCodes() {
        // Returns a new array, so callers can change it without touching the catalog.
        return systemCodes.toArray(new String[systemCodes.size()]);
    }

    /** 返回当前已加载的总层数（各体系 layerCount 之和）。*/
    public static int getTotalLayers() {
        return totalLayers;
    }

    /**
     * 用后端下发的 axis.systems 覆盖 systemCodes/layerCounts/prefixes/layerNames 与总层数；
     * 为 null、为空或没有有效 sysCode 时保持原样。
     */
    public static void loadSystems(JSONArray systems) {
        if (systems == null || systems.length() == 0) return;
        List<String> newCodes = new ArrayList<>();
        Map<String, Integer> newCounts = new HashMap<>();
        Map<String, String> newPrefixes = new HashMap<>();
        Map<String, String[]> newNames = new HashMap<>();
        int newTotal = 0;
        for (int i = 0; i < systems.length(); i++) {
            JSONObject sys = systems.optJSONObject(i);
            // Non-object entries and entries without sysCode are skipped and add nothing to the
            // total; a missing layerCount counts as 0.
            if (sys == null) continue;
            String code = sys.optString("sysCode", "");
            if (code.isEmpty()) continue;
            int layerCount = sys.optInt("layerCount", 0);
            newCodes.add(code);
            // For a repeated sysCode the maps keep the last entry while the list keeps both:
            // entries a(3) and a(4) give codes [a, a], count a→4 and a total of 7.
            newCounts.put(code, layerCount);
            newPrefixes.put(code, sys.optString("prefix", ""));
            // 层名按数组顺序取 layers[].name；未下发 layers 时沿用已有层名
            JSONArray layers = sys.optJSONArray("layers");
            if (layers != null && layers.length() > 0) {
                String[] names = new String[layers.length()];
                for (int k = 0; k < layers.length(); k++) {
                    JSONObject lo = layers.optJSONObject(k);
                    // A non-object layer entry becomes an empty name so later names keep their
                    // positions.
                    names[k] = lo == null ? "" : lo.optString("name", "");
                }
                newNames.put(code, names);
            } else {
                // Without delivered layers the old names for this code are carried over, or an
                // empty array is used for a new code.
                newNames.put(code, layerNames.getOrDefault(code, new String[0]));
            }
            newTotal += layerCount;
        }
        // Nothing usable was delivered; keep the existing catalog instead of clearing it.
        if (newCodes.isEmpty()) return;
        // All four collections and the total are swapped together under the class lock, the same
        // lock findTargets and loadEdges take.
        synchronized (AxisCatalog.class) {
            systemCodes.clear();
            systemCodes.addAll(newCodes);
            layerCounts.clear();
            layerCounts.putAll(newCounts);
            prefixes.clear();
            prefixes.putAll(newPrefixes);
            layerNames.clear();
            layerNames.putAll(newNames);
            totalLayers = newTotal;
            loaded = true;
            loadError = "";
        }
        Log.i("AxisCatalog", "体系清单已由后端下发覆盖：" + newCodes.size() + " 个体系 / " + newTotal + " 层");
    }

    /**
     * 接收后端下发的 packaging.axis：刷新 systems，并用 edges / edgeRules 覆盖横向边与编号规则
     * （只覆盖下发了的那一项）。解析失败时保留当前清单。
     */
    public static void loadEdges(String packagingJson) {
        if (packagingJson == null || packagingJson.isEmpty()) return;
        try {
            // Finds the packaging object in the parsed root; a null result or a missing axis
            // object ends the call with nothing changed.
            JSONObject packaging = PageRenderParser.packagingOf(new JSONObject(packagingJson));
            JSONObject axis = packaging == null ? null : packaging.optJSONObject("axis");
            if (axis == null) return;
            // systems 也一并刷新（保持体系覆盖一致）
            loadSystems(axis.optJSONArray("systems"));
            JSONArray edgeArr = axis.optJSONArray("edges");
            JSONArray ruleArr = axis.optJSONArray("edgeRules");
            // With neither array present, edges and rules stay as they were.
            if (edgeArr == null && ruleArr == null) return;
            List<AxisEdge> newEdges = new ArrayList<>();
            if (edgeArr != null) for (int i = 0; i < edgeArr.length(); i++) {
                JSONObject e = edgeArr.optJSONObject(i);
                if (e == null) continue;
                String from = e.optString("fromLayer", "");
                String to = e.optString("toLayer", "");
                if (from.isEmpty() || to.isEmpty()) continue;
                newEdges.add(new AxisEdge(from, to, e.optString("kind", "cross"),
                        e.optString("templateCode", "")));
            }
            List<AxisEdgeRule> newRules = new ArrayList<>();
            if (ruleArr != null) for (int i = 0; i < ruleArr.length(); i++) {
                JSONObject r = ruleArr.optJSONObject(i);
                if (r == null) continue;
                String rc = r.optString("ruleCode", "");
                // Rules without a ruleCode are dropped.
                if (rc.isEmpty()) continue;
                newRules.add(new AxisEdgeRule(rc, r.optString("ruleName", ""),
                        r.optString("fromSys", "*"), r.optString("fromLayerNo", ""),
                        r.optString("toSys", ""), r.optString("toLayerNo", ""),
                        r.optString("kind", "cross")));
            }
            synchronized (AxisCatalog.class) {
                // Each list is replaced only if its array was delivered; a delivered empty array
                // clears it.
                if (edgeArr != null) { edges.clear(); edges.addAll(newEdges); }
                if (ruleArr != null) { edgeRules.clear(); edgeRules.addAll(newRules); }
            }
            Log.i("AxisCatalog", "横向边已装载：" + newEdges.size() + " 边 / " + newRules.size() + " 规则");
        } catch (Exception e) {
            // Malformed JSON lands here; edges and rules keep their previous contents.
            Log.w("AxisCatalog", "packaging.axis.edges 解析失败，继续用当前清单：" + e.getMessage());
        }
    }

    /**
     * 返回从 {@code from} 层沿横向边可到的目标层键（去重，按边的顺序）；无边时为空。
     */
    public static List<String> findAllTargets(String from) {
        return findTargets(from, true);
    }

    /**
     * 同 {@link #findAllTargets}，但排除模板为 {@code TPL_SKELETON_EXPORT} 的边。
     */
    public static List<String> findNonSkeletonTargets(String from) {
        return findTargets(from, false);
    }

    private static List<String> findTargets(String from, boolean includeSkeleton) {
        List<String> out = new ArrayList<>();
        // Null or blank input gives an empty list without reading the edges.
        if (from == null || from.trim().isEmpty()) return out;
        String f = from.trim();
        List<AxisEdge> edgesSnapshot;
        synchronized (AxisCatalog.class) {
            // Copy under the lock so the loop neither holds the lock nor sees a concurrent
            // replacement halfway through.
            edgesSnapshot = new ArrayList<>(edges);
        }
        for (AxisEdge e : edgesSnapshot) {
            if (e == null || e.toLayer == null || e.toLayer.isEmpty()) continue;
            // Example: edges a→b (template TPL_SKELETON_EXPORT), a→c, and a→b (no template).
            // findAllTargets("a") gives [b, c]; findNonSkeletonTargets("a") skips the first edge
            // and gives [c, b].
            if (f.equals(e.fromLayer)
                    && (includeSkeleton || !"TPL_SKELETON_EXPORT".equals(e.templateCode))
                    && !out.contains(e.toLayer)) {
                out.add(e.toLayer);
            }
        }
        return out;
    }

    /** 体系代号 → 前缀；null 或未知时返回空串。 */
    public static String getPrefix(String code) {
        if (code == null) return "";
        // The map is read without the class lock.
        String p = prefixes.get(code.trim().toLowerCase(Locale.ROOT));
        return p != null ? p : "";
    }

    /** 体系各层名；null 或未知时返回空数组。 */
    public static String[] getLayerNames(String code) {
        if (code == null) return new String[0];
        String[] n = layerNames.get(code.trim().toLowerCase(Locale.ROOT));
        // Returns the stored array itself, so changes made by the caller show up in later calls.
        return n != null ? n : new String[0];
    }

    private static void loadCatalog() {
        InputStream is = null;
        try {
            is = AxisCatalog.class.getClassLoader().getResourceAsStream("axis_system_catalog.json");
            if (is == null) {
                loadError = "找不到随包清单 axis_system_catalog.json";
                Log.e("AxisCatalog", loadError);
                return;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            JSONObject root = new JSONObject(sb.toString());
            JSONArray systems = root.optJSONArray("systems");
            if (systems == null) {
                loadError = "清单里没有 systems";
                Log.e("AxisCatalog", loadError);
                return;
            }
            int total = 0;
            for (int i = 0; i < systems.length(); i++) {
                // A non-object entry throws and jumps to the catch. Systems added before it remain
                // in the collections, while totalLayers stays 0 and loaded stays false.
                JSONObject sys = systems.getJSONObject(i);
                String code = sys.optString("sysCode", "");
                if (code.length() == 0) continue;
                int layerCount = sys.optInt("layerCount", 0);
                systemCodes.add(code);
                layerCounts.put(code, layerCount);
                prefixes.put(code, sys.optString("prefix", ""));
                JSONArray layers = sys.optJSONArray("layers");
                // A missing layers array gives an empty name array.
                String[] names = new String[layers == null ? 0 : layers.length()];
                for (int k = 0; k < names.length; k++) {
                    names[k] = layers.getJSONObject(k).optString("name", "");
                }
                layerNames.put(code, names);
                total += layerCount;
            }
            totalLayers = total;
            loaded = true;
            Log.i("AxisCatalog", "体系清单已装载：" + systemCodes.size() + " 个体系 / " + totalLayers + " 层");
        } catch (Exception e) {
            // Any read or parse error is recorded in loadError and logged with its stack trace.
            loadError = "清单解析失败：" + e.getMessage();
            Log.e("AxisCatalog", loadError, e);
        } finally {
            try {
                // The stream is closed on every path; an error while closing is ignored.
                if (is != null) is.close();
            } catch (Exception ignored) {
            }
        }
    }
}
