/*
 * Shows the result page after a question set. initUiAndListener reads the score report, submitted
 * answers and display flags from the Intent extras and builds either an answer-card grid or
 * grouped lists. refreshViews, run from every onStart, fills the score dial, rate texts, analysis
 * list and AI advice from those fields. Three side requests fill in extra data without blocking
 * the page: recent rates, task progress and purchase specs, each registering its disposable
 * through addDisposables. Every exit goes through finish, which either posts AnswerFinishEvent
 * when autoFinish is set or returns selmeTroIndex, wrongExam, report and userSelmeTro with result
 * code 123. Click handlers set those fields first.
 */
package cn.pribetra.app.system.activity.learn;

import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.learn.AnswerAnalysisAdapter;
import cn.pribetra.app.adapter.learn.AnswerCardAdapter;
import cn.pribetra.app.adapter.learn.AnswerMultiTypeCardAdapter;
import cn.pribetra.app.container.UiLabels;
import cn.pribetra.app.container.VipTouch;
import cn.pribetra.app.entity.course.CourseSpecBean;
import cn.pribetra.app.entity.learn.ExamAnswerCommit;
import cn.pribetra.app.entity.learn.TaskBean;
import cn.pribetra.app.entity.learn.UserReportBean;
import cn.pribetra.app.share.ShareCenter;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.system.activity.home.OrderCourseActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.CoinManager;
import cn.pribetra.app.uilts.ContentAccessUtils;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.uilts.StatusBarPadding;
import cn.pribetra.app.view.CommonTitleBar;
import cn.pribetra.app.view.ScoringScaleView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import de.greenrobot.event.EventBus;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import app.model2.AnswerFinishEvent;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.ui.widget.EmptyStateHelper;

/**
 * Answer result report.
 */

public class AnswerReportActivity extends BaseActivity {

    public static boolean showReport = true;

    @BindView(R.id.common_title)
    CommonTitleBar commonTitle;
    @BindView(R.id.scoring_scale)
    ScoringScaleView scoringScale;
    @BindView(R.id.recycler_report)
    RecyclerView recycler;
    @BindView(R.id.recycler_analysis)
    RecyclerView recyclerAnalysis;
    @BindView(R.id.rl_bg_report)
    LinearLayout rlBgReport;
    @BindView(R.id.tv_max_score)
    TextView tvMaxScore;
    @BindView(R.id.tv_min_score)
    TextView tvMinScore;
    @BindView(R.id.tv_score)
    TextView tvScore;
    @BindView(R.id.tv_user_score)
    TextView tvUserScore;
    @BindView(R.id.tv_used_time)
    TextView tvUsedTime;
    @BindView(R.id.tv_task_progress)
    TextView tvTaskProgress;
    @BindView(R.id.tv_recent10)
    TextView tvRecent10;
    @BindView(R.id.tv_user_rate)
    TextView tvUserRate;
    @BindView(R.id.tv_average_score)
    TextView tvAverageScore;
    @BindView(R.id.tv_beat_rate)
    TextView tvBeatRate;
    @BindView(R.id.rl_all_parsing_one)
    RelativeLayout rlAllParsingOne;
    @BindView(R.id.rl_all_parsing)
    TextView rlAllParsing;
    @BindView(R.id.ll_parsing)
    LinearLayout llParsing;
    @BindView(R.id.ll_parsing_one)
    LinearLayout llParsingOne;
    @BindView(R.id.tv_answer_analysis)
    TextView hiedAnswer;
    @BindView(R.id.ll_cost_data)
    LinearLayout costLayout;
    @BindView(R.id.ll_all_data)
    LinearLayout llAllData;
    @BindView(R.id.ll_ai_advice)
    LinearLayout llAiAdvice;
    @BindView(R.id.ll_ai_advice_rows)
    LinearLayout llAiAdviceRows;
    @BindView(R.id.tv_ai_advice_summary)
    TextView tvAiAdviceSummary;


    @BindView(R.id.scoring_scale_two) ScoringScaleView scoringScaleCost;
    @BindView(R.id.tv_max_score_two) TextView tvMaxScoreCost;
    @BindView(R.id.tv_min_score_two) TextView tvMinScoreCost;
    @BindView(R.id.tv_score_two) TextView tvScoreCost;
    @BindView(R.id.tv_user_score_two) TextView tvUserScoreCost;
    @BindView(R.id.tv_report_score) TextView mTvScore;
    @BindView(R.id.rl_bg_report_two) RelativeLayout rlBgReportCost;

