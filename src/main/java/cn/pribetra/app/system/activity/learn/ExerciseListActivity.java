/*
 * Shows the saved exercises of one course as a row of list titles above a swipe-to-refresh list.
 * net() fetches the titles, makes the first one current and loads its exercises. A tap on a title
 * or a pull to refresh goes through loadExercises(), which calls loadSingle when the title's list
 * type is "1" and loadMany otherwise. Both loaders set their own adapter on the same RecyclerView,
 * so one kind of list is shown at a time, and each result chooses between the list, an empty-state
 * view and an error view. Every network subscription is handed to addDisposables, and all three
 * requests share the loadDialog created in net().
 */
package cn.pribetra.app.system.activity.learn;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.learn.ManyExerciseAdapter;
import cn.pribetra.app.adapter.learn.SingleExerciseAdapter;
import cn.pribetra.app.adapter.learn.collect.CollectExercisesTitleAdapter;
import cn.pribetra.app.container.ZeroQtyRows;
import cn.pribetra.app.entity.learn.CollectExercisesMany;
import cn.pribetra.app.entity.learn.CollectExercisesSingle;
import cn.pribetra.app.entity.learn.CollectExercisesTitle;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LoadingDialogs;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.uilts.SwipeRefreshStyler;
import cn.pribetra.app.view.CommonTitleBar;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import app.model2.ShowProgressEvent;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import app.ui.widget.EmptyStateHelper;

/**
 * 指定课程的收藏练习列表
 */
public class ExerciseListActivity extends BaseActivity {
    @BindView(R.id.common_title)
    CommonTitleBar commonTitle;//标题栏
    @BindView(R.id.recycler_h)
    RecyclerView recyclerTitle;
    @BindView(R.id.recycler)
    RecyclerView recycler;
    @BindView(R.id.swipe_refresh)
    SwipeRefreshLayout swipeRefresh;

    /**
     * Given to SingleExerciseAdapter at construction; later results reach that adapter through
     * setNewData, not through this list.
     */
    private List<CollectExercisesSingle> singleItems;//采集练习类型是单题集合
    private List<MultiItemEntity> multiItems;
    /**
     * Given to the title adapter at construction; net() passes its titles to the adapter with
     * setNewData, not through this list.
     */
    private List<CollectExercisesTitle> titleItems;//核心菜单集合数组
    private SingleExerciseAdapter singleAdapter;
    private ManyExerciseAdapter manyAdapter;
    CollectExercisesTitleAdapter titleAdapter;//核心菜单适配器
    //用户编号
    private String userId;
    //选中的课程编号
    private String courseId;
    //选中的课程名称
    private String courseName;
    /**
     * Set by a tap in the title row, and to the first list each time net() loads the titles.
     */
    private CollectExercisesTitle currentTitle;
    /**
     * Index of the highlighted title; net() resets it to 0 and a tap sets it to the tapped row.
     */
    private int selectedPosition = 0;
    /**
     * Each of these two views is non-null only while it is attached; the hide methods set it back
     * to null so the next show call builds a fresh one.
     */
    private View emptyView;
    private View errorView;

    private void showEmptyView() {
        // The null check keeps a second empty view from being stacked on the first, and
        // isFinishing() stops a view being added to an activity that is closing.
        if (emptyView == null && (!isFinishing())) {
            emptyView = EmptyStateHelper.showEmptyState(this, R.string.copy_java_collect_exercises_activity_001, R.string.copy_empty_desc_default, R.string.copy_state_back, this::onEmptyBackClick);
        }
    }

    private void showErrorView() {
        if (errorView == null && (!isFinishing())) {
            // Removes any empty view first, so the empty and error states never show together.
            hideEmptyView();
            errorView = EmptyStateHelper.showEmptyState(this, R.string.copy_qbd_error, R.string.copy_dv_error_sub, R.string.copy_qbd_retry, this::onErrorRetryClick);
        }
    }

    /**
     * Puts the course id and name under the keys that initUiAndListener reads back.
     */
    public static void start(Context context, String courseId, String courseName) {
        Intent intent = new Intent(context, ExerciseListActivity.class);
        intent.putExtra("course_id", courseId);
        intent.putExtra("course_name", courseName);
        context.startActivity(intent);
    }

    private void hideEmptyView() {
        if (emptyView == null) {
            return;
        }
        // The view may already be detached, so the parent is checked; the field is cleared in
        // either case.
        ViewGroup parent = (ViewGroup) emptyView.getParent();
        if (parent != null) {
            parent.removeView(emptyView);
        }
        emptyView = null;
    }

    private void hideErrorView() {
        if (errorView == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) errorView.getParent();
        if (parent != null) {
            parent.removeView(errorView);
        }
        errorView = null;
    }

