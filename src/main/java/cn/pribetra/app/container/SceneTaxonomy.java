/*
 * Reads the raw render configuration JSON to find per-scene keyword lists and to map between
 * labels, scene codes and the entryCode/entryName pairs under packaging.axis.entries. Every public
 * method re-parses the whole configuration from RenderConfigProvider.rawConfigJson on each call
 * and keeps no state. tokensOf finds a page with pageOf, then a region with regionOf, then reads
 * keywords with tokensFromRegion; matches, gridCodeForName and gridCodeForScene test keywords or
 * labels against entry names. Failures are logged and turned into an empty array, null, false or
 * the unchanged input.
 */
package cn.pribetra.app.container;

import android.content.Context;

import cn.pribetra.app.uilts.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 场景分类：从渲染配置读取场景关键词（{@code regions[].sourceExtra.grid.sceneTaxonomy}），
 * 以及在 {@code packaging.axis.entries} 中按名称与网格编码互相查找。
 */
public final class SceneTaxonomy {

	private SceneTaxonomy() {}

	public static final String REGION_SCENE_GRID = "scene_grid";
	public static final String KEY_SCENE_TAXONOMY = "sceneTaxonomy";
	/**
	 * Shared empty result. Callers detect "not found" by identity (tokens != NONE), so every
	 * not-found path must return this instance and not a new empty array.
	 */
	private static final String[] NONE = new String[0];

	/** 取 question_bank_home 页中该场景的关键词，无则返回空数组。 */
	public static String[] tokensOf(Context context, String sceneCode) {
		return tokensOf(context, "question_bank_home", sceneCode);
	}

	/**
	 * 取某页中该场景的关键词：先查 {@link #REGION_SCENE_GRID} 区块，再依次查该页其余区块；
	 * 都没有或出错时返回空数组。
	 */
	public static String[] tokensOf(Context context, String pageCode, String sceneCode) {
		if (context == null || pageCode == null || sceneCode == null || sceneCode.isEmpty()) return NONE;
		try {
			JSONObject root = new JSONObject(RenderConfigProvider.rawConfigJson(context));
			// The scene_grid region is tried first, so its keywords win over any other region that
			// lists the same scene; the loop below then scans all regions in order, including
			// scene_grid again.
			String[] tokens = tokensFromRegion(regionOf(root, pageCode, REGION_SCENE_GRID), sceneCode);
			if (tokens != NONE) return tokens;
			JSONObject page = pageOf(root, pageCode);
			JSONArray regions = page == null ? null : page.optJSONArray("regions");
			if (regions != null) {
				for (int i = 0; i < regions.length(); i++) {
					String[] found = tokensFromRegion(regions.optJSONObject(i), sceneCode);
					if (found != NONE) return found;
				}
			}
			return NONE;
		} catch (Throwable ignore) {
			LogUtils.logIgnored(ignore);
			return NONE;
		}
	}

	/** 文本（不区分大小写）包含任一非空关键词时返回 true。 */
	public static boolean matches(String[] tokens, String text) {
		// Matching is by substring, not whole word: tokens {"Exam"} match "mock exam paper"; null
		// or empty tokens are skipped.
		if (tokens == null || tokens.length == 0 || text == null || text.isEmpty()) return false;
		String hay = text.toLowerCase(Locale.ROOT);
		for (String t : tokens) {
			if (t != null && !t.isEmpty() && hay.contains(t.toLowerCase(Locale.ROOT))) return true;
		}
		return false;
	}

