/*
 * Builds the phone's lookup tables from the bundled form_render_map.json and from the axis part of
 * a downloaded page document, then answers lookups against them. The static initializer fills the
 * icon alias table and then calls load once, which fills formCode → containerType, formCode →
 * formName and renderer → containerType. bindFromDoc later adds renderer bindings for known form
 * codes, replaces the unknown-code list and replaces the TypeForm set. Map keys pass through trim
 * plus lowercase with Locale.ROOT, so those lookups ignore case and outer spaces. TypeForm reads
 * the name table and the alias table to build description lines and to pick local or remote icons.
 */
package cn.pribetra.app.container;

import android.util.Log;

import cn.pribetra.app.container.icon.IconRegistry;
import cn.pribetra.app.container.icon.IconResolver;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 长相清单：随包清单 form_render_map.json（formCode → containerType / formName / renderer）
 * 加上后台下发的 axis.forms[] 与 axis.typeForms[]。
 *
 * <ul>
 *   <li>下发里的 formCode 手机已登记 → 把它的 renderer 绑到对应 containerType；</li>
 *   <li>下发里的 formCode 手机没登记 → 收进「不认识清单」并打 log；</li>
 *   <li>typeForms[] 按 typeKind:typeId 整套替换进 {@link TypeForm} 镜像。</li>
 * </ul>
 */
public final class FormRenderMap {

    private static final String TAG = "FormRenderMap";
    /**
     * Looked up through the class loader, so the name resolves from the classpath root, not
     * relative to this package.
     */
    public static final String RES_NAME = "form_render_map.json";

    /** renderer(小写) → containerType */
    private static final Map<String, String> RENDERER_TO_CONTAINER = new HashMap<String, String>();
    /** formCode → containerType */
    private static final Map<String, String> FORM_TO_CONTAINER = new HashMap<String, String>();
    /** formCode(小写) → formName（供 descLine 用；只来自随包清单） */
    private static final Map<String, String> FORM_TO_NAME = new HashMap<String, String>();
    /**
     * Replaced only when the bundled file gives a non-empty rendererPrefix; looksLikeRenderer
     * compares against it.
     */
    private static String rendererPrefix = "renderer_";

    /**
     * Becomes true only when load reaches its end without throwing; a missing file or a parse
     * failure leaves it false and fills loadError instead.
     */
    private static boolean loaded = false;
    private static String loadError = "";
    /**
     * Holds the count from the latest bindFromDoc that got past its early returns; calls that
     * return early keep the previous value.
     */
    private static volatile int downlinkBound = 0;
    /** 下发里来的、手机没登记的 formCode（小写） */
    private static final List<String> UNKNOWN_FROM_DOWNLINK = new ArrayList<String>();
    private static volatile String downlinkError = "";

    /** 后台下发的第二层清单：typeKind:typeId → 类型与长相。 */
    private static final Map<String, TypeForm> TYPE_FORMS = new HashMap<String, TypeForm>();
    /**
     * typeFormBound counts every accepted typeForms entry, duplicates of one key included, so it
     * can exceed TYPE_FORMS.size(); typeFormWithNote counts those that carried a note object.
     */
    private static volatile int typeFormBound = 0;
    private static volatile int typeFormWithNote = 0;

    private FormRenderMap() {}