    @BindView(R.id.rl_error_parsing) RelativeLayout rlErrorParsing;
    @BindView(R.id.tv_error_parsing) TextView tvErrorReport;
    @BindView(R.id.img_error_parsing) ImageView imgErrorReport;
    @BindView(R.id.button_report_buy) Button btnBuy;
    @BindView(R.id.ll_answer_report) LinearLayout llAnswerReport;
    @BindView(R.id.v_report) View vReport;
    /**
     * Read from the user_choose_type extra. Values 1 and 2 hide the comparison data, the analysis
     * list and the AI advice, and make the dial show the locally counted right answers.
     */
    private int chooseType;
    /**
     * A value of 1 hides the cost block and shows both lists. It also makes refreshViews use the
     * local count and load course specs, which the buy button needs.
     */
    private int isTry;//是否试听
    /**
     * When above 0 and isDisplay is true, the answer card becomes grouped lists, split at entries
     * whose isDisplay value is "1".
     */
    private int multyType;//联考
    private boolean isDisplay;
    /**
     * Denominator for the right count. When it is 0 or less, the local rate stays 0 and the task
     * progress line is hidden.
     */
    private int courseSize = 0;//总题数
    /**
     * When true, finish posts AnswerFinishEvent instead of returning a result. onViewClicked
     * clears it so its choice is sent back.
     */
    private boolean autoFinish;

    private UserReportBean report;
    private AnswerCardAdapter cardAdapter;
    private AnswerMultiTypeCardAdapter multiTypeCardAdapter;
    private AnswerAnalysisAdapter analysisAdapter;
    private List<UserReportBean.TypeListBean> typeList;

    private int clickCount = 0;
    private boolean userSelmeTro = false;//用于判断用户是否做题
    int scrollPos = 0;
    HashMap<String, String> extraMap = new HashMap<>();
    private ArrayList<HashMap<String,String>> answerList = new ArrayList<>();//答题卡数据
    private String courseId;
    /**
     * The size of its error list is taken as the wrong-answer count. The right count is courseSize
     * minus that size.
     */
    private ExamAnswerCommit examCommit;//用于查看错题解析做题
    private boolean wrongExam = false;//是否是错题精讲
    /**
     * Stays -1 in the result when the page closes without a card or parsing click.
     */
    private int selmeTroIndex = -1;//做题位置
    private String examTitle = "";
    private String indentText = "   ";
    /**
     * Null until loadCourseSpecs runs. onBuyClicked uses only the first entry and does nothing
     * while the list is null or empty.
     */
    private List<CourseSpecBean> courseSpecs;

