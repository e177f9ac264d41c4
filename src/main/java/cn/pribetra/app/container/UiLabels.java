/*
 * Supplies display text for the UI. The copy methods ask RenderConfigProvider for a non-blank
 * override and otherwise fall back to a string resource. The SLOT_ constants are the slot keys
 * passed to those methods. The rest are fixed label and key lists, each built as a new array on
 * every call. Several lists run in parallel by index: courseNames with courseCodes, taskCats with
 * taskCatNames, and mergeFeatures with mergeFeatureKeys.
 */
package cn.pribetra.app.container;

import android.app.Activity;
import android.content.Context;

public final class UiLabels {

    /**
     * Slot keys passed as the slot or key argument of copy and copy2, naming which override entry
     * to look up.
     */
    public static final String SLOT_EXPLAIN_TITLE = "explain_title";
    public static final String SLOT_MINE_VIP_SUB = "mine_vip_sub";
    public static final String SLOT_REPORT_AI_ADVICE = "report_ai_advice";
    public static final String SLOT_REPORT_BUY_CTA = "report_buy_cta";
    public static final String SLOT_REPORT_VIP_HINT = "report_vip_hint";
    public static final String SLOT_REVIEW_DONE_AGAIN = "review_done_again";
    public static final String SLOT_REVIEW_RATING_HINT = "review_rating_hint";
    public static final String SLOT_RHYME_BANNER_SUB = "rhyme_banner_sub";
    public static final String SLOT_VIP_CTA = "vip_cta";
    public static final String SLOT_VIP_PLAN_BEST = "vip_plan_best";
    public static final String SLOT_VIP_PLAN_SELECTED = "vip_plan_selected";
    public static final String SLOT_VIP_SLOGAN = "vip_slogan";
    public static final String SLOT_VIP_SUB = "vip_sub";
    public static final String SLOT_VIP_SUBTITLE = "vip_subtitle";
    public static final String SLOT_VIP_TITLE = "vip_title";

    private UiLabels() {}

    /**
     * Returns the override unchanged when it has any non-whitespace character, so surrounding
     * spaces are kept. An override that is null or only whitespace counts as absent. If there is
     * no usable override and context is null, the result is the empty string, not an exception.
     */
    public static String copy(Context context, String moduleCode, String slot, int defaultResId) {
        String v = RenderConfigProvider.copyOverride(context, moduleCode, slot);
        if (v != null && !v.trim().isEmpty()) {
            return v;
        }
        return context == null ? "" : context.getString(defaultResId);
    }

    /** Looks up an override under the given module, then the activity's class name, then its page code. */
    public static String copy2(Activity activity, String firstDim, String key, int defaultResId) {
        // A null activity yields the empty string without consulting any override.
        if (activity == null) return "";
        // Precedence runs left to right and the first non-blank override wins. For example, with
        // firstDim null, the class simple name is tried next, then the page code, and only then
        // the resource.
        String[] dims = {firstDim, activity.getClass().getSimpleName(), PageRegistry.pageCodeOf(activity)};
        for (String d : dims) {
            // Null or empty dimensions are skipped rather than looked up.
            if (d == null || d.isEmpty()) continue;
            String v = RenderConfigProvider.copyOverride(activity, d, key);
            if (v != null && !v.trim().isEmpty()) return v;
        }
        return activity.getString(defaultResId);
    }

    /**
     * Index-aligned with courseCodes: the name at index i maps to the code at index i, so the
     * first name maps to "7100". Reordering one list means reordering the other.
     */
    public static String[] courseNames() {
        return new String[]{"\u62a4\u58eb\u8d44\u683c", "\u521d\u7ea7\u62a4\u5e08", "\u4e3b\u7ba1\u62a4\u5e08",
                "\u6267\u4e1a\u4e2d\u836f", "\u6267\u4e1a\u897f\u836f"};
    }
    public static String[] courseCodes() { return new String[]{"7100", "500", "3200", "1800", "1700"}; }

    public static String courseCodeOfName(String name) {
        if (name == null) {
            return null;
        }
        // Strip a leading numeric prefix such as "7100-" before matching the display name
        String trimmed = name.trim().replaceAll("^[0-9]+[-\\s]*", "").trim();
        // Input made only of a digit prefix, such as "7100-", becomes empty here and returns null.
        if (trimmed.isEmpty()) {
            return null;
        }
        String[] names = courseNames();
        String[] codes = courseCodes();
        // The loop stops at the shorter list, so a length mismatch cannot overrun codes. Matching
        // is exact and case-sensitive, and no match returns null.
        for (int i = 0; i < names.length && i < codes.length; i++) {
            if (names[i].equals(trimmed)) {
                return codes[i];
            }
        }
        return null;
    }

    /**
     * Index-aligned with taskCatNames: category i is shown with name i.
     */
    public static String[] taskCats() { return new String[]{"daily", "growth", "invite"}; }
    public static String[] taskCatNames() { return new String[]{"\u65e5\u5e38", "\u6210\u957f", "\u62c9\u65b0"}; }
    public static String[] offlineVideoTabs() { return new String[]{"\u5df2\u5b8c\u6210", "\u4e0b\u8f7d\u4e2d"}; }

