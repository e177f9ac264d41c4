/*
 * Parses a page-render contract held as a JSON string and answers questions about one page, found
 * either as the root data object or as an entry of pages[] matched on pageCode. Each region of
 * that page becomes a Block with normalised fields: cleaned strings, defaulted flags, keyed label
 * tables, scene codes, grid columns and icons. Other lookups (labels, scene configs, packaging
 * copy, access levels, container types) either scan those Blocks or read the raw regions. Two
 * static caches, both guarded by the class monitor, hold the parsed root and the per-page Block
 * lists, keyed by the identity of the JSON string. Malformed or missing input mostly comes back as
 * null rather than as an exception.
 */
package cn.pribetra.app.container;

import cn.pribetra.app.container.scope.ScopeDoc;
import cn.pribetra.app.uilts.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 页面渲染契约解析。
 *
 * <p>contract 形如：
 * <pre>{@code
 * { "pages": [ { "pageCode": "...", "regions": [
 *     { "regionCode": "HERO", "regionTitle": "...", "containerType": "hero.classic",
 *       "labels": [...], "sort": 1, "available": true }
 * ] } ] }
 * }</pre>
 * 也接受单页对象 {@code {"data": {"pageCode": "...", "regions": [...]}}}。
 */
public final class PageRenderParser {

    /**
     * Static-only utility; the private constructor keeps it from being instantiated.
     */
    private PageRenderParser() {}

    /**
     * One region of a page after normalisation by toBlock; collection fields are never null
     * because the constructor swaps null for an empty value.
     */
    public static final class Block {
        /**
         * Position of the region in the raw regions array, counting entries that were skipped for
         * not being objects.
         */
        public final int index;
        public final String regionCode;
        public final String title;
        public final String containerType;
        /**
         * Resolved from containerType through ContainerRegistry.fromCode when the Block is built.
         */
        public final ContainerRegistry container;
        public final String sceneCode;       // region.sceneCode
        /** 场景 code 列表（按契约顺序） */
        public final List<String> sceneCodes;
        /** 标签（来自该 region 的顶层 labels[]；缺失时为空） */
        public final String[] labels;
        /** 标签原文按 {@code labelsKeyed[].key} 索引的副表（key→label）；端未下发 labelsKeyed 则为空。 */
        public final LinkedHashMap<String, String> labelsKeyed;
        /** 标签 code 副表：{@code labelsKeyed[].key -> labelsKeyed[].tag}。 */
        public final LinkedHashMap<String, String> labelTags;
        /** 容器列数（sourceExtra.grid.columns 或 packaging.grid.columns；0=未指定） */
        public final int gridColumns;
        /**
         * The region's own sort value, or index + 1 when the region has none, so the third region
         * (index 2) without sort gets 3.
         */
        public final int sort;
        /**
         * Read through flag with a default of true, so a region with no available key, or a null
         * one, counts as available.
         */
        public final boolean available;
        /** 访问门禁（trim 后小写；缺省 "none"） */
        public final String accessGate;
        /** 区域级素材包（region.packaging；缺失 null） */
        public final JSONObject packaging;
        /** region.icon */
        public final String icon;
        /** region.iconUrl */
        public final String iconUrl;
        /** sourceExtra.grid.icons —— sceneCode（小写）→icon 名 */
        public final LinkedHashMap<String, String> sceneIcons;

        /**
         * Called only from toBlock; strings arrive already cleaned, and nulls for the list and map
         * parameters are replaced so hasLabels and hasScenes can read them without null checks.
         */
        Block(int index, String regionCode, String title, String containerType, ContainerRegistry container,
              String sceneCode, List<String> sceneCodes, String[] labels, LinkedHashMap<String, String> labelsKeyed,
              LinkedHashMap<String, String> labelTags, int gridColumns, int sort, boolean available,
              String accessGate, JSONObject packaging, String icon, String iconUrl,
              LinkedHashMap<String, String> sceneIcons) {
            this.index = index;
            this.regionCode = regionCode;
            this.title = title;
            this.containerType = containerType;
            this.container = container;
            this.sceneCode = sceneCode;
            this.sceneCodes = sceneCodes != null ? sceneCodes : new ArrayList<String>();
            this.labels = labels != null ? labels : new String[0];
            this.labelsKeyed = labelsKeyed != null ? labelsKeyed : new LinkedHashMap<String, String>();
            this.labelTags = labelTags != null ? labelTags : new LinkedHashMap<String, String>();
            this.gridColumns = gridColumns;
            this.sort = sort;
            this.available = available;
            // Blank or missing gates become "none"; otherwise the value is trimmed and
            // lower-cased, so " VIP " is stored as "vip".
            this.accessGate = accessGate != null && !accessGate.trim().isEmpty()
                    ? accessGate.trim().toLowerCase(Locale.ROOT)
                    : "none";
            this.packaging = packaging;
            this.icon = icon;
            this.iconUrl = iconUrl;
            this.sceneIcons = sceneIcons != null ? sceneIcons : new LinkedHashMap<String, String>();
        }

        /** 是否有标签 */
        public boolean hasLabels() {
            return labels.length > 0;
        }

        /** 是否有场景 code */
        public boolean hasScenes() {
            return !sceneCodes.isEmpty();
        }
    }

    /** 该页是否存在 regions。 */
    public static boolean hasPage(String parsedJson, String pageCode) {
        // True as soon as the page object has a regions array, even an empty one.
        return regionsOf(parsedJson, pageCode) != null;
    }