    /**
     * 刷新课程 {@linkplain CourseSpecBean}.
     **/
    private void loadCourseSpecs() {
        // The local score is written before the spec request starts, so the dial and numbers show
        // even if that request fails.
        rlBgReport.setVisibility(View.VISIBLE);
        courseSpecs = new ArrayList<>();
        if (getIntent() != null && getIntent().getExtras() != null) {
            courseId = getIntent().getExtras().getString("course_id", "");
            // Example: courseSize 20 with 5 entries in the error list gives rightNum 15, shown as
            // 15 of 20 on the dial.
            int rightNum = courseSize - examCommit.getErrorWQuestionDTO().size();
            tvUserScore.setText(rightNum + "");
            mTvScore.setText(rightNum + "");
            tvMaxScore.setText(courseSize + "");
            scoringScale.setScoreWithMax(rightNum, courseSize);
            // 与分段强调色同步, 保证分数文字颜色跟随扇形.
            tvUserScore.setTextColor(scoringScale.getScoreColor());
            ApiClients.getIpService().courseSpec(courseId)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<ArrayList<CourseSpecBean>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            addDisposables(d);
                        }

                        @Override
                        public void onSuccess(ArrayList<CourseSpecBean> response) {
                            // A null or empty response keeps the current list, so the buy button
                            // stays inactive.
                            if (response != null && response.size() > 0) {
                                courseSpecs.clear();
                                courseSpecs.addAll(response);
                            }
                        }

                        @Override
                        public void onFinal() {
                            super.onFinal();
                        }
                    });
        }
    }

    /**
     * 展示做题任务进度.
     */
    private void loadTaskProgress() {
        // A negative size is clamped to 0, which hides the line.
        int n = Math.max(courseSize, 0);
        try {
            if (tvTaskProgress == null || n <= 0) {
                if (tvTaskProgress != null) tvTaskProgress.setVisibility(View.GONE);
                return;
            }

            // Without a stored user id there is nothing to query, so the line is hidden.
            String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            if (userId == null || userId.trim().isEmpty()) {
                tvTaskProgress.setVisibility(View.GONE);
                return;
            }

            // 先显示无任务文案作为占位
            tvTaskProgress.setText(getNoTaskText(n));
            tvTaskProgress.setVisibility(View.VISIBLE);

            // The task request is cut off after 12 seconds. onNetError leaves the placeholder text
            // in place.
            ApiClients.getIpService().getTasks(userId)
                    .timeout(12, TimeUnit.SECONDS)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<List<TaskBean>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            addDisposables(d);
                        }

                        @Override
                        public void onSuccess(List<TaskBean> response) {
                            if (tvTaskProgress == null) return;
                            // Falls back to the no-task text when no do_question task is found.
                            TaskBean best = pickDoQuestionTask(response);
                            tvTaskProgress.setText(best == null ? getNoTaskText(n) : buildTaskProgressText(best, n));
                        }

                        @Override
                        public void onNetError(int code, String message) {
                            // 静默失败：不影响报告其他功能
                        }
                    });
        } catch (Exception e) {
            // 静默失败：既不崩溃，也不影响报告其他功能
            LogUtils.logIgnored(e);
        }
    }

    /**
     * Looks only at non-null do_question tasks. It prefers an unfinished task over a finished one
     * and, between tasks with the same done state, the larger target. Ties keep the earlier task.
     * Example: finished target 50, unfinished target 10 and unfinished target 30 give the
     * unfinished task with target 30. A null list gives null.
     */
    private TaskBean pickDoQuestionTask(List<TaskBean> tasks) {
        if (tasks == null) return null;
        TaskBean best = null;
        for (TaskBean t : tasks) {
            if (t == null) continue;
            if (!"do_question".equals(t.getBizEvent())) continue;
            boolean better = false;
            if (best == null) {
                better = true;
            } else if (best.isProgressDone() != t.isProgressDone()) {
                better = !t.isProgressDone();
            } else {
                better = t.getTargetValue() > best.getTargetValue();
            }
            if (better) best = t;
        }
        return best;
    }

    /**
     * A done task gets the done text with the question count. Any other task passes the count,
     * current value and target value, in that order, as format arguments.
     */
    private String buildTaskProgressText(TaskBean task, int n) {
        if (task.isProgressDone()) {
            return getString(R.string.copy_task2_report_done, n);
        }
        return getString(R.string.copy_task2_report_progress, n, task.getCurValue(), task.getTargetValue());
    }

    /** 根据本场题型列表生成 AI 建议摘要及知识点行. */
    private void buildAiAdvice() {
        try {
            // Choose types 1 and 2 skip the block, matching the views initUiAndListener hides for
            // them.
            if (chooseType == 1 || chooseType == 2 || llAiAdvice == null) return;
            if (report == null || report.getTypeList() == null || report.getTypeList().size() == 0) return;

            // Prefers the question count and falls back to the report's total score, clamped at 0.
            int total = courseSize > 0 ? courseSize : report.getTotalScore();
            if (total < 0) total = 0;
            double rate = report.getRightRate();
            // %.0f rounds half up, so a rate of 87.5 shows as "88%". Negative rates show "0%".
            String rateStr = (rate >= 0 ? String.format("%.0f", rate) : "0") + "%";
            tvAiAdviceSummary.setText(getString(R.string.copy_report_ai_summary, total, rateStr));

            // refreshViews, and so this method, runs on every onStart. Clearing first keeps the
            // rows from being added twice.
            llAiAdviceRows.removeAllViews();
            for (UserReportBean.TypeListBean t : report.getTypeList()) {
                if (t == null) continue;
                String name = t.getTypeName() == null ? "" : t.getTypeName();
                // A type with a null or empty name adds no row.
                if (name.isEmpty()) continue;

                LinearLayout row = new LinearLayout(mContext);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(android.view.Gravity.CENTER_VERTICAL);
                LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                llAiAdviceRows.addView(row, lpRow);

                TextView tvPoint = new TextView(mContext);
                tvPoint.setText(getString(R.string.copy_report_ai_point) + name);
                tvPoint.setTextColor(getResources().getColor(R.color.color_table_title));
                tvPoint.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(R.dimen.ts_body));
                tvPoint.setGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL);
                // Width 0 with weight 1 lets the point name take the space left over after the two
                // wrap-content labels.
                LinearLayout.LayoutParams lpPoint = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                row.addView(tvPoint, lpPoint);

                TextView tvDone = new TextView(mContext);
                tvDone.setText(getString(R.string.copy_report_ai_done));
                tvDone.setTextColor(getResources().getColor(R.color.color_text_sub));
                tvDone.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(R.dimen.ts_aux));
                tvDone.setGravity(android.view.Gravity.CENTER_VERTICAL);
                LinearLayout.LayoutParams lpDone = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                row.addView(tvDone, lpDone);

                TextView tvCount = new TextView(mContext);
                // Every row shows the same overall total, not a per-type count.
                tvCount.setText(getString(R.string.copy_report_ai_count, total));
                tvCount.setTextColor(getResources().getColor(R.color.color_text_sub));
                tvCount.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(R.dimen.ts_aux));
                tvCount.setGravity(android.view.Gravity.CENTER_VERTICAL);
                LinearLayout.LayoutParams lpCount = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lpCount.leftMargin = getResources().getDimensionPixelSize(R.dimen.dp_4);
                row.addView(tvCount, lpCount);
            }
            // This method only ever makes the block visible. With no rows added, the block keeps
            // whatever visibility the layout gave it.
            if (llAiAdviceRows.getChildCount() > 0) {
                llAiAdvice.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public String getActivityTitle() {
        return "答题报告";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_answer_report;
    }

    /**
     * Sets every field that refreshViews reads from the extras, and wires the adapters and click
     * handlers. The used-time line and recent rates are set up before the extras check, so they
     * also run on the empty-state page.
     */
    @Override
    protected void initUiAndListener() {
        // 补上系统状态栏安全区高度.
        StatusBarPadding.applyTopSafeArea(this);

        // 顶部展示本场答题耗时
        try {
            // -1 marks a missing extra, and zero or less hides the line. Example: 3725 seconds
            // gives 62 minutes and 5 seconds, then 1 hour and 2 minutes, formatted with 1, 2 and
            // 5.
            int usedSec = getIntent() != null ? getIntent().getIntExtra("qb_used_seconds", -1) : -1;
            if (tvUsedTime != null && usedSec > 0) {
                int mm = usedSec / 60, ss = usedSec % 60;
                int hh = mm / 60; mm = mm % 60;
                tvUsedTime.setText(getString(R.string.copy_qb_used_time_fmt, hh, mm, ss));
                tvUsedTime.setVisibility(View.VISIBLE);
            } else if (tvUsedTime != null) {
                tvUsedTime.setVisibility(View.GONE);
            }
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }

        // 最近 10 套做题正确率
        loadRecentScores();

        // With no extras the page shows an empty state and every field keeps its default. onStart
        // still calls refreshViews, and because userSelmeTro stays false the report block is hidden.
        if (getIntent() == null || getIntent().getExtras() == null) {
            EmptyStateHelper.showEmptyState(this, R.string.copy_page_args_missing,
                    R.string.copy_java_answer_report_activity_001, R.string.copy_state_back, this::onFinishClicked);
            return;
        }

        // May be null, and refreshViews then skips the whole score section.
        report = (UserReportBean) getIntent().getExtras().getSerializable("answer_report");
        // 本地算分时隐藏对标数据行.
        try {
            if (getIntent().getExtras().getBoolean("local_report", false)) {
                View llAll = findViewById(R.id.ll_all_data);
                if (llAll != null) llAll.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {}
        examCommit = (ExamAnswerCommit) getIntent().getExtras().getSerializable("user_exam_commit_bean");
        userSelmeTro = getIntent().getExtras().getBoolean("user_do_exam_commit");
        chooseType = getIntent().getExtras().getInt("user_choose_type");
        examTitle = getIntent().getExtras().getString("exam_title");
        isTry = getIntent().getExtras().getInt("is_try");
        multyType = getIntent().getExtras().getInt("course_multy_type");
        isDisplay = getIntent().getExtras().getBoolean("is_display");
        courseSize = getIntent().getExtras().getInt("course_size");
        // Defaults to false, so a caller that omits this extra gets a result intent instead of the
        // event.
        autoFinish = getIntent().getExtras().getBoolean("course_auto_finish", false);

        // 答题卡数据
        answerList = (ArrayList<HashMap<String, String>>) getIntent().getExtras().getSerializable("user_do_exam_answer");
        // Shared with the analysis adapter. refreshViews appends the report's types to it.
        typeList = new ArrayList<>();

        if (chooseType == 1 || chooseType == 2) {
            llAllData.setVisibility(View.GONE);
            hiedAnswer.setVisibility(View.GONE);
            recyclerAnalysis.setVisibility(View.GONE);
            vReport.setVisibility(View.GONE);
        } else {
            if (isTry == 1) {
                costLayout.setVisibility(View.GONE);
                llAllData.setVisibility(View.VISIBLE);
                hiedAnswer.setVisibility(View.VISIBLE);
                vReport.setVisibility(View.VISIBLE);
                recycler.setVisibility(View.VISIBLE);
                recyclerAnalysis.setVisibility(View.VISIBLE);
            } else {
                costLayout.setVisibility(View.VISIBLE);
            }
        }

        // Turning off nested scrolling stops both lists from passing nested scroll events to a
        // scrolling parent.
        recyclerAnalysis.setNestedScrollingEnabled(false);
        recycler.setNestedScrollingEnabled(false);
        recyclerAnalysis.setLayoutManager(new LinearLayoutManager(mContext));
        analysisAdapter = new AnswerAnalysisAdapter(mContext, typeList);
        recyclerAnalysis.setAdapter(analysisAdapter);

        commonTitle.getmImgRight().setVisibility(View.GONE);
        //返回按钮
        commonTitle.getmBack().setOnClickListener(this::onBackClicked);

        btnBuy.setOnClickListener(this::onBuyClicked);
        // 分享分数
        Button shareBtn = (Button) findViewById(R.id.btn_share_score);
        // The share button may be absent from the layout. In that case no listener is set.
        if (shareBtn != null) {
            shareBtn.setOnClickListener(this::onShareClicked);
        }

        LogUtils.logVerbose("testTag","typeCount ==> " + multyType + ", isDisplay==>" + isDisplay);
        loadTaskProgress();
        // 多套试卷
        if (multyType > 0 && isDisplay) {
            try {
                ArrayList<ArrayList<HashMap<String, String>>> mList = new ArrayList<>();
                ArrayList<HashMap<String, String>> list = new ArrayList<>();
                for (int i = 0; i < answerList.size(); i++) {
                    HashMap<String, String> map = answerList.get(i);
                    map.put("position",String.valueOf(i)); //存入position，方便点击跳转
                    // An entry whose isDisplay is "1" closes the current group and starts a new
                    // one. Example: flags 1,0,0,1,0 give [], [0,1,2] and [3,4], and the empty
                    // leading group is removed below.
                    if (map.get("isDisplay").equals("1")) {
                        mList.add(list);
                        list = new ArrayList<>();
                    }
                    list.add(map);
                }
                mList.add(list);
                // Only the first group can be empty: this happens when entry 0 opens a group or
                // the list is empty.
                if (mList.get(0).size() < 1) {
                    mList.remove(0);
                }
                multiTypeCardAdapter = new AnswerMultiTypeCardAdapter(mContext, mList);
                recycler.setAdapter(multiTypeCardAdapter);
                LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
                recycler.setLayoutManager(mLayoutManager);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The listener receives the position string stored above and turns it back into an
            // index.
            multiTypeCardAdapter.setItemTypeClickListener(this::onMultiTypeItemClicked);
        } else {
            // The answer card shows seven questions per row.
            GridLayoutManager mLayoutManager = new GridLayoutManager(this, 7);
            cardAdapter = new AnswerCardAdapter(mContext, answerList);
            recycler.setAdapter(cardAdapter);
            recycler.setLayoutManager(mLayoutManager);
            // 点击题进入解析
            cardAdapter.setOnItemClickListener(this::onCardItemClicked);
        }
    }

    @Override
    protected void net() {
    }

    /**
     * The two whole-paper buttons reopen from question 0 in normal mode, and the wrong-question
     * button reopens from 0 in wrong-only mode. Any other id returns without closing. Clearing
     * autoFinish makes finish send these choices back as a result.
     */
    @OnClick({2131298552, 2131299091, 2131299092, 2131299105, 2131298553})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.rl_all_parsing_one:
            case R.id.rl_all_parsing_two:
                selmeTroIndex = 0;
                wrongExam = false;
                break;
            case R.id.rl_error_parsing:
                selmeTroIndex = 0;
                wrongExam = true;
                break;
            default:
                return;
        }
        autoFinish = false;
        finish();
    }

    /**
     * 刷新整个页面
     **/
    private void refreshViews() {
        try {
            // 报告卡 VIP 文案走 UiLabels.
            TextView hint = (TextView) findViewById(R.id.tv_report_vip_hint);
            if (hint != null) {
                hint.setText(UiLabels.copy(this, "answer_report",
                        "report_vip_hint", R.string.copy_report_vip_hint));
            }
            if (btnBuy != null) {
                btnBuy.setText(UiLabels.copy(this, "answer_report",
                        "report_buy_cta", R.string.copy_report_buy_cta));
            }
            // Without a submitted answer, the whole report block is hidden.
            if (userSelmeTro) {
                llAnswerReport.setVisibility(View.VISIBLE);
                applyVipTouch();
                // This holds the not-authorized result, so true means the user lacks access. The
                // beat rate and the analysis list are then withheld.
                boolean isVip= ContentAccessUtils.isNotAuthorized(this);
                if (report != null) {
                    int wrongSize = examCommit != null && examCommit.getErrorWQuestionDTO() != null
                            ? examCommit.getErrorWQuestionDTO().size() : 0;
                    int rightNum = Math.max(this.courseSize - wrongSize, 0); // 防止错题数超过总题数
                    double rightRate = 0;
                    if (courseSize > 0) {
                        // Rounds to one decimal place. Example: 17 right of 20 gives round(850) /
                        // 10 = 85.0, and 2 of 3 gives round(666.67) / 10 = 66.7.
                        rightRate = Math.round(rightNum * 1000.0 / courseSize) / 10.0;
                    }
                    // Trial and choose types 1 and 2 show the local count. Otherwise the server
                    // report's score, total and rate replace it.
                    if (isTry == 1 || chooseType == 1 || chooseType == 2) {
                        tvUserScoreCost.setText("" + rightNum);
                        mTvScore.setText("" + rightNum);
                        tvMaxScoreCost.setText(courseSize+"");
                        scoringScaleCost.setScoreWithMax(rightNum, courseSize);
                        tvUserScoreCost.setTextColor(scoringScaleCost.getScoreColor());
                    } else {
                        tvUserScoreCost.setText("" + report.getScore());
                        mTvScore.setText("" + report.getScore());
                        tvMaxScoreCost.setText(report.getTotalScore() + "");
                        rightRate = report.getRightRate();
                        scoringScaleCost.setScoreWithMax(report.getScore(), report.getTotalScore());
                        // 中央数字与分数扇形颜色保持一致.
                        tvUserScoreCost.setTextColor(scoringScaleCost.getScoreColor());
                    }

                    tvUserRate.setText(rightRate+"%");
                    tvAverageScore.setText(report.getAverageScore()
                            + getString(R.string.copy_java_answer_report_activity_003));
                    tvBeatRate.setText(getString(R.string.copy_java_answer_report_activity_004)
                            + report.getBeatUserRate()
                            + getString(R.string.copy_java_answer_report_activity_005));
				// 未授权用户隐藏超过百分比
				if (isVip) { tvBeatRate.setVisibility(View.GONE); }
                    // Runs after rightRate is final, so a perfect server rate also disables the
                    // wrong-question entry.
                    updateErrorParsingState(rightRate);
                    applyScoreColors(mContext.getResources().getColor(R.color.legacy_new_price));
                    if (!isVip) {
                        if (report.getTypeList() != null && report.getTypeList().size() > 0) {
                            typeList.addAll(report.getTypeList());
                            analysisAdapter.setNewData(report.getTypeList());
                        }
                    }
                    // Runs after the analysis list, reading the same report type list.
                    buildAiAdvice();
                }
                // Only trials load course specs, so the buy button acts only on trial pages.
                if (isTry == 1) {
                    loadCourseSpecs();
                }
            } else {
                llAnswerReport.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 报告卡 VIP 触点: 仅非 VIP 用户且错题不为零时展示, 右上角带关闭按钮. */
    private void applyVipTouch() {
        try {
            View tipView = findViewById(R.id.tv_report_vip_hint);
            View btn = findViewById(R.id.button_report_buy);
            if (tipView == null || btn == null) return;
            // Uses CoinManager for VIP status, not the access check that refreshViews uses.
            boolean isVip = CoinManager.isVip(this);
            int wrong = (examCommit != null && examCommit.getErrorWQuestionDTO() != null)
                    ? examCommit.getErrorWQuestionDTO().size() : 0;
            String topicId = VipTouch.touchReportCard();
            boolean show = !isVip && wrong > 0 && VipTouch.shouldShow(this, topicId);
            tipView.setVisibility(show ? View.VISIBLE : View.GONE);
            btn.setVisibility(show ? View.VISIBLE : View.GONE);
            if (!show) return;
            // The touch is marked as shown only when it is actually displayed.
            VipTouch.markShown(topicId);

            // 动态注入右上角关闭按钮.
            ViewParent parent = tipView.getParent();
            if (!(parent instanceof RelativeLayout)) return;
            RelativeLayout rl = (RelativeLayout) parent;
            // applyVipTouch runs on every refreshViews. The stored id prevents a second close
            // button in the same parent.
            if (vipCloseId != 0 && rl.findViewById(vipCloseId) != null) return;
            ImageView close = new ImageView(this);
            vipCloseId = View.generateViewId();
            close.setId(vipCloseId);
            close.setImageResource(R.drawable.ic_close_v2);
            close.setColorFilter(getResources().getColor(R.color.color_text_sub));
            close.setContentDescription(getString(R.string.copy_vip_touch_close));
            int pd = dp(16); // 扩大点击区域
            close.setPadding(pd, pd, pd, pd);
            // A 44dp square with 16dp padding on each side leaves a 12dp icon area in the
            // top-right corner.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dp(44), dp(44));
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // VipTouch.close is given only the tip view, so the buy button is hidden here
            // separately.
            close.setOnClickListener(v -> {
                VipTouch.close(topicId, tipView);
                btn.setVisibility(View.GONE);
            });
            rl.addView(close, lp);
        } catch (Throwable t) { Log.w("AnswerReport", "applyReportVipTouch306 failed: " + t); }
    }
    /**
     * Converts dp to pixels by truncating after adding 0.5. Example: density 2.75 and 16dp give
     * 44.5, which becomes 44.
     */
    private int dp(int v) { return (int) (getResources().getDisplayMetrics().density * v + 0.5f); }
    /**
     * 0 means no close button has been added yet.
     */
    private int vipCloseId = 0;

    private String getNoTaskText(int n) {
        return getString(R.string.copy_task2_report_no_task, n);
    }

    /**
     * Sets fixed theme colors on the dial's dashes and on the score and rate texts.
     */
    private void applyScoreColors(int color) {
        scoringScaleCost.setDashColor(getResources().getColor(R.color.color_score_scale_dash));

        // "分数" / "达标线" / "超过百分比" 等数字使用品牌深色.
        tvMaxScoreCost.setTextColor(getResources().getColor(R.color.color_brand_deep));
        tvMinScoreCost.setTextColor(getResources().getColor(R.color.color_brand_deep));
        tvScore.setTextColor(getResources().getColor(R.color.color_brand_deep));
        tvScoreCost.setTextColor(getResources().getColor(R.color.color_brand_deep));
        // 分数数字使用主题正文色.
        mTvScore.setTextColor(getResources().getColor(R.color.color_text_main));
        tvUserRate.setTextColor(getResources().getColor(R.color.color_score_success));
        tvAverageScore.setTextColor(getResources().getColor(R.color.color_brand_deep));
        tvBeatRate.setTextColor(getResources().getColor(R.color.color_brand_deep));
    }

    /** 错题解析禁用规则: 得分率为 100% 时禁点. */
    private void updateErrorParsingState(double rightRate) {
        // Exact comparison with 100. With local rounding, 1999 right of 2000 also gives 100.0 and
        // disables the entry.
        if (rightRate == 100) {
            View priceCutImg = findViewById(R.id.imgErrorParsing);
            if (priceCutImg != null) priceCutImg.setVisibility(View.GONE);
            rlErrorParsing.setClickable(false);
            rlErrorParsing.setBackgroundColor(getResources().getColor(R.color.color_f4f5));
            tvErrorReport.setTextColor(getResources().getColor(R.color.color_text_aux));
            imgErrorReport.setBackgroundResource(R.drawable.img_look_parsing);
        } else {
            findViewById(R.id.imgErrorParsing).setVisibility(View.VISIBLE);
            rlErrorParsing.setClickable(true);
            rlErrorParsing.setBackgroundColor(getResources().getColor(R.color.legacy_main_theme));
            tvErrorReport.setTextColor(getResources().getColor(R.color.white));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //按钮返回监听
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode, event);
        switch (keyCode) {
            // Every key goes to super first. Back then closes the page and posts AnswerFinishEvent
            // whatever autoFinish holds. Other keys report unhandled.
            case KeyEvent.KEYCODE_BACK:
                finish();
                EventBus.getDefault().post(new AnswerFinishEvent());
                return true;
            default:
                return false;
        }
    }

    @Override
    public void finish() {
        // With autoFinish set, the caller gets no result intent. Otherwise the fields set by the
        // click handlers are sent back.
        if (autoFinish) {
            EventBus.getDefault().post(new AnswerFinishEvent());
        } else {
            // 结果通过 setResult(123, Intent) 回传给调用方.
            Intent data = new Intent();
            data.putExtra("user_do_exam_index", selmeTroIndex);
            data.putExtra("user_wrong_exam", wrongExam);
            data.putExtra("answer_report", report);
            data.putExtra("user_do_exam_commit", userSelmeTro);
            this.setResult(123, data);
        }
        super.finish();
    }

    //---------------------------------- click ------------------------------------
    private void onCardItemClicked(BaseQuickAdapter adapter, View view, int position) {
        // The grid position equals the index in answerList because the card adapter is built
        // directly on that list.
        this.selmeTroIndex = position;
        wrongExam = false;
        finish();
    }

    private void onMultiTypeItemClicked(String s) {
        // The string is the position stored during grouping, an index into answerList. A
        // non-numeric value throws NumberFormatException.
        selmeTroIndex = Integer.valueOf(s);
        wrongExam = false;
        finish();
    }

    @Override
    protected void onStart() {
        // Runs before super.onStart on every return to the page, so the report is rebuilt each
        // time it is shown.
        refreshViews();
        super.onStart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 右上角 返回
    private void onBackClicked(View v) {
        // Until an answer is submitted, the top back button does nothing.
        if (userSelmeTro) {
            finish();
            EventBus.getDefault().post(new AnswerFinishEvent());
        }
    }

    private void onFinishClicked(View v) {
        finish();
    }

    private void onBuyClicked(View v) {
        if (courseSpecs != null && courseSpecs.size() > 0) {
            // Opens the order page with the first spec and "report_card" as the source, then
            // closes this page.
            OrderCourseActivity.startWithSource(mContext, courseSpecs.get(0), courseId, examTitle, "report_card");
            finish();
        }
    }

    /** 报告卡分享: 用展示的分数和试卷标题调起 {@link ShareCenter} 分享. */
    private void onShareClicked(View v) {
        // Shares whatever text is currently shown, which is the score refreshViews or
        // loadCourseSpecs last wrote.
        String scoreText = mTvScore != null ? mTvScore.getText().toString() : "";
        ShareCenter.shareScorePoster(this, scoreText, examTitle, null, "answer_report", "answer_report");
    }

    // 做完一套后展示"最近 10 套"正确率.
    private void loadRecentScores() {
        // Skipped entirely when the view is not bound.
        if (tvRecent10 == null) return;
        try {
            String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            if (userId == null || userId.trim().isEmpty()) { tvRecent10.setVisibility(View.GONE); return; }
            ApiClients.getIpService().getRecentExams(userId, "", 10)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<ArrayList<Map<String, Object>>>() {
                        @Override public void onSubscribe(Disposable d) { addDisposables(d);}
                        @Override public void onNetError(int code, String msg) { tvRecent10.setVisibility(View.GONE); }
                        @Override public void onSuccess(ArrayList<Map<String, Object>> response) {
                            try {
                                StringBuilder sb = new StringBuilder();
                                int n = 0;
                                if (response != null) {
                                    for (Map<String, Object> item : response) {
                                        if (item == null) continue;
                                        Object rr = item.get("rightRate");
                                        if (rr == null) continue;
                                        // A non-numeric rate throws here, and the catch below
                                        // hides the line.
                                        double rate = Double.parseDouble(String.valueOf(rr));
                                        if (sb.length() > 0) sb.append(" · ");
                                        // Rates are fractions clamped to 0..1. Example: 0.856
                                        // shows 86% and 1.2 shows 100%.
                                        sb.append(Math.round(Math.max(0, Math.min(1, rate)) * 100)).append("%");
                                        n++;
                                        // Shows at most ten rates, even if the server returns
                                        // more.
                                        if (n >= 10) break;
                                    }
                                }
                                // When no item had a usable rate, the line is hidden.
                                if (n == 0) { tvRecent10.setVisibility(View.GONE); return; }
                                tvRecent10.setText(getString(R.string.copy_qb_recent10_fmt, sb.toString()));
                                tvRecent10.setVisibility(View.VISIBLE);
                            } catch (Throwable t) { tvRecent10.setVisibility(View.GONE); }
                        }
                    });
        } catch (Throwable t) { tvRecent10.setVisibility(View.GONE); }
    }
}
