/*
 * Holds a layer-name-to-page-code lookup built once from a bundled JSON resource. The static
 * initializer fills a named map, a set of "layer.page" keys and a prefix, and the lookups only
 * read these static tables afterwards. pageForLayer checks the named map before the set, and
 * layerForPage scans the named map in reverse. When the resource is missing or fails to parse,
 * loaded stays false and loadError holds the reason. Any entries added before a parse failure are
 * kept.
 */
package cn.pribetra.app.container;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 图层名 ↔ 页面内部码 映射。
 *
 * <p>数据源：随包打入的类路径资源 {@link #RES_NAME}，包含两类映射：
 * <ol>
 *   <li>{@code named} ——「图层名 → 页面内部码」；</li>
 *   <li>{@code shippedLayerPages} ——随包图层页，以「图层名.页面名」登记，命中时页面内部码为
 *       约定前缀 + 该名。</li>
 * </ol>
 *
 * <p>资源读取不到/解析失败 → {@link #isLoaded()} 为 false，映射表为空，查询均返回 ""。
 */
public final class LayerPageMap {

    /** 随包清单的资源名。 */
    public static final String RES_NAME = "layer_page_map.json";

    private static final String TAG = "LayerPageMap";

    /** 图层名 → 页面内部码。 */
    private static final Map<String, String> NAMED = new HashMap<>();
    /** 随包图层页（图层名.页面名）。 */
    private static final Set<String> SHIPPED = new HashSet<>();
    /** 约定前缀，默认 "layer."。 */
    private static String prefix = "layer.";
    /** 是否已从资源成功加载。 */
    private static boolean loaded = false;
    /** 加载失败时的可读原因。 */
    private static String loadError = "";

    private LayerPageMap() { }

    static {
        // load is called only here, so the tables are filled once per class initialization.
        load();
    }

    /** 是否成功加载随包清单。 */
    public static boolean isLoaded() { return loaded; }

    /**
     * 反查：具名映射中落到给定页面内部码的图层名。反查不到返回 ""。
     */
    public static String layerForPage(String page) {
        // Null or whitespace-only input returns "" without scanning.
        if (page == null || page.trim().isEmpty()) return "";
        String p = page.trim();
        // The scan is linear and follows HashMap order, so when several layers map to the same
        // page, which name is returned is unspecified.
        for (Map.Entry<String, String> e : NAMED.entrySet()) {
            if (p.equals(e.getValue())) return e.getKey();
        }
        return "";
    }

    private static void load() {
        InputStream in = null;
        try {
            in = LayerPageMap.class.getClassLoader().getResourceAsStream(RES_NAME);
            if (in == null) {
                loadError = "找不到随包清单 " + RES_NAME;
                Log.e(TAG, loadError);
                return;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            JSONObject root = new JSONObject(sb.toString());
            String p = root.optString("conventionPrefix", "layer.");
            // An empty conventionPrefix is ignored, which keeps "layer.".
            if (p != null && !p.isEmpty()) prefix = p;

            JSONObject named = root.optJSONObject("named");
            if (named != null) {
                Iterator<String> it = named.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    String v = named.optString(k, "");
                    // Keys or values that are empty are skipped, so a blank value never shadows
                    // the shipped-set lookup.
                    if (k != null && !k.isEmpty() && v != null && !v.isEmpty()) {
                        NAMED.put(k, v);
                    }
                }
            }
            JSONObject shipped = root.optJSONObject("shippedLayerPages");
            if (shipped != null) {
                Iterator<String> lit = shipped.keys();
                while (lit.hasNext()) {
                    String layer = lit.next();
                    JSONArray pages = shipped.optJSONArray(layer);
                    if (pages == null) continue;
                    for (int i = 0; i < pages.length(); i++) {
                        String page = pages.optString(i, "");
                        if (page == null || page.isEmpty()) continue;
                        // A layer "home" listing ["main"] stores "home.main", so pageForLayer only
                        // hits it when queried with the full dotted form.
                        SHIPPED.add(layer + "." + page);
                    }
                }
            }
            // Set only after both sections have been read without an exception.
            loaded = true;
        } catch (Throwable t) {
            // Throwable also catches JSON syntax and I/O errors, so class initialization never
            // fails on a bad resource.
            loadError = "解析随包清单失败：" + t;
            Log.e(TAG, loadError);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /** 加载失败原因（随包清单缺失/解析失败时非空）。 */
    public static String loadError() { return loadError; }

    /** 具名映射条数。 */
    public static int namedCount() { return NAMED.size(); }

    /** 随包图层页条数。 */
    public static int shippedCount() { return SHIPPED.size(); }

    /** 图层名 → 页面内部码：先查具名映射，再查随包图层页（约定前缀 + 图层名）；都不中返回 ""。 */
    public static String pageForLayer(String layerName) {
        if (layerName == null) return "";
        String name = layerName.trim();
        if (name.isEmpty()) return "";
        String named = NAMED.get(name);
        if (named != null && !named.isEmpty()) return named;
        // With prefix "layer.", the key "home.main" yields "layer.home.main"; a named entry for
        // the same key takes precedence.
        if (SHIPPED.contains(name)) return prefix + name;
        return "";
    }
}
