/*
 * Maps page codes to the things that open them, and holds the rules for when a code may go to the
 * generic host page instead. SELF_SERVE maps a code to a fully qualified Activity class name,
 * which PageRouteDispatch loads by reflection. MAIN_TAB maps a code to a main-screen tab name that
 * openMainTab sends to MainActivity as an Intent extra. canUseGenericHost allows the generic host
 * only for codes found in neither table that the render config also knows. Both tables are filled
 * once in the static block and cannot be changed afterwards.
 */
package cn.pribetra.app.container.route;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.pribetra.app.MainActivity;
import cn.pribetra.app.container.RenderConfigProvider;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 运营页 code → 承载 Activity 类名的直录表。
 *
 * <p>另含「主界面 Tab」类运营页的 code → Tab 档名映射，以及是否可交给通用宿主页承载的判定。
 * 表里的类名由 {@link PageRouteDispatch} 用 {@code Class.forName} 现场拉起。
 */
public final class PageCarrierMap {

    /** 通用宿主页的类名，见 {@link cn.pribetra.app.container.GenericPageActivity}。 */
    public static final String GENERIC_HOST =
            "cn.pribetra.app.container.GenericPageActivity";

    /** 承载 Activity 的公共包名前缀。 */
    private static final String PKG = "cn.pribetra.app.system.activity.";

    /** page_code → 承载 Activity 全限定类名。 */
    private static final Map<String, String> SELF_SERVE;

    /**
     * 「主界面 Tab」运营页的 code → Tab 档名（{@code news/my/practice/rhyme/video}）。
     * 打开时拉起 {@link MainActivity}，并通过 {@link #EXTRA_MAIN_TAB} 带上档名。
     */
    private static final Map<String, String> MAIN_TAB;
    /**
     * Intent extra key under which openMainTab puts the tab name. For example, mine_page is sent
     * as "my".
     */
    public static final String EXTRA_MAIN_TAB = "main_tab";

