/*
 * Holds one JSON render configuration for the whole process and answers page, copy, scene, style
 * and access queries from it. The first query loads the cache file from the app's files directory,
 * or the bundled asset if that is missing, and adds keys found only in a bundled local asset. It
 * then pushes the result into several binders and starts a background refresh. A refresh takes
 * JSON from a CDN address or a debug override file, throttled to once per minute unless that file
 * exists. A changed result is written to the cache, re-bound, and announced on the main thread to
 * listeners and to tracked TextViews. All state is static and shared by these paths.
 */
package cn.pribetra.app.container;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.container.scope.ScopeDoc;
import cn.pribetra.app.container.scope.ScopeSources;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.ContentAccessUtils;
import cn.pribetra.app.uilts.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.layer.AxisCatalog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Never instantiated; every member is static and the loaded configuration lives in the volatile
 * fields below.
 */
public final class RenderConfigProvider {

    private static final String TAG = "RenderConfig";

    private static final String ASSET = "render_config.json";

    private static final String LOCAL_ASSET = "render_config_local.json";

    private static final String CACHE_NAME = "render_config_cache.json";

    /**
     * Minimum gap between background refreshes, 60 × 1000 = 60000 ms, measured against the
     * timestamp stored under SP_LAST_REFRESH; the gap is ignored while a URL override file exists.
     */
    private static final long REFRESH_INTERVAL_MS = 60 * 1000L;

    /**
     * Result codes of refreshNowEx: FAILED when no source gave valid config, UNCHANGED when the
     * valid download equals rawJson, UPDATED when it was written to disk and applied.
     */
    public static final int REFRESH_FAILED = -1;

    public static final int REFRESH_UNCHANGED = 0;

    public static final int REFRESH_UPDATED = 1;

    /**
     * Used for both the connect and the read timeout of each fetch, so either phase waits up to
     * 8000 ms before the fetch gives up and returns null.
     */
    private static final int TIMEOUT_MS = 8000;

    /**
     * File name inside the app's files directory; when its first line starts with "http", that
     * address replaces the normal fetch address and the refresh throttle is skipped.
     */
    private static final String URL_OVERRIDE_NAME = "render_config_url.txt";

    private static final String CONFIG_URL = "https://cdn.config.example/app/render_config.json";

    private static final String API_URL = "";

    /**
     * Preference key holding the wall-clock millisecond time of the last download that passed
     * looksLikeConfig, whether or not it changed anything.
     */
    private static final String SP_LAST_REFRESH = "render_config_last_refresh";

    /**
     * Published default for coin cost; defaultCoinCost uses the same value, 30, as its literal
     * fallback.
     */
    public static final int DEFAULT_COIN_COST = 30;

