/*
 * Decides how to open a tapped list row by trying three openers in a fixed order and stopping at
 * the first that returns true: a koujue batch named in openParams, then the rhyme_page form entry
 * from RenderConfigProvider, then the row's own openKind. Row fields come from a Map and are read
 * through str, so missing values become empty strings, and openParams goes through parseParams.
 * Each opener returns false when it cannot handle the row, which hands it to the next one; errors
 * inside the last two are caught and logged as false. rhymeModeLabels builds the four mode labels
 * sent to the mind map and four-state web pages.
 */
package cn.pribetra.app.container;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.container.route.ActionRouter;
import cn.pribetra.app.layer.LayerPageActivity;
import cn.pribetra.app.system.activity.learn.PointDetailsActivity;
import cn.pribetra.app.system.activity.rhyme.DoRhymeActivity;
import cn.pribetra.app.system.activity.rhyme.MindMapActivity;
import cn.pribetra.app.system.activity.web.WebActivity;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.uilts.WebViewHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 列表条目的开行逻辑：按口诀批次、rhyme_page 版式表项、行自身 openKind/openParams 依次尝试打开。
 * openParams 为 key=value&key=value 形式的紧键值串。
 */
public final class AxisRowOpen {
    private AxisRowOpen() {}

    private static final String TAG = "AxisRowOpen";

    /** null 转空串。 */
    private static String nullToEmpty(String s) { return s == null ? "" : s; }

    /**
     * rhyme_page 页且 entry 在版式配置中有对应表项时返 true。
     */
    static boolean hasRhymeFormEntry(Context ctx, String pageCode, String entry) {
        // The page code must be exactly "rhyme_page" and the entry non-empty; any other page never
        // consults the form config.
        if (!"rhyme_page".equals(pageCode) || entry == null || entry.isEmpty()) return false;
        return RenderConfigProvider.rhymeFormEntry(ctx, entry) != null;
    }

    /**
     * 按 rhyme_page 表项的 render 开行："mindmap" 开导图页，"web" 按 openParams.url 开网页。
     *
     * @return true 已打开
     */
    private static boolean openByRhymeForm(Activity act, String pageCode, String entry, Map<?, ?> item) {
        // form below is read with a second lookup and relies on it returning the same non-null
        // entry this check just found.
        if (!hasRhymeFormEntry(act, pageCode, entry)) return false;
        if (item == null) return false;
        JSONObject form = RenderConfigProvider.rhymeFormEntry(act, entry);
        String render = form.optString("render", "");
        String title = str(item.get("title"));
        try {
            if ("mindmap".equals(render)) {
                Intent it = new Intent(act, MindMapActivity.class);
                it.putExtra("mmMode", form.optString("mode", ""));
                it.putExtra("mmLock", true);
                it.putExtra("mmBare", true);
                it.putExtra("mmTitle", title);
                String body = str(item.get("bodyText"));
                it.putExtra("mmBody", body.trim().isEmpty() ? "# " + title : body);     // 无正文时以标题作根节点
                it.putExtra("mmEntryKey", entry);
                String cloze = str(item.get("highlightCsv"));
                // The cloze extra is added only when highlightCsv has non-blank text, so the mind
                // map page sees no mmCloze at all otherwise.
                if (!cloze.trim().isEmpty()) it.putExtra("mmCloze", cloze);
                String mode = form.optString("mode", "");
                JSONArray states = form.optJSONArray("states");
                if (states != null) it.putExtra("mmStates", states.toString());
                String defaultState = form.optString("defaultState", "");
                if (!defaultState.isEmpty()) it.putExtra("mmState", defaultState);
                // Labels travel as a JSON string with glance, recite, dictation and listen keys.
                it.putExtra("mmLabels", rhymeModeLabels(act).toString());
                Log.i(TAG, "preview4state entry=" + entry + " mode=" + mode
                        + " states=" + (states == null ? 0 : states.length()) + " state=" + defaultState);
                act.startActivity(it);
                return true;
            }
            if ("web".equals(render)) {
                // For openParams "url=a&x=1" the url is "a"; a row without a url leaves this form
                // unhandled and falls through to openRowSelf.
                String url = parseParams(str(item.get("openParams"))).get("url");
                if (url == null || url.isEmpty()) return false;
                JSONArray states = form.optJSONArray("states");
                // Only h5 rows whose form has a non-empty states array get the four-state web
                // page, with user info appended to the url; every other web-form row is routed as
                // a plain H5 or WEB action.
                if ("h5".equalsIgnoreCase(str(item.get("openKind"))) && states != null && states.length() > 0) {
                    WebActivity.start(act, null, WebViewHelper.appendUserInfo(url), states.toString(),
                            rhymeModeLabels(act).toString(), form.optString("defaultState", ""));
                    Log.i(TAG, "preview4state-web entry=" + entry + " states=" + states.length());
                    return true;
                }
                JSONObject action = new JSONObject();
                action.put("type", "h5".equalsIgnoreCase(str(item.get("openKind"))) ? "H5" : "WEB");
                action.put("payload", url);
                // The router's own result is returned, so a failed dispatch still lets openEntry
                // try the row's own openKind.
                return ActionRouter.dispatch(act, action);
            }
        } catch (Throwable t) {
            Log.w(TAG, "按格子版式开行失败：" + render + " / " + t);
        }
        return false;
    }

