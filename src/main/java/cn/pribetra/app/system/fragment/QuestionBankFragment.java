/*
 * Drives the question-bank home screen: it inflates the layout, binds views and click routes, and
 * starts several independent network loads whose results fill separate sections. These loads cover
 * the exam countdown, VIP state, the free-paper list, today's goal, the review card, category
 * chips and the type grid. The scene grid comes from one of three sources, in this order: a type
 * grid built once both course-category data and the chapter tree have arrived for the same load
 * round, the page render config, or the built-in scenes. Paid papers pass through an unlock check,
 * then a try or coin-unlock dialog, then a balance check, before launching. The field userId is
 * refreshed from preferences by most entry points and read as-is by the rest. Static pending
 * "direct start" fields set by other screens are consumed on resume or on becoming visible, and
 * resume refreshes are debounced by timestamps.
 */
package cn.pribetra.app.system.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pribetra.app.MainActivity;
import cn.pribetra.app.R;
import cn.pribetra.app.adapter.ExamAdapter;
import cn.pribetra.app.adapter.SceneAdapter;
import cn.pribetra.app.container.AdaptiveLayout;
import cn.pribetra.app.container.AxisListActivity;
import cn.pribetra.app.container.CategoryListRenderer;
import cn.pribetra.app.container.ClaimCoinModule;
import cn.pribetra.app.container.ContainerDispatcher;
import cn.pribetra.app.container.CourseContext;
import cn.pribetra.app.container.GenericListRenderer;
import cn.pribetra.app.container.MineZoneBlock;
import cn.pribetra.app.container.OutsourceChainEntry;
import cn.pribetra.app.container.PackagingAttrs;
import cn.pribetra.app.container.PageRenderParser;
import cn.pribetra.app.container.QbankTypeGrid;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.container.SceneConfig;
import cn.pribetra.app.container.SceneExposureReporter;
import cn.pribetra.app.container.SceneListRenderer;
import cn.pribetra.app.container.SceneTaxonomy;
import cn.pribetra.app.container.ScenesConfig;
import cn.pribetra.app.container.UiLabels;
import cn.pribetra.app.container.VipTouch;
import cn.pribetra.app.container.ZeroQtyRows;
import cn.pribetra.app.container.icon.IconRegistry;
import cn.pribetra.app.container.icon.IconStyle;
import cn.pribetra.app.container.icon.IconTags;
import cn.pribetra.app.container.layout.LayoutSpecParser;
import cn.pribetra.app.container.page.PageShell;
import cn.pribetra.app.container.route.ActionRouter;
import cn.pribetra.app.container.scope.ScopeSources;
import cn.pribetra.app.container.switches.AiSurface;
import cn.pribetra.app.entity.learn.ChapterExamBean;
import cn.pribetra.app.entity.learn.ChapterTreeBean;
import cn.pribetra.app.entity.learn.CoinBalanceBean;
import cn.pribetra.app.entity.learn.CoinProductBean;
import cn.pribetra.app.entity.learn.ContentRelItem;
import cn.pribetra.app.entity.learn.ContentRelResult;
import cn.pribetra.app.entity.learn.CountdownBean;
import cn.pribetra.app.entity.learn.ExamJsonBean;
import cn.pribetra.app.entity.learn.FreeCourseBean;
import cn.pribetra.app.entity.learn.FreeExamListBean;
import cn.pribetra.app.entity.learn.LearnReportBean;
import cn.pribetra.app.entity.learn.MockPaperBean;
import cn.pribetra.app.entity.learn.SrsDailyBean;
import cn.pribetra.app.entity.learn.TodayNewCountBean;
import cn.pribetra.app.entity.learn.TryQuestionsBean;
import cn.pribetra.app.entity.learn.UnlockResultBean;
import cn.pribetra.app.entity.learn.UseSceneBean;
import cn.pribetra.app.layer.LayerNavigator;
import cn.pribetra.app.system.activity.home.SearchExamActivity;
import cn.pribetra.app.system.activity.learn.CoinRechargeActivity;
import cn.pribetra.app.system.activity.learn.CollectExercisesActivity;
import cn.pribetra.app.system.activity.learn.SelmeTroActivity;
import cn.pribetra.app.system.activity.learn.ErrorExercisesActivity;
import cn.pribetra.app.system.activity.learn.ExamIntroActivity;
import cn.pribetra.app.system.activity.learn.FreeCourseDetails;
import cn.pribetra.app.system.activity.learn.FreeCourseManyDetails;
import cn.pribetra.app.system.activity.learn.LearnReportActivity;
import cn.pribetra.app.system.activity.learn.PracticeActivity;
import cn.pribetra.app.system.activity.learn.QuestionBankDetailActivity;
import cn.pribetra.app.system.activity.learn.SearchByPhotoActivity;
import cn.pribetra.app.system.activity.learn.SrsReviewActivity;
import cn.pribetra.app.system.activity.login.ChooseSubjectActivity;
import cn.pribetra.app.system.activity.login.LoginActivity;
import cn.pribetra.app.system.activity.rhyme.XuebaNoteListActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.uilts.CoinManager;
import cn.pribetra.app.uilts.ContentAccessUtils;
import cn.pribetra.app.uilts.EventTracker;
import cn.pribetra.app.uilts.ExamCache;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.uilts.PaperDownloadHelper;
import cn.pribetra.app.view.RingProgressView;

import com.google.gson.Gson;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 刷题/题库 Fragment
 */
public class QuestionBankFragment extends Fragment {

    /**
     * Created in setupExamList over the visibleExams list. filterExamsByTag and loadFreeExams call
     * notifyDataSetChanged on it, so setupExamList must run first; bindViews calls it before
     * onCreateView calls loadInitialData.
     */
    private ExamAdapter examAdapter;
    /**
     * Registered with RenderConfigProvider in onCreateView and removed in onDestroyView, so config
     * pushes stop re-rendering once the view is gone.
     */
    private RenderConfigProvider.OnConfigChanged configListener;
    /**
     * Overwritten from the "user_id" preference by most entry points just before they call the
     * API. refreshCountdown, loadSubjectProgress, unlockExam, checkCoinBalance, loadGroupPaper and
     * pushSavedExams read it without refreshing, so they use whatever value the last refresh
     * stored.
     */
    private String userId;

    // ====== 难点题组件 ======
    private View hotPointsBox;
    /**
     * Looked up in bindTabClicks rather than bindViews. bindSearchAndCopy later looks up the same
     * ids again and sets its own listeners.
     */
    private View hotPointHigh;
    private View hotPointError;

    // 考试倒计时相关
    private TextView countdownBigText;
    private TextView examNameText;
    // 「距考试天数」与「今日目标剩余」两者都就绪才显示联动行
    private boolean countdownLoaded = false;
    /**
     * A value of -1 means the number of days is not known. refreshCountdownDiff hides the linked
     * row whenever either this or goalRemain is negative.
     */
    private int daysLeft = -1;
    /**
     * A value of -1 when today's target total is zero or not yet loaded. Otherwise it holds total
     * minus done, clamped at zero.
     */
    private int goalRemain = -1;
    private boolean examTabActive = true; // 联动行仅在试卷类型选中时渲染
    /**
     * Points at ll_chips, the row that bindViews hides first. renderChips still fills it, so the
     * chips exist but stay invisible unless something else shows the row.
     */
    private LinearLayout chipContainer;
    private GridView sceneGrid;
    private RecyclerView examRecycler;
    private SceneAdapter sceneAdapter;
    private View rootView;
    /**
     * When non-null and non-empty, renderChips draws these with CategoryListRenderer and ignores
     * chipLabels entirely.
     */
    private List<CategoryListRenderer.Item> categoryItems; // 科目标签（来自 queryFreeCourse）
    private List<SceneConfig> typeSceneConfigs;
    /**
     * Replaced by rebuildCategoryChips (as "全部" plus the paper subtitles) and by renderScenes
     * (from config labels). selectedChip indexes into it.
     */
    private String[] chipLabels = UiLabels.questionBankChips();
    /**
     * Reset to 0 whenever the chip set is rebuilt from papers or categories. renderScenes swaps
     * chipLabels without resetting it, which is why loadFreeExams bounds-checks it before
     * indexing.
     */
    private int selectedChip = 0;
    /**
     * Set only by applyTypeGridIfReady and reset to false at the start of each loadTypeGrid round.
     * While it is true and the type grid is enabled, renderScenes collapses the section instead of
     * drawing.
     */
    private boolean typeGridEmpty = false; // 按类型算出 0 格 → 收起分块
    /**
     * Set by refreshOnResume when the course changes and cleared by applyTypeGridIfReady. While it
     * is set, renderScenes keeps the section hidden, so a grid built for the old course is never
     * shown for the new one.
     */
    private boolean subjectChanged = false; // 科目刚变：保持收起直到类型宫格重算
    /**
     * Starts null, so until the first type response arrives every resume counts as a course
     * change.
     */
    private String lastCourseCode = null; // 上次取类型所用科目
    /**
     * Together with typeLoading, this gives loadTypeGrid an 8-second debounce and an in-flight
     * guard for non-forced calls. typeLoading is cleared only in the type request's onSuccess and
     * onNetError.
     */
    private long lastTypeLoadTime = 0;
    private boolean typeLoading = false;
    // 这科"有题的章"map（未到/失败=null）+ 就绪标志 + 等章齐才消费的缓存
    private Map<String, ArrayList<ChapterTreeBean.Chapter>> chapterMap = null;
    /**
     * Becomes true after the tree request succeeds, fails or errors. The grid is built only when
     * this is true and freeCourse is non-null.
     */
    private boolean chapterTreeReady = false;
    /**
     * Type data held for the current round until the chapter tree also arrives. It is nulled when
     * applyTypeGridIfReady consumes it.
     */
    private FreeCourseBean freeCourse = null;
    /**
     * Incremented on each loadTypeGrid call. Every callback captures its own value and returns
     * early when it no longer matches, so a slow response from an earlier round or course cannot
     * overwrite a newer one.
     */
    private int typeLoadSeq = 0;
    private final SceneExposureReporter exposureReporter =
            new SceneExposureReporter("question_bank_home");
    /**
     * renderScenes runs many times, and this flag keeps it from stacking a new scroll listener on
     * the view tree each time.
     */
    private boolean scrollListenerAdded = false;
    /**
     * The exact list handed to the current SceneAdapter. onSceneClick indexes it by adapter
     * position, so it must be reassigned together with the adapter.
     */
    private List<SceneConfig> sceneConfigs;
    // 题型 Chips 分类
    private List<ExamAdapter.ExamItem> visibleExams = new ArrayList<>();
    private List<ExamAdapter.ExamItem> allExams = new ArrayList<>();
    // 考试列表对应的 userExamId
    private List<String> examUserIds = new ArrayList<>();
    // 保存 API 原始数据（用于判断免费/付费）
    private List<FreeExamListBean> freeExamList = new ArrayList<>();

    private String examType = "exam"; // 试卷类型：exam=试卷 video=视频课 knowledge=知识点
    private boolean pendingChapterStart = false; // 列表加载完后直接开始章节练习
    /**
     * Cleared by dismissExamDialog. Only showExamDetailDialog sets it, so the chapter dialogs are
     * not tracked here.
     */
    private AlertDialog activeDialog; // 当前活动的对话框（用于刷新后自动关闭）
    /**
     * Stored as four strings; the coin cost is written with String.valueOf(int) in tryPaper, so
     * showPendingTryDialogIfNeeded can parse it back.
     */
    private String[] pendingTry = null; // 试做后待弹的学币解锁提示 {userExamId,examId,title,coinCost}
    private long lastRefreshTime = 0; // 上次刷新时间（onHiddenChanged / onResume 防抖用）

    /** 复习按钮绑定 */
    private void bindReviewButton() {
        // Binds the review tap and then starts the review-card load. loadSrsDaily hides the card
        // when the user is logged out or has nothing to review.
        try {
            if (todayReviewBtn != null) {
                todayReviewBtn.setOnClickListener(this::onReviewClick);
            }
            loadSrsDaily();
        } catch (Exception e) {
            LogUtils.logError(e);
        }
    }

    /**
     * Static, so every instance of this fragment shares it. add returns false when a key is
     * already being fetched, and each request removes its key when it finishes.
     */
    private static final Set<String> prefetchingKeys = new HashSet<>();
    /**
     * Static, so the subject-picker prompt fires at most once per process, however many times the
     * fragment is recreated.
     */
    private static boolean subjectPromptShown = false; // 科目未选时的引导会话内只弹一次
    private static String pendingDirectCode = ""; // 直达开考：场景码
    private static String pendingDirectTitle = ""; // 直达开考：场景名称
    /**
     * Set with SystemClock.elapsedRealtime in setDirectStart. handleDirectStart compares against
     * the same clock, which is monotonic and unaffected by wall-clock changes.
     */
    private static long directStartTime = 0; // 直达开考：设置时刻（用于丢弃陈旧的 pending）

    /**
     * Builds the quota-exhausted text as the title with used/unlocked counts, plus one suffix
     * chosen from unlockType. If unlockType contains "task" and taskCode is non-blank, the suffix
     * names the task. If it contains "member" but not "coin", the suffix offers membership. Every
     * other case, including null info, a null type or an exception, gets the coin suffix. For
     * example, "member_coin" contains "coin" and so gets the coin suffix.
     */
    final String buildFreeQuotaMessage(final String examTitle, final int used, final int unlockedTimes,
            final UseSceneBean info) {
        String msg = "「" + examTitle + "」免费次数已用完（" + used + "/" + unlockedTimes + "）";
        if (info != null) {
            try {
                String ut = info.getUnlockType();
                String tc = info.getTaskCode();
                if (ut != null) {
                    if (ut.contains("task") && tc != null && !tc.trim().isEmpty()) {
                        msg += "，达成「" + tc.trim() + "」即可解锁";
                    } else if (ut.contains("member") && !ut.contains("coin")) {
                        msg += "，开通会员后不限次";
                    } else {
                        msg += "，可用学币继续 1 次";
                    }
                } else {
                    msg += "，可用学币继续 1 次";
                }
            } catch (Exception e) {
                LogUtils.logError(e);
                msg += "，可用学币继续 1 次";
            }
        } else {
            msg += "，可用学币继续 1 次";
        }
        return msg;
    }

    /**
     * Order matters here. syncSubjectTitle and bindTabClicks read rootView, which onCreateView
     * sets before calling this. renderChips needs chipContainer to be found first. setupExamList
     * must create examAdapter before loadInitialData's loadFreeExams notifies it.
     */
    private void bindViews(View root) {
        // 隐藏整块标签行
        try {
            // Hides ll_chips, the same view that chipContainer points at below, so the chips
            // rendered later stay hidden.
            View llChips = root.findViewById(R.id.ll_chips);
            if (llChips != null) {
                llChips.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            LogUtils.logError(e);
        }
        syncSubjectTitle();
        countdownBigText = root.findViewById(R.id.tv_countdown_big);
        examNameText = root.findViewById(R.id.tv_exam_name);
        chipContainer = root.findViewById(R.id.ll_chips);
        sceneGrid = root.findViewById(R.id.gv_scenes);
        bindRefreshLayout(root);
        examRecycler = root.findViewById(R.id.rv_exams);
        // 试卷类型切换
        typeExamView = root.findViewById(R.id.tv_bank_type_exam);
        typeVideoView = root.findViewById(R.id.tv_bank_type_video);
        typeKnowledgeView = root.findViewById(R.id.tv_bank_type_knowledge);
        videoBox = root.findViewById(R.id.ll_bank_video_box);
        videoGoView = root.findViewById(R.id.tv_video_go_course);
        knowledgeGoView = root.findViewById(R.id.tv_knowledge_go_rhyme);
        knowledgeBox = root.findViewById(R.id.ll_bank_knowledge_box);
        todayReviewBox = root.findViewById(R.id.ll_today_review);
        todayReviewDesc = root.findViewById(R.id.tv_today_review_desc);
        todayReviewBtn = root.findViewById(R.id.tv_today_review_btn);
        countdownBanner = root.findViewById(R.id.ll_countdown_banner);
        vipBanner = root.findViewById(R.id.ll_vip_banner);
        chipsScroll = root.findViewById(R.id.sv_chips);
        sceneTitle = root.findViewById(R.id.tv_scene_title);

        // 宫格下方说明文案：有配置才显示
        TextView qbSceneSub = root.findViewById(R.id.tv_qb_scene_sub);
        // hideMemberEntries hides ll_vip_banner among others, but bindTabClicks (through
        // selectBankType) and loadVipBannerState set that banner's visibility again later, so this
        // hiding is not final for that view.
        hideMemberEntries(root);
        if (qbSceneSub != null) {
            // The sub-caption shows only when the config supplies a non-blank override for this
            // key; otherwise it stays GONE.
            String sv = RenderConfigProvider.copyOverride(getContext(), "question_bank_home", "view.tv_qb_scene_sub");
            if (sv != null && !sv.trim().isEmpty()) {
                qbSceneSub.setText(sv);
                qbSceneSub.setVisibility(View.VISIBLE);
            } else {
                qbSceneSub.setVisibility(View.GONE);
            }
        }

        examListTitle = root.findViewById(R.id.tv_exam_list_title);

        // 会员横幅文字走 UiLabels.copy
        try {
            TextView vipT = root.findViewById(R.id.tv_qb_vip_title);
            // Each banner text takes the config copy for its key and falls back to the given
            // string resource.
            if (vipT != null) vipT.setText(UiLabels.copy(getContext(), "question_bank_home", "vip_title", R.string.copy_qb_vip_title));
            TextView vipS = root.findViewById(R.id.tv_qb_vip_sub);
            if (vipS != null) vipS.setText(UiLabels.copy(getContext(), "question_bank_home", "vip_sub", R.string.copy_qb_vip_sub));
            TextView vipC = root.findViewById(R.id.tv_qb_vip_cta);
            if (vipC != null) vipC.setText(UiLabels.copy(getContext(), "question_bank_home", "vip_cta", R.string.copy_qb_vip_cta));
        } catch (Exception e) { LogUtils.logError(e); }

        // bindTabClicks selects "exam" by default, and that sets the countdown, VIP banner, chips
        // and scene-title visibility for the exam tab.
        bindTabClicks();
        bindReviewButton();
        try { View rc = root.findViewById(R.id.tv_record_collect); if (rc != null) rc.setOnClickListener(this::openCollectExercises);
            View rw = root.findViewById(R.id.tv_record_wrong); if (rw != null) rw.setOnClickListener(this::openErrorExercises);
            View rn = root.findViewById(R.id.tv_record_note); if (rn != null) rn.setOnClickListener(this::openNoteList);
        } catch (Exception e) { LogUtils.logError(e); }
        // Chips are drawn first from the default labels. loadCategoryChips and loadFreeExams later
        // redraw them when their data arrives.
        renderChips();
        loadCategoryChips();
        // A non-forced load, subject to the 8-second debounce and skipped when no course is
        // stored.
        loadTypeGrid(false);
        // Draws the grid right away from whatever source is ready, usually config or built-in
        // scenes, since the type data is still in flight.
        renderScenes();
        // 领学币 + 我的专区
        try {
            ClaimCoinModule.bind(getContext(),
                    (LinearLayout) root.findViewById(R.id.ll_claim_coin_qb));
            MineZoneBlock.bind(getContext(),
                    (LinearLayout) root.findViewById(R.id.ll_qb_mine),
                    R.string.copy_zone_title_qb, true);
            // All three calls share one try, so a failure in ClaimCoinModule.bind also skips the
            // mine-zone binding.
            MineZoneBlock.refreshTaskBalance(getContext());
        } catch (Exception e) {
            LogUtils.logError(e);
        }
        // Must run before loadInitialData, because loadFreeExams calls notifyDataSetChanged on the
        // adapter created here.
        setupExamList();

        View ivBankSearch = root.findViewById(R.id.iv_bank_search);
        if (ivBankSearch != null) ivBankSearch.setOnClickListener(this::openSearchExamFromBox);

        // 拍照搜题入口受开关 ai.search_photo 控制
        View ivBankScan = root.findViewById(R.id.iv_bank_scan);
        if (ivBankScan != null) {
            // The scan icon is hidden when the switch is off but still gets a click listener.
            // openPhotoSearch checks the same switch again before starting anything.
            if (!AiSurface.isOn(getContext(), "ai.search_photo")) {
                ivBankScan.setVisibility(View.GONE);
            }
            ivBankScan.setOnClickListener(this::openPhotoSearch);
        }

        View btnSelectSubject = root.findViewById(R.id.btn_select_subject);
        if (btnSelectSubject != null) {
            btnSelectSubject.setOnClickListener(this::openSubjectPicker);
        }

        try {
            View vipBannerBtn = root.findViewById(R.id.ll_vip_banner);
            if (vipBannerBtn != null) vipBannerBtn.setOnClickListener(this::openVipGrid);
        } catch (Exception e) { Log.e("yhzj","VIP Banner 初始化异常", e); }

        bindSearchAndCopy(root);

        // Returns how many icons in the tree it filled. The count is only logged.
        int idTagged = IconTags.applyTree(root);
        if (idTagged > 0) Log.i("yhzj", "题库首页图标门牌兜底 filled=" + idTagged);

        // 「题库详情」入口
        View tvBankDetail = root.findViewById(R.id.tv_bank_detail_go);
        if (tvBankDetail != null) tvBankDetail.setOnClickListener(this::openQuestionBankDetail);
    }

    /** 解锁考试（学币扣费）→ 解锁成功后直接开始 */
    private void unlockExam(String userExamId, String examId, String title,
                            boolean isChapter, int coinCost, int freeQuota) {
        // Asks the server to unlock the paper and launches it only when the result reports
        // unlocked. needRecharge and every other result only show a toast. The freeQuota value is
        // passed on to launchExam as its mode argument.
        ApiClients.getInstance().unlockContent(userId, "exam", examId)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<UnlockResultBean>() {
                    @Override public void onSuccess(UnlockResultBean r) {
                        if (r != null && r.isUnlocked()) {
                            Toast.makeText(getContext(), getContext().getString(R.string.copy_java_question_bank_fragment_062), Toast.LENGTH_SHORT).show();
                            launchExam(userExamId, examId, title, isChapter, freeQuota);
                        } else if (r != null && r.isNeedRecharge()) {
                            Toast.makeText(getContext(), getContext().getString(R.string.copy_java_question_bank_fragment_063), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getContext(), getContext().getString(R.string.copy_java_question_bank_fragment_064), Toast.LENGTH_SHORT).show();
                        }
                    }
                    @Override public void onFinal() {}
                    @Override public void onSubscribe(Disposable d) {}
                });
    }