    /**
     * Page codes that callers pass as pageCode to the lookups below; they are compared as exact
     * strings against codes in the configuration, and some also select a bundled scene list in
     * defaultScenes.
     */
    public static final String PAGE_ABOUT_US_ACTIVITY = "AboutUsActivity";
    public static final String PAGE_ACCUSATION = "accusation";
    public static final String PAGE_ACHIEVEMENT = "achievement_page";
    public static final String PAGE_ACTIVITY = "activity_page";
    public static final String PAGE_ADD_NEW_ADDRESS_ACTIVITY = "AddNewAddressActivity";
    public static final String PAGE_AI_CARD = "ai_card_page";
    public static final String PAGE_AI_EXPLAIN = "ai_explain_page";
    public static final String PAGE_ALARM_SETTING_ACTIVITY = "AlarmSettingActivity";
    public static final String PAGE_ALARM_UNLOCK_ACTIVITY = "AlarmUnlockActivity";
    public static final String PAGE_ALL_COURSE_ACTIVITY = "AllCourseActivity";
    public static final String PAGE_ANALYZE_DOC_ACTIVITY = "AnalyzeDocActivity";
    public static final String PAGE_ANSWER_REPORT = "answer_report";
    public static final String PAGE_BASE_ACTIVITY = "BaseActivity";
    public static final String PAGE_BEDTIME_ACTIVITY = "BedtimeActivity";
    public static final String PAGE_CHOOSE_SUBJECT_ACTIVITY = "ChooseSubjectActivity";
    public static final String PAGE_CIRCLE = "circle";
    public static final String PAGE_COIN_RECHARGE_ACTIVITY = "CoinRechargeActivity";
    public static final String PAGE_COLLECTION_ACTIVITY = "CollectionActivity";
    public static final String PAGE_COLLECT_COURSE_ACTIVITY = "CollectCourseActivity";
    public static final String PAGE_COLLECT_EXERCISES_ACTIVITY = "CollectExercisesActivity";
    public static final String PAGE_COM_START_ACTIVITY = "ComStartActivity";
    public static final String PAGE_CONTENT_TYPE = "content_type";
    public static final String PAGE_COURSE_DETAILS = "course_details";
    public static final String PAGE_COURSE_DETAILS_ACTIVITY = "CourseDetailsActivity";
    public static final String PAGE_COURSE_PICKER = "course_picker";
    public static final String PAGE_DAILY_QUOTE_ACTIVITY = "DailyQuoteActivity";
    public static final String PAGE_DEBUG_EXPLAIN_TEST_ACTIVITY = "DebugExplainTestActivity";
    public static final String PAGE_DISCOVER = "discover_page";
    public static final String PAGE_DOC_ARTWORK = "doc_artwork";
    public static final String PAGE_DOC_ASSETS = "doc_assets";
    public static final String PAGE_DOC_CONFIRM = "doc_confirm";
    public static final String PAGE_DOC_CONFIRM_ACTIVITY = "DocConfirmActivity";
    public static final String PAGE_DOC_SCENE_PICK = "doc_scene_pick";
    public static final String PAGE_DOC_SCENE_STYLE = "doc_scene_style";
    public static final String PAGE_DOOR_GUARD_ACTIVITY = "DoorGuardActivity";
    public static final String PAGE_DOWNLOADED_VIDEO_DETAILS = "DownloadedVideoDetails";
    public static final String PAGE_DOWN_VIDEO_ACTIVITY = "DownVideoActivity";
    public static final String PAGE_DO_ERROR_ACTIVITY = "DoErrorActivity";
    public static final String PAGE_DO_EXAM = "do_exam";
    public static final String PAGE_DO_RHYME_ACTIVITY = "DoRhymeActivity";
    public static final String PAGE_EDU_J9_AFTER_SALE = "edu_j9_after_sale";
    public static final String PAGE_ERASE_MARKS_ACTIVITY = "EraseMarksActivity";
    public static final String PAGE_ERROR_CORRECTION_ACTIVITY = "ErrorCorrectionActivity";
    public static final String PAGE_ERROR_EXERCISES_ACTIVITY = "ErrorExercisesActivity";
    public static final String PAGE_ERROR_EXERCISE_LIST_ACTIVITY = "ErrorExerciseListActivity";
    public static final String PAGE_EXAM_INTRO_ACTIVITY = "ExamIntroActivity";
    public static final String PAGE_EXCHANGE_STORE = "exchange_store";
    public static final String PAGE_EXERCISE_LIST_ACTIVITY = "ExerciseListActivity";
    public static final String PAGE_EXPLAIN_MODE = "explain_mode";
    public static final String PAGE_EYE_MODE = "eye_mode";
    public static final String PAGE_FLASH_SCREEN_ACTIVITY = "FlashScreenActivity";
    public static final String PAGE_FONT_SIZE = "font_size";
    public static final String PAGE_FORGET_PASSWORD_ACTIVITY = "ForgetPasswordActivity";
    public static final String PAGE_FREE_COURSE_DETAILS = "FreeCourseDetails";
    public static final String PAGE_FREE_COURSE_MANY_DETAILS = "FreeCourseManyDetails";
    public static final String PAGE_GUARDIAN_DAILY_REPORT_ACTIVITY = "GuardianDailyReportActivity";
    public static final String PAGE_GUIDE_PAGE_ACTIVITY = "GuidePageActivity";
    public static final String PAGE_INVITE = "invite_page";
    public static final String PAGE_KOUJUE_COLLECT_ACTIVITY = "KoujueCollectActivity";
    public static final String PAGE_KOUJUE_RECITE_ACTIVITY = "KoujueReciteActivity";
    public static final String PAGE_KOUJUE_RECORD_ACTIVITY = "KoujueRecordActivity";
    public static final String PAGE_LAYER_AI_A1 = "layer.ai.A1";
    public static final String PAGE_LAYER_AI_A10 = "layer.ai.A10";
    public static final String PAGE_LAYER_AI_A11 = "layer.ai.A11";
    public static final String PAGE_LAYER_AI_A2 = "layer.ai.A2";
    public static final String PAGE_LAYER_AI_A5 = "layer.ai.A5";
    public static final String PAGE_LAYER_AI_A6 = "layer.ai.A6";
    public static final String PAGE_LAYER_AI_A7 = "layer.ai.A7";
    public static final String PAGE_LAYER_AI_A8 = "layer.ai.A8";
    public static final String PAGE_LAYER_AI_A9 = "layer.ai.A9";
    public static final String PAGE_LAYER_COIN_C1 = "layer.coin.C1";
    public static final String PAGE_LAYER_COIN_C10 = "layer.coin.C10";
    public static final String PAGE_LAYER_COIN_C2 = "layer.coin.C2";
    public static final String PAGE_LAYER_COIN_C3 = "layer.coin.C3";
    public static final String PAGE_LAYER_COIN_C4 = "layer.coin.C4";
    public static final String PAGE_LAYER_COIN_C5 = "layer.coin.C5";
    public static final String PAGE_LAYER_COIN_C6 = "layer.coin.C6";
    public static final String PAGE_LAYER_COIN_C7 = "layer.coin.C7";
    public static final String PAGE_LAYER_COIN_C8 = "layer.coin.C8";
    public static final String PAGE_LAYER_COIN_C9 = "layer.coin.C9";
    public static final String PAGE_LAYER_CONTENT_L1 = "layer.content.L1";
    public static final String PAGE_LAYER_CONTENT_L10 = "layer.content.L10";
    public static final String PAGE_LAYER_CONTENT_L11 = "layer.content.L11";
    public static final String PAGE_LAYER_CONTENT_L12 = "layer.content.L12";
    public static final String PAGE_LAYER_CONTENT_L2 = "layer.content.L2";
    public static final String PAGE_LAYER_CONTENT_L4 = "layer.content.L4";
    public static final String PAGE_LAYER_CONTENT_L5 = "layer.content.L5";
    public static final String PAGE_LAYER_CONTENT_L6 = "layer.content.L6";
    public static final String PAGE_LAYER_CONTENT_L7 = "layer.content.L7";
    public static final String PAGE_LAYER_CONTENT_L8 = "layer.content.L8";
    public static final String PAGE_LAYER_CONTENT_L9 = "layer.content.L9";
    public static final String PAGE_LAYER_DATA_D1 = "layer.data.D1";
    public static final String PAGE_LAYER_DATA_D10 = "layer.data.D10";
    public static final String PAGE_LAYER_DATA_D2 = "layer.data.D2";
    public static final String PAGE_LAYER_DATA_D3 = "layer.data.D3";
    public static final String PAGE_LAYER_DATA_D4 = "layer.data.D4";
    public static final String PAGE_LAYER_DATA_D5 = "layer.data.D5";
    public static final String PAGE_LAYER_DATA_D6 = "layer.data.D6";
    public static final String PAGE_LAYER_DATA_D7 = "layer.data.D7";
    public static final String PAGE_LAYER_DATA_D8 = "layer.data.D8";
    public static final String PAGE_LAYER_DATA_D9 = "layer.data.D9";
    public static final String PAGE_LAYER_EDU_J1 = "layer.edu.J1";
    public static final String PAGE_LAYER_EDU_J2 = "layer.edu.J2";
    public static final String PAGE_LAYER_EDU_J3 = "layer.edu.J3";
    public static final String PAGE_LAYER_EDU_J4 = "layer.edu.J4";
    public static final String PAGE_LAYER_EDU_J5 = "layer.edu.J5";
    public static final String PAGE_LAYER_EDU_J6 = "layer.edu.J6";
    public static final String PAGE_LAYER_EDU_J7 = "layer.edu.J7";
    public static final String PAGE_LAYER_EDU_J8 = "layer.edu.J8";
    public static final String PAGE_LAYER_EDU_J9 = "layer.edu.J9";
    public static final String PAGE_LAYER_NAV = "layer_nav";
    public static final String PAGE_LAYER_OPS_O1 = "layer.ops.O1";
    public static final String PAGE_LAYER_OPS_O10 = "layer.ops.O10";
    public static final String PAGE_LAYER_OPS_O4 = "layer.ops.O4";
    public static final String PAGE_LAYER_OPS_O5 = "layer.ops.O5";
    public static final String PAGE_LAYER_OPS_O7 = "layer.ops.O7";
    public static final String PAGE_LAYER_OPS_O8 = "layer.ops.O8";
    public static final String PAGE_LAYER_OPS_O9 = "layer.ops.O9";
    public static final String PAGE_LAYER_PAGE_INDEX_ACTIVITY = "LayerPageIndexActivity";
    public static final String PAGE_LAYER_PRODUCT_P1 = "layer.product.P1";
    public static final String PAGE_LAYER_PRODUCT_P10 = "layer.product.P10";
    public static final String PAGE_LAYER_PRODUCT_P2 = "layer.product.P2";
    public static final String PAGE_LAYER_PRODUCT_P3 = "layer.product.P3";
    public static final String PAGE_LAYER_PRODUCT_P4 = "layer.product.P4";
    public static final String PAGE_LAYER_PRODUCT_P5 = "layer.product.P5";
    public static final String PAGE_LAYER_PRODUCT_P6 = "layer.product.P6";
    public static final String PAGE_LAYER_PRODUCT_P7 = "layer.product.P7";
    public static final String PAGE_LAYER_PRODUCT_P8 = "layer.product.P8";
    public static final String PAGE_LAYER_SALE_S1 = "layer.sale.S1";
    public static final String PAGE_LAYER_SALE_S10 = "layer.sale.S10";
    public static final String PAGE_LAYER_SALE_S2 = "layer.sale.S2";
    public static final String PAGE_LAYER_SALE_S3 = "layer.sale.S3";
    public static final String PAGE_LAYER_SALE_S4 = "layer.sale.S4";
    public static final String PAGE_LAYER_SALE_S5 = "layer.sale.S5";
    public static final String PAGE_LAYER_SALE_S6 = "layer.sale.S6";
    public static final String PAGE_LAYER_SALE_S7 = "layer.sale.S7";
    public static final String PAGE_LAYER_SALE_S8 = "layer.sale.S8";
    public static final String PAGE_LAYER_SALE_S9 = "layer.sale.S9";
    public static final String PAGE_LAYER_TASK_T1 = "layer.task.T1";
    public static final String PAGE_LAYER_TASK_T10 = "layer.task.T10";
    public static final String PAGE_LAYER_TASK_T2 = "layer.task.T2";
    public static final String PAGE_LAYER_TASK_T3 = "layer.task.T3";
    public static final String PAGE_LAYER_TASK_T4 = "layer.task.T4";
    public static final String PAGE_LAYER_TASK_T5 = "layer.task.T5";
    public static final String PAGE_LAYER_TASK_T8 = "layer.task.T8";
    public static final String PAGE_LAYER_TASK_T9 = "layer.task.T9";
    public static final String PAGE_LAYER_USER_U1 = "layer.user.U1";
    public static final String PAGE_LAYER_USER_U10 = "layer.user.U10";
    public static final String PAGE_LAYER_USER_U11 = "layer.user.U11";
    public static final String PAGE_LAYER_USER_U2 = "layer.user.U2";
    public static final String PAGE_LAYER_USER_U3 = "layer.user.U3";
    public static final String PAGE_LAYER_USER_U4 = "layer.user.U4";
    public static final String PAGE_LAYER_USER_U5 = "layer.user.U5";
    public static final String PAGE_LAYER_USER_U6 = "layer.user.U6";
    public static final String PAGE_LAYER_USER_U7 = "layer.user.U7";
    public static final String PAGE_LAYER_USER_U8 = "layer.user.U8";
    public static final String PAGE_LAYER_USER_U9 = "layer.user.U9";
    public static final String PAGE_LAYER_VIP_V1 = "layer.vip.V1";
    public static final String PAGE_LAYER_VIP_V10 = "layer.vip.V10";
    public static final String PAGE_LAYER_VIP_V2 = "layer.vip.V2";
    public static final String PAGE_LAYER_VIP_V3 = "layer.vip.V3";
    public static final String PAGE_LAYER_VIP_V4 = "layer.vip.V4";
    public static final String PAGE_LAYER_VIP_V5 = "layer.vip.V5";
    public static final String PAGE_LAYER_VIP_V6 = "layer.vip.V6";
    public static final String PAGE_LAYER_VIP_V7 = "layer.vip.V7";
    public static final String PAGE_LAYER_VIP_V8 = "layer.vip.V8";
    public static final String PAGE_LAYER_VIP_V9 = "layer.vip.V9";
    public static final String PAGE_LEARN_DETAILS_ACTIVITY = "LearnDetailsActivity";
    public static final String PAGE_LEVEL_MAP_ACTIVITY = "LevelMapActivity";
    public static final String PAGE_LOGIN_ACTIVITY = "LoginActivity";
    public static final String PAGE_LOOK_EXPRESS_ACTIVITY = "LookExpressActivity";
    public static final String PAGE_MAIN_ACTIVITY = "MainActivity";
    public static final String PAGE_MANUAL_ENTRY = "manual_entry";
    public static final String PAGE_MESSAGE_CENTER_ACTIVITY = "MessageCenterActivity";
    public static final String PAGE_MIND_MAP_ACTIVITY = "MindMapActivity";
    public static final String PAGE_MINE = "mine_page";
    public static final String PAGE_MODEL3D_ACTIVITY = "Model3dActivity";
    public static final String PAGE_MODEL3D_LIST_ACTIVITY = "Model3dListActivity";
    public static final String PAGE_MODIFY_PASSWORD_ACTIVITY = "ModifyPasswordActivity";
    public static final String PAGE_MY_ASSETS = "my_assets";
    public static final String PAGE_MY_SETTING_ACTIVITY = "MySettingActivity";
    public static final String PAGE_NEWS_DETAIL_ACTIVITY = "NewsDetailActivity";
    public static final String PAGE_NEWS_LIST = "news_list";
    public static final String PAGE_NEWS_LIST_ACTIVITY = "NewsListActivity";
    public static final String PAGE_NOTICE_ACTIVITY = "NoticeActivity";
    public static final String PAGE_NURSE_CALC_ACTIVITY = "NurseCalcActivity";
    public static final String PAGE_NURSE_CIRCLE = "nurse_circle";
    public static final String PAGE_NURSE_EXAM_BANK_ACTIVITY = "NurseExamBankActivity";
    public static final String PAGE_NURSE_SBAR_ACTIVITY = "NurseSbarActivity";
    public static final String PAGE_NURSE_SCALE_ACTIVITY = "NurseScaleActivity";
    public static final String PAGE_NURSE_SHIFT_ACTIVITY = "NurseShiftActivity";
    public static final String PAGE_NURSE_WORKBENCH_ACTIVITY = "NurseWorkbenchActivity";
    public static final String PAGE_OFFLINE_VIDEO = "offline_video";
    public static final String PAGE_OFFLINE_VIDEO_PLAY_ACTIVITY = "OfflineVideoPlayActivity";
    public static final String PAGE_OPEN_PAGE_ACTIVITY = "OpenPageActivity";
    public static final String PAGE_OPS_O1_BANNER_SLOT = "ops_o1_banner_slot";
    public static final String PAGE_OPS_O5_REACH_POLICY = "ops_o5_reach_policy";
    public static final String PAGE_OPS_O7_VERSION = "ops_o7_version";
    public static final String PAGE_OPS_O8_COMMERCE = "ops_o8_commerce";
    public static final String PAGE_ORDER = "order_page";
    public static final String PAGE_ORDER_COURSE_ACTIVITY = "OrderCourseActivity";
    public static final String PAGE_ORDER_DETAILS_ACTIVITY = "OrderDetailsActivity";
    public static final String PAGE_OVERDUE_COURSE_ACTIVITY = "OverdueCourseActivity";
    public static final String PAGE_PACKAGE = "package_page";
    public static final String PAGE_PAY_FAIL_ACTIVITY = "PayFailActivity";
    public static final String PAGE_PAY_H5_WEB_ACTIVITY = "PayH5WebActivity";
    public static final String PAGE_PAY_RESULT_ACTIVITY = "PayResultActivity";
    public static final String PAGE_PERMISSION_ACTIVITY = "PermissionActivity";
    public static final String PAGE_PK_ACTIVITY = "PkActivity";
    public static final String PAGE_POMODORO_ACTIVITY = "PomodoroActivity";
    public static final String PAGE_POMODORO_GUARD_ACTIVITY = "PomodoroGuardActivity";
    public static final String PAGE_PRACTICE_ACTIVITY = "PracticeActivity";
    public static final String PAGE_PRACTICE_MODE = "practice_mode";
    public static final String PAGE_PRACTICE_RESULT_ACTIVITY = "PracticeResultActivity";
    public static final String PAGE_PRODUCT_P1_CATEGORY = "product_p1_category";
    public static final String PAGE_PRODUCT_P2_SKU = "product_p2_sku";
    public static final String PAGE_PRODUCT_P3_SPEC = "product_p3_spec";
    public static final String PAGE_PRODUCT_P4_PRICE = "product_p4_price";
    public static final String PAGE_PROFILE = "profile_page";
    public static final String PAGE_QUESTION_BANK = "question_bank_home";
    public static final String PAGE_QUESTION_BANK_DETAIL_ACTIVITY = "QuestionBankDetailActivity";
    public static final String PAGE_QUICK_QUESTION_ACTIVITY = "QuickQuestionActivity";
    public static final String PAGE_RANK = "rank_page";
    public static final String PAGE_READ_MODE = "read_mode";
    public static final String PAGE_RELATE = "relate_page";
    public static final String PAGE_RELEASE_EVALUATION_ACTIVITY = "ReleaseEvaluationActivity";
    public static final String PAGE_REPORT = "report_page";
    public static final String PAGE_REVIEW_CARDS = "review_cards";
    public static final String PAGE_SALE_S5_MSG_TOUCH = "sale_s5_msg_touch";
    public static final String PAGE_SEARCH = "search_page";
    public static final String PAGE_SEARCH_ACTIVITY = "SearchActivity";
    public static final String PAGE_SEARCH_MORE_ACTIVITY = "SearchMoreActivity";
    public static final String PAGE_SET_PASSWORD_ACTIVITY = "SetPasswordActivity";
    public static final String PAGE_SRS_REVIEW_ACTIVITY = "SrsReviewActivity";
    public static final String PAGE_STUDENT_COMMENT_ACTIVITY = "StudentCommentActivity";
    public static final String PAGE_STUDY_PLAN_ACTIVITY = "StudyPlanActivity";
    public static final String PAGE_TASK_CENTER = "task_center";
    public static final String PAGE_UNLOCK_ZONE = "unlock_zone";
    public static final String PAGE_UPGRADE_NOTICE_ACTIVITY = "UpgradeNoticeActivity";
    public static final String PAGE_UPLOAD_DOC = "upload_doc";
    public static final String PAGE_UPLOAD_DOC_ACTIVITY = "UploadDocActivity";
    public static final String PAGE_USER_ADDRESS_ACTIVITY = "UserAddressActivity";
    public static final String PAGE_USER_RULES_WEB_ACTIVITY = "UserRulesWebActivity";
    public static final String PAGE_VIDEO = "video_page";
    public static final String PAGE_VIP = "vip_page";
    public static final String PAGE_VIP_CENTER_ACTIVITY = "VipCenterActivity";
    public static final String PAGE_WEB_ACTIVITY = "WebActivity";
    public static final String PAGE_WRONG_GROUP_SPECIAL_ACTIVITY = "WrongGroupSpecialActivity";
    public static final String PAGE_W_X_ENTRY_ACTIVITY = "WXEntryActivity";
    public static final String PAGE_W_X_PAY_ENTRY_ACTIVITY = "WXPayEntryActivity";
    public static final String PAGE_XUEBA_NOTE_DETAIL = "xueba_note_detail";
    public static final String PAGE_XUEBA_NOTE_LIST = "xueba_note_list";
    public static final String PAGE_XUEBA_NOTE_LIST_ACTIVITY = "XuebaNoteListActivity";