    /**
     * 条目点击开行：依次尝试口诀批次、rhyme_page 版式表项、行自身 openKind。
     *
     * @return true 已打开(调用方不再处理)
     */
    public static boolean openEntry(Activity act, String pageCode, String entry, String listCode, Map<?, ?> item) {
        if (act == null || item == null) return false;
        Log.i(TAG, "open entry=" + entry + " list=" + listCode + " row=" + item);
        // The batch check runs first, so a row carrying koujueBatch opens the recitation page even
        // on rhyme_page when a form entry exists.
        if (openKoujueBatch(act, entry, listCode, item)) return true;
        if (openByRhymeForm(act, pageCode, entry, item)) return true;
        if (openRowSelf(act, item)) return true;
        return false;
    }

    /** 按行自身 openKind(h5/web/knowledge/kn_category)与 openParams 开行。 */
    private static boolean openRowSelf(Activity act, Map<?, ?> item) {
        String kind = str(item.get("openKind"));
        // Rows with no openKind are left to the caller, which then handles the tap itself.
        if (kind.isEmpty()) return false;
        Map<String, String> p = parseParams(str(item.get("openParams")));
        try {
            // h5 and web match in any case, while knowledge and kn_category below must match
            // exactly.
            if ("h5".equalsIgnoreCase(kind) || "web".equalsIgnoreCase(kind)) {
                String url = p.get("url");
                if (url == null || url.isEmpty()) return false;
                JSONObject act2 = new JSONObject();
                act2.put("type", "h5".equalsIgnoreCase(kind) ? "H5" : "WEB");
                act2.put("payload", url);
                return ActionRouter.dispatch(act, act2);
            }
            if ("knowledge".equals(kind)) {
                String courseId = p.get("courseId"), chapterId = p.get("chapterId");
                // Both ids are required; chapterName and userKnowledgeId may be null when absent
                // from openParams.
                if (courseId == null || courseId.isEmpty() || chapterId == null || chapterId.isEmpty()) return false;
                PointDetailsActivity.start(act,
                        courseId, chapterId, p.get("chapterName"), p.get("userKnowledgeId"));
                return true;
            }
            if ("kn_category".equals(kind)) {
                String ctId = p.get("courseTypeId"), catId = p.get("categoryId");
                if (ctId == null || ctId.isEmpty() || catId == null || catId.isEmpty()) return false;
                // 跳知识点分类的 L6 内容层页
                Intent it = new Intent(act, LayerPageActivity.class);
                // Category rows always open the fixed L6 content layer page with the knowledge
                // content kind.
                it.putExtra("layer_page_code", "layer_page.content.L6");
                it.putExtra("layer_content_kind", "knowledge");
                it.putExtra("layer_course_type_id", ctId);
                it.putExtra("layer_category_id", catId);
                act.startActivity(it);
                return true;
            }
        } catch (Throwable t) {
            Log.w(TAG, "按行自身落点打不开：" + kind + " / " + t);
        }
        return false;
    }

