/*
 * Runs one answering session: questions come from a JSON string in the launch extras, from an
 * exam-detail request, or from a wrong-question or collected-question request, and each one is
 * shown as a ViewPager page. Each question gets one map in answerMaps, in the same order as
 * examList, and submitting turns those maps into an ExamAnswerCommit. The bean is sent to the
 * server or scored locally, and then the report screen opens. When the report returns, the pager
 * is rebuilt from the original or wrong-only list. Around this sit a countdown, a voice (listen)
 * mode, an AI explanation dialog and a "more" sheet with marking, annotation, theme and font
 * tools. The static flags showAnswers, wrongExamMode and lookOnly are shared by every instance.
 */
package cn.pribetra.app.system.activity.learn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import app.selmetro.SelmeTroPagerAdapter;

import app.model2.AnswerFinishEvent;

import app.listen.AnswerEvent;
import app.listen.CountdownTicker;
import app.listen.ListenSettings;
import app.listen.ListenVoicePack;
import app.listen.TtsModeResolver;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.learn.AnswerCardAdapter;
import cn.pribetra.app.adapter.learn.AnswerCardResultAdapter;
import cn.pribetra.app.adapter.learn.AnswerMultiTypeCardAdapter;
import cn.pribetra.app.adapter.learn.AnswerMultiTypeCardResultAdapter;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.container.TaskEventReporter;
import cn.pribetra.app.container.ThemeManager;
import cn.pribetra.app.container.UiLabels;
import cn.pribetra.app.container.VipTouch;
import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.entity.learn.ExamAnswerCommit;
import cn.pribetra.app.entity.learn.ExamInfoBean;
import cn.pribetra.app.entity.learn.ExamJsonBean;
import cn.pribetra.app.entity.learn.UserReportBean;
import cn.pribetra.app.entity.pk.PkBean;
import cn.pribetra.app.share.ShareCenter;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.system.activity.base.FeedbackActivity;
import cn.pribetra.app.system.fragment.QuestionBankFragment;
import cn.pribetra.app.theme.ThemeApplier;
import cn.pribetra.app.theme.ThemeColors;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.uilts.CoinManager;
import cn.pribetra.app.uilts.EmptyUtils;
import cn.pribetra.app.uilts.EventTracker;
import cn.pribetra.app.uilts.GsonUtils;
import cn.pribetra.app.uilts.LoadingDialogs;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.uilts.NumberParser;
import cn.pribetra.app.uilts.QuestionCollectHelper;
import cn.pribetra.app.uilts.TextCompareUtils;
import cn.pribetra.app.uilts.TimeUtils;
import cn.pribetra.app.view.annotate.ExamAnnotateView;
import cn.pribetra.app.view.dialog.CalculatorDialog;
import cn.pribetra.app.view.dialog.LeranHintDialog;
import cn.pribetra.app.view.dialog.PracticeSettingDialog;
import cn.pribetra.app.view.dialog.QuestionMoreSheet;
import cn.pribetra.app.view.explain.tts.ListenBarController;
import cn.pribetra.app.view.explain.tts.ListenPlayer;
import cn.pribetra.app.view.explain.tts.ListenSettingsDialog;
import cn.pribetra.app.view.explain.tts.TtsEngine;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import events.MenuCardEvent;
import events.ShowNextEvent;

import network.ApiClients;
import network.BaseObserver;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description: 做题界面
 */
public class SelmeTroActivity extends BaseActivity {

    // 当前是否直接显示答案（背题/交卷后）
    public static boolean showAnswers;
    // 报告页返回后是否只看错题
    public static boolean wrongExamMode;
    // 仅查看（错题/收藏查看入口）
    public static boolean lookOnly;
    // 字号档位对应的缩放比例
    private static final float[] FONT_SCALES = {0.85F, 1.0F, 1.15F, 1.3F};

    /**
     * One page per entry of examList. onPageSelected copies the selected page into currentIndex,
     * and the jump helpers set currentIndex themselves before they move the pager.
     */
    @BindView(R.id.viewPagerSelmeTro)
    ViewPager viewPager;

    @BindView(R.id.img_down_time)
    ImageView imgDownTime;

    @BindView(R.id.tv_down_time)
    TextView tvDownTime;

    @BindView(R.id.layoutSelmeTroTypeDesc)
    LinearLayout layoutTypeDesc;

    // 试题类型名
    @BindView(R.id.tvExamTypeName)
    TextView tvTypeDescTitle;
    // 试题类型描述
    @BindView(R.id.tvExamTypeDesc)
    TextView tvTypeDescContent;

    // 答题进度
    @BindView(R.id.tvExamPage)
    TextView tvPage;

    // 考试标题
    @BindView(R.id.tv_ac_title)
    TextView tvAcTitle;

    @BindView(R.id.img_back)
    ImageView imgBack;

    @BindView(R.id.tv_nav_type_tag)
    TextView tvNavTypeTag;

    // 开始作答按钮
    @BindView(R.id.tvBeginAnswer)
    TextView tvBeginAnswer;

    // 收藏标签
    @BindView(R.id.img_collect)
    ImageView imgCollect;
    @BindView(R.id.tv_collect_state)
    TextView tvCollectState;

    // 答题卡弹框
    @BindView(R.id.ll_answer_card)
    LinearLayout llAnswerCard;

    @BindView(R.id.tv_answer_card)
    TextView tvAnswerCard;

    @BindView(R.id.tv_submit)
    TextView tvSubmit;

    @BindView(R.id.ll_down_time)
    LinearLayout layoutDownTime;

    @BindView(R.id.recycler_card)
    RecyclerView recyclerCard;

    // 试卷标题
    @BindView(R.id.tv_answer_name)
    TextView tvAnswerName;

    /**
     * Read from the "is_try" extra. It is passed to the pager adapter for exams (chooseType 0) and
     * forwarded to the report screen unchanged.
     */
    private int isTry;

    // 答题类型 0 考试   1 错题库   2 收藏题库
    private int chooseType;

    // 上传
    private ExamAnswerCommit commitBean;
    // 报告数据
    private UserReportBean reportBean;

    /**
     * Stays null until a question list arrives, so most callers check for null first. setupPager
     * creates it, and onActivityResult replaces it after a commit.
     */
    private SelmeTroPagerAdapter pagerAdapter;

    // 查看试卷
    private boolean isLook = false;
    // 答题模式：true=答题（交卷后出答案） false=背题（直接显示答案）
    private boolean examMode = true;

    // 切换模式过渡锁：切换未稳定前忽略再次切换
    private boolean modeSwitching = false;

    /**
     * Both fields are filled from the launch extras or from the exam-detail response. On the
     * direct-JSON path, a blank course id falls back to the "course_id" preference.
     */
    private String courseId;
    private String examTitle;

    @BindView(R.id.iv_nav_back)
    ImageView ivNavBack;

    @BindView(R.id.iv_nav_more)
    ImageView ivNavMore;

    /**
     * Looked up lazily the first time annotation is toggled. Until then it is null, and
     * isAnnotating reports false.
     */
    private ExamAnnotateView annotateView;
    /**
     * Created on the first countdown tick from the countdown text view. It is reset whenever the
     * timer stops, finishes or the report opens.
     */
    private CountdownTicker countdownView;

    /**
     * Created once by initListenPlayer and released in onDestroy. listenBar is built in the same
     * call and drives the on-screen controls for this player.
     */
    private ListenPlayer listenPlayer;
    private ListenBarController listenBar;
    /**
     * True only while the voice tab is active. startListenMode and playListen set it, and
     * switchMode clears it.
     */
    private boolean listenMode = false;

    // 跳题带来的 ViewPager 程序化滚动：不由翻页事件驱动语音
    private boolean programmaticScroll = false;

    // 翻页是否经过了惯性滑动阶段
    private boolean pageSettling;

    /**
     * Only one timer exists at a time, because startCountdown cancels the previous one. onStop
     * cancels it and saves what was left in resumeMs, and onStart restarts it from that value
     * unless the session is committed.
     */
    private CountDownTimer countDownTimer;
    // 倒计时剩余毫秒（计时中）
    private long countdownLeftMs = 0L;
    // 回到前台时继续计时的剩余毫秒
    private long resumeMs = 0L;
    // 当前进行到第几道题
    private int currentIndex = 0;
    // 答题用时（分钟）
    private int examMinutes = 2;
    // 多类型试卷类型数量
    private int displayTypeCount = 0;
    // 已滑到最后一题并尝试继续翻页
    private boolean courseAllDone = false;
    // 本场考试所有题的作答 map
    public ArrayList<HashMap<String, String>> answerMaps = new ArrayList<>();
    // 错题 map
    private ArrayList<HashMap<String, String>> wrongAnswerMaps = new ArrayList<>();
    // 标记的题目位置
    private final HashSet<Integer> markedPositions = new HashSet<>();
    /**
     * 做题结果 resultCard 适配器
     */
    private AnswerCardResultAdapter resultCardAdapter;
    /**
     * 做题中 Card 适配器
     */
    private AnswerCardAdapter cardAdapter;
    /**
     * 做题中多类型答题卡
     */
    private AnswerMultiTypeCardAdapter multiTypeCardAdapter;
    /**
     * 做题结果 多类型答题卡
     */
    private AnswerMultiTypeCardResultAdapter multiTypeResultAdapter;

    // 进入做题页的时间戳
    private long startTime = 0L;

    // 判断是否倒计时结束
    private boolean timeUp = false;

    // PK 对战入口
    private boolean isPk = false;
    /**
     * Parsed as a long in reportPkScore2. A missing, unparseable or non-positive value skips the
     * score report.
     */
    private String pkId;

    private List<Integer> pendingIndexes = new ArrayList<>();

    // 试题 JSON
    private String examJson;

    // 考试ID
    private String examId;

    // 用户ID
    private String userId;
    // 本次考试的ID
    private String userExamId;
    /**
     * Sent with the wrong-question and collected-question detail requests. Only the
     * "course_category_id" extra fills it.
     */
    private String courseCategoryId;
    /**
     * Set to true after a successful server commit or local scoring. It switches the answer card
     * to its submitted look, stops the timer in onStart and drives back handling. onDestroy resets
     * it together with the static showAnswers.
     */
    public boolean committed = false;
    // 本地出报告（doc2exam）
    private boolean localReport;
    /**
     * Only loadExamDetail sets this, from the detail's isDisplay flag, so it stays false on the
     * direct-JSON and wrong/collect paths. When true, it enables the type-description panel and
     * the grouped answer card.
     */
    private boolean showTypeDesc;

    /**
     * Assigned in initExamUi. openReport and the share toasts read it, so they depend on
     * initExamUi having run.
     */
    private Context context;

    /**
     * Built in initExamUi. onKeyDown checks it for null because a back press can arrive before the
     * questions have loaded.
     */
    private LeranHintDialog leaveDialog;

    /**
     * Built in initExamUi. Its confirm button runs onSubmitConfirmed, and the back key closes it
     * without leaving the page.
     */
    private LeranHintDialog submitDialog;

    /**
     * Holds the questions currently paged. onActivityResult can replace it with a wrong-only
     * subset, after which positions follow wrongAnswerMaps instead of answerMaps.
     */
    private List<ExamJsonBean> examList;

    /**
     * The full question list as loaded. Its size is sent as course_size and counted toward the
     * daily answer total, and it is the source for the wrong-only filter.
     */
    private List<ExamJsonBean> originalExamList;
    /**
     * Connects the "more" sheet's font row to the stored scale: it reads the current level,
     * supplies the labels and writes the choice back through setFontScale.
     */
    private final QuestionMoreSheet.SettingsHost settingsHost = new QuestionMoreSheet.SettingsHost() {
        @Override
        public int fontIndex() {
            return currentFontIndex();
        }

        @Override
        public String[] fontLabels() {
            return fontSizeLabels();
        }

        @Override
        public void onFontIndex(int index) {
            setFontScale(index);
        }
    };

    /**
     * The userId argument is not passed on; the helper gets course, exam and question ids. The
     * callback marks examList at currentIndex, that is, the question shown when the result
     * arrives, which may differ from the one that was tapped.
     */
    private void collectQuestion(String courseId, String userId, String examId, String questionId) {
        QuestionCollectHelper.collectQuestion(this, courseId, examId, questionId,
                (ok, collectId) -> SelmeTroActivity.this.onCollectSuccess(ok, collectId));
    }

    /**
     * 设置-自动下一题
     */
    private void autoNextPage() {
        // Run by the pager adapter's finish callback when a question is completed. It moves on
        // only when the auto-next practice setting is on, and any exception is logged instead of
        // interrupting answering.
        try {
            if (!PracticeSettingDialog.isAutoNext(this)) {
                return;
            }
            // Stops on the last page. For example, with 10 questions, index 8 animates to 9, while
            // index 9 stays put.
            if (viewPager == null || currentIndex >= examList.size() - 1) {
                return;
            }
            viewPager.setCurrentItem(currentIndex + 1, true);
        } catch (Exception e) {
            Log.e("examapp", "auto next error", e);
        }
    }

