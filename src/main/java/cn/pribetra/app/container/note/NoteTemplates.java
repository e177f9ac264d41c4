/*
 * Builds a fixed, ordered library of drawing templates once, in the static initializer, through
 * put and putFilled. Two LinkedHashMaps keyed by the same id keep registration order: one maps to
 * the NoteTemplate, the other to its name string resource. Templates are stored with a null name,
 * which the constructor turns into "", so display names come only from nameOf with a Context.
 * Shape coordinates lie between 80 and 944 and are centred on 512; NoteTemplate.mapperFor scales
 * them to screen. Lookups by id, by kind and for the whole list all read these maps without
 * changing them.
 */
package cn.pribetra.app.container.note;

import android.content.Context;

import cn.pribetra.app.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 内置道具模板库：括号、箭头、表格线、符号与道具，按 id 注册并关联名称资源。
 */
public final class NoteTemplates {

    /**
     * Holds the same ids as REGISTRY. Re-registering an id would overwrite both entries and keep
     * its first position.
     */
    private static final Map<String, Integer> NAME_RES = new LinkedHashMap<>();
    private static final Map<String, NoteTemplate> REGISTRY = new LinkedHashMap<>();

    static {
        // —— 括号（四向）——
        put("bracket-left-01", R.string.note_tpl_bracket_left_01, NoteTemplate.KIND_BRACKET,
                new float[][]{{720, 80, 560, 180, 560, 430, 400, 512, 560, 594, 560, 844, 720, 944}});
        // Mirrors the left bracket about x = 512, so 720 → 304, 560 → 464 and 400 → 624.
        put("bracket-right-01", R.string.note_tpl_bracket_right_01, NoteTemplate.KIND_BRACKET,
                new float[][]{{304, 80, 464, 180, 464, 430, 624, 512, 464, 594, 464, 844, 304, 944}});
        // This is the left bracket with x and y swapped, so its point faces up.
        put("bracket-top-01", R.string.note_tpl_bracket_top_01, NoteTemplate.KIND_BRACKET,
                new float[][]{{80, 720, 180, 560, 430, 560, 512, 400, 594, 560, 844, 560, 944, 720}});
        // This is the right bracket with x and y swapped, so its point faces down.
        put("bracket-bottom-01", R.string.note_tpl_bracket_bottom_01, NoteTemplate.KIND_BRACKET,
                new float[][]{{80, 304, 180, 464, 430, 464, 512, 624, 594, 464, 844, 464, 944, 304}});

        // —— 箭头：杆 + 箭头 V ——
        put("arrow-straight-01", R.string.note_tpl_arrow_straight_01, NoteTemplate.KIND_ARROW,
                new float[][]{{120, 512, 820, 512},
                        {760, 452, 820, 512, 760, 572}});
        // The shaft runs up and then right, and the V head's tip is the shaft's end point,
        // (760,400).
        put("arrow-elbow-01", R.string.note_tpl_arrow_elbow_01, NoteTemplate.KIND_ARROW,
                new float[][]{{140, 880, 140, 400, 760, 400},
                        {700, 340, 760, 400, 700, 460}});
        put("arrow-curve-01", R.string.note_tpl_arrow_curve_01, NoteTemplate.KIND_ARROW,
                new float[][]{{140, 860, 200, 600, 360, 440, 600, 380, 840, 360},
                        {780, 300, 840, 360, 780, 420}});

        // —— 表格线 ——
        put("table-h-01", R.string.note_tpl_table_h_01, NoteTemplate.KIND_TABLE,
                new float[][]{{100, 512, 924, 512}});
        // Vertical counterpart of table-h-01, spanning 100 to 924 at x = 512.
        put("table-v-01", R.string.note_tpl_table_v_01, NoteTemplate.KIND_TABLE,
                new float[][]{{512, 100, 512, 924}});
        // 田字格：封闭外框 + 一横 + 一竖
        put("table-grid-01", R.string.note_tpl_table_grid_01, NoteTemplate.KIND_TABLE,
                new float[][]{{100, 100, 918, 106, 934, 918, 108, 930, 100, 100},
                              {110, 470, 930, 520},
                              {470, 150, 540, 900}});

        // —— 常用符号 ——
        put("symbol-star-01", R.string.note_tpl_symbol_star_01, NoteTemplate.KIND_SYMBOL,
                new float[][]{{512, 120, 600, 400, 900, 400, 660, 580, 740, 880, 512, 700,
                        284, 880, 364, 580, 124, 400, 424, 400, 512, 120}});
        // One three-point polyline: a short stroke down-right, then a long stroke up-right.
        put("symbol-check-01", R.string.note_tpl_symbol_check_01, NoteTemplate.KIND_SYMBOL,
                new float[][]{{240, 520, 440, 720, 800, 320}});
        // The second segment is a 48-unit horizontal stroke that serves as the dot.
        put("symbol-exclaim-01", R.string.note_tpl_symbol_exclaim_01, NoteTemplate.KIND_SYMBOL,
                new float[][]{{512, 160, 512, 640}, {512, 800, 560, 800}});
        put("symbol-wave-01", R.string.note_tpl_symbol_wave_01, NoteTemplate.KIND_SYMBOL,
                new float[][]{{120, 560, 240, 480, 360, 640, 480, 480, 600, 640, 720, 480, 840, 640, 920, 560}});
        // Eight points approximate the circle, and the ninth repeats the start to close it.
        put("symbol-circle-01", R.string.note_tpl_symbol_circle_01, NoteTemplate.KIND_SYMBOL,
                new float[][]{{512, 140, 760, 240, 880, 512, 760, 784, 512, 884, 264, 784, 144, 512, 264, 240, 512, 140}});

        // —— 道具（填充轮廓）——
        putFilled("pen-simple-01", R.string.note_tpl_pen_simple_01, NoteTemplate.KIND_PROP,
                new float[][]{{140, 430, 800, 430, 800, 510, 140, 510},
                        {800, 430, 940, 470, 800, 510},
                        {300, 430, 356, 430, 356, 398, 300, 398}},
                new boolean[]{true, true, true});
        // Both segments are four-point outlines, and both are flagged as filled.
        putFilled("hand-pinch-01", R.string.note_tpl_hand_pinch_01, NoteTemplate.KIND_PROP,
                new float[][]{{150, 700, 430, 636, 486, 706, 196, 786},
                        {158, 556, 438, 512, 486, 578, 198, 640}},
                new boolean[]{true, true});
    }

