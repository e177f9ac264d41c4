/*
 * Shows a course module's exercise page: learning progress, a row of title tabs, the exercise list
 * for the selected tab, and buttons to continue an exam, review wrong answers or read comments.
 * onStart and pull-to-refresh call loadLearnData, which fetches progress and the title list. The
 * title response picks the tab at presetPosition and loads either a flat list or a chapter-grouped
 * list, and the recycler's adapter is swapped to match. A tab click updates presetPosition and
 * loads in the same way. Each request registers its Disposable through addDisposable and is keyed
 * on userId and courseModelId.
 */
package cn.pribetra.app.system.fragment.learn;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.OnClick;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.learn.LearnExamTitleAdapter;
import cn.pribetra.app.adapter.learn.LearnExerciseManyAdapter;
import cn.pribetra.app.adapter.learn.LearnExerciseSingleAdapter;
import cn.pribetra.app.container.ZeroQtyRows;
import cn.pribetra.app.entity.learn.ErrorExercisesBean;
import cn.pribetra.app.entity.learn.LearnExamManyBean;
import cn.pribetra.app.entity.learn.LearnExamManyChapter;
import cn.pribetra.app.entity.learn.LearnExamManyChild;
import cn.pribetra.app.entity.learn.LearnExamSingleBean;
import cn.pribetra.app.entity.learn.LearnExamSpeed;
import cn.pribetra.app.entity.learn.LearnExamTitle;
import cn.pribetra.app.entity.learn.ShareCourseBean;
import cn.pribetra.app.system.activity.learn.SelmeTroActivity;
import cn.pribetra.app.system.activity.learn.ErrorExerciseListActivity;
import cn.pribetra.app.system.activity.learn.ErrorExercisesActivity;
import cn.pribetra.app.system.activity.learn.StudentCommentActivity;
import cn.pribetra.app.system.activity.login.LoginActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.uilts.LoadingDialogs;
import cn.pribetra.app.uilts.SpanUtils;
import cn.pribetra.app.uilts.SwipeRefreshStyler;
import cn.pribetra.app.uilts.TextCompareUtils;
import cn.pribetra.app.view.FlowLayoutManager;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import base.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import app.ui.widget.SpacingItemDecoration;

/**
 * 课程练习 fragment：学习进度、习题列表与错题入口
 */
public class LearnExerciseFragment extends BaseFragment {


    @BindView(R.id.tv_user_progress)
    TextView tvUserProgress;
    @BindView(R.id.tv_user_rate)
    TextView tvUserRate;
    @BindView(R.id.tv_user_ranking)
    TextView tvUserRanking;
    @BindView(R.id.tv_continue_answer)
    TextView tvContinueAnswer;
    @BindView(R.id.recycler_h)
    RecyclerView recyclerViewH;
    @BindView(R.id.recycler)
    RecyclerView recycler;
    @BindView(R.id.tv_look_error)
    TextView tvLookError;
    @BindView(R.id.tv_comment)
    TextView tvComment;

    private String userShareImg;
    /**
     * userExamId comes from the last list response and is what the continue button opens. userId
     * is read from preferences in initView, and onViewClicked sends a null or empty value to the
     * login screen. courseId, courseModelId and courseName come from the fragment arguments;
     * shareText is built in initData.
     */
    private String userExamId,userId,courseId, courseModelId,courseName,shareText;
    private LearnExerciseSingleAdapter singleAdapter;
    private LearnExerciseManyAdapter manyAdapter;
    private ArrayList<LearnExamSingleBean.SingleExamBean> singleExams;//单层试题列表
    private List<MultiItemEntity> multiItems;//按章节分组的列表
    private ArrayList<LearnExamTitle> titles;
    private LearnExamTitleAdapter titleAdapter;
    @BindView(R.id.swiperefreshlayout)
    SwipeRefreshLayout swipeRefreshLayout;
    HashMap<String,String> params = new HashMap<>();
    /**
     * Index of the selected title tab. It is kept across refreshes so a reload reopens the same
     * tab, and the titles response resets it to 0 when it is out of range.
     */
    private int presetPosition = 0 ;
    /**
     * Set to true at the end of the first initView, so later calls skip adding another spacing
     * decoration.
     */
    private boolean viewInitialized;

    @Override
    public String getPageTitle() {
        return null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_learn_exercise;
    }