    /** 该页首个非空的 region.accessLevel。 */
    public static String accessLevel(String parsedJson, String pageCode) {
        // Scans regions in contract order and returns the first value that survives clean, so an
        // empty or "null" string on an earlier region is passed over.
        return regionField(parsedJson, pageCode, "accessLevel");
    }

    /** 该页首个非空的 region.accessGate。 */
    public static String accessGate(String parsedJson, String pageCode) {
        return regionField(parsedJson, pageCode, "accessGate");
    }

    /** 顶层访问等级：data.access.level 优先，否则根级 access.level。 */
    public static String accessLevelOf(String parsedJson) {
        // Parses a fresh JSONObject on each call and does not use the shared parse cache.
        if (parsedJson == null || parsedJson.trim().isEmpty()) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(parsedJson);
            JSONObject page = o.optJSONObject("data");
            // data.access wins only when data exists and holds an access object; otherwise the
            // root-level access object is read.
            if (page == null || page.optJSONObject("access") == null) {
                page = o.optJSONObject("access");
            } else {
                page = page.optJSONObject("access");
            }
            if (page == null) {
                return null;
            }
            // The level goes through clean, so "null" or whitespace yields null.
            return clean(page.optString("level", null));
        } catch (Exception e) {
            return null;
        }
    }

    /** 内容访问等级：页对象（data 或 pages[]）的 contentAccessLevel。 */
    public static String contentAccessLevel(String parsedJson, String pageCode) {
        // Parses the string again on each call and does not use the pageObject cache.
        if (parsedJson == null || pageCode == null) {
            return null;
        }
        try {
            JSONObject root = new JSONObject(parsedJson);
            JSONObject data = root.optJSONObject("data");
            // A matching data page with no contentAccessLevel does not end the search; pages[] is
            // still checked next.
            if (data != null && pageCode.equals(data.optString("pageCode"))) {
                String lvl = data.optString("contentAccessLevel", null);
                if (lvl != null && !lvl.isEmpty()) {
                    return lvl;
                }
            }
            // The first pages[] entry with a matching pageCode decides the result, even if its
            // level is missing.
            JSONArray pages = root.optJSONArray("pages");
            if (pages != null) {
                for (int i = 0; i < pages.length(); i++) {
                    JSONObject page = pages.optJSONObject(i);
                    if (page != null && pageCode.equals(page.optString("pageCode"))) {
                        String lvl = page.optString("contentAccessLevel", null);
                        // Unlike most lookups here the value is not passed through clean, so only
                        // a missing or empty level becomes null.
                        return lvl != null && !lvl.isEmpty() ? lvl : null;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /** blocksRaw 的缓存版：同一 JSON 字符串引用内按 pageCode 缓存，最多 8 项。 */
    public static List<Block> blocks(String parsedJson, String pageCode) {
        // With a null key the memo is bypassed and blocksRaw returns null through regionsOf.
        if (parsedJson == null || pageCode == null) {
            return blocksRaw(parsedJson, pageCode);
        }
        // The same monitor also guards the parse cache, and the nested lock taken inside
        // pageObject re-enters it.
        synchronized (PageRenderParser.class) {
            // Compared by reference, not by equals: a new String with the same text empties the
            // memo and starts a new generation.
            if (parsedJson != BLOCKS_MEMO_JSON) {
                BLOCKS_MEMO.clear();
                BLOCKS_MEMO_JSON = parsedJson;
            }
            HashMap<String, List<Block>> memo = BLOCKS_MEMO;
            // A null result is stored like any other but reads back as a miss, so a page without
            // blocks is rebuilt on each call.
            List<Block> cached = memo.get(pageCode);
            if (cached != null) {
                return cached;
            }
            List<Block> out = blocksRaw(parsedJson, pageCode);
            // The whole memo is dropped before a ninth page is added, so it never holds more than
            // 8 entries.
            if (memo.size() >= 8) {
                memo.clear();
            }
            memo.put(pageCode, out);
            return out;
        }
    }

    /**
     * Builds one Block per object entry of the page's regions, keeping contract order rather than
     * sort order.
     */
    private static List<Block> blocksRaw(String parsedJson, String pageCode) {
        JSONArray regions = regionsOf(parsedJson, pageCode);
        if (regions == null) {
            return null;
        }
        List<Block> out = new ArrayList<>();
        for (int i = 0; i < regions.length(); i++) {
            JSONObject region = regions.optJSONObject(i);
            if (region != null) {
                // The raw array index is passed on, so Block.index still matches the regions array
                // when earlier entries were skipped.
                out.add(toBlock(region, i));
            }
        }
        // An empty result is turned into null, so callers only need one check for "no blocks".
        return out.isEmpty() ? null : out;
    }

    /** 首个 region 的 containerType。 */
    public static String containerType(String parsedJson, String pageCode) {
        // Reads the raw regions, so the first entry decides even when it is not available or not
        // an object.
        JSONArray regions = regionsOf(parsedJson, pageCode);
        if (regions == null || regions.length() == 0) {
            return null;
        }
        JSONObject first = regions.optJSONObject(0);
        // A non-object first entry gives null without looking at later regions.
        return first == null ? null : clean(first.optString("containerType", null));
    }

    /** 按 regionCode（忽略大小写）取该 region 的 containerType。 */
    public static String containerType(String parsedJson, String pageCode, String regionCode) {
        JSONArray regions = regionsOf(parsedJson, pageCode);
        if (regions == null || regionCode == null) {
            return null;
        }
        // Only the requested code is trimmed; both sides are compared ignoring case, so "hero "
        // matches a region coded "HERO".
        String want = regionCode.trim();
        for (int i = 0; i < regions.length(); i++) {
            JSONObject row = regions.optJSONObject(i);
            if (row == null) {
                continue;
            }
            String code = clean(row.optString("regionCode", null));
            // The first matching region decides, even when its containerType is empty.
            if (code != null && code.equalsIgnoreCase(want)) {
                return clean(row.optString("containerType", null));
            }
        }
        return null;
    }

    /**
     * 某 region 的 labelsKeyed[]：丢弃缺 key/label 与 visible=false 的行，按 order 稳定升序（同 order 保持原序），
     * 返回 key→行对象的有序表（重复 key 取先出现者）；无该字段/空/解析异常 → null。
     */
    public static LinkedHashMap<String, JSONObject> keyedCells(String parsedJson, String pageCode,
                                                               String variantCode) {
        // Any null or empty argument skips parsing entirely.
        if (parsedJson == null || parsedJson.isEmpty() || pageCode == null || variantCode == null
                || variantCode.isEmpty()) {
            return null;
        }
        try {
            // Region lookup is delegated to ScopeDoc.regionOf; variantCode is passed where that
            // method takes a region code.
            JSONObject var = ScopeDoc.regionOf(parsedJson, pageCode, variantCode);
            if (var == null) {
                return null;
            }
            JSONArray cells = var.optJSONArray("labelsKeyed");
            if (cells == null || cells.length() == 0) {
                return null;
            }
            List<JSONObject> kept = new ArrayList<>();
            for (int i = 0; i < cells.length(); i++) {
                JSONObject c = cells.optJSONObject(i);
                if (c == null) {
                    continue;
                }
                // Key and label are cleaned, so a row whose key is "null" or blank is dropped.
                String key = clean(c.optString("key", null));
                String label = clean(c.optString("label", null));
                if (key == null || label == null) {
                    continue;
                }
                // Rows without visible are kept; a visible value that optBoolean reads as false
                // drops the row.
                if (c.has("visible") && !c.optBoolean("visible", true)) {
                    continue; // visible=false 不展示
                }
                // Writes the array position into the row object itself, so the returned rows carry
                // an extra __idx field.
                c.put("__idx", i); // 记录原序，供同 order 时比较
                kept.add(c);
            }
            if (kept.isEmpty()) {
                return null;
            }
            // 按 order 升序；同 order 比原序
            Collections.sort(kept, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    // A missing or non-numeric order counts as 0, so such rows sort together with
                    // rows that have order 0.
                    int oa = a.optInt("order", 0);
                    int ob = b.optInt("order", 0);
                    if (oa != ob) {
                        return oa < ob ? -1 : 1;
                    }
                    // Positions are small and non-negative, so subtracting cannot overflow; equal
                    // orders keep array order, which makes the sort stable.
                    return a.optInt("__idx", 0) - b.optInt("__idx", 0);
                }
            });
            // Built after sorting, so for a duplicate key the row with the lower order wins, and
            // on a tie the one earlier in the array.
            LinkedHashMap<String, JSONObject> out = new LinkedHashMap<>();
            for (int i = 0; i < kept.size(); i++) {
                JSONObject c = kept.get(i);
                String oKey = clean(c.optString("key", null));
                // Rows were kept only with a cleaned key, so this check mainly turns away
                // duplicates.
                if (oKey != null && !out.containsKey(oKey)) {
                    out.put(oKey, c);
                }
            }
            return out.isEmpty() ? null : out;
        } catch (Throwable t) {
            // 解析异常降级返回 null
            LogUtils.logIgnored(t);
            return null;
        }
    }

    /** 各可用块 labelsKeyed[] 中带 entryType 与 entryCode 的行：key→行对象（重复 key 取先出现者）；无 → null。 */
    public static LinkedHashMap<String, JSONObject> keyedEntryRefs(String parsedJson, String pageCode) {
        // Goes through the memoised blocks, so only regions that became available Blocks are
        // visited, in contract order.
        List<Block> blocks = blocks(parsedJson, pageCode);
        if (blocks == null) {
            return null;
        }
        LinkedHashMap<String, JSONObject> out = new LinkedHashMap<>();
        for (int i = 0; i < blocks.size(); i++) {
            Block b = blocks.get(i);
            if (b == null || !b.available) {
                continue;
            }
            // Looks the raw region up again by regionCode because Block keeps labels but not the
            // whole labelsKeyed rows.
            JSONObject reg = ScopeDoc.regionOf(parsedJson, pageCode, b.regionCode);
            if (reg == null) {
                continue;
            }
            JSONArray cells = reg.optJSONArray("labelsKeyed");
            if (cells == null || cells.length() == 0) {
                continue;
            }
            for (int j = 0; j < cells.length(); j++) {
                JSONObject c = cells.optJSONObject(j);
                if (c == null) {
                    continue;
                }
                String key = clean(c.optString("key", null));
                String entryType = clean(c.optString("entryType", null));
                String entryCode = clean(c.optString("entryCode", null));
                // All three fields must survive clean, and the first row met for a key wins across
                // every block; visible and order are not checked.
                if (key != null && entryType != null && entryCode != null && !out.containsKey(key)) {
                    out.put(key, c);
                }
            }
        }
        return out.isEmpty() ? null : out;
    }

    /** 各可用块 labelsKeyed[] 中非空的 jump 对象：key→jump（重复 key 取先出现者）；无 → null。 */
    public static LinkedHashMap<String, JSONObject> keyedJumps(String parsedJson, String pageCode) {
        // Same walk as keyedEntryRefs, but it collects the jump objects themselves.
        List<Block> blocks = blocks(parsedJson, pageCode);
        if (blocks == null) {
            return null;
        }
        LinkedHashMap<String, JSONObject> out = new LinkedHashMap<>();
        for (int i = 0; i < blocks.size(); i++) {
            Block b = blocks.get(i);
            if (b == null || !b.available) {
                continue;
            }
            JSONObject reg = ScopeDoc.regionOf(parsedJson, pageCode, b.regionCode);
            if (reg == null) {
                continue;
            }
            JSONArray cells = reg.optJSONArray("labelsKeyed");
            if (cells == null || cells.length() == 0) {
                continue;
            }
            for (int j = 0; j < cells.length(); j++) {
                JSONObject c = cells.optJSONObject(j);
                if (c == null) {
                    continue;
                }
                String key = clean(c.optString("key", null));
                JSONObject jump = c.optJSONObject("jump");
                // A jump that is an empty object is passed over, so a later row with the same key
                // can still supply one.
                if (key != null && jump != null && jump.length() != 0 && !out.containsKey(key)) {
                    out.put(key, jump);
                }
            }
        }
        return out.isEmpty() ? null : out;
    }

    /** {@link #keyedCells} 的 key→label 视图；无 → null。 */
    public static LinkedHashMap<String, String> keyedLabels(String parsedJson, String pageCode, String variantCode) {
        // Inherits keyedCells' filtering, ordering and first-wins rule for duplicate keys.
        LinkedHashMap<String, JSONObject> cells = keyedCells(parsedJson, pageCode, variantCode);
        if (cells == null) {
            return null;
        }
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        for (String k : cells.keySet()) {
            // keyedCells only keeps rows whose label survives clean, so this check rarely drops
            // anything.
            String label = clean(cells.get(k).optString("label", null));
            if (label != null) {
                out.put(k, label);
            }
        }
        return out.isEmpty() ? null : out;
    }

    /** region 的 labelsKeyed[] → key→label 有序表（不过滤、不排序）；无该字段/空 → null。 */
    private static LinkedHashMap<String, String> keyedLabelsOf(JSONObject region) {
        if (region == null) {
            return null;
        }
        // Differs from keyedCells: no visible filter and no sorting; the raw array order is kept.
        JSONArray labelsKeyed = region.optJSONArray("labelsKeyed");
        if (labelsKeyed == null || labelsKeyed.length() == 0) {
            return null;
        }
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        for (int i = 0; i < labelsKeyed.length(); i++) {
            JSONObject item = labelsKeyed.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String key = clean(item.optString("key", null));
            String label = clean(item.optString("label", null));
            if (key != null && label != null) {
                // A duplicate key overwrites the label but keeps the position of its first entry,
                // so for keys a, b, a the map holds a then b, with the last label for a.
                out.put(key, label);
            }
        }
        return out.isEmpty() ? null : out;
    }

    /** 标签 code 副表：某 region 的 labelsKeyed[] → key→tag；无 → null。 */
    private static LinkedHashMap<String, String> keyedTagsOf(JSONObject region) {
        if (region == null) {
            return null;
        }
        JSONArray labelsKeyed = region.optJSONArray("labelsKeyed");
        if (labelsKeyed == null || labelsKeyed.length() == 0) {
            return null;
        }
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        for (int i = 0; i < labelsKeyed.length(); i++) {
            JSONObject item = labelsKeyed.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String key = clean(item.optString("key", null));
            String tag = clean(item.optString("tag", null));
            // A row without a usable tag is left out here, even when it has a label in
            // keyedLabelsOf.
            if (key != null && tag != null) {
                out.put(key, tag);
            }
        }
        return out.isEmpty() ? null : out;
    }

    /** 首个可用且 labelsKeyed 非空的块的 key→label 表；无 → null。 */
    public static LinkedHashMap<String, String> keyedLabels(String parsedJson, String pageCode) {
        // Skips unavailable blocks and blocks whose keyedLabelsOf table was empty.
        List<Block> blocks = blocks(parsedJson, pageCode);
        if (blocks == null) {
            return null;
        }
        for (int i = 0; i < blocks.size(); i++) {
            Block block = blocks.get(i);
            if (block != null && block.available && !block.labelsKeyed.isEmpty()) {
                // Returns the map held by the memoised Block, so any change by the caller shows up
                // for every later caller of the same page.
                return block.labelsKeyed;
            }
        }
        return null;
    }

    /**
     * Returns null rather than an empty array; the Block constructor turns that into a zero-length
     * array.
     */
    private static String[] labelsOf(JSONObject region) {
        if (region == null) {
            return null;
        }
        JSONArray labels = region.optJSONArray("labels");
        if (labels == null || labels.length() == 0) {
            return null;
        }
        String[] out = new String[labels.length()];
        for (int i = 0; i < labels.length(); i++) {
            // Non-string entries become their text form and missing entries become "", so the
            // array length always equals labels[] length.
            out[i] = labels.optString(i, "");
        }
        return out;
    }

    /** 首个可用且 labels 非空的块的 labels；无 → null。 */
    public static String[] parseLabels(String parsedJson, String pageCode) {
        // Returns the memoised Block's own array, not a copy.
        List<Block> blocks = blocks(parsedJson, pageCode);
        if (blocks == null) {
            return null;
        }
        for (int i = 0; i < blocks.size(); i++) {
            Block block = blocks.get(i);
            if (block != null && block.available) {
                String[] labels = block.labels;
                if (labels != null && labels.length > 0) {
                    return labels;
                }
            }
        }
        return null;
    }

    public static boolean renderBlocks(String parsedJson, String pageCode) {
        // A page that cannot be found gives false through flag's null check.
        return flag(pageObject(parsedJson, pageCode), "renderBlocks", false);
    }

    /** 按 copy key 取首个可用块 region.packaging.copy 中的非空文案；无 → null。 */
    public static String packagingCopy(String parsedJson, String pageCode, String key) {
        // A null key stops early, before any parsing or memo access.
        if (key == null) {
            return null;
        }
        List<Block> blocks = blocks(parsedJson, pageCode);
        if (blocks == null || blocks.isEmpty()) {
            return null;
        }
        for (int i = 0; i < blocks.size(); i++) {
            Block block = blocks.get(i);
            if (block == null || !block.available || block.packaging == null) {
                continue;
            }
            JSONObject copy = block.packaging.optJSONObject("copy");
            if (copy == null) {
                continue;
            }
            // The first available block whose copy has a non-blank value for the key wins; blocks
            // whose copy lacks it are skipped.
            String text = clean(copy.optString(key, null));
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    /** 首个可用且能解析出场景的块的场景配置（文案可由该块 packaging.copy 的 code.title/code.desc 覆写）；无 → null。 */
    public static List<SceneConfig> parseScenes(String parsedJson, String pageCode) {
        // Only the first available block that yields at least one SceneConfig is used; its scenes
        // are returned and later blocks are not read.
        List<Block> blocks = blocks(parsedJson, pageCode);
        if (blocks == null) {
            return null;
        }
        // The raw regions are read alongside the Blocks because SceneConfig needs the full scene
        // rows, which Block does not keep.
        JSONArray regions = regionsOf(parsedJson, pageCode);
        for (int i = 0; i < blocks.size(); i++) {
            Block block = blocks.get(i);
            if (block == null || !block.available) {
                continue;
            }
            // Looks the raw region up by the list position i, which is assumed to line up with the
            // Block at the same position.
            JSONArray sourceScenes = rawScenesOf(regions == null ? null : regions.optJSONObject(i));
            if (sourceScenes == null) {
                continue;
            }
            List<SceneConfig> scenes = new ArrayList<>();
            for (int j = 0; j < sourceScenes.length(); j++) {
                // The block's packaging.copy supplies per-scene overrides through keys such as
                // "code.title" and "code.desc".
                JSONObject copy = block.packaging == null ? null : block.packaging.optJSONObject("copy");
                SceneConfig cfg = sceneAt(sourceScenes, j, pageCode, copy);
                if (cfg != null) {
                    scenes.add(cfg);
                }
            }
            if (!scenes.isEmpty()) {
                return scenes;
            }
        }
        return null;
    }

    /** 首个可用且 sceneCodes 非空的块的场景 code 列表；无 → null。 */
    public static List<String> sceneCodes(String parsedJson, String pageCode) {
        // Returns the memoised Block's own list, so changes by the caller stay in the cache.
        List<Block> blocks = blocks(parsedJson, pageCode);
        if (blocks == null) {
            return null;
        }
        for (int i = 0; i < blocks.size(); i++) {
            Block block = blocks.get(i);
            // The null check on sceneCodes never fires, since the constructor replaces null with
            // an empty list.
            if (block != null && block.available && block.sceneCodes != null && !block.sceneCodes.isEmpty()) {
                return block.sceneCodes;
            }
        }
        return null;
    }

    /**
     * Builds one SceneConfig from a scene entry, which is either a bare code string or an object
     * with sceneCode and display fields, merging copy overrides, row values and the local
     * fallback.
     */
    private static SceneConfig sceneAt(JSONArray sourceScenes, int index, String pageCode, JSONObject copy) {
        Object scene = sourceScenes.opt(index);
        String code = sceneCodeAt(sourceScenes, index);
        if (code == null || code.isEmpty()) {
            return null;
        }
        // fallbackKnown is true only when ScenesConfig.ofCode returns a config whose hasLocalCopy
        // is true; only then are its resources used.
        SceneConfig fallback = ScenesConfig.ofCode(code, pageCode);
        boolean fallbackKnown = fallback != null && fallback.hasLocalCopy();

        // A string entry has no row fields, so only the copy text and the fallback can supply a
        // title.
        if (!(scene instanceof JSONObject)) {
            String copyTitle = clean(copy == null ? null : copy.optString(code + ".title", null));
            String copyDesc = clean(copy == null ? null : copy.optString(code + ".desc", null));
            if (copyTitle == null) {
                // Without a copy title the local fallback is returned as is, or null when there is
                // none, which drops the scene.
                return fallbackKnown ? fallback : null;
            }
            // The nine-argument form: the copy title replaces the fallback name, and the
            // description resource is still taken from the fallback when it is known.
            return new SceneConfig(code, copyTitle, 0, copyDesc, fallbackKnown ? fallback.descRes : 0,
                    fallbackKnown ? fallback.iconRes : ScenesConfig.iconOf(null), false, "", false);
        }

        JSONObject row = (JSONObject) scene;
        // Title priority is copy "code.title", then row.name; for copy {"ai.title":"Smart"} and
        // row {"sceneCode":"ai","name":"AI"} the title is "Smart".
        String title = clean(copy == null ? null : copy.optString(code + ".title", null));
        if (title == null || title.isEmpty()) {
            title = clean(row.optString("name", null));
        }
        // A scene with no title from any source and no local fallback is dropped.
        if ((title == null || title.isEmpty()) && !fallbackKnown) {
            return null;
        }
        String desc = clean(copy == null ? null : copy.optString(code + ".desc", null));
        if (desc == null || desc.isEmpty()) {
            desc = clean(row.optString("desc", null));
        }
        String badge = clean(row.optString("badge", null));
        String iconRef = clean(row.optString("icon", null));
        // When there is no text title, nameRes from the fallback is passed instead; the two are
        // never both set.
        boolean hasDynamicTitle = title != null && !title.isEmpty();
        // Alias names are tried in the order listed, and the first non-blank value wins.
        String jumpType = firstNonEmpty(row, "jumpType", "jump_type", "type");
        String jumpTarget = firstNonEmpty(row, "jumpTarget", "jump_target", "target", "target_code", "page_code", "payload");
        // Text fields take priority; each resource id is filled only when its text is null and a
        // fallback is known, and is 0 otherwise.
        return new SceneConfig(
                code,
                hasDynamicTitle ? title : null,
                !hasDynamicTitle && fallbackKnown ? fallback.nameRes : 0,
                desc == null ? null : desc,
                desc == null && fallbackKnown ? fallback.descRes : 0,
                iconRef == null || iconRef.isEmpty() ? (fallbackKnown ? fallback.iconRes : ScenesConfig.iconOf(null)) : ScenesConfig.iconOf(iconRef),
                flag(row, "vip", fallbackKnown && fallback.vip),
                badge == null ? "" : badge,
                flag(row, "strong", false),
                jumpType,
                jumpTarget,
                ""
        );
    }

    /**
     * Returns "" rather than null when no name has a value, so the jump fields never come out
     * null.
     */
    private static String firstNonEmpty(JSONObject row, String... names) {
        for (String name : names) {
            // optString renders numbers and other values as text, so a numeric target such as 42
            // becomes "42".
            String value = row.optString(name, "");
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }

    // ── 内部 ──────────────────────────────────────────────────

    private static String sceneCodeAt(JSONArray sourceScenes, int index) {
        // Accepts either an object carrying sceneCode or a bare string; any other element type
        // yields null.
        Object scene = sourceScenes.opt(index);
        String code = scene instanceof JSONObject
                ? ((JSONObject) scene).optString("sceneCode", null)
                : scene instanceof String ? (String) scene : null;
        return clean(code);
    }

    /**
     * Never returns null; a region without scenes gives an empty list.
     */
    private static List<String> sceneCodesOf(JSONObject region) {
        List<String> codes = new ArrayList<>();
        JSONArray scenes = rawScenesOf(region);
        if (scenes == null) {
            // Codes that are blank or "null" are skipped, so this list can be shorter than the
            // scenes array.
            return codes;
        }
        for (int i = 0; i < scenes.length(); i++) {
            String code = sceneCodeAt(scenes, i);
            if (code != null && !code.isEmpty()) {
                codes.add(code);
            }
        }
        return codes;
    }

    /** sourceExtra.grid.icons → sceneCode（小写）→icon 名；无 → 空表。 */
    private static LinkedHashMap<String, String> sceneIconsOf(JSONObject region) {
        // Always returns a map, even when there is no region or no icons.
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        if (region == null) {
            return out;
        }
        // optString gives the JSON text when sourceExtra is a nested object, so both string and
        // object forms can be parsed the same way.
        String sourceExtra = region.optString("sourceExtra", null);
        if (sourceExtra != null && !sourceExtra.isEmpty()) {
            try {
                JSONObject grid = new JSONObject(sourceExtra).optJSONObject("grid");
                JSONObject icons = grid == null ? null : grid.optJSONObject("icons");
                if (icons == null) {
                    return out;
                }
                Iterator<String> keys = icons.keys();
                while (keys.hasNext()) {
                    String code = clean(keys.next());
                    // The lookup uses the cleaned key, so the key must already be trimmed in the
                    // JSON for its icon to be found.
                    String icon = clean(icons.optString(code == null ? "" : code, null));
                    if (code != null && !code.isEmpty() && icon != null) {
                        // Keys are lower-cased with Locale.ROOT so callers can look up a sceneCode
                        // of any case.
                        out.put(code.toLowerCase(Locale.ROOT), icon);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    /**
     * Returns null when no source holds a non-empty array, never an empty array.
     */
    private static JSONArray rawScenesOf(JSONObject region) {
        if (region == null) {
            return null;
        }
        // sourceExtra is checked first; region.scenes is used only when sourceExtra gives nothing.
        String sourceExtra = region.optString("sourceExtra", null);
        if (sourceExtra != null && !sourceExtra.isEmpty()) {
            try {
                JSONObject extra = new JSONObject(sourceExtra);
                JSONObject grid = extra.optJSONObject("grid");
                // When grid exists only grid.scenes is read; extra.scenes is used only when there
                // is no grid object.
                JSONArray scenes = grid == null ? extra.optJSONArray("scenes") : grid.optJSONArray("scenes");
                if (scenes != null && scenes.length() > 0) {
                    return scenes;
                }
            } catch (Exception ignored) {
            }
        }
        // Also reached when sourceExtra fails to parse, since the exception is swallowed.
        JSONArray scenes = region.optJSONArray("scenes");
        return scenes == null || scenes.length() <= 0 ? null : scenes;
    }

    /** 解析页面数据 JSON → 该页 regions 数组（页对象由 {@link #pageObject} 定位）。 */
    private static JSONArray regionsOf(String parsedJson, String pageCode) {
        // Regions of a page that cannot be found, or that lacks a regions array, come back as
        // null.
        JSONObject page = pageObject(parsedJson, pageCode);
        return page == null ? null : page.optJSONArray("regions");
    }

    /** 定位页对象：先认 data.pageCode，再找 pages[] 中 pageCode 相同者。 */
    private static JSONObject pageObject(String parsedJson, String pageCode) {
        // A blank string or a null pageCode ends the lookup before anything is parsed or cached.
        if (parsedJson == null || parsedJson.trim().isEmpty() || pageCode == null) {
            return null;
        }
        try {
            JSONObject root;
            // 按字符串引用缓存解析结果
            synchronized (PageRenderParser.class) {
                // The cached root is reused only for the very same String instance; any other
                // instance is parsed and replaces the cache.
                if (parsedJson != parsedFrom || (root = parsedObj) == null) {
                    root = new JSONObject(parsedJson);
                    parsedFrom = parsedJson;
                    parsedObj = root;
                }
            }
            // data.pageCode is checked first, so a matching data object shadows a pages[] entry
            // with the same code.
            JSONObject body = root.optJSONObject("data");
            if (body != null && pageCode.equals(body.optString("pageCode"))) {
                return body;
            }
            // Pages are scanned in array order and the first exact, case-sensitive match wins.
            JSONArray pages = root.optJSONArray("pages");
            if (pages != null) {
                for (int i = 0; i < pages.length(); i++) {
                    JSONObject p = pages.optJSONObject(i);
                    if (p != null && pageCode.equals(p.optString("pageCode"))) {
                        return p;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /** 整包素材包（data.packaging 优先，否则根级 packaging）。 */
    public static JSONObject globalPackaging(String parsedJson) {
        // Parses the string directly, without the shared parse cache.
        if (parsedJson == null || parsedJson.trim().isEmpty()) {
            return null;
        }
        try {
            // packagingOf does the data-first lookup; parse errors become null here.
            return packagingOf(new JSONObject(parsedJson));
        } catch (Exception e) {
            return null;
        }
    }

    /** 整包素材包 copy 中 key 对应的非空文案；无 → null。 */
    public static String globalPackagingCopy(String parsedJson, String key) {
        // Uses the shared parse cache, unlike globalPackaging.
        if (key == null || parsedJson == null || parsedJson.trim().isEmpty()) {
            return null;
        }
        try {
            JSONObject root;
            // Same identity-keyed cache as pageObject; a call here can replace the root that
            // pageObject would reuse.
            synchronized (PageRenderParser.class) {
                if (parsedJson != parsedFrom || (root = parsedObj) == null) {
                    root = new JSONObject(parsedJson);
                    parsedFrom = parsedJson;
                    parsedObj = root;
                }
            }
            // data.packaging wins over the root-level packaging object.
            JSONObject packaging = packagingOf(root);
            if (packaging == null) {
                return null;
            }
            JSONObject copy = packaging.optJSONObject("copy");
            return copy != null ? clean(copy.optString(key, null)) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Works on an already-parsed root, so callers holding a JSONObject avoid parsing again.
     */
    public static JSONObject packagingOf(JSONObject root) {
        if (root == null) {
            return null;
        }
        JSONObject data = root.optJSONObject("data");
        if (data != null) {
            JSONObject packaging = data.optJSONObject("packaging");
            if (packaging != null) {
                return packaging;
            }
        }
        // Also reached when data has no packaging object, including when data.packaging is a
        // string.
        return root.optJSONObject("packaging");
    }

    /** 按 regionCode 取 region.packaging（对象或 JSON 字符串）；无/不可解析 → null。 */
    public static JSONObject regionPackaging(String parsedJson, String pageCode, String regionCode) {
        // Unlike containerType, regionCode is matched exactly and case-sensitively after cleaning
        // the stored value.
        JSONArray regions = regionsOf(parsedJson, pageCode);
        if (regions == null || regionCode == null) {
            return null;
        }
        for (int i = 0; i < regions.length(); i++) {
            JSONObject row = regions.optJSONObject(i);
            // The first region with the code decides the result; a later region with the same code
            // is never read.
            if (row == null || !regionCode.equals(clean(row.optString("regionCode", null)))) {
                continue;
            }
            // packaging may be an object, returned as is, or JSON text that is parsed below.
            Object raw = row.opt("packaging");
            if (raw instanceof JSONObject) {
                return (JSONObject) raw;
            }
            // A JSON null reads back as the text "null", which clean turns into null.
            String text = clean(raw == null ? null : String.valueOf(raw));
            if (text == null) {
                return null;
            }
            try {
                // Text that is not a JSON object gives null rather than an exception.
                return new JSONObject(text);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * The caller must pass a non-null region; toBlock only ever passes region objects.
     */
    private static JSONObject regionPackaging(JSONObject region) {
        JSONObject packaging = region.optJSONObject("packaging");
        if (packaging != null) {
            return packaging;
        }
        // Reached when packaging is not an object; string packaging is parsed, and other values
        // become null through the catch.
        String text = clean(region.optString("packaging", null));
        if (text != null) {
            try {
                return new JSONObject(text);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /** 列数：sourceExtra.grid.columns 优先，否则 packaging.grid.columns；均无 → 0。 */
    private static int gridColumnsOf(JSONObject region) {
        // 0 means no column count was given; a present but non-numeric value also reads as 0.
        if (region == null) {
            return 0;
        }
        String sourceExtra = region.optString("sourceExtra", null);
        if (sourceExtra != null && !sourceExtra.isEmpty()) {
            try {
                JSONObject grid = new JSONObject(sourceExtra).optJSONObject("grid");
                // A grid without columns falls through to the packaging check instead of returning
                // 0.
                if (grid != null && grid.has("columns")) {
                    return grid.optInt("columns", 0);
                }
            } catch (Exception ignored) {
            }
        }
        // Reuses the object-or-string packaging handling that toBlock also uses.
        JSONObject packaging = regionPackaging(region);
        if (packaging != null) {
            JSONObject grid = packaging.optJSONObject("grid");
            if (grid != null && grid.has("columns")) {
                return grid.optInt("columns", 0);
            }
        }
        return 0;
    }

    /** 该页各 region 中首个非空的指定字段。 */
    private static String regionField(String parsedJson, String pageCode, String field) {
        // Shared by accessLevel and accessGate; reads the raw regions, so unavailable regions
        // count too.
        JSONArray regions = regionsOf(parsedJson, pageCode);
        if (regions == null || regions.length() == 0) {
            return null;
        }
        for (int i = 0; i < regions.length(); i++) {
            JSONObject row = regions.optJSONObject(i);
            if (row == null) {
                continue;
            }
            // Values that clean rejects do not stop the scan; the next region is tried.
            String value = clean(row.optString(field, null));
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Turns one region object into a Block; all string fields pass through clean, and sort,
     * available and accessGate get their defaults here or in the constructor.
     */
    private static Block toBlock(JSONObject region, int index) {
        String containerType = clean(region.optString("containerType", null));
        return new Block(index, clean(region.optString("regionCode", null)),
                clean(region.optString("regionTitle", null)), containerType,
                ContainerRegistry.fromCode(containerType), clean(region.optString("sceneCode", null)),
                sceneCodesOf(region), labelsOf(region), keyedLabelsOf(region), keyedTagsOf(region),
                gridColumnsOf(region), region.optInt("sort", index + 1), flag(region, "available", true),
                clean(region.optString("accessGate", null)), regionPackaging(region),
                clean(region.optString("icon", null)), clean(region.optString("iconUrl", null)),
                sceneIconsOf(region));
    }

    /** trim 后为空或为 "null"（忽略大小写）时返回 null。 */
    private static String clean(String value) {
        // Used throughout so that blank text and the literal "null" (any case) are treated as
        // missing.
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        // Example: "  NULL " gives null, " Hero " gives "Hero".
        return trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed) ? null : trimmed;
    }

    /** 缺失/空时返回 fallback；数值非 0 为真，文本 "0"/"false" 为假、其余为真。 */
    private static boolean flag(JSONObject obj, String name, boolean fallback) {
        // isNull is true for both a missing key and JSON null, so either returns the fallback.
        if (obj == null || obj.isNull(name)) {
            return fallback;
        }
        Object value = obj.opt(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Numbers are truncated with intValue first, so 0.5 becomes 0 and reads as false.
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        // Other values are compared as text, so an empty or "null" string falls back instead of
        // counting as true.
        String text = clean(String.valueOf(value));
        if (text == null) {
            return fallback;
        }
        // The comparison is exact: only "0" and lowercase "false" are false, and any other text,
        // such as "no", is true.
        return !"0".equals(text) && !"false".equals(text);
    }

    /**
     * Single-entry parse cache shared by pageObject and globalPackagingCopy, keyed by the identity
     * of the JSON string and read and written only under the class monitor.
     */
    private static String parsedFrom;
    private static JSONObject parsedObj;

    /** blocks() 的缓存：JSON 字符串引用变化即清空，超过 8 个 pageCode 时清空。 */
    private static String BLOCKS_MEMO_JSON;
    /**
     * Holds at most 8 pageCode entries for the string in BLOCKS_MEMO_JSON, and is accessed only
     * inside blocks under the class monitor.
     */
    private static final HashMap<String, List<Block>> BLOCKS_MEMO = new HashMap<>();

    /** 按 sort 升序的稳定插入排序副本；null → 空表。 */
    public static List<Block> sorted(List<Block> blocks) {
        // Always returns a new list, so reordering never touches a memoised Block list.
        List<Block> list = new ArrayList<>();
        if (blocks == null) {
            return list;
        }
        list.addAll(blocks);
        for (int i = 1; i < list.size(); i++) {
            Block current = list.get(i);
            int j = i - 1;
            // The strict > leaves blocks with equal sort in input order, so sorts 3, 1, 3' come
            // out as 1, 3, 3'.
            while (j >= 0 && list.get(j).sort > current.sort) {
                list.set(j + 1, list.get(j));
                j--;
            }
            list.set(j + 1, current);
        }
        return list;
    }
}
