/*
 * Shows a paged set of questions loaded from the server for review, lets the user collect,
 * uncollect or remove the current one, and hands the recorded answers to AnswerReportActivity.
 * initUiAndListener reads the intent extras, then loadExamData fetches the list, seeds the static
 * answerData with one map per question and calls setupPager, whose page listener keeps
 * currentIndex and the collect button in step. openAnswerReport and onActivityResult form a round
 * trip under request code 133: the report comes back with a submitted flag and a wrong-only
 * choice, which filter examList from allQuestions and rebuild the adapter in review mode. Shared
 * state lives in public static fields, two of which are reset in onDestroy.
 */
package cn.pribetra.app.system.activity.learn;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import app.selmetro.SelmeTroPagerAdapter;
import app.model2.AnswerFinishEvent;
import app.ui.widget.EmptyStateHelper;

import butterknife.BindView;
import butterknife.OnClick;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.entity.learn.ExamAnswerCommit;
import cn.pribetra.app.entity.learn.ExamJsonBean;
import cn.pribetra.app.entity.learn.MenuCardErrorCommit;
import cn.pribetra.app.entity.learn.UserReportBean;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.uilts.LoadingDialogs;
import cn.pribetra.app.uilts.Prefs;
import cn.pribetra.app.view.CommonTitleBar;
import cn.pribetra.app.view.dialog.LeranHintDialog;
import cn.pribetra.app.view.dialog.QuestionMoreSheet;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import network.ApiClients;
import network.BaseObserver;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DoErrorActivity extends BaseActivity {

    /**
     * These statics are public and shared by every instance, so any class can read or change them;
     * onDestroy resets only examCommitted and lookMode.
     */
    public static ViewPager examPager;
    public static boolean examCommitted = false;
    public static boolean lookMode = false;
    public static boolean wrongOnly = false;
    /**
     * One map per loaded question, in load order, with question_id, correct_answer, type and
     * typeName set when loading; this class also reads answer and answer_label, and entries
     * without them count as unanswered.
     */
    public static ArrayList<HashMap<String, String>> answerData = new ArrayList<>();
    @BindView(R.id.common_title)
    CommonTitleBar commonTitle;
    @BindView(R.id.img_collect)
    ImageView imgCollect;
    @BindView(R.id.tv_collect_state)
    TextView tvCollectState;
    @BindView(R.id.tv_answer_card)
    TextView tvAnswerCard;
    /**
     * Index of the page the pager shows; the page listener sets it and a rebuilt adapter resets it
     * to 0, and every collect, uncollect or remove call acts on examList at this index.
     */
    private int currentIndex = 0;
    /**
     * Questions the pager currently shows; onActivityResult may narrow it to a subset of
     * allQuestions, which keeps the full loaded list in answerData's order.
     */
    private List<ExamJsonBean> examList;
    private Context context;
    private String userExamId;
    private String userId;
    private int pageLimit = 2;
    private String courseId;
    private String examId;
    private String examTitle;
    private ArrayList<HashMap<String, String>> pendingAnswers = new ArrayList<>();
    private UserReportBean reportBean;
    private List<ExamJsonBean> allQuestions;
    private SelmeTroPagerAdapter pagerAdapter;
    private LeranHintDialog exitDialog;
    /**
     * Selects the loading call and title: 1 uses queryErrorDetail, any other value
     * queryCollectDetail, and 2 also leaves out the more menu.
     */
    private int chooseType;
    private String courseCategoryId = "";
    /**
     * From the user_look extra; when true the pager is built read-only, back closes at once and a
     * fixed analysis title replaces the exam title.
     */
    private boolean isReadOnly = false;
    /**
     * Set once the user settles on the last page before submitting and never cleared here; it
     * reaches the report as course_is_all_do.
     */
    private boolean courseAllDone = false;
    private boolean settling;

    /**
     * Asks the server to collect one question; on code 0 the returned value becomes the question's
     * collectQuestionId, which cancelCollect needs later, and the button flips to the on state for
     * the question at currentIndex when the response arrives.
     */
    private void saveCollect(String courseId, String userid, String examId, String questionId) {
        ApiClients.getInstance().saveUserCollect(courseId, userid, examId, questionId).compose(RxSchedulers.applySchedulers())
                .subscribe(new BaseObserver<Data>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        // Registered with the activity so the request can be disposed together
                        // with it.
                        addDisposables(disposable);
                    }

                    @Override
                    public void onNext(Data data) {
                        if (data.getCode() == 0) {
                            if (data.getValue().toString() != null) {
                                examList.get(currentIndex).setCollectQuestionId(data.getValue().toString());
                            }
                            examList.get(currentIndex).setIsCollect(1);
                            imgCollect.setImageResource(R.drawable.ic_fav_on_v2);
                            tvCollectState.setText(tvCollectState.getContext().getString(R.string.copy_java_do_error_activity_005));
                            tvCollectState.setTextColor(mContext.getResources().getColor(R.color.color_brand_deep));
                        }
                    }
                });
    }

    /**
     * Needs position to be a valid index into examList when the list is non-empty; a null or empty
     * list leaves the button as it is.
     */
    private void updateCollectState(int position) {
        if (examList != null && examList.size() > 0) {
            //更新采集状态
            if (examList.get(position).getIsCollect() == 1) {
                imgCollect.setImageResource(R.drawable.ic_fav_on_v2);
                tvCollectState.setText(tvCollectState.getContext().getString(R.string.copy_java_do_error_activity_002));
            } else {
                imgCollect.setImageResource(R.drawable.ic_fav_off_v2);
                tvCollectState.setText(tvCollectState.getContext().getString(R.string.copy_java_do_error_activity_003));
            }
            tvCollectState.setTextColor(mContext.getResources().getColor(R.color.color_brand_deep));
        }
    }

    /**
     * Both branches share the same success handling; a null or empty result replaces nothing and
     * builds no pager.
     */
    private void loadExamData(int chooseType) {

        Observable observable;
        if (chooseType == 1) {
            //题目列表
            observable = ApiClients.getInstance().queryErrorDetail(courseCategoryId, courseId, examId, userId)
                    .compose(RxSchedulers.applySchedulers());
            observable.subscribe(new DataObserver<ArrayList<ExamJsonBean>>() {
                @Override
                public void onSuccess(ArrayList<ExamJsonBean> examJsonBeans) {
                    if (examJsonBeans != null && examJsonBeans.size() > 0) {
                        // Refilling examList and rebuilding answerData in the same loop keeps
                        // answerData index i describing examList.get(i) right after a load;
                        // allQuestions gets the same items appended.
                        examList.clear();
                        examList.addAll(examJsonBeans);
                        allQuestions.addAll(examList);
                        answerData.clear();
                        for (ExamJsonBean examJsonBean : examList) {
                            HashMap<String, String> hashMap = new HashMap<>();
                            hashMap.put("question_id", examJsonBean.getId());
                            hashMap.put("correct_answer", examJsonBean.getAnswer());
                            hashMap.put("type", examJsonBean.getType());
                            hashMap.put("typeName", examJsonBean.getQuestionClassName());
                            answerData.add(hashMap);
                        }
                        setupPager();
                    }
                }

                @Override
                public void onFinal() {
                    super.onFinal();
                    LoadingDialogs.dismiss(loadDialog);
                }

                @Override
                public void onSubscribe(Disposable disposable) {
                    addDisposables(disposable);
                }

            });
        } else {
            //题目列表
            observable = ApiClients.getInstance().queryCollectDetail(courseCategoryId, courseId, examId, userId)
                    .compose(RxSchedulers.applySchedulers());
            observable.subscribe(new DataObserver<ArrayList<ExamJsonBean>>() {
                @Override
                public void onSuccess(ArrayList<ExamJsonBean> examJsonBeans) {
                    if (examJsonBeans != null && examJsonBeans.size() > 0) {
                        examList.clear();
                        examList.addAll(examJsonBeans);
                        allQuestions.addAll(examList);
                        answerData.clear();
                        for (ExamJsonBean examJsonBean : examList) {
                            HashMap<String, String> hashMap = new HashMap<>();
                            hashMap.put("question_id", examJsonBean.getId());
                            hashMap.put("correct_answer", examJsonBean.getAnswer());
                            hashMap.put("type", examJsonBean.getType());
                            hashMap.put("typeName", examJsonBean.getQuestionClassName());
                            answerData.add(hashMap);
                        }
                        setupPager();
                    }
                }

                @Override
                public void onFinal() {
                    super.onFinal();
                    LoadingDialogs.dismiss(loadDialog);
                }

                @Override
                public void onSubscribe(Disposable disposable) {
                    addDisposables(disposable);
                }
            });
        }
    }

    /**
     * Builds the adapter over examList with answerData as its records, lookMode as answered state
     * and examCommitted as review mode, then attaches a page listener and shows the collect state
     * of page 0; each call adds one more listener to the same pager.
     */
    private void setupPager() {
        pagerAdapter = new SelmeTroPagerAdapter(this, examList, isReadOnly);
        pagerAdapter.setAnswerRecords(answerData);
        pagerAdapter.setAnswered(lookMode);
        pagerAdapter.setReviewMode(examCommitted);
        examPager.setAdapter(pagerAdapter);
        examPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps currentIndex on the visible page so the collect and remove actions target
                // it.
                currentIndex = position;
                updateCollectState(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        settling = false;
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING:
                        settling = true;
                        break;
                    case ViewPager.SCROLL_STATE_IDLE:
                        // reaching the last page before submitting marks the whole set as done
                        if (examPager.getCurrentItem() == examPager.getAdapter().getCount() - 1 && !examCommitted) {
                            // With 5 questions the adapter count is 5, so coming to rest on index
                            // 4 while examCommitted is false sets the flag.
                            courseAllDone = true;

                        }
                        settling = true;
                        break;
                    default:
                        break;
                }
            }
        });
        updateCollectState(0);

    }

    @Override
    public String getActivityTitle() {
        return "单选题做题页面";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_error_choice;
    }

    @Override
    protected void initUiAndListener() {
        // The guard avoids a second registration, which EventBus rejects for a subscriber already
        // registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        this.context = this;
        examPager = (ViewPager) findViewById(R.id.view_pager_error);
        userId = Prefs.getInstance().getStringOrEmpty("user_id");
        // Without extras the method shows an empty state and returns before examList and
        // allQuestions exist, which is why the click and collect-state paths check examList for
        // null.
        if (getIntent() == null || getIntent().getExtras() == null) {
            EmptyStateHelper.showEmptyState(this, R.string.copy_page_args_missing, 0, R.string.copy_state_back,
                    this::finishMissingArgs);
            return;
        }
        examTitle = getIntent().getExtras().getString("exam_title");
        courseId = getIntent().getExtras().getString("course_id");
        userExamId = getIntent().getExtras().getString("user_exam_id");
        examId = getIntent().getExtras().getString("exam_id");
        courseCategoryId = getIntent().getExtras().getString("course_category_id");
        // getInt gives 0 when user_choose_type is absent, which takes the queryCollectDetail
        // branch, the error title and the more icon.
        chooseType = getIntent().getExtras().getInt("user_choose_type");
        isReadOnly = getIntent().getExtras().getBoolean("user_look", false);

        allQuestions = new ArrayList<>();
        examList = new ArrayList<>();
        // Type 2 uses the collect-analysis title when read-only, every other type the
        // error-analysis title; when not read-only the exam title from the extras is shown.
        commonTitle.setmTitle(chooseType == 2 ? (isReadOnly ? "收藏解析" : examTitle) : (isReadOnly ? "错题解析" : examTitle));
        // lookMode mirrors isReadOnly so the adapter built in setupPager starts in the answered
        // state for read-only visits.
        lookMode = this.isReadOnly;
        if (chooseType != 2) {
            commonTitle.setRightIcon1(R.drawable.ic_more_dot_v2);
            commonTitle.setOnRightIcon1ClickListener(view -> onMoreClicked(view));
        }
        commonTitle.getmBack().setOnClickListener(view -> onBackClicked(view));
        // Confirmation shown on back while the paper is not submitted; its OK button runs
        // exitActivity.
        exitDialog = new LeranHintDialog(mContext, "试卷未交卷，确认离开吗？", "离开", "继续答题");
        exitDialog.setOkListener(() -> exitActivity());
        imgCollect.setImageResource(R.drawable.ic_fav_off_v2);
        tvCollectState.setText(tvCollectState.getContext().getString(R.string.copy_java_do_error_activity_001));
        tvCollectState.setTextColor(mContext.getResources().getColor(R.color.color_brand_deep));
        //请求题目
        loadExamData(chooseType);
    }

    private void finishMissingArgs(View view) {
        finish();
    }

    private void onMoreClicked(View view) {
        showMoreSheet();
    }

    /**
     * Read-only visits close directly; after submission back reopens the report with auto-finish
     * set; otherwise the user must confirm leaving.
     */
    private void onBackClicked(View view) {
        if (this.isReadOnly) {
            finish();
        } else if (examCommitted) {
            openAnswerReport(true);
        } else {
            exitDialog.show();
        }
    }

    private void exitActivity() {
        exitDialog.dismiss();
        finish();
    }

    /**
     * Returns quietly when the index is out of range or the question is already marked removed, so
     * repeated taps send one request per question; any exception is swallowed.
     */
    private void removeCurrentError() {
        try {
            if (examList == null || currentIndex < 0 || currentIndex >= examList.size() || examList.get(currentIndex).isRemoved()) {
                return;
            }
            removeError2();
        } catch (Exception ignored) {
        }
    }

    /**
     * Sends the question's incorrect-question id; on code 0 the question is marked removed, which
     * the guard in removeCurrentError checks, but it stays in examList and on the pager.
     */
    private void removeError2() {
        ApiClients.getInstance().removeError(examList.get(currentIndex).getIncorrectQuestionId()).compose(RxSchedulers.applySchedulers())
                .subscribe(new BaseObserver<Data>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addDisposables(disposable);
                    }

                    @Override
                    public void onNext(Data data) {
                        if (data.getCode() == 0) {
                            examList.get(currentIndex).setRemoved(true);
                            AppUtils.postToast(getString(R.string.copy_java_do_error_activity_007));
                        }
                    }
                });
    }

    /**
     * Type 2 gets no more menu, matching the icon left out in initUiAndListener.
     */
    private void showMoreSheet() {
        try {
            if (chooseType == 2) {
                return;
            }
            QuestionMoreSheet.builder(this)
                    .addGroup(getString(R.string.copy_qm_group_action))
                    .addActionRow("remove", getString(R.string.copy_de_more_remove), () -> removeCurrentError())
                    .end()
                    .build()
                    .show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Needs the collectQuestionId stored by saveCollect or delivered with the question; on code 0
     * it clears the collected flag of the question at currentIndex.
     */
    private void cancelCollect(String collectQuestionId) {
        ApiClients.getInstance().cancelUserCollect(collectQuestionId).compose(RxSchedulers.applySchedulers())
                .subscribe(new BaseObserver<Data>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addDisposables(disposable);
                    }

                    @Override
                    public void onNext(Data data) {
                        if (data.getCode() == 0) {
                            examList.get(currentIndex).setIsCollect(0);
                            //更新采集状态
                            imgCollect.setImageResource(R.drawable.ic_fav_off_v2);
                            tvCollectState.setText(tvCollectState.getContext().getString(R.string.copy_java_do_error_activity_006));
                            tvCollectState.setTextColor(mContext.getResources().getColor(R.color.color_brand_deep));
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the shared flags so the next instance starts unsubmitted and outside look mode;
        // wrongOnly and answerData keep their values until overwritten.
        examCommitted = false;
        lookMode = false;
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Delivered on the main thread; opens the report exactly as the answer card button does.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void menuCardClick(MenuCardErrorCommit menuCardCommit) {
        openAnswerReport(false);
    }

    /**
     * Closes this screen whenever an AnswerFinishEvent is posted while it is registered.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void finishAnswer(AnswerFinishEvent event) {
        finish();
    }

    @Override
    protected void net() {

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pans the window instead of resizing it when the soft keyboard opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @OnClick({R.id.tv_answer_card, R.id.ll_collect})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.ll_collect:
                // Toggles the current question: a collected one is cancelled by its collect id,
                // any other is saved by its question id.
                if (examList != null && examList.size() > 0) {
                    if (examList.get(currentIndex).getIsCollect() == 1) {
                        cancelCollect(examList.get(currentIndex).getCollectQuestionId());
                    } else {
                        saveCollect(courseId, userId, examId, examList.get(currentIndex).getId());
                    }
                }
                break;
            case R.id.tv_answer_card:
                openAnswerReport(false);
                break;
        }
    }

    /**
     * Builds an ExamAnswerCommit listing every question left unanswered or answered wrongly and
     * opens AnswerReportActivity with it and the current state under request code 133;
     * isAutoFinish travels as course_auto_finish and is true only from the back button after
     * submission.
     */
    public void openAnswerReport(boolean isAutoFinish) {
        ExamAnswerCommit paperCommit = new ExamAnswerCommit();
        List<ExamAnswerCommit.ErrorWQuestion> errorWQuestionDTOS = new ArrayList<>();
        for (int j = 0; j < answerData.size(); j++) {
            HashMap<String, String> answer = answerData.get(j);
            ExamAnswerCommit.ErrorWQuestion errorWQuestionDTO;
            // Example with three entries: correct A answered A is skipped; correct C answered B is
            // listed with user answer B; one with no answer is listed with a null user answer.
            if (answer.get("answer") != null && answer.get("answer_label") != null) {
                String userAnswerLabel = answer.get("answer_label");
                String rightAnswer = answer.get("correct_answer");
                if (userAnswerLabel.equals(rightAnswer)) {
                    continue;
                }
                errorWQuestionDTO = new ExamAnswerCommit.ErrorWQuestion();
            } else {
                errorWQuestionDTO = new ExamAnswerCommit.ErrorWQuestion();
            }
            errorWQuestionDTO.setUserAnswer(answer.get("answer_label"));
            errorWQuestionDTO.setQuestionId(answer.get("question_id"));
            errorWQuestionDTOS.add(errorWQuestionDTO);
        }
        // The count covers every entry, so the example above still reports 3 while listing 2.
        paperCommit.setQuestionCount(answerData.size() + "");
        paperCommit.setExamId(examId);
        paperCommit.setUserId(userId);
        paperCommit.setUserExamId(userExamId);
        paperCommit.setErrorWQuestionDTO(errorWQuestionDTOS);
        Intent intent = new Intent(context, AnswerReportActivity.class);
        intent.putExtra("exam_title", examTitle);
        intent.putExtra("user_do_exam_answer", answerData);
        intent.putExtra("user_do_exam_commit", examCommitted);
        intent.putExtra("answer_report", reportBean);
        // course_size is the full loaded count, even after examList has been narrowed.
        intent.putExtra("course_size", allQuestions.size());
        intent.putExtra("is_display", false);
        intent.putExtra("course_is_all_do", courseAllDone);
        intent.putExtra("is_look", isReadOnly);
        intent.putExtra("course_auto_finish", isAutoFinish);
        intent.putExtra("user_exam_commit_bean", paperCommit);
        intent.putExtra("user_choose_type", chooseType);
        startActivityForResult(intent, 133);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A missing result intent changes nothing; otherwise the report's submitted flag, report
        // bean and wrong-only choice replace the current ones.
        if (requestCode == 133) {
            int position = -1;
            if (data == null) {
                return;
            }
            position = data.getIntExtra("user_do_exam_index", -1);
            examCommitted = data.getBooleanExtra("user_do_exam_commit", false);
            reportBean = (UserReportBean) data.getExtras().getSerializable("answer_report");
            wrongOnly = data.getBooleanExtra("user_wrong_exam", false);
            ArrayList<HashMap<String, String>> showAnswerData = new ArrayList<>();
            // Keeps unanswered or mismatched questions. This walks answerData by index into
            // allQuestions, so both must be in the same full order at this point.
            if (wrongOnly) {
                List<ExamJsonBean> beans = new ArrayList<>();
                for (int i = 0; i < answerData.size(); i++) {
                    HashMap<String, String> answer = answerData.get(i);
                    String rightAnswer = answer.get("correct_answer");
                    String userAnswerLabel = answer.get("answer_label");
                    // An answer_label of A against a correct_answer of A drops the question; a
                    // null label or a B keeps it.
                    if (userAnswerLabel == null || !userAnswerLabel.equals(rightAnswer)) {
                        beans.add(allQuestions.get(i));
                        showAnswerData.add(answerData.get(i));
                    }
                }
                examList.clear();
                examList.addAll(beans);
            } else {
                showAnswerData.addAll(answerData);
                examList.clear();
                examList.addAll(allQuestions);
            }
            // Only a submitted paper gets a new adapter, in look and review mode over the new
            // examList and the filtered records, starting again at page 0.
            if (examCommitted) {
                lookMode = true;
                pagerAdapter = new SelmeTroPagerAdapter(this, examList, isReadOnly);
                pagerAdapter.setAnswerRecords(showAnswerData);
                pagerAdapter.setAnswered(lookMode);
                pagerAdapter.setReviewMode(examCommitted);
                examPager.setAdapter(pagerAdapter);
                currentIndex = 0;
                updateCollectState(0);
            }
            // The report may return a page index to jump to; -1 leaves the pager where it is.
            if (position != -1) {
                examPager.setCurrentItem(position);
            }
        }
    }
}