    /**
     * Becomes true after the first load attempt even when neither the cache nor the asset could be
     * read, leaving cachedJson null; while true, configJson returns without locking, and only
     * resetCache turns it back to false.
     */
    private static volatile boolean loaded = false;

    /**
     * Configuration text in effect, after the local-only keys are merged in; every query reads
     * this string.
     */
    private static volatile String cachedJson = null;

    /**
     * Where the current text came from: "cache" or "asset", or null when nothing was found; it is
     * only logged and returned by currentSource.
     */
    private static volatile String source = null;

    /**
     * Set before a refresh thread starts and cleared in its finally block, so a second
     * refreshAsync returns at once while one is running.
     */
    private static volatile boolean refreshing = false;

    /**
     * Text exactly as read from disk or downloaded, before merging; applyConfig compares new
     * downloads with this, because the merged cachedJson would never equal a plain download once
     * keys were added.
     */
    private static volatile String rawJson = null;

    /**
     * Set by applyConfig as soon as a download passes validation, even if unchanged; download and
     * refreshNowEx read it to tell "nothing new" apart from "nothing usable".
     */
    private static volatile boolean lastDownloadOk = false;

    /**
     * One-entry parse cache for parsedConfig: the last string instance parsed and its JSONObject,
     * both guarded by the class lock.
     */
    private static String parsedFrom = null;

    private static JSONObject parsedObj = null;

    private RenderConfigProvider() {}

    /**
     * Reads packaging.axis.defaultCoinCost. Any failure, including a missing configuration or one
     * that does not parse, yields 30.
     */
    public static int defaultCoinCost(Context ctx) {
        try {
            JSONObject root = new JSONObject(configJson(ctx));
            JSONObject pkg = PageRenderParser.packagingOf(root);
            JSONObject axis = pkg == null ? null : pkg.optJSONObject("axis");
            // A missing axis or key gives 30; a negative value is also replaced with 30, so -5
            // returns 30 while 0 stays 0.
            int v = axis == null ? 30 : axis.optInt("defaultCoinCost", 30);
            return v >= 0 ? v : 30;
        } catch (Exception ignore) {
            return 30;
        }
    }

    /**
     * Prefers the application context so the refresh thread and file paths do not keep an Activity
     * alive; falls back to the given context when none is returned or the call throws.
     */
    private static Context appCtx(Context ctx) {
        if (ctx == null) return null;
        try {
            Context a = ctx.getApplicationContext();
            return a != null ? a : ctx;
        } catch (Exception e) {
            return ctx;
        }
    }

    /**
     * Cache lives in the internal files directory under CACHE_NAME; null context gives a null
     * file, which readFile and writeFile treat as "no cache".
     */
    private static File cacheFile(Context app) {
        return app == null ? null : new File(app.getFilesDir(), CACHE_NAME);
    }