    @Override
    protected void initView() {
        // The lists are created before the adapters that are built over them.
        multiItems = new ArrayList<>();
        singleExams = new ArrayList<>();
        titles = new ArrayList<>();
        userId = AppPreferences.getInstance().getStringOrEmpty("user_id");
        recycler.setLayoutManager(new LinearLayoutManager(context));
        singleAdapter = new LearnExerciseSingleAdapter(context, singleExams);
        manyAdapter = new LearnExerciseManyAdapter(multiItems, context);
        // 间距装饰只添加一次
        if(!viewInitialized) recyclerViewH.addItemDecoration(new SpacingItemDecoration(AppUtils.dpToPx(5f)));
        recyclerViewH.setLayoutManager(new FlowLayoutManager(context,false));
        titleAdapter = new LearnExamTitleAdapter(context,titles);
        recyclerViewH.setAdapter(titleAdapter);
         viewInitialized =true;
        // A tab click records its position so the next refresh reopens this tab, then redraws the
        // highlight. It then loads by listType: "1" loads the flat list and any other value loads
        // the chapter-grouped list.
        titleAdapter.setOnItemClickListener((adapter, view, position) -> {
            LearnExamTitle item = (LearnExamTitle) adapter.getItem(position);
            presetPosition = position;
            titleAdapter.setSelectedPosition(presetPosition);
            titleAdapter.notifyDataSetChanged();
            Objects.requireNonNull(item);
            if (item.getListType().equals("1") ) {
                loadSingleExams(item.getId());
            } else {
                loadManyExams(item.getId());
            }
        });

        // Tapping a flat-list row opens the exam with that row's id through startExam.
        singleAdapter.setOnItemClickListener((adapter, view, position) -> {
            LearnExamSingleBean.SingleExamBean item = (LearnExamSingleBean.SingleExamBean) adapter.getItem(position);
            Objects.requireNonNull(item);

            startExam(item.getId());
        });

        initRefresh();
    }


    @Override
    protected void initBundle(Bundle bundle) {

    }