	/**
	 * 按名称反查网格编码：在 {@code packaging.axis.entries} 中取 entryName 被入参包含（不区分大小写）
	 * 且最长的条目的 entryCode；没有或出错时返回 null。
	 */
	public static String gridCodeForName(Context context, String label) {
		if (context == null || label == null || label.trim().isEmpty()) return null;
		try {
			JSONObject root = new JSONObject(RenderConfigProvider.rawConfigJson(context));
			JSONObject packaging = root.optJSONObject("packaging");
			JSONObject axis = packaging == null ? null : packaging.optJSONObject("axis");
			JSONArray entries = axis == null ? null : axis.optJSONArray("entries");
			if (entries == null) return null;
			// The label must contain the entry name. Example: label "Math Chapter Drill" with
			// entries "chapter" (code A) and "chapter drill" (code B) returns B, the longer name;
			// with a strict >, the earlier of two equal-length names wins.
			String needle = label.trim().toLowerCase(Locale.ROOT);
			String best = null;
			int bestLength = 0;
			for (int i = 0; i < entries.length(); i++) {
				JSONObject entry = entries.optJSONObject(i);
				if (entry == null) continue;
				String name = entry.optString("entryName", "");
				String catcode = entry.optString("entryCode", "");
				if (name.isEmpty() || catcode.isEmpty()) continue;
				String lowerName = name.toLowerCase(Locale.ROOT);
				if (lowerName.length() > bestLength && needle.contains(lowerName)) {// 最具体（最长）者优先
					bestLength = lowerName.length();
					best = catcode;
				}
			}
			return best;
		} catch (Throwable ignore) {
			LogUtils.logIgnored(ignore);
			return null;
		}
	}