    /**
     * Returns null for a missing file or any read error, which configJson takes as "no cache" and
     * moves on to the bundled asset.
     */
    private static String readFile(File f) {
        if (f == null || !f.exists()) return null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(f);
            return readStream(in);
        } catch (Exception e) {
            return null;
        } finally {
            close(in);
        }
    }

    // Writes to a temp file first and then renames it over the target.
    private static boolean writeFile(File f, String content) {
        // A null target fails at once; content must be non-null, otherwise getBytes throws and the
        // catch returns false.
        if (f == null) return false;
        File tmp = new File(f.getAbsolutePath() + ".tmp");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(tmp);
            out.write(content.getBytes("UTF-8"));
            out.flush();
            // The stream is closed and nulled before the rename so the bytes are on disk first and
            // the finally block does not close it twice.
            close(out);
            out = null;
            if (!tmp.renameTo(f)) {
                // If renaming over an existing file fails, the old file is deleted and the rename
                // retried; false is returned when either step fails, and the old cache may then be
                // gone.
                if (f.delete() && tmp.renameTo(f)) return true;
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "写缓存失败：" + e);
            return false;
        } finally {
            close(out);
            // Removes a leftover temp file after any failed write so the next attempt starts
            // clean.
            if (tmp.exists() && !tmp.equals(f)) tmp.delete();
        }
    }

    /**
     * Reads the bundled ASSET; returns null and logs a warning when it is absent or unreadable,
     * leaving configJson with no configuration.
     */
    private static String readAsset(Context app) {
        if (app == null) return null;
        InputStream in = null;
        try {
            in = app.getAssets().open(ASSET);
            return readStream(in);
        } catch (Exception e) {
            Log.w(TAG, "内置资产读取失败：" + e);
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * Reads the whole stream into memory and decodes it as UTF-8; it does not close the stream, so
     * callers must do that. Any read error returns null rather than partial text.
     */
    private static String readStream(InputStream in) {
        if (in == null) return null;
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) > 0) buf.write(b, 0, n);
            return new String(buf.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Closes quietly; null is accepted and close failures are ignored so cleanup in finally blocks
     * cannot throw.
     */
    private static void close(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Exception ignore) {
        }
    }

    // Adds keys that exist only in the bundled local asset; keys already in the remote config win.
    private static String mergeLocalOnly(Context app, String remoteJson) {
        // Null or empty remote text is passed through unchanged, as is everything when LOCAL_ASSET
        // is absent, unreadable or blank.
        if (app == null || remoteJson == null || remoteJson.isEmpty()) return remoteJson;
        InputStream in = null;
        String localRaw;
        try {
            in = app.getAssets().open(LOCAL_ASSET);
            localRaw = readStream(in);
        } catch (Exception none) {
            return remoteJson;
        } finally {
            RenderConfigProvider.close(in);
        }
        if (localRaw == null || localRaw.trim().isEmpty()) return remoteJson;

        try {
            JSONObject target = new JSONObject(remoteJson);
            JSONObject local = new JSONObject(localRaw);
            boolean added = false;
            java.util.Iterator<String> it = local.keys();
            while (it.hasNext()) {
                String key = it.next();
                // "packaging" is merged one level deep: for example remote {packaging:{a:1}} with
                // local {packaging:{a:2,b:3}} gives {packaging:{a:1,b:3}}. If the remote
                // "packaging" is not an object, optJSONObject yields null and a new object holding
                // the local keys replaces it.
                if ("packaging".equals(key)) {
                    JSONObject lp = local.optJSONObject("packaging");
                    if (lp == null) continue;
                    JSONObject tp = target.optJSONObject("packaging");
                    if (tp == null) {
                        tp = new JSONObject();
                        target.put("packaging", tp);
                    }
                    java.util.Iterator<String> kit = lp.keys();
                    while (kit.hasNext()) {
                        String k = kit.next();
                        if (!tp.has(k)) {
                            tp.put(k, lp.get(k));
                            added = true;
                            Log.i(TAG, "本地专有键补入：packaging." + k + "（中台无此列，过渡态）");
                        }
                    }
                    continue;
                }
                // Every other top-level key is copied whole only when the remote text lacks it;
                // nested values under an existing key are not merged.
                if (!target.has(key)) {
                    target.put(key, local.get(key));
                    added = true;
                    Log.i(TAG, "本地专有键补入：" + key + "（中台无此列，过渡态）");
                }
            }
            // Returns the very same remote string when nothing was added, so the string instance
            // stays stable for parsedConfig's identity check.
            return added ? target.toString() : remoteJson;
        } catch (Exception e) {
            Log.w(TAG, "本地专有键合并失败（按未合并处理）：" + e);
            return remoteJson;
        }
    }

    /**
     * Lazily loads the configuration once, then returns the cached text. Null is returned when no
     * usable context exists (nothing is cached then) or when neither cache nor asset was found.
     */
    private static String configJson(Context ctx) {
        if (loaded) return cachedJson;
        Context app = appCtx(ctx);
        if (app == null) {
            Log.w(TAG, "无有效 Context，本次不加载也不缓存");
            return null;
        }
        // Double-checked loading: the volatile flag gives a lock-free fast path, and the second
        // check stops two threads from both loading.
        synchronized (RenderConfigProvider.class) {
            if (loaded) return cachedJson;
            String text = readFile(cacheFile(app));
            String src = text == null ? null : "cache";
            if (text == null) {
                text = readAsset(app);
                if (text != null) src = "asset";
            }
            // rawJson keeps the unmerged text so a later download identical to the cache is
            // recognised as unchanged.
            rawJson = text;
            try {
                text = mergeLocalOnly(app, text);
            } catch (Throwable t) {
                Log.w(TAG, "[Config] 本地专有键合并失败，按线上原样使用", t);
            }
            cachedJson = text;
            source = src;
            // loaded is set before the binders run because syncAccessLevel calls configJson again;
            // with the flag already true that inner call returns cachedJson instead of loading a
            // second time.
            loaded = true;
            // Each binder is wrapped separately so one failing binder does not stop the others or
            // undo the load.
            try { RemotePackaging.applyFrom(app, cachedJson); }
            catch (Throwable t) { Log.w(TAG, "[Config] 包装参数落地失败", t); }
            try { FormRenderMap.bindFromDoc(cachedJson); }
            catch (Throwable t) { Log.w(TAG, "[Config] 版式表绑定失败", t); }
            try { AxisCatalog.loadEdges(cachedJson); }
            catch (Throwable t) { Log.w(TAG, "[Config] 轴目录绑定失败", t); }
            try { syncAccessLevel(app); }
            catch (Throwable t) { Log.w(TAG, "[Config] 访问级别落地失败", t); }
        }
        Log.i(TAG, "生效来源=" + source + "，长度="
                + (cachedJson == null ? 0 : cachedJson.length()));
        // A refresh is only started from the loading path; later calls take the fast return above,
        // so ongoing refreshes after that come from touch.
        refreshAsync(app);
        return cachedJson;
    }

    /**
     * Starts a throttled background refresh without loading or returning the configuration; does
     * nothing for a null context.
     */
    public static void touch(Context ctx) {
        Context app = appCtx(ctx);
        if (app == null) return;
        refreshAsync(app);
    }

    /**
     * Runs download on a new thread and swallows any failure so the current configuration stays in
     * use.
     */
    private static void refreshAsync(final Context app) {
        if (app == null || refreshing) return;
        // Throttle example: last valid download at 100000 ms and now 130000 ms gives 30000 <
        // 60000, so no refresh. Failed downloads do not update the timestamp, so they can be
        // retried on the next call.
        if (!hasUrlOverride(app) && System.currentTimeMillis() - lastRefresh(app) < REFRESH_INTERVAL_MS) {
            return;
        }
        // The flag is set before the thread starts and cleared in its finally block, even when
        // download throws.
        refreshing = true;
        new Thread(new Runnable() {
            @Override public void run() {
                try { download(app); }
                catch (Throwable t) { Log.w(TAG, "刷新失败（已忽略，继续用当前配置）：" + t); }
                finally { refreshing = false; }
            }
        }, "render-config-refresh").start();
    }

    /**
     * Downloads on the calling thread, blocking for up to the fetch timeouts; returns true only
     * when new content was written and applied. It ignores the throttle and the refreshing flag.
     */
    public static boolean refreshNow(Context ctx) {
        Context app = appCtx(ctx);
        if (app == null) return false;
        return download(app);
    }

    /**
     * Clears lastDownloadOk first so a stale true from an earlier download cannot turn a failure
     * into UNCHANGED.
     */
    public static int refreshNowEx(Context ctx) {
        Context app = appCtx(ctx);
        if (app == null) return REFRESH_FAILED;
        lastDownloadOk = false;
        boolean updated = download(app);
        // Example: a valid download equal to rawJson sets lastDownloadOk but download returns
        // false, giving REFRESH_UNCHANGED.
        return !lastDownloadOk ? REFRESH_FAILED : (updated ? REFRESH_UPDATED : REFRESH_UNCHANGED);
    }

    /**
     * Returns the merged text in effect, not rawJson, and turns any failure into null.
     */
    public static String rawConfigJson(Context ctx) {
        try { return configJson(ctx); } catch (Exception e) { return null; }
    }

    /**
     * Short content hash of the configuration in effect, usable to tell whether two reads saw the
     * same text; "" when there is none.
     */
    public static String configFingerprint(Context ctx) {
        try { return fingerprintOf(configJson(ctx)); } catch (Exception e) { return ""; }
    }

    /**
     * SHA-256 of the UTF-8 bytes, truncated to the first 6 bytes and written as 12 lowercase hex
     * digits; null or empty input gives "".
     */
    private static String fingerprintOf(String s) {
        if (s == null || s.isEmpty()) return "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // "%02x" pads each byte to two digits, so bytes 0x0a and 0xff become "0aff"; six bytes
            // always give 12 characters.
            for (int i = 0; i < 6 && i < d.length; i++) {
                sb.append(String.format("%02x", d[i]));
            }
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    /**
     * Tries the API address first when the override names one, then the CDN address; returns true
     * only when a new configuration was applied.
     */
    private static boolean download(Context app) {
        String apiUrl = apiUrl(app);
        if (apiUrl != null) {
            lastDownloadOk = false;
            if (applyConfig(app, fetch(app, apiUrl, true), "接口")) return true;
            // A valid but unchanged API answer ends the refresh here, so the CDN copy cannot
            // overwrite newer content the API already confirmed.
            if (lastDownloadOk) {
                Log.i(TAG, "接口已是最新（内容无变化），不回落 CDN —— 避免旧快照降级覆盖");
                return false;
            }
            Log.w(TAG, "接口路径未取到有效配置，回落 CDN");
        }
        // Also reached when the API fetch failed or returned invalid text; baseUrl then yields
        // CONFIG_URL, because an override containing "/renderConfig" is not used for the CDN.
        return applyConfig(app, fetch(app, baseUrl(app), false), "CDN");
    }

    /**
     * Validates, persists and activates one downloaded text; false means empty, invalid, unchanged
     * or not saved. Exceptions from the binders here are not caught and propagate out of download.
     */
    private static boolean applyConfig(Context app, String json, String tag) {
        if (json == null || json.trim().isEmpty()) {
            Log.w(TAG, tag + "内容为空，忽略");
            return false;
        }
        // Guards against bodies that are not configuration, such as an error page sent with status
        // 200, replacing a working cache.
        if (!looksLikeConfig(json)) {
            Log.w(TAG, tag + "内容不是合法配置，丢弃（长度=" + json.length() + "）");
            return false;
        }
        // Counting starts here: any valid download, changed or not, marks success and restarts the
        // 60-second throttle.
        lastDownloadOk = true;
        markRefreshed(app);
        if (json.equals(rawJson)) {
            Log.i(TAG, tag + "无变化，跳过落盘");
            return false;
        }
        // The new text becomes active in memory only after it is saved, so a failed write leaves
        // the old configuration fully in place.
        if (!writeFile(cacheFile(app), json)) {
            Log.w(TAG, "落盘失败");
            return false;
        }
        // Same order as the first load: raw text, merged text, source and flag first, then the
        // binders, which read the new cachedJson.
        rawJson = json;
        cachedJson = mergeLocalOnly(app, json);
        source = "cache";
        loaded = true;
        RemotePackaging.applyFrom(app, cachedJson);
        FormRenderMap.bindFromDoc(cachedJson);
        AxisCatalog.loadEdges(cachedJson);
        syncAccessLevel(app);
        Log.i(TAG, tag + "配置已更新并生效，长度=" + json.length());
        // Listeners and tracked views are told only after every binder has run without throwing.
        notifyConfigChanged();
        return true;
    }

    /**
     * Returns the response body for HTTP 200 and null for any other status or any exception,
     * including connection failure or timeout.
     */
    private static String fetch(Context app, String url, boolean apiMode) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("Accept", "application/json");
            if (apiMode) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The API request is a JSON POST carrying the stored user_id, with pageCode and
                // courseTypeId left empty; the id is inserted into the body text as is.
                String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
                String body = "{\"pageCode\":\"\",\"courseTypeId\":\"\",\"userId\":\""
                        + (uid == null ? "" : uid) + "\"}";
                OutputStream os = conn.getOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.flush();
                os.close();
            } else {
                conn.setRequestMethod("GET");
            }
            int code = conn.getResponseCode();
            if (code != 200) {
                Log.w(TAG, (apiMode ? "接口" : "CDN") + "拉取失败 HTTP " + code + " ← " + url);
                return null;
            }
            return readStream(conn.getInputStream());
        } catch (Throwable t) {
            Log.w(TAG, (apiMode ? "接口" : "CDN") + "拉取异常：" + t);
            return null;
        } finally {
            // The connection is always disconnected, including after a non-200 status or an
            // exception.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Only an override whose first line contains "/renderConfig" counts as an API address;
     * otherwise null, and download goes straight to the CDN.
     */
    private static String apiUrl(Context app) {
        String url = overrideUrl(app);
        if (url != null && url.contains("/renderConfig")) {
            Log.i(TAG, "使用调试覆盖地址（接口）：" + url);
            return url;
        }
        return null;
    }

    /**
     * A text qualifies when it parses as a JSON object with a "pages" array or a "data" object;
     * anything else, including non-JSON, is rejected.
     */
    private static boolean looksLikeConfig(String json) {
        try {
            JSONObject root = new JSONObject(json);
            return root.optJSONArray("pages") != null || root.optJSONObject("data") != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * An override not containing "/renderConfig" replaces CONFIG_URL; an API-style override is
     * left for apiUrl, and the CDN then uses CONFIG_URL.
     */
    private static String baseUrl(Context app) {
        String override = overrideUrl(app);
        if (override != null && !override.contains("/renderConfig")) {
            Log.i(TAG, "使用调试覆盖地址：" + override);
            return override;
        }
        return CONFIG_URL;
    }

    /**
     * Unlike overrideUrl, this checks only that the whole trimmed file starts with "http", without
     * taking the first line; it reads the file on every refreshAsync call.
     */
    private static boolean hasUrlOverride(Context app) {
        if (app == null) return false;
        String f = readFile(new File(app.getFilesDir(), URL_OVERRIDE_NAME));
        return f != null && f.trim().startsWith("http");
    }

    private static String overrideUrl(Context app) {
        if (app == null) return null;
        String f = readFile(new File(app.getFilesDir(), URL_OVERRIDE_NAME));
        if (f == null) return null;
        String u = f.trim();
        int nl = u.indexOf('\n');
        // nl > 0 skips cutting when there is no newline, and after the trim a newline cannot be
        // first.
        if (nl > 0) u = u.substring(0, nl).trim();
        return u.startsWith("http") ? u : null;
    }

    /**
     * Missing value or any preference failure gives 0, so the throttle check passes and a refresh
     * starts.
     */
    private static long lastRefresh(Context app) {
        try {
            return AppPreferences.getInstance().getLong(SP_LAST_REFRESH, 0L);
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Stores the current wall-clock time; failures are ignored and only mean the next refresh is
     * not throttled.
     */
    private static void markRefreshed(Context app) {
        try {
            AppPreferences.getInstance().putLong(SP_LAST_REFRESH, System.currentTimeMillis());
        } catch (Exception ignore) {
        }
    }

    /**
     * Copy-on-write so notifyConfigChanged can iterate on the main thread while other threads add
     * or remove listeners.
     */
    private static final List<OnConfigChanged> LISTENERS = new CopyOnWriteArrayList<>();

    /**
     * Updated with the hash of cachedJson on each applied refresh, before any listener runs.
     */
    private static volatile String fingerprint;

    /**
     * Bound to the main looper so view updates and listener callbacks after a background refresh
     * run on the UI thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * One TextView bound to a copy slot so it can be set again after a refresh. values non-null
     * means templated text (templateOnly selects strict mode); otherwise fmtRes non-zero means a
     * string resource format, and 0 means plain text.
     */
    private static final class CopyBinding {
        /**
         * Held weakly so the registry does not keep views alive; bindings with cleared views are
         * dropped in reapplyCopyBindings.
         */
        final WeakReference<TextView> view;
        final String page;
        final String slot;
        final CharSequence fallback;
        final int fmtRes;
        final Object[] values;
        final boolean templateOnly;
        CopyBinding(TextView view, String page, String slot,
                    CharSequence fallback, int fmtRes, Object[] values) {
            this(view, page, slot, fallback, fmtRes, values, false);
        }

        CopyBinding(TextView view, String page, String slot,
                    CharSequence fallback, int fmtRes,
                    Object[] values, boolean templateOnly) {
            this.view = new WeakReference<>(view);
            this.page = page;
            this.slot = slot;
            this.fallback = fallback;
            this.fmtRes = fmtRes;
            this.values = values;
            this.templateOnly = templateOnly;
        }
    }

    /**
     * Registry of bound views; copy-on-write so reapplyCopyBindings can remove dead entries while
     * iterating.
     */
    private static final List<CopyBinding> COPY_BINDINGS = new CopyOnWriteArrayList<>();

    public interface OnConfigChanged {
        void onConfigChanged();
    }

    /**
     * Ignores null and listeners already present by equals; listeners are held strongly until
     * removeConfigListener is called.
     */
    public static void addConfigListener(OnConfigChanged l) {
        if (l != null && !LISTENERS.contains(l)) LISTENERS.add(l);
    }


    public static void removeConfigListener(OnConfigChanged l) {
        if (l != null) LISTENERS.remove(l);
    }

    /**
     * Runs on the refresh thread and hands the work to the main thread; the fingerprint is updated
     * even when there is no one to notify.
     */
    private static void notifyConfigChanged() {
        fingerprint = fingerprintOf(cachedJson);
        if (LISTENERS.isEmpty() && COPY_BINDINGS.isEmpty()) return;
        MAIN_HANDLER.post(new Runnable() {
            @Override public void run() {
                reapplyCopyBindings();
                for (OnConfigChanged l : LISTENERS) {
                    // Each listener is isolated, so one throwing does not stop the rest.
                    try { l.onConfigChanged(); }
                    catch (Throwable t) { LogUtils.logIgnored(t); }
                }
            }
        });
    }

    /**
     * Scene list for a page, in order of preference: axis entries for the page, then the page's
     * own scene data, then the bundled list for known codes. An empty list is returned rather than
     * null.
     */
    public static List<SceneConfig> load(Context ctx, String pageCode) {
        String json = configJson(ctx);
        List<SceneConfig> docLists = docScenes(ctx, json, pageCode);
        if (docLists != null) return docLists;
        if (PageRenderParser.hasPage(json, pageCode)) {
            List<SceneConfig> parsed = PageRenderParser.parseScenes(json, pageCode);
            // The page exists in the configuration but its scenes did not parse, so an empty list
            // is returned instead of falling back to the bundled one.
            return parsed == null ? new java.util.ArrayList<SceneConfig>() : parsed;
        }
        return defaultScenes(pageCode);
    }

    // Scene lists bundled with the app, used when the config has neither axis entries nor the page.
    private static List<SceneConfig> defaultScenes(String pageCode) {
        if (pageCode == null) return new ArrayList<>();
        if (PAGE_QUESTION_BANK.equals(pageCode)) return ScenesConfig.questionBankScenes();
        if (PAGE_PRACTICE_MODE.equals(pageCode)) return ScenesConfig.practiceModes();
        if (PAGE_PROFILE.equals(pageCode)) return ScenesConfig.profileScenes();
        if (PAGE_REPORT.equals(pageCode)) return ScenesConfig.reportScenes();
        if (PAGE_ORDER.equals(pageCode)) return ScenesConfig.orderScenes();
        if (PAGE_ACHIEVEMENT.equals(pageCode)) return ScenesConfig.achievementScenes();
        if (PAGE_RANK.equals(pageCode)) return ScenesConfig.rankScenes();
        if (PAGE_AI_EXPLAIN.equals(pageCode)) return ScenesConfig.aiExplainScenes();
        if (PAGE_AI_CARD.equals(pageCode)) return ScenesConfig.aiCardScenes();
        if (PAGE_RELATE.equals(pageCode)) return ScenesConfig.relateScenes();
        if (PAGE_PACKAGE.equals(pageCode)) return ScenesConfig.packageScenes();
        if (PAGE_ACTIVITY.equals(pageCode)) return ScenesConfig.activityScenes();
        if (PAGE_INVITE.equals(pageCode)) return ScenesConfig.inviteScenes();
        if (PAGE_ACCUSATION.equals(pageCode)) return ScenesConfig.feedbackScenes();
        if (PAGE_CONTENT_TYPE.equals(pageCode)) return ScenesConfig.contentTypes();
        if (PAGE_NURSE_CIRCLE.equals(pageCode)) return ScenesConfig.circleScenes();
        if (PAGE_RHYME.equals(pageCode)) return ScenesConfig.mnemonicScenes();
        if (PAGE_VIDEO.equals(pageCode)) return ScenesConfig.videoScenes();
        return new ArrayList<>();
    }

    /**
     * Access level named for the page, or "free" when the configuration gives none.
     */
    public static String contentAccessLevel(Context ctx, String pageCode) {
        String lv = PageRenderParser.contentAccessLevel(configJson(ctx), pageCode);
        return lv == null ? "free" : lv;
    }
    /**
     * Finds the first packaging.axis.contents row matching all three codes exactly; null for any
     * blank argument, no match or a parse failure.
     */
    public static JSONObject axisContentOverride(Context ctx, String listCode,
                                                 String contentKind, String contentId) {
        if (ctx == null || listCode == null || listCode.isEmpty()
                || contentKind == null || contentKind.isEmpty()
                || contentId == null || contentId.isEmpty()) return null;
        try {
            JSONObject root = new JSONObject(configJson(ctx));
            JSONObject pkg = PageRenderParser.packagingOf(root);
            JSONObject axis = pkg == null ? null : pkg.optJSONObject("axis");
            JSONArray contents = axis == null ? null : axis.optJSONArray("contents");
            for (int i = 0; contents != null && i < contents.length(); i++) {
                JSONObject row = contents.optJSONObject(i);
                if (row == null) continue;
                if (!listCode.equals(row.optString("listCode", ""))) continue;
                if (!contentKind.equals(row.optString("contentKind", ""))) continue;
                if (!contentId.equals(row.optString("contentId", ""))) continue;
                return row;
            }
            return null;
        } catch (Exception e) {
            Log.w(TAG, "packaging.axis.contents 解析失败：" + e.getMessage());
            return null;
        }
    }

    /**
     * Delegates to PageRenderParser with the current text; no defaults are added here.
     */
    public static LinkedHashMap<String, JSONObject> keyedCells(Context ctx, String pageCode, String zoneKey) {
        return PageRenderParser.keyedCells(configJson(ctx), pageCode, zoneKey);
    }

    /**
     * Looks the key up in the page's key-to-entry map; a blank key returns null without reading
     * the configuration.
     */
    public static JSONObject keyedEntryRef(Context ctx, String pageCode, String key) {
        if (key == null || key.isEmpty()) return null;
        LinkedHashMap<String, JSONObject> map =
                PageRenderParser.keyedEntryRefs(configJson(ctx), pageCode);
        return map == null ? null : map.get(key);
    }

    /**
     * Same lookup as keyedEntryRef, but in the page's jump map.
     */
    public static JSONObject keyedJump(Context ctx, String pageCode, String key) {
        if (key == null || key.isEmpty()) return null;
        LinkedHashMap<String, JSONObject> map =
                PageRenderParser.keyedJumps(configJson(ctx), pageCode);
        return map == null ? null : map.get(key);
    }

    /**
     * One object from the global packaging section, or null when that section, the key or the
     * value is missing or not an object.
     */
    public static JSONObject packagingObject(Context ctx, String key) {
        JSONObject g = PageRenderParser.globalPackaging(configJson(ctx));
        return g == null || key == null ? null : g.optJSONObject(key);
    }

    /**
     * Page code that selects the bundled rhyme scene list in defaultScenes.
     */
    public static final String PAGE_RHYME = "rhyme_page";

    public static JSONObject rhymeForm(Context ctx) {
        return packagingObject(ctx, "rhymeForm");
    }

    /**
     * Null when the form, its "entries" object or the zone code is missing.
     */
    public static JSONObject rhymeFormEntry(Context ctx, String zoneCode) {
        JSONObject form = rhymeForm(ctx);
        JSONObject entries = form == null ? null : form.optJSONObject("entries");
        return (entries == null || zoneCode == null) ? null : entries.optJSONObject(zoneCode);
    }

    /**
     * Items may be objects with a "code" or plain strings; values are trimmed, blanks and repeats
     * dropped, first-seen order kept. Any failure returns what was collected so far.
     */
    public static List<String> rhymeFormGridExclude(Context ctx) {
        List<String> out = new java.util.ArrayList<String>();
        try {
            JSONObject form = rhymeForm(ctx);
            JSONArray arr = form == null ? null : form.optJSONArray("gridExclude");
            if (arr == null) return out;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                String v = o != null
                        ? o.optString("code", "")
                        : arr.optString(i, "");
                v = v == null ? "" : v.trim();
                if (!v.isEmpty() && !out.contains(v)) out.add(v);
            }
        } catch (Throwable ignore) {
        }
        return out;
    }

    /**
     * Picture type read from the rhyme form; code and name are never both empty, and iconLocal may
     * be "".
     */
    public static final class PicType {

        public final String code;
        public final String name;
        public final String iconLocal;

        public PicType(String code, String name, String iconLocal) {
            this.code = code;
            this.name = name;
            this.iconLocal = iconLocal;
        }
    }

    /**
     * Single-code form of rhymeFormPictureTypesForKeys.
     */
    public static List<PicType> rhymeFormPictureTypes(Context ctx, String code) {
        return rhymeFormPictureTypesForKeys(ctx, code);
    }

    /**
     * "pictureTypes" may be a map from code to array or one array for every code. With a map, the
     * first given code that has an array wins, then "*", then "default"; for codes {"a","b"} where
     * only "b" exists, b's array is used.
     */
    public static List<PicType> rhymeFormPictureTypesForKeys(Context ctx, String... codes) {
        List<PicType> out = new java.util.ArrayList<PicType>();
        try {
            JSONObject form = rhymeForm(ctx);
            if (form == null) return out;
            Object raw = form.opt("pictureTypes");
            JSONArray arr = null;
            if (raw instanceof JSONObject) {
                JSONObject map = (JSONObject) raw;
                if (codes != null) {
                    for (String code : codes) {
                        String key = code == null ? "" : code.trim();
                        if (key.isEmpty()) continue;
                        arr = map.optJSONArray(key);
                        if (arr != null) break;
                    }
                }
                if (arr == null) arr = map.optJSONArray("*");
                if (arr == null) arr = map.optJSONArray("default");
            } else if (raw instanceof JSONArray) {
                arr = (JSONArray) raw;
            }
            if (arr == null) return out;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                // String items give code and name from the same text, so "x" becomes PicType("x",
                // "x", "").
                String code = o != null ? o.optString("code", "") : arr.optString(i, "");
                String name = o != null ? o.optString("name", "") : code;
                String iconLocal = o != null ? o.optString("iconLocal", "") : "";
                code = code == null ? "" : code.trim();
                name = name == null ? "" : name.trim();
                iconLocal = iconLocal == null ? "" : iconLocal.trim();
                // Items with neither code nor name are skipped; a missing one is copied from the
                // other, so {name:"N"} gets code "N".
                if (code.isEmpty() && name.isEmpty()) continue;
                if (code.isEmpty()) code = name;
                if (name.isEmpty()) name = code;
                out.add(new PicType(code, name, iconLocal));
            }
        } catch (Throwable ignore) {
        }
        return out;
    }

    /**
     * Same item rules as rhymeFormGridExclude, but the kept value is each item's "name".
     */
    public static List<String> rhymeFormSubjects(Context ctx) {
        List<String> out = new java.util.ArrayList<String>();
        try {
            JSONObject form = rhymeForm(ctx);
            JSONArray arr = form == null ? null : form.optJSONArray("subjects");
            if (arr == null) return out;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                String name = o != null
                        ? o.optString("name", "")
                        : arr.optString(i, "");
                name = name == null ? "" : name.trim();
                if (!name.isEmpty() && !out.contains(name)) out.add(name);
            }
        } catch (Throwable ignore) {
        }
        return out;
    }

    /**
     * Same item rules as rhymeFormGridExclude, applied to the "waibaoCells" array.
     */
    public static List<String> rhymeFormWaibaoCells(Context ctx) {
        List<String> out = new java.util.ArrayList<String>();
        try {
            JSONObject form = rhymeForm(ctx);
            JSONArray arr = form == null ? null : form.optJSONArray("waibaoCells");
            if (arr == null) return out;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                String code = o != null
                        ? o.optString("code", "")
                        : arr.optString(i, "");
                code = code == null ? "" : code.trim();
                if (!code.isEmpty() && !out.contains(code)) out.add(code);
            }
        } catch (Throwable ignore) {
        }
        return out;
    }

    /**
     * Delegates to AxisRowOpen.
     */
    public static JSONObject rhymeModeLabels(Context ctx) {
        return AxisRowOpen.rhymeModeLabels(ctx);
    }

    public static LinkedHashMap<String, String> keyedLabels(Context ctx, String pageCode, String zoneKey) {
        return PageRenderParser.keyedLabels(configJson(ctx), pageCode, zoneKey);
    }

    public static LinkedHashMap<String, String> keyedLabels(Context ctx, String pageCode) {
        return PageRenderParser.keyedLabels(configJson(ctx), pageCode);
    }

    /**
     * Returns the caller's fallback when the page has no labels or an empty list.
     */
    public static String[] loadLabels(Context ctx, String pageCode, String[] fallback) {
        String[] parsed = PageRenderParser.parseLabels(configJson(ctx), pageCode);
        return parsed == null || parsed.length == 0 ? fallback : parsed;
    }

    /**
     * Looks for copy in three places in turn: the page's own packaging.copy in the pages array,
     * the page packaging known to PageRenderParser, then the global packaging. Null means no
     * non-blank copy anywhere.
     */
    public static String copyOverride(Context ctx, String pageCode, String slot) {
        String json = configJson(ctx);
        String v = pageLevelCopy(json, pageCode, slot);
        if (v == null) v = PageRenderParser.packagingCopy(json, pageCode, slot);
        if (v == null) v = PageRenderParser.globalPackagingCopy(json, slot);
        if (v != null) {
            Log.i(TAG, "copy(" + pageCode + "." + slot + ")=" + v + " 来源=" + source);
        }
        return v;
    }

    /**
     * Only the first page whose pageCode matches decides; if it lacks packaging, copy or the slot,
     * null is returned without looking at later pages with the same code.
     */
    private static String pageLevelCopy(String json, String pageCode, String slot) {
        if (json == null || pageCode == null || slot == null) return null;
        try {
            JSONArray arr = parsedConfig(json).optJSONArray("pages");
            if (arr == null) return null;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject p = arr.optJSONObject(i);
                if (p == null || !pageCode.equals(p.optString("pageCode"))) continue;
                // packaging may be a JSON object or a string holding JSON; a string that fails to
                // parse counts as no packaging.
                Object raw = p.opt("packaging");
                JSONObject packaging = null;
                if (raw instanceof JSONObject) packaging = (JSONObject) raw;
                else if (raw instanceof String) {
                    try {
                        packaging = new JSONObject((String) raw);
                    } catch (Exception ignore) {
                    }
                }
                if (packaging == null) return null;
                JSONObject copy = packaging.optJSONObject("copy");
                if (copy == null) return null;
                String v = copy.optString(slot, null);
                if (v == null) return null;
                v = v.trim();
                // Blank copy is treated as unset, so "  " returns null and the next source in
                // copyOverride is tried.
                return v.length() == 0 ? null : v;
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    // Reuses the last parsed object when called again with the same string instance.
    private static synchronized JSONObject parsedConfig(String json) throws JSONException {
        // Compares with == rather than equals: cachedJson keeps the same instance until the next
        // applied change, so repeated lookups skip reparsing, while a new instance with equal text
        // is parsed again. Shares the class lock with configJson's loading block.
        if (json == parsedFrom && parsedObj != null) return parsedObj;
        JSONObject obj = new JSONObject(json);
        parsedFrom = json;
        parsedObj = obj;
        return obj;
    }

    /**
     * Matches one format specifier such as %s, %1$d, %.2f or %,d; a lone "%" or "%%" has no
     * trailing letter and does not match.
     */
    private static final Pattern FMT = Pattern.compile(
            "%(?:\\d+\\$)?[-#+0,(]*\\d*(?:\\.\\d+)?[a-zA-Z]");

    private static boolean hasText(String s) { return s != null && s.trim().length() > 0; }

    /**
     * Replaces "{key}" tokens from key/value pairs: "Hi {n}" with ("n", "7") gives "Hi 7". An odd
     * last key is ignored, blank keys are skipped and a null value becomes "". A blank template
     * gives null.
     */
    public static String fillCopyTokens(String tpl, String... kv) {
        if (!hasText(tpl)) return null;
        if (kv == null) return tpl;
        String out = tpl;
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (kv[i] == null || kv[i].isEmpty()) continue;
            out = out.replace("{" + kv[i] + "}", kv[i + 1] == null ? "" : kv[i + 1]);
        }
        return out;
    }

    /**
     * Shows the override when non-blank, else the fallback; with neither, the view's current text
     * stays. The view is registered so a later refresh updates it.
     */
    public static void bindCopy(TextView view, Context ctx, String pageCode, String slot, CharSequence fallback) {
        if (view == null) return;
        String ov = copyOverride(ctx, pageCode, slot);
        if (hasText(ov) || fallback != null) view.setText(hasText(ov) ? ov : fallback);
        remember(view, pageCode, slot, fallback);
    }

    public static void bindCopyIfSet(TextView view, Context ctx, String pageCode, String slot) {
        bindCopy(view, ctx, pageCode, slot, null);
    }

    /**
     * Puts the override or fallback into string resource resId as its argument. When both are
     * missing, nothing is set and the view is not registered.
     */
    public static void bindCopyFormatted(TextView view, Context ctx, String pageCode, String slot, int resId, CharSequence fallback) {
        if (view == null) return;
        String ov = copyOverride(ctx, pageCode, slot);
        CharSequence raw = hasText(ov) ? ov : fallback;
        if (raw == null) return;
        view.setText(ctx.getString(resId, raw));
        rememberFormatted(view, pageCode, slot, fallback, resId);
    }

    /**
     * Sets the view from templatedText and replaces any earlier binding for this view and slot, so
     * the newest arguments are used on refresh.
     */
    public static void bindCopyTemplated(TextView view, Context ctx, String pageCode, String slot, CharSequence fallback, Object... args) {
        if (view == null) return;
        view.setText(templatedText(ctx, pageCode, slot, fallback, args));
        rememberTemplated(view, pageCode, slot, fallback, args);
    }

    /**
     * Like bindCopyTemplated, but an override with no format specifier is ignored and the fallback
     * shown.
     */
    public static void bindCopyTemplatedStrict(TextView view, Context ctx, String pageCode, String slot, CharSequence fallback, Object... args) {
        if (view == null) return;
        view.setText(strictTemplatedText(ctx, pageCode, slot, fallback, args));
        rememberTemplatedStrict(view, pageCode, slot, fallback, args);
    }

    /**
     * Uses the override only as a format string: none, blank or specifier-free gives the fallback.
     * Example: "Only %d left" with 3 gives "Only 3 left", while "Only a few left" gives the
     * fallback.
     */
    private static CharSequence strictTemplatedText(Context ctx, String pageCode, String slot, CharSequence fallback, Object[] args) {
        try {
            String ov = copyOverride(ctx, pageCode, slot);
            if (!hasText(ov)) return fallback;
            Matcher m = FMT.matcher(ov);
            if (!m.find()) return fallback;
            // Locale.CHINA fixes number formatting, so "%,d" with 12345 gives "12,345"; a format
            // that does not fit the arguments throws and the catch returns the fallback.
            return String.format(Locale.CHINA, ov, args);
        } catch (Throwable ignore) {
            return fallback;
        }
    }

    /**
     * Like strictTemplatedText, except an override with no specifier is shown as it is; with no
     * override the fallback is returned unformatted, without the arguments.
     */
    private static CharSequence templatedText(Context ctx, String pageCode, String slot, CharSequence fallback, Object[] args) {
        try {
            String ov = copyOverride(ctx, pageCode, slot);
            if (!hasText(ov)) return fallback;
            Matcher m = FMT.matcher(ov);
            if (!m.find()) return ov;
            return String.format(Locale.CHINA, ov, args);
        } catch (Throwable ignore) {
            return fallback;
        }
    }

    private static boolean equalsNullSafe(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Adds a plain binding unless one already exists for this view, page and slot; fmtRes is not
     * compared, so an existing formatted binding also counts as a match. Fallback differences are
     * ignored.
     */
    private static void remember(TextView view, String pageCode, String slot, CharSequence fallback) {
        for (CopyBinding b : COPY_BINDINGS) {
            if (b.view.get() == view && equalsNullSafe(b.page, pageCode)
                    && equalsNullSafe(b.slot, slot) && b.values == null) {
                return;
            }
        }
        COPY_BINDINGS.add(new CopyBinding(view, pageCode, slot, fallback, 0, null));
    }

    /**
     * Duplicate when view, page, slot and resource all match; a plain binding with resource 0
     * never matches a non-zero resId.
     */
    private static void rememberFormatted(TextView view, String pageCode, String slot, CharSequence fallback, int resId) {
        for (CopyBinding b : COPY_BINDINGS) {
            if (b.view.get() == view && equalsNullSafe(b.page, pageCode)
                    && equalsNullSafe(b.slot, slot) && b.fmtRes == resId && b.values == null) {
                return;
            }
        }
        COPY_BINDINGS.add(new CopyBinding(view, pageCode, slot, fallback, resId, null));
    }

    /**
     * Removes every binding for this view, page and slot, of any kind, before adding one that
     * carries the new arguments.
     */
    private static void rememberTemplated(TextView view, String pageCode, String slot, CharSequence fallback, Object[] values) {
        List<CopyBinding> dead = new java.util.ArrayList<>();
        for (CopyBinding b : COPY_BINDINGS) {
            if (b.view.get() == view && equalsNullSafe(b.page, pageCode)
                    && equalsNullSafe(b.slot, slot)) {
                dead.add(b);
            }
        }
        for (CopyBinding b : dead) COPY_BINDINGS.remove(b);
        COPY_BINDINGS.add(new CopyBinding(view, pageCode, slot, fallback, 0, values));
    }

    /**
     * Same replacement as rememberTemplated, with the binding marked strict.
     */
    private static void rememberTemplatedStrict(TextView view, String pageCode, String slot, CharSequence fallback, Object[] values) {
        List<CopyBinding> dead = new java.util.ArrayList<>();
        for (CopyBinding b : COPY_BINDINGS) {
            if (b.view.get() == view && equalsNullSafe(b.page, pageCode)
                    && equalsNullSafe(b.slot, slot)) {
                dead.add(b);
            }
        }
        for (CopyBinding b : dead) COPY_BINDINGS.remove(b);
        COPY_BINDINGS.add(new CopyBinding(view, pageCode, slot, fallback, 0, values, true));
    }

    /**
     * Runs on the main thread after a change and sets each live view again with the same rules
     * that first bound it.
     */
    private static void reapplyCopyBindings() {
        if (COPY_BINDINGS.isEmpty()) return;
        for (CopyBinding b : COPY_BINDINGS) {
            TextView view = b.view.get();
            if (view == null) {
                // Iteration runs over a snapshot of the copy-on-write list, so removing a binding
                // whose view was collected is allowed mid-loop.
                COPY_BINDINGS.remove(b);
                continue;
            }
            String ov = null;
            try {
                // A failed lookup leaves ov null, so the binding falls back to its stored
                // fallback.
                ov = copyOverride(view.getContext(), b.page, b.slot);
            } catch (Throwable t) {
                LogUtils.logIgnored(t);
            }
            try {
                CharSequence fb = hasText(ov) ? ov : b.fallback;
                if (b.values != null) {
                    view.setText(b.templateOnly
                            ? strictTemplatedText(view.getContext(), b.page, b.slot, b.fallback, b.values)
                            : templatedText(view.getContext(), b.page, b.slot, b.fallback, b.values));
                } else if (b.fmtRes != 0) {
                    // With neither override nor fallback, the formatted view keeps its text, as in
                    // bindCopyFormatted.
                    if (fb == null) continue;
                    view.setText(view.getContext().getString(b.fmtRes, fb));
                } else {
                    if (hasText(ov)) view.setText(ov);
                    else if (b.fallback != null) view.setText(b.fallback);
                }
            } catch (Throwable t) {
                LogUtils.logIgnored(t);
            }
        }
    }

    /**
     * Trims the code and asks LayerPageMap; null gives "".
     */
    public static String pageForLayer(String layerCode) {
        return layerCode == null ? "" : LayerPageMap.pageForLayer(layerCode.trim());
    }

    /**
     * Gate named for a layer, trimmed and lower-cased; missing or blank gives "none".
     */
    public static String accessGate(Context ctx, String layerCode) {
        String raw = PageRenderParser.accessGate(configJson(ctx), layerCode);
        String out = (raw == null || raw.trim().isEmpty()) ? "none" : raw.trim().toLowerCase();
        Log.i(TAG, "accessGate(" + layerCode + ")=" + out + " 来源=" + source);
        return out;
    }

    /**
     * False on any failure, including no configuration.
     */
    public static boolean hasPageInConfig(Context ctx, String pageCode) {
        try {
            return PageRenderParser.hasPage(configJson(ctx), pageCode);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean pageRenderBlocks(Context ctx, String pageCode) {
        return PageRenderParser.renderBlocks(configJson(ctx), pageCode);
    }

    public static List<PageRenderParser.Block> pageBlocks(Context ctx, String pageCode) {
        return PageRenderParser.blocks(configJson(ctx), pageCode);
    }

    public static ContainerRegistry containerType(Context ctx, String pageCode) {
        return ContainerRegistry.fromCode(PageRenderParser.containerType(configJson(ctx), pageCode));
    }

    /**
     * Prefers the type set for the container inside the block, then the block's own type.
     */
    public static ContainerRegistry blockContainerType(Context ctx, String blockCode, String containerCode) {
        String json = configJson(ctx);
        String c = PageRenderParser.containerType(json, blockCode, containerCode);
        if (c == null) c = PageRenderParser.containerType(json, blockCode);
        return ContainerRegistry.fromCode(c);
    }

    /**
     * Forces a load first so the answer reflects what queries will see; null when nothing was
     * found.
     */
    public static String currentSource(Context ctx) {
        configJson(ctx);
        return source;
    }

    /**
     * The next query reads the cache or asset again and may start a refresh; rawJson and the parse
     * cache keep their values until replaced.
     */
    public static void resetCache() {
        loaded = false;
        cachedJson = null;
        source = null;
    }

    /**
     * Builds scenes from packaging.axis only when the page is listed in axis "types". Null, never
     * an empty list, means no usable data, so load moves to the next source.
     */
    private static List<SceneConfig> docScenes(Context ctx, String json, String pageCode) {
        if (ctx == null || json == null || json.isEmpty() || pageCode == null || pageCode.isEmpty()) return null;
        try {
            JSONObject root = new JSONObject(json);
            JSONObject pkg = PageRenderParser.packagingOf(root);
            JSONObject axis = pkg == null ? null : pkg.optJSONObject("axis");
            if (axis == null) return null;
            JSONArray types = axis.optJSONArray("types");
            if (types == null) return null;
            boolean typeFound = false;
            for (int i = 0; i < types.length(); i++) {
                JSONObject t = types.optJSONObject(i);
                if (t == null) continue;
                String tc = t.optString("pageCode", "");
                // A type row is matched by "pageCode", or by "typeCode" when pageCode is absent or
                // empty.
                if (tc.isEmpty()) tc = t.optString("typeCode", "");
                if (pageCode.equals(tc)) { typeFound = true; break; }
            }
            if (!typeFound) return null;

            JSONArray entries = axis.optJSONArray("entries");
            if (entries == null || entries.length() == 0) return null;
            List<SceneConfig> out = new java.util.ArrayList<SceneConfig>();
            for (int i = 0; i < entries.length(); i++) {
                JSONObject f = entries.optJSONObject(i);
                if (f == null) continue;
                if (!pageCode.equals(f.optString("typeCode", ""))) continue;
                String entryCode = f.optString("entryCode", "");
                if (entryCode.isEmpty()) continue;
                // vip is true only when the entry's "vip" is 1; the icon name resolves to a
                // drawable, with a placeholder when unknown.
                out.add(new SceneConfig(
                        entryCode,
                        f.optString("entryName", ""),
                        f.optString("subtitle", ""),
                        iconResOf(ctx, f.optString("iconLocal", "")),
                        f.optInt("vip", 0) == 1,
                        f.optString("jumpType", ""),
                        f.optString("jumpTarget", ""),
                        f.optString("iconUrl", "")));
            }
            // An empty result becomes null so load still falls back when every entry was filtered
            // out.
            return out.isEmpty() ? null : out;
        } catch (Exception e) {
            Log.w(TAG, "packaging.axis.entries 解析失败，回落随包场景清单：" + e.getMessage());
            return null;
        }
    }

    /**
     * Lists under packaging.axis whose typeCode matches the page and entryCode the subject, sorted
     * by "sort"; null when none qualify or parsing fails.
     */
    private static List<SceneConfig> docLists(Context ctx, String json,
                                              String pageCode, String subjectCode) {
        if (ctx == null || json == null || json.isEmpty()
                || pageCode == null || pageCode.isEmpty()
                || subjectCode == null || subjectCode.isEmpty()) return null;
        try {
            JSONObject root = new JSONObject(json);
            JSONObject pkg = PageRenderParser.packagingOf(root);
            JSONObject axis = pkg == null ? null : pkg.optJSONObject("axis");
            if (axis == null) return null;

            JSONArray lists = axis.optJSONArray("lists");
            if (lists == null || lists.length() == 0) return null;

            List<SceneConfig> out = new java.util.ArrayList<SceneConfig>();
            List<Integer> sorts = new java.util.ArrayList<Integer>();
            java.util.List<String> subjectCodes = ScopeSources.subjectCodes();
            for (int i = 0; i < lists.length(); i++) {
                JSONObject l = lists.optJSONObject(i);
                if (l == null) continue;
                if (!pageCode.equals(l.optString("typeCode", ""))) continue;
                if (!subjectCode.equals(l.optString("entryCode", ""))) continue;

                // Numeric subject codes are kept only when they are among the known subjects.
                String listSubject = l.optString("subjectCode", "").trim();
                // Non-numeric or empty subject codes pass; "12" is kept only if known, and "1" or
                // "1234567" pass since they fall outside 2 to 6 digits.
                if (!listSubject.isEmpty() && listSubject.matches("[0-9]{2,6}")
                        && (subjectCodes == null
                        || !subjectCodes.contains(listSubject))) continue;
                String listCode = l.optString("listCode", "");
                if (listCode.isEmpty()) continue;
                out.add(new SceneConfig(
                        listCode,
                        l.optString("listName", ""),
                        l.optString("contentKind", ""),
                        iconResOf(ctx, l.optString("iconLocal", "")),
                        false));
                sorts.add(l.optInt("sort", 0));
            }
            if (out.isEmpty()) return null;

            // Insertion sort that swaps the sort keys along with the scenes; it is stable, so
            // sorts [3, 1, 1] put the two 1s first in config order, then 3.
            for (int i = 1; i < out.size(); i++) {
                for (int j = i; j > 0 && sorts.get(j - 1) > sorts.get(j); j--) {
                    SceneConfig tmp = out.get(j - 1);
                    out.set(j - 1, out.get(j));
                    out.set(j, tmp);
                    int ts = sorts.get(j - 1);
                    sorts.set(j - 1, sorts.get(j));
                    sorts.set(j, ts);
                }
            }
            return out;
        } catch (Exception e) {
            Log.w(TAG, "packaging.axis.lists 解析失败，回落既有落地页：" + e.getMessage());
            return null;
        }
    }

    /**
     * Public entry to docLists using the current configuration text.
     */
    public static List<SceneConfig> entryLists(Context ctx, String pageCode, String subjectCode) {
        return docLists(ctx, configJson(ctx), pageCode, subjectCode);
    }

    /**
     * Turns a drawable name into a resource id; blank names, unknown names (id 0) and lookup
     * errors all give ic_scene_placeholder_v2.
     */
    private static int iconResOf(Context ctx, String iconLocal) {
        if (iconLocal == null || iconLocal.trim().isEmpty()) return R.drawable.ic_scene_placeholder_v2;
        try {
            int id = ctx.getResources().getIdentifier(iconLocal.trim(), "drawable", ctx.getPackageName());
            return id == 0 ? R.drawable.ic_scene_placeholder_v2 : id;
        } catch (Exception e) {
            return R.drawable.ic_scene_placeholder_v2;
        }
    }

    /**
     * Cards are on by default; only a cell "card" of "none", "off" (any case) or "0" turns them
     * off. Any failure counts as on.
     */
    public static boolean regionCellCardOn(Context ctx, String pageCode, String regionCode) {
        try {
            JSONObject pkg = PageRenderParser.regionPackaging(
                    configJson(ctx), pageCode, regionCode);
            JSONObject comp = pkg == null ? null : pkg.optJSONObject("component");
            JSONObject cell = comp == null ? null : comp.optJSONObject("cell");
            if (cell == null) return true;
            String card = cell.optString("card", "").trim();
            return !("none".equalsIgnoreCase(card) || "0".equals(card)
                    || "off".equalsIgnoreCase(card));
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * 0 means "no size set"; values outside 9 to 24 sp are also returned as 0, so 8.5 gives 0 and
     * 14 gives 14.
     */
    public static float regionLabelSizeSp(Context ctx, String pageCode, String regionCode) {
        try {
            JSONObject pkg = PageRenderParser.regionPackaging(
                    configJson(ctx), pageCode, regionCode);
            JSONObject comp = pkg == null ? null : pkg.optJSONObject("component");
            JSONObject text = comp == null ? null : comp.optJSONObject("text");
            if (text == null) return 0f;
            double size = text.optDouble("size", 0);
            return (size < 9 || size > 24) ? 0f : (float) size;
        } catch (Throwable t) {
            return 0f;
        }
    }

    /**
     * Column count from the region's packaging layout; packaging may be an object or a JSON
     * string, and 0 means not configured or unreadable.
     */
    public static int layoutColumns(Context ctx, String pageCode, String regionCode) {
        try {
            JSONObject region = ScopeDoc.regionOf(configJson(ctx), pageCode, regionCode);
            if (region == null) return 0;
            Object raw = region.opt("packaging");
            JSONObject pkg = null;
            if (raw instanceof JSONObject) pkg = (JSONObject) raw;
            else if (raw instanceof String && !((String) raw).isEmpty()) {
                pkg = new JSONObject((String) raw);
            }
            if (pkg == null) return 0;
            JSONObject layout = pkg.optJSONObject("layout");
            return layout == null ? 0 : layout.optInt("columns", 0);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
            return 0;
        }
    }

    /**
     * First axis edge of the given kind starting at fromTypeCode with a non-empty "toLayer"; null
     * when none or on parse failure.
     */
    public static JSONObject edgeOf(Context ctx, String fromTypeCode, String kind) {
        if (ctx == null || kind == null || kind.isEmpty()
                || fromTypeCode == null || fromTypeCode.isEmpty()) return null;
        try {
            JSONObject root = new JSONObject(configJson(ctx));
            JSONObject pkg = PageRenderParser.packagingOf(root);
            JSONObject axis = pkg == null ? null : pkg.optJSONObject("axis");
            JSONArray edges = axis == null ? null : axis.optJSONArray("edges");
            for (int i = 0; edges != null && i < edges.length(); i++) {
                JSONObject e = edges.optJSONObject(i);
                if (e == null) continue;
                if (!kind.equals(e.optString("kind", ""))) continue;
                if (!fromTypeCode.equals(e.optString("fromLayer", ""))) continue;
                String next = e.optString("toLayer", "");
                if (next.isEmpty()) continue;
                return e;
            }
            return null;
        } catch (Exception e) {
            Log.w(TAG, "packaging.axis.edges 解析失败：" + e.getMessage());
            return null;
        }
    }

    /**
     * Off unless packaging.axis.edgeRuntime is true; any failure counts as off.
     */
    public static boolean edgeRuntimeOn(Context ctx) {
        try {
            JSONObject root = new JSONObject(configJson(ctx));
            JSONObject pkg = PageRenderParser.packagingOf(root);
            JSONObject axis = pkg == null ? null : pkg.optJSONObject("axis");
            return axis != null && axis.optBoolean("edgeRuntime", false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * First axis style with this exact styleCode; a blank code returns null before the
     * configuration is read.
     */
    public static JSONObject styleOf(Context ctx, String styleCode) {
        if (ctx == null || styleCode == null || styleCode.trim().isEmpty()) return null;
        try {
            JSONObject root = new JSONObject(configJson(ctx));
            JSONObject pkg = PageRenderParser.packagingOf(root);
            JSONObject axis = pkg == null ? null : pkg.optJSONObject("axis");
            JSONArray styles = axis == null ? null : axis.optJSONArray("styles");
            for (int i = 0; styles != null && i < styles.length(); i++) {
                JSONObject s = styles.optJSONObject(i);
                if (s != null && styleCode.equals(s.optString("styleCode", ""))) return s;
            }
            return null;
        } catch (Exception e) {
            Log.w(TAG, "packaging.axis.styles 解析失败：" + e.getMessage());
            return null;
        }
    }

    /**
     * The matching entry's "styleCode", or "" when no entry matches, it has none, or parsing
     * fails.
     */
    public static String entryStyleCode(Context ctx, String pageCode, String entryCode) {
        if (ctx == null || pageCode == null || entryCode == null) return "";
        try {
            JSONObject root = new JSONObject(configJson(ctx));
            JSONObject pkg = PageRenderParser.packagingOf(root);
            JSONObject axis = pkg == null ? null : pkg.optJSONObject("axis");
            JSONArray entries = axis == null ? null : axis.optJSONArray("entries");
            for (int i = 0; entries != null && i < entries.length(); i++) {
                JSONObject f = entries.optJSONObject(i);
                if (f == null) continue;
                if (!pageCode.equals(f.optString("typeCode", ""))) continue;
                if (!entryCode.equals(f.optString("entryCode", ""))) continue;
                return f.optString("styleCode", "");
            }
            return "";
        } catch (Exception e) {
            Log.w(TAG, "packaging.axis.entries 版式解析失败：" + e.getMessage());
            return "";
        }
    }

    /**
     * Reads an int parameter from the first entry matching page and entry code. Its "style" is a
     * JSON string holding "params"; a missing style, key or entry gives the fallback, as does a
     * null page or entry code, which ends in the catch.
     */
    public static int entryStyleParam(Context ctx, String pageCode, String entryCode,
                                      String paramKey, int fallback) {
        if (ctx == null || paramKey == null || paramKey.isEmpty()) return fallback;
        try {
            JSONObject root = new JSONObject(configJson(ctx));
            JSONObject pkg = PageRenderParser.packagingOf(root);
            JSONObject axis = pkg == null ? null : pkg.optJSONObject("axis");
            JSONArray entries = axis == null ? null : axis.optJSONArray("entries");
            for (int i = 0; entries != null && i < entries.length(); i++) {
                JSONObject f = entries.optJSONObject(i);
                if (f == null) continue;
                if (!pageCode.equals(f.optString("typeCode", ""))
                        || !entryCode.equals(f.optString("entryCode", ""))) continue;
                String styleJson = f.optString("style", "");
                if (styleJson.isEmpty()) return fallback;
                JSONObject params = new JSONObject(styleJson).optJSONObject("params");
                return (params != null && params.has(paramKey))
                        ? params.optInt(paramKey, fallback) : fallback;
            }
            return fallback;
        } catch (Exception e) {
            Log.w(TAG, "格子版式参数解析失败：" + e.getMessage());
            return fallback;
        }
    }

    /**
     * Pushes the configured access level into ContentAccessUtils and returns whether the stored
     * value changed, compared ignoring case. A missing or empty level changes nothing and returns
     * false.
     */
    public static boolean syncAccessLevel(Context ctx) {
        Context app = appCtx(ctx);
        if (app == null) return false;
        String level = PageRenderParser.accessLevelOf(configJson(app));
        if (level == null || level.isEmpty()) return false;
        String before = ContentAccessUtils.getContentAccess(app);
        ContentAccessUtils.setSiteAccess(app, level);
        String after = ContentAccessUtils.getContentAccess(app);
        boolean changed = !before.equalsIgnoreCase(after);
        Log.i(TAG, "access.level 落地：" + before + " → " + after + "（下发=" + level + "）");
        return changed;
    }

    /**
     * First axis entry for the page as a bare SceneConfig with only code and name; null when none
     * exists or parsing fails.
     */
    public static SceneConfig systemEntry(Context ctx, String pageCode) {
        if (ctx == null || pageCode == null || pageCode.trim().isEmpty()) return null;
        try {
            JSONObject root = new JSONObject(configJson(ctx));
            JSONObject pkg = PageRenderParser.packagingOf(root);
            JSONObject axis = pkg == null ? null : pkg.optJSONObject("axis");
            JSONArray entries = axis == null ? null : axis.optJSONArray("entries");
            for (int i = 0; entries != null && i < entries.length(); i++) {
                JSONObject f = entries.optJSONObject(i);
                if (f == null || !pageCode.equals(f.optString("typeCode", ""))) continue;
                String entryCode = f.optString("entryCode", "");
                if (entryCode.isEmpty()) continue;
                return new SceneConfig(entryCode, f.optString("entryName", ""), "", 0, false);
            }
            return null;
        } catch (Exception e) {
            Log.w(TAG, "packaging.axis.entries 体系入口解析失败：" + e.getMessage());
            return null;
        }
    }
}