    /** 读随包清单 form_render_map.json 进内存（类加载时调用一次）。 */
    private static void load() {
        InputStream in = null;
        try {
            in = FormRenderMap.class.getClassLoader().getResourceAsStream(RES_NAME);
            if (in == null) {
                loadError = "找不到随包清单 " + RES_NAME;
                Log.e(TAG, loadError);
                return;
            }
            // The resource is decoded as UTF-8 and its lines are joined without separators, which
            // keeps the JSON valid because raw newlines can only sit between tokens.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            JSONObject root = new JSONObject(sb.toString());
            String prefix = root.optString("rendererPrefix", "renderer_");
            // The guard also keeps the default when the file sets rendererPrefix to an empty
            // string.
            if (prefix != null && !prefix.isEmpty()) rendererPrefix = prefix;
            JSONObject forms = root.optJSONObject("forms");
            if (forms != null) {
                Iterator<String> it = forms.keys();
                while (it.hasNext()) {
                    String formCode = it.next();
                    JSONObject entry = forms.optJSONObject(formCode);
                    // Entries that are not objects, or that lack a containerType, are skipped
                    // whole, so their formName and renderer are not recorded either.
                    if (entry == null) continue;
                    String containerType = entry.optString("containerType", "");
                    if (containerType == null || containerType.isEmpty()) continue;
                    // Keys are normalized, so two codes that differ only in case or outer spaces
                    // share one slot and whichever is iterated later wins.
                    FORM_TO_CONTAINER.put(formCode.trim().toLowerCase(Locale.ROOT), containerType);
                    String formName = entry.optString("formName", "");
                    if (formName != null && !formName.isEmpty()) {
                        FORM_TO_NAME.put(formCode.trim().toLowerCase(Locale.ROOT), formName);
                    }
                    String renderer = entry.optString("renderer", "");
                    if (renderer != null && !renderer.isEmpty()) {
                        // A renderer name maps to the same containerType as its form; bindFromDoc
                        // can add more renderer names but never removes these.
                        RENDERER_TO_CONTAINER.put(renderer.trim().toLowerCase(Locale.ROOT), containerType);
                    }
                }
            }
            loaded = true;
        } catch (Throwable err) {
            loadError = "解析随包清单失败：" + err;
            Log.e(TAG, loadError);
        } finally {
            if (in != null) {
                // Close errors are swallowed so they cannot override the load result already
                // recorded.
                try { in.close(); } catch (Throwable ignored) { }
            }
        }
    }

