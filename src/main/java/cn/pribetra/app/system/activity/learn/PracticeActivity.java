/*
 * Runs a question-practice screen. Questions come either from JSON passed in the Intent, or from a
 * per-user, per-exam cache and then the remote API, and are shown one per page in a ViewPager.
 * Each answer is recorded into answers and correctMap, and the page-change and answer callbacks
 * read the current mode (1 answering, 2 recite) and the separate listening flag when they fire.
 * The back arrow, the back key with the answer card closed, the submit buttons, the last page and
 * mock-timer expiry all reach finishPractice. That method submits a snapshot of the answers and,
 * on success or network failure, opens a report page. The report page's review index comes back
 * through onActivityResult and jumps to that question.
 */
package cn.pribetra.app.system.activity.learn;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.PracticeAdapter;
import cn.pribetra.app.adapter.learn.AnswerCardResultAdapter;
import cn.pribetra.app.container.TaskEventReporter;
import cn.pribetra.app.entity.learn.ExamJsonBean;
import cn.pribetra.app.entity.learn.PracticeSubmitBean;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.uilts.QuestionCollectHelper;
import cn.pribetra.app.uilts.Prefs;
import cn.pribetra.app.uilts.ErrorLogger;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.view.dialog.LeranHintDialog;
import cn.pribetra.app.view.explain.tts.ListenPlayer;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import network.DataObserver;
import network.RxSchedulers;
import network.ApiClients;

import io.reactivex.disposables.Disposable;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.layer.PageBreadcrumb;
import app.layer.PendingPage;

import app.listen.ListenVoicePack;
import app.listen.ListenSettings;

/**
 * 练习答题页：支持做题、背诵与朗读模式，作答后提交并打开练习报告。
 */
public class PracticeActivity extends BaseActivity {

    /**
     * Read from the "mode" Intent extra with default 1. The class only compares it against 1 and
     * 2, and it is changed later only by switchMode.
     */
    private int mode = 1;

    private ViewPager viewPager;
    private TextView titleView;
    private TextView progressText;
    private TextView nextText;
    private TextView ratingTipView;
    private LinearLayout ratingLayout;
    private LinearLayout nextLayout;
    private TextView timerView;
    private TextView questionTypeView; // 右上角题型标签（如：多选题）

    /**
     * Starts as an empty list so that size checks work before loading. renderQuestions replaces it
     * with the same list instance it hands to the adapter.
     */
    private List<ExamJsonBean> questions = new ArrayList<>();
    private PracticeAdapter adapter;
    /**
     * Holds at most one entry per non-null question id, because recordAnswer drops earlier entries
     * for the same id before appending. It is cleared only after a successful submit.
     */
    private List<PracticeSubmitBean.FullAnswer> answers = new ArrayList<>();
    private String examId;
    private String title;
    private String scene;
    private String userId;

    /**
     * A null type compares unequal to both literals and counts as non-essay.
     */
    private boolean isEssayType(String type) {
        return "2".equals(type) || "3".equals(type);
    }
    /**
     * Created on the thread that constructs the activity. It carries the delayed page advances,
     * and onDestroy removes all of its pending callbacks so none run after teardown.
     */
    private Handler handler = new Handler();
    /**
     * Incremented on each correct answer and recomputed from answers whenever a question is
     * re-answered. Its value goes to the report page and decides the "correct" task event.
     */
    private int correctCount = 0;

    /**
     * Set only by forceFinish and reset at the top of submitAnswers. When there are no answers, it
     * makes that call show a toast and keep the page open instead of closing it.
     */
    private boolean submitRequested = false;
    /**
     * True from the moment a submit request starts until its onFinal. A second submitAnswers call
     * in that window returns without doing anything.
     */
    private boolean submitting = false;
    private LeranHintDialog submitDialog;
    private Dialog loadingDialog;
    /**
     * Set only after Intent JSON has been parsed and rendered, so net() then skips the remote
     * load.
     */
    private boolean fromIntent = false;

    // 极听（TTS 朗读器）
    private ListenPlayer listenPlayer;
    private cn.pribetra.app.view.explain.tts.ListenBarController listenBar;

    @Override
    public String getActivityTitle() {
        return title != null ? title : "练习";
    }

    /**
     * 先做场景额度判定，放行后再打开练习页；非 Activity 上下文直接打开。
     */
    public static void startWithGate(final android.content.Context ctx,
                                     final String examId,
                                     final String title,
                                     final String scene,
                                     final int mode) {
        // checkSceneSilently takes an Activity, so any other context opens the page directly
        // without a quota check.
        if (!(ctx instanceof android.app.Activity)) {
            launch(ctx, examId, title, scene, mode);
            return;
        }
        // When an exam id is present, the quota check is bound to "exam" plus that id; otherwise
        // both binding arguments are null.
        final boolean bound = examId != null && !examId.isEmpty();
        // 课程编码：优先 user_choose_course_code，为空时回退到 user_choose_course
        String ec = "";
        // If the Prefs lookup throws, ec keeps its initial empty value and the error is logged and
        // ignored.
        try {
            ec = cn.pribetra.app.uilts.Prefs.getInstance()
                    .getStringOrDefault("user_choose_course_code", "");
            if (ec == null || ec.trim().isEmpty()) {
                ec = cn.pribetra.app.uilts.Prefs.getInstance().getStringOrDefault("user_choose_course", "");
            }
        } catch (Throwable ig) { cn.pribetra.app.uilts.ErrorLogger.logIgnored(ig); }
        // Covers the fallback lookup returning null, so the trim below never sees null.
        if (ec == null) ec = "";
        ec = ec.trim();
        String ct = scene != null ? scene.trim() : "";
        // The page is opened only inside the Allow callback, so nothing opens here unless
        // checkSceneSilently calls run.
        cn.pribetra.app.uilts.SceneQuotaView.checkSceneSilently(
                (android.app.Activity) ctx, "paper_view", "试卷查看", ec, ct,
                bound ? "exam" : null, bound ? examId : null,
                new cn.pribetra.app.uilts.SceneQuotaView.Allow() {
                    @Override public void run() {
                        PracticeActivity.launch(ctx, examId, title, scene, mode);
                    }
                });
    }

    /**
     * 直接传入题目 JSON 打开练习页。
     */
    public static void startWithQuestions(Context context, String questionsJson, String title, String scene, int mode) {
        // No examId extra is written on this path. With a null paper id the opened page ends up
        // with both examId and paperExamId null.
        startWithPaperQuestions(context, questionsJson, title, scene, mode, null);
    }

    /**
     * 直接传入题目 JSON 打开练习页，并可附带试卷 ID。
     */
    public static void startWithPaperQuestions(Context context, String questionsJson, String title, String scene,
                                               int mode, String paperExamId) {
        Intent i = new Intent(context, PracticeActivity.class);
        i.putExtra("questionsJson", questionsJson);
        i.putExtra("title", title);
        i.putExtra("scene", scene);
        i.putExtra("mode", mode);
        // The extra is written only when non-null; an absent or empty value makes the page fall
        // back to examId.
        if (paperExamId != null) {
            i.putExtra("paperExamId", paperExamId);
        }
        context.startActivity(i);
    }

    /**
     * Sends examId with no questionsJson, so the opened page loads its questions through net() and
     * loadPracticeRemote.
     */
    private static void launch(final android.content.Context ctx, final String examId,
                                  final String title, final String scene, final int mode) {
        Intent i = new Intent(ctx, PracticeActivity.class);
        i.putExtra("examId", examId);
        i.putExtra("title", title);
        i.putExtra("scene", scene);
        i.putExtra("mode", mode);
        ctx.startActivity(i);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_practice;
    }