    /** 解 openParams 紧键值串(key=value&...)为 Map；无 '=' 或键为空的段忽略。 */
    private static Map<String, String> parseParams(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        // For "url=a& =x&b&c=1=2" the result is url→a and c→1=2: " =x" trims to a key-less
        // segment, "b" has no '=', and only the first '=' splits; a repeated key keeps its last
        // value and nothing is URL-decoded.
        for (String part : s.split("&")) {
            String t = part.trim();
            if (t.isEmpty()) continue;
            int i = t.indexOf('=');
            // i > 0 requires at least one character before '=', so a segment starting with '=' is
            // dropped.
            if (i > 0) m.put(t.substring(0, i).trim(), t.substring(i + 1).trim());
        }
        return m;
    }

    /**
     * 口诀行：openParams 带 koujueBatch 时直开 DoRhymeActivity；无则返 false。
     *
     * @param rhymeFormKey 版式表项键，非空时传入
     * @param listCode 列表码，非空时传入
     */
    private static boolean openKoujueBatch(Activity act, String rhymeFormKey, String listCode, Map<?, ?> item) {
        if (item == null) return false;
        Map<String, String> p = parseParams(str(item.get("openParams")));
        // Batch rows need only koujueBatch; the form key and list code are optional extras for the
        // recitation page.
        String batch = nullToEmpty(p.get("koujueBatch"));
        if (batch.isEmpty()) return false;
        Intent it = new Intent(act, DoRhymeActivity.class);
        it.putExtra("batchName", batch);
        // The recitation page always starts at index 0 of the named batch.
        it.putExtra("batchIndex", 0);
        if (rhymeFormKey != null && !rhymeFormKey.isEmpty())
            it.putExtra("rhymeFormKey", rhymeFormKey);
        if (listCode != null && !listCode.isEmpty())
            it.putExtra("mmListCode", listCode);
        act.startActivity(it);
        return true;
    }

    /** 取四种模式(glance/recite/dictation/listen)的显示文案：优先版式配置 fourState.labels，缺则用默认文案。 */
    public static JSONObject rhymeModeLabels(Context ctx) {
        JSONObject L = new JSONObject();
        try {
            JSONObject rf = RenderConfigProvider.rhymeForm(ctx);
            JSONObject labels = rf == null ? null : rf.optJSONObject("fourState");
            labels = labels == null ? null : labels.optJSONObject("labels");
            if (labels != null) {
                // A config label is taken only when it is a non-empty string; blank or missing
                // ones fall to the defaults below.
                if (labels.optString("glance", "").length() > 0)    L.put("glance",    labels.optString("glance"));
                if (labels.optString("recite", "").length() > 0)    L.put("recite",    labels.optString("recite"));
                if (labels.optString("dictation", "").length() > 0) L.put("dictation", labels.optString("dictation"));
                if (labels.optString("listen", "").length() > 0)    L.put("listen",    labels.optString("listen"));
            }
            // Each missing mode is filled from UiLabels under rhyme_page with its own key and
            // string resource; listen is looked up under mode_dictation_audio.
            if (!L.has("glance"))    L.put("glance",    UiLabels.copy(ctx, "rhyme_page", "mode_glance",          R.string.copy_adr_glance));    // 配置缺则用默认
            if (!L.has("recite"))    L.put("recite",    UiLabels.copy(ctx, "rhyme_page", "mode_recite",          R.string.copy_adr_recite));
            if (!L.has("dictation")) L.put("dictation", UiLabels.copy(ctx, "rhyme_page", "mode_dictation",       R.string.copy_adr_dictation));
            if (!L.has("listen"))    L.put("listen",    UiLabels.copy(ctx, "rhyme_page", "mode_dictation_audio", R.string.copy_adr_listen));
        } catch (Throwable t) { LogUtils.logIgnored(t); }
        return L;
    }

    /**
     * String.valueOf turns numbers and other objects into their text form, so non-string row
     * values still compare and parse.
     */
    private static String str(Object v) { return v == null ? "" : String.valueOf(v); }

    private static void toast(Activity a, String m) {
        // Null or empty messages show nothing.
        if (m != null && !m.isEmpty()) Toast.makeText(a, m, Toast.LENGTH_SHORT).show();
    }
}