    /**
     * 从页面数据里取 axis，登记后台下发的长相：已登记的 formCode 把 renderer 绑到 containerType，
     * 没登记的收进 UNKNOWN_FROM_DOWNLINK 并打 log；typeForms[] 整套替换 TYPE_FORMS。
     */
    public static void bindFromDoc(String json) {
        // Null or empty input, a missing packaging or axis object, or an axis with neither array
        // returns without touching earlier state, so previous bindings, counts and lists stay in
        // force.
        if (json == null || json.isEmpty()) return;
        try {
            org.json.JSONObject envelope = new org.json.JSONObject(json);
            org.json.JSONObject packaging = PageRenderParser.packagingOf(envelope);
            if (packaging == null) return;
            org.json.JSONObject axis = packaging.optJSONObject("axis");
            if (axis == null) return;
            org.json.JSONArray forms = axis.optJSONArray("forms");
            org.json.JSONArray typeForms = axis.optJSONArray("typeForms");
            if (forms == null && typeForms == null) return;

            List<String> unknown = new ArrayList<String>();
            int bound = 0;
            for (int i = 0; forms != null && i < forms.length(); i++) {
                org.json.JSONObject f = forms.optJSONObject(i);
                if (f == null) continue;
                String formCode = f.optString("formCode", "");
                if (formCode == null || formCode.isEmpty()) continue;
                // Downlink codes get the same normalization as bundled ones, so "Quiz " in the
                // download matches "quiz" from the bundled list.
                String key = formCode.trim().toLowerCase(Locale.ROOT);
                String haveContainer = FORM_TO_CONTAINER.get(key);
                // Only codes the bundled list already maps to a container are bound: the download
                // cannot create a containerType, only attach another renderer name to one, and a
                // known code without a renderer is neither bound nor listed as unknown.
                if (haveContainer != null && !haveContainer.isEmpty()) {
                    String renderer = f.optString("renderer", "");
                    if (renderer != null && !renderer.isEmpty()) {
                        // Written into the shared map and never cleared, so renderer bindings from
                        // earlier documents accumulate across calls, unlike the unknown list and
                        // the TypeForm set, which are replaced.
                        RENDERER_TO_CONTAINER.put(renderer.trim().toLowerCase(Locale.ROOT), haveContainer);
                        bound++;
                    }
                } else {
                    // 下发了手机还没登记的长相：记下来
                    unknown.add(key);
                }
            }
            downlinkBound = bound;
            // 后台长相清单「第二层」：逐条解析，整套替换进手机镜像。
            Map<String, TypeForm> parsedTypeForms = new HashMap<String, TypeForm>();
            int parsedBound = 0;
            int parsedWithNote = 0;
            for (int i = 0; typeForms != null && i < typeForms.length(); i++) {
                org.json.JSONObject t = typeForms.optJSONObject(i);
                if (t == null) continue;
                // typeKind is lowercased while typeId and formId are only trimmed, so "quiz:A1"
                // and "quiz:a1" are different keys; an entry missing any of the three is dropped.
                String kind = t.optString("typeKind", "").trim().toLowerCase(Locale.ROOT);
                String tid = t.optString("typeId", "").trim();
                String formId = t.optString("formId", "").trim();
                if (kind.isEmpty() || tid.isEmpty() || formId.isEmpty()) continue;
                org.json.JSONObject note = t.optJSONObject("note");
                // A later entry with the same kind:typeId replaces the earlier one while
                // parsedBound still counts both; two entries for quiz:12 leave one map entry and a
                // count of 2.
                parsedTypeForms.put(kind + ":" + tid, new TypeForm(
                        kind, tid, t.optString("subjectId", ""), formId, t.optString("styleId", ""),
                        t.optString("icon", ""), t.optString("presetCode", ""),
                        t.optString("iconCode", ""),
                        t.optString("iconUrl", ""),
                        t.optString("iconFallback", ""),
                        t.optString("layout", ""),
                        note, t.optInt("sort", 0)));
                parsedBound++;
                if (note != null) parsedWithNote++;
            }
            // The swap runs under the map's own lock, so code synchronizing on TYPE_FORMS sees
            // either the old full set or the new one; a missing or empty typeForms array alongside
            // forms clears it.
            synchronized (TYPE_FORMS) {
                TYPE_FORMS.clear();
                TYPE_FORMS.putAll(parsedTypeForms);
            }
            typeFormBound = parsedBound;
            typeFormWithNote = parsedWithNote;

            // Replaced as a whole in the same way; unknownFromDownlink copies it under this lock.
            synchronized (UNKNOWN_FROM_DOWNLINK) {
                UNKNOWN_FROM_DOWNLINK.clear();
                UNKNOWN_FROM_DOWNLINK.addAll(unknown);
            }
            Log.i(TAG, "后台长相清单已绑定 " + bound + " 个；手机还不认识的 " + unknown.size() + " 个");
            if (!unknown.isEmpty()) {
                Log.w(TAG, "后台下发了手机还不认识的长相（已回落通用名单）：" + unknown);
            }
            if (parsedBound > 0) {
                Log.i(TAG, "后台二级类型已绑定 " + parsedBound
                        + " 条；其中带长相细节（五维）的 " + parsedWithNote + " 条");
            }
        } catch (Throwable err) {
            // Recorded and logged only; whatever was already written to RENDERER_TO_CONTAINER and
            // downlinkBound before the failure stays.
            downlinkError = "解析后台下发失败：" + err;
            Log.w(TAG, downlinkError);
        }
    }

    /** 下发里手机没登记的 formCode，只读副本。 */
    public static List<String> unknownFromDownlink() {
        // A fresh copy taken under the lock, so callers may keep or change it without affecting
        // the next bindFromDoc.
        synchronized (UNKNOWN_FROM_DOWNLINK) {
            return new ArrayList<String>(UNKNOWN_FROM_DOWNLINK);
        }
    }

    /** 按 renderer 找它归哪个 containerType；查不到返回空串。 */
    public static String containerForRenderer(String formCode) {
        if (formCode == null) return "";
        // Finds renderer names from both the bundled file and any bindFromDoc call; null or an
        // unknown name gives "".
        String container = RENDERER_TO_CONTAINER.get(formCode.trim().toLowerCase(Locale.ROOT));
        return container == null ? "" : container;
    }

    /** 按 formCode 找它归哪个 containerType；查不到返回空串。 */
    public static String containerForForm(String formCode) {
        if (formCode == null) return "";
        // Only bundled form codes are found here, since FORM_TO_CONTAINER is filled by load alone.
        String container = FORM_TO_CONTAINER.get(formCode.trim().toLowerCase(Locale.ROOT));
        return container == null ? "" : container;
    }

