/*
 * Builds a learner's study report screen. Each section is filled from its own server request, and
 * a section hides itself when its data is empty or the request fails. initUiAndListener sets
 * userId and the loading dialog, sets up the member growth card, the empty chart and the
 * configurable shell. onStart then picks courseTypeCode, from the intent scope or from stored
 * preferences, and starts the report, progress, weak-point, radar, five-dimension, weak-category
 * and yearly loaders. Every later request reads userId and courseTypeCode. Rows in the weak-point
 * and radar lists can open a targeted drill through bindWeakAction and startWeakPractice.
 * onDestroy clears the report-specific course preferences.
 */
package cn.pribetra.app.system.activity.learn;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.Glide;

import cn.pribetra.app.MainActivity;
import cn.pribetra.app.R;
import cn.pribetra.app.container.PageRenderParser;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.container.SceneConfig;
import cn.pribetra.app.container.VipGrowth;
import cn.pribetra.app.container.page.PageShell;
import cn.pribetra.app.entity.learn.ExamJsonBean;
import cn.pribetra.app.entity.learn.LearnReportBean;
import cn.pribetra.app.entity.learn.StudyHourBean;
import cn.pribetra.app.entity.learn.VipLevelBean;
import cn.pribetra.app.share.ShareCenter;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.system.activity.home.CourseDetailsActivity;
import cn.pribetra.app.system.activity.info.MemberGrowthLogActivity;
import cn.pribetra.app.system.activity.learn.curveview.CustomCurveView;
import cn.pribetra.app.system.activity.login.ChooseSubjectActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.uilts.LoadingDialogs;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.view.CircularProgressView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 学习报告
 */
public class LearnReportActivity extends BaseActivity {
    @BindView(R.id.img_back_left)
    ImageView imgBackLeft;
    @BindView(R.id.tv_bar)
    AppCompatTextView tvBar;
    @BindView(R.id.img_share_right)
    ImageView imgShareRight;
    @BindView(R.id.pg_many_text)
    CircularProgressView pgManyText;
    @BindView(R.id.tv_total_do_num)
    TextView tvTotalDoNum;
    @BindView(R.id.tv_total_master_num)
    TextView tvTotalMasterNum;
    @BindView(R.id.tv_total_learn_time)
    TextView tvTotalLearnTime;
    @BindView(R.id.tv_total_exercise_days)
    TextView tvTotalExerciseDays;
    @BindView(R.id.tv_beat_rate_point)
    TextView tvBeatRatePoint;
    @BindView(R.id.tv_beat_rate_exercise)
    TextView tvBeatRateExercise;
    @BindView(R.id.tv_now_correct_rate)
    TextView tvNowCorrectRate;
    @BindView(R.id.tv_today_do_num)
    TextView tvTodayDoNum;
    @BindView(R.id.tv_today_master_num)
    TextView tvTodayMasterNum;
    /**
     * The four fields from here on show the recommended hot course. Their ids do not match their
     * field names: tv_exercise_des is the course name, tv_exercise_num is the count line,
     * img_exercise is the cover, and tv_recommand is the clickable container.
     */
    @BindView(R.id.tv_exercise_des)
    TextView recommandTitle;
    @BindView(R.id.tv_exercise_num)
    TextView recommandNum;
    @BindView(R.id.img_exercise)
    ImageView recommandImage;
    @BindView(R.id.tv_recommand)
    LinearLayout recommandView;
    @BindView(R.id.tv_chapter_one)
    LinearLayout chapterOneView;
    @BindView(R.id.tv_chapter_one_title)
    TextView chapterOneTitle;
    @BindView(R.id.tv_chapter_one_percent)
    TextView chapterOnePercent;
    @BindView(R.id.tv_chapter_two)
    LinearLayout chapterTwoView;
    @BindView(R.id.tv_chapter_two_title)
    TextView chapterTwoTitle;
    @BindView(R.id.tv_chapter_two_percent)
    TextView chapterTwoPercent;
    //总学习天数
    @BindView(R.id.tv_learn_days)
    TextView tvLearnDays;
    //今日学习时长
    @BindView(R.id.tv_learn_time)
    TextView tvLearnTime;
    //击败多少用户
    @BindView(R.id.tv_beat_video)
    TextView tvBeatVideo;
    /**
     * The video, exam and knowledge-point blocks are each shown or hidden by loadStudyReport,
     * based on whether their totals are zero.
     */
    @BindView(R.id.tv_video)
    View videoView;
    @BindView(R.id.tv_exam)
    View examView;
    @BindView(R.id.tv_point)
    View pointView;
    /**
     * This wrapper for the two chapter rows is hidden only when the report has neither
     * getZhangInfo nor getJieInfo.
     */
    @BindView(R.id.tv_chapter)
    View chapterView;
    //视频学习时长与做题数
    private int studyVideoTime;
    private int studyQuestion;
    /**
     * Filled only when a report response carries a hot course, and read by the tv_recommand click.
     * Until then it stays null.
     */
    private String hotsCourseId;
    /**
     * The chart first receives the empty chartPoints list from initChart, and later receives the
     * weekly correct-rate trend from loadStudyReport.
     */
    @BindView(R.id.line_chart)
    CustomCurveView lineChart;
    /**
     * Shown when the report has no weekly trend or the report request hits a network error. Hidden
     * once trend points are drawn.
     */
    @BindView(R.id.txt_curve_view_no_data)
    TextView mTvNoData;
    @BindView(R.id.share_view)
    ScrollView shareView;

    /**
     * Container for the generated weak-point rows. It is left null, and loadWeakPoints skips its
     * request, when the layout has no such view.
     */
    @BindView(R.id.ll_weak_points)
    LinearLayout llWeakPoints;
    /**
     * Container for the four-column yearly summary built by loadYearReport.
     */
    @BindView(R.id.ll_year_report)
    LinearLayout llYearReport;

