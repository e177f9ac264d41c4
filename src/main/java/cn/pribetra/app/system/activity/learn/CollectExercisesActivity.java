/*
 * Lists the user's collected exercise groups, loaded from queryCollectExercises with the stored
 * user id and scopeCourseCode(). onSuccess filters the groups: one titled "免费课程" is kept only if
 * ZeroQtyRows.keepQty accepts its question count. Any other group is first dropped if
 * AppUtils.isCourseTitle matches its title, then given the same count check. Tapping a group opens
 * ExerciseListActivity with its course id and title, and an empty result shows a prebuilt
 * EmptyView. Pull-to-refresh simply reruns net().
 */
package cn.pribetra.app.system.activity.learn;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.learn.CollectExercisesAdapter;
import cn.pribetra.app.container.ZeroQtyRows;
import cn.pribetra.app.entity.learn.CollectExercisesBean;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.uilts.SwipeRefreshStyler;
import cn.pribetra.app.view.CommonTitleBar;
import cn.pribetra.app.view.EmptyView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class CollectExercisesActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {

    @BindView(R.id.common_title)
    CommonTitleBar commonTitle;

    @BindView(R.id.recycler)
    RecyclerView recycler;
    @BindView(R.id.swipe_refresh)
    SwipeRefreshLayout swipeRefresh;

    /**
     * Created in code, not bound from the layout, and only attached to the adapter when a load
     * yields no rows.
     */
    EmptyView emptyView;

    private CollectExercisesAdapter adapter;
    private List<CollectExercisesBean> exerciseList;
    private String userId;

    @Override
    protected void initUiAndListener() {
        userId = AppPreferences.getInstance().getStringOrEmpty("user_id");
        exerciseList = new ArrayList<>();

        emptyView = new EmptyView(mContext);
        // The empty text is set once here and reused on every empty load.
        emptyView.setText(emptyView.getContext().getString(R.string.copy_java_collect_exercises_activity_001));

        recycler.setLayoutManager(new LinearLayoutManager(mContext));
        adapter = new CollectExercisesAdapter(mContext, exerciseList);
        recycler.setAdapter(adapter);

        SwipeRefreshStyler.setRefreshingWithMainColor(swipeRefresh);
        swipeRefresh.setRefreshing(false);
        swipeRefresh.setOnRefreshListener(this);

        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Reads from the adapter's current data, which is the filtered list set in
                // onSuccess, so positions match what is on screen.
                CollectExercisesBean item = (CollectExercisesBean) adapter.getItem(position);
                ExerciseListActivity.start(mContext, item.getCourseId(), item.getTitle());
            }
        });
    }

    @Override
    public String getActivityTitle() {
        return "收藏试题";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_collect_exercises;
    }

    @Override
    protected void net() {
        // The stored user id and scopeCourseCode() are passed as the two query parameters.
        ApiClients.getIpService().queryCollectExercises(userId, scopeCourseCode())
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<ArrayList<CollectExercisesBean>>() {
                    @Override
                    public void onFinal() {
                        super.onFinal();
                        // The binding's unbind nulls this field, so a response arriving afterwards
                        // skips it.
                        if (swipeRefresh != null) {
                            swipeRefresh.setRefreshing(false);
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposables(d);
                    }

                    @Override
                    public void onSuccess(ArrayList<CollectExercisesBean> result) {
                        // Built fresh on each load, so a refresh replaces earlier rows instead of
                        // adding to them.
                        List<CollectExercisesBean> displayList = new java.util.ArrayList<>();
                        if (result != null) {
                            for (CollectExercisesBean item : result) {
                                // A null title becomes "" so the equals check and isCourseTitle
                                // always get a non-null string.
                                String t = item.getTitle() == null ? "" : item.getTitle();
                                if ("免费课程".equals(t)) {
                                    if (!ZeroQtyRows.keepQty(item.getCollectQuestionCount())) {
                                        continue;
                                    }
                                } else {
                                    // Any other group whose title AppUtils.isCourseTitle matches
                                    // is dropped before its count is checked.
                                    if (AppUtils.isCourseTitle(t)) {
                                        continue;
                                    }
                                    if (!ZeroQtyRows.keepQty(item.getCollectQuestionCount())) {
                                        continue;
                                    }
                                }
                                displayList.add(item);
                            }
                        }
                        // Both branches replace the data; only the empty one installs the empty
                        // view as well.
                        if (displayList.size() > 0) {
                            adapter.setNewData(displayList);
                        } else {
                            adapter.setNewData(displayList);
                            adapter.setEmptyView(emptyView);
                        }
                    }
                });
    }

    @Override
    public void onRefresh() {
        net();
    }

    @Override
    public void onLoadMoreRequested() {

    }
}
