/*
 * Turns a layout JSON object into one immutable LayoutSpec and can layer two specs field by field.
 * parse reads the density name from the top-level "layout" string, fixed int fields from
 * component.card, component.button and a "layout" object, table-driven extra values from
 * EXTRA_KEYS, the card shadow and surface enums, and the icon block. Absent or bad ints become -1
 * and absent objects become null. Every rejected value and every key outside the whitelists is
 * added to one rejected list instead of throwing. merge then fills the unset fields of the primary
 * spec from the secondary one.
 */
package cn.pribetra.app.container.layout;

import android.util.Log;

import cn.pribetra.app.container.icon.IconStyle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON → {@link LayoutSpec} 的 kv 解析处。
 * 读取顶层 {@code layout}（档位串）与可选的 {@code component} / {@code layout} 嵌套对象：
 * <pre>
 *   "layout": "mother",                      // 布局档位（LayoutDensity.of）
 *   "component": {
 *     "card": { "r": 10, "shadow": "sm", "gap": 8, "surface": "tonal",
 *               "tile": 42, "tile_padding": 6, "padding": 12, "label_gap": 8, "item_h": 80 },
 *     "button": { "h": 40 },
 *     "icon": { "style": "duotone", "tint": "#4A7CFF", "stroke": 1.5, "radius": 6, "size": 24 },
 *     "line": { "height_title": 1.4, "height_body": 1.6, "height_aux": 1.8, "letter_spacing": 0.002 },
 *     "transition": { "type": "fade", "duration": 220 },
 *     "feedback": { "press": "scale", "press_scale": 0.97, "haptic": "light" },
 *     "asset": { "logo_pack": "launcher_line" },
 *     "button2":  { "style": "tonal", "shape": "pill", "height": 44, "radius": 8 },
 *     "option":   { "shape": "card", "marker": "radio", "gap": 8, "radius": 12 },
 *     "progress": { "shape": "line", "thickness": 6, "radius": 3, "cap": "round" },
 *     "fav":      { "style": "star", "fill": "outline", "size": 24, "bounce": "pop" },
 *     "answer":   { "shape": "grid", "cell": 48, "gap": 8, "numbered": "on" },
 *     "tabbar":   { "shape": "fixed", "height": 56, "icon": "line", "label": "always" },
 *     "gauge":    { "shape": "arc", "thickness": 8, "cap": "round", "tone": "brand" },
 *     "qnav":     { "shape": "dot", "size": 28, "gap": 4, "pos": "bottom" }
 *   },
 *   "layout": { "container_padding": 12, "item_min_h": 48, "item_gap": 8, "item_pad_h": 12, "item_pad_v": 8 }
 * </pre>
 * 嵌套对象也可以是 JSON 串（宽松解析）。越界、类型错误及白名单外的键不生效，统一记入 {@link LayoutSpec#rejected}。
 */
public final class LayoutSpecParser {

    /**
     * Inclusive bounds passed to intOf for the fixed fields; a value outside them is dropped to -1
     * and logged in rejected. Every MIN is at least 0, so the -1 sentinel can never be a valid
     * value.
     */
    public static final int BUTTON_HEIGHT_MAX = 72;
    public static final int BUTTON_HEIGHT_MIN = 24;
    public static final int CARD_GAP_MAX = 32;
    public static final int CARD_GAP_MIN = 0;
    public static final int CARD_ITEM_H_MAX = 320;
    public static final int CARD_ITEM_H_MIN = 0;
    public static final int CARD_PADDING_MAX = 32;
    public static final int CARD_PADDING_MIN = 0;
    public static final int CARD_RADIUS_MAX = 28;
    public static final int CARD_RADIUS_MIN = 0;
    public static final int CONTAINER_PADDING_MAX = 32;
    public static final int CONTAINER_PADDING_MIN = 0;
    public static final int ITEM_GAP_MAX = 32;
    public static final int ITEM_GAP_MIN = 0;
    public static final int ITEM_MIN_H_MAX = 320;
    public static final int ITEM_MIN_H_MIN = 0;
    public static final int ITEM_PAD_H_MAX = 24;
    public static final int ITEM_PAD_H_MIN = 0;
    public static final int ITEM_PAD_V_MAX = 24;
    public static final int ITEM_PAD_V_MIN = 0;
    public static final int LABEL_GAP_MAX = 24;
    public static final int LABEL_GAP_MIN = 0;
    public static final float LETTER_SPACING_MAX = 0.2F;
    public static final float LETTER_SPACING_MIN = -0.05F;
    public static final float LINE_HEIGHT_MAX = 2.5F;
    public static final float LINE_HEIGHT_MIN = 1.0F;
    public static final int TILE_MAX = 56;
    public static final int TILE_MIN = 30;
    public static final int TILE_PADDING_MAX = 16;
    public static final int TILE_PADDING_MIN = 0;

    /**
     * Log tag used only by warnOnce.
     */
    private static final String TAG = "LayoutSpecParser";
    /** 进程内告警去重：同一非法 key 只打一次 logcat。synchronizedSet 保证多线程安全。 */
    private static final Set<String> warnedKeys = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Value-kind codes held in ExtraKey.kind; parse's switch sends KIND_ENUM to putEnum, KIND_INT
     * to putInt and KIND_NUM to putNum.
     */
    private static final int KIND_NUM = 0, KIND_INT = 1, KIND_ENUM = 2;

    /** 各层白名单：不在表内的键记入 rejected。 */
    private static final Set<String> COMPONENT_KEYS = new HashSet<>(Arrays.asList(
            "card", "button", "icon", "line", "transition", "feedback", "asset",
            "button2", "option", "progress", "fav", "answer", "tabbar", "gauge", "qnav",
            "text", "cell"));
    /**
     * Besides the scalar fields, palette, paletteNight and paletteNames are read as string arrays
     * through stringListOf.
     */
    private static final Set<String> ICON_KEYS = new HashSet<>(Arrays.asList(
            "style", "tint", "stroke", "radius", "size", "palette", "paletteNight", "paletteNames"));
    private static final Set<String> CARD_KEYS = new HashSet<>(Arrays.asList(
            "r", "shadow", "gap", "surface", "tile", "tile_padding", "padding", "label_gap", "item_h"));
    /**
     * The plain "button" block allows only "h"; the richer variant lives under "button2" in
     * EXTRA_KEYS.
     */
    private static final Set<String> BUTTON_KEYS = new HashSet<>(Arrays.asList("h"));
    /**
     * Whitelist for the top-level "layout" object form; collectUnknown checks only key names
     * against it, not values.
     */
    private static final Set<String> LAYOUT_KEYS = new HashSet<>(Arrays.asList(
            "page_padding", "block_gap", "grid_columns", "card_radius", "chip_radius",
            "container_padding", "item_min_h", "item_gap", "item_pad_h", "item_pad_v"));

    /** extra 区键表：key.path 已带 sub（"{sub}.{key}"），解析结果以 path 为键写入 extra。 */
    static final ExtraKey[] EXTRA_KEYS = {
            // ── line：行高倍数（标题/正文/辅助）+ 字距
            num("line", "height_title", 1.0, 2.5), num("line", "height_body", 1.0, 2.5),
            num("line", "height_aux", 1.0, 2.5), num("line", "letter_spacing", -0.05f, 0.2f),
            // ── transition：type=none/fade/slide_up/slide_left/scale, duration 0..600
            enm("transition", "type", "none", "fade", "slide_up", "slide_left", "scale"),
            integer("transition", "duration", 0, 600),
            // ── feedback：press=none/alpha/scale/ripple, press_scale 0.8..1.0, haptic=off/light/medium
            enm("feedback", "press", "none", "alpha", "scale", "ripple"), num("feedback", "press_scale", 0.8, 1.0),
            enm("feedback", "haptic", "off", "light", "medium"),
            // ── asset：品牌包变体
            enm("asset", "logo_pack", "launcher_default", "launcher_line", "launcher_solid", "launcher_gradient", "launcher_badge"),
            // ── button2：按钮二号变体（style=outline/ghost/tonal/solid, shape=rect/round/pill, height, radius）
            enm("button2", "style", "outline", "ghost", "tonal", "solid"), enm("button2", "shape", "rect", "round", "pill"), integer("button2", "height", 28, 56), integer("button2", "radius", 0, 28),
            // ── option：作答选项（shape=row/card/chip, marker=radio/check/bar/none, gap, radius）
            enm("option", "shape", "row", "card", "chip"), enm("option", "marker", "radio", "check", "bar", "none"), integer("option", "gap", 0, 24), integer("option", "radius", 0, 28),
            // ── progress：进度（shape=line/pill/inset, thickness, radius, cap=flat/round）
            enm("progress", "shape", "line", "pill", "inset"), integer("progress", "thickness", 2, 12), integer("progress", "radius", 0, 12), enm("progress", "cap", "flat", "round"),
            // ── fav：收藏（style=star/bookmark/heart/thumb, fill=outline/solid/duotone, size, bounce=none/pop）
            enm("fav", "style", "star", "bookmark", "heart", "thumb"), enm("fav", "fill", "outline", "solid", "duotone"), integer("fav", "size", 20, 40), enm("fav", "bounce", "none", "pop"),
            // ── answer：答题卡（shape=grid/row/card, cell, gap, numbered=on/off）
            enm("answer", "shape", "grid", "row", "card"), integer("answer", "cell", 36, 72), integer("answer", "gap", 4, 20), enm("answer", "numbered", "on", "off"),
            // ── tabbar：底部导航形态（shape=fixed/pill/floating, height, icon=line/solid/duotone, label=always/active/none）
            enm("tabbar", "shape", "fixed", "pill", "floating"), integer("tabbar", "height", 44, 72), enm("tabbar", "icon", "line", "solid", "duotone"), enm("tabbar", "label", "always", "active", "none"),
            // ── gauge：统计仪表（shape=arc/ring/bar, thickness, cap=flat/round, tone=brand/semantic/mono）
            enm("gauge", "shape", "arc", "ring", "bar"), integer("gauge", "thickness", 4, 20), enm("gauge", "cap", "flat", "round"), enm("gauge", "tone", "brand", "semantic", "mono"),
            // ── qnav：快捷导航条（shape=dot/bar/number, size, gap, pos=top/bottom/float）
            enm("qnav", "shape", "dot", "bar", "number"), integer("qnav", "size", 16, 40), integer("qnav", "gap", 2, 16), enm("qnav", "pos", "top", "bottom", "float"),
    };

    /** sub → 该组件的 extra 键集（用作各 sub 对象的白名单）。 */
    private static final Map<String, Set<String>> EXTRA_SUB_KEYS = buildSubKeys();
    /**
     * Groups EXTRA_KEYS by sub, e.g. "line" → {height_title, height_body, height_aux,
     * letter_spacing}, in first-appearance order. It runs during static initialization, so
     * EXTRA_KEYS must stay declared above EXTRA_SUB_KEYS or the loop would see null.
     */
    private static Map<String, Set<String>> buildSubKeys() {
        Map<String, Set<String>> m = new LinkedHashMap<>();
        for (ExtraKey ek : EXTRA_KEYS) {
            Set<String> s = m.get(ek.sub); if (s == null) { s = new HashSet<>(); m.put(ek.sub, s); }
            String k = ek.key; s.add(k);
        }
        return Collections.unmodifiableMap(m);
    }

    /**
     * Static-only utility; never instantiated.
     */
    private LayoutSpecParser() {}

    /** 白名单外键拒收：{@code path} 前缀 + 落空键名加入 rejected。 */
    private static void collectUnknown(JSONObject o, Set<String> allowed, String path, List<String> rejected) {
        // A missing sub-object yields no unknown-key entries.
        if (o == null) return;
        Iterator<String> it = o.keys();
        // Each unknown key becomes one entry, e.g. "component.card.foo=unsupported".
        while (it.hasNext()) { String k = it.next(); if (!allowed.contains(k)) rejected.add(path + "." + k + "=unsupported"); }
    }

    /** 单次解析：档位 → component 各子对象 → layout 内边距 → extra → 白名单外键。 */
    public static LayoutSpec parse(JSONObject spec) {
        // A null spec skips all work and returns the shared EMPTY instance.
        if (spec == null) return LayoutSpec.EMPTY;
        List<String> rejected = new ArrayList<>();

        // Density is read first; its rejection, if any, is the first entry in rejected.
        LayoutDensity density = densityOf(spec, rejected);

        JSONObject component = objectOf(spec, "component");
        // A string that looseParse can't turn into an object still leaves component null, so every
        // later read of component.* finds nothing and adds no diagnostics.
        if (component == null && !spec.isNull("component") && spec.opt("component") instanceof String) {
            component = looseParse(String.valueOf(spec.opt("component")));
        }
        // objectOf tolerates a null component, so card and button are simply null when component
        // is absent.
        JSONObject card = objectOf(component, "card");
        JSONObject button = objectOf(component, "button");
        // The same top-level "layout" key carries either a density string or an inset object. A
        // plain name such as "mother" gives a density here, and because it doesn't start with '{'
        // objectOf returns null, so no insets are read.
        JSONObject layout = objectOf(spec, "layout");

        // 缺省、越界或坏值 → -1（不覆盖），坏值记入 rejected
        int cardR        = intOf(card, "r", CARD_RADIUS_MIN, CARD_RADIUS_MAX, "component.card.r", rejected);
        int cardGap      = intOf(card, "gap", CARD_GAP_MIN, CARD_GAP_MAX, "component.card.gap", rejected);
        int tile         = intOf(card, "tile", TILE_MIN, TILE_MAX, "component.card.tile", rejected);
        int tilePad      = intOf(card, "tile_padding", TILE_PADDING_MIN, TILE_PADDING_MAX, "component.card.tile_padding", rejected);
        int cardPad      = intOf(card, "padding", CARD_PADDING_MIN, CARD_PADDING_MAX, "component.card.padding", rejected);
        int labelGap     = intOf(card, "label_gap", LABEL_GAP_MIN, LABEL_GAP_MAX, "component.card.label_gap", rejected);
        int cardItemH    = intOf(card, "item_h", CARD_ITEM_H_MIN, CARD_ITEM_H_MAX, "component.card.item_h", rejected);
        // Inset paths have no "component." prefix because they come from the top-level layout
        // object.
        int containerPad = intOf(layout, "container_padding", CONTAINER_PADDING_MIN, CONTAINER_PADDING_MAX, "layout.container_padding", rejected);
        int itemMinH     = intOf(layout, "item_min_h", ITEM_MIN_H_MIN, ITEM_MIN_H_MAX, "layout.item_min_h", rejected);
        int itemGap      = intOf(layout, "item_gap", ITEM_GAP_MIN, ITEM_GAP_MAX, "layout.item_gap", rejected);
        int itemPadH     = intOf(layout, "item_pad_h", ITEM_PAD_H_MIN, ITEM_PAD_H_MAX, "layout.item_pad_h", rejected);
        int itemPadV     = intOf(layout, "item_pad_v", ITEM_PAD_V_MIN, ITEM_PAD_V_MAX, "layout.item_pad_v", rejected);
        int buttonH      = intOf(button, "h", BUTTON_HEIGHT_MIN, BUTTON_HEIGHT_MAX, "component.button.h", rejected);

        // ── extra 区：按 EXTRA_KEYS 逐项读取，合法值以 path 为键写入
        LinkedHashMap<String, String> extra = new LinkedHashMap<>();
        // objectOf is called once per extra key, so a sub given as a JSON string is re-parsed for
        // each of its keys. Results are keyed by path without the "component." prefix (e.g.
        // "line.height_body"), while rejection entries carry the prefix.
        for (ExtraKey ek : EXTRA_KEYS) {
            JSONObject o = objectOf(component, ek.sub);
            // A kind matching none of the three cases is skipped silently.
            switch (ek.kind) {
                case KIND_ENUM: putEnum(extra, o, ek, rejected); break;
                case KIND_INT:  putInt(extra, o, ek, rejected); break;
                case KIND_NUM:  putNum(extra, o, ek, rejected); break;
            }
        }

        // Non-string shadow values are stringified before lookup, e.g. a number 2 is passed as
        // "2". A null result from CardShadow.of records the raw value.
        CardShadow cardShadow = null;
        if (card != null && !card.isNull("shadow")) {
            Object raw = card.opt("shadow");
            cardShadow = CardShadow.of(raw instanceof String ? (String) raw : String.valueOf(raw));
            if (cardShadow == null) rejected.add("component.card.shadow=" + raw);
        }

        // Same lookup and rejection scheme as shadow, through CardSurface.of.
        CardSurface cardSurface = null;
        if (card != null && !card.isNull("surface")) {
            Object raw = card.opt("surface");
            cardSurface = CardSurface.of(raw instanceof String ? (String) raw : String.valueOf(raw));
            if (cardSurface == null) rejected.add("component.card.surface=" + raw);
        }

        // ── component.icon：交给 IconStyle.parse；有问题时记入 rejected 并告警一次
        IconStyle iconStyle = null;
        // Validation of the icon fields is left to IconStyle.parse. JSON null fields are passed as
        // Java null, and stroke, radius and size are passed as raw Number or String objects.
        JSONObject icon = objectOf(component, "icon");
        if (icon != null) {
            // The palette lists are built first and may already add "not-array" entries before
            // IconStyle reports its own problem.
            IconStyle.Parsed ip = IconStyle.parse(
                    icon.isNull("style") ? null : String.valueOf(icon.opt("style")),
                    icon.isNull("tint") ? null : String.valueOf(icon.opt("tint")),
                    icon.isNull("stroke") ? null : icon.opt("stroke"),
                    icon.isNull("radius") ? null : icon.opt("radius"),
                    icon.isNull("size") ? null : icon.opt("size"),
                    stringListOf(icon, "palette", rejected),
                    stringListOf(icon, "paletteNight", rejected),
                    stringListOf(icon, "paletteNames", rejected));
            iconStyle = ip.style;
            // The problem is appended to rejected on every parse but logged only the first time
            // that exact message text appears in the process.
            if (ip.problem != null) { rejected.add("component.icon " + ip.problem); warnOnce("component.icon " + ip.problem); }
        }

        // ── 白名单外键拒收 ──
        collectUnknown(component, COMPONENT_KEYS, "component", rejected);
        collectUnknown(icon, ICON_KEYS, "component.icon", rejected);
        collectUnknown(card, CARD_KEYS, "component.card", rejected);
        collectUnknown(button, BUTTON_KEYS, "component.button", rejected);
        // Each extra sub-object is checked against the keys EXTRA_KEYS defines for it, e.g.
        // "progress.foo" is rejected.
        for (Map.Entry<String, Set<String>> e : EXTRA_SUB_KEYS.entrySet())
            collectUnknown(objectOf(component, e.getKey()), e.getValue(), "component." + e.getKey(), rejected);
        collectUnknown(layout, LAYOUT_KEYS, "layout", rejected);

        // The list and map are wrapped read-only, so callers can't alter a returned spec's
        // diagnostics or extras.
        return new LayoutSpec(density, cardR, cardShadow, cardGap, cardSurface, buttonH,
                Collections.unmodifiableList(rejected),
                iconStyle, tile, tilePad, cardPad, labelGap, cardItemH,
                containerPad, itemMinH, itemGap, itemPadH, itemPadV,
                Collections.unmodifiableMap(extra));
    }

    /** 双源合并：非空字段 {@code primary} 优先，空退 {@code secondary}；拒收记录并集（两源诊断都留）。 */
    private static LayoutSpec merge(LayoutSpec primary, LayoutSpec secondary) {
        // A null side is treated as EMPTY, so merge always reads p.rejected and p.extra from a
        // real spec.
        LayoutSpec p = primary == null ? LayoutSpec.EMPTY : primary;
        LayoutSpec s = secondary == null ? LayoutSpec.EMPTY : secondary;
        // Primary entries come first, then secondary ones; duplicates are kept so both sources'
        // diagnostics survive.
        List<String> rejected = new ArrayList<>(p.rejected);
        rejected.addAll(s.rejected);
        // Extras merge per key. For example, primary line.height_body=1.6 over secondary
        // line.height_body=1.4 plus transition.type=fade gives height_body 1.6 and keeps type
        // fade.
        Map<String, String> extra = new LinkedHashMap<>(s.extra);
        extra.putAll(p.extra);   // 同 key 以 primary 为准
        // Ints fall back on -1 and objects on null. iconStyle is taken whole from one side, never
        // mixed attribute by attribute.
        return new LayoutSpec(
                p.density != null ? p.density : s.density,
                p.cardRadiusDp != -1 ? p.cardRadiusDp : s.cardRadiusDp,
                p.cardShadow != null ? p.cardShadow : s.cardShadow,
                p.cardGapDp != -1 ? p.cardGapDp : s.cardGapDp,
                p.cardSurface != null ? p.cardSurface : s.cardSurface,
                p.buttonHeightDp != -1 ? p.buttonHeightDp : s.buttonHeightDp,
                Collections.unmodifiableList(rejected),
                p.iconStyle != null ? p.iconStyle : s.iconStyle,
                p.tileDp != -1 ? p.tileDp : s.tileDp,
                p.tilePaddingDp != -1 ? p.tilePaddingDp : s.tilePaddingDp,
                p.cardPaddingDp != -1 ? p.cardPaddingDp : s.cardPaddingDp,
                p.labelGapDp != -1 ? p.labelGapDp : s.labelGapDp,
                p.cardItemHDp != -1 ? p.cardItemHDp : s.cardItemHDp,
                p.containerPaddingDp != -1 ? p.containerPaddingDp : s.containerPaddingDp,
                p.itemMinHDp != -1 ? p.itemMinHDp : s.itemMinHDp,
                p.itemGapDp != -1 ? p.itemGapDp : s.itemGapDp,
                p.itemPadHDp != -1 ? p.itemPadHDp : s.itemPadHDp,
                p.itemPadVDp != -1 ? p.itemPadVDp : s.itemPadVDp,
                Collections.unmodifiableMap(extra));
    }

    /** 解析 {@code spec} 并叠在 {@code base} 之上（{@code base} 为 null 时按 {@link LayoutSpec#EMPTY}）。 */
    public static LayoutSpec of(JSONObject spec, LayoutSpec base) {
        // base is used as already parsed, and its own rejected entries are carried into the
        // result.
        return merge(parse(spec), base == null ? LayoutSpec.EMPTY : base);
    }

    /** 两个 JSON 分别解析后合并，{@code spec} 优先。 */
    public static LayoutSpec of(JSONObject spec, JSONObject base) {
        // Both inputs are parsed, so diagnostics from the base JSON appear after those of spec.
        return merge(parse(spec), parse(base));
    }

    /** 取子对象：JSONObject 直接返回，字符串按 JSON 宽松解析，其余为 null。 */
    private static JSONObject objectOf(JSONObject o, String key) {
        // isNull covers both a missing key and an explicit JSON null.
        if (o == null || key == null || o.isNull(key)) return null;
        Object v = o.opt(key);
        if (v instanceof JSONObject) return (JSONObject) v;
        // Numbers, arrays and booleans give null without any rejected entry, e.g. "card": 5 is
        // ignored silently.
        return v instanceof String ? looseParse((String) v) : null;
    }

    /** 档位：仅接受字符串（LayoutDensity.of），无法识别的非空串记入 rejected。 */
    private static LayoutDensity densityOf(JSONObject spec, List<String> rejected) {
        // A missing or null "layout" leaves density unset.
        if (spec.isNull("layout")) return null;
        Object raw = spec.opt("layout");
        if (raw == null) return null;
        // An unknown name is recorded trimmed, e.g. " wide " → "layout=wide"; a blank or
        // whitespace-only string records nothing.
        if (raw instanceof String) {
            LayoutDensity resolved = LayoutDensity.of((String) raw);
            if (resolved != null) return resolved;
            String name = ((String) raw).trim();
            if (!name.isEmpty()) rejected.add("layout=" + name);
            return null;
        }
        // Non-strings, notably the inset object that shares this key, are not density errors and
        // add no entry.
        return null;
    }

    /** 字符串数组键 → List<String>（缺键 null；非数组 null 并记入 rejected；null 元素记为空串）。 */
    private static List<String> stringListOf(JSONObject o, String key, List<String> rejected) {
        // The caller has already checked that o is non-null; the rejection path is fixed to
        // component.icon because only the icon block calls this.
        Object v = o.opt(key);
        if (v == null || JSONObject.NULL.equals(v)) return null;
        if (!(v instanceof JSONArray)) { rejected.add("component.icon." + key + "=not-array"); return null; }
        JSONArray arr = (JSONArray) v;
        List<String> out = new ArrayList<>(arr.length());
        // Null elements become "" so positions stay aligned, e.g. ["#fff", null] → ["#fff", ""];
        // numbers are stringified, e.g. 1 → "1".
        for (int i = 0; i < arr.length(); i++) { Object e = arr.opt(i); out.add(e == null || JSONObject.NULL.equals(e) ? "" : String.valueOf(e)); }
        return out;
    }

    /**
     * Only text whose trimmed form starts with '{' is tried; malformed JSON returns null with no
     * rejected entry.
     */
    private static JSONObject looseParse(String s) {
        if (s == null) return null;
        String t = s.trim();
        if (t.isEmpty() || t.charAt(0) != '{') return null;
        try { return new JSONObject(t); } catch (Exception ignore) { return null; }
    }

    /** 进程内去重告警。 */
    private static void warnOnce(String msg) {
        // The message is added to the set before logging, so it is tried at most once per process.
        // Any Throwable from logging is swallowed so a log call can never fail a parse.
        try { if (warnedKeys.add(msg)) Log.w(TAG, "包装有键未采纳 → " + msg + "（详见 rejected）"); } catch (Throwable ignore) { }
    }

    // —— extra 区键的构造：num=小数区间 | integer=区间内取整 | enm=枚举精确命中 ——
    private static ExtraKey num(String sub, String key, double lo, double hi) { return new ExtraKey(sub, key, KIND_NUM, lo, hi); }
    private static ExtraKey integer(String sub, String key, double lo, double hi) { return new ExtraKey(sub, key, KIND_INT, lo, hi); }
    /**
     * Enum keys ignore lo and hi; only the allowed list matters.
     */
    private static ExtraKey enm(String sub, String key, String... allowed) { return new ExtraKey(sub, key, KIND_ENUM, 0, 0, allowed); }

    /**
     * path is built once as "sub.key" and serves both as the extra map key and, with "component."
     * prepended, as the rejection path.
     */
    private static final class ExtraKey {
        final String sub, key, path; final int kind; final double lo, hi; final String[] allowed;
        ExtraKey(String sub, String key, int kind, double lo, double hi, String... allowed) {
            this.sub = sub; this.key = key; this.path = sub + "." + key; this.kind = kind;
            this.lo = lo; this.hi = hi; this.allowed = allowed;
        }
    }

    /**
     * Stored as Double text, so 1.5 → "1.5" and an integral 1 → "1.0".
     */
    private static void putNum(Map<String, String> out, JSONObject o, ExtraKey k, List<String> rej) {
        Double d = doubleOf(o, k.key, k.lo, k.hi, "component." + k.path, rej);
        if (d != null) out.put(k.path, String.valueOf(d));
    }
    /**
     * The range is checked before rounding: for button2.height (28..56), 27.6 is rejected although
     * it would round to 28, while 55.6 becomes "56". Math.round rounds halves up, so 2.5 → "3".
     * Unlike intOf, fractions are accepted here.
     */
    private static void putInt(Map<String, String> out, JSONObject o, ExtraKey k, List<String> rej) {
        Double d = doubleOf(o, k.key, k.lo, k.hi, "component." + k.path, rej);
        if (d != null) out.put(k.path, String.valueOf((int) Math.round(d)));
    }
    /**
     * The match is exact and case-sensitive after trimming, so " fade " passes but "Fade" is
     * rejected.
     */
    private static void putEnum(Map<String, String> out, JSONObject o, ExtraKey k, List<String> rej) {
        if (o == null || k.key == null || o.isNull(k.key)) return;
        Object raw = o.opt(k.key);
        if (!(raw instanceof String)) { rej.add("component." + k.path + ":type"); return; }   // 非字符串的枚举值直接拒
        String v = ((String) raw).trim();
        for (String a : k.allowed) if (a.equals(v)) { out.put(k.path, v); return; }
        rej.add("component." + k.path + "=" + v + " unsupported");
    }

    /** 取整数 ∈ [lo,hi]。缺省返回 -1；非整数、类型错误或范围外 → -1 并记入 rejected。 */
    private static int intOf(JSONObject o, String key, int lo, int hi, String path, List<String> rejected) {
        // Numbers must be integral: 12.0 → 12 but 12.5 is rejected. Strings go through
        // Integer.parseInt, so " 12 " passes but "12.0" is rejected.
        if (o == null || key == null || o.isNull(key)) return -1;
        Object raw = o.opt(key);
        int v;
        if (raw instanceof Number) {
            double d = ((Number) raw).doubleValue();
            if (!Double.isNaN(d) && d == Math.floor(d)) v = (int) d;
            else { rejected.add(path + "=" + raw); return -1; }
        }
        else if (raw instanceof String) { try { v = Integer.parseInt(((String) raw).trim()); } catch (NumberFormatException e) { rejected.add(path + "=" + raw); return -1; } }
        else { rejected.add(path + ":type"); return -1; }   // 非 number 非串 → 类型拒
        // Oversized numbers saturate on the int cast before this check, e.g. 1e10 becomes
        // 2147483647 and is reported as out of range with that value; infinity behaves the same
        // way.
        if (v < lo || v > hi) { rejected.add(path + "=" + v + " out-of-range[" + lo + "," + hi + "]"); return -1; }
        return v;
    }

    /** 取 double ∈ [lo,hi]。缺省返回 null；类型错误、NaN 或范围外 → null 并记入 rejected。 */
    private static Double doubleOf(JSONObject o, String key, double lo, double hi, String path, List<String> rejected) {
        // Numeric strings such as "1.5" are accepted. The string "NaN" parses but fails the NaN
        // check; infinities fail the bounds check.
        if (o == null || key == null || o.isNull(key)) return null;
        Object raw = o.opt(key);
        double v;
        if (raw instanceof Number) v = ((Number) raw).doubleValue();
        else if (raw instanceof String) { try { v = Double.parseDouble(((String) raw).trim()); } catch (NumberFormatException e) { rejected.add(path + "=" + raw); return null; } }
        else { rejected.add(path + ":type"); return null; }   // 非 number 非串 → 类型拒
        // The raw value is reported here, so a string input such as "3" shows as given rather than
        // as 3.0.
        if (Double.isNaN(v) || v < lo || v > hi) { rejected.add(path + "=" + raw + " out-of-range[" + lo + "," + hi + "]"); return null; }
        return v;
    }
}