    /**
     * The arguments are read here, before any request uses them. If no bundle was set, the four
     * fields stay null.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            courseId = bundle.getString("course_id");
            courseModelId = bundle.getString("course_model_id");
            courseName = bundle.getString("course_name");
            userShareImg = bundle.getString("user_share_img");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the fragment resumes with a loading dialog still showing, the dialog is closed.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            LoadingDialogs.dismiss(loadingDialog);
        }

    }
    //初始化刷新控件
    private void initRefresh() {
        SwipeRefreshStyler.setRefreshingWithMainColor(swipeRefreshLayout);
        swipeRefreshLayout.setRefreshing(false);
        // Pull-to-refresh reruns loadLearnData, whose onFinal callbacks stop the spinner again.
        swipeRefreshLayout.setOnRefreshListener(this::loadLearnData);
    }

    //加载按章节分组的试题列表
    private void loadManyExams(String titleId) {
        // Fetches the chapter-grouped exams for one title of this course module and shows them in
        // the shared recycler.
        ApiClients.getIpService().queryExamsMany(userId, titleId, courseModelId)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<LearnExamManyBean>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onSuccess(LearnExamManyBean data) {
                        if (data != null) {
                            // The adapter is swapped only when data is non-null, so a null
                            // response leaves the current list on screen.
                            recycler.setAdapter(manyAdapter);
                            // A null or empty chapter list clears the list and hides the continue
                            // button. userExamId is left unchanged in that case.
                            if (data.getLstExamChapter()==null || data.getLstExamChapter().isEmpty()) {
                                manyAdapter.setNewData(new ArrayList<>());
                                tvContinueAnswer.setVisibility(View.GONE);
                            }
                            if (data.getLstExamChapter()!=null && data.getLstExamChapter().size()>0) {
                                manyAdapter.setNewData(buildManyItems(data.getLstExamChapter()));
                                // The continue button is shown only when the response names a
                                // non-empty exam title, and userExamId is taken from the same
                                // response.
                                if (data.getUserExamTitle()!=null && !"".equals(data.getUserExamTitle())) {
                                    tvContinueAnswer.setVisibility(View.VISIBLE);
                                    tvContinueAnswer.setText(SpanUtils.create("继续答题："+data.getUserExamTitle()).build());
                                    userExamId = data.getUserExamId();
                                } else {
                                    tvContinueAnswer.setVisibility(View.GONE);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFinal() {
                        super.onFinal();
                        LoadingDialogs.dismiss(loadingDialog);
                    }
                });
    }

    @Override
    protected void initData() {
        // Fetches the share info for the course module. shareText joins the question count, a line
        // break, and the cut-off price passed through toCentString followed by "学币".
        ApiClients.getIpService().queryShareCourseInfo(userId, courseModelId)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<ShareCourseBean>() {
                    @Override
                    public void onSuccess(ShareCourseBean data) {
                        if (data != null) {
                            shareText = "共" + data.getQuestionCount() + "套习题 | "+data.getQuestionCount()+"课时 \n"+ TextCompareUtils.toCentString(String.valueOf(data.getCutoffPrice())) + " 学币";
                        }
                    }

                    @Override
                    public void onFinal() {
                        super.onFinal();
                        LoadingDialogs.dismiss(loadingDialog);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }
                });
    }


    @Override
    public void onStart() {
        super.onStart();
       // This runs on every start, so returning to the screen reloads progress, titles and the
       // list of the selected tab.
       loadLearnData();
    }
    //加载单层试题列表
    private void loadSingleExams(String titleId) {
        ApiClients.getIpService().queryExamsSingle(userId,titleId,courseModelId)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<LearnExamSingleBean>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onSuccess(LearnExamSingleBean data) {
                        // The single adapter is set before the null check, so even a null response
                        // switches the recycler to the flat list.
                        recycler.setAdapter(singleAdapter);
                        if (data != null) {
                            // As in the grouped list, the continue button and userExamId depend on
                            // a non-empty userExamTitle.
                            if (data.getUserExamTitle()!=null && !"".equals(data.getUserExamTitle())) {
                                tvContinueAnswer.setVisibility(View.VISIBLE);
                                tvContinueAnswer.setText(SpanUtils.create("继续答题："+data.getUserExamTitle()).build());
                                userExamId = data.getUserExamId();
                            } else {
                                tvContinueAnswer.setVisibility(View.GONE);
                            }
                            // Only non-null rows whose question count passes ZeroQtyRows.keepQty
                            // are kept. For example, three rows with one null and one failing
                            // keepQty leave a list of one. A null or empty lstExam clears the
                            // list.
                            if (data.getLstExam()!=null && data.getLstExam().size() >0) {
                                ArrayList<LearnExamSingleBean.SingleExamBean>list = new ArrayList<>();
                                for (LearnExamSingleBean.SingleExamBean bean : data.getLstExam()) {
                                    if (bean!=null && ZeroQtyRows.keepQty(bean.getQuestionNum())) {
                                        list.add(bean);
                                    }
                                }
                                singleAdapter.setNewData(list);
                            } else {
                                singleAdapter.setNewData(new ArrayList<>());
                            }
                        }
                    }

                    @Override
                    public void onFinal() {
                        super.onFinal();

                        LoadingDialogs.dismiss(loadingDialog);
                    }
                });
    }

    //课程学习数据

    private void loadLearnData() {
        //课程学习进度
        ApiClients.getIpService().queryLearnSpeed(userId, courseModelId)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<LearnExamSpeed>() {
                    @Override
                    public void onSuccess(LearnExamSpeed data) {
                        // Shows done over total followed by a string resource, for example 12 done
                        // of 40 gives "12/40" plus that suffix. The right rate and the rank are
                        // shown as percentages.
                        tvUserProgress.setText(data.getDoneQuestCount()+"/"+data.getQuestCount() + getString(R.string.copy_java_learn_exercise_fragment_001));
                        tvUserRate.setText(data.getRightRate()+"%");
                        tvUserRanking.setText(data.getRankRate()+"%");
                    }

                    @Override
                    public void onFinal() {
                        super.onFinal();
                        // Both requests in this method stop the spinner in onFinal, so it stops
                        // when the first of the two finishes. The field is null once the binding's
                        // unbind has run, which the null check guards against.
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        LoadingDialogs.dismiss(loadingDialog);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                });
        //课程标题
        ApiClients.getIpService().queryLearnSmallTitle(userId, courseModelId)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<ArrayList<LearnExamTitle>>(){

                    @Override
                    public void onFinal() {
                        super.onFinal();
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        LoadingDialogs.dismiss(loadingDialog);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onSuccess(ArrayList<LearnExamTitle> data) {
                        // The titles field is refilled in place, because titleAdapter was built
                        // over it, and the fresh list is also handed to setNewData.
                        if (data!=null && data.size() > 0) {
                            titles.clear();
                            titles.addAll(data);
                            titleAdapter.setNewData(data);
                            // Example: tab 3 was selected and the refresh returns 2 titles; 3 >=
                            // 2, so tab 0 is highlighted and loaded.
                            if (presetPosition >= data.size()) {
                                presetPosition = 0;
                            }
                            titleAdapter.setSelectedPosition(presetPosition);
                            recyclerViewH.setVisibility(View.VISIBLE);
                            // presetPosition is reset to 0 when the new list is shorter. The tab
                            // chosen before a refresh is reused as the index into the new list.
                            if (data.get(presetPosition).getListType().equals("1") ) {
                                loadSingleExams(data.get(presetPosition).getId());
                            } else {
                                loadManyExams(data.get(presetPosition).getId());
                            }
                            // 多个标题时才显示标题栏
                            if (data.size() != 1) {
                                recyclerViewH.setVisibility(View.VISIBLE);
                                return;
                            }
                        }
                        // This is reached when the list is null or empty, or when it holds exactly
                        // one title. In the one-title case that title's list has already been
                        // requested above.
                        recyclerViewH.setVisibility(View.GONE);
                    }
                });
    }


//按章节分组的列表数据
    public ArrayList<MultiItemEntity> buildManyItems(List<LearnExamManyChapter> data) {
        // Drops chapters that are null or fail keepQty on their total count, filters each
        // chapter's children the same way on their own count, and drops chapters left with no
        // children. The kept children are attached to the chapter object itself through
        // addSubItem. Example: children A, B and C where B fails keepQty give A and then C, with
        // only C flagged as last.
        ArrayList<MultiItemEntity> res = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            LearnExamManyChapter manyChapter = data.get(i);
            LearnExamManyChapter item ;
            if(manyChapter != null && ZeroQtyRows.keepQty(manyChapter.getAllQuestionNum())) {
                item = manyChapter;
            }else continue;
            ArrayList<LearnExamManyChild> manyChildList = new ArrayList<>();

            if(manyChapter.getUserExams() != null){
                for (LearnExamManyChild manyChild : manyChapter.getUserExams()) {
                    if(manyChild != null && ZeroQtyRows.keepQty(manyChild.getQuestionNum())){
                        manyChildList.add(manyChild);
                    }
                }
            }

            if(manyChildList.isEmpty())continue;
            for (int j = 0; j < manyChildList.size(); j++) {
                // Every kept child has its flag set, true only for the final one, so a flag left
                // over from an earlier build is overwritten.
                manyChildList.get(j).setLastOne(j == manyChildList.size()-1);
                item.addSubItem(manyChildList.get(j));
            }
            res.add(item);
        }
        return res;
    }
//开始答题
    private void startExam(String examId) {
        // Both the list taps and the continue button go through here, passing 0 and the exam id to
        // SelmeTroActivity.startExam.
        SelmeTroActivity.startExam(context,0 ,examId);
    }

    @OnClick({R.id.tv_continue_answer,  R.id.tv_look_error, R.id.tv_comment})
    public void onViewClicked(View view) {
        switch (view.getId()) {


            case R.id.tv_continue_answer://继续答题
                // userExamId is set only by a list response with a non-empty userExamTitle, which
                // is also the only case where this button is made visible.
                startExam(userExamId);
                break;

            case R.id.tv_look_error://查看错题
                // The userId read in initView decides the route: null or empty opens LoginActivity
                // instead of the wrong-answer screens.
                if (userId!=null && !userId.equals("")) {
                    openErrorExercises();
                } else {
                    context.startActivity(new Intent(context, LoginActivity.class));
                }
                break;

            case R.id.tv_comment://查看学员评论

                Intent intent = new Intent(context, StudentCommentActivity.class);
                intent.putExtra("course_id", courseId);
                context.startActivity(intent);

                break;
        }

    }

    protected void openErrorExercises() {
        // The course code comes from preferences and defaults to "" when it is not stored.
        String course = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");

        ApiClients.getIpService().queryErrorExercises(userId, course)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<ArrayList<ErrorExercisesBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onSuccess(ArrayList<ErrorExercisesBean> data) {
                        // With exactly one entry, this goes straight to ErrorExerciseListActivity
                        // with that entry's course id and title. An empty list, several entries or
                        // a null response open ErrorExercisesActivity with scope "subject".
                        if (data!=null) {
                            if (data.size() > 0) {
                                if (data.size() == 1) {
                                    ErrorExerciseListActivity.start(context, data.get(0).getCourseId(),data.get(0).getTitle());
                                } else {
                                    context.startActivity(new Intent(context, ErrorExercisesActivity.class).putExtra("scope","subject"));
                                }
                            } else {
                                context.startActivity(new Intent(context, ErrorExercisesActivity.class).putExtra("scope","subject"));
                            }

                        } else {
                            context.startActivity(new Intent(context, ErrorExercisesActivity.class).putExtra("scope","subject"));
                        }
                    }

                    @Override
                    public void onNetError(int code, String errorPrompt) {
                        // A network error falls back to the same ErrorExercisesActivity screen
                        // with scope "subject".
                        super.onNetError(code, errorPrompt);
                        context.startActivity(new Intent(context, ErrorExercisesActivity.class).putExtra("scope","subject"));
                    }

                    @Override
                    public void onFinal() {
                        super.onFinal();
                    }

                });
    }

}