    /**
     * Converts a loosely typed map value to int. A Number is truncated (3.9 becomes 3). Any other
     * value goes through String.valueOf and parseInt, so "12" becomes 12, while null ("null"),
     * "3.5" or "" all become 0.
     */
    private static int toInt(Object o) {
        if (o instanceof Number) return ((Number) o).intValue();
        try { return Integer.parseInt(String.valueOf(o)); } catch (Exception e) { return 0; }
    }

    /** 按试卷分类名重建标签行：首项"全部"，其余为去重后的分类名。 */
    private void rebuildCategoryChips() {
        // A LinkedHashSet keeps subtitles unique in first-seen order. For example, subtitles A, B,
        // A give chips "全部", A, B.
        LinkedHashSet<String> tagSet = new LinkedHashSet<>();
        for (ExamAdapter.ExamItem ex : allExams) {
            if (ex.subtitle != null && !ex.subtitle.isEmpty()) {
                tagSet.add(ex.subtitle);
            }
        }
        // With no subtitles the current chipLabels are kept. Since loadFreeExams always sets a
        // subtitle (the category name or "免费"), this happens only when no papers were kept.
        if (tagSet.isEmpty()) return;
        String[] newChips = new String[tagSet.size() + 1];
        newChips[0] = "全部";
        int i = 1;
        for (String tag : tagSet) {
            newChips[i++] = tag;
        }
        chipLabels = newChips;
        // Reset because the old index may fall outside the new array.
        selectedChip = 0;
        renderChips();
    }

