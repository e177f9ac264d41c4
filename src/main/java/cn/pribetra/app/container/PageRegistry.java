/*
 * Derives a pageCode from a page's class name and keeps the last applied code in static state.
 * When the server provides a title for the page, it overwrites the title bar text. apply is the
 * per-Activity entry point and uses pageCodeOf for naming. configKeyAlias maps selected class
 * names to separate config keys. currentPageCode returns whatever apply last stored, "" before any
 * call.
 */
package cn.pribetra.app.container;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.layer.LayerPageActivity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 页面注册：由页面类名得出 pageCode，并按后台下发覆盖页面标题。
 */
public final class PageRegistry {

    private static final String TAG = "PageRegistry";

    /**
     * Written only by apply and never cleared. Skipped rhyme layers leave the previous page's code
     * in place.
     */
    private static String current = "";

    /** configKey 别名表：页面类名 → 文案配置 key */
    private static final Map<String, String> CONFIG_KEY_ALIAS;

    static {
        // Lookups match the exact simple class name, with no suffix stripping.
        Map<String, String> alias = new LinkedHashMap<>();
        alias.put("FeedbackActivity", "accusation");
        alias.put("StreakSigninActivity", "achievement_page");
        alias.put("TeamActivity", "rank_page");
        alias.put("SearchExamActivity", "search_page");
        alias.put("MyOrderActivity", "order_page");
        alias.put("PointDetailsActivity", "relate_page");
        alias.put("ExplainActivity", "ai_explain_page");
        alias.put("OfflineVideoActivity", "offline_video");
        alias.put("SelmeTroActivity", "do_exam");
        alias.put("UserInfoActivity", "profile_page");
        alias.put("InviteActivity", "invite_page");
        CONFIG_KEY_ALIAS = Collections.unmodifiableMap(alias);
    }

    private PageRegistry() {}

    /** 应用页面：记录当前 pageCode，并按后台下发覆盖标题 */
    public static void apply(Activity act) {
        if (act == null) return;
        // 这类层页不套用 pageCode 标题下发
        if (act instanceof LayerPageActivity && ((LayerPageActivity) act).isRhymeLayer()) return;
        final String pageCode = pageCodeOf(act);
        current = pageCode;
        try {
            // 按 pageCode 取不到标题时，再用类名试一次
            String title = RenderConfigProvider.copyOverride(act, pageCode, "title");
            // Class-name fallback, e.g. "MyOrderActivity" after "my_order"; skipped when the two
            // strings are equal.
            if ((title == null || title.length() == 0)) {
                String simpleClass = act.getClass().getSimpleName();
                if (!simpleClass.equals(pageCode)) {
                    title = RenderConfigProvider.copyOverride(act, simpleClass, "title");
                }
            }
            if (title == null || title.length() == 0) return;
            // Needs a common_title view containing tv_bar; without it the title is silently left
            // as is.
            View bar = act.findViewById(R.id.common_title);
            if (bar == null) return;
            TextView tvBar = (TextView) bar.findViewById(R.id.tv_bar);
            if (tvBar != null) {
                tvBar.setText(title);
                Log.i(TAG, "页面标题已按后台下发覆盖：" + pageCode + " → " + title);
            }
        } catch (Exception e) {
            // Any failure is only logged; current has already been updated.
            Log.w(TAG, "应用页面下发失败(" + pageCode + "): " + e);
        }
    }

    /**
     * 别名转换：无别名返回空串，有别名（如 FeedbackActivity→accusation）返回配置 key。
     */
    public static String configKeyAlias(Activity act) {
        if (act == null) return "";
        String alias = CONFIG_KEY_ALIAS.get(act.getClass().getSimpleName());
        return alias == null ? "" : alias;
    }

    /** 当前页 code */
    public static String currentPageCode() { return current; }

    /** 该页是否有后台标题下发 */
    public static boolean isRegistered(Activity act, String pageCode) {
        try {
            // Any non-null title counts, even an empty one that apply would ignore; exceptions
            // count as not registered.
            return RenderConfigProvider.copyOverride(act, pageCode, "title") != null;
        } catch (Exception e) {
            return false;
        }
    }

    public static String pageCodeOf(Activity act) {
        return act == null ? "" : pageCodeOf(act.getClass());
    }

    /**
     * pageCode 约定：页面类名去 "Activity"/"Fragment" 后缀 → 驼峰转 snake。
     * 例 SpeechAssessmentV2Activity → speech_assessment_v2；MainActivity → main
     */
    public static String pageCodeOf(Class<?> cls) {
        if (cls == null) return "";
        String name = cls.getSimpleName();
        // Only one suffix is stripped, and Activity is checked before Fragment.
        if (name.endsWith("Activity")) name = name.substring(0, name.length() - "Activity".length());
        else if (name.endsWith("Fragment")) name = name.substring(0, name.length() - "Fragment".length());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // An underscore goes before each uppercase letter except the first, and digits pass
            // unchanged. "MyOrderActivity" gives "my_order"; "AIChatActivity" gives "a_i_chat".
            if (Character.isUpperCase(c)) {
                if (i > 0) sb.append('_');
                c = Character.toLowerCase(c);
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