    /** 后台下发的一条「类型与长相」。 */
    public static final class TypeForm {
        public final String typeKind;
        public final String typeId;
        public final String subjectId;
        public final String formId;
        public final String styleId;
        public final String icon;
        public final String presetCode;
        public final String iconCode;
        public final String iconUrl;
        /** 本地图标兜底码（已 trim） */
        public final String iconFallback;
        /** 排版描述（JSON 文本，layoutKind 从中取 layout） */
        public final String layout;
        /** 本类型的长相细节；null = 没有细节 */
        public final JSONObject note;
        public final int sort;

        TypeForm(String typeKind, String typeId, String subjectId, String formId, String styleId,
                 String icon, String presetCode, String iconCode, String iconUrl,
                 String iconFallback, String layout, JSONObject note, int sort) {
            this.typeKind = typeKind;
            this.typeId = typeId;
            this.subjectId = subjectId;
            this.formId = formId;
            this.styleId = styleId;
            this.icon = icon;
            this.presetCode = presetCode;
            this.iconCode = iconCode;
            this.iconUrl = iconUrl;
            // iconFallback is trimmed and a null layout becomes "", while the other strings are
            // stored as given.
            this.iconFallback = iconFallback == null ? "" : iconFallback.trim();
            this.layout = layout == null ? "" : layout;
            this.note = note;
            this.sort = sort;
        }

        /** 图标码：icon 非空优先，否则 iconCode。 */
        private String iconChoice() {
            // A blank icon (spaces only) falls through to iconCode; a non-blank icon is returned
            // untrimmed.
            if (icon != null && !icon.trim().isEmpty()) return icon;
            return iconCode == null ? "" : iconCode;
        }

        /** 远程图标地址：先看 iconUrl，再看图标码本身是不是地址；都不是返回 ""。 */
        public String iconUrl() {
            // A non-null result from normalizeUrl is used as is; when iconUrl gives null the
            // chosen icon code is tried, so a code that normalizeUrl accepts as an address also
            // serves as the remote icon.
            String fromUrl = IconResolver.normalizeUrl(iconUrl);
            if (fromUrl != null) return fromUrl;
            String fromCode = IconResolver.normalizeUrl(iconChoice());
            return fromCode == null ? "" : fromCode;
        }

        /** 从 layout 的 JSON 里取 "layout"（小写）；空或解析失败返回 ""。 */
        public String layoutKind() {
            if (layout == null || layout.trim().isEmpty()) return "";
            try {
                // For layout {"layout":" Grid "} this returns "grid"; text that is not a JSON
                // object lands in the catch and gives "".
                return new JSONObject(layout).optString("layout", "").trim().toLowerCase(Locale.ROOT);
            } catch (Exception e) {
                return "";
            }
        }

        /** 本地图标：先 iconRes，再按 iconFallback（经别名表）取；都没有返回 0。 */
        public int localFallbackRes() {
            // iconRes gives 0 for address codes and unresolved codes; only then is iconFallback
            // consulted.
            int dock = iconRes();
            if (dock != 0) return dock;
            if (iconFallback != null && !iconFallback.isEmpty()) {
                // iconFallback is looked up as stored (trimmed, case kept), so only a lowercase
                // code such as "ic_video" hits the alias table; any other goes to
                // IconRegistry.resOf unchanged.
                String lower = FormRenderMap.CONTENT_ICON_ALIAS.get(iconFallback);
                return IconRegistry.resOf(lower != null ? lower : iconFallback);
            }
            return 0;
        }

        /** 是否带本类型长相细节（五维） */
        public boolean hasNote() { return note != null; }

        /** 是否有可用的远程图标地址 */
        public boolean hasRemoteIcon() { return !iconUrl().isEmpty(); }

        /** 按图标码取本地图标；图标码是地址或规范化失败时返回 0。 */
        public int iconRes() {
            String code = iconChoice();
            // 图片地址不取本地图
            if (IconResolver.normalizeUrl(code) != null) return 0;
            String withoutCode = IconRegistry.normalize(code);
            if (withoutCode == null) {
                return 0;
            }
            // 老图标码先经别名表映射到本地图标名
            String alias = FormRenderMap.CONTENT_ICON_ALIAS.get(withoutCode);
            // If normalize yields "ic_video", resOf receives "relate_video"; a name absent from
            // the alias table reaches resOf as normalized.
            return IconRegistry.resOf(alias != null ? alias : withoutCode);
        }