    /** 年度报告：做题数 · 正确率 · 活跃天数 · 整卷次数 */
    private void loadYearReport() {
        // No request is made when the layout lacks the yearly container.
        if (llYearReport == null) return;
        // Asks the report endpoint for the "year" type with an empty third argument. The payload
        // is read by field name further down.
        ApiClients.getIpService().queryReport(userId, "year", "")
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<LearnReportBean.ReportDataBean>() {
                    // Hands the subscription to the shared addDisposables store, like the other
                    // loaders on this screen.
                    @Override
                    public void onSubscribe(Disposable d) { addDisposables(d); }
                    // A network error hides the whole yearly card instead of showing a message.
                    @Override
                    public void onNetError(int code, String message) { if (llYearReport != null) llYearReport.setVisibility(View.GONE); }
                    @Override
                    public void onFinal() { super.onFinal(); }
                    @Override
                    public void onError(Throwable e) { super.onError(e); if (llYearReport != null) llYearReport.setVisibility(View.GONE); }
                    @Override
                    public void onSuccess(LearnReportBean.ReportDataBean bean) {
                        try {
                            // A missing bean, a bean that is not ok, or a bean with no data each
                            // hide the card.
                            if (bean == null || !bean.isOk() || bean.getData() == null) { llYearReport.setVisibility(View.GONE); return; }
                            Gson g = new Gson();
                            // Re-parses the payload's string form as a Gson JsonObject, so each
                            // field can be read by key with its own default.
                            JsonObject d = g.fromJson(bean.getData().toString(), JsonObject.class);
                            // Each field falls back to 0 when the key is absent or holds JSON
                            // null. A non-numeric value throws and lands in the catch below, which
                            // hides the card.
                            long total = d.has("total") && !d.get("total").isJsonNull() ? d.get("total").getAsLong() : 0;
                            long right = d.has("rightCount") && !d.get("rightCount").isJsonNull() ? d.get("rightCount").getAsLong() : 0;
                            double rate = d.has("rightRate") && !d.get("rightRate").isJsonNull() ? d.get("rightRate").getAsDouble() : 0;
                            long active = d.has("activeDays") && !d.get("activeDays").isJsonNull() ? d.get("activeDays").getAsLong() : 0;
                            long exams = d.has("examCount") && !d.get("examCount").isJsonNull() ? d.get("examCount").getAsLong() : 0;
                            double exAvg = d.has("examAvgRightRate") && !d.get("examAvgRightRate").isJsonNull() ? d.get("examAvgRightRate").getAsDouble() : 0;
                            // A total of zero hides the card, even if the other counters are
                            // non-zero.
                            if (total == 0) { llYearReport.setVisibility(View.GONE); return; }
                            llYearReport.setVisibility(View.VISIBLE);
                            // onStart runs again each time the screen returns to the foreground.
                            // Clearing the container first keeps a reload from stacking a second
                            // row of columns.
                            llYearReport.removeAllViews();
                            // Each cell holds a label, a value and a caption. The caption uses the
                            // raw rate while the value is rounded. For example, rate 84.6 shows
                            // "85%" but gets the "稳步提升" caption, because 84.6 is below 85. The
                            // exam caption falls back to "暂无整卷" when the exam average is 0 or
                            // missing.
                            String[][] cells = {
                                    {"年度做题", total + " 题", "答对 " + right + " 题"},
                                    {"年度正确率", (int)Math.round(rate) + "%", rate >= 85 ? "学霸级" : rate >= 70 ? "稳步提升" : "持续加油"},
                                    {"活跃天数", active + " 天", "坚持就是胜利"},
                                    {"整卷次数", exams + " 次", exAvg > 0 ? "平均 " + (int)Math.round(exAvg) + "%" : "暂无整卷"}
                            };
                            LinearLayout root = new LinearLayout(LearnReportActivity.this);
                            root.setOrientation(LinearLayout.HORIZONTAL);
                            for (String[] cell : cells) {
                                LinearLayout col = new LinearLayout(LearnReportActivity.this);
                                col.setOrientation(LinearLayout.VERTICAL);
                                col.setPadding(dp(8), dp(10), dp(8), dp(10));
                                TextView t1 = new TextView(LearnReportActivity.this);
                                t1.setText(cell[0]);
                                t1.setTextColor(getResources().getColor(R.color.color_text_aux));
                                t1.setTextSize(11);
                                col.addView(t1);
                                TextView t2 = new TextView(LearnReportActivity.this);
                                t2.setText(cell[1]);
                                // Only the correct-rate value contains "%", so that value alone
                                // gets the brand colour. The other values use the main text
                                // colour.
                                t2.setTextColor(cell[1].contains("%") ? getResources().getColor(R.color.color_brand_deep) : getResources().getColor(R.color.color_text_main));
                                t2.setTextSize(15);
                                t2.getPaint().setFakeBoldText(true);
                                col.addView(t2);
                                TextView t3 = new TextView(LearnReportActivity.this);
                                t3.setText(cell[2]);
                                t3.setTextColor(getResources().getColor(R.color.color_text_aux));
                                t3.setTextSize(11);
                                col.addView(t3);
                                // Zero width with weight 1 splits the row into four equal columns,
                                // whatever the text lengths.
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                                root.addView(col, lp);
                            }
                            llYearReport.addView(root);
                        } catch (Exception e) {
                            // Any rendering failure is logged and the card is hidden rather than
                            // left half built.
                            Log.e("yhzj", "年度报告渲染异常", e);
                            llYearReport.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * 启动薄弱项专项练习（共用 PracticeActivity 刷题引擎）。
     * 拉取后台 getSpecialPaper 返回的题目，序列化为考试条目 JSON，
     * 由 {@link PracticeActivity#startWithQuestions} 进入刷题流程。
     */
    private void startWeakPractice(String subjectName, String subjectCode) {
        // A null or blank subject code starts nothing. bindWeakAction also refuses to add the
        // action for such rows, so this guard only matters for other callers.
        if (subjectCode == null || subjectCode.trim().isEmpty()) return;
        final String code = subjectCode.trim();
        // A blank subject name is replaced by the generic weak-item title, so the drill title
        // still has a name to format.
        final String name = (subjectName == null || subjectName.trim().isEmpty())
                ? getString(R.string.copy_learn_weak_title) : subjectName.trim();
        try {
            // Requests a special paper for this user and subject, passing the fixed argument 20.
            ApiClients.getIpService().getSpecialPaper(userId, code, 20)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<java.util.ArrayList<ExamJsonBean>>() {
                        @Override
                        public void onSubscribe(Disposable d) { addDisposables(d); }
                        @Override
                        public void onNetError(int code, String message) {
                            // A network failure only queues a toast. The user stays on the report.
                            AppUtils.showToastQueued(LearnReportActivity.this,
                                    getString(R.string.copy_learn_weak_net_err));
                        }
                        @Override
                        public void onSuccess(java.util.ArrayList<ExamJsonBean> list) {
                            // An empty or null question list also ends with a queued toast instead
                            // of opening an empty drill.
                            if (list == null || list.isEmpty()) {
                                AppUtils.showToastQueued(LearnReportActivity.this,
                                        getString(R.string.copy_learn_weak_no_q));
                                return;
                            }
                            try {
                                // The question beans are serialized back to one JSON string,
                                // because startWithQuestions takes the questions as text along
                                // with the formatted title, the "report_weak" tag and 1.
                                String json = new Gson().toJson(list);
                                PracticeActivity.startWithQuestions(LearnReportActivity.this, json,
                                        getString(R.string.copy_learn_weak_drill_title, name),
                                        "report_weak", 1);
                            } catch (Throwable t) { LogUtils.logIgnored(t); }
                        }
                    });
        } catch (Throwable t) { LogUtils.logIgnored(t); }
    }

    @Override
    protected void onDestroy() {
        // Clears the report-specific course choice before the screen goes away. A later report
        // screen's onStart then falls back to user_course and user_choose_course.
        AppPreferences.getInstance().putString("user_course_report","");
        AppPreferences.getInstance().putString("user_course_report_id","");
        super.onDestroy();
    }

    @OnClick({R.id.tv_bar,R.id.img_back_left, R.id.img_share_right, R.id.tv_recommand})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            //点击科目，切换课程科目
            case R.id.tv_bar:
                // Opens the subject chooser with 3 and the current course code. When this screen
                // comes back, onStart re-reads the course from preferences and reloads every
                // section.
                ChooseSubjectActivity.start(mContext, 3, courseTypeCode);
                break;
            case R.id.img_back_left:
                finish();
                break;
            case R.id.img_share_right:
                // 分享学习报告
                ShareCenter.shareWithDefaults(this, getString(R.string.copy_learn_title), getString(R.string.share_timeline_title), getString(R.string.share_copy_report_body), "learn_report", "learn_report", "");
                break;
            case R.id.tv_recommand:
                // Opens the recommended course with hotsCourseId, which loadStudyReport fills from
                // the hot course.
                CourseDetailsActivity.start(mContext,hotsCourseId);
                break;
        }
    }

    /**
     * 进度百分比
     */
    private int progressPercent = 0;
    /**
     * Set from the "user_id" preference in initUiAndListener. It is passed unchanged to every
     * report request on this screen.
     */
    private String userId;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_learn_report;
    }

    @Override
    protected void initUiAndListener() {
        // setupMemberCard reads "user_id" from preferences on its own, so it does not need userId
        // to be set first.
        setupMemberCard();
        userId = AppPreferences.getInstance().getString("user_id");
        // Creates the dialog that loadStudyReport shows before its request and dismisses in
        // onFinal.
        loadDialog = LoadingDialogs.create(LearnReportActivity.this);
        // Gives the chart an empty data list before any report data arrives.
        initChart();
        // 报告页结构配置化
        setupReportShell();
    }

    /** 对 report_shell 容器应用配置化的页面结构（场景 report_page）。 */
    private void setupReportShell() {
        try {
            // The configurable shell is optional. A layout without report_shell_body skips this
            // step.
            LinearLayout shell = (LinearLayout) findViewById(R.id.report_shell_body);
            if (shell == null) return;
            String scene = "report_page";
            android.view.View decor = findViewById(android.R.id.content);
            // Assembles the "report_page" scene into the shell, with the content root as the decor
            // view. Both click callbacks are empty, so taps on scene blocks or chips do nothing
            // here. Any exception is swallowed, so a shell problem does not stop the rest of the
            // screen.
            PageShell.assembleEx(this, decor, shell, scene, null,
                    new PageShell.OnSceneClick() {
                        @Override
                        public void onScene(PageRenderParser.Block block, SceneConfig sc, int clickedTextId) {
                        }
                    },
                    new PageShell.OnChipClick() {
                        @Override
                        public void onChip(PageRenderParser.Block block, String path, String scene2, int bodyTextId) {
                        }
                    });
        } catch (Throwable t) { LogUtils.logIgnored(t); }
    }

    /** 给薄弱项行追加练习入口，整行可点。无 subjectCode 则不展示入口。 */
    private boolean bindWeakAction(LinearLayout row, final String subjectName, final String subjectCode) {
        // Returns false without touching the row when there is no usable subject code. Callers
        // count the true results to decide whether to add the hint line above the list.
        if (row == null || subjectCode == null || subjectCode.trim().isEmpty()) return false;
        try {
            TextView action = new TextView(this);
            action.setText(R.string.copy_learn_weak_action);
            action.setTextColor(getResources().getColor(R.color.color_brand_deep));
            action.setTextSize(12);
            action.setTypeface(null, android.graphics.Typeface.BOLD);
            action.setPadding(dp(10), dp(2), dp(2), dp(2));
            // The action label is appended after the row's existing name, bar and count, so it
            // sits at the end of the row.
            row.addView(action);
            // The ripple background and the click listener make the whole row the tap target, not
            // only the action label.
            row.setBackgroundResource(R.drawable.bg_ripple_standard_v2);
            row.setClickable(true);
            row.setOnClickListener(new View.OnClickListener() {
                // Captures the original name and code, and startWeakPractice trims them again
                // itself.
                @Override public void onClick(View v) { startWeakPractice(subjectName, subjectCode); }
            });
            return true;
        } catch (Throwable t) { LogUtils.logIgnored(t); return false; }
    }

    /** 会员成长值卡：展示成长值及距下一等级的差距，可跳转首页或成长明细。 */
    private void setupMemberCard() {
        final View card = findViewById(R.id.ll_member_growth_card);
        // Without the card in the layout, neither the request nor the button listeners are set up.
        if (card == null) return;
        final TextView tvValue = (TextView) findViewById(R.id.tv_member_growth_card_value);
        final TextView tvGap = (TextView) findViewById(R.id.tv_member_growth_card_gap);
        // A missing user id becomes an empty string, so the level request is still sent.
        String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        ApiClients.getIpService().queryVipLevel(uid == null ? "" : uid)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<VipLevelBean>() {
                    @Override public void onSubscribe(Disposable d) {}
                    @Override public void onSuccess(VipLevelBean bean) {
                        // Without level data, the card keeps its layout text and no gap is
                        // computed.
                        if (bean == null || bean.getLevels() == null || bean.getLevels().isEmpty()) return;
                        int growth = bean.getGrowth();
                        // VipGrowth.of takes the growth value and the level list, and returns the
                        // nextName and gap read below.
                        VipGrowth.Result r = VipGrowth.of(growth, bean.getLevels());
                        if (tvValue != null) tvValue.setText(getString(R.string.member_growth_card_value_fmt, growth));
                        // The gap line is filled only when there is a next level name and a
                        // positive gap. Otherwise it keeps its layout text.
                        if (tvGap != null && !r.nextName.isEmpty() && r.gap > 0) {
                            // Ceiling division of the gap by 30. A gap of 45 gives (45+29)/30 = 2,
                            // a gap of 30 gives 1, and a gap of 1 also gives 1.
                            int days = (r.gap + 29) / 30;
                            tvGap.setText(getString(R.string.member_growth_card_gap_fmt, r.nextName, r.gap, days));
                        }
                        android.util.Log.e("yhzj", "MEMBER_REPORT_CARD growth=" + growth + " next=" + r.nextName + " gap=" + r.gap);
                    }
                    // A failed request replaces the growth value text with the failure string. The
                    // gap text is left as it was.
                    @Override public void onError(Throwable e) { super.onError(e); if (tvValue != null) tvValue.setText(getString(R.string.member_touch_fail_sub)); }
                });
        View btnGo = findViewById(R.id.tv_member_growth_card_go);
        if (btnGo != null) btnGo.setOnClickListener(new View.OnClickListener() {
            // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity. Activities above it
            // are finished and that instance is reused rather than a new one started.
            @Override public void onClick(View v) { try { Intent i = new Intent(LearnReportActivity.this, MainActivity.class); i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); startActivity(i); } catch (Throwable t) { LogUtils.logIgnored(t); } }
        });
        View btnDetail = findViewById(R.id.tv_member_growth_card_detail);
        if (btnDetail != null) btnDetail.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { try { startActivity(new Intent(LearnReportActivity.this, MemberGrowthLogActivity.class)); } catch (Throwable t) { LogUtils.logIgnored(t); } }
        });
        android.util.Log.e("yhzj", "MEMBER_REPORT_CARD ready");
    }

    /**
     * Converts dp to pixels with the screen density, adding 0.5 before the int cast to round to
     * nearest. At density 1.5, dp(5) gives 7.5 + 0.5 = 8 px.
     */
    private int dp(float dp) { return (int)(dp * getResources().getDisplayMetrics().density + 0.5f); }

    /**
     * The chart holds this list. loadStudyReport clears and refills it in place, then hands it to
     * the chart again.
     */
    List<chart.ChartPoint> chartPoints = new ArrayList<>();

    View extraView = null;

    private void initChart() {
        try {
            // A fresh empty list is attached, so the chart has non-null data before the report
            // arrives. Any failure only prints a stack trace.
            chartPoints=new ArrayList<>();
            lineChart.setData(chartPoints);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chosen in onStart before any course-based request. It is the empty string for the "user"
     * scope. The subject chooser click and the report and progress requests all read it.
     */
    private String courseTypeCode;

    @Override
    protected void net() {
        // 学习时长卡
        loadStudyHour();
    }

    /**
     * Accepts whatever a loosely typed map value holds. A Number is truncated (3.9 becomes 3).
     * Otherwise its string form is parsed, so "12" becomes 12, while "12.5", "abc" and null all
     * become 0.
     */
    private static int toInt(Object o) {
        if (o instanceof Number) return ((Number) o).intValue();
        try { return Integer.parseInt(String.valueOf(o)); } catch (Exception e) { return 0; }
    }

    /** 科目学习进度（已做/总题），报告页只读展示。 */
    private void loadSubjectProgress() {
        try {
            final TextView tvP = (TextView) findViewById(R.id.tv_subject_progress);
            // The progress line is optional in the layout. Without it, no request is made.
            if (tvP == null) return;
            // Uses courseTypeCode, so this must run after onStart has chosen the course.
            ApiClients.getIpService().getSubjectProgress(userId, courseTypeCode)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<java.util.Map<String, Object>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onFinal() {
                        }

                        @Override
                        public void onSuccess(java.util.Map<String, Object> draft) {
                            try {
                                // A null map hides the progress line.
                                if (draft == null) {
                                    tvP.setVisibility(android.view.View.GONE);
                                    return;
                                }
                                int total = toInt(draft.get("total"));
                                int done = toInt(draft.get("done"));
                                // A missing or non-positive total hides the line. This also covers
                                // totals that toInt turned into 0.
                                if (total <= 0) {
                                    tvP.setVisibility(android.view.View.GONE);
                                    return;
                                }
                                // Hands the default formatted text, for example done 30 and total
                                // 120 put into the subject progress format, to
                                // RenderConfigProvider. It also passes the raw numbers under scene
                                // "report_page" and key "view.tv_subject_progress".
                                RenderConfigProvider.bindCopyTemplated(tvP, LearnReportActivity.this, "report_page", "view.tv_subject_progress",
                                        LearnReportActivity.this.getString(R.string.copy_report_subject_progress_fmt, done, total), done, total);
                                tvP.setVisibility(android.view.View.VISIBLE);
                            } catch (Exception e) {
                                LogUtils.logIgnored(e);
                            }
                        }
                    });
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }

    /** 薄弱诊断：各薄弱分类正确率。失败隐藏，不影响原图表。 */
    private void loadWeakDiag() {
        // llWeakDiag is bound by ButterKnife further down the class. It stays null, and the
        // request is skipped, when the layout lacks the view.
        if (llWeakDiag == null) return;
        // Same report endpoint as the yearly card, but with type "weak". Here the data is expected
        // to be an array.
        ApiClients.getIpService().queryReport(userId, "weak", "")
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<LearnReportBean.ReportDataBean>() {
                    @Override public void onSubscribe(Disposable d) { addDisposables(d); }
                    @Override public void onNetError(int code, String message) { if (llWeakDiag != null) llWeakDiag.setVisibility(View.GONE); }
                    @Override public void onFinal() { super.onFinal(); }
                    @Override public void onError(Throwable e) { super.onError(e); if (llWeakDiag != null) llWeakDiag.setVisibility(View.GONE); }
                    @Override public void onSuccess(LearnReportBean.ReportDataBean bean) {
                        try {
                            if (bean == null || !bean.isOk() || bean.getData() == null) { llWeakDiag.setVisibility(View.GONE); return; }
                            Gson g = new Gson();
                            // A payload that is not a JSON array throws. The catch below then
                            // hides the section.
                            JsonArray arr = g.fromJson(bean.getData().toString(), JsonArray.class);
                            llWeakDiag.setVisibility(View.VISIBLE);
                            llWeakDiag.removeAllViews();
                            // Counts the rows actually added, so a list where every entry lacks a
                            // name ends up hidden.
                            int shown = 0;
                            for (JsonElement e : arr) {
                                JsonObject o = e.getAsJsonObject();
                                String name = o.has("classifyName") && !o.get("classifyName").isJsonNull() ? o.get("classifyName").getAsString() : "";
                                // Entries with no classifyName are skipped completely, rate and
                                // total included.
                                if (name.isEmpty()) continue;
                                double rate = o.has("rightRate") && !o.get("rightRate").isJsonNull() ? o.get("rightRate").getAsDouble() : 0;
                                int total = o.has("total") && !o.get("total").isJsonNull() ? o.get("total").getAsInt() : 0;
                                LinearLayout row = new LinearLayout(LearnReportActivity.this);
                                row.setOrientation(LinearLayout.HORIZONTAL);
                                row.setGravity(android.view.Gravity.CENTER_VERTICAL);
                                row.setPadding(dp(4), dp(6), dp(4), dp(6));
                                TextView n = new TextView(LearnReportActivity.this);
                                n.setText(name);
                                n.setTextColor(getResources().getColor(R.color.color_text_main));
                                n.setTextSize(13);
                                n.setMaxLines(1); n.setEllipsize(android.text.TextUtils.TruncateAt.END);
                                row.addView(n, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                                ProgressBar pb = new ProgressBar(LearnReportActivity.this, null, android.R.attr.progressBarStyleHorizontal);
                                pb.setMax(100);
                                // Clamps the bar to 0..100 and truncates. A rate of 120 fills the
                                // bar, -5 leaves it empty, and 67.8 draws at 67 while the label
                                // below rounds it to 68.
                                pb.setProgress((int) Math.min(100, Math.max(0, rate)));
                                pb.setProgressTintList(android.content.res.ColorStateList.valueOf(getResources().getColor(R.color.color_trade_red_deep)));
                                pb.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(getResources().getColor(R.color.color_surface_tile)));
                                LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(dp(60), LinearLayout.LayoutParams.WRAP_CONTENT);
                                pp.setMargins(dp(6), 0, dp(8), 0);
                                row.addView(pb, pp);
                                TextView r = new TextView(LearnReportActivity.this);
                                // The label joins the rounded rate, a middle dot, the total and a
                                // suffix string. For example, rate 67.8 with total 12 gives
                                // "68%·12" followed by that suffix.
                                r.setText((int) Math.round(rate) + "%·" + total + getString(R.string.copy_java_learn_report_activity_016));
                                r.setTextColor(getResources().getColor(R.color.color_trade_red_deep));
                                r.setTextSize(12);
                                row.addView(r);
                                llWeakDiag.addView(row);
                                shown++;
                            }
                            // All entries lacked names, so nothing was added. The empty container
                            // is hidden.
                            if (shown == 0) { llWeakDiag.setVisibility(View.GONE); }
                        } catch (Exception e) { Log.e("yhzj", "薄弱分类渲染异常", e); llWeakDiag.setVisibility(View.GONE); }
                    }
                });
    }

    /** 能力五维：理解/应用/记忆/速度/稳定 5 项进度条。失败隐藏。 */
    private void loadFiveDim() {
        // Skipped when the layout has no five-dimension container.
        if (llFiveDim == null) return;
        ApiClients.getIpService().queryReport(userId, "radar", "")
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<LearnReportBean.ReportDataBean>() {
                    @Override public void onSubscribe(Disposable d) { addDisposables(d); }
                    @Override public void onNetError(int code, String message) { if (llFiveDim != null) llFiveDim.setVisibility(View.GONE); }
                    @Override public void onFinal() { super.onFinal(); }
                    @Override public void onError(Throwable e) { super.onError(e); if (llFiveDim != null) llFiveDim.setVisibility(View.GONE); }
                    @Override public void onSuccess(LearnReportBean.ReportDataBean bean) {
                        try {
                            if (bean == null || !bean.isOk() || bean.getData() == null) { llFiveDim.setVisibility(View.GONE); return; }
                            Gson g = new Gson();
                            JsonObject o = g.fromJson(bean.getData().toString(), JsonObject.class);
                            // Maps each payload key to its displayed label. Rows always appear in
                            // this fixed order, whatever the payload's order.
                            String[][] dims = {{"understand","理解"},{"apply","应用"},{"memory","记忆"},{"speed","速度"},{"stable","稳定"}};
                            llFiveDim.setVisibility(View.VISIBLE);
                            llFiveDim.removeAllViews();
                            for (String[] d : dims) {
                                JsonElement je = o.get(d[0]);
                                // Values are shown unrounded with "%" appended, so 72 becomes
                                // "72.0%". A missing or null key shows "--". A non-numeric value
                                // throws, and the catch hides the whole card.
                                String text = (je != null && !je.isJsonNull()) ? je.getAsDouble() + "%" : "--";
                                // The "--" text marks a missing value. The bar colours and label
                                // colour below are chosen from this flag.
                                boolean nodata = "--".equals(text);
                                LinearLayout row = new LinearLayout(LearnReportActivity.this);
                                row.setOrientation(LinearLayout.HORIZONTAL);
                                row.setGravity(android.view.Gravity.CENTER_VERTICAL);
                                row.setPadding(dp(4), dp(6), dp(4), dp(6));
                                TextView n = new TextView(LearnReportActivity.this);
                                n.setText(d[1]);
                                n.setTextColor(getResources().getColor(R.color.color_text_main));
                                n.setTextSize(13);
                                row.addView(n, new LinearLayout.LayoutParams(dp(50), LinearLayout.LayoutParams.WRAP_CONTENT));
                                ProgressBar pb = new ProgressBar(LearnReportActivity.this, null, android.R.attr.progressBarStyleHorizontal);
                                // The bar's range, progress and tints are set only when data
                                // exists, clamped to 0..100. A "--" row keeps the bar's default
                                // settings.
                                if (!nodata) { pb.setMax(100); pb.setProgress((int) Math.min(100, Math.max(0, je.getAsDouble()))); pb.setProgressTintList(android.content.res.ColorStateList.valueOf(getResources().getColor(R.color.color_brand))); pb.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(getResources().getColor(R.color.color_surface_tile))); }
                                row.addView(pb, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                                TextView r = new TextView(LearnReportActivity.this);
                                r.setText(text);
                                r.setTextColor(nodata ? getResources().getColor(R.color.color_text_aux) : getResources().getColor(R.color.color_brand_deep));
                                r.setTextSize(13);
                                r.setGravity(android.view.Gravity.END);
                                // A fixed-width, end-aligned value column keeps the numbers lined
                                // up across the five rows.
                                row.addView(r, new LinearLayout.LayoutParams(dp(56), LinearLayout.LayoutParams.WRAP_CONTENT));
                                llFiveDim.addView(row);
                            }
                        } catch (Exception e) { Log.e("yhzj", "能力五维渲染异常", e); llFiveDim.setVisibility(View.GONE); }
                    }
                });
    }

    /** 能力雷达：各科目正确率进度条。失败隐藏，原图表不受影响。 */
    private void loadAbilityRadar() {
        // Requests per-subject rates for the user alone. courseTypeCode is not sent.
        if (llAbilityRadar == null) return;
        ApiClients.getIpService().queryAbilityRadar(userId)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<java.util.List<LearnReportBean.AbilityRadarBean>>() {
                    @Override public void onSubscribe(Disposable d) { addDisposables(d); }
                    @Override public void onNetError(int code, String message) { if (llAbilityRadar != null) llAbilityRadar.setVisibility(View.GONE); }
                    @Override public void onFinal() { super.onFinal(); }
                    @Override public void onError(Throwable e) { super.onError(e); if (llAbilityRadar != null) llAbilityRadar.setVisibility(View.GONE); }
                    @Override public void onSuccess(java.util.List<LearnReportBean.AbilityRadarBean> list) {
                        try {
                            // A null or empty list hides the radar section.
                            if (list == null || list.isEmpty()) { llAbilityRadar.setVisibility(View.GONE); return; }
                            llAbilityRadar.setVisibility(View.VISIBLE);
                            llAbilityRadar.removeAllViews();
                            int hintShown = 0;
                            for (LearnReportBean.AbilityRadarBean b : list) {
                                // Subjects with no name get no row.
                                if (b.getSubjectName() == null || b.getSubjectName().isEmpty()) continue;
                                int rate = b.getRightRate();
                                LinearLayout row = new LinearLayout(LearnReportActivity.this);
                                row.setOrientation(LinearLayout.HORIZONTAL);
                                row.setGravity(android.view.Gravity.CENTER_VERTICAL);
                                row.setPadding(dp(4), dp(6), dp(4), dp(6));
                                TextView n = new TextView(LearnReportActivity.this);
                                n.setText(b.getSubjectName());
                                n.setTextColor(getResources().getColor(R.color.color_text_main));
                                n.setTextSize(13);
                                n.setMaxLines(1); n.setEllipsize(android.text.TextUtils.TruncateAt.END);
                                row.addView(n, new LinearLayout.LayoutParams(dp(90), LinearLayout.LayoutParams.WRAP_CONTENT));
                                ProgressBar pb = new ProgressBar(LearnReportActivity.this, null, android.R.attr.progressBarStyleHorizontal);
                                pb.setMax(100);
                                // The rate is passed through as it is. A horizontal ProgressBar
                                // keeps its progress within 0 and the max of 100 it was given.
                                pb.setProgress(rate);
                                pb.setProgressTintList(android.content.res.ColorStateList.valueOf(getResources().getColor(R.color.color_brand)));
                                pb.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(getResources().getColor(R.color.color_surface_tile)));
                                row.addView(pb, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                                TextView r = new TextView(LearnReportActivity.this);
                                r.setText(rate + "%");
                                r.setTextColor(getResources().getColor(R.color.color_text_aux));
                                r.setTextSize(12);
                                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                rp.setMargins(dp(8), 0, 0, 0);
                                row.addView(r, rp);
                                // Adds the drill action when the subject has a code. The count of
                                // such rows decides whether the hint line is added.
                                boolean hasLinkable = bindWeakAction(row, b.getSubjectName(), b.getSubjectCode());
                                if (hasLinkable) hintShown++;
                                llAbilityRadar.addView(row);
                            }
                            // The hint goes in at index 0 after the loop, so it sits above the
                            // rows. It is added only when at least one row is clickable.
                            if (hintShown > 0) {
                                TextView hint = makeHintView(R.string.copy_learn_weak_hint);
                                llAbilityRadar.addView(hint, 0);
                            }
                        } catch (Exception e) { Log.e("yhzj", "能力雷达渲染异常", e); }
                    }
                });
    }

    /** 提示文字视图。 */
    private TextView makeHintView(int strId) {
        // Shared by the radar and weak-point lists for their hint line, with the same auxiliary
        // colour and size.
        TextView hint = new TextView(this);
        hint.setText(strId);
        hint.setTextColor(getResources().getColor(R.color.color_text_aux));
        hint.setTextSize(12);
        hint.setPadding(dp(4), 0, dp(4), dp(4));
        return hint;
    }

    @BindView(R.id.ll_ability_radar)
    LinearLayout llAbilityRadar;
    @BindView(R.id.ll_five_dim)
    LinearLayout llFiveDim;
    @BindView(R.id.ll_weak_diag)
    LinearLayout llWeakDiag;

    /** 学习时长卡：拉取今日与累计学习时长。失败不影响主卡。 */
    private void loadStudyHour() {
        try {
            // Depends on initUiAndListener having set userId. With no user id, or with the layout
            // lacking tvLearnTime, no request is made.
            if (tvLearnTime == null || userId == null || userId.isEmpty()) return;
            ApiClients.getIpService().queryStudyHour(userId)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<StudyHourBean>() {
                        @Override
                        public void onSubscribe(Disposable d) { addDisposables(d); }
                        @Override
                        public void onNetError(int code, String message) { /* 不影响主卡 */ }
                        @Override
                        public void onSuccess(StudyHourBean bean) {
                            if (bean == null) return;
                            // loadStudyReport writes tvTotalLearnTime and tvLearnTime too, with
                            // different formatting. Whichever response arrives last decides what
                            // stays on screen.
                            if (tvTotalLearnTime != null) tvTotalLearnTime.setText(String.valueOf(bean.getTotalMinutes()));
                            if (tvLearnTime != null) tvLearnTime.setText(getString(R.string.copy_learn_hour_minutes, bean.getTodayMinutes()));
                        }
                    });
        } catch (Throwable t) { LogUtils.logIgnored(t); }
    }

    private void loadStudyReport() {
        // The dialog opens before the request and is dismissed in onFinal.
        LoadingDialogs.show(loadDialog);
        LogUtils.logVerbose("testTag", "queryStudyReport ===== userId:"+userId+ ", courseTypeCode:"+courseTypeCode);
        ApiClients.getIpService().queryStudyReport(userId, courseTypeCode)
                //设置当前请求的请求超时时间
                .timeout(25, TimeUnit.SECONDS)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<LearnReportBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposables(d);
                    }
                    @Override
                    public void onError(Throwable error) {
                        super.onError(error);
                    }

                    @Override
                    public void onNetError(int code, String message) {

                        try {
                            // A network error always shows a short toast, and also shows the
                            // no-data label when that view exists.
                            Toast.makeText(LearnReportActivity.this, getString(R.string.copy_java_learn_report_activity_005), Toast.LENGTH_SHORT).show();
                            if (mTvNoData != null) {
                                mTvNoData.setVisibility(View.VISIBLE);
                                // 配置化：空态失败标题，未配置时使用默认失败文案
                                String _d = RenderConfigProvider.copyOverride(LearnReportActivity.this, "report_page", "empty_title");
                                mTvNoData.setText(_d != null ? _d : DataObserver.netErrorTip(message));
                            }
                        } catch (Exception e) { LogUtils.logIgnored(e); }
                    }

                    @Override
                    public void onFinal() {
                        super.onFinal();
                        //关闭加载圈
                        LoadingDialogs.dismiss(loadDialog);
                    }


                    @Override
                    public void onSuccess(LearnReportBean draft) {

                        // A null report changes nothing on screen. Every field keeps its previous
                        // text.
                        if(draft!=null){
                            try {
                                // studyVideoTime and studyQuestion are kept in fields. The other
                                // values go straight into their text views.
                                studyVideoTime = draft.getStudyVideoTime();
                                studyQuestion = draft.getStudyQuestion();
                                tvTodayMasterNum.setText("" + draft.getDayMasterKnowledge());
                                tvTotalMasterNum.setText("" + draft.getMasterKnowledge());
                                tvBeatRatePoint.setText("" + draft.getStudyKnowledgeFaultUser() + "%");
                                tvTotalExerciseDays.setText("" + draft.getStudyQuestionDay());
                                tvNowCorrectRate.setText("" + draft.getStudyCurrentRightRate() + "%");
                                tvBeatRateExercise.setText(draft.getStudyQuestionFaultUser() + "%");

                                // 今日做题数 = 后端累计 + 本地当日累计（按日期键）
                                int _localToday = 0;
                                try {
                                    java.text.DateFormat _sf = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.CHINA);
                                    // The date key is built in Asia/Shanghai time, so the local
                                    // counter rolls over at midnight in that zone whatever the
                                    // device time zone is.
                                    _sf.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Shanghai"));
                                    String _kd = _sf.format(new java.util.Date());
                                    _localToday = AppPreferences.getInstance().getIntOrDefault("today_answer_" + userId + "_" + _kd, 0);
                                } catch (Exception _e) { LogUtils.logIgnored(_e); _localToday = 0; }
                                tvTodayDoNum.setText("" + (draft.getDayStudyQuestion() + _localToday));
                                tvTotalDoNum.setText("" + draft.getStudyQuestion());

                                tvLearnDays.setText(draft.getStudyVideoDay() + getString(R.string.copy_java_learn_report_activity_006));
                                tvLearnTime.setText(draft.getDayStudyVideoTime() + getString(R.string.copy_java_learn_report_activity_007));
                                tvBeatVideo.setText(getString(R.string.copy_java_learn_report_activity_008) + draft.getStudyVideoFaultUser() + getString(R.string.copy_java_learn_report_activity_009));
                                // Overwrites the total set by loadStudyHour when this response
                                // arrives later, using the video time from this report.
                                tvTotalLearnTime.setText("" + draft.getStudyVideoTime());
                                //以击败用户百分比作为环形进度
                                progressPercent = (int) draft.getStudyVideoFaultUser();
                                pgManyText.setProgress(progressPercent);
                                // Forces the custom ring to redraw with the new progress.
                                pgManyText.invalidate();

                                //补充图表数据
                                if(draft.getStudyWeekQuestionRightRateTrend()!=null&&draft.getStudyWeekQuestionRightRateTrend().size()>0){
                                    chartPoints.clear();
                                    for(int i=0;i<draft.getStudyWeekQuestionRightRateTrend().size();i++){
                                        chartPoints.add(new chart.ChartPoint(String.valueOf(i), draft.getStudyWeekQuestionRightRateTrend().get(i).getWeekRightRate()));
                                    }
                                    lineChart.setData(chartPoints);
                                    mTvNoData.setVisibility(View.GONE);
                                }else{
                                    mTvNoData.setVisibility(View.VISIBLE);
                                }
                                // Each of the three blocks is hidden when its own total is zero.
                                if(draft.getStudyVideoTime()==0){
                                    videoView.setVisibility(View.GONE);
                                }else{
                                    videoView.setVisibility(View.VISIBLE);
                                }
                                if(draft.getStudyQuestion()==0){
                                    examView.setVisibility(View.GONE);
                                }else{
                                    examView.setVisibility(View.VISIBLE);
                                }
                                if(draft.getMasterKnowledge()==0){
                                    pointView.setVisibility(View.GONE);
                                }else{
                                    pointView.setVisibility(View.VISIBLE);
                                }
                                //如果都没有则显示视频区块
                                if(videoView.getVisibility() == View.GONE&&
                                        examView.getVisibility()== View.GONE&&
                                        pointView.getVisibility() == View.GONE){
                                    videoView.setVisibility(View.VISIBLE);
                                }

                                // The chapter wrapper is hidden only when both infos are missing.
                                // Otherwise each of the two rows is shown or hidden on its own.
                                if(draft.getZhangInfo()==null&&draft.getJieInfo()==null){
                                    chapterView.setVisibility(View.GONE);
                                }else{
                                    chapterView.setVisibility(View.VISIBLE);
                                    if(draft.getZhangInfo()==null){
                                        chapterOneView.setVisibility(View.GONE);
                                    }else{
                                        chapterOneView.setVisibility(View.VISIBLE);
                                        // Shows the error rate with "%". A null title becomes an
                                        // empty string rather than the text "null".
                                        chapterOnePercent.setText(draft.getZhangInfo().getErrorRate()+"%");
                                        chapterOneTitle.setText(draft.getZhangInfo()!=null&&draft.getZhangInfo().getTitle()!=null ? draft.getZhangInfo().getTitle() : "");
                                    }
                                    if(draft.getJieInfo()==null){
                                        chapterTwoView.setVisibility(View.GONE);
                                    }else{
                                        chapterTwoView.setVisibility(View.VISIBLE);
                                        chapterTwoPercent.setText(draft.getJieInfo().getErrorRate()+"%");
                                        chapterTwoTitle.setText(draft.getJieInfo()!=null&&draft.getJieInfo().getTitle()!=null ? draft.getJieInfo().getTitle()  :"");
                                    }
                                }
                                // Without a hot course, the recommendation block is hidden and
                                // hotsCourseId keeps its previous value.
                                if(draft.getHotsCourse()==null){
                                    recommandView.setVisibility(View.GONE);
                                }else{
                                    recommandView.setVisibility(View.VISIBLE);
                                    // Glide loads the cover into the image view with a default
                                    // placeholder and a center crop.
                                    Glide.with(LearnReportActivity.this).load(draft.getHotsCourse().getImgUrl()).apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.img_default).centerCrop()).into(recommandImage);
                                    recommandTitle.setText(draft.getHotsCourse()!=null&&draft.getHotsCourse().getCourseName()!=null ? draft.getHotsCourse().getCourseName() : "");
                                    // Saved for the recommendation click, which opens this course.
                                    hotsCourseId = draft.getHotsCourse().getId();
                                    // The display type picks which counts make up the line. Type 1
                                    // shows questions and videos, 3 shows videos and kg, 4 shows
                                    // questions and kg, 5 shows videos, 6 shows questions and 7
                                    // shows kg. Type 8 hides the line, and any other type shows
                                    // all three counts.
                                    switch (draft.getHotsCourse().getDisplayType()){
                                        case 1:
                                            recommandNum.setText(getString(R.string.copy_java_learn_report_activity_010)+draft.getHotsCourse().getQuestionCount()+getString(R.string.copy_java_learn_report_activity_011)+draft.getHotsCourse().getVideoCount()+getString(R.string.copy_java_learn_report_activity_012));
                                            break;
                                        case 3:
                                            recommandNum.setText(getString(R.string.copy_java_learn_report_activity_010)+draft.getHotsCourse().getVideoCount()+getString(R.string.copy_java_learn_report_activity_013)+draft.getHotsCourse().getKgCount()+getString(R.string.copy_java_learn_report_activity_014));
                                            break;
                                        case 4:
                                            recommandNum.setText(getString(R.string.copy_java_learn_report_activity_010)+draft.getHotsCourse().getQuestionCount()+getString(R.string.copy_java_learn_report_activity_011)+draft.getHotsCourse().getKgCount()+getString(R.string.copy_java_learn_report_activity_014));
                                            break;
                                        case 5:
                                            recommandNum.setText(getString(R.string.copy_java_learn_report_activity_010)+draft.getHotsCourse().getVideoCount()+getString(R.string.copy_java_learn_report_activity_012));
                                            break;
                                        case 6:
                                            recommandNum.setText(getString(R.string.copy_java_learn_report_activity_010)+draft.getHotsCourse().getQuestionCount()+getString(R.string.copy_java_learn_report_activity_015));
                                            break;
                                        case 7:
                                            recommandNum.setText(getString(R.string.copy_java_learn_report_activity_010)+draft.getHotsCourse().getKgCount()+getString(R.string.copy_java_learn_report_activity_014));
                                            break;
                                        case 8:
                                            recommandNum.setVisibility(View.GONE);
                                            break;
                                        default:recommandNum.setText(getString(R.string.copy_java_learn_report_activity_010)+draft.getHotsCourse().getQuestionCount()+getString(R.string.copy_java_learn_report_activity_011)+draft.getHotsCourse().getVideoCount()+getString(R.string.copy_java_learn_report_activity_013)+draft.getHotsCourse().getKgCount()+getString(R.string.copy_java_learn_report_activity_014));
                                            break;
                                    }
                                }
                            } catch (Exception e) { android.util.Log.e("yhzj", "学习报告数据渲染异常", e); }
                        }
                    }

                });
    }

    private void loadWeakPoints() {
        // Skipped when the layout has no weak-points container.
        if (llWeakPoints == null) return;
        // Asks only for this user's weak points. The course code is not sent.
        ApiClients.getIpService().queryWeakPoints(userId)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<java.util.List<LearnReportBean.WeakPointBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposables(d);
                    }
                    @Override
                    public void onNetError(int code, String message) {
                        if (llWeakPoints != null) llWeakPoints.setVisibility(View.GONE);
                    }
                    @Override
                    public void onFinal() { super.onFinal(); }
                    @Override
                    public void onError(Throwable error) {
                        super.onError(error);
                        if (llWeakPoints != null) llWeakPoints.setVisibility(View.GONE);
                    }

                    @Override
                    public void onSuccess(java.util.List<LearnReportBean.WeakPointBean> list) {
                        try {
                            if (list == null || list.isEmpty()) {
                                llWeakPoints.setVisibility(View.GONE);
                                return;
                            }
                            llWeakPoints.setVisibility(View.VISIBLE);
                            llWeakPoints.removeAllViews();
                            // 以第一项的错题数作为进度条最大值（视觉上相对比较）
                            int max = list.get(0).getWrongCount();
                            // A non-positive first count becomes 1, so setMax never gets 0.
                            if (max <= 0) max = 1;
                            int hintShown2 = 0;
                            for (LearnReportBean.WeakPointBean b : list) {
                                // Nameless entries get no row, but a nameless first entry still
                                // sets the scale above.
                                if (b.getSubjectName() == null || b.getSubjectName().isEmpty()) continue;
                                LinearLayout row = new LinearLayout(LearnReportActivity.this);
                                row.setOrientation(LinearLayout.HORIZONTAL);
                                row.setGravity(android.view.Gravity.CENTER_VERTICAL);
                                int hp = dp(4);
                                row.setPadding(hp, dp(6), hp, dp(6));

                                TextView name = new TextView(LearnReportActivity.this);
                                name.setText(b.getSubjectName());
                                name.setTextColor(getResources().getColor(R.color.color_text_main));
                                name.setTextSize(14);
                                name.setMaxLines(1);
                                name.setEllipsize(android.text.TextUtils.TruncateAt.END);
                                LinearLayout.LayoutParams lpName = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                                row.addView(name, lpName);

                                ProgressBar bar = new ProgressBar(LearnReportActivity.this, null, android.R.attr.progressBarStyleHorizontal);
                                bar.setMax(max);
                                bar.setProgress(b.getWrongCount());
                                bar.setProgressTintList(android.content.res.ColorStateList.valueOf(getResources().getColor(R.color.color_brand)));
                                bar.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(getResources().getColor(R.color.color_surface_tile)));
                                LinearLayout.LayoutParams lpBar = new LinearLayout.LayoutParams(dp(60), LinearLayout.LayoutParams.WRAP_CONTENT);
                                lpBar.setMargins(dp(6), 0, dp(8), 0);
                                row.addView(bar, lpBar);

                                TextView cnt = new TextView(LearnReportActivity.this);
                                cnt.setText(b.getWrongCount() + getString(R.string.copy_java_learn_report_activity_016));
                                cnt.setTextColor(getResources().getColor(R.color.color_trade_red_deep));
                                cnt.setTextSize(13);
                                row.addView(cnt);

                                // Rows with a subject code get the drill action and become
                                // clickable. The count decides whether the hint is added at the
                                // top.
                                boolean linked = bindWeakAction(row, b.getSubjectName(), b.getSubjectCode());
                                if (linked) hintShown2++;
                                llWeakPoints.addView(row);
                            }
                            if (hintShown2 > 0) {
                                TextView hint = makeHintView(R.string.copy_learn_weak_hint);
                                llWeakPoints.addView(hint, 0);
                            }
                        } catch (Exception e) { Log.e("yhzj", "弱项知识点渲染异常", e); }
                    }
                });
    }

    @Override
    protected void onStart() {
        // Runs each time the screen comes to the foreground, so every section is requested again
        // and rebuilt.
        super.onStart();
        // scope=user：查看用户总体学习报告，不带课程维度 → 用通用课程名 + 空课程码。
        final String _remScope = intentScope();
        if (_remScope != null && "user".equals(_remScope)) {
            tvBar.setText(AppPreferences.getInstance().getStringOrDefault("user_course", ""));
            courseTypeCode = "";
            // In this scope only the main report and the weak points are requested. The progress
            // line is hidden. The radar, five-dimension, weak-category and yearly containers are
            // not requested and keep their layout visibility.
            loadStudyReport();
            View _tvP = findViewById(R.id.tv_subject_progress);
            if (_tvP != null) _tvP.setVisibility(View.GONE);
            loadWeakPoints();
            return;
        }
        // A stored report-specific course (user_course_report with its id) takes priority over the
        // user's general choice. onDestroy clears it.
        if(!AppPreferences.getInstance().getStringOrDefault("user_course_report","").equals("")){
            tvBar.setText(AppPreferences.getInstance().getStringOrDefault("user_course_report",""));
            courseTypeCode = AppPreferences.getInstance().getStringOrDefault("user_course_report_id","");
        }else{
            tvBar.setText(AppPreferences.getInstance().getStringOrDefault("user_course",""));
            courseTypeCode = AppPreferences.getInstance().getStringOrDefault("user_choose_course","");
        }
        // The seven loaders start one after another without waiting, and their responses can
        // arrive in any order. Each one shows or hides only its own section.
        loadStudyReport();
        loadSubjectProgress();
        loadWeakPoints();
        loadAbilityRadar();
        loadFiveDim();
        loadWeakDiag();
        loadYearReport();
    }

    @Override
    public String getActivityTitle() {
        // Fixed screen title handed to the base activity through getActivityTitle.
        return "学习报告";
    }
}
