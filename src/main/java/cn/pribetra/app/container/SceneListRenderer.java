/*
 * Converts scene configs into generic ListRenderer items, draws them into a LinearLayout, and maps
 * each item click back to the scene at the same index. render and renderItems differ only in the
 * ListRenderer method they delegate to. Both replace a null list with an empty one, optionally
 * look up a page's icon override table, and pass the list and table to buildItems. iconsOf turns
 * resource names into drawable ids through IconRegistry, and iconUrlsOf normalizes URLs through
 * IconResolver; both return null rather than an empty map.
 */
package cn.pribetra.app.container;

import android.app.Activity;
import android.widget.LinearLayout;

import cn.pribetra.app.R;
import cn.pribetra.app.container.icon.IconRegistry;
import cn.pribetra.app.container.icon.IconResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link ListRenderer} 的 {@link SceneConfig} 特化层：把场景配置映射成通用
 * {@link ListRenderer.Item} 后交给 {@link ListRenderer} 渲染。
 * <ul>
 *   <li>{@link #buildItems} —— 仅组装 Item 列表；</li>
 *   <li>{@link #render} / {@link #renderItems} —— 渲染进 LinearLayout；</li>
 *   <li>{@link #scenes} —— 只取出场景模型列表（见 {@link RenderConfigProvider}）。</li>
 * </ul>
 */
public final class SceneListRenderer {

    private SceneListRenderer() {
    }

    /** 场景项点击回调：拿到场景模型与它在列表里的位置。 */
    public interface OnSceneClick {
        void onScene(SceneConfig scene, int index);
    }

    /** 取出该页面的场景模型列表。 */
    public static List<SceneConfig> scenes(Activity activity, String pageCode) {
        return RenderConfigProvider.load(activity, pageCode);
    }

    /**
     * 从页面配置取首个含 sceneIcons 的块的图标覆盖表（见 {@link #iconsOf}）。
     * 无覆盖或出错时返回 {@code null}。
     */
    public static Map<String, Integer> iconOverridesOf(Activity activity,String pageCode) {
		try {
            // A null or empty pageCode means no overrides; this is how the render overloads
            // without a pageCode skip the lookup.
            if (activity == null || pageCode == null || pageCode.isEmpty()) {
                return null;
            }
			List<PageRenderParser.Block> blocks = RenderConfigProvider.pageBlocks(activity, pageCode);
			if (blocks != null) {
				for (PageRenderParser.Block block : blocks) {
					if (block != null && block.sceneIcons != null && !block.sceneIcons.isEmpty()) {
						// Blocks after the first one with a non-empty sceneIcons map are ignored,
						// even if they list other scene codes.
						return iconsOf(block.sceneIcons);// 首个含覆盖的块生效
					}
				}
			}
		}catch (Throwable ignore){
		}
		// Also reached after any Throwable from the lookup, so a failure looks the same as having
		// no overrides.
		return null;
	}

	/**
	 * 把 {@code sceneCode → 图标 URL} 表中的 URL 规范化，丢弃空键、空值与无效 URL。
	 *
	 * @return url map；无有效项返回 {@code null}
	 */
	public static Map<String, String> iconUrlsOf(Map<String, String> sceneIconUrls) {
		if (sceneIconUrls == null || sceneIconUrls.isEmpty()) {
			return null;
		}
		Map<String, String> origin = new java.util.HashMap<>();
		for (Map.Entry<String, String> en : sceneIconUrls.entrySet()) {
			String code = en.getKey();
			String url = en.getValue();
			if (code == null || url == null) continue;
			// Entries whose normalized URL is null or empty are dropped, so the result holds only
			// non-empty URLs keyed by scene code.
			String norm = IconResolver.normalizeUrl(url);// 规范化 URL
			if (norm != null && !norm.isEmpty()) {
				origin.put(code, norm);
			}
		}
		return origin.isEmpty() ? null : origin;
	}

    /**
     * 把 {@code sceneCode → 图标资源名} 表映射为 {@code sceneCode → 资源 id}：
     * {@code "none"}（不区分大小写）表示显式无图标，记为 0；空名称与未知名称跳过。
     *
     * @return 覆盖表；无有效项返回 {@code null}
     */
    public static Map<String, Integer> iconsOf(Map<String, String> icons) {
		if (icons == null || icons.isEmpty())return null;
		Map<String, Integer> origin = new java.util.HashMap<>();
		for (Map.Entry<String, String> en : icons.entrySet()) {
			String code = en.getKey();
			String name = en.getValue();
			if (code == null || name == null) continue;
			final int idRes;
			String trimed = name.trim();
			if (trimed.isEmpty()) continue;// 空名称跳过
			// Example: {a: " none ", b: "", c: "xyz"} yields {a: 0}; b is skipped because it is
			// blank, and c is skipped if IconRegistry.resOf returns 0 for it.
			if ("none".equalsIgnoreCase(trimed)){
				idRes = 0;// 显式无图标
			}else {
				idRes = IconRegistry.resOf(trimed);// 按资源名查图标
				if (idRes == 0)continue;// 未知名称跳过
			}
			// A stored 0 is a real override meaning no icon, unlike a missing key, which keeps the
			// scene's own iconRes.
			origin.put(code,idRes);
		}
		return origin.isEmpty()?null:origin;
    }

    /** 渲染入口（不带页面图标覆盖）。 */
    public static void render(Activity activity, LinearLayout target, List<SceneConfig> sceneConfigs, OnSceneClick onClick) {
        render(activity,target,sceneConfigs,null,onClick);
    }
	/**
	 * @param onClick 点击回调；为空时点击无动作
	 */
    public static void render(Activity activity, LinearLayout target, List<SceneConfig> sceneConfigs,String pageCode, OnSceneClick onClick) {
        if (activity == null || target == null) {
            return;
        }
	    final List<SceneConfig> sceneItems;
	    // A null list renders as empty instead of returning early, so the target is still handed
	    // to ListRenderer.
	    if (sceneConfigs==null) {
		    sceneItems = new ArrayList<>();
	    }else {
		    sceneItems = sceneConfigs;
	    }
        final List<ListRenderer.Item> items = buildItems(activity, sceneItems,iconOverridesOf(activity,pageCode));
        // 点击位置映射回对应的场景模型
        ListRenderer.render(activity, target, items, new ListRenderer.OnItemClick() {
            @Override
            public void onItem(ListRenderer.Item item, int index) {
                // Out-of-range indexes and a null onClick are ignored instead of reaching onScene.
                if (onClick != null && index >= 0 && index < sceneItems.size()) {
                    onClick.onScene(sceneItems.get(index), index);
                }
            }
        });
    }

	/**
	 * @param onClick 点击回调；为空时点击无动作
	 */
    public static void renderItems(Activity activity, LinearLayout target, List<SceneConfig> sceneConfigs, OnSceneClick onClick) {
        // Passing a null pageCode makes iconOverridesOf return null, so every scene keeps its own
        // iconRes.
        renderItems(activity,target,sceneConfigs,null,onClick);
    }
	/**
	 * Same as render except that it delegates to ListRenderer.renderItems; the null handling and
	 * click mapping are identical.
	 */
	public static void renderItems(Activity activity, LinearLayout target, List<SceneConfig> sceneConfigs,String pageCode, OnSceneClick onClick) {
        if (activity == null || target == null) {
            return;
        }
        final List<SceneConfig> sceneItems;
        if (sceneConfigs==null) {
            sceneItems = new ArrayList<>();
        }else {
            sceneItems = sceneConfigs;
        }
        final List<ListRenderer.Item> items = buildItems(activity, sceneItems,iconOverridesOf(activity,pageCode));
        // 点击位置映射回对应的场景模型
        ListRenderer.renderItems(activity, target, items, new ListRenderer.OnItemClick() {
            @Override
            public void onItem(ListRenderer.Item item, int index) {
                if (onClick != null && index >= 0 && index < sceneItems.size()) {
                    onClick.onScene(sceneItems.get(index), index);
                }
            }
        });
    }

    /** 仅组装 Item 列表。 */
    private static List<ListRenderer.Item> buildItems(Activity activity, List<SceneConfig> sceneConfigs, Map<String, Integer> iconOverrides) {
        final List<ListRenderer.Item> items = new ArrayList<>();
		if (sceneConfigs==null)return items;
		for (final SceneConfig scene : sceneConfigs) {
            if (scene == null) {
                continue;
            }
		    // Example: iconRes 5 with the override map {code: 0} gives 0 (no icon); with no entry
		    // for the code it stays 5.
		    int res = scene.iconRes;
		    // 有覆盖时以覆盖表的图标为准（0 = 无图标）
		    if (iconOverrides != null) {
			    Integer over = iconOverrides.get(scene.sceneCode);
			    if (over != null) {
				    res = over;
			    }
		    }
            // Every item gets the same first argument, 3; the badge text comes from
            // copy_list_badge_vip only when vip is set.
            items.add(new ListRenderer.Item(
                    3,
                    scene.title(activity),
                    scene.subtitle(activity),
                    scene.vip ? activity.getString(R.string.copy_list_badge_vip) : "",
                    scene.vip,
                    res
            ));
        }
        return items;
    }
}
