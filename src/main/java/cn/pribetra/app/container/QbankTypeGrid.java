/*
 * Builds the cells of the question bank home grid from free course categories and remembers each
 * cell's full name. Categories are filtered by name, listType, id and, when a tree map is given,
 * by question count. Icons are then assigned in one pass over the names that were kept. Every
 * build adds to the static FULL_NAMES map, which fullNameOf and isTypeId read later. Truncated
 * names with a maximum of NAME_LIMIT characters feed both the grid cells and the level chips. A
 * separate remote switch decides whether the grid is shown at all.
 */
package cn.pribetra.app.container;

import android.content.Context;

import cn.pribetra.app.container.scope.ScopeSources;
import cn.pribetra.app.container.switches.FeatureSwitch;
import cn.pribetra.app.entity.learn.ChapterTreeBean;
import cn.pribetra.app.entity.learn.FreeCourseBean;
import cn.pribetra.app.uilts.ErrorLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 题库首页"按类目"的格子（远程开关 {@value #SWITCH}）：数据是自由课程类目，
 * 只用 listType=2（或未给出 listType）的类目。
 * <p>
 * 名字截断到 {@value #NAME_LIMIT} 字，分级标签为"名字 + 1"。
 * 开关维度：page_code=question_bank_home，zone_code=scene_grid，类目编码留空。
 */
public final class QbankTypeGrid {
    private QbankTypeGrid() {}

    /**
     * Looked up in the render config by enabled, with no category code, so it covers the whole
     * grid.
     */
    public static final String SWITCH = "qbank.home_by_category";
    /**
     * Counted in Java chars after trimming: "ABCDEFGH" becomes "ABCDEF".
     */
    public static final int NAME_LIMIT = 6;

    public static List<SceneConfig> buildScenes(Context ctx,
            List<FreeCourseBean.LstFreeExamCategoryBean> categories) {
        // Passing null tree maps means only the name, listType and id rules apply, with no
        // question count check.
        return buildScenes(ctx, categories, null);
    }

    /** 带考点树的版本：typeTrees 里有该类目时按 {@code ZeroQtyRows.keepType} 过滤，
     *  没有时按 {@code ZeroQtyRows.keepQty} 过滤；传 null = 不按题量过滤。
     *  id 为空的类目一律不要。 */
    public static List<SceneConfig> buildScenes(Context ctx,
            List<FreeCourseBean.LstFreeExamCategoryBean> categories,
            Map<String, ArrayList<ChapterTreeBean.Chapter>> typeTrees) {
        List<SceneConfig> scenes = new ArrayList<>();
        // A null context or an empty list gives an empty, non-null list.
        if (ctx == null || categories == null || categories.isEmpty()) return scenes;
        List<String> names = new ArrayList<>();
        List<FreeCourseBean.LstFreeExamCategoryBean> kept = new ArrayList<>();
        for (FreeCourseBean.LstFreeExamCategoryBean c : categories) {
            if (c == null || c.getName() == null || c.getName().trim().isEmpty()) continue;
            // 题库类目是 listType=2；listType 为空时放行，其它值滤掉。
            String listType = c.getListType();
            // Example: listType "2", "" or null is kept, while "1" is dropped.
            if (listType != null && !listType.isEmpty() && !"2".equals(listType)) continue;
            String id = c.getId();
            // An empty id is always dropped. Otherwise the item is kept when there is no tree map,
            // is checked with keepType against its own tree when the map has its id, and is
            // checked with keepQty on its count alone when it does not.
            if (id != null && !id.isEmpty()
                    && (typeTrees == null
                            || (typeTrees.containsKey(id)
                                    ? ZeroQtyRows.keepType(c.getQuestionCount(), typeTrees.get(id))
                                    : ZeroQtyRows.keepQty(c.getQuestionCount())))) {
                kept.add(c);
                names.add(c.getName());
            }
        }
        // Names go in kept order, so icons[i] belongs to kept.get(i).
        int[] icons = TypeGridIcons.assign("qbank", names);
        for (int i = 0; i < kept.size(); i++) {
            FreeCourseBean.LstFreeExamCategoryBean c = kept.get(i);
            String id = c.getId();
            String full = c.getName();
            // The map is static and entries are never removed, so ids from earlier builds still
            // resolve; a repeated id keeps the name written last.
            FULL_NAMES.put(id, full);
            scenes.add(new SceneConfig(id, cellName(full), null, icons[i], false));
        }
        return scenes;
    }

    /** 类目格子是否上架题库首页（远程开关，取不到配置时为关闭）。 */
    public static boolean enabled(Context ctx) {
        if (ctx == null) return false;
        try {
            String cfg = RenderConfigProvider.rawConfigJson(ctx);
            if (cfg == null || cfg.isEmpty()) return false;
            // page question_bank_home、zone scene_grid、类目编码留空(全部类目)，带设备种子。
            return FeatureSwitch.isOn(cfg, SWITCH, "question_bank_home",
                    "scene_grid", null, null, ScopeSources.deviceSeed(ctx), false);
        } catch (Throwable t) {
            ErrorLogger.logError(t);
            return false;
        }
    }

    /** id → 完整名映射，用于把截断名还原成完整名。 */
    private static final HashMap<String, String> FULL_NAMES = new HashMap<>();

    /** 按 id 取完整名；非本网格的 id 返回 fallback。 */
    public static String fullNameOf(String id, String fallback) {
        if (id == null) return fallback;
        String full = FULL_NAMES.get(id);
        // A mapped but empty name also falls back.
        return full == null || full.isEmpty() ? fallback : full;
    }

    /** 卡片标签用：截断到 NAME_LIMIT 字。 */
    public static String cellName(String full) {
        if (full == null) return "";
        String t = full.trim();
        return t.length() > NAME_LIMIT ? t.substring(0, NAME_LIMIT) : t;
    }

    /** 分级小标签的后缀。 */
    public static final String LEVEL_SUFFIX = " 1";
    /** 组装分级标签：截断名 + 后缀。 */
    public static String levelChipName(String full) {
        // Example: "ABCDEFGH" gives "ABCDEF 1"; the suffix includes the leading space.
        return cellName(full) + LEVEL_SUFFIX;
    }

    /** 按类目名拿网格图标。 */
    public static int iconFor(String fullName) {
        // Uses the same "qbank" key as buildScenes, so icon lookups by name and grid assignment
        // share one source.
        return TypeGridIcons.pick("qbank", fullName);
    }

    /** id 是否是本网格构建过的类目。 */
    public static boolean isTypeId(String id) {
        // True only for ids stored by some earlier buildScenes call in this process.
        return id != null && FULL_NAMES.containsKey(id);
    }

    private static boolean hit(String text, String... words) {
        for (String word : words) {
            if (text.contains(word)) {
                return true;
            }
        }
        return false;
    }
}