	/**
	 * 场景编码为 GUID 时，用其关键词匹配 {@code packaging.axis.entries} 的 entryName，返回首个命中条目的 entryCode；
	 * 其余情况原样返回入参。
	 */
	public static String gridCodeForScene(Context context, String sceneCode) {
		// Blank or null input is returned as given, not trimmed; the trimmed form is used only for
		// the GUID test and the lookup.
		if (context == null || sceneCode == null || sceneCode.trim().isEmpty()) return sceneCode;
		String code = sceneCode.trim();
		// Only the 8-4-4-4-12 hex layout is accepted, case-insensitively; any other code is
		// returned unchanged without reading the configuration.
		if (!code.matches("(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
			return sceneCode;// 非 GUID：原样返回
		}
		try {
			// Keywords always come from the fixed question_bank_home page through the two-argument
			// tokensOf, whatever page the scene belongs to.
			String[] tokens = tokensOf(context, code);
			if (tokens == null || tokens.length == 0) return sceneCode;
			JSONObject root = new JSONObject(RenderConfigProvider.rawConfigJson(context));
			JSONObject packaging = root.optJSONObject("packaging");
			JSONObject axis = packaging == null ? null : packaging.optJSONObject("axis");
			JSONArray entries = axis == null ? null : axis.optJSONArray("entries");
			if (entries == null) return sceneCode;
			for (int i = 0; i < entries.length(); i++) {
				JSONObject entry = entries.optJSONObject(i);
				if (entry == null) continue;
				String name = entry.optString("entryName", "");
				String catcode = entry.optString("entryCode", "");
				if (name.isEmpty() || catcode.isEmpty()) continue;
				// Entries are taken in array order and the first whose name contains any keyword
				// wins, unlike gridCodeForName, which picks the longest match.
				if (SceneTaxonomy.matches(tokens, name)) return catcode;
			}
		} catch (Throwable ignore) {
			LogUtils.logIgnored(ignore);
		}
		return sceneCode;
	}

	/** 按网格编码查 entryName；没有、为空或出错时返回 null。 */
	public static String nameOfGridCode(Context context, String gridCode) {
		if (context == null || gridCode == null || gridCode.trim().isEmpty()) return null;
		try {
			JSONObject root = new JSONObject(RenderConfigProvider.rawConfigJson(context));
			JSONObject packaging = root.optJSONObject("packaging");
			JSONObject axis = packaging == null ? null : packaging.optJSONObject("axis");
			JSONArray entries = axis == null ? null : axis.optJSONArray("entries");
			if (entries == null) return null;
			for (int i = 0; i < entries.length(); i++) {
				JSONObject entry = entries.optJSONObject(i);
				if (entry == null) continue;
				// The trimmed code is compared exactly and case-sensitively with the raw
				// entryCode; the first matching entry decides, even if its name is empty.
				if (gridCode.trim().equals(entry.optString("entryCode", ""))) {
					String name = entry.optString("entryName", "");
					return name.isEmpty() ? null : name;
				}
			}
		} catch (Throwable ignore) {
			LogUtils.logIgnored(ignore);
		}
		return null;
	}

	/** 在根 JSON 里按 pageCode 定位页面：先看 data，再看 pages。 */
	private static JSONObject pageOf(JSONObject root, String pageCode) {
		if (root == null) return null;
		JSONObject model = root.optJSONObject("data");
		// The data object is checked before the pages array, so a page present in both resolves to
		// data; the null default means a missing pageCode never matches.
		if (model != null && pageCode.equals(model.optString("pageCode", null))) return model;
		JSONArray pages = root.optJSONArray("pages");
		if (pages != null) for (int i = 0; i < pages.length(); i++) {
			JSONObject page = pages.optJSONObject(i);
			if (page != null && pageCode.equals(page.optString("pageCode", null))) return page;
		}
		return null;
	}

	/** 在根 JSON 里按 pageCode/regionCode 精确定位区块。 */
	private static JSONObject regionOf(JSONObject root, String pageCode, String regionCode) {
		JSONObject page = pageOf(root, pageCode);
		if (page == null) return null;
		JSONArray regions = page.optJSONArray("regions");
		if (regions == null) return null;
		for (int i = 0; i < regions.length(); i++) {
			JSONObject reg = regions.optJSONObject(i);
			if (reg != null && regionCode.equals(reg.optString("regionCode", null))) return reg;
		}
		return null;
	}

	/** 由区块的 sourceExtra.grid.sceneTaxonomy 取该场景的非空关键词，无则返回 {@link #NONE}。 */
	private static String[] tokensFromRegion(JSONObject region, String sceneCode) {
		if (region == null) return NONE;
		// sourceExtra is read as a string holding nested JSON and parsed separately; a parse
		// failure yields NONE instead of failing the caller.
		String jsn = region.optString("sourceExtra", null);
		if (jsn == null || jsn.isEmpty()) return NONE;
		JSONObject grid;
		try {
			grid = new JSONObject(jsn).optJSONObject("grid");
		} catch (Throwable ignore) {
			LogUtils.logIgnored(ignore);
			return NONE;
		}
		if (grid == null) return NONE;
		JSONObject taxonomy = grid.optJSONObject(KEY_SCENE_TAXONOMY);
		if (taxonomy == null) return NONE;
		JSONArray arr = taxonomy.optJSONArray(sceneCode);
		if (arr == null || arr.length() == 0) return NONE;
		List<String> tokens = new ArrayList<>();
		for (int i = 0; i < arr.length(); i++) {
			// Values are trimmed and blanks dropped. Example: [" a ", "", 3] gives ["a", "3"],
			// because optString converts numbers.
			String t = arr.optString(i, "").trim();
			if (!t.isEmpty()) tokens.add(t);
		}
		return tokens.isEmpty() ? NONE : tokens.toArray(new String[0]);
	}

	/** 该页任一区块的 sourceExtra.grid.sceneTaxonomy 含该场景键时返回 true。 */
	public static boolean isRegistered(Context context, String pageCode, String sceneKey) {
		if (context == null || pageCode == null || sceneKey == null || sceneKey.isEmpty()) return false;
		try {
			JSONObject root = new JSONObject(RenderConfigProvider.rawConfigJson(context));
			JSONObject page = pageOf(root, pageCode);
			JSONArray regions = page == null ? null : page.optJSONArray("regions");
			if (regions == null) return false;
			for (int i = 0; i < regions.length(); i++) {
				JSONObject region = regions.optJSONObject(i);
				// Unlike tokensOf, this only checks that the scene key exists, so a key with an
				// empty array still counts as registered.
				String extra = region == null ? null : region.optString("sourceExtra", null);
				if (extra == null || extra.isEmpty()) continue;
					JSONObject grid = null;
				try {
					 // A region whose sourceExtra fails to parse is logged and skipped, and the
					 // scan continues with the next region.
					 grid = new JSONObject(extra).optJSONObject("grid");
				} catch (Throwable ignore) {
					LogUtils.logIgnored(ignore);
				}
				JSONObject taxonomy = grid == null ? null : grid.optJSONObject(KEY_SCENE_TAXONOMY);
				if (taxonomy != null && taxonomy.has(sceneKey)) return true;
			}
		} catch (Throwable ignore) {
			LogUtils.logIgnored(ignore);
		}
		return false;
	}
}