    private void goRhymeTab(View v) {
        // Switches tabs only when hosted by MainActivity; any other host gets a toast instead.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).switchToRhyme();
        } else {
            Toast.makeText(getContext(), getContext().getString(R.string.copy_java_question_bank_fragment_018), Toast.LENGTH_SHORT).show();
        }
    }

    /** 回到题库首页时刷新科目相关内容；倒计时/列表/复习 5 秒内不重复刷新。 */
    private void refreshOnResume() {
        // The type-grid reload runs on every call and is not covered by the 5-second debounce
        // below. It is forced only when the course changed, and otherwise relies on loadTypeGrid's
        // own 8-second debounce.
        try {
            // 刷新科目标题
            syncSubjectTitle();
            try {
                String subject = CourseContext.resolve(null);
                if (subject != null && !subject.isEmpty()) {
                    // Counts as a change only when the type grid is enabled. Since lastCourseCode
                    // starts null, every call before the first type response arrives counts as a
                    // change.
                    boolean changed = QbankTypeGrid.enabled(getContext()) && !subject.equals(lastCourseCode);
                    if (changed) {
                        Log.i("yhzj", "科目变了 " + lastCourseCode + " → " + subject + "，重取类型宫格");
                        subjectChanged = true;
                        // Hides the section before reloading, so the old course's grid is not
                        // visible while the new course's types load.
                        setSceneSectionVisible(false);
                    }
                    loadTypeGrid(changed);
                }
            } catch (Throwable t) {
                LogUtils.logError(t);
            }
            // 5秒防抖：避免连续触发
            long now = System.currentTimeMillis();
            // For example, resumes at 0 ms and 3000 ms: the second skips these loads, and one at
            // 6000 ms runs them again. loadInitialData sets lastRefreshTime, so a resume within 5
            // s of view creation also skips them.
            if (now - lastRefreshTime >= 5000) {
                lastRefreshTime = now;
                // 刷新倒计时
                refreshCountdown();
                // 刷新免费试卷列表
                loadFreeExams();
                loadSrsDaily();
            }
            // Runs on every call; the static subjectPromptShown flag limits it to one prompt per
            // process.
            promptChooseSubject();
        } catch (Exception e) {
            Log.e("yhzj", "首页上下文刷新异常", e);
        }
    }

    private void openHotPointsHigh(View v) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).switchToRhyme();
        } else {
            Toast.makeText(getContext(), getContext().getString(R.string.copy_java_question_bank_fragment_019), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 把标题同步为当前科目名。
     * 科目名为空或过长（>=20 字）时保留原标题。
     */
    private void syncSubjectTitle() {
        try {
            // Prefers rootView because getView() returns null until onCreateView returns, and
            // bindViews calls this during onCreateView.
            View v = rootView != null ? rootView : getView();
            if (v == null) return;
            TextView titleView = v.findViewById(R.id.tv_bank_title);
            if (titleView == null) return;
            String subject = ScopeSources.subjectDisplayName();
            if (subject == null) return;
            subject = subject.trim();
            if (subject.isEmpty()) return;
            // Names of 20 or more characters keep the existing title; 19 characters are still
            // accepted.
            if (subject.length() >= 20) return;
            // Skips setText when the text is already equal, avoiding a needless relayout.
            if (subject.contentEquals(titleView.getText())) return;
            titleView.setText(subject);
        } catch (Exception e) {
            LogUtils.logError(e);
        }
    }

    private void openErrorBookCard(View v) {
        openErrorBook();
    }

    /** 刷新「考试前还差 X 题」：倒计时横幅可见、试卷类型选中且天数与剩余题数都就绪才显示。 */
    private void refreshCountdownDiff() {
        // Called from the countdown success and fallback, from renderGoalProgress and from
        // selectBankType, since any of these may finish last. The row shows only when the banner
        // is visible, the exam tab is active, and both daysLeft and goalRemain are zero or more.
        try {
            if (getView() == null) return;
            TextView diffView = getView().findViewById(R.id.tv_countdown_diff);
            if (diffView == null) return;
            boolean vis = countdownBanner != null && countdownBanner.getVisibility() == View.VISIBLE;
            if (!vis || !examTabActive || daysLeft < 0 || goalRemain < 0) { diffView.setVisibility(View.GONE); return; }
            // The string-resource format is the default text, and the two ints are also passed so
            // a config template can place them.
            RenderConfigProvider.bindCopyTemplated(diffView, getContext(), "question_bank_home", "view.tv_countdown_diff",
                    getString(R.string.copy_qb_countdown_diff_fmt, daysLeft, goalRemain), daysLeft, goalRemain);
            diffView.setVisibility(View.VISIBLE);
        } catch (Exception e) { LogUtils.logError(e); }
    }

    private void onBankTypeClick(View v) {
        // Compares view identity, so any view other than the video or knowledge tab, including
        // null, selects "exam".
        String t = (v == typeVideoView) ? "video"
                 : (v == typeKnowledgeView) ? "knowledge"
                 : "exam";
        selectBankType(t);
    }

    /**
     * 直达开考入口：记下场景名称与场景码，下次 onResume / 可见时消费（20 秒内有效）。
     */
    public static void setDirectStart(String title, String code) {
        // Nulls become empty strings, so handleDirectStart can treat an empty code as "no
        // request".
        pendingDirectTitle = title == null ? "" : title;
        pendingDirectCode = code == null ? "" : code;
        directStartTime = android.os.SystemClock.elapsedRealtime();
    }

    private void goVideoCourseTab(View v) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).switchToLearn();
        } else {
            Toast.makeText(getContext(), getContext().getString(R.string.copy_java_question_bank_fragment_017), Toast.LENGTH_SHORT).show();
        }
    }

    /** 分区显隐变化后强制整棵相关视图重新布局，并在下一帧再请求一次。 */
    private void forceRelayoutTree() {
        // Needs rootView, so it does nothing after onDestroyView. It collects qb_shell_body, the
        // swipe layout, the swipe layout's first child, that child's first child, and rootView
        // itself.
        if (rootView == null) return;
        try {
            android.view.View body = rootView.findViewById(R.id.qb_shell_body);
            android.view.View swipe = rootView.findViewById(R.id.swipe_refresh_bank);
            android.view.View swipeChild = (swipe instanceof android.view.ViewGroup)
                    ? (((android.view.ViewGroup) swipe).getChildCount() > 0 ? ((android.view.ViewGroup) swipe).getChildAt(0) : null)
                    : null;
            android.view.View swipeChild0 = (swipeChild instanceof android.view.ViewGroup)
                    ? (((android.view.ViewGroup) swipeChild).getChildCount() > 0
                            ? ((android.view.ViewGroup) swipeChild).getChildAt(0) : null)
                    : null;
            for (android.view.View v : new android.view.View[]{ body, swipe, swipeChild, swipeChild0, rootView }) {
                if (v == null) continue;
                // forceLayout marks each view as needing a fresh measure, so the pass triggered by
                // requestLayout does not reuse cached sizes after sections have been shown or
                // hidden.
                v.forceLayout();
                v.requestLayout();
                v.invalidate();
            }
            // Captured in a local, because onDestroyView may null rootView before the posted
            // runnable runs.
            final android.view.View r = rootView;
            // A second layout request on the next message-loop pass catches any size changes made
            // by the first pass.
            rootView.post(new Runnable() {
                @Override public void run() {
                    try {
                        r.requestLayout();
                        r.invalidate();
                    } catch (Throwable e) { LogUtils.logError(e); }
                }
            });
        } catch (Throwable t) { LogUtils.logError(t); }
    }

    private void openSearchExam(View v) {
        try {
            startActivity(new Intent(getContext(), SearchExamActivity.class));
        } catch (Exception e) {
            Toast.makeText(getContext(), getContext().getString(R.string.copy_java_question_bank_fragment_020), Toast.LENGTH_SHORT).show();
        }
    }

    /** 今日目标进度：文案、圆环、进度条，并更新「剩余题数」供倒计时联动行使用。 */
    private void renderGoalProgress(int done, int total) {
        // For example, done 7 and total 20 give remain 13 and goalRemain 13, with the fill at 105
        // px on a 300 px track. Done 25 of 20 clamps remain to 0 and the fill to the full 300 px.
        // A total of 0 leaves the title, button and fill unchanged and sets goalRemain to -1.
        try {
            if (getView() == null) return;
            TextView progressView = getView().findViewById(R.id.tv_goal_progress);
            if (progressView != null) {
                RenderConfigProvider.bindCopyTemplated(progressView, getContext(), "question_bank_home",
                        "view.tv_goal_progress", getString(R.string.bank_goal_progress, done, total), done, total);
            }
            int remain = Math.max(0, total - done);
            TextView doneView = getView().findViewById(R.id.tv_qb_goal_done);
            TextView totalView = getView().findViewById(R.id.tv_qb_goal_total);
            RingProgressView ring = getView().findViewById(R.id.ring_qb_goal);
            if (doneView != null) {
                doneView.setText(String.valueOf(done));
            }
            if (totalView != null) {
                totalView.setText(getString(R.string.bank_goal_total, total));
            }
            if (ring != null) {
                ring.setProgress(done, total);
            }
            // The title and review button get "N left" text when remain is positive and "done"
            // text when it is 0; both are skipped when total is 0.
            if (total > 0) {
                TextView goalTitle = getView().findViewById(R.id.tv_qb_goal_title);
                if (goalTitle != null) {
                    RenderConfigProvider.bindCopyTemplated(goalTitle, getContext(), "question_bank_home",
                            "view.tv_qb_goal_title",
                            remain > 0 ? getString(R.string.copy_qb_goal_todo_fmt, remain)
                                    : getString(R.string.copy_qb_goal_done), remain);
                }
                if (todayReviewBtn != null) {
                    RenderConfigProvider.bindCopyTemplated(todayReviewBtn, getContext(), "question_bank_home",
                            "view.tv_today_review_btn",
                            remain > 0 ? getString(R.string.copy_qb_review_btn_fmt, remain)
                                    : getString(R.string.copy_qb_review_again), remain);
                }
            }
            // Set before refreshCountdownDiff, which reads it to decide whether the linked row can
            // show.
            goalRemain = total <= 0 ? -1 : remain;
            refreshCountdownDiff();
            View fill = getView().findViewById(R.id.v_goal_progress_fill);
            if (fill != null) {
                View parent = (View) fill.getParent();
                // The fill is sized only after the track has been laid out (width > 0), so a call
                // before the first layout leaves the fill unchanged.
                if (parent != null && parent.getWidth() > 0 && total > 0) {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) fill.getLayoutParams();
                    lp.width = Math.max(0,
                            Math.min(parent.getWidth(), (int) ((float) (parent.getWidth() * done) / total)));
                    fill.setLayoutParams(lp);
                }
            }
        } catch (Exception e) {
            LogUtils.logError(e);
        }
    }

    private void openHotPointsTop(View v) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).switchToRhyme();
        } else {
            Toast.makeText(getContext(), getContext().getString(R.string.copy_java_question_bank_fragment_021), Toast.LENGTH_SHORT).show();
        }
    }

    /** 空态时收起宫格分块。 */
    private void setEmptyState(boolean empty) {
        // Empty means hide; this just inverts the flag for setSceneSectionVisible.
        setSceneSectionVisible(!empty);
    }

    private void openErrorBookHot(View v) {
        openErrorBook();
    }

    private void showChapterExamDialog(String chapterId, String chapterTitle) {
        // The dialog is shown at once with a loading row. The request's callbacks then replace the
        // contents of loadingBox, and nothing else in the dialog changes.
        if (getContext() == null) return;
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(getContext()).create();
        android.widget.LinearLayout v = new android.widget.LinearLayout(getContext());
        v.setOrientation(android.widget.LinearLayout.VERTICAL);
        v.setPadding(spacing8Px(), spacing8Px(), spacing8Px(), spacing8Px());

        TextView title = new TextView(getContext());
        title.setText(chapterTitle + getString(R.string.copy_java_question_bank_fragment_081));
        title.setTextSize(15);
        title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        title.setPadding(spacing8Px(), spacing4Px(), spacing8Px(), spacing4Px());
        v.addView(title);

        // 占位 loading
        android.widget.LinearLayout loadingBox = new android.widget.LinearLayout(getContext());
        loadingBox.setOrientation(android.widget.LinearLayout.VERTICAL);
        TextView loading = new TextView(getContext());
        loading.setText(loading.getContext().getString(R.string.copy_java_question_bank_fragment_003));
        loading.setTextColor(ContextCompat.getColor(getContext(), R.color.color_9999));
        loading.setPadding(spacing8Px(), spacing8Px(), spacing8Px(), spacing8Px());
        loadingBox.addView(loading);
        android.widget.ScrollView scroll = new android.widget.ScrollView(getContext());
        scroll.addView(loadingBox);
        v.addView(scroll, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

        dialog.setView(v);
        dialog.show();

        // userId comes from the field, which showChapterTreeDialog's caller openChapterPractice
        // refreshed just before.
        ApiClients.getInstance().getChapterExams(chapterId, userId)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<java.util.ArrayList<ChapterExamBean>>() {
                    @Override public void onSubscribe(Disposable d) {
                        android.util.Log.e("yhzj", "getChapterExams subscribe chapterId=" + chapterId + " userId=" + userId);
                    }
                    @Override public void onFinal() {
                        android.util.Log.e("yhzj", "getChapterExams onFinal");
                    }

                    @Override public void onNetError(int code, String message) {
                        android.util.Log.e("yhzj", "getChapterExams onNetError code=" + code + " msg=" + message);
                        // On a network error the loading row is swapped for the error text with
                        // the server message appended.
                        loadingBox.removeAllViews();
                        TextView tv = new TextView(getContext());
                        tv.setText(getString(R.string.copy_java_question_bank_fragment_083) + message);
                        tv.setTextColor(ContextCompat.getColor(getContext(), R.color.color_9999));
                        tv.setPadding(spacing8Px(), spacing8Px(), spacing8Px(), spacing8Px());
                        loadingBox.addView(tv);
                    }

                    @Override public void onSuccess(java.util.ArrayList<ChapterExamBean> list) {
                        android.util.Log.e("yhzj", "getChapterExams onSuccess size=" + (list == null ? 0 : list.size()));
                        loadingBox.removeAllViews();
                        ArrayList<ChapterExamBean> filtered = new ArrayList<>();
                        // ZeroQtyRows.keepPaper decides which papers appear; if it rejects every
                        // entry, the empty text is shown instead.
                        if (list != null) for (ChapterExamBean it : list) if (ZeroQtyRows.keepPaper(it)) filtered.add(it);
                        if (filtered.isEmpty()) {
                            TextView tv = new TextView(getContext());
                            tv.setText(tv.getContext().getString(R.string.copy_java_question_bank_fragment_004));
                            tv.setTextColor(ContextCompat.getColor(getContext(), R.color.color_9999));
                            tv.setPadding(spacing8Px(), spacing8Px(), spacing8Px(), spacing8Px());
                            loadingBox.addView(tv);
                            return;
                        }
                        for (ChapterExamBean c : filtered) {
                            android.widget.LinearLayout item = new android.widget.LinearLayout(getContext());
                            item.setOrientation(android.widget.LinearLayout.HORIZONTAL);
                            item.setGravity(android.view.Gravity.CENTER_VERTICAL);
                            item.setPadding(spacing8Px(), spacing6Px(), spacing8Px(), spacing6Px());

                            // 进度圆点
                            View dot = new View(getContext());
                            android.graphics.drawable.GradientDrawable dotBg = new android.graphics.drawable.GradientDrawable();
                            dotBg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
                            // A paper is marked done only when getDone() is exactly 1; any other
                            // value draws the neutral dot.
                            int dotColor = c.getDone() == 1
                                    ? ContextCompat.getColor(getActivity(), R.color.legacy_main_theme)
                                    : ContextCompat.getColor(getContext(), R.color.line_light_v2);
                            dotBg.setColor(dotColor);
                            dot.setBackground(dotBg);
                            item.addView(dot, new android.widget.LinearLayout.LayoutParams(
                                    spacing8Px(), spacing8Px()));

                            // 文字
                            TextView t = new TextView(getContext());
                            // Accuracy is appended only for finished papers.
                            String stats = c.getDone() == 1
                                    ? " · 正确率 " + c.rightRatePercent() + "%" : "";
                            // When answeredCount is present and non-negative, the row shows the
                            // question count with the answered count; otherwise it shows only "N
                            // 题". For example, 30 questions with null answeredCount gives "30 题".
                            String qty = c.getAnsweredCount() != null && c.getAnsweredCount() >= 0
                                    ? getString(R.string.copy_qb_chapter_qty_fmt, c.getQuestionNum(), c.getAnsweredCount()) + stats
                                    : c.getQuestionNum() + " 题" + stats;
                            t.setText((c.getTitle() == null ? getString(R.string.copy_java_question_bank_fragment_082) : c.getTitle())
                                    + "\n" + qty);
                            t.setTextSize(13);
                            t.setTextColor(ContextCompat.getColor(getContext(), R.color.text_main_v2));
                            t.setLineSpacing(spacing2Px(), 1.0f);
                            t.setPadding(spacing8Px(), 0, 0, 0);
                            item.addView(t, new android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

                            // A tap dismisses the list and starts the paper in exam mode (1) as a
                            // chapter practice.
                            item.setOnClickListener(vv -> {
                                dialog.dismiss();
                                Toast.makeText(getContext(), getContext().getString(R.string.copy_java_question_bank_fragment_040), Toast.LENGTH_SHORT).show();
                                PracticeActivity.startWithGate(
                                        getContext(), c.getExamId(), c.getTitle(), "chapter", 1);
                            });
                            // After all rows are added, the first kept paper's questions are
                            // prefetched into ExamCache by pushSavedExams.
                            loadingBox.addView(item);
                        }
                        // 预取首份章节卷题目进缓存
                        pushSavedExams(filtered);
                    }
                });
    }

    // ====== 章节树选择对话框 ======

    private void showChapterTreeDialog(java.util.ArrayList<ChapterTreeBean> chapters) {
        // Each category is filtered with ZeroQtyRows.keepChapter and skipped entirely when nothing
        // remains. The header count uses chapters.size(), which also counts categories skipped
        // below.
        if (getContext() == null) return;
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(getContext()).create();
        android.widget.LinearLayout v = new android.widget.LinearLayout(getContext());
        v.setOrientation(android.widget.LinearLayout.VERTICAL);
        v.setPadding(spacing8Px(), spacing8Px(), spacing8Px(), spacing8Px());

        TextView title = new TextView(getContext());
        title.setText(getString(R.string.copy_java_question_bank_fragment_077) + chapters.size() + getString(R.string.copy_java_question_bank_fragment_078));
        title.setTextSize(15);
        title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        title.setPadding(spacing8Px(), spacing4Px(), spacing8Px(), spacing4Px());
        v.addView(title);

        android.widget.ScrollView scroll = new android.widget.ScrollView(getContext());
        android.widget.LinearLayout list = new android.widget.LinearLayout(getContext());
        list.setOrientation(android.widget.LinearLayout.VERTICAL);

        for (ChapterTreeBean ct : chapters) {
            ArrayList<ChapterTreeBean.Chapter> qy = new ArrayList<>();
            if (ct != null && ct.getChapters() != null)
                for (ChapterTreeBean.Chapter ch : ct.getChapters()) if (ZeroQtyRows.keepChapter(ch)) qy.add(ch);
            // ct cannot be null past this point, because a null ct leaves qy empty and the loop
            // continues.
            if (qy.isEmpty()) continue; // 没有可练的章：整块跳过
            // 分类标题
            TextView catTitle = new TextView(getContext());
            catTitle.setText((ct.getName() == null ? getString(R.string.copy_java_question_bank_fragment_079) : ct.getName()) + "（" + qy.size() + "章）");
            catTitle.setTextSize(14);
            catTitle.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            catTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.color_brand_deep));
            catTitle.setPadding(spacing8Px(), spacing6Px(), spacing8Px(), spacing2Px());
            list.addView(catTitle);

            for (ChapterTreeBean.Chapter ch : qy) {
                TextView item = new TextView(getContext());
                String itemText = "    " + (ch.getTitle() == null ? getString(R.string.copy_java_question_bank_fragment_080) : ch.getTitle())
                        + "（" + ch.getQuestionCount() + "题）";
                item.setText(itemText);
                item.setTextSize(13);
                item.setPadding(spacing8Px(), spacing6Px(), spacing8Px(), spacing6Px());
                item.setTextColor(ContextCompat.getColor(getContext(), R.color.color_3333));

                android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
                bg.setCornerRadius(spacing6Px());
                bg.setColor(ContextCompat.getColor(getContext(), R.color.brand_pink_bg));
                bg.setStroke(hairlinePx(), ContextCompat.getColor(getContext(), R.color.brand_pink_border));
                item.setBackground(bg);

                android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(spacing8Px(), spacing3Px(), spacing8Px(), spacing3Px());
                item.setLayoutParams(lp);

                // Each chapter row opens the chapter's paper list through onChapterClicked.
                item.setOnClickListener(i -> onChapterClicked(dialog, ch, i));
                list.addView(item);
            }
        }

        scroll.addView(list);
        v.addView(scroll);
        dialog.setView(v);
        dialog.setCancelable(true);
        dialog.show();
    }

    private void onChapterClicked(android.app.AlertDialog dialog, ChapterTreeBean.Chapter ch, View i) {
        // Dismisses the tree dialog first, so only the paper-list dialog opened next stays on
        // screen.
        dialog.dismiss();
        // A zero-or-negative question count shows a toast instead of an empty paper list.
        if (ch.getQuestionCount() <= 0) {
            Toast.makeText(getContext(), getContext().getString(R.string.copy_java_question_bank_fragment_039), Toast.LENGTH_SHORT).show();
        } else {
            showChapterExamDialog(ch.getId(), ch.getTitle());
        }
    }

    /**
     * Converts dp to px, rounded to the nearest pixel. At density 2.75, dp(8) = 22.5 truncates to
     * 22, and dp(6) = 16.5 + 0.5 = 17.
     */
    private int dp(int v) { return (int)(getResources().getDisplayMetrics().density * v + 0.5f); }

    private int hairlinePx() { return dp(1); }

    private int spacing2Px() { return dp(2); }

    private int spacing3Px() { return dp(3); }

    private int spacing4Px() { return dp(4); }

    private int spacing6Px() { return dp(6); }

    private int spacing8Px() { return dp(8); }

    // ====== 题型 Chips 切换 ======

    private void onChipSelected(int position, View v) {
        // Used only by the simple chip path; the category path sets selectedChip in its own
        // callback.
        selectedChip = position;
        renderChips();
        // position comes from the loop index over the same chipLabels array renderChips used, so
        // it is in range as long as chipLabels has not been replaced since the chips were drawn.
        filterExamsByTag(chipLabels[position]);
    }

    // ====== 考试详情对话框 ======

    private void showExamDetailDialog(FreeExamListBean exam) {
        AppPreferences ap = AppPreferences.getInstance();
        // Refreshes userId before anything else. A missing login sends the user to the login
        // screen and shows no dialog.
        userId = ap.getStringOrDefault("user_id", "");
        if (userId == null || userId.equals("")) {
            Toast.makeText(getContext(), getContext().getString(R.string.copy_java_question_bank_fragment_051), Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getContext(), LoginActivity.class));
            return;
        }

        // A paper counts as chapter-type when its category name or title contains "章节". This
        // decides which screen launchExam opens.
        boolean isChapterExam = (exam.getCategoryName() != null && exam.getCategoryName().contains("章节"))
                || (exam.getTitle() != null && exam.getTitle().contains("章节"));
        // examId and userExamId each fall back to the other when null, so both are non-null unless
        // the bean has neither.
        String examId = exam.getExamId() != null ? exam.getExamId() : exam.getUserExamId();
        String userExamId = exam.getUserExamId() != null ? exam.getUserExamId() : exam.getExamId();
        String title = exam.getTitle() != null ? exam.getTitle() : "题库";
        int qNum = exam.getQuestionNum();
        // Adds the server count to the local exam_done_ counter from recordExamDone. For example,
        // 10 on the server plus 2 locally shows 12.
        int doneQ = exam.getDoneQuestion() + getDoneCount(userExamId);
        int coinCost = exam.getCoinCost();
        boolean isFree = exam.getIsFree();

        // 构建 Dialog 内容（底部弹出）
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        android.graphics.drawable.GradientDrawable sheetBg = new android.graphics.drawable.GradientDrawable();
        sheetBg.setColor(ContextCompat.getColor(getContext(), R.color.color_dawn_top));
        // The eight radii are x/y pairs for the top-left, top-right, bottom-right and bottom-left
        // corners, so only the top two corners are rounded for the sheet look.
        sheetBg.setCornerRadii(new float[]{dp(20), dp(20), 0, 0, 0, 0, 0, 0});
        content.setBackground(sheetBg);
        int pad = dp(16);
        content.setPadding(0, 0, 0, dp(22));

        android.graphics.drawable.GradientDrawable head = new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
                new int[]{ContextCompat.getColor(getContext(), R.color.brand_pink_lighter),
                          ContextCompat.getColor(getContext(), R.color.brand_pink_light)});
        LinearLayout headBox = new LinearLayout(getContext());
        headBox.setOrientation(LinearLayout.VERTICAL);
        headBox.setBackground(head);
        headBox.setPadding(pad, dp(16), pad, 0);

        LinearLayout nameRow = new LinearLayout(getContext());
        nameRow.setOrientation(LinearLayout.HORIZONTAL);
        nameRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
        TextView nameTv = new TextView(getContext());
        nameTv.setText(title);
        nameTv.setTextSize(16);
        nameTv.setTextColor(ContextCompat.getColor(getContext(), R.color.color_dawn_top));
        nameTv.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        nameTv.setMaxLines(1);
        nameTv.setEllipsize(android.text.TextUtils.TruncateAt.END);
        nameRow.addView(nameTv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        headBox.addView(nameRow);

        TextView catTv = new TextView(getContext());
        catTv.setText(exam.getCategoryName() != null && !exam.getCategoryName().isEmpty()
                ? exam.getCategoryName() : getString(R.string.copy_java_question_bank_fragment_088));
        catTv.setTextSize(11);
        // ARGB white with alpha 0xE6 (230 of 255, about 90% opaque).
        catTv.setTextColor(0xE6FFFFFF);
        catTv.setPadding(0, dp(4), 0, 0);
        headBox.addView(catTv);

        // 统计条
        LinearLayout statsBar = new LinearLayout(getContext());
        statsBar.setOrientation(LinearLayout.HORIZONTAL);
        statsBar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.color_dawn_top));
        android.graphics.drawable.GradientDrawable statsBg = new android.graphics.drawable.GradientDrawable();
        statsBg.setColor(ContextCompat.getColor(getContext(), R.color.color_dawn_top));
        statsBg.setCornerRadius(dp(12));
        statsBar.setBackground(statsBg);
        statsBar.setPadding(dp(12), dp(12), dp(12), dp(12));
        // -1 is MATCH_PARENT.
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, LinearLayout.LayoutParams.WRAP_CONTENT);
        sp.setMargins(0, dp(14), 0, 0);
        statsBar.setLayoutParams(sp);

        addStatCell(statsBar, String.valueOf(qNum), "题目总数", true);
        addStatCell(statsBar, String.valueOf(doneQ), "已做", true);
        // Shows "免费" when the paper is free or ContentAccessUtils.isAccessLocked is true, matching
        // unlockOrStart, which also skips the unlock check in both cases. Otherwise it shows the
        // coin cost.
        String perm = isFree || ContentAccessUtils.isAccessLocked(getContext())
                ? "免费" : (coinCost + "学币");
        addStatCell(statsBar, perm, "权限", false);
        addStatCell(statsBar, isChapterExam ? "章节" : "整卷", "类型", false);
        headBox.addView(statsBar);
        content.addView(headBox);

        // 考试设置
        String typeDesc = AppUtils.decodeHtmlEntities("·"
                + " 支持考试模式（限时整卷作答）与背题模式（边看答案边背）\n·"
                + " 作答即时判分，错题自动进错题本\n·"
                + " 章节卷逐题练习，可随时提交查看成绩");
        TextView settingsTv = new TextView(getContext());
        settingsTv.setText(typeDesc);
        settingsTv.setTextSize(12);
        settingsTv.setLineSpacing(dp(6), 1.0f);
        settingsTv.setTextColor(ContextCompat.getColor(getContext(), R.color.text_secondary_v2));
        settingsTv.setPadding(pad, dp(14), pad, 0);
        content.addView(settingsTv);

        TextView relTitle = new TextView(getContext());
        relTitle.setText(relTitle.getContext().getString(R.string.copy_java_question_bank_fragment_005));
        relTitle.setTextSize(13);
        relTitle.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        relTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.text_main_v2));
        relTitle.setPadding(pad, dp(14), pad, 0);
        content.addView(relTitle);

        // 关联内容容器（动态填充 API 返回数据）
        LinearLayout relBox = new LinearLayout(getContext());
        relBox.setOrientation(LinearLayout.VERTICAL);
        relBox.setPadding(pad, dp(6), pad, 0);
        content.addView(relBox);
        // Fills relBox asynchronously; the dialog is shown before the related items arrive.
        loadContentRelations(examId, relBox);

        // 按钮行
        LinearLayout btnRow = new LinearLayout(getContext());
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setPadding(pad, dp(16), pad, 0);
        content.addView(btnRow);

        TextView btnTry = new TextView(getContext());
        btnTry.setText(btnTry.getContext().getString(R.string.copy_java_question_bank_fragment_006));
        btnTry.setTextSize(15);
        btnTry.setTextColor(ContextCompat.getColor(getContext(), R.color.color_dawn_top));
        btnTry.setGravity(android.view.Gravity.CENTER);
        android.graphics.drawable.GradientDrawable tryBgD = new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
                new int[]{ContextCompat.getColor(getContext(), R.color.brand_pink_mid),
                          ContextCompat.getColor(getContext(), R.color.brand_pink_light)});
        tryBgD.setCornerRadius(dp(22));
        btnTry.setBackground(tryBgD);
        // The weights give the start button 1.6 of every 2.6 width units and the practice button
        // the rest, minus the 10 dp gap.
        btnRow.addView(btnTry, new LinearLayout.LayoutParams(0, dp(46), 1.6f));
        // Start uses mode 1 (exam); the practice button below uses mode 2 (recite). Both close the
        // dialog first.
        btnTry.setOnClickListener(v -> onExamStartClick(userExamId, examId, title, isChapterExam, coinCost, exam, v));

        TextView btnExam = new TextView(getContext());
        btnExam.setText(btnExam.getContext().getString(R.string.copy_java_question_bank_fragment_007));
        btnExam.setTextSize(15);
        btnExam.setTextColor(ContextCompat.getColor(getContext(), R.color.color_brand_deep));
        btnExam.setGravity(android.view.Gravity.CENTER);
        android.graphics.drawable.GradientDrawable examBgD = new android.graphics.drawable.GradientDrawable();
        examBgD.setCornerRadius(dp(22));
        examBgD.setStroke(dp(1), ContextCompat.getColor(getContext(), R.color.brand_pink_light));
        examBgD.setColor(ContextCompat.getColor(getContext(), R.color.color_surface_chip));
        btnExam.setBackground(examBgD);
        LinearLayout.LayoutParams examBtnLp = new LinearLayout.LayoutParams(0, dp(46), 1.0f);
        examBtnLp.setMargins(dp(10), 0, 0, 0);
        btnRow.addView(btnExam, examBtnLp);
        btnExam.setOnClickListener(v -> onExamPracticeClick(userExamId, examId, title, isChapterExam, coinCost, exam, v));

        // 显示 Dialog
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(getContext())
                .setView(content)
                .create();
        // A transparent window background lets the rounded sheetBg corners show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // 记录当前活动对话框（用于刷新时自动关闭）
        activeDialog = dialog;
        dialog.show();
        // 底部弹出
        android.view.WindowManager.LayoutParams dlp = dialog.getWindow().getAttributes();
        // Width -1 is MATCH_PARENT. These attributes are applied after show() so the sheet spans
        // the full width and sits at the bottom.
        dlp.width = -1; dlp.gravity = android.view.Gravity.BOTTOM;
        dialog.getWindow().setAttributes(dlp);
    }

    private void onExamClick(int position, ExamAdapter.ExamItem item) {
        // Rows built from a server paper carry freeExam and open the detail sheet. Placeholder
        // rows have none and fall through.
        if (item.freeExam != null) {
            showExamDetailDialog(item.freeExam);
            return;
        }
        AppPreferences ap = AppPreferences.getInstance();
        userId = ap.getStringOrDefault("user_id", "");
        if (userId == null || userId.equals("")) {
            Toast.makeText(getContext(), getContext().getString(R.string.copy_java_question_bank_fragment_050), Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getContext(), LoginActivity.class));
            return;
        }
        // With the "no free papers" placeholder, examUserIds is empty, so position 0 fails the
        // size check and the list is reloaded instead.
        if (position < examUserIds.size() && examUserIds.get(position) != null) {
            SelmeTroActivity.startExam(getContext(), 0, examUserIds.get(position));
        } else {
            loadFreeExams();
        }
    }

    /** 长按首页考卷 → 弹下载方式选择。 */
    private boolean onExamLongPress(int position, ExamAdapter.ExamItem item) {
        // Returns true on every path, so the long press is always consumed and never also fires a
        // click.
        String u = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        if (u == null || u.isEmpty()) {
            Toast.makeText(getContext(), getContext().getString(R.string.copy_java_question_bank_fragment_050), Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getContext(), LoginActivity.class));
            return true;
        }
        // Only rows backed by a server paper have an examId; placeholder rows get the "no number"
        // toast.
        String eid = (item.freeExam != null) ? item.freeExam.getExamId() : null;
        if (eid == null || eid.isEmpty()) {
            Toast.makeText(getContext(), "这份卷子暂时没有可下载的编号", Toast.LENGTH_SHORT).show();
            return true;
        }
        PaperDownloadHelper.showModeDialog(
                (Activity) getContext(), u, eid, item.title,
                (ok, msg) -> showDownloadResult(ok, msg), "app_longpress", "question_bank_home");
        return true;
    }

    /** 下载结果反馈：仅失败时显示错误原因。 */
    private void showDownloadResult(boolean ok, String msg) {
        // Success needs no toast here, and a failure with an empty message also stays silent.
        if (!ok && msg != null && !msg.isEmpty()) {
            Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
        }
    }

    private void confirmCoinUnlock(int costAmount, int currentBalance) {
        // Shown when the balance is below the cost. Positive goes to recharge, neutral to the
        // membership tab, and negative only closes.
        new android.app.AlertDialog.Builder(getContext())
                .setTitle(R.string.copy_java_question_bank_fragment_097)
                .setMessage(getString(R.string.copy_java_question_bank_fragment_098) + costAmount + getString(R.string.copy_java_question_bank_fragment_099) +
                        currentBalance + getString(R.string.copy_java_question_bank_fragment_100))
                .setPositiveButton(R.string.copy_java_question_bank_fragment_101, (d, w) -> onRechargeClick(d, w))
                .setNeutralButton(R.string.copy_java_question_bank_fragment_102, (d, w) -> onMembershipClick(d, w))
                .setNegativeButton(R.string.copy_java_question_bank_fragment_087, null)
                .show();
    }

    // ====== 本地做题记录（按 userExamId 计数）======
    public static void recordExamDone(String userExamId) {
        // Static, so other screens can call it without a fragment instance. It bumps the per-paper
        // "exam_done_" counter that getDoneCount adds to the server's done count.
        try {
            if (userExamId == null || userExamId.isEmpty()) return;
            String key = "exam_done_" + userExamId;
            int cur = AppPreferences.getInstance().getIntOrDefault(key, 0);
            AppPreferences.getInstance().putInt(key, cur + 1);
        } catch (Exception e) {
            LogUtils.logError(e);
        }
    }

    private void showPendingTryDialogIfNeeded() {
        // pendingTry is cleared before the dialog is built, so returning to this screen again does
        // not repeat the prompt.
        if (pendingTry == null) return;
        String[] p = pendingTry;
        final String userExamId = p[0], examId = p[1], title = p[2];
        final int coinCost = Integer.parseInt(p[3]);
        pendingTry = null;
        new android.app.AlertDialog.Builder(getContext())
                .setTitle(R.string.copy_java_question_bank_fragment_094)
                .setMessage(getString(R.string.copy_java_question_bank_fragment_095) + coinCost + getString(R.string.copy_java_question_bank_fragment_096))
                .setNegativeButton(R.string.copy_java_question_bank_fragment_087, null)
                .setPositiveButton(R.string.copy_java_question_bank_fragment_089, (dialogInterface, which) -> onRetryWithCoin(userExamId, examId, title, coinCost, dialogInterface, which))
                .show();
    }

    private void addContentRelRow(LinearLayout box, ContentRelItem r) {
        TextView tv = new TextView(getContext());
        // A null title shows "--"; other titles have HTML entities decoded before display.
        String name = (r.getTitle() == null) ? "--" : AppUtils.decodeHtmlEntities(r.getTitle());
        // 标题含"免费"的按免费显示
        boolean titleLooksFree = name.contains("免费");
        // A title containing "免费" is shown as free even with a positive coin cost. For example,
        // cost 30 with the title "免费串讲" shows "免费".
        String priceText = (r.getCoinCost() > 0 && !titleLooksFree)
                ? (r.getCoinCost() + "学币") : "免费";
        tv.setText(name + "  ·  " + typeLabelOf(r.getType()) + " " + priceText);
        tv.setTextSize(12);
        tv.setTextColor(ContextCompat.getColor(getContext(), R.color.color_3333));
        tv.setMaxLines(1);
        tv.setEllipsize(android.text.TextUtils.TruncateAt.END);
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(ContextCompat.getColor(getContext(), R.color.bg_subtle_v2));
        bg.setCornerRadius(dp(8));
        tv.setBackground(bg);
        tv.setPadding(dp(10), dp(8), dp(10), dp(8));
        tv.setGravity(android.view.Gravity.CENTER_VERTICAL);
        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, dp(6));
        tv.setLayoutParams(lp);
        // Each row is followed by a 1 dp divider, including the last one.
        box.addView(tv);
        // 行间分隔线
        View divider = new View(getContext());
        divider.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.color_f0f0));
        box.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)));
    }

    /** 详情弹窗统计条的一格；withDivider 时右侧加竖线。 */
    private void addStatCell(LinearLayout row, String value, String label, boolean withDivider) {
        // Each cell takes an equal weight. When withDivider is set, a 1x36 dp line follows the
        // cell; the detail sheet sets it for the first two of its four cells.
        LinearLayout cell = new LinearLayout(getContext());
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(android.view.Gravity.CENTER);
        TextView valueTv = new TextView(getContext());
        valueTv.setText(value);
        valueTv.setTextSize(16);
        valueTv.setTextColor(ContextCompat.getColor(getContext(), R.color.color_3333));
        valueTv.setTypeface(Typeface.DEFAULT_BOLD);
        cell.addView(valueTv);
        TextView labelTv = new TextView(getContext());
        labelTv.setText(label);
        labelTv.setTextSize(11);
        labelTv.setTextColor(ContextCompat.getColor(getContext(), R.color.color_9999));
        cell.addView(labelTv);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        if (withDivider) {
            lp.rightMargin = dp(4);
        }
        row.addView(cell, lp);
        if (withDivider) {
            View line = new View(getContext());
            line.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.color_f0f0));
            row.addView(line, new LinearLayout.LayoutParams(dp(1), dp(36)));
        }
    }

    private void onGenericSceneClick(SceneConfig config) {
        // The generic list renderer's tap handler only toasts the scene title; it does not route
        // like onSceneClick.
        Toast.makeText(getContext(), config.title(getContext()), Toast.LENGTH_SHORT).show();
    }

    /** 章节练习：取当前科目的章节树后弹选择框。 */
    private void openChapterPractice() {
        // The stored id is copied into the field before the check, so the chapter-tree request
        // below uses it.
        String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        userId = uid;
        if (uid == null || uid.equals("")) {
            Toast.makeText(getContext(), getContext().getString(R.string.copy_java_question_bank_fragment_035), Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getContext(), LoginActivity.class));
            return;
        }
        Toast.makeText(getContext(), getContext().getString(R.string.copy_java_question_bank_fragment_036), Toast.LENGTH_SHORT).show();
        // Prefers the course code and falls back to the course value; an empty string is sent when
        // neither is stored.
        String course = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
        if (course == null || course.isEmpty()) {
            course = AppPreferences.getInstance().getStringOrDefault("user_choose_course", "");
        }
        String courseCode = course != null ? course : "";
        ApiClients.getInstance().getChapterTree(userId, courseCode)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<ArrayList<ChapterTreeBean>>() {
                    @Override public void onNetError(int code, String msg) {
                        // A blank message or the literal text "null" is replaced with the generic
                        // server-busy text.
                        String tip = msg == null || msg.trim().isEmpty() || "null".equals(msg.trim())
                                ? getContext().getString(R.string.copy_net_server_busy) : msg;
                        Toast.makeText(getContext(), tip, Toast.LENGTH_SHORT).show();
                    }
                    @Override public void onSubscribe(Disposable d) {}
                    @Override public void onSuccess(ArrayList<ChapterTreeBean> list) {
                        if (list != null && !list.isEmpty()) {
                            showChapterTreeDialog(list);
                            return;
                        }
                        Toast.makeText(getContext(), getContext().getString(R.string.copy_java_question_bank_fragment_037), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /** 列表加载完成后，如有待开始的章节练习则直接开始。 */
    private void startPendingChapterPractice() {
        // Runs after every successful free-paper load, but acts only when the flag is set;
        // clearing it first makes the start happen once.
        if (!pendingChapterStart) return;
        pendingChapterStart = false;
        FreeExamListBean exam = pickPreferredExam(freeExamList);
        if (exam != null) {
            Toast.makeText(getContext(), getContext().getString(R.string.copy_java_question_bank_fragment_045), Toast.LENGTH_SHORT).show();
            PracticeActivity.startWithGate(getContext(), exam.getExamId(),
                    exam.getTitle() != null ? exam.getTitle() : "章节练习", "chapter", 1);
        } else {
            Toast.makeText(getContext(), getContext().getString(R.string.copy_java_question_bank_fragment_046), Toast.LENGTH_SHORT).show();
        }
    }

    private void onSceneGridScrolled() {
        // Passes the current configs and grid so the reporter can work out which cells are on
        // screen.
        exposureReporter.onScrolled(sceneConfigs, sceneGrid);
    }

    /** 付费且非会员时先查是否已解锁，否则直接开始。mode：1=考试 2=背题 */
    private void unlockOrStart(String userExamId, String examId, String title, boolean isChapterExam,
                               int coinCost, boolean isFree, int mode) {
        // Free papers, and every paper while ContentAccessUtils.isAccessLocked is true, launch
        // straight away. Others ask the server first and show the try/unlock dialog when the paper
        // is not yet unlocked.
        if (!isFree && !ContentAccessUtils.isAccessLocked(getContext())) {
            ApiClients.getInstance().checkUnlocked(userId, "exam", examId)
                    .compose(RxSchedulers.applySchedulers())
                    .subscribe(new DataObserver<UnlockResultBean>() {
                        @Override public void onSuccess(UnlockResultBean r) {
                            if (r != null && r.isUnlocked()) {
                                launchExam(userExamId, examId, title, isChapterExam, mode);
                            } else {
                                showUnlockDialog(userExamId, examId, title, isChapterExam, coinCost, mode);
                            }
                        }
                        @Override public void onFinal() {}
                        @Override public void onSubscribe(Disposable d) {}
                    });
            return;
        }
        launchExam(userExamId, examId, title, isChapterExam, mode);
    }

    /** 按页面配置的 scene_grid 图标覆盖宫格图标（资源名 / none / 网络图）。 */
    private void applySceneIcons() {
        // Only the first page block with a non-empty sceneIcons map is used, and its packaging
        // supplies the icon style.
        try {
            List<PageRenderParser.Block> blocks = RenderConfigProvider.pageBlocks(getContext(), "question_bank_home");
            LinkedHashMap<String, String> sceneIcons = null;
            JSONObject packaging = null;
            if (blocks != null) {
                for (PageRenderParser.Block block : blocks) {
                    if (block != null && block.sceneIcons != null && !block.sceneIcons.isEmpty()) {
                        sceneIcons = block.sceneIcons;
                        packaging = block.packaging;
                        break;
                    }
                }
            }
            // The icon style is applied even when no icon names resolve, as long as the chosen
            // block has packaging.
            if (packaging != null && sceneAdapter != null) {
                IconStyle iconStyle = LayoutSpecParser.parse(packaging).iconStyle;
                if (iconStyle != null) {
                    sceneAdapter.setIconStyle(iconStyle);
                }
            }
            if (sceneIcons == null || sceneIcons.isEmpty() || sceneAdapter == null) return;
            HashMap<String, Integer> iconRes = new HashMap<>();
            for (Map.Entry<String, String> entry : sceneIcons.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (key == null || value == null) continue;
                String name = value.trim();
                if (name.isEmpty()) continue;
                int res;
                // "none" (any case) maps to 0, an explicit "no icon". Names IconRegistry does not
                // know are skipped, so those cells keep their default icons. For example,
                // {daily:"none", mock:"unknown"} gives daily→0 and leaves mock unchanged.
                if ("none".equalsIgnoreCase(name)) {
                    res = 0;
                } else {
                    res = IconRegistry.resOf(name);
                    if (res == 0) continue;
                }
                iconRes.put(key, res);
            }
            if (!iconRes.isEmpty()) {
                sceneAdapter.setIconResMap(iconRes);
            }
            // URL icons come from the same map through SceneListRenderer and are set separately
            // from the resource icons.
            Map<String, String> iconUrls = SceneListRenderer.iconUrlsOf(sceneIcons);
            if (iconUrls != null && !iconUrls.isEmpty()) {
                sceneAdapter.setIconUrlMap(iconUrls);
            }
        } catch (Throwable t) {
            LogUtils.logError(t);
        }
    }

    private void openContentLayer(String sceneCode, String name) {
        // The scene code is passed both as the content key and as the source id.
        LayerNavigator.openContent(getContext(), "content.L4", sceneCode, "question_bank_home", sceneCode, name, "question_bank");
    }

    /** 真题类场景：取免费试卷列表，优先选与用户科目匹配的一份开始。 */
    private void startFreePaper(String name) {
        // The paper is picked by pickPreferredExam and started through unlockOrStart as a whole
        // paper in exam mode (1).
        String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        userId = uid;
        if (uid == null || uid.equals("")) {
            Toast.makeText(getContext(), getContext().getString(R.string.copy_java_question_bank_fragment_032), Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getContext(), LoginActivity.class));
            return;
        }
        Toast.makeText(getContext(), name + getString(R.string.copy_java_question_bank_fragment_076), Toast.LENGTH_SHORT).show();
        String courseCode = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
        ApiClients.getInstance().getFreeExamList(userId, courseCode)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<List<FreeExamListBean>>() {
                    @Override public void onNetError(int code, String msg) {
                        Toast.makeText(getContext(), DataObserver.netErrorTip(msg), Toast.LENGTH_SHORT).show();
                    }
                    @Override public void onSubscribe(Disposable d) {}
                    @Override public void onSuccess(List<FreeExamListBean> list) {
                        FreeExamListBean exam = pickPreferredExam(list);
                        if (exam != null) {
                            unlockOrStart(exam.getUserExamId(), exam.getExamId(), exam.getTitle(), false,
                                    exam.getCoinCost(), exam.getIsFree(), 1);
                        } else {
                            Toast.makeText(getContext(), getContext().getString(R.string.copy_java_question_bank_fragment_033), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /** 宫格分块整体显隐（分块、头部、标题、宫格），会员提示始终隐藏。 */
    private void setSceneSectionVisible(boolean visible) {
        // Returns early without rootView, so after onDestroyView this changes nothing.
        try {
            if (rootView == null) return;
            View ll2 = rootView.findViewById(R.id.ll_qb_scene_section);
            View head = rootView.findViewById(R.id.ll_qb_scene_head);
            View memberTip = rootView.findViewById(R.id.ll_member_tip_qb);
            View scenes = rootView.findViewById(R.id.tv_scene_title);
            int vis = visible ? android.view.View.VISIBLE : android.view.View.GONE;
            if (ll2 != null) ll2.setVisibility(vis);
            if (head != null) head.setVisibility(vis);
            // The member tip is hidden on every call, whichever way the section goes.
            if (memberTip != null) memberTip.setVisibility(android.view.View.GONE);
            if (scenes != null) {
                scenes.setVisibility(vis);
                // The scene title text is reset to the "mine" copy on every call.
                if (scenes instanceof TextView) ((TextView) scenes).setText(getString(R.string.copy_qb_mine));
            }
            if (sceneGrid != null) {
                sceneGrid.setVisibility(vis);
                // 标记宫格是否被收起
                sceneGrid.setTag(R.id.ll_qb_scene_section, visible ? Boolean.FALSE : Boolean.TRUE);
            }
            // The section's visibility change can alter the scroll content's height, so the whole
            // tree is re-laid out.
            forceRelayoutTree();
        } catch (Throwable t) { LogUtils.logError(t); }
    }

    /** 宫格点击：依次尝试配置跳转、外部接管、内容层，再按场景码分派。 */
    private void onSceneClick(int position, String name) {
        // The position is checked against the current sceneConfigs; an out-of-range tap shows the
        // "not yet available" toast.
        if (sceneConfigs == null || position < 0 || position >= sceneConfigs.size()) {
            Toast.makeText(getContext(), "未上架中…", Toast.LENGTH_SHORT).show();
            return;
        }
        String sceneCode = sceneConfigs.get(position).sceneCode;
        JSONObject action = sceneConfigs.get(position).jumpAction();
        // Routes are tried in order, and the first that handles the tap returns. The order is a
        // configured jump action, an outsourcing takeover (whose fallback opens the content
        // layer), the L4 content layer when a course is chosen, and a configured axis list. After
        // tracking comes a registered L4 page, and finally the scene-code switch.
        if (action != null && ActionRouter.dispatch(getContext(), action)) {
            return;
        }
        if (OutsourceChainEntry.takeOverPaper(getActivity(), "question_bank_home", "scene_grid", sceneCode, name,
                SceneTaxonomy.tokensOf(getContext(), sceneCode), () -> openContentLayer(sceneCode, name))) {
            return;
        }
        if (hasChosenCourse() && LayerNavigator.openContent(getContext(), "content.L4", sceneCode, "question_bank_home",
                sceneCode, QbankTypeGrid.fullNameOf(sceneCode, name), "question_bank")) {
            return;
        }
        boolean isMock = "mock".equals(sceneCode);
        // mock, special, random and smart never open an axis list; they always reach their
        // built-in flows further down.
        if (!isMock && !"special".equals(sceneCode) && !"random".equals(sceneCode) && !"smart".equals(sceneCode)
                && AxisListActivity.openIfConfigured(getContext(), "question_bank_home", sceneCode, name, "")) {
            return;
        }
        try {
            // Only taps that got past the first four routes are tracked.
            EventTracker.trackSceneClick("question_bank_home", sceneCode, EventTracker.getChosenCourseCode());
        } catch (Exception e) {
            LogUtils.logError(e);
        }
        // The same built-in codes, plus vip, are kept from a registered L4 page.
        if (!"vip".equals(sceneCode) && !"mock".equals(sceneCode) && !"special".equals(sceneCode)
                && !"random".equals(sceneCode) && !"smart".equals(sceneCode)
                && LayerNavigator.openRegistered(getContext(), "content.L4", sceneCode)) {
            return;
        }
        // For example, "daily" with no config action and nothing registered reaches
        // openDailyReview.
        if ("daily".equals(sceneCode)) {
            openDailyReview();
        } else if ("chapter".equals(sceneCode)) {
            openChapterPractice();
        } else if ("mock".equals(sceneCode)) {
            String course = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
            if (course == null || course.isEmpty()) {
                course = AppPreferences.getInstance().getStringOrDefault("user_choose_course", "");
            }
            ExamIntroActivity.launch(getContext(), name, sceneCode, course != null ? course : "");
        } else if ("zhen".equals(sceneCode) || "ucai".equals(sceneCode)) {
            startFreePaper(name);
        } else if ("vip".equals(sceneCode)) {
            try {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).switchToLearn();
                    return;
                }
                Toast.makeText(getContext(), name, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(getContext(), name, Toast.LENGTH_SHORT).show();
            }
        } else if ("special".equals(sceneCode) || "random".equals(sceneCode) || "smart".equals(sceneCode)) {
            startSpecialOrRandom(name, sceneCode);
        } else if ("free".equals(sceneCode)) {
            openFreeCourse(name);
        } else {
            Toast.makeText(getContext(), "未上架中…", Toast.LENGTH_SHORT).show();
        }
    }

    /** 专项/随机/智能组卷：先占用一次场景额度，成功后组卷。 */
    private void startSpecialOrRandom(String title, String sceneCode) {
        // useScene takes one unit of the scene's quota before any paper is built. When the server
        // refuses, a dialog offers to buy one more use with coins.
        String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        userId = uid;
        if (uid == null || uid.equals("")) {
            Toast.makeText(getContext(), getContext().getString(R.string.copy_java_question_bank_fragment_023), Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getContext(), LoginActivity.class));
            return;
        }
        String course = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
        if (course == null || course.isEmpty()) {
            course = AppPreferences.getInstance().getStringOrDefault("user_choose_course", "");
        }
        String courseTypeId = course != null ? course : "";
        ApiClients.getInstance().useScene(userId, sceneCode, courseTypeId, sceneCode)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<UseSceneBean>() {
                    @Override public void onSubscribe(Disposable d) {}
                    @Override public void onSuccess(UseSceneBean r) {
                        if (r != null && r.isOk()) {
                            loadGroupPaper(title, sceneCode, courseTypeId);
                            return;
                        }
                        // The dialog shows the server's message when there is one, otherwise the
                        // scene title.
                        String msg = r == null ? null : r.getMsg();
                        new AlertDialog.Builder(getContext())
                                .setMessage(msg != null && !msg.isEmpty() ? msg : title)
                                .setNegativeButton(R.string.copy_java_question_bank_fragment_087, null)
                                .setPositiveButton(continueWithCoinLabel(r == null ? 0 : r.getCost()),
                                        (d, w) -> continueWithCoin2(title, sceneCode, courseTypeId))
                                .show();
                    }
                });
    }

    private void assemblePageShell(View root) {
        try {
            LinearLayout body = root.findViewById(R.id.qb_shell_body);
            if (body == null) return;
            // Both callbacks are empty, so scene and chip taps inside the page shell do nothing in
            // this fragment.
            PageShell.assembleEx(getActivity(), root, body, "question_bank_home", null,
                    new PageShell.OnSceneClick() {
                        @Override
                        public void onScene(PageRenderParser.Block block, SceneConfig config, int index) {}
                    }, new PageShell.OnChipClick() {
                        @Override
                        public void onChip(PageRenderParser.Block block, String key, String label, int index) {}
                    });
        } catch (Throwable t) {
            LogUtils.logError(t);
        }
    }

    private void onReviewClick(View v) {
        // The description text is changed right away, before the review flow's requests return.
        if (todayReviewDesc != null) {
            todayReviewDesc.setText(todayReviewDesc.getContext().getString(R.string.copy_java_question_bank_fragment_001));
        }
        openDailyReview();
    }

    private void startPracticeWithQuestions(String title, String sceneCode, List<ExamJsonBean> list) {
        try {
            // Gson turns the questions into JSON for the practice screen. Any exception shows a
            // toast with the exception message.
            String json = new Gson().toJson(list);
            PracticeActivity.startWithQuestions(getContext(), json, title, sceneCode, 1);
        } catch (Exception e) {
            Toast.makeText(getContext(), getContext().getString(R.string.copy_java_question_bank_fragment_031)
                    + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /** 下拉刷新：后台线程拉取最新页面配置，回主线程重绘宫格并提示结果。 */
    private void bindRefreshLayout(View root) {
        SwipeRefreshLayout refreshLayout = root.findViewById(R.id.swipe_refresh_bank);
        if (refreshLayout == null) return;
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The application context is taken on the main thread; without a context the
                // spinner is stopped at once.
                Context appContext = getContext() == null ? null : getContext().getApplicationContext();
                if (appContext == null) {
                    refreshLayout.setRefreshing(false);
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int result;
                        try {
                            // Runs on a named background thread. The result means -1 failed (also
                            // when it throws), 1 updated, and anything else unchanged.
                            result = RenderConfigProvider.refreshNowEx(appContext);
                        } catch (Throwable t) {
                            LogUtils.logError(t);
                            result = -1;
                        }
                        Log.i("yhzj", "下拉刷新结果="
                                + (result == -1 ? "FAILED" : result == 1 ? "UPDATED" : "UNCHANGED"));
                        // If the fragment has lost its activity, the UI step is skipped entirely,
                        // including stopping the spinner and the toast.
                        if (getActivity() == null) return;
                        final int finalResult = result;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The cache is reset before renderScenes so the grid reads the
                                    // freshly fetched config.
                                    RenderConfigProvider.resetCache();
                                    renderScenes();
                                } catch (Throwable t) {
                                    LogUtils.logError(t);
                                }
                                if (refreshLayout.isRefreshing()) {
                                    refreshLayout.setRefreshing(false);
                                }
                                if (getContext() != null) {
                                    int msgRes = finalResult == -1 ? R.string.copy_qb_config_refresh_failed
                                            : finalResult == 1 ? R.string.copy_qb_config_refreshed
                                            : R.string.copy_qb_config_unchanged;
                                    Toast.makeText(getContext(), getString(msgRes), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }, "qb-config-refresh").start();
            }
        });
    }

    private void openCollectExercises(View v) {
        startActivity(new Intent(getContext(), CollectExercisesActivity.class).putExtra("scope", "subject"));
    }

    /** 切换试卷类型：更新分段按钮样式，并按是否为试卷显隐相关区块。 */
    private void selectBankType(String type) {
        // Null selects "exam". bindTabClicks hides the video and knowledge tabs, so in the shown
        // code "exam" is the only type a tap can select.
        if (type == null) {
            type = "exam";
        }
        examType = type;
        try {
            boolean isExam = "exam".equals(type);
            boolean isVideo = "video".equals(examType);
            boolean isKnowledge = "knowledge".equals(examType);
            int subColor = ContextCompat.getColor(getContext(), R.color.legacy_text_sub_b);
            if (typeExamView != null) {
                typeExamView.setBackgroundResource(isExam ? R.drawable.bg_bank_type_sel : 0);
                typeExamView.setTextColor(isExam ? 0xFFFFFFFF : subColor);
                typeExamView.setTypeface(null, isExam ? Typeface.BOLD : Typeface.NORMAL);
            }
            if (typeVideoView != null) {
                typeVideoView.setBackgroundResource(isVideo ? R.drawable.bg_bank_type_sel : 0);
                typeVideoView.setTextColor(isVideo ? 0xFFFFFFFF
                        : ContextCompat.getColor(getContext(), R.color.legacy_text_sub_b));
                typeVideoView.setTypeface(null, isVideo ? Typeface.BOLD : Typeface.NORMAL);
            }
            if (typeKnowledgeView != null) {
                typeKnowledgeView.setBackgroundResource(isKnowledge ? R.drawable.bg_bank_type_sel : 0);
                typeKnowledgeView.setTextColor(isKnowledge ? 0xFFFFFFFF
                        : ContextCompat.getColor(getContext(), R.color.legacy_text_sub_b));
                typeKnowledgeView.setTypeface(null, isKnowledge ? Typeface.BOLD : Typeface.NORMAL);
            }
            if (videoBox != null) {
                // Both boxes are made visible for every type; only the sections below depend on
                // whether the type is exam.
                videoBox.setVisibility(View.VISIBLE);
            }
            if (knowledgeBox != null) {
                knowledgeBox.setVisibility(View.VISIBLE);
            }
            int examVis = isExam ? View.VISIBLE : View.GONE;
            if (countdownBanner != null) {
                countdownBanner.setVisibility(examVis);
            }
            // Updated before refreshCountdownDiff, which reads it.
            examTabActive = isExam;
            refreshCountdownDiff();
            if (vipBanner != null) {
                vipBanner.setVisibility(examVis);
            }
            if (chipsScroll != null) {
                chipsScroll.setVisibility(examVis);
            }
            if (sceneTitle != null) {
                sceneTitle.setVisibility(examVis);
            }
            if (hotPointsBox != null) {
                // Hot points stay hidden for every type.
                hotPointsBox.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            LogUtils.logError(e);
        }
    }

    /** 类型数据与章节树都到齐后生成类型宫格（本轮序号不符则丢弃）。 */
    private void applyTypeGridIfReady(int seq) {
        // Drops calls from older rounds. Both the type data and the chapter-tree flag must be
        // present; whichever arrives second triggers the build.
        if (seq != typeLoadSeq) return;
        FreeCourseBean fc = freeCourse;
        if (fc == null || !chapterTreeReady) return; // 两包都齐才开
        // Both inputs are consumed here so a later duplicate arrival cannot rebuild the grid.
        freeCourse = null;
        chapterTreeReady = false;
        int nTypes = (fc.getLstFreeExamCategory() == null) ? 0 : fc.getLstFreeExamCategory().size();
        // For example, 5 categories turning into 3 cells logs 2 dropped, while a null chapterMap
        // logs that nothing was dropped.
        List<SceneConfig> types = QbankTypeGrid.buildScenes(getContext(), fc.getLstFreeExamCategory(), chapterMap);
        typeGridEmpty = types.isEmpty();
        // An empty result is stored as null, and typeGridEmpty records it so renderScenes
        // collapses the section.
        typeSceneConfigs = types.isEmpty() ? null : types;
        // Cleared here, so renderScenes stops holding the section hidden now that the new course's
        // grid exists.
        subjectChanged = false;
        android.util.Log.i("yhzj", "按类型直出宫格：类型 " + nTypes + " 个 → 宫格 " + types.size()
                + " 格（0 题摘格=" + (chapterMap == null ? "章树未到/失败(不摘)" : (nTypes - types.size())) + "）（ct=" + lastCourseCode + " emptyConfirmed=" + typeGridEmpty + "）");
        // Redraws only while attached to an activity; otherwise the data waits for the next
        // renderScenes call.
        if (getActivity() != null) renderScenes();
    }

    private void openErrorExercises(View v) {
        startActivity(new Intent(getContext(), ErrorExercisesActivity.class).putExtra("scope", "subject"));
    }

    /** 试做：拉取试做题目进入练习，并记下结束后要提示的学币解锁信息。 */
    private void tryPaper(String userExamId, String examId, String title, boolean isChapterExam, int coinCost, int mode) {
        Toast.makeText(getContext(), getContext().getString(R.string.copy_java_question_bank_fragment_056), Toast.LENGTH_SHORT).show();
        ApiClients.getInstance().tryQuestions(userExamId, examId)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<TryQuestionsBean>() {
                    @Override public void onSuccess(TryQuestionsBean r) {
                        try {
                            // An invalid response, a try flag that is not set, or an empty
                            // question list all get the same "cannot try" toast.
                            if (r == null || !r.isTry() || r.getQuestions() == null || r.getQuestions().isEmpty()) {
                                Toast.makeText(getContext(), getContext().getString(R.string.copy_java_question_bank_fragment_057), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            String json = new Gson().toJson(r.getQuestions());
                            PracticeActivity.startWithPaperQuestions(getContext(), json,
                                    (title == null ? "本卷" : title) + " · 试做", "try", 1, examId);
                            // Set after the practice screen is started. When the user returns,
                            // onResume sees it and offers the coin unlock.
                            pendingTry = new String[]{userExamId, examId, title == null ? "" : title, String.valueOf(coinCost)};
                        } catch (Exception e) {
                            Toast.makeText(getContext(), getContext().getString(R.string.copy_java_question_bank_fragment_058)
                                    + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                    @Override public void onFinal() {}
                    @Override public void onNetError(int code, String msg) {
                        Toast.makeText(getContext(), getContext().getString(R.string.copy_java_question_bank_fragment_059) + msg, Toast.LENGTH_LONG).show();
                    }
                    @Override public void onSubscribe(Disposable d) {}
                });
    }

    /** 每日复习：先同步会员状态，再查今日额度。 */
    private void openDailyReview() {
        // The products call refreshes the VIP state first. The quota check in loadTodayNewCount
        // runs whether that call succeeds, fails on the network, or throws while being set up.
        String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        userId = uid;
        if (uid == null || uid.equals("")) {
            Toast.makeText(getContext(), getContext().getString(R.string.copy_java_question_bank_fragment_047), Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getContext(), LoginActivity.class));
            return;
        }
        try {
            ApiClients.getInstance().getCoinProducts(userId, "")
                    .compose(RxSchedulers.applySchedulers())
                    .subscribe(new DataObserver<CoinProductBean>() {
                        @Override public void onNetError(int code, String msg) {
                            loadTodayNewCount();
                        }
                        @Override public void onSubscribe(Disposable d) {}
                        @Override public void onSuccess(CoinProductBean r) {
                            try {
                                ContentAccessUtils.updateVipState(getContext(), r);
                                if (r != null && r.getVipEnd() != null && !r.getVipEnd().isEmpty()) {
                                    // The expiry is saved only when it is non-empty.
                                    CoinManager.saveVipEnd(getContext(), r.getVipEnd());
                                }
                            } catch (Exception e) {
                                LogUtils.logError(e);
                            }
                            loadTodayNewCount();
                        }
                    });
        } catch (Exception e) {
            loadTodayNewCount();
        }
    }

    private void openNoteList(View v) {
        startActivity(new Intent(getContext(), XuebaNoteListActivity.class).putExtra("scope", "subject"));
    }

    private String typeLabelOf(String type) {
        // Known type codes get labels; any other code is shown as-is, and null becomes an empty
        // string.
        if ("exam".equals(type)) return "试卷";
        if ("video".equals(type)) return "视频";
        if ("knowledge".equals(type)) return "知识点";
        if ("koujue".equals(type)) return "口诀";
        return type == null ? "" : type;
    }

    final String continueWithCoinLabel(int coinCost) {
        // A cost of zero or less becomes 80. A config template containing "%" is formatted with
        // the cost, so "继续（%d）" with cost 0 gives "继续（80）". A template without "%" is used
        // literally. A format error is caught and the built-in text is returned.
        int cost = coinCost > 0 ? coinCost : 80;
        try {
            String tpl = RenderConfigProvider.copyOverride(getContext(), "question_bank_home", "view.tv_qb_coin_continue");
            if (tpl != null && !tpl.trim().isEmpty()) {
                return tpl.contains("%") ? String.format(java.util.Locale.CHINA, tpl, cost) : tpl;
            }
        } catch (Exception e) { LogUtils.logError(e); }
        return "用学币继续（" + cost + " 学币）";
    }

    private void openSearchExamFromBox(View v) {
        try {
            startActivity(new Intent(getContext(), SearchExamActivity.class));
        } catch (Exception e) {
            Toast.makeText(getContext(), getContext().getString(R.string.copy_java_question_bank_fragment_012), Toast.LENGTH_SHORT).show();
        }
    }

    /** 消费直达开考请求：设置超过 20 秒的视为陈旧，丢弃。 */
    private void handleDirectStart() {
        // Both static fields are cleared before the age check, so stale requests are consumed too.
        // onResume and setUserVisibleHint both call this, but only the first call acts.
        String code = pendingDirectCode == null ? "" : pendingDirectCode;
        if (code.isEmpty()) return;
        String title = pendingDirectTitle == null ? "" : pendingDirectTitle;
        long age = android.os.SystemClock.elapsedRealtime() - directStartTime;
        pendingDirectCode = "";
        pendingDirectTitle = "";
        // Requests older than 20 s are dropped. For example, one set at 100000 ms and consumed at
        // 125000 ms has age 25000 and is ignored.
        if (age > 20000) return;
        Log.i("QuestionBank", "direct-start code=" + code + " age=" + age);
        if ("mock".equals(code)) {
            String mockCs = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
            if (mockCs == null || mockCs.isEmpty())
                mockCs = AppPreferences.getInstance().getStringOrDefault("user_choose_course", "");
            ExamIntroActivity.launch(getContext(), title, code, mockCs != null ? mockCs : "");
        } else {
            // Every code except mock goes through the quota flow, including codes that
            // onSceneClick would route elsewhere.
            startSpecialOrRandom(title, code);
        }
    }

    /** 拍照搜题（受开关 ai.search_photo 控制）。 */
    private void openPhotoSearch(View v) {
        // The switch is checked again on tap, because bindViews hides the icon but still binds the
        // listener.
        if (!AiSurface.isOn(getContext(), "ai.search_photo")) return;
        try {
            startActivity(new Intent(getContext(), SearchByPhotoActivity.class));
        } catch (Exception e) { LogUtils.logError(e); }
    }

    final void continueWithCoin2(final String title, final String sceneCode, final String courseTypeId) {
        // Buys one use of the scene with coins, then builds the paper. Any refusal shows the
        // server message and opens the recharge screen.
        ApiClients.getInstance().continueWithCoin(userId, sceneCode, "question_bank_home")
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<UseSceneBean>() {
                    @Override public void onSuccess(UseSceneBean r) {
                        if (r != null && r.isOk()) {
                            Toast.makeText(getContext(),
                                    "已用 " + r.getCost() + " 学币买 1 次额度，当前余额 " + r.getBalance(),
                                    Toast.LENGTH_LONG).show();
                            loadGroupPaper(title, sceneCode, courseTypeId);
                        } else {
                            String m = (r == null) ? "" : r.getMsg();
                            Toast.makeText(getContext(), "用学币继续未成功：" + (m != null ? m : ""),
                                    Toast.LENGTH_LONG).show();
                            try {
                                getContext().startActivity(new Intent(getContext(),
                                        CoinRechargeActivity.class));
                            } catch (Exception ex) { LogUtils.logError(ex); }
                        }
                    }
                    @Override public void onNetError(int code, String msg) {
                        Toast.makeText(getContext(), "用学币继续未成功：" + msg, Toast.LENGTH_LONG).show();
                    }
                    @Override public void onSubscribe(Disposable d) {}
                });
    }

    /** 选择科目：优先走 content.L1 注册入口，否则打开科目选择页。 */
    private void openSubjectPicker(View v) {
        try {
            // A registered L1 entry takes over; otherwise the picker opens with the stored course
            // value.
            if (LayerNavigator.navigate(getContext(), "content.L1")) return;
            String course = AppPreferences.getInstance().getStringOrDefault("user_choose_course", "");
            ChooseSubjectActivity.start(getContext(), 0, course);
        } catch (Exception e) {
            Toast.makeText(getContext(), getContext().getString(R.string.copy_java_question_bank_fragment_014), Toast.LENGTH_SHORT).show();
        }
    }

    private void dismissExamDialog() {
        // Clears the reference even if the dialog was already closed, so a later call does
        // nothing.
        if (activeDialog != null && activeDialog.isShowing()) activeDialog.dismiss();
        activeDialog = null;
    }

    /** 点 VIP 横幅 → 优先 ops.O1 注册入口，否则打开会员格子页，失败再退回会员中心。 */
    private void openVipGrid(View v) {
        try {
            // The source is recorded before routing, so every path below is attributed to the
            // grid.
            VipTouch.recordSource("qb_grid");
            if (LayerNavigator.navigate(getContext(), "ops.O1")) {
                return;
            }
            try {
                Intent it = new Intent();
                it.setClassName(getContext(), "cn.pribetra.app.system.activity.info.GridMemberActivity");
                // The screen is started by class name. When no course code is stored, the fixed
                // default shown here is sent.
                it.putExtra("subjectCode", AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "7000"));
                getContext().startActivity(it);
            } catch (Throwable t) { VipTouch.goVipCenter(getContext(), "qb_grid"); }
        } catch (Exception e) {
            Toast.makeText(getContext(), getContext().getString(R.string.copy_java_question_bank_fragment_015), Toast.LENGTH_SHORT).show();
        }
    }

    /** 有每日复习权限直接进入；否则今日免费额度用完时提示开通。 */
    private void loadTodayNewCount() {
        ApiClients.getInstance().getTodayNewCount(userId)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<TodayNewCountBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(TodayNewCountBean r) {
                        // Prefers the trimmed course code and falls back to the course value.
                        String cs = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
                        if (cs == null || cs.trim().isEmpty())
                            cs = AppPreferences.getInstance().getStringOrDefault("user_choose_course", "");
                        // With daily access, review opens whatever the quota says. Without it, a
                        // remaining count of zero or less shows the upgrade dialog. For example,
                        // remain 0 with limit 20 shows the dialog, while a null response opens
                        // review directly.
                        if (CoinManager.hasAccess(getContext(),
                                cs != null ? cs.trim() : "", "daily")) {
                            SrsReviewActivity.start(getContext(), "subject");
                            return;
                        }
                        if (r != null && r.getRemain() <= 0) {
                            new android.app.AlertDialog.Builder(getContext())
                                    .setTitle(R.string.copy_java_question_bank_fragment_084)
                                    .setMessage(getString(R.string.copy_java_question_bank_fragment_085)
                                            + r.getFreeDailyLimit() + " 题，今日已完成。开通 VIP 解锁无限刷题！")
                                    .setPositiveButton(R.string.copy_java_question_bank_fragment_086, (d, w) -> {
                                        try {
                                            if (getActivity() instanceof MainActivity) {
                                                ((MainActivity) getActivity()).switchToLearn();
                                            } else {
                                                Toast.makeText(getContext(), getContext().getString(R.string.copy_java_question_bank_fragment_048), Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (Exception e) {
                                            LogUtils.logError(e);
                                        }
                                    })
                                    .setNegativeButton(R.string.copy_java_question_bank_fragment_087, null)
                                    .show();
                            return;
                        }
                        SrsReviewActivity.start(getContext(), "subject");
                    }

                    @Override
                    public void onFinal() {
                    }
                });
    }

    private void openQuestionBankDetail(View v){
        // An empty subject is passed when neither preference is set.
        String subject = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
        if (subject == null || subject.isEmpty()) {
            subject = AppPreferences.getInstance().getStringOrDefault("user_choose_course", "");
        }
        QuestionBankDetailActivity.start(getContext(), subject != null ? subject : "", "题库详情");
    }

    private void checkCoinBalance(String userExamId, String examId, String title,
                                  boolean isChapterExam, int coinCost, int freeQuota) {
        ApiClients.getInstance().getCoinBalance(userId)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<CoinBalanceBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(CoinBalanceBean r) {
                        try {
                            // A null response counts as a balance of 0. For example, cost 50 with
                            // balance 30 shows the recharge dialog, while balance 50 goes on to
                            // unlock.
                            int balance = (r != null) ? r.getBalance() : 0;
                            int cost = coinCost;
                            // A cost of zero or less skips the balance check and goes straight to
                            // the unlock call.
                            if (cost > 0 && balance < cost) {
                                confirmCoinUnlock(cost, balance);
                                return;
                            }
                        } catch (Exception e) {
                            LogUtils.logError(e);
                        }
                        unlockExam(userExamId, examId, title, isChapterExam, coinCost, freeQuota);
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        // A failed balance lookup still attempts the unlock, leaving the server to
                        // decide.
                        unlockExam(userExamId, examId, title, isChapterExam, coinCost, freeQuota);
                    }

                    @Override
                    public void onFinal() {
                    }
                });
    }

    // 考试模式
    private void onExamStartClick(String userExamId, String examId, String title, boolean isChapterExam, int coinCost, FreeExamListBean exam, View v) {
        // The detail sheet is closed first, so later dialogs are not stacked on top of it.
        dismissExamDialog();
        unlockOrStart(userExamId, examId, title, isChapterExam, coinCost, exam.getIsFree(), 1);
    }

    // 背题模式
    private void onExamPracticeClick(String userExamId, String examId, String title, boolean isChapterExam, int coinCost, FreeExamListBean exam, View v) {
        dismissExamDialog();
        unlockOrStart(userExamId, examId, title, isChapterExam, coinCost, exam.getIsFree(), 2);
    }

    private void onRechargeClick(DialogInterface d, int w) {
        // 跳转充值学币（优先 coin.C4 注册入口）
        LayerNavigator.launchActivity(getContext(), "coin.C4", CoinRechargeActivity.class);
    }

    private void onMembershipClick(DialogInterface d, int w) {
        openMembershipCenter();
    }

    private void onRetryWithCoin(String userExamId, String examId, String title, int coinCost, DialogInterface d, int w) {
        // Retries after a try always unlock as a whole paper with mode 1.
        checkCoinBalance(userExamId, examId, title, false, coinCost, 1);
    }

    private void onTryConfirm(String userExamId, String examId, String title, boolean isChapterExam, int coinCost, int freeQuota, DialogInterface d, int w) {
        // The mode chosen in the detail sheet is passed through the freeQuota parameter.
        tryPaper(userExamId, examId, title, isChapterExam, coinCost, freeQuota);
    }

    private void onCoinUnlockConfirm(String userExamId, String examId, String title, boolean isChapterExam, int coinCost, int freeQuota, DialogInterface d, int w) {
        checkCoinBalance(userExamId, examId, title, isChapterExam, coinCost, freeQuota);
    }

    /** 未解锁的付费卷：试做 / 学币解锁。 */
    private void showUnlockDialog(String userExamId, String examId, String title, boolean isChapterExam, int coinCost, int mode) {
        // Negative closes, neutral starts a try, and positive goes through the balance check and
        // unlock.
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.copy_java_question_bank_fragment_089)
                .setMessage(getString(R.string.copy_java_question_bank_fragment_090) + coinCost
                        + getString(R.string.copy_java_question_bank_fragment_091))
                .setNegativeButton(R.string.copy_java_question_bank_fragment_087, null)
                .setNeutralButton(R.string.copy_java_question_bank_fragment_092,
                        (d, w) -> onTryConfirm(userExamId, examId, title, isChapterExam, coinCost, mode, d, w))
                .setPositiveButton(R.string.copy_java_question_bank_fragment_093,
                        (d, w) -> onCoinUnlockConfirm(userExamId, examId, title, isChapterExam, coinCost, mode, d, w))
                .show();
    }

    /** mode：2=背题 其他=考试；章节卷按 examId 进练习，整卷按 userExamId 进考试页。 */
    private void launchExam(String userExamId, String examId, String title, boolean isChapterExam, int mode) {
        // Chapter papers open PracticeActivity by examId with the mode. Whole papers open
        // SelmeTroActivity by userExamId. Any mode other than 2 means exam.
        if (mode == 2) {
            // 背卷模式
            Toast.makeText(getContext(), getContext().getString(R.string.copy_java_question_bank_fragment_052) + title, Toast.LENGTH_SHORT).show();
            // Only the chapter path is wrapped, so a failure there shows a toast with the
            // exception message.
            if (isChapterExam) {
                try {
                    PracticeActivity.startWithGate(getContext(), examId, title, "chapter", 2);
                } catch (Exception e) {
                    Toast.makeText(getContext(), getContext().getString(R.string.copy_java_question_bank_fragment_053) + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            } else {
                SelmeTroActivity.startRecite(getContext(), 0, userExamId);
            }
        } else {
            // 考试模式
            Toast.makeText(getContext(), getContext().getString(R.string.copy_java_question_bank_fragment_054) + title, Toast.LENGTH_SHORT).show();
            if (isChapterExam) {
                try {
                    PracticeActivity.startWithGate(getContext(), examId, title, "chapter", 1);
                } catch (Exception e) {
                    Toast.makeText(getContext(), getContext().getString(R.string.copy_java_question_bank_fragment_055) + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            } else {
                SelmeTroActivity.startExam(getContext(), 0, userExamId);
            }
        }
    }

    // ====== 科目标签栏 ======

    /**
     * 取当前科目的分类作为标签行：首项"全部"，其余只保留 listType 为空或 "2" 的分类。
     */
    private void loadCategoryChips() {
        // The local userId shadows the field, so this method does not update the shared value.
        String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        String subject = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
        if (subject == null || subject.isEmpty()) {
            subject = AppPreferences.getInstance().getStringOrDefault("user_choose_course", "");
        }
        if (subject == null) subject = "";
        // Returns without changing chips when the user is logged out or no course is chosen.
        if (userId == null || userId.isEmpty() || subject.isEmpty()) return; // 未登录/未选科
        String effSubject = subject;
        ApiClients.getInstance().queryFreeCourse(effSubject, userId)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<FreeCourseBean>() {
                    @Override public void onSubscribe(Disposable d) {}
                    @Override public void onSuccess(FreeCourseBean bean) {
                        if (bean == null || bean.getLstFreeExamCategory() == null || bean.getLstFreeExamCategory().isEmpty())
                            return;
                        List<CategoryListRenderer.Item> items = new ArrayList<>();
                        items.add(new CategoryListRenderer.Item("", "全部", "")); // 首项"全部"不过滤
                        for (FreeCourseBean.LstFreeExamCategoryBean cat : bean.getLstFreeExamCategory()) {
                            if (cat == null || cat.getName() == null || cat.getName().isEmpty()) continue;
                            String lt = cat.getListType();
                            // Only categories whose listType is null, empty or "2" become chips.
                            // For example, categories (A,"2"), (B,"1") and (blank name,"") give
                            // "全部", A.
                            if (lt != null && !lt.isEmpty() && !"2".equals(lt)) continue;
                            items.add(new CategoryListRenderer.Item(cat.getId(), cat.getName(), ""));
                        }
                        // 只有"全部"一项时不显示
                        if (items.size() <= 1) return;
                        categoryItems = items;
                        // The index is reset because the new items replace whatever was selected
                        // before.
                        selectedChip = 0;
                        if (getActivity() != null) renderChips();
                    }
                    @Override public void onNetError(int code, String msg) {}
                });
    }

    // ====== 类型宫格 ======

    /**
     * 取这科的章节树，整理成 分类id → 章节列表；3 秒超时，失败时按"未到"处理（不摘 0 题格）。
     */
    private void loadChapterTree(final String cs, final int seq) {
        String u = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        if (u == null) u = "";
        // Limited to 3 seconds. On timeout, a network error or any other error, the tree still
        // counts as ready with chapterMap left null, so the grid is built without dropping
        // zero-question cells.
        ApiClients.getInstance().getChapterTree(u, cs)
                .timeout(3, TimeUnit.SECONDS)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<ArrayList<ChapterTreeBean>>() {
                    @Override public void onSubscribe(Disposable d) {}
                    @Override public void onSuccess(ArrayList<ChapterTreeBean> list) {
                        // Ignores responses from an older load round.
                        if (seq != typeLoadSeq) return;
                        Map<String, ArrayList<ChapterTreeBean.Chapter>> map = new HashMap<>();
                        if (list != null) for (ChapterTreeBean ct : list) {
                            if (ct == null || ct.getId() == null) continue;
                            // Categories without an id are skipped, and null chapter lists become
                            // empty lists. The chapters are copied into new lists, so later
                            // changes to the response do not reach the map.
                            map.put(ct.getId(), ct.getChapters() == null ? new ArrayList<>() : new ArrayList<>(ct.getChapters()));
                        }
                        chapterMap = map;
                        chapterTreeReady = true;
                        applyTypeGridIfReady(seq);
                    }
                    @Override public void onNetError(int code, String msg) {
                        if (seq != typeLoadSeq) return;
                        chapterTreeReady = true;
                        applyTypeGridIfReady(seq);
                    }
                    @Override public void onError(Throwable e) {
                        if (seq != typeLoadSeq) return;
                        android.util.Log.i("yhzj", "类型宫格章树未到（本轮不摘 0 题格）：" + e);
                        chapterTreeReady = true;
                        applyTypeGridIfReady(seq);
                    }
                }.silent());
    }

    /** 试卷详情里的关联内容，最多显示 6 条。 */
    private void loadContentRelations(String examId, LinearLayout box) {
        ApiClients.getInstance().getContentRels("exam", examId,
                        AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", ""))
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<ContentRelResult>() {
                    @Override public void onFinal() {}
                    @Override public void onSubscribe(Disposable d) {}
                    @Override public void onSuccess(ContentRelResult result) {
                        // Adds at most 6 rows across the groups, in the map's iteration order. For
                        // example, groups of 4 and 5 show all 4 and then 2.
                        int count = 0;
                        if (result != null && result.getGroups() != null && !result.getGroups().isEmpty()) {
                            for (List<ContentRelItem> group : result.getGroups().values()) {
                                for (ContentRelItem item : group) {
                                    if (count >= 6) break;
                                    addContentRelRow(box, item);
                                    count++;
                                }
                                if (count >= 6) return;
                            }
                            // When groups exist but hold no items, the box stays empty, because
                            // the placeholder is added only when groups is null or empty.
                            return;
                        }
                        TextView tv = new TextView(getContext());
                        tv.setText(tv.getContext().getString(R.string.copy_java_question_bank_fragment_008));
                        tv.setTextSize(12);
                        tv.setTextColor(ContextCompat.getColor(getContext(), R.color.color_9999));
                        tv.setPadding(0, dp(6), 0, dp(6));
                        box.addView(tv);
                    }
                });
    }

    private void filterExamsByTag(String tag) {
        // The literal "全部" shows everything; any other tag matches by substring, so "真题" also
        // matches the subtitle "历年真题".
        if ("全部".equals(tag)) {
            visibleExams.clear();
            visibleExams.addAll(allExams);
        } else {
            visibleExams.clear();
            for (int i = 0; i < allExams.size(); i++) {
                ExamAdapter.ExamItem item = allExams.get(i);
                if (item.subtitle != null && item.subtitle.contains(tag)) {
                    visibleExams.add(item);
                }
            }
        }
        // visibleExams is the adapter's own list, so filling it in place and notifying is all that
        // is needed.
        examAdapter.notifyDataSetChanged();
    }

    /** 刷新科目进度与顶部考试倒计时；取数失败时显示占位。 */
    private void refreshCountdown() {
        // Subject progress is loaded even when no course is stored; the countdown needs a course
        // and returns without one.
        loadSubjectProgress();
        String course = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
        if (course == null || course.isEmpty()) {
            course = AppPreferences.getInstance().getStringOrDefault("user_choose_course", "");
        }
        if (course == null || course.isEmpty()) return;
        // Reset before the request, so the onFinal fallback shows placeholders unless this request
        // renders successfully.
        countdownLoaded = false;
        ApiClients.getInstance().getExamCountdown(userId, course)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<CountdownBean>() {
                    @Override public void onSuccess(CountdownBean r) {
                        // A response counts only when daysLeft is zero or more and the exam name
                        // is non-empty; anything else leaves the flag false for onFinal.
                        if (r != null && r.getDaysLeft() >= 0 && r.getExamName() != null && !r.getExamName().isEmpty()) {
                            try {
                                countdownBigText.setText(String.valueOf(r.getDaysLeft()));
                                RenderConfigProvider.bindCopyTemplated(examNameText, getContext(),
                                        "question_bank_home", "view.tv_exam_name",
                                        r.getExamName() + getString(R.string.copy_java_question_bank_fragment_069),
                                        r.getExamName());
                                daysLeft = r.getDaysLeft();
                                countdownLoaded = true;
                                refreshCountdownDiff();
                            } catch (Exception e) {
                                Log.e("yhzj", "考试倒计时渲染异常", e);
                            }
                        }
                    }
                    @Override public void onFinal() {
                        // Shows "--" and sets daysLeft to -1, which also hides the linked row.
                        if (!countdownLoaded) {
                            try {
                                countdownBigText.setText("--");
                                examNameText.setText(examNameText.getContext().getString(R.string.copy_java_question_bank_fragment_002));
                                daysLeft = -1;
                                refreshCountdownDiff();
                            } catch (Exception e) {
                                Log.e("yhzj", "考试倒计时兜底渲染异常", e);
                            }
                        }
                    }
                    @Override public void onSubscribe(Disposable d) {}
                });
    }

    private int getDoneCount(String userExamId) {
        try {
            if (userExamId != null && !userExamId.isEmpty()) {
                // The same key recordExamDone increments; blank ids and read failures give 0.
                return AppPreferences.getInstance().getIntOrDefault("exam_done_" + userExamId, 0);
            }
        } catch (Exception ignored) {}
        return 0;
    }

    /** 今日目标进度与累计刷题天数。 */
    private void loadTodayStats() {
        String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        userId = uid;
        if (uid == null || uid.isEmpty()) return;
        try {
            ApiClients.getInstance().getTodayNewCount(userId)
                    .compose(RxSchedulers.applySchedulers())
                    .subscribe(new DataObserver<TodayNewCountBean>() {
                        @Override public void onSuccess(TodayNewCountBean r) {
                            if (r == null) return;
                            try {
                                // done = daily limit - remaining, clamped at 0. For example, limit
                                // 20 with 5 remaining gives 15 done of 20.
                                int done = r.getFreeDailyLimit() - r.getRemain();
                                renderGoalProgress(done < 0 ? 0 : done, r.getFreeDailyLimit());
                            } catch (Exception e) {
                                LogUtils.logError(e);
                            }
                        }
                        @Override public void onFinal() {}
                        @Override public void onSubscribe(Disposable d) {}
                    });
            // Uses the course value rather than the course code and has a 15-second timeout; the
            // result fills the streak-days text.
            ApiClients.getInstance().queryStudyReport(userId,
                            AppPreferences.getInstance().getStringOrDefault("user_choose_course", ""))
                    .timeout(15L, TimeUnit.SECONDS)
                    .compose(RxSchedulers.applySchedulers())
                    .subscribe(new DataObserver<LearnReportBean>() {
                        @Override public void onFinal() {}
                        @Override public void onSubscribe(Disposable d) {}
                        @Override public void onSuccess(LearnReportBean r) {
                            if (r == null || getView() == null) return;
                            try {
                                TextView daysView = getView().findViewById(R.id.tv_goal_days);
                                if (daysView != null) {
                                    daysView.setText(getString(R.string.copy_java_question_bank_fragment_065)
                                            + r.getStudyQuestionDay()
                                            + getString(R.string.copy_java_question_bank_fragment_066));
                                }
                            } catch (Exception e) {
                                LogUtils.logError(e);
                            }
                        }
                    }.silent());
        } catch (Exception e) {
            LogUtils.logError(e);
        }
    }

    private void openMembershipCenter() {
        try {
            // Only MainActivity can switch tabs; other hosts get a toast.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).switchToMy();
            } else {
                Toast.makeText(getContext(), getContext().getString(R.string.copy_java_question_bank_fragment_060), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(getContext(), getContext().getString(R.string.copy_java_question_bank_fragment_061), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 免费试卷列表：去掉 0 题、被排除的和重名的卷；优先保留与用户科目匹配的，
     * 一份都不匹配时退回全部去重后的卷。
     */
    private void loadFreeExams() {
        String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        userId = uid;
        if (uid == null || uid.equals("")) {
            // Logged out, the list becomes a single placeholder row and examUserIds is emptied.
            visibleExams.clear();
            examUserIds.clear();
            visibleExams.add(new ExamAdapter.ExamItem(1, "免费题库 · 登录后开始做题", "免费", 0, 0));
            examAdapter.notifyDataSetChanged();
            return;
        }
        ApiClients.getInstance().getFreeExamList(userId,
                        AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", ""))
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<List<FreeExamListBean>>() {
                    @Override public void onFinal() {}
                    @Override public void onSubscribe(Disposable d) {}
                    @Override public void onSuccess(List<FreeExamListBean> list) {
                        // All three lists are cleared before refilling, so a null list leaves only
                        // the placeholder added below.
                        allExams.clear();
                        examUserIds.clear();
                        freeExamList.clear();
                        if (list != null) {
                            // This key is separate from user_choose_course_code and is used only
                            // for title matching in AppUtils.matchesTitle.
                            String userCourse = AppPreferences.getInstance().getStringOrDefault("user_course", "");
                            Set<String> seenTitles = new LinkedHashSet<>();
                            List<FreeExamListBean> kept = new ArrayList<>();
                            for (FreeExamListBean bean : list) {
                                String title = bean.getTitle() == null ? "" : bean.getTitle();
                                // Papers failing ZeroQtyRows.keepQty, or whose titles
                                // AppUtils.isCourseTitle rejects, never enter seenTitles and so
                                // never appear, not even in the fallback below.
                                if (!ZeroQtyRows.keepQty(bean.getQuestionNum()) || AppUtils.isCourseTitle(title)) continue;
                                // Titles are compared trimmed, so "A卷" and "A卷 " count as one. The
                                // first occurrence wins.
                                String key = title.trim();
                                if (seenTitles.contains(key)) continue;
                                seenTitles.add(key);
                                if (!AppUtils.matchesTitle(title, userCourse)) continue;
                                kept.add(bean);
                            }
                            // For example, with titles A and B and only B matching the user's
                            // course, kept is [B]. With no matches, the fallback keeps the first
                            // paper of each seen title in list order, [A, B].
                            if (kept.isEmpty() && !seenTitles.isEmpty()) {
                                Set<String> added = new LinkedHashSet<>();
                                for (FreeExamListBean bean : list) {
                                    String title = bean.getTitle() == null ? "" : bean.getTitle();
                                    if (AppUtils.isCourseTitle(title) || !seenTitles.contains(title.trim())
                                            || added.contains(title.trim())) continue;
                                    added.add(title.trim());
                                    kept.add(bean);
                                }
                            }
                            freeExamList.addAll(kept);
                            for (int i = 0; i < kept.size(); i++) {
                                FreeExamListBean bean = kept.get(i);
                                // Filled in step with allExams, one id per kept paper.
                                examUserIds.add(bean.getUserExamId());
                                int done = bean.getDoneQuestion() + getDoneCount(bean.getUserExamId());
                                String title = bean.getTitle();
                                // Untitled papers use the category name, or else a numbered
                                // default from the 1-based position.
                                if (title == null || title.trim().isEmpty()) {
                                    if (bean.getCategoryName() != null && !bean.getCategoryName().isEmpty()) {
                                        title = bean.getCategoryName();
                                    } else {
                                        title = "章节练习" + (i + 1);
                                    }
                                }
                                allExams.add(new ExamAdapter.ExamItem(i + 1, title,
                                        bean.getCategoryName() != null && !bean.getCategoryName().isEmpty()
                                                ? bean.getCategoryName() : "免费",
                                        bean.getQuestionNum(), done, bean));
                            }
                        }
                        rebuildCategoryChips();
                        // Bounds-checked because renderScenes may have swapped chipLabels for a
                        // shorter array.
                        filterExamsByTag(selectedChip < chipLabels.length ? chipLabels[selectedChip] : "全部");
                        if (visibleExams.isEmpty()) {
                            // An empty filter result shows a placeholder row. That row has no
                            // paper, so tapping it reloads the list.
                            visibleExams.add(new ExamAdapter.ExamItem(1, "该科目暂无免费试卷", "请切换其他科目", 0, 0));
                        }
                        examAdapter.notifyDataSetChanged();
                        // Runs after the list is filled, because the pending start picks from
                        // freeExamList.
                        startPendingChapterPractice();
                    }
                });
    }

    /** 已登录但未选科目时打开科目选择（每次进程只提示一次）。 */
    private void promptChooseSubject() {
        // Prompts only when the user is logged in and neither course preference is set; the flag
        // is set before starting the picker.
        if (subjectPromptShown) return;
        try {
            String code = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
            String course = AppPreferences.getInstance().getStringOrDefault("user_choose_course", "");
            if ((code != null && !code.trim().isEmpty()) || (course != null && !course.trim().isEmpty())) return;
            String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            if (uid == null || uid.trim().isEmpty()) return;
            subjectPromptShown = true;
            ChooseSubjectActivity.start(getContext(), 1, "");
        } catch (Throwable t) {
            LogUtils.logError(t);
        }
    }

    /** 按场景组卷：mock 走模拟考，special 走专项卷，其余按场景随机组卷。 */
    final void loadGroupPaper(String title, String sceneCode, String courseTypeId) {
        // Mock papers ask for 50 questions and use the server's exam time, or 120 minutes when
        // that time is zero or less. Special papers ask for 20 questions, and every other scene
        // gets 20 random questions for that scene.
        Log.e("yhzj", "loadGroupPaper scene=" + sceneCode + " courseTypeId=" + courseTypeId + " userId=" + userId);
        Toast.makeText(getContext(), title + getString(R.string.copy_java_question_bank_fragment_075), Toast.LENGTH_SHORT).show();
        if ("mock".equals(sceneCode)) {
            ApiClients.getInstance().mockGetRandomPaper(userId, courseTypeId, 50)
                    .compose(RxSchedulers.applySchedulers())
                    .subscribe(new DataObserver<MockPaperBean>() {
                        @Override public void onSuccess(MockPaperBean r) {
                            if (r != null && r.getQuestions() != null && !r.getQuestions().isEmpty()) {
                                String json = new Gson().toJson(r.getQuestions());
                                int minutes = r.getExamTime().intValue() > 0 ? r.getExamTime().intValue() : 120;
                                SelmeTroActivity.startWithJson(getContext(), json, title + " · 模拟考试", minutes);
                            } else {
                                Toast.makeText(getContext(), getContext().getString(R.string.copy_java_question_bank_fragment_025), Toast.LENGTH_SHORT).show();
                            }
                        }
                        @Override public void onNetError(int code, String msg) {
                            Toast.makeText(getContext(), getContext().getString(R.string.copy_java_question_bank_fragment_026) + msg, Toast.LENGTH_SHORT).show();
                        }
                        @Override public void onSubscribe(Disposable d) {}
                    });
            return;
        }
        // The request and its observer are chosen per branch and subscribed once at the end.
        io.reactivex.Observable source;
        DataObserver<ArrayList<ExamJsonBean>> observer;
        if ("special".equals(sceneCode)) {
            source = ApiClients.getInstance().getSpecialPaper(userId, courseTypeId, 20)
                    .compose(RxSchedulers.applySchedulers());
            observer = new DataObserver<ArrayList<ExamJsonBean>>() {
                @Override public void onNetError(int code, String msg) {
                    Toast.makeText(getContext(), getContext().getString(R.string.copy_java_question_bank_fragment_028) + msg, Toast.LENGTH_SHORT).show();
                }
                @Override public void onSubscribe(Disposable d) {}
                @Override public void onSuccess(ArrayList<ExamJsonBean> list) {
                    if (list != null && !list.isEmpty()) {
                        startPracticeWithQuestions(title, sceneCode, list);
                    } else {
                        Toast.makeText(getContext(), getContext().getString(R.string.copy_java_question_bank_fragment_027), Toast.LENGTH_SHORT).show();
                    }
                }
            };
        } else {
            source = ApiClients.getInstance().getRandomPaperByScene(userId, courseTypeId, 20, sceneCode)
                    .compose(RxSchedulers.applySchedulers());
            observer = new DataObserver<ArrayList<ExamJsonBean>>() {
                @Override public void onNetError(int code, String msg) {
                    Toast.makeText(getContext(), getContext().getString(R.string.copy_java_question_bank_fragment_030) + msg, Toast.LENGTH_SHORT).show();
                }
                @Override public void onSubscribe(Disposable d) {}
                @Override public void onSuccess(ArrayList<ExamJsonBean> list) {
                    if (list != null && !list.isEmpty()) {
                        startPracticeWithQuestions(title, sceneCode, list);
                    } else {
                        Toast.makeText(getContext(), getContext().getString(R.string.copy_java_question_bank_fragment_029), Toast.LENGTH_SHORT).show();
                    }
                }
            };
        }
        source.subscribe(observer);
    }

    public static boolean hasChosenCourse() {
        // Static, so other screens can ask without an instance. A non-empty course code or course
        // value counts as chosen; any exception gives false.
        boolean chosen = false;
        try {
            String code = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
            if (code != null && !code.isEmpty()) {
                return true;
            }
            String course = AppPreferences.getInstance().getStringOrDefault("user_choose_course", "");
            if (course != null && !course.isEmpty()) {
                chosen = true;
            }
        } catch (Throwable ignored) {}
        return chosen;
    }

    /** 科目做题进度：有总数才显示，点击进学习报告。 */
    private void loadSubjectProgress() {
        try {
            // Returns early without a view or the progress text. The request uses the field userId
            // as it stands.
            if (getView() == null) return;
            TextView progressView = getView().findViewById(R.id.tv_bank_subject_progress);
            if (progressView == null) return;
            String code = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
            String course = code == null || code.isEmpty()
                    ? AppPreferences.getInstance().getStringOrDefault("user_choose_course", "") : code;
            ApiClients.getInstance().getSubjectProgress(userId, course)
                    .compose(RxSchedulers.applySchedulers())
                    .subscribe(new DataObserver<Map<String, Object>>() {
                        @Override public void onFinal() {}
                        @Override public void onSubscribe(Disposable d) {}
                        @Override public void onSuccess(Map<String, Object> map) {
                            try {
                                if (map == null) {
                                    progressView.setVisibility(View.GONE);
                                    return;
                                }
                                // For example, {"total":"200","done":35} goes through toInt and
                                // shows 35 of 200. A missing or zero total hides the text.
                                int total = toInt(map.get("total"));
                                int done = toInt(map.get("done"));
                                if (total <= 0) {
                                    progressView.setVisibility(View.GONE);
                                    return;
                                }
                                RenderConfigProvider.bindCopyTemplated(progressView, getContext(), "question_bank_home",
                                        "view.tv_bank_subject_progress",
                                        getString(R.string.copy_qb_subject_progress_fmt, done, total), done, total);
                                // The click listener is attached only once progress is shown,
                                // opening the report scoped to the subject.
                                progressView.setOnClickListener(v -> {
                                    try {
                                        Intent intent = new Intent(getActivity(), LearnReportActivity.class);
                                        intent.putExtra("scope", "subject");
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        LogUtils.logError(e);
                                    }
                                });
                                progressView.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                LogUtils.logError(e);
                            }
                        }
                    });
        } catch (Exception e) {
            LogUtils.logError(e);
        }
    }

    /** 类型宫格算出 0 格：收起整块。 */
    private void collapseTypeGrid() {
        // Collapsing goes through setSceneSectionVisible, which also forces a relayout.
        setSceneSectionVisible(false);
        Log.i("yhzj", "题库中心：类型成功且0格 → 整块隐藏（ct=" + lastCourseCode + "）");
    }

    private void refreshTypeGrid() {
        // A non-forced load, so the 8-second debounce and in-flight guard still apply.
        loadTypeGrid(false);
    }

    /**
     * 取当前科目的类型数据与章节树，两者都到齐后生成类型宫格。
     * 非强制时，加载中或距上次不足 8 秒则跳过。
     */
    private void loadTypeGrid(boolean force) {
        // A non-forced call returns when a load is in flight or the last one started less than 8 s
        // ago. For example, calls at 0 and 5000 ms start one load, while force skips both guards.
        if (!QbankTypeGrid.enabled(getContext())) return;
        long now = System.currentTimeMillis();
        if (!force && (typeLoading || now - lastTypeLoadTime < 8000L)) return;
        String course = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
        if (course == null || course.isEmpty()) {
            course = AppPreferences.getInstance().getStringOrDefault("user_choose_course", "");
        }
        if (course == null) course = "";
        if (course.isEmpty()) return;
        // The debounce time is taken when the load starts, not when it finishes.
        lastTypeLoadTime = now;
        typeLoading = true;
        typeGridEmpty = false;
        // Round state is cleared before the sequence number increases, so stale callbacks cannot
        // pair with new data.
        chapterMap = null;
        chapterTreeReady = false;
        freeCourse = null;
        final int seq = ++typeLoadSeq;
        // The chapter tree and the types are requested in parallel; applyTypeGridIfReady joins
        // them.
        loadChapterTree(course, seq);
        final String requestCourse = course;
        ApiClients.getInstance().queryFreeCourseScoped(course, "", "paid")
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<FreeCourseBean>() {
                    @Override public void onNetError(int code, String msg) {
                        typeLoading = false;
                        // After a course change, a failed type load keeps the section hidden
                        // rather than showing the old course's grid.
                        if (subjectChanged) {
                            setSceneSectionVisible(false);
                            Log.i("yhzj", "科目切换后类型取数失败，题库中心保持收起 code=" + code);
                        }
                    }
                    @Override public void onSubscribe(Disposable d) {}
                    @Override public void onSuccess(FreeCourseBean bean) {
                        typeLoading = false;
                        if (bean == null) return;
                        // Recorded before the sequence check, so refreshOnResume compares against
                        // the course of the most recent response, even a stale one.
                        lastCourseCode = requestCourse;
                        if (seq != typeLoadSeq) return;
                        freeCourse = bean;
                        applyTypeGridIfReady(seq);
                    }
                });
    }

    private void bindTabClicks() {
        try {
            // Needs rootView, which onCreateView sets before bindViews runs.
            if (rootView == null) return;
            if (typeVideoView != null) typeVideoView.setVisibility(android.view.View.GONE);
            if (typeKnowledgeView != null) typeKnowledgeView.setVisibility(android.view.View.GONE);
            android.view.View.OnClickListener tl = this::onBankTypeClick;
            if (typeExamView != null) typeExamView.setOnClickListener(tl);
            if (typeVideoView != null) typeVideoView.setOnClickListener(tl);
            if (typeKnowledgeView != null) typeKnowledgeView.setOnClickListener(tl);
            if (videoGoView != null) videoGoView.setOnClickListener(this::goVideoCourseTab);
            if (knowledgeGoView != null) knowledgeGoView.setOnClickListener(this::goRhymeTab);
            hotPointsBox = rootView.findViewById(R.id.ll_hot_points);
            hotPointHigh = rootView.findViewById(R.id.ll_hot_point_high);
            hotPointError = rootView.findViewById(R.id.ll_hot_point_error);
            android.view.View.OnClickListener hl = this::openHotPointsHigh;
            // bindSearchAndCopy later sets new listeners on these same ids, replacing these. Both
            // targets switch to the rhyme tab and differ only in the fallback toast.
            if (hotPointHigh != null) hotPointHigh.setOnClickListener(hl);
            if (hotPointError != null) hotPointError.setOnClickListener(this::openErrorBookCard);
            // 默认选中"试卷"
            selectBankType("exam");
        } catch (Exception e) { LogUtils.logError(e); }
    }

    /** 可配置文案绑定 + 搜索框、考点入口点击。 */
    private void bindSearchAndCopy(View root) {
        try {
            // Each configurable text uses its current layout text as the default when the config
            // has no value.
            android.widget.TextView tvHint = root.findViewById(R.id.tv_qb_search_hint);
            if (tvHint != null)
                RenderConfigProvider.bindCopy(tvHint, getContext(), "question_bank_home", "view.tv_qb_search_hint", tvHint.getText());
            TextView tvReviewSub = root.findViewById(R.id.tv_today_review_sub);
            if (tvReviewSub != null)
                RenderConfigProvider.bindCopy(tvReviewSub, getContext(), "question_bank_home", "view.tv_today_review_sub", tvReviewSub.getText());
            TextView tvHotErrTitle = root.findViewById(R.id.tv_hot_error_title);
            if (tvHotErrTitle != null)
                RenderConfigProvider.bindCopy(tvHotErrTitle, getContext(), "question_bank_home", "view.tv_hot_error_title", tvHotErrTitle.getText());
            TextView tvHotErrSub = root.findViewById(R.id.tv_hot_error_sub);
            if (tvHotErrSub != null)
                RenderConfigProvider.bindCopy(tvHotErrSub, getContext(), "question_bank_home", "view.tv_hot_error_sub", tvHotErrSub.getText());
            View ivBackSearch = root.findViewById(R.id.ll_search_box);
            if (ivBackSearch != null) ivBackSearch.setOnClickListener(this::openSearchExam);
            View.OnClickListener hp = this::openHotPointsTop;
            View hpH = root.findViewById(R.id.ll_hot_point_high);
            View hpE = root.findViewById(R.id.ll_hot_point_error);
            if (hpH != null) hpH.setOnClickListener(hp);
            if (hpE != null) hpE.setOnClickListener(this::openErrorBookHot);
            View tvPointAll = root.findViewById(R.id.tv_point_all);
            if (tvPointAll != null) tvPointAll.setOnClickListener(this::openAllPoints);
            // Today's goal and streak are loaded last, after the review views are bound.
            loadTodayStats();
        } catch (Exception e) { LogUtils.logError(e); }
    }

    private void openAllPoints(View v) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).switchToRhyme();
        } else {
            Toast.makeText(getContext(), getContext().getString(R.string.copy_java_question_bank_fragment_022), Toast.LENGTH_SHORT).show();
        }
    }

    /** VIP 横幅：已有会员到期时间则隐藏，否则显示。 */
    private void loadVipBannerState() {
        try {
            // getView() returns null until onCreateView returns. When loadInitialData calls this
            // during view creation, banner is null and only updateVipState takes effect.
            View banner = getView() == null ? null : getView().findViewById(R.id.ll_vip_banner);
            String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            userId = uid;
            if (uid == null || uid.isEmpty()) return;
            ApiClients.getInstance().getCoinProducts(userId,
                            AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", ""))
                    .compose(RxSchedulers.applySchedulers())
                    .subscribe(new DataObserver<CoinProductBean>() {
                        @Override public void onFinal() {}
                        @Override public void onSubscribe(Disposable d) {}
                        @Override public void onSuccess(CoinProductBean r) {
                            try {
                                ContentAccessUtils.updateVipState(getContext(), r);
                                // A non-empty VIP expiry hides the banner; otherwise it is shown.
                                if (r != null && r.getVipEnd() != null && !r.getVipEnd().isEmpty()) {
                                    if (banner != null) banner.setVisibility(View.GONE);
                                } else {
                                    if (banner != null) banner.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception e) {
                                Log.e("yhzj", "VIP横幅状态更新异常", e);
                            }
                        }
                    });
        } catch (Exception e) {
            Log.e("yhzj", "VIP状态检查异常", e);
        }
    }

    /** 标签行：有科目分类时用分类渲染器，否则按 chipLabels 生成简单标签。 */
    private void renderChips() {
        // Category chips take over when loaded, and their taps filter by category name.
        if (categoryItems != null && !categoryItems.isEmpty()) {
            CategoryListRenderer.render(getContext(), chipContainer, categoryItems, selectedChip,
                    new CategoryListRenderer.OnCategoryClick() {
                        @Override
                        public void onCategory(CategoryListRenderer.Item item, int index) {
                            selectedChip = index;
                            renderChips();
                            filterExamsByTag(item.name);
                        }
                    });
            return;
        }
        // Simple chips use raw pixel padding and margins, not dp. The selected chip gets the
        // selected background and text color.
        chipContainer.removeAllViews();
        for (int i = 0; i < chipLabels.length; i++) {
            TextView chip = new TextView(getContext());
            chip.setText(chipLabels[i]);
            chip.setTextSize(13);
            chip.setPadding(28, 14, 28, 14);
            chip.setBackgroundResource(i == selectedChip ? R.drawable.bg_chip_selected : R.drawable.bg_chip_normal);
            chip.setTextColor(ContextCompat.getColor(getContext(),
                    i == selectedChip ? R.color.color_dawn_top : R.color.text_muted_v2));
            final int index = i;
            chip.setOnClickListener(v -> onChipSelected(index, v));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.setMargins(0, 0, 16, 0);
            chipContainer.addView(chip, lp);
        }
    }

    /** 免费课程：打开第一个分类（listType 为 "1" 走单课详情，否则走多课详情）。 */
    private void openFreeCourse(String title) {
        // The course code falls back to the course value. Logged-out users go to login before any
        // request.
        String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        String course = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
        if (course == null || course.isEmpty()) {
            course = AppPreferences.getInstance().getStringOrDefault("user_choose_course", "");
        }
        String courseCode = course != null ? course : "";
        if (uid == null || uid.isEmpty()) {
            startActivity(new Intent(getContext(), LoginActivity.class));
            return;
        }
        ApiClients.getInstance().queryFreeCourse(courseCode, uid)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<FreeCourseBean>() {
                    @Override public void onNetError(int code, String msg) {
                        Toast.makeText(getContext(), title + getString(R.string.copy_java_question_bank_fragment_076), Toast.LENGTH_SHORT).show();
                    }
                    @Override public void onSubscribe(Disposable d) {}
                    @Override public void onSuccess(FreeCourseBean bean) {
                        if (bean != null && bean.getLstFreeExamCategory() != null
                                && !bean.getLstFreeExamCategory().isEmpty()) {
                            FreeCourseBean.LstFreeExamCategoryBean first = bean.getLstFreeExamCategory().get(0);
                            if (first == null) return;
                            // Only the first category is opened. A listType of exactly "1" goes to
                            // the single-course screen with 1; anything else goes to the
                            // multi-course screen with 2.
                            if ("1".equals(first.getListType())) {
                                FreeCourseDetails.start(getContext(), first.getCourseTypeId(), first.getId(), 1, first.getName());
                            } else {
                                FreeCourseManyDetails.start(getContext(), first.getCourseTypeId(), first.getId(), 2, first.getName());
                            }
                            return;
                        }
                        Toast.makeText(getContext(), title + getString(R.string.copy_java_question_bank_fragment_076), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void loadInitialData() {
        // Reads userId first, because refreshCountdown uses the field without reading preferences.
        userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        refreshCountdown();
        loadVipBannerState();
        loadFreeExams();
        loadSrsDaily();
        // Set after these loads start, so a resume within 5 seconds does not repeat them.
        lastRefreshTime = System.currentTimeMillis();
    }

    /** 错题本：已登录进错题页，否则去登录。 */
    private void openErrorBook() {
        Context context = getContext();
        // Returns without a context, so a detached fragment starts nothing.
        if (context == null) return;
        String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        if (uid != null && !uid.isEmpty()) {
            startActivity(new Intent(context, ErrorExercisesActivity.class).putExtra("scope", "subject"));
            return;
        }
        startActivity(new Intent(context, LoginActivity.class));
    }

    private void setupExamList() {
        if (examListTitle instanceof TextView) {
            TextView titleView = (TextView) examListTitle;
            // A default title is applied only when the layout left the text empty.
            if (titleView.getText() == null || titleView.getText().length() == 0) {
                titleView.setText(R.string.copy_qb_exam_list_title);
            }
        }
        examRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        examRecycler.setNestedScrollingEnabled(true);
        // The adapter wraps visibleExams itself, which is why the list is only ever changed in
        // place.
        examAdapter = new ExamAdapter(getContext(), visibleExams);
        examRecycler.setAdapter(examAdapter);
        examAdapter.setOnExamClickListener(this::onExamClick);
        examAdapter.setOnExamLongClickListener(this::onExamLongPress);
    }

    /** 跳过被排除的卷，优先返回与用户科目匹配的，否则返回第一份可用的。 */
    private FreeExamListBean pickPreferredExam(List<FreeExamListBean> list) {
        FreeExamListBean first = null;
        // Returns the first paper matching the user's course, or else the first usable one; null
        // and course-titled entries are skipped. For example, [course title, B, C matching] gives
        // C, and with no match it gives B.
        if (list == null || list.isEmpty()) return null;
        String userCourse = AppPreferences.getInstance().getStringOrDefault("user_course", "");
        for (FreeExamListBean bean : list) {
            if (bean == null) continue;
            String title = bean.getTitle() == null ? "" : bean.getTitle();
            if (AppUtils.isCourseTitle(title)) continue;
            if (first == null) first = bean;
            if (AppUtils.matchesTitle(title, userCourse)) return bean;
        }
        return first;
    }

    /**
     * 渲染宫格：类型宫格优先，其次页面配置，最后内置场景；
     * 配置指定非宫格容器时改用通用列表渲染。
     */
    private void renderScenes() {
        // Sources are tried in order: an empty type grid collapses the section, a pending course
        // change hides it, then come a non-empty type grid, config scenes, and built-in scenes. A
        // config page with no scenes shows the empty state instead of built-ins.
        if (QbankTypeGrid.enabled(getContext()) && typeGridEmpty) {
            collapseTypeGrid();
            return;
        }
        if (subjectChanged) {
            setSceneSectionVisible(false);
            return;
        }
        boolean useTypeGrid = QbankTypeGrid.enabled(getContext())
                && typeSceneConfigs != null && !typeSceneConfigs.isEmpty();
        if (useTypeGrid) {
            sceneConfigs = typeSceneConfigs;
            Log.i("yhzj", "题库首页宫格=试卷类型（按类型直出）共 " + sceneConfigs.size() + " 格");
        } else {
            sceneConfigs = RenderConfigProvider.load(getContext(), "question_bank_home");
        }
        boolean hasPageInConfig = RenderConfigProvider.hasPageInConfig(getContext(), "question_bank_home");
        if (!useTypeGrid && (sceneConfigs == null || sceneConfigs.isEmpty())) {
            if (hasPageInConfig) {
                sceneGrid.setVisibility(View.GONE);
                setEmptyState(true);
                Log.i("yhzj", "题库首页区块被全部隐藏 → 显式空态");
                return;
            }
            sceneConfigs = ScenesConfig.questionBankScenes();
        }
        sceneGrid.setVisibility(View.VISIBLE);
        setEmptyState(false);
        // When the config names a non-grid container for scene_grid, a generic list is drawn into
        // the grid's parent and the grid stays hidden.
        if (!useTypeGrid && hasPageInConfig
                && ContainerDispatcher.modeOf(RenderConfigProvider.blockContainerType(getContext(),
                "question_bank_home", "scene_grid")) != ContainerDispatcher.Mode.SCENE_GRID) {
            sceneGrid.setVisibility(View.GONE);
            GenericListRenderer.render(getContext(), (ViewGroup) sceneGrid.getParent(), sceneConfigs, this::onGenericSceneClick);
            return;
        }
        // Chip labels are reloaded from config on every render without resetting selectedChip.
        chipLabels = RenderConfigProvider.loadLabels(getContext(), "question_bank_home", UiLabels.questionBankChips());
        // A new adapter is made on every call, matching the reassigned sceneConfigs.
        sceneAdapter = new SceneAdapter(getContext(), sceneConfigs);
        sceneAdapter.setTextSize(RenderConfigProvider.regionLabelSizeSp(getContext(), "question_bank_home", "scene_grid"));
        sceneAdapter.setCardEffectsEnabled(RenderConfigProvider.regionCellCardOn(getContext(), "question_bank_home", "scene_grid"));
        // Type-grid cells override the config text size and card effects.
        if (useTypeGrid) {
            sceneAdapter.setTextSize(11.5F);
            sceneAdapter.setCardEffectsEnabled(false);
        }
        sceneGrid.setAdapter(sceneAdapter);
        applySceneIcons();
        int columns = AdaptiveLayout.configuredGridColumns(getContext(), "question_bank_home");
        // Defaults to 3 columns when the config gives zero or less.
        AdaptiveLayout.applyGridColumns(getContext(), sceneGrid, columns <= 0 ? 3 : columns);
        if (!scrollListenerAdded) {
            scrollListenerAdded = true;
            sceneGrid.getViewTreeObserver().addOnScrollChangedListener(this::onSceneGridScrolled);
        }
        sceneAdapter.setOnSceneClickListener(this::onSceneClick);
    }

    /** 预取第一份章节卷的题目到缓存；已缓存或正在预取则跳过。 */
    private void pushSavedExams(ArrayList<ChapterExamBean> list) {
        try {
            if (list == null || list.isEmpty()) return;
            // Only the first paper is prefetched; this is skipped when it is already cached or its
            // key is already being fetched.
            ChapterExamBean first = list.get(0);
            if (first == null || first.getExamId() == null || first.getExamId().isEmpty()) return;
            String key = ExamCache.buildCacheKey(userId, first.getExamId());
            if (ExamCache.getExams(key) != null) return;
            if (!prefetchingKeys.add(key)) return;
            ApiClients.getInstance().getPracticeByExam(userId, first.getExamId())
                    .compose(RxSchedulers.applySchedulers())
                    .subscribe(new DataObserver<ArrayList<ExamJsonBean>>() {
                        @Override public void onNetError(int code, String msg) {
                            prefetchingKeys.remove(key);
                        }
                        @Override public void onSubscribe(Disposable d) {}
                        @Override public void onSuccess(ArrayList<ExamJsonBean> questions) {
                            prefetchingKeys.remove(key);
                            ExamCache.putExams(key, questions);
                        }
                    });
        } catch (Exception e) {
            // Any exception clears every in-flight key, including keys owned by other requests.
            prefetchingKeys.clear();
        }
    }

    // ====== 顶部视图 ======
    private TextView typeExamView, typeVideoView, typeKnowledgeView;
    /**
     * All assigned in bindViews. A view missing from the layout leaves its field null, which is
     * why every use checks for null.
     */
    private LinearLayout videoBox, knowledgeBox;
    private TextView videoGoView, knowledgeGoView;
    private View todayReviewBox, countdownBanner, vipBanner, chipsScroll, sceneTitle, examListTitle;
    // 今日复习
    private TextView todayReviewDesc, todayReviewBtn;

    // 会员横幅/会员卡/会员条一律隐藏
    private void hideMemberEntries(View root) {
        // Each id is looked up in its own try, so one failure does not stop the rest from being
        // hidden.
        int[] ids = new int[]{ R.id.ll_member_tip_qb, R.id.ll_member_level_bar, R.id.b215_qb_member_banner, R.id.ll_vip_banner };
        for (int id : ids) {
            try {
                View v = root.findViewById(id);
                if (v != null) v.setVisibility(View.GONE);
            } catch (Throwable t) { LogUtils.logError(t); }
        }
        android.util.Log.i("yhzj", "bank_home member entries hidden (D-005)");
    }

    /**
     * 今日复习卡：有待复习或累计题目时显示，否则隐藏；未登录直接隐藏。
     */
    private void loadSrsDaily() {
        // Logged out, the review card is hidden. Otherwise it asks for up to 20 items for the
        // chosen course code.
        try {
            String u = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            userId = u;
            if (u == null || u.isEmpty()) {
                if (todayReviewBox != null) todayReviewBox.setVisibility(View.GONE);
                return;
            }
            String subjCode = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
            ApiClients.getInstance().getSrsDaily(userId, 20, subjCode)
                    .compose(RxSchedulers.applySchedulers())
                    .subscribe(new DataObserver<SrsDailyBean>() {
                        @Override public void onSubscribe(Disposable d) {}
                        @Override public void onSuccess(SrsDailyBean r) {
                            try {
                                if (todayReviewBox == null) return;
                                int due = r != null ? r.getDueCount() : 0;
                                int total = r != null ? r.getTotal() : 0;
                                // The card is hidden only when both the due and total counts are
                                // zero or less; the description shows the total.
                                if (due <= 0 && total <= 0) {
                                    todayReviewBox.setVisibility(View.GONE);
                                    return;
                                }
                                todayReviewBox.setVisibility(View.VISIBLE);
                                if (todayReviewDesc != null) {
                                    todayReviewDesc.setText(getString(R.string.copy_java_question_bank_fragment_067)
                                            + total + getString(R.string.copy_java_question_bank_fragment_068));
                                }
                            } catch (Exception e) { LogUtils.logError(e); }
                        }
                        @Override public void onFinal() {}
                    });
        } catch (Exception e) { LogUtils.logError(e); }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView is set before bindViews, because getView() still returns null at this point.
        View view = inflater.inflate(R.layout.fragment_question_bank, container, false);
        rootView = view;
        // The page background is applied before binding, so views bound afterwards sit on it.
        PackagingAttrs.applyPageBackgroundTree(getContext(), view);
        bindViews(view);
        loadInitialData();
        configListener = new RenderConfigProvider.OnConfigChanged() {
            @Override
            public void onConfigChanged() {
                // Config pushes can arrive at any time; they redraw only while the fragment is
                // attached.
                if (isAdded() && getActivity() != null) {
                    try {
                        renderScenes();
                    } catch (Throwable t) {
                        LogUtils.logError(t);
                    }
                    try {
                        if (rootView != null) {
                            assemblePageShell(rootView);
                        }
                    } catch (Throwable t) {
                        LogUtils.logError(t);
                    }
                }
            }
        };
        RenderConfigProvider.addConfigListener(configListener);
        // The page shell is assembled last, after the grid and lists are bound.
        assemblePageShell(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener is removed so config pushes no longer touch this view. rootView is nulled,
        // which turns forceRelayoutTree and setSceneSectionVisible into no-ops.
        RenderConfigProvider.OnConfigChanged listener = configListener;
        if (listener != null) {
            RenderConfigProvider.removeConfigListener(listener);
            configListener = null;
        }
        rootView = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Fragments shown or hidden with transactions get this instead of a resume, so it does the
        // same refresh as onResume.
        if (!hidden && isAdded()) {
            refreshOnResume();
            exposureReporter.onVisible(sceneConfigs, sceneGrid);
        } else if (hidden) {
            exposureReporter.onHidden();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Every pause stops exposure counting, whatever the visibility.
        exposureReporter.onHidden();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Config touch and direct start come first; the pending try dialog follows; the
            // refresh runs only when the user-visible hint is set.
            RenderConfigProvider.touch(getContext());
            handleDirectStart();
        } catch (Throwable t) {
            LogUtils.logError(t);
        }
        if (pendingTry != null) {
            showPendingTryDialogIfNeeded();
        }
        if (isAdded() && getUserVisibleHint()) {
            refreshOnResume();
        }
        if (isAdded() && !isHidden()) {
            exposureReporter.onVisible(sceneConfigs, sceneGrid);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Pager adapters can call this before the view exists, so the refresh waits for isAdded.
        // The type-grid reload is non-forced and keeps its debounce.
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) return;
        try {
            RenderConfigProvider.touch(getContext());
            handleDirectStart();
            if (isAdded()) {
                refreshTypeGrid();
            }
        } catch (Throwable t) {
            LogUtils.logError(t);
        }
    }
}