    @Override
    protected void initUiAndListener() {
        // Paired with PageBreadcrumb.leave using the same key in onDestroy.
        PageBreadcrumb.enter("content.L8");
        viewPager = findViewById(R.id.vp_practice);
        // 答题页禁用 SwipeBack 边缘右滑，避免误触退出
        if (mSwipeBackLayout != null) {
            mSwipeBackLayout.setEnableGesture(false);
        }
        titleView = findViewById(R.id.tv_practice_title);
        progressText = findViewById(R.id.tv_practice_progress);
        nextText = findViewById(R.id.tv_practice_next);
        ratingTipView = findViewById(R.id.tv_rating_tip);
        ratingLayout = findViewById(R.id.ll_rating);
        nextLayout = findViewById(R.id.ll_next);
        timerView = findViewById(R.id.tv_practice_timer);
        questionTypeView = findViewById(R.id.tv_nav_type_tag);
        // These fields are declared further down the class. They must be looked up here, before
        // any render or binding code reads them.
        progressBar = findViewById(R.id.progress_practice);
        collectStateView = findViewById(R.id.tv_collect_state_practice);
        collectIcon = findViewById(R.id.img_collect_practice);
        answerCardLayout = findViewById(R.id.ll_answer_card_practice);
        answerCardList = findViewById(R.id.recycler_card_practice);

        // 从Intent获取examId
        examId = getIntent().getStringExtra("examId");
        // paperExamId优先从Intent获取，没有则用examId兜底
        paperExamId = getIntent().getStringExtra("paperExamId");
        // An empty string is treated the same as a missing extra.
        if (paperExamId == null || paperExamId.isEmpty()) {
            paperExamId = examId;
        }

        String questionsJson = getIntent().getStringExtra("questionsJson");
        // JSON from the Intent takes priority over examId. If parsing throws, the catch below
        // shows a toast and falls through to the remote-loading path.
        if (questionsJson != null && !questionsJson.isEmpty()) {
            // 组卷场景：从 Intent 解析题目，不调用API
            try {
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // ExamJsonBean elements rather than maps.
                Type type = new TypeToken<ArrayList<ExamJsonBean>>() {
                }.getType();
                ArrayList<ExamJsonBean> beans = new Gson().fromJson(questionsJson, type);
                android.util.Log.e("yhzj", "组卷传题解析OK beans=" + (beans == null ? 0 : beans.size()) + " jsonLen=" + questionsJson.length());
                mode = getIntent().getIntExtra("mode", 1);
                // 先设置标题栏（从Intent取title/scene/mode）
                readIntentExtras();
                // readIntentExtras has to run first because renderQuestions reads mode and scene.
                // An empty or null list makes renderQuestions finish the activity.
                renderQuestions(beans);
                // Set only after rendering, so net() skips the remote load only when questions
                // really came from the Intent.
                fromIntent = true;
                bindMoreButton();
                bindActionButtons();
                bindRatingButtons();
                bindModeTabs();
                // Recite mode starts with the rating row hidden and the next button shown, the
                // same rule switchMode applies.
                if (mode == 2) {
                    ratingLayout.setVisibility(View.GONE);
                    nextLayout.setVisibility(View.VISIBLE);
                }
                // Returns so that the bindings below are not attached a second time.
                return;
            } catch (Exception e) {
                android.util.Log.e("yhzj", "组卷传题解析FAIL: " + e.getClass().getSimpleName() + " " + (e.getMessage() == null ? "" : e.getMessage()));
                AppUtils.showToast(this, getString(R.string.copy_java_practice_activity_002));
            }
        }

        // The remote path binds the same controls before any questions exist; renderQuestions runs
        // later from loadPracticeRemote.
        readIntentExtras();
        bindModeTabs();

        bindMoreButton();
        bindActionButtons();
        bindRatingButtons();
        if (mode == 2) {
            ratingLayout.setVisibility(View.GONE);
            nextLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void net() {
        // Questions already rendered from Intent JSON must not be replaced by a remote load.
        if (fromIntent) return;

        loadPracticeRemote();
    }

    /**
     * 从 Intent 中读取标题、场景、模式等基础信息，并设置标题栏。
     */
    private void readIntentExtras() {
        title = getIntent().getStringExtra("title");
        scene = getIntent().getStringExtra("scene");
        mode = getIntent().getIntExtra("mode", 1);
        // userId is used both in the cache key and in the submission payload.
        userId = Prefs.getInstance().getStringOrEmpty("user_id");

        // 标题直接显示传入的文本，为空时回退到默认值
        titleView.setText(title != null ? title : getString(R.string.copy_java_practice_activity_003));

        // The back arrow submits through finishPractice rather than closing directly.
        findViewById(R.id.iv_nav_back).setOnClickListener(this::onBackClick);

        // 模拟考试：固定 2 小时倒计时
        if ("mock".equals(scene) && timerView != null) {
            // 7200 seconds is two hours, so the timer first shows 02:00:00.
            startMockTimer(7200);
        }
    }

    /**
     * 设置题目数据，并同步更新进度条与题干展示。
     *
     * @param list 题目列表
     */
    private void renderQuestions(ArrayList<ExamJsonBean> list) {
        android.util.Log.e("yhzj", "renderQuestions beans=" + (list == null ? 0 : list.size()) + " examId=" + examId);
        // 没有题目时提示并关闭页面
        if (list == null || list.isEmpty()) {
            cn.pribetra.app.uilts.AppUtils.showToast(this, getString(R.string.copy_java_practice_activity_013));
            finish();
            return;
        }
        // The activity and the adapter share this list instance, and updateProgress divides by its
        // size, so it must be assigned before updateProgress(0) runs.
        questions = list;
        boolean reciteMode = mode == 2;
        // The listeners read the current mode, so later calls to switchMode reach onAnswered and
        // the page changes.
        adapter = new PracticeAdapter(this, list);
        // The lambda evaluates mode == 2 at the moment of each answer, so answers given in recite
        // mode are dropped by onAnswered.
        adapter.setAnswerListener((position, bean, userAnswer, userAnswerOption, correct) ->
                onAnswered(mode == 2, position, bean, userAnswer, userAnswerOption, correct));
        viewPager.setAdapter(adapter);
        // All three flags start from the initial mode. switchMode later resets the marked and
        // frozen flags but leaves the try lock, which applies only to scene "try".
        adapter.setAllMarked(reciteMode);
        adapter.setShowTryLock("try".equals(scene));
        adapter.setFrozen(!reciteMode);

        // 初始化进度与计时
        updateProgress(0);
        recordQuestionView(0);
        // Baseline for the first page's answer duration; onPageSelected resets it for later pages.
        pageStartTime = System.currentTimeMillis();
        // 预加载首题解析
        try { if (!list.isEmpty()) cn.pribetra.app.view.explain.ExplainDialog.prewarm(this, list.get(0)); } catch (Exception ig) {}

        // 页码变更时重置计时并刷新底栏
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Resetting here makes durationMs in recordAnswer measure only the time spent on
                // the newly selected page.
                pageStartTime = System.currentTimeMillis();
                updateProgress(position);
                recordQuestionView(position);
                if (adapter != null) adapter.setCurrentPosition(position);
                // Branch order matters: recite mode wins over the essay check, and only non-essay
                // answering pages depend on whether the page has been answered.
                if (mode == 2) {
                    showNextForPage(position);
                    showHint(getString(R.string.copy_java_practice_activity_014));
                } else if (isEssayAt(position)) {
                    setNextVisible(position, true);
                    showHint(getString(R.string.copy_java_practice_activity_015));
                } else {
                    // 做题：未作答时隐藏评级与下一题
                    if (adapter.isAnswered(position)) {
                        showNextForPage(position);
                        showHint(getString(R.string.copy_java_practice_activity_015));
                    } else {
                        hideRatingAndNext();
                        showHint(getString(R.string.copy_java_practice_activity_016));
                    }
                }
                // 朗读中翻页时同步朗读器；syncingPage 表示本次翻页由朗读器发起，不再回传
                if (listening && !syncingPage && listenPlayer != null) {
                    listenPlayer.startFrom(position);
                }
            }
        });
    }

    /** 提示文案目前不展示。 */
    private void showHint(String t) { }

    // 作答时间用
    private long pageStartTime;

    /**
     * Records or replaces the answer for one question and updates the counters, then picks how to
     * advance. For example, answering question A right and then wrong first stores isRight 1 with
     * correctCount 1. The second answer removes that entry, stores isRight 2, skips the increment,
     * and the recount sets correctCount to 0.
     */
    private void recordAnswer(int page, ExamJsonBean bean, String option, String optionId, boolean isCorrect) {
        // 朗读模式：只交给朗读器处理，不记录作答
        if (listening) {
            try { if (listenPlayer != null) listenPlayer.onAnswerEvent("练习页", true, page, option, isCorrect); } catch (Throwable ig) { cn.pribetra.app.uilts.ErrorLogger.logIgnored(ig); }
            return;
        }
        long durationMs = System.currentTimeMillis() - pageStartTime;
        // 行为数据上报（统计用；失败不影响做题）
        try {
            // Null id and option are sent as empty strings and a null scene as "practice". Any
            // exception from tracking is swallowed, so an answer is still recorded.
            cn.pribetra.app.uilts.EventTracker.trackQuestionAnswer(
                    bean.getId() == null ? "" : bean.getId(),
                    option == null ? "" : option,
                    isCorrect ? 1 : 0,
                    durationMs,
                    bean.getQuestionClassId() != null ? bean.getQuestionClassId() : "",
                    scene != null ? scene : "practice",
                    ""
            );
        } catch (Exception ignore) {
        }
        PracticeSubmitBean.FullAnswer answer = new PracticeSubmitBean.FullAnswer();
        answer.setQuestionId(bean.getId());
        answer.setUserAnswer(option);
        answer.setUserAnswerId(optionId);
        // 1 means right and 2 means wrong. The recount below and buildReportJson treat only 1 as
        // right.
        answer.setIsRight(isCorrect ? 1 : 2);
        answer.setDurationMs((int) durationMs);
        answer.setViewAnalysis(1);
        answer.setScenario(scene);
        // Stays 0 unless applyRating later sets 1 to 4 on this entry.
        answer.setRating(0);
        answer.setIsGuessed(0);

        // 同一题重复作答时，以最后一次作答为准
        boolean replaced = false;
        if (bean.getId() != null) {
            // Walks backwards so that removing an entry does not shift indices still to be
            // checked, and removes every earlier entry with this id. A null id skips
            // deduplication, so such answers are always appended.
            for (int idx = answers.size() - 1; idx >= 0; idx--) {
                if (bean.getId().equals(answers.get(idx).getQuestionId())) {
                    answers.remove(idx);
                    replaced = true;
                }
            }
        }
        answers.add(answer);
        // 非重答：累加；重答：由覆盖后的状态重算，避免旧对/新错导致统计漂移。
        if (isCorrect) correctCount++;
        // Without this recount, a right answer followed by a wrong one would leave the earlier
        // increment in place.
        if (replaced) {
            int recount = 0;
            for (int idx = 0; idx < answers.size(); idx++) {
                Integer r = answers.get(idx).getIsRight();
                if (r != null && r == 1) recount++;
            }
            correctCount = recount;
        }
        // Keyed by page and overwritten on each answer. The player reads it through
        // answerCorrectAt.
        correctMap.put(page, isCorrect);
        updateProgress(page);

        // In answering mode a non-essay answer posts goNextQuestion, so the advance runs after the
        // adapter's callback returns rather than inside it.
        if (mode == 1 && !listening) {
            // 论述题（类型 2/3）：显示「下一题」按钮，不自动跳转
            if (isEssayType(bean.getType())) {
                setNextVisible(page, true);
            } else handler.post(this::goNextQuestion);
        } else if (isCorrect) {
            // 答对：400ms 后进入下一题
            showHint(getString(R.string.copy_java_practice_activity_005));
            handler.postDelayed(this::advanceDelayed, 400);
        } else {
            // 答错：隐藏评级与下一题，1.2s 后进入下一题
            showHint(getString(R.string.copy_java_practice_activity_006));
            ratingLayout.setVisibility(View.GONE);
            nextLayout.setVisibility(View.GONE);
            handler.postDelayed(this::goNextQuestion, 1200);
        }
    }

    private void advanceDelayed() { goNextQuestion(); }

    /** 进入下一题；已是最后一题时结束练习。 */
    private void goNextQuestion() {
        // Outside recite mode, an unanswered current page blocks the advance with a toast.
        // Advancing from the last page, or any exception, ends the practice through
        // finishPractice, which submits.
        try {
            if (2 != mode && viewPager != null && questions != null && !questions.isEmpty()) {
                int currentItem = viewPager.getCurrentItem();
                if (adapter != null && !adapter.isAnswered(currentItem)) {
                    cn.pribetra.app.uilts.AppUtils.showToast(this, getString(R.string.copy_java_practice_activity_008));
                    return;
                }
            }
            ratingLayout.setVisibility(View.GONE);
            nextLayout.setVisibility(View.GONE);
            if (viewPager != null && questions != null && !questions.isEmpty()) {
                int next = viewPager.getCurrentItem() + 1;
                if (next < questions.size()) {
                    // next is computed before posting. The scroll runs on the ViewPager's queue,
                    // after the current layout pass.
                    viewPager.post(() -> scrollToNext(next));
                } else {
                    finishPractice();
                }
            } else {
                finishPractice();
            }
        } catch (Exception e) {
            finishPractice();
        }
    }

    /** 极听（TTS）懒初始化：把当前 viewPager/questions/adapter 桥接给播放器与浮层。 */
    private void ensureListenPlayer() {
        // Created once and reused across voice sessions; onDestroy releases it.
        if (listenPlayer != null) return;
        listenPlayer = new cn.pribetra.app.view.explain.tts.ListenPlayer(this, new cn.pribetra.app.view.explain.tts.ListenPlayer.Host() {
            @Override public ExamJsonBean questionAt(int index) {
                if (questions == null || index < 0 || index >= questions.size()) return null;
                return questions.get(index);
            }
            @Override public void onRequestShow(int index) {
                // 朗读器要求翻页：跳页期间置 syncingPage，翻页回调据此跳过
                boolean hasQ = viewPager != null && questions != null && index >= 0 && index < questions.size();
                if (hasQ) {
                    syncingPage = true;
                    // The finally block clears the flag even if setCurrentItem throws, so later
                    // user page turns sync the player again.
                    try { viewPager.setCurrentItem(index, true); } finally { syncingPage = false; }
                }
                if (listenPlayer != null) listenPlayer.startFrom(index);
            }
            @Override public void onHighlight(String matchedContent) {
                if (listenBar != null) listenBar.highlight(matchedContent);
            }
            // Returns null both for unanswered pages and for answered pages missing from
            // correctMap. Any adapter error is swallowed and also gives null.
            @Override public Boolean answerCorrectAt(int index) {
                try {
                    if (adapter != null && adapter.isAnswered(index)) return correctMap.get(index);
                } catch (Throwable ig) {}
                return null;
            }
            @Override public void onQuestionFinished(int index) {
                if (listenBar != null) listenBar.refreshControls();
                // The finish toast appears only when autoplay is off.
                if (!ListenSettings.isAutoplay()) {
                    cn.pribetra.app.uilts.AppUtils.showToast(PracticeActivity.this, getString(R.string.copy_listen_finished));
                }
            }
            @Override public void onStateChanged(boolean playing, String status) {
                if (listenBar != null) { listenBar.setProgressText(status); listenBar.refreshControls(); }
            }
            @Override public void onVoiceUnavailable(String msg) {
                // A null or blank message is replaced by the voice-pack download hint.
                cn.pribetra.app.uilts.AppUtils.showToast(PracticeActivity.this, msg != null && !msg.trim().isEmpty() ? msg.trim() : ListenVoicePack.buildDownloadHint(PracticeActivity.this));
            }
        });
        listenBar = new cn.pribetra.app.view.explain.tts.ListenBarController(this, listenPlayer, new cn.pribetra.app.view.explain.tts.ListenBarController.Host() {
            @Override public View listenContentRoot() { return findVisiblePage(); }
            @Override public void onListenHighlighted(View target) {
                // 把命中的段落滚动到可见区域
                if (target == null) return;
                try {
                    android.graphics.Rect r = new android.graphics.Rect(0, 0, target.getWidth(), target.getHeight());
                    target.requestRectangleOnScreen(r, true);
                } catch (Throwable ig) { cn.pribetra.app.uilts.ErrorLogger.logIgnored(ig); }
            }
        });
        listenBar.bindViews(findViewById(R.id.listen_bar));
    }

    /** 当前可见题页根 view：取与 ViewPager 可视区域相交面积最大的子 view。异常兜底回 viewPager。 */
    private View findVisiblePage() {
        // The page is chosen by geometry, not by child index. For example, with width 1080 and
        // scrollX 1080, a child at left 1080 overlaps fully and wins over neighbours at 0 and
        // 2160. Rect.intersect shrinks vi to the overlap, and children with no overlap are
        // skipped.
        try {
            if (viewPager == null || viewPager.getChildCount() == 0) return viewPager;
            int scrollX = viewPager.getScrollX();
            android.graphics.Rect vr = new android.graphics.Rect(scrollX, 0, scrollX + viewPager.getWidth(), viewPager.getHeight());
            View best = null;
            int bestArea = 0;
            for (int j = 0; j < viewPager.getChildCount(); j++) {
                View v = viewPager.getChildAt(j);
                android.graphics.Rect vi = new android.graphics.Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                if (vi.intersect(vr)) {
                    int area = vi.width() * vi.height();
                    if (area > bestArea) { bestArea = area; best = v; }
                }
            }
            return best != null ? best : viewPager;
        } catch (Throwable ig) { return viewPager; }
    }

    private void startVoiceMode() {
        // 进入朗读模式：提示、初始化朗读器与浮层，并让 adapter 切到朗读展示
        listening = true;
        updateModeTabs(mode);
        AppUtils.showToast(this, ListenSettings.getHintOrDefault(this, getString(R.string.copy_java_practice_activity_007)));
        ensureListenPlayer();
        if (listenBar != null) { listenBar.setBarVisible(true); listenBar.refreshControls(); }
        // Review and batch display stay on until resumeFromListen turns them off.
        if (adapter != null) { adapter.setReviewMode(true); adapter.setBatchMode(true); }
        // 从当前题开始朗读
        try {
            int start = viewPager == null ? 0 : viewPager.getCurrentItem();
            if (questions != null && start >= 0 && start < questions.size()) {
                cn.pribetra.app.view.explain.tts.ListenPlayer.prewarmQuestion(questions.get(start), start, null);
            }
        } catch (Throwable ig) { cn.pribetra.app.uilts.ErrorLogger.logIgnored(ig); }
        // Starts reading at the page currently shown. Calling startVoiceMode again while listening
        // just restarts from that page.
        syncListenPlayer();
    }

    /** 把朗读器与当前题页对齐。 */
    private void syncListenPlayer() {
        // Guarantees listenPlayer is non-null before startFrom is called.
        ensureListenPlayer();
        int current = viewPager == null ? 0 : viewPager.getCurrentItem();
        listenPlayer.startFrom(current);
    }

    /** 退出朗读模式：停止朗读、关闭浮层，adapter 回到普通展示。 */
    private void resumeFromListen() {
        // Cleared first so that answers given after leaving voice mode are recorded again.
        listening = false;
        try { if (listenPlayer != null) listenPlayer.stopListening(); if (listenBar != null) listenBar.setBarVisible(false); } catch (Throwable ig) { cn.pribetra.app.uilts.ErrorLogger.logIgnored(ig); }
        try {
            if (adapter != null) adapter.setReviewMode(false);
            if (adapter != null) adapter.setBatchMode(false);
        } catch (Throwable ig) { cn.pribetra.app.uilts.ErrorLogger.logIgnored(ig); }
    }

    /**
     * 作答回调：背诵模式下不记录作答。
     */
    private void onAnswered(boolean reciteMode, int page, ExamJsonBean bean, String option, String optionId, boolean isCorrect) {
        // The flag is computed by the adapter listener at answer time, so recite-mode answers
        // never reach answers or the counters.
        if (reciteMode) return;
        recordAnswer(page, bean, option, optionId, isCorrect);
    }

    /**
     * 设置当前页是否显示下一题按钮。
     *
     * @param page   当前页索引
     * @param enable true 展示按钮；false 隐藏
     */
    private void setNextVisible(int page, boolean enable) {
        if (enable) {
            nextLayout.setVisibility(View.VISIBLE);
            if (nextLayout.getParent() instanceof View) {
                ((View) nextLayout.getParent()).requestLayout();
            }
            // With 10 questions, page 9 gives 9 + 1 >= 10, so the button uses the last-question
            // label.
            boolean last = page + 1 >= questions.size();
            nextText.setText(getString(last ? R.string.copy_java_practice_activity_009 : R.string.copy_java_practice_activity_010));
        } else {
            nextLayout.setVisibility(View.GONE);
        }
    }

    /**
     * ViewPager 平滑滚动到下一页。
     *
     * @param position 下一页索引
     */
    private void scrollToNext(int position) {
        viewPager.setCurrentItem(position, true);
        // The adapter refresh is posted so that it runs after the page change has been queued.
        viewPager.post(this::refreshAdapter);
    }

    /**
     * 立即跳到指定页（无动画）。
     *
     * @param position 目标页索引
     */
    private void scrollToPosition(int position) {
        // Used for answer-card jumps: the move is instant and all pages rebind.
        viewPager.setCurrentItem(position, false);
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * 刷新 adapter 数据。
     */
    private void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 根据当前模式决定是否展示下一题按钮（仅背诵模式展示）。
     *
     * @param page 当前页
     */
    private void showNextForPage(int page) {
        // Outside recite mode this hides the next button.
        setNextVisible(page, mode == 2);
    }

    /**
     * 隐藏评级与下一题区域。
     */
    private void hideRatingAndNext() {
        ratingLayout.setVisibility(View.GONE);
        nextLayout.setVisibility(View.GONE);
    }

    /**
     * 计算指定页是否为论述题。
     *
     * @param page 页索引
     * @return true 表示论述题
     */
    private boolean isEssayAt(int page) {
        // Out-of-range indices, null questions and any exception all count as non-essay.
        try { if (questions == null || page < 0 || page >= questions.size() || questions.get(page) == null) return false; return isEssayType(questions.get(page).getType());
        } catch (Exception e) { return false; }
    }

    /**
     * 结束练习：提交答案，成功后打开报告页。
     */
    private void finishPractice() {
        // Always passes autoFinish true, so an empty answer list closes the page unless a submit
        // was requested.
        submitAnswers(true);
    }

    /**
     * 提交答案到后端并在成功后打开报告。
     *
     * @param autoFinish 没有待提交答案时是否直接关闭页面；提交后是否打开报告
     */
    private void submitAnswers(boolean autoFinish) {
        // 消费提交意图；没有待提交的答案且不是用户主动交卷，直接退出
        boolean requested = submitRequested;
        // Reset before the early returns so each request counts once. For example, confirming the
        // dialog with no answers shows a toast and keeps the page open, while pressing back with
        // no answers closes it.
        submitRequested = false;
        if (answers == null || answers.isEmpty()) {
            if (requested) {
                AppUtils.showToast(this, getString(R.string.copy_java_do_exam_activity_078));
                return;
            }
            if (autoFinish) finish();
            return;
        }
        // 防止重复提交
        if (submitting) return;
        // Set before the loading dialog and request. onFinal clears it.
        submitting = true;
        try { loadingDialog = cn.pribetra.app.uilts.LoadingDialogs.show(this); } catch (Throwable ig) { cn.pribetra.app.uilts.ErrorLogger.logIgnored(ig); }
        PracticeSubmitBean submitBean = new PracticeSubmitBean();
        submitBean.setUserId(userId);
        submitBean.setExamId(examId);
        submitBean.setScenario(scene);
        // A new list is sent, so later edits to the answers list do not change the payload.
        submitBean.setAnswers(new ArrayList<>(answers));

        // 提交时的答案快照，供报告页使用
        final int total = answers.size();
        final ArrayList<PracticeSubmitBean.FullAnswer> submitted = new ArrayList<>(answers);
        ApiClients.getApi().submitPractice(submitBean)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<PracticeSubmitBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registered through addDisposables, which is outside this class.
                        addDisposables(d);
                    }

                    @Override
                    public void onSuccess(PracticeSubmitBean result) {
                        // 日任务事件：做题
                        TaskEventReporter.reportDoQuestion(total, TaskEventReporter.todayBizDate(),
                                TaskEventReporter.nextSeq("do_question"));
                        if (correctCount > 0) TaskEventReporter.reportOnce("correct");
                        if (mode == 2) TaskEventReporter.reportOnce("recite");
                        // 提交成功后清空已提交的答案
                        try { if (answers != null) answers.clear(); } catch (Throwable ig) { cn.pribetra.app.uilts.ErrorLogger.logIgnored(ig); }
                        openReport(submitted, total, autoFinish);
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        // 网络失败时仍用本地答题数据打开报告
                        cn.pribetra.app.uilts.AppUtils.showToast(PracticeActivity.this,
                                getString(R.string.copy_do_exam_local_fallback));
                        // On network failure answers is not cleared, so a later submit resends
                        // them.
                        openReport(submitted, total, autoFinish);
                    }

                    @Override
                    public void onFinal() {
                        // Resets the guard and dismisses the loading dialog after either outcome.
                        submitting = false;
                        try { cn.pribetra.app.uilts.LoadingDialogs.dismiss(loadingDialog); } catch (Throwable ig) { cn.pribetra.app.uilts.ErrorLogger.logIgnored(ig); }
                    }
                });
    }

    /**
     * 提交成功（或断网回退）后打开练习报告页；背诵模式直接关闭页面，打开失败时也关闭页面。
     */
    private void openReport(ArrayList<PracticeSubmitBean.FullAnswer> submitted,
                            int total, boolean autoFinish) {
        // With autoFinish false nothing opens and the page stays.
        if (!autoFinish) return;
        // Recite mode closes the page without a report.
        if (mode == 2) finish();
        else try
        {
            String reportTitle = title != null ? title : "练习报告";
            // buildReportJson may return null. REQ_REVIEW routes the report page's result back to
            // onActivityResult, and any launch failure closes the page.
            cn.pribetra.app.system.activity.learn.PracticeResultActivity.start(this, reportTitle, total, correctCount, questions.size(), buildReportJson(submitted), REQ_REVIEW);
        } catch (Throwable ig) { cn.pribetra.app.uilts.ErrorLogger.logIgnored(ig); finish(); }
    }

    /** 报告回看请求码。 */
    private static final int REQ_REVIEW = 39457;
    private ProgressBar progressBar;

    /** 页码 -> 是否答对，供朗读器标色。 */
    private final HashMap<Integer, Boolean> correctMap = new HashMap<>();
    // 朗读模式：作答不记录、不自动跳转
    private boolean listening = false;
    // 朗读器发起的翻页进行中
    private boolean syncingPage = false;


    /**
     * 从报告页回看时跳到对应题目，并强制展示答案。
     *
     * @param index 报告页返回的题号
     */
    private void jumpToPage(int index) {
        // Negative indices become 0. Indices past the end are clamped to the last question, but
        // only when the adapter and questions exist.
        if (index < 0) index = 0;
        try {
            // index 超出题目数时钳位到最后一题
            if (adapter != null && questions != null && index >= questions.size()) {
                index = questions.size() - 1;
            }
            // From here on the adapter shows results; nothing in this class turns that off again.
            if (adapter != null) adapter.setShowResult(true);
            if (viewPager != null) viewPager.setCurrentItem(index, false);
            if (adapter != null) adapter.setCurrentPosition(index);
            updateProgress(index);
        } catch (Throwable ig) {
            cn.pribetra.app.uilts.ErrorLogger.logIgnored(ig);
        }
    }

    /**
     * 组装练习报告数据 JSON。
     */
    private String buildReportJson(ArrayList<PracticeSubmitBean.FullAnswer> submitted) {
        try {
            // 已作答题号 → 是否答对
            java.util.HashMap<String, Integer> rightById = new java.util.HashMap<>();
            java.util.HashSet<String> answered = new java.util.HashSet<>();
            if (submitted != null) {
                for (int k = 0; k < submitted.size(); k++) {
                    PracticeSubmitBean.FullAnswer a = submitted.get(k);
                    if (a == null || a.getQuestionId() == null) continue;
                    answered.add(a.getQuestionId());
                    Integer r = a.getIsRight();
                    // For a repeated id the later submitted entry overwrites the earlier one here.
                    rightById.put(a.getQuestionId(), (r != null && r == 1) ? 1 : 0);
                }
            }
            cn.pribetra.app.entity.learn.PracticeReportBean report = new cn.pribetra.app.entity.learn.PracticeReportBean();
            java.util.ArrayList<cn.pribetra.app.entity.learn.PracticeReportBean.QuestionItem> items = new java.util.ArrayList<>();
            java.util.ArrayList<cn.pribetra.app.entity.learn.PracticeReportBean.TypeStat> stats = new java.util.ArrayList<>();
            java.util.ArrayList<cn.pribetra.app.entity.learn.PracticeReportBean.WrongItem> wrongs = new java.util.ArrayList<>();
            java.util.Map<String, int[]> typeAcc = new java.util.LinkedHashMap<>();
            int n = questions == null ? 0 : questions.size();
            for (int i = 0; i < n; i++) {
                ExamJsonBean q = questions.get(i);
                if (q == null) continue;
                String qid = q.getId();
                // A question with a null id is treated as unanswered.
                boolean isAns = qid != null && answered.contains(qid);
                Integer r = qid == null ? null : rightById.get(qid);
                // For example, an id answered with isRight 1 gives 1, one answered with isRight 2
                // gives 2, and an id not in answered gives 3.
                int state = !isAns ? 3 : (r != null && r == 1) ? 1 : 2;
                cn.pribetra.app.entity.learn.PracticeReportBean.QuestionItem qi = new cn.pribetra.app.entity.learn.PracticeReportBean.QuestionItem();
                qi.setIndex(i);
                qi.setQuestionId(qid);
                qi.setType(q.getType());
                String tn = q.getQuestionClassName();
                // Questions with a blank class name are grouped under the literal default name.
                if (tn == null || tn.trim().isEmpty()) tn = "其他题型";
                qi.setTypeName(tn);
                qi.setContent(q.getContent());
                qi.setCorrectAnswer(q.getAnswer());
                qi.setState(state);
                items.add(qi);
                // 按题型累计
                int[] acc = typeAcc.get(tn);
                if (acc == null) { acc = new int[]{0, 0}; typeAcc.put(tn, acc); }
                acc[0]++;
                if (state == 1) acc[1]++;
                // Unanswered questions (state 3) are not listed as wrong.
                if (state == 2) {
                    cn.pribetra.app.entity.learn.PracticeReportBean.WrongItem wi = new cn.pribetra.app.entity.learn.PracticeReportBean.WrongItem();
                    wi.setContent(q.getContent());
                    wi.setAnswer(q.getAnswer());
                    wrongs.add(wi);
                }
            }
            for (java.util.Map.Entry<String, int[]> e : typeAcc.entrySet()) {
                cn.pribetra.app.entity.learn.PracticeReportBean.TypeStat ts = new cn.pribetra.app.entity.learn.PracticeReportBean.TypeStat();
                ts.setTypeName(e.getKey());
                ts.setTotal(e.getValue()[0]);
                ts.setRight(e.getValue()[1]);
                stats.add(ts);
            }
            report.setQuestions(items);
            report.setTypeStats(stats);
            report.setWrongs(wrongs);
            return new com.google.gson.Gson().toJson(report);
        } catch (Throwable ig) {
            cn.pribetra.app.uilts.ErrorLogger.logIgnored(ig);
            return null;
        }
    }

    private void onBackClick(View v) {
        // The back arrow submits instead of closing.
        finishPractice();
    }

    // 模拟考试倒计时
    private Timer mockTimer = null;
    private int remainingSeconds = 0;

    /**
     * 启动模拟考试的倒计时器。
     *
     * @param seconds 总秒数
     */
    private void startMockTimer(int seconds) {
        try {
            remainingSeconds = seconds;
            timerView.setVisibility(View.VISIBLE);
            updateTimerText();
            mockTimer = new Timer();
            // The first tick fires after one second and then every second. run executes on the
            // Timer's thread and hands tick to the UI thread, so the countdown and views change
            // only there.
            mockTimer.scheduleAtFixedRate(new TimerTask() {
                /**
                 * 每秒一次：倒计时结束时停止计时并结束练习。
                 */
                private void tick() {
                    // Starting from 7200, the display reaches 00:00:00 after 7200 ticks. The
                    // following tick cancels the timer and submits.
                    if (remainingSeconds <= 0) {
                        if (mockTimer != null) {
                            mockTimer.cancel();
                            mockTimer = null;
                        }
                        AppUtils.showToast(PracticeActivity.this, getString(R.string.copy_java_practice_activity_012));
                        finishPractice();
                        return;
                    }
                    // The decrement and the text update happen in the same UI-thread tick.
                    remainingSeconds--;
                    updateTimerText();
                }

                @Override
                public void run() {
                    runOnUiThread(this::tick);
                }
            }, 1000, 1000);
        } catch (Exception e) {
            android.util.Log.e("yhzj", "startMockTimer error", e);
        }
    }

    /**
     * 刷新模拟考试倒计时的显示。
     */
    private void updateTimerText() {
        try {
            // For example, 3725 seconds gives 1 hour, 2 minutes and 5 seconds, shown as 01:02:05.
            // Negative values show as 00:00:00.
            int sec = Math.max(remainingSeconds, 0);
            int h = sec / 3600;
            int m = (sec % 3600) / 60;
            int s = sec % 60;
            timerView.setText(String.format(java.util.Locale.CHINA, "%02d:%02d:%02d", h, m, s));
        } catch (Exception e) {
        }
    }

    /**
     * 弹出「更多」面板：操作组（收藏/答题卡）与模式组（背诵/朗读）。
     */
    private void showMoreSheet() {
        try {
            // The collect label reflects the current page at the moment the sheet opens.
            String cl = getString(isCurrentCollected() ? R.string.copy_java_do_exam_activity_019 : R.string.copy_do_exam_fav);
            cn.pribetra.app.view.dialog.QuestionMoreSheet.builder(this)
                    .addGroup(getString(R.string.copy_qm_group_action))
                    .addActionRow("collect", cl, this::toggleCollect)
                    .addActionRow("card", getString(R.string.copy_do_exam_card), this::showAnswerCard).end()
                    .addGroup(getString(R.string.copy_qm_group_mode))
                    .addNavRow("recite", getString(R.string.copy_de_more_recite),
                            getString(mode == 2 ? R.string.copy_qm_value_on : R.string.copy_qm_value_off),
                            this::toggleRecite)
                    .addActionRow("speak", getString(R.string.copy_de_more_speak), this::startVoiceMode)
                    .end().build().show();
        } catch (Exception e) {
        }
    }

    /**
     * 显示答题卡。
     */
    private void showAnswerCard() {
        try {
            // Returns silently if the adapter or the card views are missing.
            if (adapter == null || answerCardList == null || answerCardLayout == null) return;
            int page = viewPager == null ? 0 : viewPager.getCurrentItem();
            // The states come from the adapter and are built relative to the current page.
            AnswerCardResultAdapter dataAdapter = new AnswerCardResultAdapter(this, adapter.buildAnswerStates(page));
            // Hides the card first, then posts an instant jump to the tapped page.
            dataAdapter.setOnItemClickListener((adapter1, view, position) -> { hideAnswerCard(); if (viewPager != null) viewPager.post(() -> scrollToPosition(position)); });
            answerCardList.setAdapter(dataAdapter);
            dataAdapter.notifyDataSetChanged();
            answerCardLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
    }

    /**
     * 绑定顶部更多按钮事件。
     */
    private void bindMoreButton() {
        try {
            View moreBtn = findViewById(R.id.iv_nav_more);
            if (moreBtn != null) moreBtn.setOnClickListener(this::onMoreClick);
        } catch (Exception ignore) {}
    }

    /**
     * 在做题模式与背诵模式之间切换。
     */
    private void toggleRecite() {
        switchMode(mode == 2 ? 1 : 2);
    }

    /**
     * 绑定底部收藏、答题卡、交卷入口等按钮。
     */
    private void bindActionButtons() {
        if (findViewById(R.id.ll_collect_practice) != null) {
            findViewById(R.id.ll_collect_practice).setOnClickListener(this::onCollectClick);
        }
        if (findViewById(R.id.tv_answer_card_practice) != null) {
            findViewById(R.id.tv_answer_card_practice).setOnClickListener(this::onCardClick);
        }
        if (findViewById(R.id.ll_submit_entry_practice) != null) {
            findViewById(R.id.ll_submit_entry_practice).setOnClickListener(this::onSubmitEntryClick);
        }
        if (findViewById(R.id.tv_submit_practice) != null) {
            findViewById(R.id.tv_submit_practice).setOnClickListener(this::onSubmitClick);
        }
        if (answerCardList != null) {
            // The answer card lays items out seven per row.
            answerCardList.setLayoutManager(new GridLayoutManager(this, 7));
        }
        if (findViewById(R.id.img_back_practice) != null) {
            findViewById(R.id.img_back_practice).setOnClickListener(this::onCloseCardClick);
        }
        // 收藏图标按主题色上色
        refreshCollectTint();
    }

    /**
     * 绑定「下一题」与评级按钮（再来/困难/良好/简单 → 1~4）。
     */
    private void bindRatingButtons() {
        if (nextText != null) {
            nextText.setOnClickListener(this::onNextClick);
        }
        int[] ids = {R.id.tv_rating_again, R.id.tv_rating_hard, R.id.tv_rating_good, R.id.tv_rating_easy};
        // Parallel to ids: again, hard, good and easy map to 1 through 4. rating is captured per
        // iteration for its lambda.
        int[] ratings = {1, 2, 3, 4};
        for (int idx = 0; idx < 4; idx++) {
            final int rating = ratings[idx];
            View btn = findViewById(ids[idx]);
            if (btn != null) {
                btn.setOnClickListener(v -> onRatingClick(rating, v));
            }
        }
    }

    /**
     * 响应评级按钮点击。
     *
     * @param rating 评级值
     */
    private void onRatingClick(int rating, View v) {
        applyRating(rating);
    }

    /**
     * 应用用户评级，并自动进入下一题。
     *
     * @param rating 评级值
     */
    private void applyRating(int rating) {
        // The last element of answers is the most recently recorded answer, because recordAnswer
        // appends after removing duplicates. With no answers the rating is dropped, but the page
        // still advances after 100 ms.
        if (answers != null && answers.size() > 0) {
            PracticeSubmitBean.FullAnswer lastAnswer = answers.get(answers.size() - 1);
            lastAnswer.setRating(rating);
        }
        ratingLayout.setVisibility(View.GONE);
        handler.postDelayed(this::goNextQuestion, 100);
    }

    /**
     * 响应"下一题"按钮点击，进入下一页。
     */
    private void onNextClick(View v) {
        goNextQuestion();
    }

    /**
     * 响应收藏按钮点击，触发收藏操作。
     */
    private void onCollectClick(View v) {
        toggleCollect();
    }

    /**
     * 响应"答题卡"按钮点击并显示答题卡。
     */
    private void onCardClick(View v) {
        showAnswerCard();
    }

    /**
     * 响应交卷入口点击。
     */
    private void onSubmitEntryClick(View v) {
        onSubmitPressed();
    }

    /**
     * 响应交卷按钮点击。
     */
    private void onSubmitClick(View v) {
        onSubmitPressed();
    }

    /**
     * 响应答题卡关闭按钮点击并隐藏答题卡。
     */
    private void onCloseCardClick(View v) {
        hideAnswerCard();
    }

    /**
     * 交卷确认弹框点击确认：关闭弹框并交卷。
     */
    private void confirmSubmit() {
        // Dismisses first, then marks the submit as user-requested so that an empty answer list
        // shows a toast instead of closing.
        submitDialog.dismiss();
        forceFinish();
    }

    /**
     * 响应"更多"按钮点击并弹出扩展菜单。
     */
    private void onMoreClick(View v) {
        showMoreSheet();
    }

    /**
     * 切换到做题模式。
     */
    private void onExamModeClick(View v) {
        switchMode(1);
    }

    /**
     * 切换到背诵模式。
     */
    private void onReciteModeClick(View v) {
        switchMode(2);
    }

    /**
     * 切换到朗读模式。
     */
    private void onVoiceModeClick(View v) {
        startVoiceMode();
    }

    /**
     * 记录当前展示的题目。
     */
    private void recordQuestionView(int position) {
        try {
            if (questions == null || position < 0 || position >= questions.size()) return;
            ExamJsonBean bean = questions.get(position);
            if (null == bean) return;
            // Records the id of the question now displayed; questions that are out of range or
            // null are skipped.
            PendingPage.setPending(bean.getId());
        } catch (Exception ignore) {}
    }

    /**
     * 显示加载状态并请求练习题目，优先使用本地缓存。
     */
    private void loadPracticeRemote() {
        // The loading dialog is stored in loadingDialog, which submitAnswers later reuses for its
        // own dialog.
        final Dialog dialog = cn.pribetra.app.uilts.LoadingDialogs.show(this);
        loadingDialog = dialog;
        // The cache is keyed by both userId and examId.
        final String cacheKey = cn.pribetra.app.uilts.ExamCache.buildCacheKey(userId, examId);
        java.util.ArrayList<ExamJsonBean> cached = cn.pribetra.app.uilts.ExamCache.getExams(cacheKey);
        if (cached != null && !cached.isEmpty()) {
            android.util.Log.e("yhzj", "loadQuestions cache hit examId=" + examId + " size=" + cached.size());
            cn.pribetra.app.uilts.LoadingDialogs.dismiss(dialog);
            // Renders a copy, so the shared questions list is a different instance from the cached
            // one.
            renderQuestions(new java.util.ArrayList<>(cached));
            return;
        }
        ApiClients.getApi().getPracticeByExam(userId, examId)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<java.util.ArrayList<ExamJsonBean>>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposables(d);
                    }

                    @Override
                    public void onSuccess(java.util.ArrayList<ExamJsonBean> beans) {
                        cn.pribetra.app.uilts.LoadingDialogs.dismiss(dialog);
                        // Beans are cached before rendering. An empty result still reaches
                        // renderQuestions, which then closes the page.
                        cn.pribetra.app.uilts.ExamCache.putExams(cacheKey, beans);
                        renderQuestions(beans);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On error or network failure the page stays open with no questions
                        // rendered.
                        cn.pribetra.app.uilts.LoadingDialogs.dismiss(dialog);
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        cn.pribetra.app.uilts.LoadingDialogs.dismiss(dialog);
                        AppUtils.showToast(PracticeActivity.this, DataObserver.netErrorTip(msg));
                    }

                    @Override
                    public void onFinal() {
                        cn.pribetra.app.uilts.LoadingDialogs.dismiss(dialog);
                    }
                });
    }

    /**
     * 隐藏答题卡。
     */
    private void hideAnswerCard() {
        if (answerCardLayout != null) {
            answerCardLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 刷新顶部模式标签的选中视觉状态。
     */
    private void updateModeTabs(int newMode) {
        // Listening overrides mode: the voice tab is highlighted and both other tabs are shown
        // unselected.
        try {
            TextView tvExam = findViewById(R.id.tv_practice_mode_exam);
            TextView tvRecite = findViewById(R.id.tv_practice_mode_recite);
            TextView tvMemorize = findViewById(R.id.tv_practice_mode_voice);
            styleModeTab(tvExam, !listening && newMode != 2);
            styleModeTab(tvRecite, !listening && newMode == 2);
            styleModeTab(tvMemorize, listening);
        } catch (Exception ignore) {}
    }

    /**
     * 绑定"做题 / 背诵 / 朗读"Tab 的点击事件。
     */
    private void bindModeTabs() {
        try {
            TextView tvExam = findViewById(R.id.tv_practice_mode_exam);
            TextView tvRecite = findViewById(R.id.tv_practice_mode_recite);
            TextView tvVoice = findViewById(R.id.tv_practice_mode_voice);
            if (tvExam != null) tvExam.setOnClickListener(this::onExamModeClick);
            if (tvRecite != null) tvRecite.setOnClickListener(this::onReciteModeClick);
            if (tvVoice != null) tvVoice.setOnClickListener(this::onVoiceModeClick);
            updateModeTabs(mode);
        } catch (Exception ignore) {}
    }

    /**
     * 切换练习模式，并刷新 adapter 与底部按钮。
     *
     * @param newMode 目标模式
     */
    private void switchMode(int newMode) {
        try {
            // 先退出朗读模式，再判断是否为同一模式
            resumeFromListen();
            // Refreshes the tabs with the old mode so that the voice highlight clears even when
            // the call returns early.
            updateModeTabs(mode);
            if (mode == newMode) return;
            mode = newMode;
            updateModeTabs(newMode);
            if (adapter != null) {
                // Recite marks every question and unfreezes the adapter; answering mode freezes
                // it.
                adapter.setAllMarked(newMode == 2);
                adapter.setFrozen(newMode != 2);
            }
            ratingLayout.setVisibility(View.GONE);
            // The rating row is hidden in both modes; only recite shows the next button.
            nextLayout.setVisibility(newMode == 2 ? View.VISIBLE : View.GONE);
        } catch (Exception ignore) {}
    }

    /**
     * 设置单个模式 Tab 的选中/未选中样式。
     *
     * @param tv       目标 Tab 视图
     * @param selected 是否选中
     */
    private void styleModeTab(TextView tv, boolean selected) {
        if (tv == null) return;
        tv.setBackgroundResource(selected ? R.drawable.seg_item_sel_v2 : 0);
        // The selected color goes through ContextCompat, and the unselected color is read straight
        // from resources.
        tv.setTextColor(selected ? ContextCompat.getColor(this, R.color.color_brand_deep) : getResources().getColor(R.color.color_text_aux));
    }

    private int resolveThemeColor(int colorId) {
        try {
            // A null from ThemeColors, or any exception, falls back to the plain resource color.
            Integer c = cn.pribetra.app.theme.ThemeColors.resolveColor(colorId, cn.pribetra.app.container.ThemeManager.isNight(this));
            if (c != null) return c;
        } catch (Throwable ig) { cn.pribetra.app.uilts.ErrorLogger.logIgnored(ig); }
        return getResources().getColor(colorId);
    }

    /** 收藏图标按当前主题着色。 */
    private void refreshCollectTint() {
        if (collectIcon == null) return;
        collectIcon.setImageTintList(android.content.res.ColorStateList.valueOf(resolveThemeColor(R.color.color_tab_active)));
    }

    /**
     * 报告页返回：带回看题号时跳到该题，否则关闭页面。
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_REVIEW) return;
        // A missing Intent or missing extra gives -1, which closes the page.
        int targetIndex = data == null ? -1 : data.getIntExtra("review_index", -1);
        if (targetIndex < 0) {
            finish();
        } else {
            jumpToPage(targetIndex);
        }
    }

    @Override
    public void onBackPressed() {
        // An open answer card takes the back press first, so the practice is not submitted on that
        // press.
        if (answerCardLayout != null && answerCardLayout.getVisibility() == View.VISIBLE) {
            hideAnswerCard();
            return;
        }
        finishPractice();
    }

    @Override
    protected void onDestroy() {
        PageBreadcrumb.leave("content.L8");
        // Removes pending advances so that none call goNextQuestion after destroy.
        handler.removeCallbacksAndMessages(null);
        if (mockTimer != null) {
            // Cancelling stops further ticks from calling finishPractice.
            mockTimer.cancel();
            mockTimer = null;
        }
        try {
            if (listenPlayer != null) listenPlayer.release();
            if (listenBar != null) listenBar.setBarVisible(false);
        } catch (Throwable ig) { ErrorLogger.logIgnored(ig); }
        super.onDestroy();
    }

    private String paperExamId; // 答题时记录的试卷ID（paperExamId优先，没有则退化用examId）
    private ImageView collectIcon;
    private TextView collectStateView;
    private LinearLayout answerCardLayout;
    private RecyclerView answerCardList;

    /**
     * 当前题目是否已收藏。
     */
    private boolean isCurrentCollected() {
        ExamJsonBean bean = currentBean();
        // Only an isCollect value of 1 counts as collected.
        return bean != null && bean.getIsCollect() == 1;
    }

    /**
     * 更新底部收藏图标与标签的状态。
     */
    private void refreshCollectState() {
        try {
            boolean collected = isCurrentCollected();
            if (collectIcon != null) {
                collectIcon.setImageResource(collected ? R.drawable.ic_fav_on_v2 : R.drawable.ic_fav_off_v2);
                refreshCollectTint();
            }
            if (collectStateView != null) {
                collectStateView.setText(getString(collected ? R.string.copy_java_do_exam_activity_019 : R.string.copy_do_exam_fav));
                collectStateView.setTextColor(getResources().getColor(R.color.color_brand_deep));
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * 切换当前题目的收藏状态。
     */
    private void toggleCollect() {
        try {
            // The callbacks update the bean captured at click time even if the page has changed
            // since. refreshCollectState then shows the page current at callback time.
            ExamJsonBean bean = currentBean();
            if (bean == null) return;
            if (bean.getIsCollect() == 1) {
                // Cancelling uses the stored collect id, which addCollect saved from the collect
                // response.
                QuestionCollectHelper.cancelCollect(this, bean.getCollectQuestionId(), (collected, s) -> removeCollect(bean, collected, s));
            } else {
                // Unlike startWithGate, this reads only the course code, with no fallback key.
                String cc = cn.pribetra.app.uilts.Prefs.getInstance().getStringOrDefault("user_choose_course_code", "");
                QuestionCollectHelper.collectQuestion(this, cc, paperExamId, bean.getId(),
                        (collected, s) -> addCollect(bean, collected, s));
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * 将当前页的收藏标记回写。
     */
    private void addCollect(ExamJsonBean bean, boolean networkOk, String data) {
        // Sets the flag whatever networkOk says. A non-empty data value is kept as the collect id
        // used for a later cancel.
        bean.setIsCollect(1);
        if (data != null && !data.isEmpty()) bean.setCollectQuestionId(data);
        refreshCollectState();
    }

    /**
     * 将当前页的收藏标记移除。
     */
    private void removeCollect(ExamJsonBean bean, boolean networkOk, String msg) {
        // Clears both the flag and the stored collect id.
        bean.setIsCollect(0);
        bean.setCollectQuestionId(null);
        refreshCollectState();
    }

    /**
     * 标记为用户主动交卷，再结束练习。
     */
    private void forceFinish() {
        // Marks the request so that submitAnswers shows a toast rather than closing when there are
        // no answers.
        submitRequested = true;
        finishPractice();
    }

    /**
     * 交卷：全部作答直接交卷，否则弹出确认弹框。
     */
    private void onSubmitPressed() {
        try {
            hideAnswerCard();
            // all stays true when the adapter or questions are null, so the page submits without
            // asking.
            boolean all = true;
            if (adapter != null && questions != null) {
                for (int i = 0; i < questions.size(); i++) {
                    if (!adapter.isAnswered(i)) { all = false; break; }
                }
            }
            if (all) {
                forceFinish();
                return;
            }
            // The dialog is created once and reused on later presses.
            if (submitDialog == null) {
                submitDialog = new LeranHintDialog(this,
                        getString(R.string.copy_practice_submit_confirm),
                        getString(R.string.copy_practice_submit),
                        getString(R.string.copy_practice_submit_cancel));
                submitDialog.setOkListener(this::confirmSubmit);
            }
            submitDialog.show();
        } catch (Throwable ig) {
            cn.pribetra.app.uilts.ErrorLogger.logIgnored(ig);
            // Any failure while checking or showing the dialog submits directly.
            forceFinish();
        }
    }

    /**
     * 更新顶部进度条与题目编号。
     */
    private void updateProgress(int position) {
        // For example, position 2 of 10 shows "3/10".
        progressText.setText((position + 1) + "/" + questions.size());
        try {
            if (progressBar != null && questions != null && !questions.isEmpty()) {
                // Integer division rounds down, so page 1 of 3 gives 33.
                progressBar.setProgress(((position + 1) * 100) / questions.size());
            }
            // The type tag and collect state follow the ViewPager's current item, not the position
            // argument.
            ExamJsonBean bean = currentBean();
            if (questionTypeView != null && bean != null && bean.getQuestionClassName() != null) {
                questionTypeView.setText(bean.getQuestionClassName());
            }
            refreshCollectState();
        } catch (Exception ignore) {
        }
    }

    /**
     * 取当前题目对象。
     */
    private ExamJsonBean currentBean() {
        try {
            // Returns null before questions are rendered or when the current item is out of range.
            if (questions == null || viewPager == null) return null;
            int position = viewPager.getCurrentItem();
            if (position < 0 || position >= questions.size()) return null;
            return questions.get(position);
        } catch (Exception ignore) {
            return null;
        }
    }
}