        /** 描述行：formName（查不到用 formId），有 styleId 时接「 · styleId」。 */
        public String descLine() {
            // With formId " Quiz", a bundled formName N and styleId "s1" this gives "N · s1"; with
            // no bundled name it falls back to " Quiz" untrimmed, and an empty formId with styleId
            // "s1" gives just "s1".
            String name = formId == null ? "" : FORM_TO_NAME.get(formId.trim().toLowerCase(Locale.ROOT));
            if (name == null || name.isEmpty()) name = formId != null ? formId : "";
            if (styleId != null && !styleId.isEmpty()) {
                name = name.isEmpty() ? styleId : name + " · " + styleId;
            }
            return name;
        }
    }

    /** 老图标码 → 本地图标名的别名表。 */
    private static final Map<String, String> CONTENT_ICON_ALIAS = new HashMap<String, String>();
    static {
        // Keys are lowercase; the first few map to themselves so a lookup still returns a name for
        // them.
        CONTENT_ICON_ALIAS.put("ic_choice", "ic_choice");
        CONTENT_ICON_ALIAS.put("ic_multi", "ic_multi");
        CONTENT_ICON_ALIAS.put("ic_judge", "ic_judge");
        CONTENT_ICON_ALIAS.put("ic_fill", "ic_fill");
        CONTENT_ICON_ALIAS.put("ic_case", "ic_case");
        CONTENT_ICON_ALIAS.put("ic_note_hand", "ai_card_fill");
        CONTENT_ICON_ALIAS.put("ic_note_grid", "ai_card_review");
        CONTENT_ICON_ALIAS.put("ic_note_plain", "report_learn");
        CONTENT_ICON_ALIAS.put("ic_note_dark", "report_answer");
        CONTENT_ICON_ALIAS.put("ic_mindmap", "relate_point");
        CONTENT_ICON_ALIAS.put("ic_mindmap_dark", "relate_point");
        CONTENT_ICON_ALIAS.put("ic_mnemo", "practice_scene_koujue");
        CONTENT_ICON_ALIAS.put("ic_picture", "ai_explain_deep");
        CONTENT_ICON_ALIAS.put("ic_picture_dark", "ai_explain_deep");
        CONTENT_ICON_ALIAS.put("ic_video", "relate_video");
        CONTENT_ICON_ALIAS.put("ic_exam", "qb_scene_zhen");
        CONTENT_ICON_ALIAS.put("ic_checklist", "task_exam");
        CONTENT_ICON_ALIAS.put("ic_formula", "practice_scene_essence");
        CONTENT_ICON_ALIAS.put("ic_wrong", "task_wrong");
        CONTENT_ICON_ALIAS.put("ic_ai_explain", "ai_explain_plain");
        CONTENT_ICON_ALIAS.put("ic_ai_plan", "ai_card_review");
        CONTENT_ICON_ALIAS.put("ic_folder", "package_all");
        CONTENT_ICON_ALIAS.put("ic_star", "rank_module");
        // load() runs last in class initialization, after every static field above has its initial
        // value; called earlier, its maps would still be null and the later initializers would
        // reset loaded and rendererPrefix.
        load();
    }

    public static int typeFormBound() { return typeFormBound; }

    public static int typeFormWithNote() { return typeFormWithNote; }

    /** 随包清单是否已读入。 */
    public static boolean isLoaded() { return loaded; }
    /**
     * Counts bundled form codes only; downlink data never changes it.
     */
    public static int size() { return FORM_TO_CONTAINER.size(); }
    public static String loadError() { return loadError; }

    /** 后台下发里绑定成功的长相个数。 */
    public static int downlinkBound() { return downlinkBound; }

    /** 后台下发解析失败原因（空 = 成功）。 */
    public static String downlinkError() { return downlinkError; }

    /** 是否以 rendererPrefix 开头。 */
    public static boolean looksLikeRenderer(String value) {
        // A plain prefix check without trimming or lowercasing, unlike the map lookups; null gives
        // false.
        return value != null && value.startsWith(rendererPrefix);
    }
}
