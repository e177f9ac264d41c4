package cn.pribetra.app.container;

import android.content.Context;

import cn.pribetra.app.container.scope.ScopeSources;
import cn.pribetra.app.container.switches.FeatureSwitch;
import cn.pribetra.app.entity.learn.LearnVideoTitle;
import cn.pribetra.app.uilts.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 视频页"按类型网格"接通点。
 *
 * <p>远程开关 SWITCH={@value #SWITCH} 打开时，把拉到的"视频类型"列表转为网格 cell。
 * <ul>
 *   <li>{@link #enabled(Context)}：每次调用现解一次配置（不缓存）；</li>
 *   <li>{@link #buildScenes(Context, List)}：空 / null 直接返回空 List。</li>
 * </ul>
 */
public final class VideoTypeGrid {

    /** 远程开关 key。 */
    public static final String SWITCH = "video.home_by_category";

    /** 全名表：id → 原名；cellName 截断为卡面，全名供列表行展示。 */
    private static final HashMap<String, String> FULL_NAMES = new HashMap<>();

    /** 一级标签名后缀。 */
    public static final String LEVEL_SUFFIX = " 1";
    /** 卡面名允许的最大字符数。 */
    public static final int NAME_LIMIT = 6;

    private VideoTypeGrid() {
    }

    /**
     * 把 {@link LearnVideoTitle} 列表映射成 {@link SceneConfig}，图标由 {@link TypeGridIcons} 分配。
     *
     * @param ctx    为 null 时返回空列表
     * @param titles 拉到的视频类型列表
     * @return scenes
     */
    public static List<SceneConfig> buildScenes(Context ctx, List<LearnVideoTitle> titles) {
        List<SceneConfig> out = new ArrayList<SceneConfig>();
        // Returns a fresh mutable list when there is no input or no context, never null.
        if (ctx == null || titles == null || titles.isEmpty()) {
            return out;
        }
        List<String> kept = new ArrayList<String>();
        List<LearnVideoTitle> keptItems = new ArrayList<LearnVideoTitle>();
        for (LearnVideoTitle item : titles) {
            if (item == null || item.getName() == null || item.getName().trim().isEmpty()) {
                continue;
            }
            // listType 为空或为 "2" 才保留。
            String lt = item.getListType();
            // Keeps items whose listType is null, "" or "2"; any other value is dropped.
            if (lt != null && !lt.isEmpty() && !"2".equals(lt)) {
                continue;
            }
            // id 为空不显示。
            if (item.getId() == null || item.getId().isEmpty()) {
                continue;
            }
            kept.add(item.getName()); // 与 keptItems 一一对应：TypeGridIcons 按此计数配档
            keptItems.add(item);
        }
        // 过滤完成后再配图标。
        int[] sceneIcons = TypeGridIcons.assign("video", kept);
        for (int i = 0; i < keptItems.size(); i++) { // keptItems 与 kept 同下标
            LearnVideoTitle item = keptItems.get(i);
            String full = item.getName();
            // The map is static and only grows. A repeated id is overwritten with the latest name,
            // and ids from earlier calls keep answering isTypeId and fullNameOf.
            FULL_NAMES.put(item.getId(), full);
            out.add(new SceneConfig(item.getId(), cellName(full), null, sceneIcons[i], false));
        }
        return out;
    }

    /**
     * 截名为卡面标题：超过 NAME_LIMIT 个字符时取前 NAME_LIMIT 个。全名表（FULL_NAMES）保留原名。
     */
    public static String cellName(String raw) {
        if (raw == null) {
            return "";
        }
        String s = raw.trim();
        // The name is trimmed before counting UTF-16 chars. For example, "  ABCDEFGH" becomes
        // "ABCDEF".
        return s.length() > NAME_LIMIT ? s.substring(0, NAME_LIMIT) : s;
    }

    /** 根据 id 查其原名——列表行展示用。未命中返回 fallback。 */
    public static String fullNameOf(String id, String fallback) {
        if (id == null) {
            return fallback;
        }
        String n = FULL_NAMES.get(id);
        // An empty stored name counts as a miss.
        return n == null || n.isEmpty() ? fallback : n;
    }

    /** 子串命中任一则 true。 */
    private static boolean hit(String name, String... keys) {
        for (String k : keys) {
            if (name.contains(k)) {
                return true;
            }
        }
        return false;
    }

    /** 远程开关是否打开；无配置或解析出错时返回 false。 */
    public static boolean enabled(Context ctx) {
        if (ctx == null) {
            return false;
        }
        try {
            // Config is read on every call. A null or empty config means the switch is off.
            String raw = RenderConfigProvider.rawConfigJson(ctx);
            if (raw != null && !raw.isEmpty()) {
                return FeatureSwitch.isOn(raw, SWITCH, "video_page", "video_types", null, null,
                        ScopeSources.deviceSeed(ctx), false);
            }
            return false;
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
            return false;
        }
    }

    /**
     * 按类型名从 {@link TypeGridIcons} 取图标。
     *
     * @param name 类型名。
     * @return 视频类型名对应的 drawable id。
     */
    public static int iconFor(String name) {
        return TypeGridIcons.pick("video", name);
    }

    /**
     * 是否为 {@link #buildScenes} 登记过的类型 id。未命中返回 {@code false}。
     */
    public static boolean isTypeId(String id) {
        return id != null && FULL_NAMES.containsKey(id);
    }

    /**
     * 返回截名后加 {@link #LEVEL_SUFFIX} 的展示文本。
     *
     * @param name 标题原文。
     * @return 展示文——形如 "言语 1"。
     */
    public static String levelChipName(String name) {
        // For example, a 9-char name becomes its first 6 chars plus " 1". A null name gives just "
        // 1".
        return cellName(name) + LEVEL_SUFFIX;
    }

}