    static {
        // A LinkedHashMap keeps insertion order, so any iteration over the table follows the order
        // below. A second put with the same code would silently replace the earlier class.
        Map<String, String> m = new LinkedHashMap<>();
        m.put("report_page", PKG + "learn.LearnReportActivity");
        m.put("order_page", PKG + "min.MyOrderActivity");
        m.put("achievement_page", PKG + "learn.StreakSigninActivity");
        m.put("rank_page", PKG + "learn.TeamActivity");
        m.put("package_page", PKG + "home.MyPackageActivity");
        m.put("invite_page", PKG + "min.InviteActivity");
        // video_page is also a MAIN_TAB key. PageRouteDispatch calls openMainTab before carrierOf,
        // so video_page normally opens the main screen's "video" tab, and this class is used only
        // if that launch throws.
        m.put("video_page", PKG + "home.VideoPageActivity");
        m.put("discover_page", PKG + "home.DiscoverPageActivity");
        m.put("mindmap", PKG + "rhyme.MindMapActivity");
        m.put("DownloadedVideoDetails", PKG + "learn.DownloadedVideoDetails");
        m.put("WrongGroupSpecialActivity", PKG + "learn.WrongGroupSpecialActivity");
        m.put("accusation", PKG + "base.FeedbackActivity");
        m.put("activity_page", PKG + "base.ActivityCenterActivity");
        m.put("ai_explain_page", PKG + "learn.ExplainActivity");
        m.put("ai_card_page", PKG + "learn.CardsActivity");
        m.put("answer_report", PKG + "learn.AnswerReportActivity");
        m.put("course_details", PKG + "home.CourseDetailsActivity");
        m.put("profile_page", PKG + "learn.UserInfoActivity");
        // profile_page and course_picker point to the same class. Codes may share a carrier, so
        // size() counts codes rather than distinct classes.
        m.put("course_picker", PKG + "learn.UserInfoActivity");
        m.put("doc_confirm", PKG + "learn.DocConfirmActivity");
        m.put("offline_video", PKG + "learn.OfflineVideoActivity");
        m.put("search_page", PKG + "home.SearchExamActivity");
        m.put("goods_center", PKG + "min.GoodsCenterActivity");
        m.put("upload_doc", PKG + "learn.UploadDocActivity");
        m.put("my_assets", PKG + "upzone.MyAssetsActivity");
        m.put("vip_page", PKG + "info.VipCenterActivity");
        m.put("xueba_note_detail", PKG + "rhyme.XuebaNoteDetailActivity");
        m.put("xueba_note_list", PKG + "rhyme.XuebaNoteListActivity");
        m.put("template_image_list", PKG + "rhyme.TemplateImageListActivity");
        m.put("relate_page", PKG + "learn.PointDetailsActivity");
        m.put("review_cards", PKG + "learn.ReviewCardsActivity");
        m.put("FreeCourseDetails", PKG + "learn.FreeCourseDetails");
        m.put("FreeCourseManyDetails", PKG + "learn.FreeCourseManyDetails");
        m.put("PomodoroActivity", PKG + "learn.PomodoroActivity");
        m.put("AlarmSettingActivity", PKG + "learn.AlarmSettingActivity");
        m.put("BedtimeActivity", PKG + "learn.BedtimeActivity");
        m.put("SearchByPhotoActivity", PKG + "learn.SearchByPhotoActivity");
        m.put("AnalyzeDocActivity", PKG + "learn.AnalyzeDocActivity");
        m.put("EraseMarksActivity", PKG + "learn.EraseMarksActivity");
        m.put("GuardianDailyReportActivity", PKG + "learn.GuardianDailyReportActivity");
        m.put("LevelMapActivity", PKG + "learn.LevelMapActivity");
        m.put("PkActivity", PKG + "learn.PkActivity");
        m.put("KoujueReciteActivity", PKG + "rhyme.KoujueReciteActivity");
        m.put("NurseWorkbenchActivity", PKG + "nurse.NurseWorkbenchActivity");
        m.put("NurseExamBankActivity", PKG + "nurse.NurseExamBankActivity");
        m.put("NurseScaleActivity", PKG + "nurse.NurseScaleActivity");
        m.put("NurseSbarActivity", PKG + "nurse.NurseSbarActivity");
        m.put("NurseCalcActivity", PKG + "nurse.NurseCalcActivity");
        m.put("ExplainLessonListActivity", PKG + "learn.ExplainLessonListActivity");
        // 以下两条不在公共包前缀下，写全类名。
        m.put("Model3dListActivity", "cn.pribetra.app.view.explain.Model3dListActivity");
        m.put("ErrorExercisesActivity", PKG + "learn.ErrorExercisesActivity");
        m.put("SearchMoreActivity", "cn.pribetra.app.nursenews.activity.SearchMoreActivity");
        m.put("NewsListActivity", PKG + "home.NewsListActivity");
        // Only the unmodifiable view is stored and the builder map m stays local, so the table
        // cannot change after class initialisation.
        SELF_SERVE = Collections.unmodifiableMap(m);

        // The values are tab names, not class names. A hit here is handled by openMainTab rather
        // than by loading a class.
        Map<String, String> tabs = new LinkedHashMap<>();
        tabs.put("question_bank_home", "news");
        tabs.put("mine_page", "my");
        tabs.put("practice_mode", "practice");
        tabs.put("rhyme_page", "rhyme");
        tabs.put("video_page", "video");
        // Fixed in the same way as SELF_SERVE, through an unmodifiable view of a local map.
        MAIN_TAB = Collections.unmodifiableMap(tabs);
    }

    /**
     * Holds only static members, so it is never instantiated.
     */
    private PageCarrierMap() {}

    /**
     * 判 code 是否可用通用宿主页（{@link cn.pribetra.app.container.GenericPageActivity}）打开：
     * <ol>
     *   <li>code 不在 {@link #MAIN_TAB} 表里；</li>
     *   <li>code 不在 {@link #SELF_SERVE} 表里；</li>
     *   <li>当前渲染配置里有这一页（{@link RenderConfigProvider#hasPageInConfig(Context, String)}）。</li>
     * </ol>
     */
    public static boolean canUseGenericHost(Context ctx, String key) {
        // A null context or a blank key such as "   " returns false before any table or
        // render-config lookup.
        if (ctx == null || key == null || key.trim().isEmpty()) return false;
        // The trimmed key is used for all three checks, so " mindmap " is treated the same as
        // "mindmap".
        String k = key.trim();
        // 已登记有正式页 / 不走通用分支。
        if (MAIN_TAB.containsKey(k)) return false;
        // A registered code such as report_page returns false here even when the render config
        // also lists it, so its own carrier always wins over the generic host.
        if (SELF_SERVE.containsKey(k)) return false;
        // 渲染配置里有这页才交给通用宿主。
        try { return RenderConfigProvider.hasPageInConfig(ctx, k); }
        catch (Throwable ignore) { return false; }
    }