    /**
     * Makes the tapped title current, starts the refresh spinner and loads its exercises; the
     * spinner is stopped in the loaders' onSuccess.
     */
    private void onTitleItemClick(BaseQuickAdapter adapter, View view, int position) {
        currentTitle = (CollectExercisesTitle) adapter.getItem(position);
        selectedPosition = position;
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(true);
        }
        loadExercises();
    }

    /**
     * A pull to refresh reloads only the current title's exercises, not the title row.
     */
    private void reloadData() {
        loadExercises();
    }

    private void onEmptyBackClick(View view) {
        finish();
    }

    /**
     * Retry runs net() again, which reloads the titles and then the first list's exercises.
     */
    private void onErrorRetryClick(View view) {
        hideErrorView();
        net();
    }

    /**
     * Fetches the grouped exercises of one list and flattens them with buildItems for the
     * expandable adapter.
     */
    private void loadMany(String questionListId) {
        ApiClients.getIpService().queryCollectMany(userId, courseId, questionListId)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<ArrayList<CollectExercisesMany>>() {
                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        showErrorView();
                    }

                    @Override
                    public void onFinal() {
                        // Dismisses the dialog created in net().
                        LoadingDialogs.dismiss(loadDialog);
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addDisposables(disposable);
                    }

                    @Override
                    public void onSuccess(ArrayList<CollectExercisesMany> result) {
                        // The adapter is set on every success because the same RecyclerView is
                        // shared with loadSingle.
                        recycler.setAdapter(manyAdapter);
                        hideErrorView();
                        ArrayList<MultiItemEntity> filteredItems;
                        // A null result is handled like an empty one.
                        if (result == null) {
                            filteredItems = new ArrayList<>();
                        } else {
                            filteredItems = buildItems(result);
                        }
                        if (!filteredItems.isEmpty()) {
                            manyAdapter.setNewData(filteredItems);
                            hideEmptyView();
                        } else {
                            // The adapter is cleared so that groups loaded for the previous title
                            // do not stay in the list.
                            manyAdapter.setNewData(new ArrayList<>());
                            showEmptyView();
                        }
                        if (swipeRefresh != null) {
                            swipeRefresh.setRefreshing(false);
                        }

                    }
                });

    }

    private void loadSingle(String questionListId) {
        // The saved course code is sent as an extra argument, or an empty string when none is
        // stored.
        String chosen = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
        ApiClients.getIpService().queryCollectSingle(userId, courseId, questionListId, chosen)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<ArrayList<CollectExercisesSingle>>() {
                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        showErrorView();
                    }

                    @Override
                    public void onFinal() {
                        LoadingDialogs.dismiss(loadDialog);
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addDisposables(disposable);
                    }

                    @Override
                    public void onSuccess(ArrayList<CollectExercisesSingle> result) {
                        // Puts the single-question adapter back on the shared RecyclerView, which
                        // loadMany may have switched.
                        recycler.setAdapter(singleAdapter);
                        hideErrorView();
                        // On an empty or null result only the empty view is shown; the adapter's
                        // earlier data is left in place.
                        if (result != null && result.size() > 0) {
                            singleAdapter.setNewData(result);
                            hideEmptyView();
                        } else {
                            showEmptyView();
                        }
                        if (swipeRefresh != null) {
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                });
    }

    /**
     * Highlights the current title first, then dispatches on its list type: "1" loads single
     * questions, any other value, including null, loads grouped ones.
     */
    private void loadExercises() {
        titleAdapter.setSelectedPosition(selectedPosition);
        titleAdapter.notifyDataSetChanged();
        // currentTitle is null until net() has loaded the titles; the exception thrown then is
        // logged and not passed on.
        try {
            if ("1".equals(currentTitle.getListType())) {
                loadSingle(currentTitle.getId());
            } else {
                loadMany(currentTitle.getId());
            }
        } catch (Exception e) {
            LogUtils.logDebug(e.toString());
        }
    }

    /**
     * Styles the spinner, starts it stopped, and routes pull-to-refresh to reloadData().
     */
    private void initRefresh() {
        SwipeRefreshStyler.setRefreshingWithMainColor(swipeRefresh);
        swipeRefresh.setRefreshing(false);
        swipeRefresh.setOnRefreshListener(this::reloadData);
    }

    @Override
    public String getActivityTitle() {
        return "收藏习题列表";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_exercise_list;
    }

    @Override
    protected void initUiAndListener() {
        userId = AppPreferences.getInstance().getStringOrEmpty("user_id");
        // If there are no extras, or the id is missing or blank, the course code saved in
        // preferences is used instead.
        courseId = getIntent().getExtras() == null ? "" : getIntent().getExtras().getString("course_id");
        if (courseId == null || courseId.trim().isEmpty()) {
            courseId = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
        }
        // With no extras the name is an empty string; it becomes the text of the title bar.
        courseName = getIntent().getExtras() == null ? "" : getIntent().getExtras().getString("course_name");
        singleItems = new ArrayList<>();
        titleItems = new ArrayList<>();
        multiItems = new ArrayList<>();
        // Adapters are built once here; the loaders only swap which one the RecyclerView uses.
        titleAdapter = new CollectExercisesTitleAdapter(mContext, titleItems);
        recyclerTitle.setAdapter(titleAdapter);
        recycler.setNestedScrollingEnabled(false);
        recycler.setLayoutManager(new LinearLayoutManager(mContext));
        singleAdapter = new SingleExerciseAdapter(mContext, singleItems, 2);
        manyAdapter = new ManyExerciseAdapter(multiItems, mContext, 2);
        commonTitle.setmTitle(courseName);
        titleAdapter.setOnItemClickListener(this::onTitleItemClick);
        initRefresh();
    }

    @Override
    protected void net() {
        // The dialog is created here but shown only by showProgress; onFinal and onResume dismiss
        // it.
        loadDialog = LoadingDialogs.create(this);
        String chosen = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
        ApiClients.getIpService().queryCollectExercisesTitle(userId, courseId, chosen)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<ArrayList<CollectExercisesTitle>>() {
                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        showErrorView();
                    }

                    @Override
                    public void onFinal() {
                        LoadingDialogs.dismiss(loadDialog);
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addDisposables(disposable);
                    }

                    @Override
                    public void onSuccess(ArrayList<CollectExercisesTitle> result) {
                        hideErrorView();
                        // With no titles the title row is hidden and the empty state is shown; no
                        // exercise request is made.
                        if (result == null || result.size() <= 0) {
                            if (swipeRefresh != null) {
                                swipeRefresh.setRefreshing(false);
                            }
                            recyclerTitle.setVisibility(View.GONE);
                            showEmptyView();
                        } else {
                            hideEmptyView();
                            // The first title becomes current so that later taps and refreshes
                            // have a list to reload.
                            currentTitle = result.get(0);
                            selectedPosition = 0;
                            // The title row is shown only when there are two or more lists; with
                            // one list it stays hidden and the title adapter is not given the new
                            // data.
                            if (result.size() > 1) {
                                recyclerTitle.setVisibility(View.VISIBLE);
                                titleAdapter.setNewData(result);
                                titleAdapter.setSelectedPosition(selectedPosition);
                            } else {
                                recyclerTitle.setVisibility(View.GONE);
                            }
                            // Uses the same rule as loadExercises: list type "1" loads single
                            // questions, anything else loads grouped ones.
                            if (result.get(0).getListType().equals("1")) {
                                loadSingle(result.get(0).getId());
                            } else {
                                loadMany(result.get(0).getId());
                            }
                        }
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Closes a loading dialog still showing when the activity comes back to the foreground.
        LoadingDialogs.dismiss(loadDialog);
    }

    /**
     * A group is kept only if ZeroQtyRows.keepQty accepts its total count and at least one of its
     * sub-exams passes the same check on its own count. For example, with sub-exams A kept, B
     * rejected and C kept, A and C are added as sub-items in that order, C has lastOne true and A
     * false. The kept groups are the same objects as in the input, now holding their sub-items.
     */
    public ArrayList<MultiItemEntity> buildItems(List<CollectExercisesMany> result) {
        ArrayList<MultiItemEntity> res = new ArrayList<>();
        for (int i = 0; i < result.size(); i++) {
            CollectExercisesMany item = result.get(i);
            if (item == null || !ZeroQtyRows.keepQty(item.getAllQuestionNum()))
                continue;
            List<CollectExercisesMany.UserExamsBean> userExams = new ArrayList<>();
            if (item.getUserExams() != null) {
                for (CollectExercisesMany.UserExamsBean sub : item.getUserExams()) {
                    if (sub == null || !ZeroQtyRows.keepQty(sub.getQuestionNum()))
                        continue;
                    userExams.add(sub);
                }
            }
            // A group whose sub-exams are all filtered out is dropped even if its own count
            // passed.
            if (userExams.isEmpty())
                continue;
            for (int k = 0; k < userExams.size(); k++) {
                userExams.get(k).setLastOne(k == userExams.size() - 1);
                item.addSubItem(userExams.get(k));
            }
            res.add(item);
        }
        return res;
    }

    /**
     * Event bus handler; it runs on the main thread so the dialog can be shown from there.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void showProgress(ShowProgressEvent event) {
        LoadingDialogs.show(loadDialog);
    }
}