    /**
     * 交卷接口调用
     */
    private void commitAnswers() {
        // A bean built earlier, for example when the answer card was opened, is reused as it is. A
        // new one is built only if none exists, and it stays null when answerMaps is empty, which
        // leads to the toast and the return below.
        if (commitBean == null) {
            buildCommitBean();
        }
        if (commitBean == null) {
            LoadingDialogs.dismiss(loadDialog);
            AppUtils.postToast(getString(R.string.copy_java_do_exam_activity_078));
            return;
        } else if (commitBean != null) {
            LogUtils.logInfo("commitBean", GsonUtils.toJson(commitBean));
        }
        // 本地出报告
        if (localReport) {
            // Document-import sessions score on the device and never call the commit endpoint. The
            // answer log is uploaded afterwards only when a non-blank exam id came with the
            // launch.
            commitLocally();
            // 有 examId 才补传作答记录
            if (examId != null && !examId.trim().isEmpty()) {
                uploadAnswerLog();
            }
            return;
        }
        // The loading dialog is shown only on the server path. onFinal dismisses it whether the
        // request succeeds or fails.
        loadDialog = LoadingDialogs.show(SelmeTroActivity.this);

        ApiClients.getInstance().commitUserAnswer(commitBean)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<UserReportBean>() {

                    @Override
                    public void onSuccess(UserReportBean userReportBean) {

                        // committed and showAnswers are set before openReport, so the report
                        // receives the submitted state. A null body changes nothing beyond the
                        // dialog dismissal in onFinal.
                        if (userReportBean != null) {
                            reportBean = null;
                            committed = true;
                            showAnswers = true;
                            reportBean = userReportBean;
                            reportPkScore2(reportBean);
                            QuestionBankFragment.recordExamDone(userExamId);
                            recordTodayAnswers(originalExamList != null ? Math.max(originalExamList.size(), 1) : 1);

                            TaskEventReporter.reportOnce("do_exam");

                            // Deleting the mock paper cache is best effort. A failure there must
                            // not stop the report from opening.
                            try { ExamIntroActivity.deleteMockPaperCache(); } catch (Exception ignored) {}
                            openReport();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        if (localReport && !committed) {
                            LoadingDialogs.dismiss(loadDialog);
                            AppUtils.postToast(getString(R.string.copy_do_exam_local_fallback));
                            commitLocally();
                        }
                    }

                    @Override
                    public void onFinal() {
                        // Dismisses the loading dialog after every outcome, success or failure.
                        LoadingDialogs.dismiss(loadDialog);
                        // 接口失败：本地兜底
                        if (localReport && !committed) {
                            AppUtils.postToast(getString(R.string.copy_do_exam_local_fallback));
                            commitLocally();
                        }
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        // A code of -1 shows the server's message as a toast. Other codes are left
                        // to the base observer.
                        super.onNetError(code, msg);
                        if (localReport) {
                            // 本地模式：走本地兜底出答案
                            LoadingDialogs.dismiss(loadDialog);
                            AppUtils.postToast(getString(R.string.copy_do_exam_local_fallback));
                            commitLocally();
                        } else if (code == -1) {
                            AppUtils.postToast(msg);
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposables(d);
                    }
                });
    }

    /**
     * Asks the adapter to restart the current question. When it reports success, the pages are
     * redrawn and the pager is pinned to the same index without animation. It returns false when
     * there is no adapter, the index is negative or anything throws, and that result goes back to
     * the practice settings dialog.
     */
    private boolean goNextIfAnswered() {
        try {
            if (pagerAdapter == null || currentIndex < 0) {
                return false;
            }
            boolean ok = pagerAdapter.restartQuestion(currentIndex);
            if (ok && viewPager != null) {
                pagerAdapter.notifyDataSetChanged();
                viewPager.setCurrentItem(currentIndex, false);
            }
            return ok;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 本地交卷：按本地 answerMaps 算分后进入报告页
     */
    private void commitLocally() {
        // The flags are set before openReport so the report opens as submitted. The answered count
        // is the full original list size, at least 1, so a null or empty list still records one.
        // Each side step is wrapped in its own try, so a failure there cannot block the report.
        committed = true;
        showAnswers = true;
        reportBean = buildLocalReport();
        try {
            QuestionBankFragment.recordExamDone(userExamId);
        } catch (Exception ignored) { }
        int localDone = originalExamList != null ? originalExamList.size() : 1;
        // 结算当日答题数
        recordTodayAnswers(Math.max(localDone, 1));
        try { TaskEventReporter.reportOnce("do_exam"); } catch (Exception ignored) {}
        LoadingDialogs.dismiss(loadDialog);
        openReport();
    }

    /**
     * 更新收藏状态
     *
     * @param index 当前题目位置
     */
    private void updateCollectState(int index) {
        // index must be a valid position in examList, because it is used without a range check.
        // With an empty list, only the trailing refresh runs.
        if (examList != null && examList.size() > 0) {
            if (examList.get(index).getIsCollect() == 1) {
                imgCollect.setImageResource(R.drawable.ic_fav_on_v2);
                tvCollectState.setText(tvCollectState.getContext().getString(R.string.copy_java_do_exam_activity_015));
                tvCollectState.setTextColor(mContext.getResources().getColor(R.color.color_brand_deep));
            } else {
                imgCollect.setImageResource(R.drawable.ic_fav_off_v2);
                tvCollectState.setText(tvCollectState.getContext().getString(R.string.copy_java_do_exam_activity_016));
                tvCollectState.setTextColor(mContext.getResources().getColor(R.color.color_brand_deep));
            }
        }
        refreshCollectUi();
    }

    private void refreshCollectUi() {
    }

    /**
     * 更新当前题目类型
     *
     * @param typeFlag 题目类型
     */
    private void updateTypeTag(String typeFlag, int index) {
        // Only type codes "1", "2" and "3" map to labels. Any other code leaves the previous tag
        // text in place, and typeFlag must not be null, which is why callers substitute "0".
        String queType = "";
        if (typeFlag.equals("1")) {
            queType = getString(R.string.copy_java_do_exam_activity_012);
        } else if (typeFlag.equals("2")) {
            queType = getString(R.string.copy_java_do_exam_activity_013);
        } else if (typeFlag.equals("3")) {
            queType = getString(R.string.copy_java_do_exam_activity_014);
        }
        if (tvNavTypeTag != null && !queType.isEmpty()) {
            tvNavTypeTag.setText(queType);
        }
        // The index is zero-based, so index 0 of a 20-question list shows "1/20". In
        // onPageSelected this text replaces the prefixed progress text written just before it.
        tvPage.setText((index + 1) + "/" + examList.size());

    }

    /**
     * 显示答题卡-按类型
     */
    public void showAnswerCard(boolean isShow, boolean isFromFinish) {
        // Prepares the answer card's data and then either shows the card or goes straight to the
        // report. isShow forces the card to show. isFromFinish means the countdown ran out, which
        // shows the card only for exams.
        try {
            // Stamps each map with the flags the card adapters read. For example, with
            // currentIndex 2 and marked positions {0}, map 0 gets current "0" and marked "1", and
            // map 2 gets current "1" and marked "0".
            if (answerMaps != null) {
                for (int i = 0; i < answerMaps.size(); i++) {
                    HashMap<String, String> m = answerMaps.get(i);
                    if (m != null) {
                        m.put("current", i == currentIndex ? "1" : "0");
                        m.put("marked", markedPositions.contains(i) ? "1" : "0");
                    }
                }
            }
        } catch (Exception ignore) { }
        // 生成提交报告的时候,就根据本身的answerMaps进行提交
        buildCommitBean();

        // The commit bean is rebuilt above every time the card opens, so a later submit uses this
        // snapshot. Before submitting, this loop appends the index of each question that has no
        // answer_label or has a correct one.
        if (!committed) {
            for (int i = 0; i < answerMaps.size(); i++) {
                HashMap<String, String> answerMap = answerMaps.get(i);
                if (answerMap.get("answer_label") == null
                        || isAnswerCorrect(answerMap.get("answer_label"), answerMap.get("correct_answer"))) {
                    pendingIndexes.add(i);
                }
            }
        }

        // 验证是否多类型试卷，方便做类型描述展现和答题卡分组
        for (int i = 0; i < examList.size(); i++) {
            // Counts questions that start a new type section. Any count above zero, together with
            // showTypeDesc, selects the grouped card layout, and the count is also sent to the
            // report as course_multy_type.
            if (examList.get(i).getIsDisplay() == 1) {
                displayTypeCount++;
            }
        }
        if (displayTypeCount > 0 && showTypeDesc) {
            // 多类型试卷
            ArrayList<HashMap<String, String>> maps;
            if (wrongExamMode) {
                // After the report returns in wrong-only mode, the card must list the same subset
                // as examList, so the wrong maps are used instead of the full list.
                maps = wrongAnswerMaps;
            } else {
                maps = answerMaps;
            }
            try {
                ArrayList<ArrayList<HashMap<String, String>>> listGroup = new ArrayList<>();
                ArrayList<HashMap<String, String>> group = new ArrayList<>();
                // Starts a new group at every map whose isDisplay is "1". For flags [1,0,0,1,0],
                // the first question pushes an empty group, then [0,1,2] and [3,4] follow. Each
                // map also gets its list position as a string, which the jump helpers parse back.
                for (int i = 0; i < maps.size(); i++) {
                    HashMap<String, String> map = maps.get(i);
                    // 添加题目position
                    map.put("position", String.valueOf(i));
                    map.put("current", i == currentIndex ? "1" : "0");
                    if (map.get("isDisplay").equals("1")) {
                        // 遇到类型描述题，开始新的分组
                        listGroup.add(group);
                        group = new ArrayList<>();
                    }
                    // 添加题目数据
                    group.add(map);
                }
                // 添加剩余数据
                listGroup.add(group);
                // Drops the empty group that is pushed when the very first question already starts
                // a type section.
                if (listGroup.get(0).size() < 1) {
                    listGroup.remove(0);
                }

                // 多类型表格
                LinearLayoutManager manager = new LinearLayoutManager(SelmeTroActivity.this,
                        LinearLayoutManager.VERTICAL, false);
                recyclerCard.setLayoutManager(manager);
                // Which card adapter is used, and which jump handler it gets, depends on
                // committed. The grouped adapters report the clicked position as a string.
                if (committed) {
                    // 提交过的多类型答题卡
                    multiTypeCardAdapter = new AnswerMultiTypeCardAdapter(mContext, listGroup);
                    recyclerCard.setAdapter(multiTypeCardAdapter);
                    multiTypeCardAdapter.notifyDataSetChanged();
                    multiTypeCardAdapter.setItemTypeClickListener(position -> jumpToCard(position));
                } else {
                    // 未提交过的多类型答题卡
                    multiTypeResultAdapter = new AnswerMultiTypeCardResultAdapter(mContext, listGroup);
                    recyclerCard.setAdapter(multiTypeResultAdapter);
                    multiTypeResultAdapter.notifyDataSetChanged();
                    multiTypeResultAdapter.setItemTypeClickListener(position -> jumpToResultCard(position));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // 普通类型
            GridLayoutManager manager = new GridLayoutManager(SelmeTroActivity.this, 7);
            // The plain card is a grid of seven cells per row, in answerMaps order. Both plain
            // adapters also get markedPositions to show marks.
            recyclerCard.setLayoutManager(manager);
            if (committed) {
                // 提交过的普通类型答题卡
                cardAdapter = new AnswerCardAdapter(mContext, answerMaps);
                cardAdapter.setMarkedPositions(markedPositions);
                recyclerCard.setAdapter(cardAdapter);
                cardAdapter.notifyDataSetChanged();
                cardAdapter.setOnItemClickListener((adapter, view, position) -> onCardItemClick(adapter, view, position));
            } else {
                // 未提交过的普通类型答题卡
                resultCardAdapter = new AnswerCardResultAdapter(mContext, answerMaps);
                resultCardAdapter.setMarkedPositions(markedPositions);
                recyclerCard.setAdapter(resultCardAdapter);
                resultCardAdapter.notifyDataSetChanged();
                resultCardAdapter.setOnItemClickListener((adapter, view, position) -> onResultCardItemClick(adapter, view, position));
            }

        }


        // The report opens directly when the card was not requested. Examples are a back press
        // while answers are shown, or the countdown ending in a wrong/collect redo (chooseType 1
        // or 2). In those cases committed can still be false when the report opens.
        if (isShow || (isFromFinish && chooseType == 0)) {
            try {
                // isAllAnswered also counts as true once the user has swiped past the last page,
                // because it falls back to courseAllDone.
                if (isAllAnswered()) {
                    imgBack.setImageResource(R.drawable.img_white_back);
                }
                llAnswerCard.setVisibility(View.VISIBLE);
                llAnswerCard.requestLayout();

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // 进入报告
            openReport();
        }

        // 已交卷
        if (committed) {
            // After submitting, or in view-only mode, the card gets a close icon and the submit
            // button is hidden, so the session cannot be submitted again from the card.
            imgBack.setImageResource(R.drawable.img_subject_close);
            tvSubmit.setVisibility(View.GONE);
        }
        if (lookOnly) {
            imgBack.setImageResource(R.drawable.img_subject_close);
            tvSubmit.setVisibility(View.GONE);
        }

    }

    /**
     * The position arrives as the string written into each map while grouping. Integer.valueOf
     * throws on anything that is not a number. currentIndex is set before the pager moves, and the
     * card is hidden first.
     */
    private void jumpToCard(String position) {
        currentIndex = Integer.valueOf(position);
        llAnswerCard.setVisibility(View.GONE);
        viewPager.setCurrentItem(currentIndex);
    }

    private void jumpToResultCard(String position) {
        currentIndex = Integer.valueOf(position);
        llAnswerCard.setVisibility(View.GONE);
        viewPager.setCurrentItem(currentIndex);
    }

    /**
     * Both plain-card click handlers jump to the grid position, which matches the answerMaps
     * index.
     */
    private void onCardItemClick(BaseQuickAdapter adapter, View view, int position) {
        currentIndex = position;
        llAnswerCard.setVisibility(View.GONE);
        viewPager.setCurrentItem(position);
    }

    private void onResultCardItemClick(BaseQuickAdapter adapter, View view, int position) {
        currentIndex = position;
        llAnswerCard.setVisibility(View.GONE);
        viewPager.setCurrentItem(position);
    }

    /**
     * 错题/收藏重做交卷
     */
    private void commitWrongAnswers() {
        // Submits wrong-question and collected-question redos through their own endpoint. Unlike
        // commitAnswers, it has no local fallback, sends no PK score and deletes no paper cache.
        if (commitBean == null) {
            buildCommitBean();
        }
        if (commitBean == null) {
            LoadingDialogs.dismiss(loadDialog);
            AppUtils.postToast(getString(R.string.copy_java_do_exam_activity_078));
            return;
        }
        loadDialog = LoadingDialogs.show(SelmeTroActivity.this);
        ApiClients.getInstance().commitUserErrorAnswer(commitBean)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<UserReportBean>() {

                    @Override
                    public void onSuccess(UserReportBean userReportBean) {
                        if (userReportBean != null) {
                            reportBean = null;
                            committed = true;
                            showAnswers = true;
                            reportBean = userReportBean;
                            QuestionBankFragment.recordExamDone(userExamId);
                            recordTodayAnswers(originalExamList != null ? Math.max(originalExamList.size(), 1) : 1);
                            // Collected-question redos (chooseType 2) do not report the "do_wrong"
                            // task event, but still count toward the daily total.
                            if (chooseType != 2) {
                                TaskEventReporter.reportOnce("do_wrong");
                            }
                            openReport();
                        }
                    }

                    @Override
                    public void onFinal() {
                        LoadingDialogs.dismiss(loadDialog);
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        super.onNetError(code, msg);
                        if (code == -1) {
                            AppUtils.postToast(msg);
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposables(d);
                    }
                });
    }

    /**
     * 试卷结束，进入报告页
     */
    private void openReport() {
        // Hands the whole session to the report screen. The answer maps, commit bean and report
        // travel as extras, and originalExamList must already exist because its size is read.
        Intent intent = new Intent(context, AnswerReportActivity.class);
        intent.putExtra("exam_title", examTitle);
        intent.putExtra("user_do_exam_answer", answerMaps);
        intent.putExtra("user_do_exam_commit", committed);
        intent.putExtra("is_display", showTypeDesc);
        intent.putExtra("answer_report", reportBean);
        intent.putExtra("local_report", localReport);
        intent.putExtra("course_id", courseId);
        intent.putExtra("course_is_all_do", courseAllDone);
        intent.putExtra("user_exam_commit_bean", commitBean);
        intent.putExtra("user_choose_type", chooseType);
        intent.putExtra("is_try", isTry);
        intent.putExtra("course_size", originalExamList.size());
        intent.putExtra("course_multy_type", displayTypeCount);
        // 本次考试耗时（秒）
        intent.putExtra("qb_used_seconds", startTime > 0 ? (int) ((System.currentTimeMillis() - startTime) / 1000) : -1);
        // Request code 123 is the one onActivityResult checks. The time sent above is whole
        // seconds since onCreate: a start at 1,000,000 ms and a current time of 1,095,500 ms give
        // 95, and -1 means no start time was recorded.
        startActivityForResult(intent, 123);
        // countdownLeftMs is zeroed so the onStop that follows saves no remaining time, and
        // onStart does not restart the timer when the user comes back.
        if (EmptyUtils.isNotEmpty(countDownTimer)) {
            countDownTimer.cancel();
            countdownLeftMs = 0L;
        }
        if (countdownView != null) {
            countdownView.reset();
        }
        llAnswerCard.setVisibility(View.GONE);
    }

    /**
     * Only logs whether the answer-log upload worked, with the HTTP status on failure. The
     * response object is not read.
     */
    private static void logDocImport(boolean ok, JSONObject r, int http) {
        LogUtils.logInfo("doc2exam", "作答记录补录 " + (ok ? "成功" : ("失败http=" + http)));
    }

    /**
     * 获取考试ID
     *
     * @return
     */
    public String getExamId() {
        // Never returns null, so callers can use the result directly in strings and requests.
        return examId == null ? "" : examId;
    }

    /**
     * 判断是否全部已作答
     */
    public boolean isAllAnswered() {
        // Only a null "answer" counts as unanswered, so the empty strings written by
        // resetCurrentAnswer still count as answered. Once the user has swiped past the last page
        // (courseAllDone), it returns true even with gaps. With no maps at all, courseAllDone
        // alone decides.
        if (answerMaps.isEmpty()) {
            return courseAllDone;
        }
        for (int i = 0; i < answerMaps.size(); i++) {
            HashMap<String, String> map = answerMaps.get(i);
            if (map.get("answer") == null) {
                return courseAllDone;
            }
        }
        return true;
    }

    /**
     * 提交报告的时候,更新对应的状态-记录答案
     */
    private void buildCommitBean() {
        // With no maps, the method returns at once and leaves any earlier commitBean in place,
        // including null.
        if (answerMaps == null || answerMaps.isEmpty()) {
            return;
        }
        commitBean = new ExamAnswerCommit();
        // 错题
        List<ExamAnswerCommit.ErrorWQuestion> qList = new ArrayList<>();
        // A wrong answer always goes into the error list. An unanswered question goes in only
        // while the keep-undone preference is on. For example, with A correct, B wrong and C
        // unanswered, the list is B and C with the preference on, and only B with it off.
        for (int i = 0; i < answerMaps.size(); i++) {
            HashMap<String, String> map = answerMaps.get(i);
            if (map.get("answer") == null || map.get("answer_label") == null) {
                if (!keepUndoneInWrong()) {
                    continue;
                }
                // 未做 + 开关开启：作为错题提交
            } else if (isAnswerCorrect(map.get("answer_label"), map.get("correct_answer"))) {
                continue;
            }
            ExamAnswerCommit.ErrorWQuestion question = new ExamAnswerCommit.ErrorWQuestion();
            question.setUserAnswer(map.get("answer_label"));
            question.setQuestionId(map.get("question_id"));
            qList.add(question);
        }

        // The question count is only sent for wrong-question and collected-question redos.
        if (chooseType != 0) {
            commitBean.setQuestionCount("" + answerMaps.size());
        }
        commitBean.setExamId(examId);
        commitBean.setUserId(userId);

        // 生成本地id
        if (userExamId == null || userExamId.isEmpty()) {
            // A missing user exam id is replaced by a random UUID without dashes, or by the
            // current millis if that fails. The value stays in the field, so later rebuilds and
            // recordExamDone use the same id.
            try {
                userExamId = UUID.randomUUID().toString().replace("-", "");
            } catch (Exception ignore) {
                userExamId = String.valueOf(System.currentTimeMillis());
            }
        }
        commitBean.setUserExamId(userExamId);
        commitBean.setErrorWQuestionDTO(qList);

        // 全量作答（已答/未答都发），附带 is_right
        try {
            // Unlike the error list, every question is sent here. is_right is 1 for correct, 2 for
            // wrong and 3 when the label is null or empty. The scenario is "wrong" for chooseType
            // 1, "collect" for 2 and "free" otherwise.
            List<ExamAnswerCommit.FullAnswer> fullAnswers = new ArrayList<>();
            String scenario = chooseType == 1 ? "wrong" : (chooseType == 2 ? "collect" : "free");
            for (int i = 0; i < answerMaps.size(); i++) {
                HashMap<String, String> wMap = answerMaps.get(i);
                ExamAnswerCommit.FullAnswer fa = new ExamAnswerCommit.FullAnswer();
                fa.setQuestionId(wMap.get("question_id"));
                String orLabel = wMap.get("answer_label");
                fa.setUserAnswer(orLabel == null ? "" : orLabel);
                if (orLabel == null || orLabel.isEmpty()) {
                    fa.setIsRight(3);
                } else {
                    fa.setIsRight(isAnswerCorrect(orLabel, wMap.get("correct_answer")) ? 1 : 2);
                }
                int fIsRight = fa.getIsRight();
                // 做题时长 ms：按该题开始时间计算
                long dMs = 0L;
                // Duration runs from the map's start_time, which setupPager writes for every
                // question when the list is built. A missing, zero or unparseable value gives 0.
                // view-analysis is then 1 if answers were visible or the session is already
                // committed.
                try {
                    long qSt = Long.parseLong(wMap.get("start_time") != null ? wMap.get("start_time") : "0");
                    if (qSt > 0) dMs = System.currentTimeMillis() - qSt;
                } catch (Exception e) { Log.e("examapp", "作答时长解析异常", e); }
                fa.setDurationMs(dMs);
                // 是否已看过解析
                fa.setViewAnalysis((!showAnswers && !committed) ? 0 : 1);
                // 作答场景 scenario
                fa.setScenario(scenario);
                fa.setRating(0);
                fa.setIsGuessed(0);
                fullAnswers.add(fa);

                // 逐题作答埋点（失败不阻塞交卷）
                try {
                    // Tracking runs once per question inside its own try, so one failing event
                    // does not stop the loop or the submit.
                    String qid = wMap.get("question_id") == null ? "" : wMap.get("question_id");
                    String ans = orLabel == null ? "" : orLabel;
                    int correct = fIsRight == 1 ? 1 : 0;
                    String cat = wMap.get("catalog_id") == null ? "" : wMap.get("catalog_id");
                    EventTracker.trackQuestionAnswer(qid, ans, correct, dMs, cat, scenario, "");
                } catch (Exception ignored) { }
            }
            // If anything in the loop throws, fullAnswers stays unset on the bean. The error list
            // and ids set above are still sent.
            commitBean.setFullAnswers(fullAnswers);
        } catch (Exception e) {
            LogUtils.logInfo("fullAnswers error", e.getMessage());
        }

    }

    /**
     * Defaults to true. The submit dialog's checkbox writes the same preference through
     * saveKeepUndone.
     */
    private boolean keepUndoneInWrong() {
        return AppPreferences.getInstance()
                .getBoolean("exam_undone_keep_in_wrong", true);
    }

    private void saveKeepUndone(boolean keep) {
        AppPreferences.getInstance()
                .putBoolean("exam_undone_keep_in_wrong", keep);
    }

    /**
     * 每日答题上报
     */
    private void recordTodayAnswers(int answered) {
        // Adds to a per-user counter for the current day in the Asia/Shanghai zone, and at least 1
        // is always added. For example, a stored 5 plus 20 answered saves 25 and reports 20 with a
        // previous count of 5. Any failure is swallowed so the submit is not affected.
        try {
            DateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            String day = sdf.format(new Date());
            String key = "today_answer_" + userId + "_" + day;
            int before = AppPreferences.getInstance().getIntOrDefault(key, 0);
            AppPreferences.getInstance().putInt(key, before + Math.max(answered, 1));
            TaskEventReporter.reportDoQuestion(Math.max(answered, 1), day, before);
        } catch (Exception ignore) { }
    }

    /**
     * A complete session submits at once through the endpoint for its chooseType. An incomplete
     * one opens the confirmation dialog, whose checkbox decides how unanswered questions are
     * filed.
     */
    private void onSubmitClick(View view) {
        if (isAllAnswered()) {
            if (chooseType == 1 || chooseType == 2) {
                // 错题/收藏重做
                commitWrongAnswers();
            } else {
                commitAnswers();
            }
        } else if (!isAllAnswered()) {
            // 没全部作答,弹出提示框,让用户选择是交卷还是继续答题
            submitDialog.show();
            Log.i("examapp", "submitDialog.show h=" + submitDialog.hashCode() + " showing=" + submitDialog.isShowing());
        }
    }

    /**
     * 交卷确认（未作答弹窗点「交卷」时调用）：先读选项决定是否留入错题库，再提交
     */
    private void onSubmitConfirmed() {
        // The choice is saved before submitting, but it only matters when buildCommitBean runs. A
        // bean already built when the answer card was opened is submitted as it was.
        saveKeepUndone(submitDialog.isOptionChecked());
        if (chooseType == 1 || chooseType == 2) {
            commitWrongAnswers();
        } else {
            commitAnswers();
        }
        submitDialog.dismiss();
    }

    /**
     * 移除当前错题
     */
    private void removeWrongQuestion() {
        // The removal id is read from the current question when the request starts. On code 0, the
        // question at currentIndex when the response arrives is marked as removed, and the label
        // in the timer area changes.
        ApiClients.getInstance().removeError(examList.get(currentIndex).getIncorrectQuestionId())
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new BaseObserver<Data>() {
                    @Override
                    public void onNext(Data data) {
                        if (data.getCode() == 0) {
                            // 移除错题成功,更改本地的错题状态
                            examList.get(currentIndex).setRemoved(true);
                            AppUtils.postToast(getString(R.string.copy_java_do_exam_activity_035));
                            tvDownTime.setText(tvDownTime.getContext().getString(R.string.copy_java_do_exam_activity_011));
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposables(d);
                    }
                });
    }

    /**
     * The anchor view is not used; the feedback screen always opens with the "report" type.
     */
    private void openFeedback(View anchor) {
        FeedbackActivity.start(this, "report");
    }

    /**
     * 报错问题
     */
    private void showErrorReportDialog() {
        // A two-step dialog: pick a report type, then type a description. selectedType is a
        // one-element array so the lambdas can overwrite the chosen type. The same EditText is
        // reused as the second dialog's view.
        try {
            String[] reportTypes = {
                    getString(R.string.copy_qb_report_type_wrong_stem),
                    getString(R.string.copy_qb_report_type_wrong_answer),
                    getString(R.string.copy_qb_report_type_wrong_analysis),
                    getString(R.string.copy_qb_report_type_other)
            };
            final String[] selectedType = {reportTypes[0]};
            EditText editText = new EditText(this);
            editText.setHint(R.string.copy_java_do_exam_activity_051);
            editText.setMaxLines(4);

            new AlertDialog.Builder(this).setTitle(R.string.copy_java_do_exam_activity_052)
                    .setItems(reportTypes, (dialog, which) -> showFeedbackInput(selectedType, reportTypes, editText, dialog, which))
                    .setNegativeButton(R.string.copy_java_do_exam_activity_044, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the tapped type and opens the text dialog, whose title ends with that type.
     */
    private void showFeedbackInput(String[] selectedType, String[] reportTypes, EditText editText, DialogInterface dialogInterface, int i) {
        selectedType[0] = reportTypes[i];
        new AlertDialog.Builder(SelmeTroActivity.this).setTitle(getString(R.string.copy_java_do_exam_activity_053) + selectedType[0])
                .setView(editText)
                .setPositiveButton(R.string.copy_java_do_exam_activity_054,
                        (d, which) -> submitFeedback(editText, selectedType, d, which))
                .setNegativeButton(R.string.copy_java_do_exam_activity_044, null)
                .show();
    }

    /**
     * Empty text only shows a toast; AlertDialog buttons close the dialog anyway, so the user has
     * to start over. The question id is taken from the pager's current page.
     */
    private void submitFeedback(EditText editText, String[] selectedType, DialogInterface d, int which) {
        String content = editText.getText() == null ? "" : editText.getText().toString().trim();
        if (content.isEmpty()) {
            AppUtils.showToast(SelmeTroActivity.this, getString(R.string.copy_java_do_exam_activity_055));
            return;
        }
        String uid = userId == null ? "" : userId;
        String qid = currentQuestionId();
        ApiClients.getInstance().addExamFeedback(uid, content, qid, selectedType[0])
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new SubmitObserver(SelmeTroActivity.this));
    }

    /**
     * 当前题目 id
     */
    private String currentQuestionId() {
        // Reads the pager's current item rather than currentIndex. An out-of-range index, a
        // missing question or a null id all give an empty string.
        try {
            if (examList != null && viewPager != null) {
                int idx = viewPager.getCurrentItem();
                if (idx >= 0 && idx < examList.size()) {
                    ExamJsonBean q = examList.get(idx);
                    return q == null || q.getId() == null ? "" : q.getId();
                }
            }
        } catch (Exception ignored) { }
        return "";
    }

    /**
     * Static, so it holds no reference to the activity; the constructor argument is not stored.
     * Its subscription is not passed to addDisposables, and only code 0 produces the success
     * toast.
     */
    private static class SubmitObserver extends BaseObserver<Data> {
        SubmitObserver(SelmeTroActivity activity) {
        }

        @Override
        public void onNext(Data data) {
            if (data.getCode() == 0) {
                AppUtils.postToast("提交成功");
            }
        }

        @Override
        public void onSubscribe(Disposable d) {
        }
    }

    /**
     * Enters voice mode. Answers are forced visible and the adapter goes into review mode, then
     * the player starts from the current question. initListenPlayer runs first, so listenPlayer is
     * not null when startFrom is called. Any throwable is logged rather than crashing the page.
     */
    private void startListenMode() {
        try {
            listenMode = true;
            examMode = false;
            refreshModeTabs();
            if (pagerAdapter != null) {
                pagerAdapter.setForceAnswerShown(true);
                pagerAdapter.setReviewMode(true);
                pagerAdapter.notifyDataSetChanged();
            }
            initListenPlayer();
            if (listenBar != null) {
                listenBar.setBarVisible(true);
                listenBar.refreshControls();
            }
            AppUtils.showToast(this, listenModeText());
            listenPlayer.startFrom(currentIndex);
        } catch (Throwable t) {
            LogUtils.logError(t);
        }
    }

    /**
     * EventBus delivers these on the main thread, and initExamUi must have registered the activity
     * for them to arrive. A menu-card event opens the answer card.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void menuCardClick(MenuCardEvent cardEvent) {
        showAnswerCard(true, false);
    }

    /**
     * An answer-finish event closes this page.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void finishSelmeTro(AnswerFinishEvent event) {
        finish();
    }

    private void startCountdown() {
        // Minutes are converted to milliseconds in int arithmetic, e.g. 120 → 7,200,000 ms, with
        // one tick per second. A timer paused in onStop continues with the time it had left.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // int arithmetic: 120 minutes gives 7,200,000 ms. The product stays within int range up to
        // 35,791 minutes.
        long total = resumeMs > 0 ? resumeMs : examMinutes * 60 * 1000;
        // Cleared at once so the next call uses the full exam time again, unless onStop saves a
        // new remainder first.
        resumeMs = 0L;
        countDownTimer = new CountDownTimer(total, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Stored so onStop can save the remainder. The display shows whole seconds, for
                // example 95,400 ms left shows 95 seconds.
                countdownLeftMs = millisUntilFinished;
                String leftTime = TimeUtils.formatDuration(millisUntilFinished / 1000);
                tvDownTime.setText(leftTime);

                try {
                    if (countdownView == null) {
                        countdownView = new CountdownTicker(tvDownTime, tvDownTime.getCurrentTextColor());
                    }
                    countdownView.update(millisUntilFinished / 1000);
                } catch (Throwable t) {
                    LogUtils.logError(t);
                }
            }

            // When time runs out, timeUp is set and showAnswerCard(false, true) runs. That shows
            // the card for exams and opens the report directly for other chooseTypes.
            @Override
            public void onFinish() {
                // 结束考试
                try {
                    if (countdownView != null) {
                        countdownView.update(0);
                        countdownView.reset();
                    }
                } catch (Throwable t) {
                    LogUtils.logError(t);
                }

                countdownLeftMs = 0L;
                timeUp = true;
                showAnswerCard(false, true);
                AppUtils.postToast(getString(R.string.copy_java_do_exam_activity_070));
            }
        }.start();
    }

    /**
     * 当前可见面积最大的页面视图
     */
    private View currentVisibleView() {
        // Picks the pager child whose visible part is largest. For example, with width 1000 and
        // scrollX 1200, the window spans 1200 to 2200, so a child spanning 1000 to 2000 overlaps
        // 800 wide and beats one spanning 2000 to 3000. Ties keep the first child, and every
        // failure falls back to the page root.
        try {
            if (viewPager == null || viewPager.getChildCount() == 0) {
                return findViewById(R.id.root_do_exam);
            }
            int xOffset = viewPager.getScrollX();
            Rect visibleRect = new Rect(xOffset, 0, xOffset + viewPager.getWidth(), viewPager.getHeight());
            View bestChild = null;
            int bestArea = 0;
            for (int i = 0; i < viewPager.getChildCount(); i++) {
                View child = viewPager.getChildAt(i);
                Rect childRect = new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
                if (!childRect.intersect(visibleRect)) {
                    continue;
                }
                int area = childRect.width() * childRect.height();
                if (area > bestArea) {
                    bestArea = area;
                    bestChild = child;
                }
            }
            return bestChild != null ? bestChild : findViewById(R.id.root_do_exam);
        } catch (Throwable t) {
            return findViewById(R.id.root_do_exam);
        }
    }

    /**
     * Runs as the callback after a share: the question at the shared position is sent to the
     * collect helper, with a null id passed as an empty string.
     */
    private void shareQuestion(int position) {
        collectQuestion(courseId, userId, examId, examList.get(position).getId() == null ? "" : examList.get(position).getId());
    }

    /** 收藏图标着色 */
    private void tintCollectIcon() {
        // Tints the collect icon with the theme-resolved active color. Nothing happens before the
        // view is bound.
        if (imgCollect == null) return;
        imgCollect.setImageTintList(
                ColorStateList.valueOf(resolveColor(R.color.color_tab_active)));
    }

    /** 按主题解析颜色（失败回落资源色值） */
    private int resolveColor(int fallbackRes) {
        // Uses the theme color for the current night state when one exists, and the resource color
        // otherwise, including when the lookup throws.
        try {
            Integer md3 = ThemeColors.resolveColor(fallbackRes, ThemeManager.isNight(this));
            if (md3 != null) return md3;
        } catch (Throwable t) { LogUtils.logError(t); }
        return getResources().getColor(fallbackRes);
    }

    /** 夜间模式开关 */
    private boolean isNightMode() {
        // Both preference flags default to off. setNightMode and setEyeMode keep them from being
        // on together.
        return AppPreferences.getInstance().getBoolean("exam_night_mode", false);
    }

    private boolean isEyeMode() {
        return AppPreferences.getInstance().getBoolean("exam_eye_mode", false);
    }

    /**
     * This letter-based comparison is used for scoring, the commit bean and the wrong-only filter.
     * The listen player's answerCorrectAt compares normalizeAnswer results instead.
     */
    private boolean isAnswerCorrect(String or, String correct) {
        return TextCompareUtils.sameLetters(or, correct);
    }

    /**
     * Uses the listen settings' configured hint, falling back to the default "listen mode on"
     * text.
     */
    private String listenModeText() {
        return ListenSettings.getHintOrDefault(this, getString(R.string.copy_listen_mode_on));
    }

    /**
     * 刷新顶部「答题 / 背题 / 语音」选中态
     */
    private void refreshModeTabs() {
        // Exactly one tab is highlighted: voice while listenMode is on, otherwise answer or recite
        // according to examMode. Without the first two tabs, nothing changes.
        try {
            TextView examTab = (TextView) findViewById(R.id.tv_mode_exam);
            TextView reciteTab = (TextView) findViewById(R.id.tv_mode_recite);
            TextView voiceTab = (TextView) findViewById(R.id.tv_mode_voice);
            if (examTab == null || reciteTab == null) {
                return;
            }
            styleModeTab(examTab, !listenMode && examMode);
            styleModeTab(reciteTab, !listenMode && !examMode);
            if (voiceTab != null) {
                styleModeTab(voiceTab, listenMode);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * A background resource of 0 clears the highlight on unselected tabs.
     */
    private void styleModeTab(TextView tab, boolean selected) {
        tab.setBackgroundResource(selected ? R.drawable.seg_item_sel_v2 : 0);
        tab.setTextColor(getResources().getColor(selected ? R.color.color_brand_deep : R.color.color_text_aux));
    }

    /**
     * Returns at once when the player already exists, so repeated calls keep one player and one
     * bar. The host callbacks read the activity's current lists each time they run.
     */
    private void initListenPlayer() {
        if (listenPlayer != null) {
            return;
        }
        listenPlayer = new ListenPlayer(this, new ListenPlayer.Host() {
            @Override
            public ExamJsonBean questionAt(int index) {
                // Returns null outside the list, which the player can read as the end of the
                // questions.
                return (examList != null && index >= 0 && index < examList.size()) ? examList.get(index) : null;
            }

            @Override
            public Boolean answerCorrectAt(int index) {
                // null means "unknown": an out-of-range index, a missing map, a missing correct
                // answer, or a null or empty user answer. Otherwise both sides are normalized
                // first, so "a, c" and "AC" both become "AC" and match.
                try {
                    if (answerMaps == null || index < 0 || index >= answerMaps.size()) {
                        return null;
                    }
                    HashMap<String, String> wr = answerMaps.get(index);
                    if (wr == null) {
                        return null;
                    }
                    String or = wr.get("answer_label");
                    String correct = wr.get("correct_answer");
                    if (or == null || or.isEmpty() || correct == null) {
                        return null;
                    }
                    return normalizeAnswer(or).equals(normalizeAnswer(correct));
                } catch (Throwable t) {
                    return null;
                }
            }

            @Override
            public void onRequestShow(int index) {
                // programmaticScroll is true only while setCurrentItem runs, so onPageSelected
                // fired by that call does not restart the player. The player is then started
                // explicitly from the requested index.
                if (viewPager != null && examList != null && index >= 0 && index < examList.size()) {
                    programmaticScroll = true;
                    try {
                        viewPager.setCurrentItem(index, true);
                    } finally {
                        programmaticScroll = false;
                    }
                }
                if (listenPlayer != null) {
                    listenPlayer.startFrom(index);
                }
            }

            @Override
            public void onHighlight(String word) {
                // Any highlighted word forces answers visible on the pages, so the spoken text can
                // be found on screen.
                if (word != null && pagerAdapter != null) {
                    pagerAdapter.setForceAnswerShown(true);
                }
                if (listenBar != null) {
                    listenBar.highlight(word);
                }
            }

            @Override
            public void onStateChanged(boolean playing, String line) {
                if (listenBar != null) {
                    listenBar.setProgressText(line);
                    listenBar.refreshControls();
                }
            }

            @Override
            public void onQuestionFinished(int index) {
                if (listenBar != null) {
                    listenBar.refreshControls();
                }
                // The "finished" toast only appears when autoplay is off, because with autoplay
                // the player continues by itself.
                if (!ListenSettings.isAutoplay()) {
                    AppUtils.showToast(SelmeTroActivity.this, getString(R.string.copy_listen_finished));
                }
            }

            @Override
            public void onVoiceUnavailable(String hint) {
                // A blank hint is replaced by the voice-pack download hint.
                AppUtils.showToast(SelmeTroActivity.this, hint == null || hint.trim().isEmpty()
                        ? ListenVoicePack.buildDownloadHint(SelmeTroActivity.this)
                        : hint.trim());
            }
        });
        // The bar scrolls each highlighted line fully onto the screen and searches for lines
        // inside the most visible page.
        listenBar = new ListenBarController(this, listenPlayer, new ListenBarController.Host() {
            @Override
            public void onListenHighlighted(View line) {
                if (line == null) {
                    return;
                }
                try {
                    line.requestRectangleOnScreen(new Rect(0, 0, line.getWidth(), line.getHeight()), true);
                } catch (Throwable t) {
                    LogUtils.logError(t);
                }
            }

            @Override
            public View listenContentRoot() {
                return currentVisibleView();
            }
        });
        listenBar.bindViews(findViewById(R.id.listen_bar));
    }

    /**
     * Enters voice mode when it is off. When it is already on, it replays from the current
     * question.
     */
    private void ensureListenPlaying() {
        // 未开语音模式则进入并播放；已开则重播当前题
        if (!listenMode) {
            startListenMode();
        } else {
            initListenPlayer();
            listenPlayer.startFrom(currentIndex);
        }
    }

    /**
     * Unlike startListenMode, it leaves the adapter's answer and review flags alone and plays only
     * the current question through startQuestion.
     */
    private void playListen() {
        initListenPlayer();
        // 进入语音模式并播当前题
        if (!listenMode) {
            listenMode = true;
            examMode = false;
            refreshModeTabs();
            if (listenBar != null) {
                listenBar.setBarVisible(true);
            }
        }
        listenPlayer.startQuestion(currentIndex, true);
    }

    /**
     * 停止语音并清掉答案高亮
     */
    private void stopListenAndTts() {
        // Each step has its own try, so a player error does not stop the adapter from leaving
        // review mode or the engine from leaving listen mode.
        try {
            if (listenPlayer != null) {
                listenPlayer.stopListening();
            }
            if (listenBar != null) {
                listenBar.setBarVisible(false);
            }
        } catch (Throwable t) {
            LogUtils.logError(t);
        }
        try {
            if (pagerAdapter != null) {
                pagerAdapter.setReviewMode(false);
                pagerAdapter.notifyDataSetChanged();
            }
        } catch (Throwable t) {
            LogUtils.logError(t);
        }
        try {
            TtsEngine e = TtsEngine.peekInstance();
            if (e != null) { e.setListenMode(false); }
        } catch (Throwable t) {
            LogUtils.logError(t);
        }
    }

    /**
     * With a user exam id, the exam detail is fetched again, and that runs initExamUi again from
     * the response. Without one, only the manual hint appears.
     */
    public void refreshAnalysis() {
        // 有 userExamId 时重新拉取试卷详情
        try {
            if (userExamId == null || userExamId.isEmpty()) {
                AppUtils.postToast(getString(R.string.copy_perm930_analysis_unlocked_manual));
            } else {
                AppUtils.postToast(getString(R.string.copy_perm930_analysis_unlocked_refresh));
                loadExamDetail(userExamId);
            }
        } catch (Throwable t) {
            LogUtils.logError(t);
            AppUtils.postToast(getString(R.string.copy_perm930_analysis_unlocked_manual));
        }
    }

    /**
     * The user id comes from preferences and shadows the field here. The entries follow the same
     * is_right rules as the full answers, with durations clamped at 0 and scenario "doc2exam". The
     * log id joins the exam id and the start millis, for example "d2e_42_5000". If building fails,
     * the method returns before recordExamDone.
     */
    private void uploadAnswerLog() {
        try {
            String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            JSONArray arr = new JSONArray();
            if (answerMaps != null) {
                for (HashMap<String, String> m : answerMaps) {
                    if (m == null) {
                        continue;
                    }
                    JSONObject obj = new JSONObject();
                    obj.put("question_id", m.get("question_id") == null ? "" : m.get("question_id"));
                    String answerLabel = m.get("answer_label");
                    obj.put("user_answer", answerLabel == null ? "" : answerLabel);
                    int isRight;
                    if (answerLabel == null || answerLabel.isEmpty()) {
                        isRight = 3;
                    } else {
                        isRight = isAnswerCorrect(answerLabel, m.get("correct_answer")) ? 1 : 2;
                    }
                    obj.put("is_right", isRight);
                    // 时长（ms）：按该题开始时间计算
                    long dur = 0;
                    try {
                        long st = Long.parseLong(m.get("start_time") == null ? "0" : m.get("start_time"));
                        if (st > 0) dur = Math.max(System.currentTimeMillis() - st, 0);
                    } catch (Exception e) { }
                    obj.put("duration_ms", dur);
                    obj.put("view_analysis", (showAnswers || committed) ? 1 : 0);
                    obj.put("scenario", "doc2exam");
                    arr.put(obj);
                }
            }
            int duration = startTime > 0 ? (int) ((System.currentTimeMillis() - startTime) / 1000) : 0;
            String logId = "d2e_" + examId + "_" + (startTime > 0 ? startTime : System.currentTimeMillis());
            Doc2ExamBankApi.submitAnswers(this, userId, examId, arr.toString(), logId, duration,
                    (ok, r, http) -> logDocImport(ok, r, http));
        } catch (Exception e) {
            LogUtils.logError(e);
            return;
        }
        try {
            QuestionBankFragment.recordExamDone(userExamId);
        } catch (Exception ignored) { }
    }

    /**
     * Removes spaces, ASCII and full-width commas, the enumeration comma and both kinds of
     * semicolon, then trims and upper-cases. For example, "a，b; c" becomes "ABC", and null becomes
     * "".
     */
    private static String normalizeAnswer(String answer) {
        if (answer == null) {
            return "";
        }
        String temp = answer.replace(" ", "")
                .replace(",", "")
                .replace("，", "")
                .replace("、", "")
                .replace(";", "")
                .replace("；", "");
        return temp.trim().toUpperCase(Locale.ROOT);
    }

    // --- AI 讲解（理解了 / 不理解 / AI问答 / 重新讲解） ---

    private void logAiDecision(String action, int understood, String question, String answer) {
        // Fire-and-forget logging. A null response is logged with code -999, and a throw at
        // subscribe time only writes an error log.
        try {
            ApiClients.getInstance().aiDecisionLog(userId, action, question, answer, understood)
                    .compose(RxSchedulers.applySchedulers())
                    .subscribe(new BaseObserver<Data>() {
                        @Override
                        public void onSubscribe(Disposable d) { addDisposables(d); }
                        @Override
                        public void onNext(Data data) {
                            Log.i("examapp-ai-deep", "log " + action + " code=" +
                                    (data == null ? -999 : data.getCode()));
                        }
                        @Override
                        public void onFinal() { Log.i("examapp-ai-deep", "log " + action + " done"); }
                    });
        } catch (Exception e) {
            Log.e("examapp-ai-deep", "log " + action + " throw " + e.getMessage());
        }
    }

    /**
     * Like and dislike select one button and clear the other. Only "like" is logged with
     * understood = 1.
     */
    private void onAiLike(View root, View likeView) {
        likeView.setSelected(true);
        root.findViewById(R.id.tv_ai_dislike).setSelected(false);
        AppUtils.showToast(this, getString(R.string.copy_java_do_exam_activity_066));
        logAiDecision("ai_deep_like", 1, "", "");
    }

    private void onAiDislike(View root, View dislikeView) {
        dislikeView.setSelected(true);
        root.findViewById(R.id.tv_ai_like).setSelected(false);
        AppUtils.showToast(this, getString(R.string.copy_java_do_exam_activity_067));
        logAiDecision("ai_deep_dislike", 0, "", "");
    }

    /**
     * Refills the dialog for the current question and speaks it again after the delay set in
     * fillAiContent.
     */
    private void onAiRegenerate(View root, View button) {
        AppUtils.showToast(this, getString(R.string.copy_java_do_exam_activity_068));
        fillAiContent(root, true);
        logAiDecision("ai_deep_regenerate", 0, "", "");
    }

    /**
     * A blank question only shows a toast and logs nothing. Otherwise the sentence found in the
     * analysis is shown under the reply label and logged with the question.
     */
    private void askAi(EditText input, View root) {
        String question;
        if (input != null && input.getText() != null) {
            question = input.getText().toString().trim();
        } else {
            question = "";
        }
        if (question.isEmpty()) {
            AppUtils.showToast(this, getString(R.string.copy_java_do_exam_activity_079));
            return;
        }
        String answer = locateAnswer(question);
        TextView askView = (TextView) root.findViewById(R.id.tv_ai_ask);
        if (askView != null) {
            askView.setVisibility(View.VISIBLE);
            askView.setText(getString(R.string.copy_java_do_exam_activity_080) + "\n" + answer);
        }
        logAiDecision("ai_deep_ask", 0, question, answer);
    }

    /**
     * 在当前题解析中找出与提问关键词重合最多的一句
     */
    private String locateAnswer(String question) {
        // Answers come from the current question's analysis with HTML removed. An out-of-range
        // currentIndex returns an empty string, and an empty analysis returns the "no analysis"
        // text.
        String result = "";
        try {
            if (examList != null && currentIndex >= 0 && currentIndex < examList.size()) {
                ExamJsonBean bean = examList.get(currentIndex);
                String analysis = app.explain.ExamExplainScripts.stripHtml(bean.getAnalysis() == null ? "" : bean.getAnalysis());
                if (analysis.isEmpty()) {
                    return getString(R.string.copy_java_do_exam_activity_081);
                }
                // The analysis is split into sentences and the question into words, on the
                // punctuation, whitespace and newline characters listed in the two patterns.
                String[] sentences = analysis.split("[\u3002\uff1b\uff01\uff1f!?\\n]");
                String[] words = question.split("[\uff0c\u3002\u3001\uff1b\uff1a\\s?\uff1f!\uff01]+");
                String best = "";
                int bestHits = 0;
                for (String sentence : sentences) {
                    if (sentence != null && sentence.trim().length() >= 4) {
                        int hits = 0;
                        for (String word : words) {
                            if (word != null && word.length() >= 2 && sentence.contains(word)) {
                                hits++;
                            }
                        }
                        // A sentence scores one hit for each question word of two or more
                        // characters it contains. Sentences shorter than four characters are
                        // skipped. The first sentence with the highest score wins, so if one
                        // sentence holds 1 word and a later one holds 2, the later one is picked.
                        if (hits > bestHits) {
                            best = sentence.trim();
                            bestHits = hits;
                        }
                    }
                }
                // With no hits, the first sentence is used, and the resource label replaces the
                // literal prefix used for a located sentence.
                String picked = best.isEmpty() ? (sentences.length > 0 ? sentences[0].trim() : analysis) : best;
                result = (bestHits > 0 ? "\u89e3\u6790\u5b9a\u4f4d\uff1a"
                        : getString(R.string.copy_java_do_exam_activity_082) + "\uff1a") + picked;
            }
        } catch (Exception ignored) { }
        return result;
    }

    /**
     * 填充 AI 讲解内容（正确答案+解析、关键词、朗读）
     */
    private void fillAiContent(View root, boolean speak) {
        // Fills the answer line, the keywords and the speak button for the current question. With
        // speak set, playback is posted to the root view 600 ms later, so it starts after the
        // dialog is on screen.
        try {
            if (examList != null && currentIndex >= 0 && currentIndex < examList.size()) {
                ExamJsonBean bean = examList.get(currentIndex);
                TextView answerView = (TextView) root.findViewById(R.id.tv_ai_answer);
                if (answerView != null) {
                    String analysis = app.explain.ExamExplainScripts.stripHtml(bean.getAnalysis() == null ? "" : bean.getAnalysis());
                    answerView.setText("\u6b63\u786e\u7b54\u6848\uff1a"
                            + (bean.getAnswer() != null ? bean.getAnswer() : "") + "\n\n"
                            + (analysis.isEmpty() ? getString(R.string.copy_dad_no_analysis) : analysis));
                }
                TextView keywordsView = (TextView) root.findViewById(R.id.tv_ai_keywords);
                if (keywordsView != null) {
                    String keywords = extractKeywords(bean);
                    keywordsView.setText(keywords.isEmpty() ? getString(R.string.copy_java_do_exam_activity_065) : keywords);
                }
                View speakView = root.findViewById(R.id.tv_ai_speak);
                if (speakView != null) {
                    speakView.setOnClickListener(this::onAiSpeakClick);
                }
                if (speak) {
                    root.postDelayed(() -> speakAfterOpen(), 600L);
                }
            }
        } catch (Exception ignored) { }
    }

    /**
     * 从题干与正确选项中提取关键词（最长 60 字）
     */
    private String extractKeywords(ExamJsonBean bean) {
        // Builds a keyword line of at most 60 characters: up to three stem fragments, then the
        // text of the first option whose label appears in the answer. Any failure returns an empty
        // string, which the caller replaces with a default text.
        try {
            StringBuilder sb = new StringBuilder();
            String stem = (bean.getContent() == null ? "" : bean.getContent()).replaceAll("<[^>]+>", "").trim();
            String[] fillers = {"\u60a3\u8005", "\u4ee5\u4e0b", "\u5173\u4e8e", "\u54ea\u9879", "\u6b63\u786e",
                    "\u9519\u8bef", "\u4e0b\u5217", "\u5c5e\u4e8e", "\u4e0d\u5c5e\u4e8e"};
            // The loop bound 9 equals the length of fillers. Each filler literal is replaced by a
            // separator so the split below cuts the stem at those places.
            for (int i = 0; i < 9; i++) {
                stem = stem.replace(fillers[i], "\uff0c");
            }
            String[] parts = stem.split("[\uff0c\u3002\u3001\uff1b:\\s]+");
            int taken = 0;
            for (String part : parts) {
                if (part != null && part.length() >= 2 && taken < 3) {
                    sb.append(part);
                    sb.append(" \u00b7 ");
                    taken++;
                }
            }
            // For stem parts [p1, p2, p3, p4], the builder holds "p1 · p2 · p3 · " before the
            // option text is appended. p4 is skipped because only three parts are taken.
            if (bean.getLstQuestionAnswer() != null) {
                String answer = bean.getAnswer() == null ? "" : bean.getAnswer();
                for (ExamJsonBean.LstQuestionAnswerBean option : bean.getLstQuestionAnswer()) {
                    if (option != null && answer.contains(option.getLabel() == null ? "" : option.getLabel())
                            && option.getContent() != null && !option.getContent().isEmpty()) {
                        sb.append(option.getContent());
                        break;
                    }
                }
            }
            // Collapses a doubled separator into one, then cuts the line at 60 characters.
            String result = sb.toString().replace("\u00b7 \u00b7", "\u00b7");
            return result.length() > 60 ? result.substring(0, 60) : result;
        } catch (Exception e) {
            return "";
        }
    }

    private void onAiSpeakClick(View v) {
        playListen();
    }

    private void speakAfterOpen() {
        playListen();
    }

    /**
     * expanded is a one-element array so the lambda can flip it. XOR with true toggles it, and the
     * label follows the new state.
     */
    private static void toggleAnalysisLabel(boolean[] expanded, TextView label, View v) {
        expanded[0] ^= true;
        label.setText(label.getContext().getString(expanded[0]
                ? R.string.copy_java_do_exam_activity_017
                : R.string.copy_java_do_exam_activity_018));
    }

    /**
     * Local scoring counts one point per correct question. For example, 8 correct out of 10 maps
     * gives score 8, total 10 and rate 80.0. Null or empty answers earn nothing, null maps still
     * count toward the total, and zero maps give a rate of 0.
     */
    private UserReportBean buildLocalReport() {
        int total = 0;
        int score = 0;
        try {
            if (answerMaps != null) {
                total = answerMaps.size();
            }
            if (answerMaps != null) {
                for (HashMap<String, String> m : answerMaps) {
                    if (m == null){
		    	continue;
		    }
                    String ol = m.get("answer_label");
                    if (ol != null && !ol.isEmpty()) {
                        if (isAnswerCorrect(ol, m.get("correct_answer"))) {
                            score++;
                        }
                    }
                }
            }
        } catch (Exception ignore) { }
        UserReportBean bean = new UserReportBean();
        bean.setScore(score);
        bean.setTotalScore(total);
        // The rate is a percentage, not a fraction, and the type list is always empty in a local
        // report.
        bean.setRightRate(total > 0 ? (score * 100.0 / total) : 0);
        try { bean.setTypeList(new ArrayList<>()); } catch (Exception ignore) { }
        return bean;
    }

    /**
     * Closes without a transition animation. A failure to override the animation is ignored.
     */
    @Override
    public void finish() {
        super.finish();
        try {
            overridePendingTransition(0, 0);
        } catch (Exception e) {
        }
    }

    /**
     * Runs only for PK sessions with a positive numeric id: "abc" parses to 0 and skips. Success
     * and network failure are only logged, so the report screen never waits for this call.
     */
    private void reportPkScore2(UserReportBean report) {
        // PK 答完：把本局得分/总分上报
        if (!isPk || report == null) {
            return;
        }
        long pkValue = NumberParser.parseLong(pkId, 0L);
        if (pkValue <= 0) {
            return;
        }
        ApiClients.getInstance()
                .reportPkScore(userId, pkValue, report.getScore(), report.getTotalScore())
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<PkBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposables(d);
                    }

                    @Override
                    public void onSuccess(PkBean result) {
                        LogUtils.logInfo("pkReport", "本局对战成绩已上报 pkId=" + pkValue);
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        LogUtils.logInfo("pkReport", "对战成绩上报失败 code=" + code);
                    }
                });
    }

    /**
     * A show-next event from elsewhere moves the pager one page forward.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void showNextBefore(ShowNextEvent nextBeforeEvent) {
        goNextPage();
    }

    /**
     * 切换到下一页
     */
    private void goNextPage() {
        // No bounds check here: ViewPager clamps the requested item to its page range, so on the
        // last page nothing moves.
        viewPager.setCurrentItem(currentIndex + 1, true);
    }

    /**
     * Opens the AI explanation panel as a bottom-anchored dialog. Configurable texts are bound,
     * buttons are wired and the content is filled and spoken. Any failure while building it only
     * prints the stack trace.
     */
    public void showAiDialog() {
        try {
            View v = LayoutInflater.from(this).inflate(R.layout.dialog_ai_deep, null, false);
            Dialog dialog = new Dialog(this, R.style.choose_dialog_style);
            dialog.setContentView(v);
            Window w = dialog.getWindow();
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.gravity = android.view.Gravity.BOTTOM;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            // The panel takes 78% of the screen height, so a 2400 px display gives 1872 px.
            lp.height = (int) (getResources().getDisplayMetrics().heightPixels * 0.78f);
            w.setAttributes(lp);
            w.setBackgroundDrawableResource(android.R.color.transparent);
            ThemeApplier.applyToWindow(w);
            // 免责说明：文案走配置，点击进入反馈页
            TextView disclaimer = (TextView) v.findViewById(R.id.tv_ai_disclaimer);
            if (disclaimer != null) {
                RenderConfigProvider.bindCopy(disclaimer, this, "do_exam", "ai_deep_disclaimer",
                        getString(R.string.copy_dad_ai_disclaimer));
                disclaimer.setOnClickListener(vv -> openFeedback(vv));
            }
            TextView tag = (TextView) v.findViewById(R.id.tv_ai_tag);
            if (tag != null) {
                RenderConfigProvider.bindCopy(tag, this, "do_exam", "ai_deep_tag",
                        getString(R.string.copy_dad_ai_tag));
            }
            // 分析过程折叠/展开
            TextView thinking = (TextView) v.findViewById(R.id.tv_ai_thinking);
            final boolean[] thinkingOn = { false };
            thinking.setOnClickListener(vv -> toggleAnalysisLabel(thinkingOn, thinking, vv));
            fillAiContent(v, true);
            // 反馈按钮：理解了 / 不理解 / 重新讲解
            v.findViewById(R.id.tv_ai_like).setOnClickListener(vv -> onAiLike(v, vv));
            v.findViewById(R.id.tv_ai_dislike).setOnClickListener(vv -> onAiDislike(v, vv));
            v.findViewById(R.id.tv_ai_regenerate).setOnClickListener(vv -> onAiRegenerate(v, vv));
            // 提问：按解析定位生成回答
            EditText etQuestion = (EditText) v.findViewById(R.id.et_ai_question);
            Runnable doAsk = () -> askAi(etQuestion, v);
            if (etQuestion != null) {
                // Any editor action runs the question and returns true, which consumes the key.
                // The send button runs the same Runnable.
                etQuestion.setOnEditorActionListener((tv, actionId, event) -> {
                    doAsk.run();
                    return true;
                });
            }
            // 发送按钮（同回车键）
            try {
                View btnSend = v.findViewById(R.id.fl_ai_send);
                if (btnSend != null) {
                    btnSend.setOnClickListener(vv -> doAsk.run());
                }
            } catch (Exception ignore) {
            }
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    protected int getLayoutId() {
        return R.layout.activity_do_exam;
    }

    @Override
    protected void initUiAndListener() {
    }

    @Override
    protected void net() {
    }

    @Override
    public String getActivityTitle() {
        return "答题页";
    }

    /**
     * 加载完试题内容后，初始化UI
     */
    private void initExamUi() {
        // This method can run again when refreshAnalysis reloads the detail, so EventBus
        // registration is guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // 作答界面禁止左滑返回（防手抖退出）
        mSwipeBackLayout.setEnableGesture(false);
        context = this;
        try { if (llAnswerCard != null) llAnswerCard.setVisibility(View.GONE); } catch (Exception ignore) { }

        tintCollectIcon();

        // 夜间/护眼模式：持久化在 AppPreferences，进页即应用
        try {
            // When both stored flags are on, the night theme wins and the eye theme is not
            // applied.
            boolean night = AppPreferences.getInstance()
                    .getBoolean("exam_night_mode", false);
            boolean eye = AppPreferences.getInstance()
                    .getBoolean("exam_eye_mode", false);
            if (night) {
                applyNightTheme(true);
            } else if (eye) {
                applyEyeTheme(true);
            }
        } catch (Exception ignore) { }

        //获取用户id
        userId = AppPreferences.getInstance().getStringOrEmpty("user_id");
        // showAnswers is static, so each entry clears whatever a previous session left in it.
        showAnswers = false;
        if (pagerAdapter != null) {
            pagerAdapter.setForceAnswerShown(false);
        }
        // A JSON string already set by onCreate or by the detail response is kept, and the
        // "exam_info" extra is read only when none was set.
        if (examJson == null) {
            examJson = intentArgs().getString("exam_info");
        }

        isTry = intentArgs().getInt("is_try", 0);
        isLook = intentArgs().getBoolean("is_look", false);
        // PK 对战入口
        isPk = intentArgs().getBoolean("is_pk", false);
        pkId = intentArgs().getString("pk_id");
        courseCategoryId = intentArgs().getString("course_category_id");

        // Cleared on every entry. Only the view-only wrong and collected entries below set it
        // again.
        lookOnly = false;
        tvNavTypeTag.setText(examTitle);

        tvAnswerName.setText(examTitle);

        setupModeToggle();

        // 从「背题」入口进入：直接显示答案
        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("extra_start_recite", false)) {
            // Recite entry. On a first run the pager adapter is still null here, so the recite
            // state reaches the pages through examMode and showAnswers, which setupPager reads.
            // resetCurrentAnswer also finds no maps yet and does nothing.
            examMode = false;
            refreshModeTabs();
            showAnswers = true;
            resetCurrentAnswer();
            if (pagerAdapter != null) {
                pagerAdapter.setForceAnswerShown(true);
                pagerAdapter.setExamMode(false);
                pagerAdapter.notifyDataSetChanged();
            }
        }

        // The checkbox starts from the stored keep-undone preference, and onSubmitConfirmed saves
        // whatever the user leaves it at.
        submitDialog = new LeranHintDialog(mContext, "还有试题未做完，确认交卷吗？", "交卷", "取消");
        // 勾选项：未做的题是否留入错题库
        submitDialog.setOption(getString(R.string.copy_wrong_undone_keep), keepUndoneInWrong());
        Log.i("examapp", "submitDialog built h=" + submitDialog.hashCode() + " keep=" + keepUndoneInWrong());
        submitDialog.setOkListener(() -> onSubmitConfirmed());
        tvSubmit.setOnClickListener(this::onSubmitClick);


        // Fresh lists on every run, so a reload through refreshAnalysis does not append to the old
        // questions.
        originalExamList = new ArrayList<>();
        examList = new ArrayList<>();
        // Collected-question redo has no timer area. Its hidden click handler runs the same
        // removal as the wrong-question branch.
        if (chooseType == 2) {
            // 收藏题库重做
            if (isLook) {
                tvNavTypeTag.setText(tvNavTypeTag.getContext().getString(R.string.copy_java_do_exam_activity_001));
                lookOnly = true;
            } else {
                tvNavTypeTag.setText(examTitle);
            }
            // Types 1 and 2 never start a countdown; only the JSON exam branch below does.
            layoutDownTime.setVisibility(View.GONE);
            layoutDownTime.setOnClickListener(this::onBackClick);

            layoutTypeDesc.setVisibility(View.GONE);


            loadQuestionsByType(chooseType);
        } else if (chooseType == 1) {
            // 错题题目重做
            if (isLook) {
                tvNavTypeTag.setText(tvNavTypeTag.getContext().getString(R.string.copy_java_do_exam_activity_002));
                lookOnly = true;
            } else {
                tvNavTypeTag.setText(examTitle);
            }

            // In wrong-question redo, the timer area becomes a "remove from wrong list" button,
            // and its label follows the removed state as pages change.
            imgDownTime.setBackgroundResource(R.drawable.img_remove_error);
            tvDownTime.setText(tvDownTime.getContext().getString(R.string.copy_java_do_exam_activity_003));

            layoutDownTime.setOnClickListener(this::onRemoveWrongTap);

            layoutTypeDesc.setVisibility(View.GONE);

            loadQuestionsByType(chooseType);
        } else {
            // 考试：试题来自 JSON
            try {
                // A null or empty parse result closes the page. A parse exception also closes it
                // after logging.
                List<ExamJsonBean> spList = new Gson().fromJson(examJson, new TypeToken<List<ExamJsonBean>>() {
                }.getType());
                if (spList == null || spList.isEmpty()) {
                    AppUtils.showToast(this, getString(R.string.copy_java_do_exam_activity_024));
                    finish();
                    return;
                }
                examList.addAll(spList);
                originalExamList.addAll(examList);
                // An exam time of 0 becomes one minute per question before the countdown starts,
                // so 30 questions get 30 minutes.
                if (examMinutes == 0) {
                    examMinutes = examList.size();
                }

                // The countdown starts before the pager is built, and the first question's voice
                // is prewarmed afterwards.
                startCountdown();

                setupPager();

                playListenForCurrent();
            } catch (Exception sp) {
                Log.e("examapp", "examJson 解析失败", sp);
                AppUtils.showToast(this, getString(R.string.copy_java_do_exam_activity_025));
                finish();
            }

        }

        // With type descriptions on, the description panel covers the page and the bottom bar
        // stays hidden until "begin answer" is tapped.
        if (showTypeDesc) {
            // 设置了试卷类型描述
            layoutTypeDesc.setVisibility(View.VISIBLE);

            hideBottomBar();

        }

        ivNavBack.setOnClickListener(this::onNavBackClick);

        // 退出确认：「离开」关闭页面；「继续答题」关闭弹窗
        leaveDialog = new LeranHintDialog(mContext,
                "试卷未交卷，确认离开吗？", "离开", "继续答题");
        // "Leave" closes the page. "Continue" closes the dialog and also hides the answer card.
        leaveDialog.setOkListener(this::onLeaveConfirm);
        leaveDialog.setLeftListener(this::onLeaveCancel);

        // On the JSON path this runs after setupPager, so the first question shows this
        // not-collected look until the next page selection calls updateCollectState.
        imgCollect.setImageResource(R.drawable.ic_fav_off_v2);
        tvCollectState.setText(tvCollectState.getContext().getString(R.string.copy_java_do_exam_activity_004));
        tvCollectState.setTextColor(mContext.getResources().getColor(R.color.color_brand_deep));
        // Fallback of one minute per question, e.g. 30 questions → 30 minutes. On the JSON path
        // the same fallback is applied before startCountdown above.
        if (examMinutes == 0 && examList != null && examList.size() > 0) {
            examMinutes = examList.size();
        }

        bindActions();
    }

    /**
     * 初始化 ViewPager 与作答记录
     */
    private void setupPager() {
        // An empty list only dismisses the loading dialog and shows a toast; no adapter or
        // listener is created.
        if (examList != null && examList.size() != 0) {
            updateTypeTag(examList.get(currentIndex).getType() == null ? "0" : examList.get(currentIndex).getType(), 0);
            // The same constructor slot gets isTry for exams and isLook for wrong and collected
            // redos.
            pagerAdapter = chooseType == 0 ? new SelmeTroPagerAdapter(this, examList, isTry)
                    : new SelmeTroPagerAdapter(this, examList, isLook);
            // Answers are forced visible for view-only entries and for recite mode. examMode tells
            // the adapter whether answers wait for submission.
            pagerAdapter.setForceAnswerShown(isLook || showAnswers);
            pagerAdapter.setExamMode(examMode);
            pagerAdapter.setFinishCallback(() -> autoNextPage());
            updateCollectState(0);
            // answerMaps is rebuilt as one map per question in examList order. The answer and
            // answer_label keys are not set here; the rest of this class reads them as the user's
            // choice. start_time is the same moment for every question.
            answerMaps.clear();
            for (ExamJsonBean bean : examList) {
                HashMap<String, String> map = new HashMap<>();
                map.put("question_id", bean.getId());
                map.put("correct_answer", bean.getAnswer());
                map.put("type", bean.getType());
                map.put("typeName", bean.getQuestionClassName());
                map.put("isDisplay", String.valueOf(bean.getIsDisplay()));
                map.put("start_time", String.valueOf(System.currentTimeMillis()));
                answerMaps.add(map);
            }
            pagerAdapter.setAnswerRecords(answerMaps);
            viewPager.setAdapter(pagerAdapter);
            // Keeps up to five pages on each side of the current one alive, so nearby pages are
            // not rebuilt while swiping.
            viewPager.setOffscreenPageLimit(5);
            tvTypeDescTitle.setText(examList.get(0).getQuestionClassName() == null ? "" : examList.get(0).getQuestionClassName());
            tvTypeDescContent.setText(examList.get(0).getQuestionClassDescribe() != null
                    ? examList.get(0).getQuestionClassDescribe() : "");
            LoadingDialogs.dismiss(loadDialog);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                    // States 0, 1 and 2 are idle, dragging and settling. A drag clears
                    // pageSettling and a settle sets it. Reaching idle on the last page with no
                    // settle in between means the user pulled past the end without the page
                    // moving, which marks the course as done and opens the card. A normal swipe
                    // onto the last page passes through settling and does not open it.
                    if (state != 0) {
                        if (state == 1) {
                            pageSettling = false;
                            return;
                        }
                        if (state != 2) {
                            return;
                        }
                    } else if (viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1 && !pageSettling) {
                        // 最后一题继续向后滑：弹出答题卡
                        if (!committed && !lookOnly) {
                            courseAllDone = true;
                            showAnswerCard(true, false);
                        }
                    }
                    pageSettling = true;
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    if (currentIndex == examList.size()) {
                        viewPager.setCurrentItem(currentIndex + 1, true);
                    }
                }

                @Override
                public void onPageSelected(int position) {
                    // Pages whose question has a null type skip every update here, including
                    // currentIndex.
                    if (position != examList.size()
                            && examList.get(position).getType() != null) {
                        // Shows the type-description panel when a new type section starts, but
                        // only in answer mode, while the panel is hidden and descriptions are
                        // enabled.
                        if (examList.get(position).getIsDisplay() == 1
                                && layoutTypeDesc.getVisibility() == View.GONE && !showAnswers && showTypeDesc) {
                            layoutTypeDesc.setVisibility(View.VISIBLE);
                            tvTypeDescTitle.setText(examList.get(position).getQuestionClassName());
                            tvTypeDescContent.setText(examList.get(position).getQuestionClassDescribe());
                        }
                        currentIndex = position;
                        refreshMarks();
                        playListenForCurrent();
                        try {
                            if (annotateView != null && annotateView.getVisibility() == View.VISIBLE) {
                                updateAnnotateKey();
                            }
                        } catch (Exception ignored) { }
                        try {
                            View overlay = findViewById(R.id.tv_ai_keyword_overlay);
                            if (overlay != null) {
                                overlay.setVisibility(View.GONE);
                            }
                        } catch (Exception ignored) { }
                        try {
                            if (tvPage != null && examList != null) {
                                tvPage.setText(getString(R.string.copy_java_do_exam_activity_033)
                                        + (position + 1) + " / " + examList.size()
                                        + getString(R.string.copy_java_do_exam_activity_034));
                            }
                        } catch (Exception ignored) { }
                        try {
                            View progress = findViewById(R.id.progress_exam);
                            if (progress instanceof ProgressBar) {
                                ProgressBar bar = (ProgressBar) progress;
                                // Progress is scaled by 100 with one extra step. For example, 10
                                // questions at position 4 give 500 out of 1100.
                                int max = (examList.size() + 1) * 100;
                                bar.setMax(max);
                                bar.setProgress(Math.min(max, (position + 1) * 100));
                            }
                        } catch (Exception e) {
                            Log.e("examapp", "答题进度条更新异常", e);
                        }
                        updateCollectState(position);
                        String type = examList.get(currentIndex).getType() == null
                                ? "0" : examList.get(currentIndex).getType();
                        updateTypeTag(type, position);
                        // Wrong and collected redos relabel the timer area according to the
                        // question's removed state.
                        if (chooseType != 0) {
                            if (examList.get(position).isRemoved()) {
                                tvDownTime.setText(tvDownTime.getContext().getString(R.string.copy_java_do_exam_activity_009));
                            } else {
                                tvDownTime.setText(tvDownTime.getContext().getString(R.string.copy_java_do_exam_activity_010));
                            }
                        }
                        // Voice follows manual swipes only. Jumps made by the player itself are
                        // excluded through programmaticScroll.
                        if (listenMode && !programmaticScroll && listenPlayer != null) {
                            listenPlayer.startFrom(position);
                        }
                    }
                }
            });
            return;
        }
        LoadingDialogs.dismiss(loadDialog);
        AppUtils.postToast(getString(R.string.copy_java_do_exam_activity_032));
    }

    private void refreshMarks() {
    }

    /**
     * 错题（type=1）或收藏（其它）题目加载
     */
    private void loadQuestionsByType(int type) {
        // On success the lists are filled and the pager is built, and the loading dialog is
        // dismissed in onFinal. An empty result closes the page with a toast.
        DataObserver<ArrayList<ExamJsonBean>> observer = new DataObserver<ArrayList<ExamJsonBean>>() {
            @Override
            public void onFinal() {
                super.onFinal();
                LoadingDialogs.dismiss(loadDialog);
            }

            @Override
            public void onSubscribe(Disposable disposable) {
                addDisposables(disposable);
            }

            @Override
            public void onSuccess(ArrayList<ExamJsonBean> list) {
                if (list != null && list.size() > 0) {
                    examList.clear();
                    examList.addAll(list);
                    originalExamList.addAll(examList);
                    setupPager();
                    playListenForCurrent();
                } else {
                    LoadingDialogs.dismiss(loadDialog);
                    AppUtils.showToast(SelmeTroActivity.this, getString(R.string.copy_java_do_exam_activity_032));
                    finish();
                }
            }
        };
        // Type 1 asks for wrong-question details; any other type asks for collected-question
        // details.
        if (type == 1) {
            ApiClients.getInstance().queryErrorDetail(courseCategoryId, courseId, examId, userId)
                    .compose(RxSchedulers.applySchedulers()).subscribe(observer);
        } else {
            ApiClients.getInstance().queryCollectDetail(courseCategoryId, courseId, examId, userId)
                    .compose(RxSchedulers.applySchedulers()).subscribe(observer);
        }
    }

    /**
     * 拉取试卷详情后初始化考试UI
     *
     * @param uEId user_exam_id
     */
    private void loadExamDetail(String uEId) {
        // Loads the exam by its user exam id with the stored user id, then runs initExamUi from
        // the response. A null body only shows a toast. Every failure path dismisses the loading
        // dialog.
        loadDialog = LoadingDialogs.show(this);
        ApiClients.getInstance().queryExamDetail(AppPreferences.getInstance().getStringOrEmpty("user_id"), uEId)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<ExamInfoBean>() {
                    @Override
                    public void onSuccess(ExamInfoBean bean) {
                        if (bean != null) {
                            examJson = bean.getJson();
                            examTitle = bean.getTitle();
                            courseId = bean.getCourseId();
                            examId = bean.getId();
                            examMinutes = bean.getExamTime();
                            // This is the only place showTypeDesc is set. The exam time comes from
                            // the server here, and 0 becomes one minute per question in
                            // initExamUi.
                            showTypeDesc = bean.getIsDisplay() == 1;
                            initExamUi();
                        } else {
                            LoadingDialogs.dismiss(loadDialog);
                            AppUtils.postToast(getString(R.string.copy_java_do_exam_activity_077));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        Log.d("examDetails", String.valueOf(e.getMessage()));
                        LoadingDialogs.dismiss(loadDialog);
                    }

                    @Override
                    public void onFinal() {
                        super.onFinal();
                        LoadingDialogs.dismiss(loadDialog);
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        super.onNetError(code, msg);
                        Log.d("examDetails", String.valueOf(msg));
                        LoadingDialogs.dismiss(loadDialog);
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addDisposables(disposable);
                    }
                });
    }

    /**
     * Confirming the leave dialog closes it and finishes without submitting.
     */
    private void onLeaveConfirm() { leaveDialog.dismiss(); finish(); }

    /**
     * Continuing also hides the answer card, so the user returns straight to the questions.
     */
    private void onLeaveCancel() {
        llAnswerCard.setVisibility(View.GONE);
        leaveDialog.dismiss();
    }

    /**
     * Both pager refreshes swallow errors and do nothing before the adapter exists.
     */
    private void notifyPagerChanged() {
        try { PagerAdapter adapter = pagerAdapter; if (adapter != null) adapter.notifyDataSetChanged(); } catch (Exception ignore) { }
    }

    /**
     * Only rebuilds the pages; setFontScale saves the new scale to preferences before calling
     * this.
     */
    private void applyFontScale() {
        try {
            PagerAdapter adapter = pagerAdapter;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception ignore) { }
    }

    /**
     * The close icon is set here unless the user has already swiped past the end. Click handlers
     * for close, begin, more, collect and the answer card are bound once per run.
     */
    private void bindActions() {
        try {
            if (!courseAllDone) {
                imgBack.setImageResource(R.drawable.img_subject_close);
            }
            imgBack.setOnClickListener(this::onCloseClick);
            tvBeginAnswer.setOnClickListener(this::onBeginAnswer);
        } catch (Exception e) {
            e.printStackTrace();
            LoadingDialogs.dismiss(loadDialog);
        }
        if (ivNavMore != null) {
            ivNavMore.setOnClickListener(this::onMoreClick);
        }
        // VIP 横幅：非 VIP 且触点允许时显示
        try {
            // The VIP banner is visible only for non-VIP users when the touch point allows it, and
            // each display is recorded. The close button hands the touch key and the banner to
            // VipTouch.
            View vipBanner = findViewById(R.id.ll_vip_banner);
            View vipBannerBtn = findViewById(R.id.tv_vip_banner_btn);
            if (vipBanner != null) {
                boolean isVip = CoinManager.isVip(this);
                final String bannerTouch = VipTouch.touchExamBanner();
                boolean showBanner = !isVip && VipTouch.shouldShow(this, bannerTouch);
                vipBanner.setVisibility(showBanner ? View.VISIBLE : View.GONE);
                if (showBanner) VipTouch.markShown(bannerTouch);
                vipBanner.setOnClickListener(this::onVipBannerClick);
                if (vipBannerBtn != null) vipBannerBtn.setOnClickListener(this::onVipButtonClick);
                final View fb = vipBanner;
                View vipClose = findViewById(R.id.iv_vip_banner_close);
                if (vipClose != null) {
                    vipClose.setOnClickListener(vv -> closeVipBanner(bannerTouch, fb, vv));
                }
            }
            // 横幅文案可配置，缺省回落资源文案
            TextView vipSlogan = (TextView) findViewById(R.id.tv_vip_banner_slogan);
            // Banner texts come from configuration, falling back to the resource strings.
            if (vipSlogan != null) {
                vipSlogan.setText(UiLabels.copy(this, "do_exam", "vip_title", R.string.copy_do_exam_vip_slogan));
            }
            TextView vipSub = (TextView) findViewById(R.id.tv_vip_banner_sub);
            if (vipSub != null) {
                vipSub.setText(UiLabels.copy(this, "do_exam", "vip_subtitle", R.string.copy_do_exam_vip_sub));
            }
        } catch (Exception ignore) {
        }

        findViewById(R.id.ll_collect).setOnClickListener(this::onCollectClick);
        findViewById(R.id.tv_answer_card).setOnClickListener(this::onOpenCardClick);
    }

    private static void closeVipBanner(String bannerTouch, View banner, View v) {
        VipTouch.close(bannerTouch, banner);
    }

    /**
     * Hides the type description and reveals the bottom bar that was hidden when descriptions are
     * enabled.
     */
    private void onBeginAnswer(View v) {
        layoutTypeDesc.setVisibility(View.GONE);
        tvBeginAnswer.setText(tvBeginAnswer.getContext().getString(R.string.copy_java_do_exam_activity_005));
        showBottomBar();
    }

    private void hideBottomBar() {
        try {
            findViewById(R.id.layoutSelmeTroBottom).setVisibility(View.GONE);
        } catch (Exception ignore) { }
    }

    private void showBottomBar() {
        try {
            findViewById(R.id.layoutSelmeTroBottom).setVisibility(View.VISIBLE);
        } catch (Exception ignore) { }
    }

    private void onVipBannerClick(View v) {
        openVipCenter();
    }

    private void onVipButtonClick(View v) {
        openVipCenter();
    }

    private void openVipCenter() {
        try {
            VipTouch.goVipCenter(this, "exam_banner");
        } catch (Exception e) {
            AppUtils.showToast(this, getString(R.string.copy_java_do_exam_activity_050));
        }
    }

    private void onOpenCardClick(View v) {
        showAnswerCard(true, false);
    }

    /**
     * After the user has swiped past the end without submitting, closing the card asks before
     * leaving. Otherwise it only hides the card.
     */
    private void onCloseClick(View v) {
        if (courseAllDone && !committed) {
            leaveDialog.show();
        } else {
            llAnswerCard.setVisibility(View.GONE);
        }
    }

    /**
     * While answers are shown, this goes straight to the report through showAnswerCard(false,
     * false). Otherwise it asks before leaving, and view-only entries close at once.
     */
    private void onNavBackClick(View v) {
        if (showAnswers) {
            showAnswerCard(false, false);
        } else if (!isLook) {
            leaveDialog.show();
        } else {
            finish();
        }
    }

    private void onMoreClick(View v) {
        showMoreSheet();
    }

    /**
     * Collecting is a toggle: an already-collected question is removed by its collect id, anything
     * else is collected. A missing or out-of-range question shows a toast.
     */
    private void onCollectClick(View v) {
        try {
            if (examList != null && examList.size() > 0 && currentIndex >= 0 && currentIndex < examList.size()) {
                if (examList.get(currentIndex).getIsCollect() == 1) {
                    cancelCollect(examList.get(currentIndex).getCollectQuestionId());
                    return;
                }
                collectQuestion(courseId, userId, examId, examList.get(currentIndex).getId());
                return;
            }
            AppUtils.showToast(this, getString(R.string.copy_java_do_exam_activity_026));
        } catch (Exception e) {
            Log.e("examapp", "收藏异常", e);
            AppUtils.showToast(this, getString(R.string.copy_java_do_exam_activity_028));
        }
    }

    private void cancelCollect(String collectQuestionId) {
        QuestionCollectHelper.cancelCollect(this, collectQuestionId, (ok, msg) -> onCancelCollectResult(ok, msg));
    }

    /**
     * A failed result changes nothing. A returned collect id is stored so a later cancel can use
     * it.
     */
    private void onCollectSuccess(boolean ok, String collectId) {
        if (!ok) {
            return;
        }
        if (examList != null && currentIndex >= 0 && currentIndex < examList.size()) {
            examList.get(currentIndex).setIsCollect(1);
            // With no id returned, the question keeps its previous collect id.
            if (collectId != null && !collectId.isEmpty()) {
                examList.get(currentIndex).setCollectQuestionId(collectId);
            }
        }
        imgCollect.setImageResource(R.drawable.ic_fav_on_v2);
        tvCollectState.setText(tvCollectState.getContext().getString(R.string.copy_java_do_exam_activity_019));
        tvCollectState.setTextColor(mContext.getResources().getColor(R.color.color_brand_deep));
        refreshCollectUi();
    }

    /**
     * Both outcomes mark the current question as not collected and reset the icon. ok and msg are
     * not read.
     */
    private void onCancelCollectResult(boolean ok, String msg) {
        if (examList != null && currentIndex >= 0 && currentIndex < examList.size()) {
            examList.get(currentIndex).setIsCollect(0);
        }
        imgCollect.setImageResource(R.drawable.ic_fav_off_v2);
        tvCollectState.setText(tvCollectState.getContext().getString(R.string.copy_java_do_exam_activity_020));
        tvCollectState.setTextColor(mContext.getResources().getColor(R.color.color_brand_deep));
        refreshCollectUi();
    }

    /**
     * Both timer-area handlers need currentIndex to point into examList, and they skip questions
     * that are already removed.
     */
    private void onRemoveWrongTap(View v) {
        if (!examList.get(currentIndex).isRemoved()) {
            removeWrongQuestion();
        }
    }

    private void onBackClick(View v) {
        if (!examList.get(currentIndex).isRemoved()) {
            removeWrongQuestion();
        }
    }

    private void onExamModeClick(View v) {
        switchMode(true, true);
    }

    private void onReciteModeClick(View v) {
        switchMode(false, true);
    }

    /**
     * Flips between answer and recite mode, clearing the current answer when entering recite.
     */
    private void toggleRecite() {
        switchMode(!examMode, true);
    }

    /**
     * 切换答题/背题模式：背题直接显示答案，答题交卷后出答案
     */
    private void switchMode(boolean toExam, boolean resetAnswer) {
        // Switches are locked: a second tap within 500 ms, or any tap before the adapter exists,
        // is ignored. Voice mode always ends on a switch.
        if (modeSwitching || pagerAdapter == null) {
            return;
        }
        modeSwitching = true;
        try {
            examMode = toExam;
            listenMode = false;
            stopListenAndTts();
            refreshModeTabs();
            String hint = toExam
                    ? "\u5df2\u5207\u6362\u4e3a\u7b54\u9898\u6a21\u5f0f\uff08\u4ea4\u5377\u540e\u51fa\u7b54\u6848\uff09"
                    : "\u5df2\u5207\u6362\u4e3a\u80cc\u9898\u6a21\u5f0f\uff08\u76f4\u63a5\u663e\u793a\u7b54\u6848\uff09";
            try {
                AppUtils.showToast(this, hint);
            } catch (Exception ignored) { }
            // Answer mode hides answers until submission. Recite mode shows them and can first
            // clear the current question's answer.
            if (toExam) {
                showAnswers = false;
                if (pagerAdapter == null) {
                    return;
                }
                pagerAdapter.setForceAnswerShown(false);
                pagerAdapter.setExamMode(true);
                pagerAdapter.setReviewMode(false);
            } else {
                showAnswers = true;
                if (resetAnswer) {
                    resetCurrentAnswer();
                }
                if (pagerAdapter == null) {
                    return;
                }
                pagerAdapter.setForceAnswerShown(true);
                pagerAdapter.setExamMode(false);
                pagerAdapter.setReviewMode(true);
            }
            pagerAdapter.notifyDataSetChanged();
        } finally {
            // The lock is released on the main looper 500 ms later. Because this is in finally, it
            // happens even when a branch returns early.
            new Handler(Looper.getMainLooper()).postDelayed(() -> resetModeSwitch(), 500L);
        }
    }

    /**
     * 清空当前题的作答
     */
    private void resetCurrentAnswer() {
        // Uses the pager's current item and writes empty strings rather than removing the keys.
        // Full answers then report the question as unanswered (3), while isAllAnswered still
        // counts it as answered.
        try {
            int position = viewPager.getCurrentItem();
            if (answerMaps == null || position < 0 || position >= answerMaps.size()) {
                return;
            }
            HashMap<String, String> map = answerMaps.get(position);
            if (map != null) {
                map.put("answer_label", "");
                map.put("answer", "");
            }
            if (pagerAdapter != null) {
                pagerAdapter.setAnswerRecords(answerMaps);
                pagerAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            Log.e("examapp", "切换模式重置作答异常", e);
        }
    }

    private void resetModeSwitch() {
        modeSwitching = false;
    }

    // 顶部「答题 / 背题 / 语音」切换，仅考试（chooseType 0）展示

    private void setupModeToggle() {
        // The answer/recite/voice switch is shown for exams only; other chooseTypes hide it and
        // bind nothing.
        try {
            View toggle = findViewById(R.id.layout_mode_toggle);
            if (chooseType != 0) {
                if (toggle != null) toggle.setVisibility(View.GONE);
                return;
            }
            TextView tabExam = (TextView) findViewById(R.id.tv_mode_exam);
            TextView tabRecite = (TextView) findViewById(R.id.tv_mode_recite);
            TextView tabVoice = (TextView) findViewById(R.id.tv_mode_voice);
            if (tabExam != null) tabExam.setOnClickListener(this::onExamModeClick);
            if (tabRecite != null) tabRecite.setOnClickListener(this::onReciteModeClick);
            if (tabVoice != null) tabVoice.setOnClickListener(this::onVoiceModeClick);
            refreshModeTabs();
        } catch (Exception ignored) { }
    }

    private void onVoiceModeClick(View v) {
        startListenMode();
    }

    /**
     * 标记/取消标记当前题
     */
    private void toggleMark() {
        // Marks are kept by position in markedPositions. The answer card reads them through the
        // "marked" flag stamped in showAnswerCard. An invalid position only shows a toast.
        try {
            if (examList != null && !examList.isEmpty() && currentIndex >= 0 && currentIndex < examList.size()) {
                String msg;
                if (markedPositions.contains(currentIndex)) {
                    markedPositions.remove(currentIndex);
                    refreshMarks();
                    msg = getString(R.string.copy_java_do_exam_activity_030);
                } else {
                    markedPositions.add(currentIndex);
                    refreshMarks();
                    msg = getString(R.string.copy_java_do_exam_activity_031);
                }
                AppUtils.showToast(this, msg);
                return;
            }
            AppUtils.showToast(this, getString(R.string.copy_java_do_exam_activity_029));
        } catch (Exception ignored) { }
    }

    /**
     * 更多菜单
     */
    private void showMoreSheet() {
        // Builds the "more" sheet fresh each time, so row values reflect the current mark, mode
        // and voice state. Switch rows read their state through suppliers. Font changes go through
        // settingsHost.
        try {
            String markValue = getString(markedPositions.contains(Integer.valueOf(currentIndex))
                    ? R.string.copy_qm_marked : R.string.copy_qm_unmarked);
            QuestionMoreSheet.builder(this).addGroup(getString(R.string.copy_qm_group_action))
                    .addNavRow("mark", getString(R.string.copy_de_more_mark), markValue, () -> toggleMark())
                    .addActionRow("fix", labelOrDefault("fix", R.string.copy_java_do_exam_activity_052), () -> showErrorReportDialog())
                    .addActionRow("share", getString(R.string.copy_de_more_share), () -> onShareClick())
                    .end()
                    .addGroup(getString(R.string.copy_qm_group_mode))
                    .addNavRow("recite", getString(R.string.copy_de_more_recite),
                            getString(examMode ? R.string.copy_qm_value_on : R.string.copy_qm_value_off),
                            () -> toggleRecite())
                    .addActionRow("speak", getString(R.string.copy_de_more_speak), () -> startListenMode())
                    .end()
                    .addGroup(getString(R.string.copy_qm_group_tool))
                    .addSwitchRow("annotate", getString(R.string.copy_de_more_annotate),
                            getString(R.string.copy_qm_value_on), getString(R.string.copy_qm_value_off),
                            () -> isAnnotating(), on -> onAnnotateToggled(on))
                    .addActionRow("calculator", getString(R.string.copy_de_more_calc), () -> showCalculator())
                    .end()
                    .addGroup(getString(R.string.copy_qm_group_display))
                    .addPlainRow("font", getString(R.string.copy_qm_font_size))
                    .addSwitchRow("night", getString(R.string.copy_qm_night_mode),
                            getString(R.string.copy_qm_value_on), getString(R.string.copy_qm_value_off),
                            () -> isNightMode(), on -> setNightMode(on))
                    .addSwitchRow("eye", getString(R.string.copy_qm_eye_mode),
                            getString(R.string.copy_qm_value_on), getString(R.string.copy_qm_value_off),
                            () -> isEyeMode(), on -> setEyeMode(on))
                    .addNavRow("voice", getString(R.string.copy_qm_voice_settings), voiceSummary(), () -> showListenSettings())
                    .addActionRow("practice", getString(R.string.copy_qm_practice_settings), () -> showPracticeSettings())
                    .end()
                    .setSettingsHost(settingsHost)
                    .build()
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 配置文案优先，缺省回落资源文案
     */
    private String labelOrDefault(String key, int fallbackRes) {
        // A configured label is used only when it is not blank; otherwise the resource text is
        // returned, including when the lookup throws.
        try {
            LinkedHashMap<String, String> map = RenderConfigProvider.keyedLabels(this, "do_exam");
            if (map != null) {
                String label = map.get(key);
                if (label != null && !label.trim().isEmpty()) {
                    return label;
                }
            }
        } catch (Throwable ignored) { }
        return getString(fallbackRes);
    }

    private String voiceSummary() {
        try {
            return ListenVoicePack.getStatusLabel(this);
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Configured labels are returned in their stored order, falling back to the default levels.
     * Their count can differ from FONT_SCALES, so setFontScale clamps the label index.
     */
    private String[] fontSizeLabels() {
        try {
            LinkedHashMap<String, String> map = RenderConfigProvider.keyedLabels(this, "font_size");
            if (map != null && !map.isEmpty()) {
                return map.values().toArray(new String[0]);
            }
        } catch (Throwable ignored) { }
        return UiLabels.fontSizeLevels();
    }

    /**
     * 与已保存缩放最接近的字号档位
     */
    private int currentFontIndex() {
        // Picks the level nearest to the stored scale. A stored 1.2 gives differences 0.35, 0.2,
        // 0.05 and 0.1, so index 2. The default 1.0 gives index 1.
        float scale = AppPreferences.getInstance().getFloat("exam_font_scale", 1.0F);
        int best = 1;
        float bestDiff = Float.MAX_VALUE;
        for (int i = 0; i < FONT_SCALES.length; i++) {
            float diff = Math.abs(FONT_SCALES[i] - scale);
            if (diff < bestDiff) {
                best = i;
                bestDiff = diff;
            }
        }
        return best;
    }

    private void setFontScale(int index) {
        try {
            // An invalid index falls back to level 1, which is scale 1.0.
            if (index < 0 || index >= FONT_SCALES.length) {
                index = 1;
            }
            AppPreferences.getInstance().putFloat("exam_font_scale", FONT_SCALES[index]);
            String[] labels = fontSizeLabels();
            // The label index is clamped, so with three labels, index 3 shows labels[2].
            AppUtils.showToast(this, getString(R.string.copy_java_do_exam_activity_046)
                    + labels[Math.max(0, Math.min(index, labels.length - 1))]);
            applyFontScale();
        } catch (Exception ignored) { }
    }

    /**
     * Eye mode and night mode exclude each other in preferences: turning one on stores the other
     * as off. Colors are applied directly to the root, pager, bottom bar and page counter.
     */
    private void setEyeMode(boolean on) {
        try {
            AppPreferences.getInstance().putBoolean("exam_eye_mode", on);
            if (on) {
                AppPreferences.getInstance().putBoolean("exam_night_mode", Boolean.FALSE);
                applyEyeTheme(true);
            } else {
                applyEyeTheme(false);
            }
            notifyPagerChanged();
            AppUtils.showToast(this, getString(on ? R.string.copy_qm_eye_on : R.string.copy_qm_eye_off));
        } catch (Exception ignored) { }
    }

    /**
     * Same rules as setEyeMode, with night colors. Turning it off restores a white background and
     * the default text color.
     */
    private void setNightMode(boolean on) {
        try {
            AppPreferences.getInstance().putBoolean("exam_night_mode", on);
            if (on) {
                AppPreferences.getInstance().putBoolean("exam_eye_mode", Boolean.FALSE);
                applyNightTheme(true);
            } else {
                applyNightTheme(false);
            }
            notifyPagerChanged();
            AppUtils.showToast(this, getString(on ? R.string.copy_qm_night_on : R.string.copy_qm_night_off));
        } catch (Exception ignored) { }
    }

    /**
     * Only these four views are recolored; the pages are asked to redraw by the caller.
     */
    private void applyEyeTheme(boolean on) {
        try {
            int color;
            if (on) {
                color = getResources().getColor(R.color.color_eye_bg);
            } else {
                color = getResources().getColor(R.color.white);
            }
            int textColor = on ? getResources().getColor(R.color.color_eye_text)
                    : getResources().getColor(R.color.color_3333);
            View root = findViewById(R.id.root_do_exam);
            if (root != null) {
                root.setBackgroundColor(color);
            }
            View pager = findViewById(R.id.viewPagerSelmeTro);
            if (pager != null) {
                pager.setBackgroundColor(color);
            }
            View bottom = findViewById(R.id.layoutSelmeTroBottom);
            if (bottom != null) {
                bottom.setBackgroundColor(color);
            }
            TextView page = (TextView) findViewById(R.id.tvExamPage);
            if (page != null) {
                page.setTextColor(textColor);
            }
        } catch (Exception ignored) { }
    }

    private void applyNightTheme(boolean on) {
        try {
            int color;
            if (on) {
                color = getResources().getColor(R.color.color_night_bg);
            } else {
                color = getResources().getColor(R.color.white);
            }
            int textColor = on ? getResources().getColor(R.color.color_night_text)
                    : getResources().getColor(R.color.color_3333);
            View root = findViewById(R.id.root_do_exam);
            if (root != null) {
                root.setBackgroundColor(color);
            }
            View pager = findViewById(R.id.viewPagerSelmeTro);
            if (pager != null) {
                pager.setBackgroundColor(color);
            }
            View bottom = findViewById(R.id.layoutSelmeTroBottom);
            if (bottom != null) {
                bottom.setBackgroundColor(color);
            }
            TextView page = (TextView) findViewById(R.id.tvExamPage);
            if (page != null) {
                page.setTextColor(textColor);
            }
        } catch (Exception ignored) { }
    }

    private void onShareClick() {
        try {
            shareCurrentQuestion();
        } catch (Exception e) {
            Log.e("examapp", "分享按钮异常", e);
            AppUtils.showToast(this, getString(R.string.copy_java_do_exam_activity_037));
        }
    }

    /**
     * The share summary is the first 60 characters of the raw question content. After sharing, the
     * question at this position is sent to collect through shareQuestion.
     */
    private void shareCurrentQuestion() {
        try {
            int position = viewPager.getCurrentItem();
            if (examList == null || examList.isEmpty() || position >= examList.size()) {
                Toast.makeText(context, context.getString(R.string.copy_java_do_exam_activity_021), Toast.LENGTH_SHORT).show();
                return;
            }
            ExamJsonBean bean = examList.get(position);
            bean.getContent();
            if (bean.getLstQuestionAnswer() != null) {
                for (ExamJsonBean.LstQuestionAnswerBean option : bean.getLstQuestionAnswer()) {
                    option.getLabel();
                    option.getContent();
                }
            }
            if (!examMode || showAnswers) {
                bean.getAnswer();
                if (bean.getAnalysis() != null && !bean.getAnalysis().isEmpty()) {
                    bean.getAnalysis();
                }
            }
            String content = bean.getContent() == null ? "" : bean.getContent();
            // For example, 150 characters of content share only characters 0 to 59.
            String summary = content.length() > 60 ? content.substring(0, 60) : content;
            String chooserTitle = getString(R.string.share_chooser_question);
            String timelineTitle = getString(R.string.share_timeline_title);
            String questionId = examList.get(position).getId() != null ? examList.get(position).getId() : "";
            ShareCenter.shareWithPermission(this, chooserTitle, timelineTitle, summary, "question_share", "do_exam", questionId,
                    () -> shareQuestion(position));
        } catch (Exception e) {
            Log.e("examapp", "分享题目异常", e);
            Toast.makeText(context, context.getString(R.string.copy_java_do_exam_activity_022), Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isAnnotating() {
        View view = annotateView;
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * The switch value is ignored and the layer is simply toggled, so the switch stays correct
     * only while it matches the layer's visibility.
     */
    private void onAnnotateToggled(boolean on) {
        toggleAnnotate();
    }

    /**
     * 打开/关闭批注层
     */
    private void toggleAnnotate() {
        // The layer is looked up and its buttons are bound on the first call only. If the view is
        // missing, the field stays null and the next call tries again.
        try {
            if (annotateView == null) {
                ExamAnnotateView view = (ExamAnnotateView) findViewById(R.id.view_annotate);
                annotateView = view;
                if (view == null) {
                    return;
                }
                view.loadDraft();
                findViewById(R.id.tv_annotate_undo).setOnClickListener(this::onAnnotateUndo);
                findViewById(R.id.tv_annotate_redo).setOnClickListener(this::onAnnotateRedo);
                findViewById(R.id.tv_annotate_clear).setOnClickListener(this::onAnnotateClear);
                findViewById(R.id.tv_annotate_save).setOnClickListener(this::onAnnotateSave);
            }
            View bar = findViewById(R.id.ll_annotate_bar);
            // Showing raises the layer and its bar above the pages and switches to the current
            // question's drawing. Hiding saves the draft.
            boolean show = annotateView.getVisibility() != View.VISIBLE;
            annotateView.setVisibility(show ? View.VISIBLE : View.GONE);
            if (bar != null) {
                bar.setVisibility(show ? View.VISIBLE : View.GONE);
            }
            Toast toast;
            if (show) {
                annotateView.setZ(1.0F);
                if (bar != null) {
                    bar.setZ(2.0F);
                }
                updateAnnotateKey();
                toast = Toast.makeText(this, getString(R.string.copy_de_more_annotate), Toast.LENGTH_SHORT);
            } else {
                annotateView.saveDraft();
                toast = Toast.makeText(this, getString(R.string.copy_annotate_off), Toast.LENGTH_SHORT);
            }
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 批注按题目 id 区分
     */
    private void updateAnnotateKey() {
        // Annotations are kept per question id. A null bean falls back to the position, and a null
        // id is passed through String.valueOf.
        try {
            if (annotateView != null && examList != null && currentIndex >= 0 && currentIndex < examList.size()) {
                ExamJsonBean bean = examList.get(currentIndex);
                annotateView.setKey(bean == null ? String.valueOf(currentIndex) : String.valueOf(bean.getId()));
            }
        } catch (Exception ignored) { }
    }

    /**
     * These handlers are bound only after the layer has been found, so annotateView is set when
     * they run.
     */
    private void onAnnotateUndo(View v) {
        annotateView.undo();
    }

    private void onAnnotateRedo(View v) {
        annotateView.redo();
    }

    private void onAnnotateClear(View v) {
        annotateView.clear();
    }

    private void onAnnotateSave(View v) {
        annotateView.saveDraft();
        Toast.makeText(this, getString(R.string.copy_annotate_saved), Toast.LENGTH_SHORT).show();
    }

    private void showCalculator() {
        new CalculatorDialog(this).show();
    }

    /**
     * The settings dialog's callback restarts the current question through goNextIfAnswered.
     */
    private void showPracticeSettings() {
        try {
            new PracticeSettingDialog(this, () -> resetFromSettings()).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean resetFromSettings() {
        return goNextIfAnswered();
    }

    private void showListenSettings() {
        ListenSettingsDialog.showListenSettings(this, () -> onListenSettingsChanged());
    }

    /**
     * Refreshes the voice bar after a settings change, and replays the current question when voice
     * mode is active.
     */
    private void onListenSettingsChanged() {
        if (listenBar != null) {
            listenBar.refreshControls();
        }
        if (listenMode) {
            ensureListenPlaying();
        }
    }

    /**
     * Never returns null: a missing intent or missing extras give a new empty Bundle.
     */
    private Bundle intentArgs() {
        Intent intent = getIntent();
        Bundle bundle;
        if (intent == null) {
            bundle = null;
        } else {
            bundle = intent.getExtras();
        }
        return bundle == null ? new Bundle() : bundle;
    }

    /**
     * A request from another module to generate and play speech. When the extra with the lines is
     * present, generation starts on a named background thread and true is returned, so onCreate
     * skips the whole exam setup.
     */
    private boolean handleListenIntent() {
        try {
            // 其它模块请求生成 TTS 并播放指定文本
            if (getIntent() == null) {
                return false;
            }
            String lines = getIntent().getStringExtra("listenGenLines");
            if (lines == null || lines.isEmpty()) {
                return false;
            }
            String engine = getIntent().getStringExtra("listenGenEngine");
            String voice = getIntent().getStringExtra("listenGenVoice");
            String tag = getIntent().getStringExtra("listenGenTag");
            float speed = getIntent().getFloatExtra("listenGenSpeed", 1f);
            Log.i("ListenPlayer",
                    "收到库句生成入口，长度=" + lines.length() + " 引擎=" + engine + " 克隆人=" + voice
                    + " tag=" + tag + " 语速=" + speed);
            // buildLibraryClips runs on this thread with the application context, so it does not
            // hold on to this page.
            new Thread(() -> playGeneratedLines(lines, engine, voice, tag, speed), "listen-gen-lines").start();
            return true;
        } catch (Throwable t) {
            LogUtils.logError(t);
            return false;
        }
    }

    private void playGeneratedLines(String lines, String engine, String voice, String tag, float speed) {
        ListenPlayer.buildLibraryClips(getApplicationContext(), lines, engine, voice, tag, speed);
    }

    /** 预热当前题的语音 */
    private void playListenForCurrent() {
        // Prewarming runs only when local speech is selected and questions exist. The index is
        // clamped to the list, so currentIndex 12 with 10 questions uses 9.
        try {
            if (!TtsModeResolver.resolveUseLocal(this)) {
                return;
            }
            if (examList == null || examList.isEmpty()) {
                return;
            }
            int index = Math.min(currentIndex, examList.size() - 1);
            TtsEngine.getInstance(this).setListenMode(true);
            ListenPlayer.prewarmQuestion(examList.get(index), index, null);
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * Launches by user exam id only. Without "exam_info", onCreate fetches the exam detail for
     * chooseType 0 and requests the question list for other types.
     */
    public static void startExam(Context context, int chooseType, String userExamId) {
        Intent intent = new Intent(context, SelmeTroActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("user_exam_id", userExamId);
        bundle.putInt("user_choose_type", chooseType);
        bundle.putInt("is_try", 0);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    public static void startExamTry(Context context, int chooseType, String userExamId, int isTry) {
        Intent intent = new Intent(context, SelmeTroActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("user_exam_id", userExamId);
        bundle.putInt("user_choose_type", chooseType);
        bundle.putInt("is_try", isTry);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * The course-bound launcher supplies ids and time up front, so wrong and collected redos can
     * request their question lists directly.
     */
    public static void startExamWithCourse(Context context, int chooseType, boolean isLook, String courseCategoryId,
            String examTitle, String courseId, String examId, int examTime, String userExamId) {
        Intent intent = new Intent(context, SelmeTroActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("exam_title", examTitle);
        bundle.putString("course_id", courseId);
        bundle.putString("course_category_id", courseCategoryId);
        bundle.putString("exam_id", examId);
        bundle.putString("user_exam_id", userExamId);
        bundle.putInt("user_choose_type", chooseType);
        bundle.putInt("exam_time", examTime);
        bundle.putInt("is_try", 0);
        bundle.putBoolean("is_look", isLook);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Document import without ids: examId stays unset, so the local report path uploads no answer
     * log.
     */
    public static void startDocImport(Context context, String examInfo, String examTitle, int examTime) {
        startDoc2ExamWithIds(context, examInfo, examTitle, examTime, null, null);
    }

    /**
     * Blank ids are left out of the bundle, and "is_doc2exam" selects local scoring.
     */
    public static void startDoc2ExamWithIds(Context context, String examInfo, String examTitle, int examTime,
            String examId, String userExamId) {
        Intent intent = new Intent(context, SelmeTroActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("exam_info", examInfo);
        bundle.putString("exam_title", examTitle);
        bundle.putInt("user_choose_type", 0);
        bundle.putInt("exam_time", examTime);
        bundle.putBoolean("is_doc2exam", true);
        if (examId != null && !examId.trim().isEmpty()) {
            bundle.putString("exam_id", examId);
        }
        if (userExamId != null && !userExamId.trim().isEmpty()) {
            bundle.putString("user_exam_id", userExamId);
        }
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Also scored locally. The "doc2exam_tag" extra is not read by this class.
     */
    public static void startDoc2ExamTagged(Context context, String examInfo, String tag, String examTitle, int examTime) {
        Intent intent = new Intent(context, SelmeTroActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("exam_info", examInfo);
        bundle.putString("exam_title", examTitle);
        bundle.putInt("user_choose_type", 0);
        bundle.putInt("exam_time", examTime);
        bundle.putBoolean("is_doc2exam", true);
        bundle.putString("doc2exam_tag", tag);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Sets both the local-scoring flag and the PK flag with its id.
     */
    public static void startPk(Context context, String examInfo, String examTitle, int examTime, String pkId) {
        Intent intent = new Intent(context, SelmeTroActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("exam_info", examInfo);
        bundle.putString("exam_title", examTitle);
        bundle.putInt("user_choose_type", 0);
        bundle.putInt("exam_time", examTime);
        bundle.putBoolean("is_doc2exam", true);
        bundle.putBoolean("is_pk", true);
        bundle.putString("pk_id", pkId);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * The "extra_start_recite" flag makes initExamUi open in recite mode with answers shown.
     */
    public static void startRecite(Context context, int chooseType, String userExamId) {
        Intent intent = new Intent(context, SelmeTroActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("user_exam_id", userExamId);
        bundle.putInt("user_choose_type", chooseType);
        bundle.putInt("is_try", 0);
        bundle.putBoolean("extra_start_recite", true);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Without "is_doc2exam", this JSON session is submitted to the server.
     */
    public static void startWithJson(Context context, String examInfo, String examTitle, int examTime) {
        Intent intent = new Intent(context, SelmeTroActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("exam_info", examInfo);
        bundle.putString("exam_title", examTitle);
        bundle.putInt("user_choose_type", 0);
        bundle.putInt("exam_time", examTime);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Like startWithJson, but adds whichever ids are not null.
     */
    public static void startWithJsonIds(Context context, String examInfo, String examTitle, int examTime,
            String userExamId, String examId) {
        Intent intent = new Intent(context, SelmeTroActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("exam_info", examInfo);
        bundle.putString("exam_title", examTitle);
        bundle.putInt("user_choose_type", 0);
        bundle.putInt("exam_time", examTime);
        if (userExamId != null) {
            bundle.putString("user_exam_id", userExamId);
        }
        if (examId != null) {
            bundle.putString("exam_id", examId);
        }
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the report screen's result for request 123. A returned index of -1 leaves the
        // pager where it is. The report bean is replaced with the one the report sent back.
        if (requestCode == 123 && data != null && data.getExtras() != null) {

            int position = 0;
            currentIndex = 0;
            //切换不同的viewpager的item
            position = data.getIntExtra("user_do_exam_index", -1);
            //修改报告对象
            reportBean = (UserReportBean) data.getExtras().getSerializable("answer_report");
            wrongExamMode = data.getBooleanExtra("user_wrong_exam", false);
            wrongAnswerMaps.clear();
            if (answerMaps == null) answerMaps = new ArrayList<>();
            // Wrong-only view keeps unanswered and wrong questions, taking each matching entry of
            // originalExamList and its map. For example, if only questions 0 and 2 of 5 are
            // correct, examList becomes questions 1, 3 and 4.
            if (wrongExamMode) {
                // 只看错题（含未作答）
                List<ExamJsonBean> examJsonBeanFilters = new ArrayList<>();

                for (int i = 0; i < answerMaps.size(); i++) {
                    HashMap<String, String> answerMap = answerMaps.get(i);
                    if (answerMap != null) {
                        String userAnswerLabel = answerMap.get("answer_label");
                        String correctAnswerLabel = answerMap.get("correct_answer");
                        if (userAnswerLabel == null || !isAnswerCorrect(userAnswerLabel, correctAnswerLabel)) {
                            if (originalExamList != null && i < originalExamList.size()) {
                                examJsonBeanFilters.add(originalExamList.get(i));
                            }
                            this.wrongAnswerMaps.add(answerMaps.get(i));
                        }
                    }
                }
                examList.clear();
                examList.addAll(examJsonBeanFilters);
            } else {
                // 看原卷
                this.wrongAnswerMaps.addAll(answerMaps);
                examList.clear();
                examList.addAll(originalExamList);
            }
            // The counter restarts at 1 because the list has just been replaced.
            tvPage.setText("1" + "/" + examList.size());
            if (examList.size() != 0) {
                updateTypeTag(examList.get(0).getType() == null ? "0" : examList.get(0).getType(), 0);
            }
            // After a commit, the timer stops and the pager is rebuilt to show answers over the
            // chosen list, with wrongAnswerMaps as its records. Without a commit, the adapter is
            // not replaced here.
            if (committed) {
                // 已交卷：停止计时并以显示答案的方式重建页面
                if (EmptyUtils.isNotEmpty(countDownTimer)) {
                    countDownTimer.cancel();
                }
                if (countdownView != null) {
                    countdownView.reset();
                }
                if (chooseType == 0) {
                    layoutDownTime.setVisibility(View.GONE);
                }
                showAnswers = true;

                // This rebuild passes isTry for every chooseType, while setupPager passes isLook
                // for wrong and collected redos.
                pagerAdapter = new SelmeTroPagerAdapter(this, examList, isTry);
                pagerAdapter.setAnswered(committed);
                pagerAdapter.setForceAnswerShown(showAnswers);

                pagerAdapter.setAnswerRecords(wrongAnswerMaps);
                viewPager.setAdapter(pagerAdapter);

            }
            if (position != -1) {
                viewPager.setCurrentItem(position);
            }
        }

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The start time is taken first, so even a speech-only launch has one. A speech-generation
        // launch returns before any exam setup or EventBus registration.
        startTime = System.currentTimeMillis();
        // 其它模块生成 TTS 的入口：只播放，不初始化做题
        if (handleListenIntent()) {
            return;
        }
        // 输入框弹出时平移窗口，不遮挡题目
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // With no extras at all, the page shows a toast and closes.
        BaseBundle args = intentArgs();
        if (args.isEmpty()) {
            Toast.makeText(this, getString(R.string.copy_do_exam_args_missing), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        userExamId = args.getString("user_exam_id");
        chooseType = args.getInt("user_choose_type");
        String directJson = args.getString("exam_info");
        // A JSON string in the extras means the questions are already known, so the UI is built at
        // once.
        if (directJson != null && !directJson.isEmpty()) {
            examJson = directJson;
            examTitle = args.getString("exam_title");
            // A JSON launch without an exam time gets 120 minutes.
            examMinutes = args.getInt("exam_time", 120);
            examId = args.getString("exam_id");
            localReport = args.getBoolean("is_doc2exam", false);
            courseId = args.getString("course_id");
            // A blank course id falls back to the stored preference.
            if (courseId == null || courseId.isEmpty()) {
                courseId = AppPreferences.getInstance().getStringOrDefault("course_id", "");
            }
            initExamUi();
        } else {
            // Exams without JSON are loaded by user exam id, and initExamUi runs from that
            // response. Wrong and collected redos build the UI now and load their questions inside
            // it.
            if (chooseType == 0) {
                loadExamDetail(userExamId);
                return;
            }
            loadDialog = LoadingDialogs.show(SelmeTroActivity.this);
            examTitle = args.getString("exam_title");
            courseId = args.getString("course_id");
            examId = args.getString("exam_id");
            examMinutes = args.getInt("exam_time");
            initExamUi();
        }
    }

    /**
     * Cancels the timer, resets the shared static answer flag and releases the voice player.
     * EventBus is unregistered last.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // The static showAnswers is reset with committed so the next session starts with hidden
        // answers.
        committed = false;
        showAnswers = false;
        try {
            if (listenPlayer != null) {
                listenPlayer.release();
            }
            if (listenBar != null) {
                listenBar.setBarVisible(false);
            }
            if (countdownView != null) {
                countdownView.reset();
            }
        } catch (Throwable t) {
            LogUtils.logError(t);
        }
        EventBus.getDefault().unregister(this);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Other keys go to the superclass, but this method still returns false for them.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            super.onKeyDown(keyCode, event);
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 离开提示框正在显示：关闭并退出
            if (leaveDialog != null && leaveDialog.isShowing()) {
                // Back has a fixed priority. First, an open leave dialog closes the page. Next, an
                // open submit dialog only closes. Then an open answer card hides, or asks before
                // leaving once the end was reached. When answers are shown, the report opens.
                // Otherwise the leave dialog appears, and view-only entries simply close.
                leaveDialog.dismiss();
                finish();
                return true;
            }
            // 交卷提示框正在显示：只关闭，不退出做题界面
            if (submitDialog != null && submitDialog.isShowing()) {
                submitDialog.dismiss();
                return true;
            }

            if (llAnswerCard.getVisibility() == View.VISIBLE) {
                if (!courseAllDone) {
                    llAnswerCard.setVisibility(View.GONE);
                    return true;
                } else {
                    leaveDialog.show();
                    return true;
                }
            } else if (showAnswers) {
                // While answers are shown, back opens the report through showAnswerCard(false,
                // false) instead of leaving.
                showAnswerCard(false, false);
                return true;
            } else {
                // Without a leave dialog, which happens before the questions load, or in view-only
                // mode, back closes at once.
                LoadingDialogs.dismiss(loadDialog);
                if (leaveDialog == null || isLook) {

                    finish();//默认返回
                    return true;
                }
                leaveDialog.show();
                return true;
            }
        }
        return false;
    }

    /**
     * Passes the voice choice from an answer event to the player, together with whether voice mode
     * is active. Before the player exists, the event is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onListenUserPicked(AnswerEvent ev) {
        try {
            if (ev != null && listenPlayer != null) {
                listenPlayer.onAnswerEvent("答题页", listenMode, ev.engine, ev.voice, ev.tag);
            }
        } catch (Throwable t) {
            LogUtils.logError(t);
        }
    }

    /**
     * Coming back to the foreground clears timeUp and prewarms the current question's voice again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        timeUp = false;
        playListenForCurrent();

    }

    /**
     * Runs before super.onStart. A committed session keeps its timer stopped. Otherwise a saved
     * remainder restarts the countdown, for example 95,000 ms left resumes a 95-second timer.
     */
    @Override
    protected void onStart() {
        if (committed) {
            if (EmptyUtils.isNotEmpty(countDownTimer)) {
                countDownTimer.cancel();
            }
            if (countdownView != null) {
                countdownView.reset();
            }
        } else if (resumeMs > 0) {
            startCountdown();
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 切后台时保存批注
        try { if (annotateView != null && annotateView.canUndo()) annotateView.saveDraft(); } catch (Exception ignore) { }
        // Stopping the timer keeps its remaining time in resumeMs so onStart can continue from
        // there. If the report already zeroed countdownLeftMs, nothing is resumed. A drawing with
        // undo history is saved first.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            resumeMs = countdownLeftMs;
        }
        if (countdownView != null) {
            countdownView.reset();
        }
    }

}