    /**
     * Each tab falls back to its own default independently, so one override can apply while the
     * other tab keeps its built-in text. A null context returns the defaults without any override
     * lookup.
     */
    public static String[] offlineVideoTabs(Context context) {
        String[] def = offlineVideoTabs();
        if (context == null) return def;
        // Key order must match the order of the default tabs, because out[i] falls back to def[i].
        String[] keys = {"view.tv_ov_tab_done", "view.tv_ov_tab_downloading"};
        String[] out = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            String v = RenderConfigProvider.copyOverride(context, "offline_video", keys[i]);
            out[i] = (v == null || v.trim().isEmpty()) ? def[i] : v;
        }
        return out;
    }
    public static String[] circleTabs() { return new String[]{"\u6700\u65b0", "\u699c\u5355", "\u540c\u57ce"}; }
    public static String[] nurseCircleTabs() {
        return new String[]{"\u62a4\u58eb\u5e7f\u573a", "\u8bdd\u9898\u5e7f\u573a", "\u6211\u7684\u5173\u6ce8",
                "\u6211\u7684\u5708\u5b50"};
    }
    public static String[] nurseCircleMineTabs() { return new String[]{"\u5708\u5b50\u52a8\u6001", "\u5173\u6ce8\u8bdd\u9898"}; }

    public static String[] examMoreItems() {
        return new String[]{"\u8bd5\u9898\u7ea0\u9519", "\u8bed\u97f3\u8bbe\u7f6e", "\u5b57\u4f53\u5927\u5c0f",
                "\u591c\u95f4\u6a21\u5f0f", "\u62a4\u773c\u6a21\u5f0f", "\u7ec3\u4e60\u8bbe\u7f6e"};
    }
    public static String[] shareTitles() {
        return new String[]{"\u670b\u53cb\u5708", "\u5fae\u4fe1", "QQ", "QQ\u7a7a\u95f4", "\u65b0\u6d6a\u5fae\u535a",
                "\u590d\u5236\u94fe\u63a5", "\u5237\u65b0"};
    }
    public static String[] accusationTypes() {
        return new String[]{"违法信息","淫秽色情","不实信息","有害信息","垃圾营销","泄漏我的隐私","人身攻击我","违规有奖活动"};
    }

    public static String[] hotSearchTags() {
        return new String[]{"\u62a4\u58eb\u8d44\u683c", "\u521d\u7ea7\u62a4\u5e08", "\u4e3b\u7ba1\u62a4\u5e08",
                "\u6267\u4e1a\u897f\u836f", "\u6267\u4e1a\u4e2d\u836f", "\u7ae0\u8282\u7ec3\u4e60",
                "\u6a21\u62df\u8003\u8bd5", "\u5386\u5e74\u771f\u9898"};
    }
    /**
     * Parallel to mergeFeatureKeys, with 17 entries in each and the label at index i paired with
     * key i. Adding or removing a feature means editing both lists at the same index.
     */
    public static String[] mergeFeatures() {
        return new String[]{"\u6587\u6863\u8f6c\u8bd5\u5377", "\u8bb0\u5fc6\u5361", "\u62cd\u7167\u641c\u9898",
                "\u7761\u524d\u6253\u5361", "\u8d44\u6599\u5206\u6790", "\u64e6\u7b14\u8ff9",
                "\u5bb6\u957f\u65e5\u62a5", "\u5b66\u4e60\u95f9\u949f", "\u756a\u8304\u4e13\u6ce8",
                "\u7b7e\u5230\u00b7\u8fde\u51fb", "\u95ef\u5173\u5730\u56fe", "1v1\u5bf9\u6218",
                "\u6218\u961f\u00b7\u5468\u699c", "\u6211\u7684\u5957\u9910", "\u6d3b\u52a8\u4e2d\u5fc3",
                "\u62a4\u58eb\u5de5\u4f5c\u53f0", "\u5168\u804c\u4e1a\u9898\u5e93"};
    }
    public static String[] mergeFeatureKeys() {
        return new String[]{"doc2exam", "cards", "search_photo", "bedtime", "analyze_doc", "erase_marks",
                "guardian_report", "alarm", "pomodoro", "streak_signin", "level_map", "pk", "team", "package",
                "activity", "nurse_workbench", "nurse_exam_bank"};
    }

    public static String[] fontSizeLevels() {
        return new String[]{"\u5c0f", "\u6807\u51c6", "\u5927", "\u7279\u5927"};
    }

    public static String[] questionBankChips() {
        return new String[]{"\u5168\u90e8", "\u5185\u79d1", "\u5916\u79d1", "\u5987\u79d1", "\u513f\u79d1",
                "\u57fa\u7840", "\u836f\u7406", "\u6cd5\u89c4"};
    }

    public static String[] readModes2() {
        return new String[]{"\u6807\u51c6\u6a21\u5f0f", "\u62a4\u773c\u6a21\u5f0f"};
    }

    public static String[] readModes3() {
        return new String[]{"\u767d\u5929\u6a21\u5f0f", "\u591c\u95f4\u6a21\u5f0f", "\u62a4\u773c\u6a21\u5f0f"};
    }

    public static String[] rhymeModules() {
        return new String[]{"\u901f\u8bb0\u53e3\u8bc0", "\u79d2\u9898\u6a21\u7248", "\u601d\u7ef4\u5bfc\u56fe",
                "\u5fc5\u8003\u6e05\u5355", "\u770b\u56fe\u5b66\u4e60", "\u4e07\u80fd\u516c\u5f0f",
                "\u5b66\u9738\u7b14\u8bb0", "\u6613\u9519\u907f\u5751", "\u547d\u9898\u89c4\u5f8b"};
    }

}