    /** 返回 code 对应承载 Activity 全限定类名；表外返回 null。 */
    public static String carrierOf(String pageKey) {
        // Lookups are trimmed but case-sensitive. "report_page " resolves to the
        // LearnReportActivity class name, while "Report_Page" resolves to null.
        if (pageKey == null) return null;
        return SELF_SERVE.get(pageKey.trim());
    }

    /** 只读：未收录或已订正的页面说明单（副本）。 */
    public static String[] excluded() {
        // clone returns a new array each call, so callers can reorder or overwrite entries without
        // affecting EXCLUDED. The String elements themselves are shared.
        return EXCLUDED.clone();
    }

    /** 表中 code 是否已收录（不判载体类是否真实存在）。 */
    public static boolean has(String pageKey) {
        // Checks SELF_SERVE only. A MAIN_TAB-only code such as mine_page returns false, and
        // nothing checks whether the class can actually be loaded.
        return carrierOf(pageKey) != null;
    }

    /** MAIN_TAB 命中的 Tab 档名；表外返 null。 */
    public static String mainTabOf(String pageKey) {
        // Null-safe and trimmed in the same way as carrierOf. "rhyme_page" yields "rhyme".
        if (pageKey == null) return null;
        return MAIN_TAB.get(pageKey.trim());
    }