    /**
     * Only static methods exist, so the constructor is private to prevent instances.
     */
    private NoteTemplates() {
    }

    /** 全部模板（注册顺序）。 */
    public static List<NoteTemplate> all() {
        // Returns a new list, so callers can change it without touching the registry.
        return new ArrayList<>(REGISTRY.values());
    }

    /** 按 id（去首尾空白）查模板；无则 null。 */
    public static NoteTemplate byId(String id) {
        if (id == null) {
            return null;
        }
        // Ids are trimmed here, so " star " style input still finds its template.
        return REGISTRY.get(id.trim());
    }

    /** 某类型的全部模板 id。 */
    public static List<String> idsOfKind(String kind) {
        List<String> ids = new ArrayList<>();
        for (NoteTemplate t : REGISTRY.values()) {
            // Template kinds are never null after construction, so a null kind yields an empty
            // list rather than an exception.
            if (t.kind.equals(kind)) {
                ids.add(t.id);
            }
        }
        return ids;
    }

    /** 模板 id → 展示名；无名称资源或 context 为 null 时返回 ""。 */
    public static String nameOf(Context context, String stampId) {
        int res = nameResOf(stampId);
        // A context is required only when a resource exists. Without one, the result is "" rather
        // than an exception.
        return res == 0 || context == null ? "" : context.getString(res);
    }

    /** 模板 id → 名称资源 id；无则 0。 */
    public static int nameResOf(String stampId) {
        // Unlike byId, this does not trim, so an id with surrounding spaces has no name resource.
        Integer res = NAME_RES.get(stampId);
        return res == null ? 0 : res;
    }

    /** 注册普通模板。 */
    private static void put(String id, int nameRes, String kind, float[][] shapes) {
        NAME_RES.put(id, nameRes);
        // A null name becomes "", and review is not required, so reviewed() returns true for
        // built-in templates.
        REGISTRY.put(id, new NoteTemplate(id, null, kind, shapes, false, "", ""));
    }

    /** 注册带填充段的模板。 */
    private static void putFilled(String id, int nameRes, String kind, float[][] shapes,
                                  boolean[] filled) {
        NAME_RES.put(id, nameRes);
        REGISTRY.put(id, new NoteTemplate(id, null, kind, shapes, filled, false, "", ""));
    }

    /** 模板数量。 */
    public static int size() {
        // The count of distinct ids registered in the static initializer.
        return REGISTRY.size();
    }
}