    /**
     * 拉起 MainActivity 并带上 Tab 档名 extra；非 Activity 上下文时加 NEW_TASK。
     * code 不在 MAIN_TAB 表里或启动失败返 false。
     */
    public static boolean openMainTab(Context ctx, String pageKey) {
        String tab = mainTabOf(pageKey);
        // The tab is resolved first, so a null or unknown code reaches this check with tab == null
        // and returns false without building an Intent.
        if (ctx == null || tab == null) return false;
        try {
            Intent intent = new Intent(ctx, MainActivity.class);
            intent.putExtra(EXTRA_MAIN_TAB, tab);
            // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from a
            // non-Activity context such as an Application. From an Activity, MainActivity opens in
            // the caller's task.
            if (!(ctx instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            ctx.startActivity(intent);
            return true;
        } catch (Throwable t) {
            // Any launch failure is logged and reported as false, so a dispatcher can move on to
            // its next option instead of crashing.
            Log.w("PageCarrier", "openMainTab failed " + pageKey + ": " + t);
            return false;
        }
    }

    /** 已收录的 code 条数。 */
    public static int size() {
        // Counts codes, not distinct carrier classes; codes that share a class are each counted.
        return SELF_SERVE.size();
    }

    /** 未收录或已订正页面的说明单，每条一段文字。 */
    private static final String[] EXCLUDED = {
            "activity_page → 2026-09-25 订正：裸 Intent 真机实测打开 ActivityCenterActivity **有内容**（页内 ids=17），旧记「actP 需入参、会自退」已不成立，本轮回收进表",
            "do_exam / relate_page / review_cards \u2192 2026-09-25 \u771f\u673a\u88f8\u5f00 REDIRECTED\uff08\u843d\u70b9\u4e0d\u662f\u5bbf\u4e3b\u81ea\u5df1\uff0c\u9875\u9762\u62ff\u4e86\u4e0a\u4e0b\u6587\u5c31\u8d70\uff09\uff1b\u7f3a\u7684\u662f\u300c\u5e26\u4e0a\u4e0b\u6587\u7684\u5165\u53e3\u300d\uff0c\u4e0d\u662f\u8f7d\u4f53\u767b\u8bb0",
            "FreeCourseDetails / FreeCourseManyDetails \u2192 2026-09-25 \u771f\u673a\u88f8\u5f00 REDIRECTED\uff08\u9875\u9762\u81ea\u5df1\u8f6c\u8d70\uff09\uff1b\u540c do_exam \u4e00\u7c7b",
            "question_bank_home / practice_mode / mine_page \u2192 2026-09-25 \u7b2c 6 \u8f6e\u5df2\u6536\u5f55\u8fdb MAIN_TAB\uff08\u4e3b\u754c\u9762 Tab \u76f4\u8fbe\uff0c\u4e0d\u518d\u843d\u901a\u7528\u5bbf\u4e3b\uff09\uff1btask_center / font_size / read_mode / eye_mode \u2192 \u5bbf\u4e3b\u662f\u5185\u5d4c\u9875 Fragment\uff0c\u672c\u6a21\u5757\u6682\u4e0d\u731c\u600e\u4e48\u5207\uff1b**rhyme_page\uff1a2026-10-12 \u5df2\u6536\u5f55\u8fdb MAIN_TAB\uff08\u2192 rhyme \u6863\uff09\u2014\u2014 \u65e7\u8bb0\u300c\u6682\u4e0d\u731c\u600e\u4e48\u5207\u300d\u5df2\u8fc7\u65f6**\uff0c\u56e0\u4e3a MainActivity.applyMainTab \u81ea 2026-10-03 \u8d77\u5c31\u652f\u6301 rhyme/video/discover \u4e09\u6863\uff08switchToRhyme/switchToVideo/switchToDiscover \u5747\u4e3a\u65e2\u6709\u65b9\u6cd5\uff09",
            "explain_mode \u2192 \u771f\u5b9e\u8f7d\u4f53\u662f\u5f39\u5c42 ExplainDialog\uff08\u4e0d\u662f\u9875\u9762\uff09",
            "circle \u2192 App \u91cc\u6807\u7740 gate:reserved\uff08\u9875\u9762\u8fd8\u6ca1\u843d\u7801\uff09",
            "content_type / nurse_circle \u2192 \u7531\u5c42\u7ea7\u9875\u5bbf\u4e3b LayerPageActivity \u627f\u8f7d\uff08\u7ecf pageForLayer \u6620\u5c04\uff0c\u8d70 LayerPages \u90a3\u6761\u5206\u652f\uff09\uff1b2026-09-25 \u7b2c 6 \u8f6e\u8d77\uff0cScreenFamily \u4e09\u65cf\u9875\u9762\u952e\uff08product_p1_category / ops_o1_banner_slot / sale_s5_msg_touch \u4e00\u7c7b\uff09\u4e5f\u8d70\u540c\u4e00\u6761\uff1aLayerPages.synthesized \u53cd\u67e5\u56de\u5c42\u7801",
            "AnalyzeDocActivity / EraseMarksActivity / LevelMapActivity / PkActivity \u2192 2026-09-26 \u533f\u540d\u6001\u88f8\u5f00 REDIRECTED \u5230 LoginActivity\uff08**\u9700\u767b\u5f55**\uff0c\u4e0d\u662f\u574f\u9875\uff09\uff1b\u540c\u65e5\u767b\u5f55\u6001\u590d\u9a8c\u901a\u8fc7\uff0c\u5df2\u6536\u56de\u8fdb SELF_SERVE\uff08\u89c1\u4e0a\u65b9\u7eed\u6279\uff09",
            "GuardianDailyReportActivity \u2192 2026-09-26 \u533f\u540d\u6001\u88f8\u5f00\u56de\u684c\u9762\uff08\u9875\u9762\u81ea\u5df1 finish \u8f6c\u767b\u5f55\uff09\uff1b**\u5df2\u6536\u56de\u8fdb\u8868** \u2014\u2014 \u9875\u9762\u6309\u767b\u5f55\u6001\u5206\u6d41\uff0c\u4e0d\u662f\u300e\u7f3a\u53c2\u81ea\u9000\u300f",
            "SearchByPhotoActivity \u2192 2026-09-26 \u66fe\u4ee5\u300e\u4e0d\u5728 251 \u53f0\u8d26\u300f\u4e3a\u7531\u4e0d\u6536\uff0c\u5f53\u5929\u8ba2\u6b63\uff1aSELF_SERVE \u7684\u5224\u636e\u53ea\u6709\u300e\u7c7b\u5b58\u5728 + \u88f8 Intent \u81ea\u8db3\u300f\u4e24\u6761\uff0c\u4e0e\u662f\u5426\u5728 render_config \u91cc\u6709\u9875\u952e\u65e0\u5173\uff1b\u5df2\u6536\u56de\u8fdb\u8868"
    };
}
