/*
 * Shows the signed-in user's collected courses in a pull-to-refresh list, loaded by net() from
 * queryCollectCourse. A manage mode, toggled by tvManage, makes item taps flip each course's check
 * flag instead of opening it. After every change, updateSelectionState rebuilds the selected-id
 * string, the count label, the delete button's look and the select-all checkbox from courseList.
 * deleteSelected sends that id string and, when the server answers with code 0, prunes the
 * matching courses locally. Once any request has finished, each onResume reloads the list.
 */
package cn.pribetra.app.system.activity.learn;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.OnClick;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.learn.CollectCourseAdapter;
import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.entity.learn.CollectCourseBean;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.system.activity.home.CourseDetailsActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.uilts.SwipeRefreshStyler;

import com.chad.library.adapter.base.BaseQuickAdapter;

import network.ApiClients;
import network.BaseObserver;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class CollectCourseActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {

    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.tv_manage)
    TextView tvManage;
    @BindView(R.id.ll_empty)
    LinearLayout llEmpty;
    @BindView(R.id.tv_sel_count)
    TextView tvSelCount;
    @BindView(R.id.rl_net_fail)
    RelativeLayout rlNetFail;

    @BindView(R.id.recycler)
    RecyclerView recycler;
    @BindView(R.id.swipe_refresh)
    SwipeRefreshLayout swipeRefresh;
    @BindView(R.id.cb_all_choose)
    CheckBox cbAllChoose;
    @BindView(R.id.tv_delete_collect)
    TextView tvDeleteCollect;
    @BindView(R.id.rl_all_choose)
    RelativeLayout rlAllChoose;

    /**
     * Read by handleItemClick to choose between toggling a check and opening a course;
     * showEmptyState forces it back to 1.
     */
    private int mode = 1;//1-正常模式，2-管理模式

    private CollectCourseAdapter adapter;
    /**
     * Holds the same bean objects as the adapter's data, so check flags set here show up in the
     * adapter and positions line up.
     */
    private List<CollectCourseBean.CollectCourseList> courseList;

    private String userId;
    private int selectedCount;
    /**
     * Comma-joined userCollectCourseId values of the checked courses, rebuilt by
     * updateSelectionState; deleteSelected sends it as is and splits it again to prune the list.
     */
    private String selectedIds;
    /**
     * Decides which way toggleSelectAll flips; updateSelectionState resyncs it from the real
     * counts, so it never drifts from the check flags.
     */
    private boolean allSelected = false;

    @Override
    public String getActivityTitle() {
        return "收藏课程";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_collect_course;
    }

    @Override
    protected void initUiAndListener() {
        // Used as the only query parameter of net().
        userId = AppPreferences.getInstance().getStringOrEmpty("user_id");
        courseList = new ArrayList<>();

        recycler.setLayoutManager(new LinearLayoutManager(mContext));
        adapter = new CollectCourseAdapter(mContext, courseList);
        recycler.setAdapter(adapter);

        SwipeRefreshStyler.setRefreshingWithMainColor(swipeRefresh);
        swipeRefresh.setRefreshing(false);
        swipeRefresh.setOnRefreshListener(this);

        // Delete starts disabled and greyed, and the manage toggle stays hidden until net()
        // returns at least one record.
        cbAllChoose.setChecked(false);
        tvDeleteCollect.setEnabled(false);
        tvDeleteCollect.setTextColor(mContext.getResources().getColor(R.color.color_text_muted));
        tvDeleteCollect.setBackgroundResource(R.drawable.shape_round_button_gray_default);
        tvManage.setVisibility(View.GONE);

        tvManage.setOnClickListener(this::toggleManageMode);

        adapter.setOnItemClickListener((adapter, view, position) -> handleItemClick(adapter, view, position));

    }

    @Override
    protected void net() {
        ApiClients.getIpService().queryCollectCourse(userId)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<CollectCourseBean>() {
                    @Override
                    public void onSuccess(CollectCourseBean entity) {
                        if (entity != null) {
                            // Cleared before refilling so a pull-to-refresh does not append
                            // duplicates.
                            courseList.clear();
                            if (entity.getRecords() != null && entity.getRecords().size() > 0) {
                                tvManage.setVisibility(View.VISIBLE);
                                // courseList gets the references and the adapter gets the response
                                // list itself; both hold the same beans.
                                courseList.addAll(entity.getRecords());
                                adapter.setNewData(entity.getRecords());
                                llEmpty.setVisibility(View.GONE);
                            } else {
                                showEmptyState();
                            }
                            // The reloaded beans carry their own check flags, so the selection
                            // count, ids and delete button are recomputed from them.
                            updateSelectionState();
                        } else {
                            showEmptyState();
                        }
                    }

                    @Override
                    public void onFinal() {
                        super.onFinal();
                        // Once set, onResume reloads the list each time the activity comes back to
                        // the front.
                        isNetFuctionRequested = true;
                        // The binding's unbind nulls this field, so a response that arrives after
                        // it must not touch the view.
                        if (swipeRefresh != null) {
                            swipeRefresh.setRefreshing(false);
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposables(d);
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

    @Override
    public void onResume() {
        super.onResume();

        // Skips the reload until a request has completed, e.g. it refreshes after returning from a
        // page opened by handleItemClick.
        if (isNetFuctionRequested)
            net();
    }

    @OnClick({R.id.img_back, R.id.rl_net_fail, R.id.cb_all_choose, R.id.tv_delete_collect, R.id.tv_all_choose})
    public void onViewClicked(View view) {
        // The checkbox and its text label both route to toggleSelectAll; the checkbox's own
        // checked state is then overwritten by updateSelectionState.
        switch (view.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.rl_net_fail:
                // The failure view is hidden before retrying; net() itself does not show it again.
                rlNetFail.setVisibility(View.GONE);
                net();
                break;
            case R.id.cb_all_choose:
            case R.id.tv_all_choose:
                toggleSelectAll();
                break;
            case R.id.tv_delete_collect:
                deleteSelected();
                break;
        }
    }

    /**
     * Deletes every checked course in one request using the current selectedIds.
     */
    private void deleteSelected() {
        ApiClients.getIpService().deleteCollectCourse(selectedIds)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new BaseObserver<Data>() {
                    @Override
                    public void onNext(Data entity) {
                        if (entity.getCode() == 0) {
                            AppUtils.postToast(entity.getMsg());
                            // Example: selectedIds "7,9" with list ids 7, 8, 9 leaves temp holding
                            // only course 8.
                            String[] split = selectedIds.split(",");
                            // Removals go to a copy so courseList is not changed while it is being
                            // walked.
                            List<CollectCourseBean.CollectCourseList> temp = new ArrayList<>();
                            temp.addAll(courseList);
                            for (int cI = 0; cI < courseList.size(); cI++) {
                                CollectCourseBean.CollectCourseList collectCourse = courseList.get(cI);
                                for (String s : split) {
                                    if (s.equals(collectCourse.getUserCollectCourseId())) {
                                        temp.remove(collectCourse);
                                    }
                                }
                            }
                            courseList.clear();
                            courseList.addAll(temp);
                            // The adapter gets temp while courseList keeps its own copy; both
                            // still hold the same beans.
                            adapter.setNewData(temp);
                            adapter.notifyDataSetChanged();
                            // The removed courses were exactly the checked ones, so this drops the
                            // count to zero and disables delete.
                            updateSelectionState();
                            if (courseList.size() == 0) {
                                showEmptyState();//列表为空后显示页面为空时的界面
                            }
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposables(d);
                    }
                });
    }

    /**
     * Does nothing on an empty list; otherwise sets every check flag to the opposite of
     * allSelected.
     */
    private void toggleSelectAll() {
        if (courseList == null || courseList.size() <= 0) {
            return;
        }
        if (!allSelected) {
            //全选
            for (int cI = 0; cI < courseList.size(); cI++) {
                // This local shadows the field, so this.courseList is needed to reach the list.
                CollectCourseBean.CollectCourseList courseList = this.courseList.get(cI);
                courseList.setCheck(true);
            }
            allSelected = true;
        } else {
            //取消全选
            for (int cI = 0; cI < courseList.size(); cI++) {
                CollectCourseBean.CollectCourseList courseList = this.courseList.get(cI);
                courseList.setCheck(false);
            }
            allSelected = false;
        }
        adapter.notifyDataSetChanged();

        updateSelectionState();
    }

    /**
     * Switches between mode 1 and 2, swaps the toggle's label, shows or hides the select-all bar
     * and tells the adapter to draw check boxes; check flags are left as they are.
     */
    private void toggleManageMode(View view) {
        if (mode == 1) {
            //切换至管理模式
            mode = 2;
            tvManage.setText(tvManage.getContext().getString(R.string.copy_java_collect_course_activity_001));
            rlAllChoose.setVisibility(View.VISIBLE);
        } else {
            //切换至正常模式
            mode = 1;
            tvManage.setText(tvManage.getContext().getString(R.string.copy_java_collect_course_activity_002));
            rlAllChoose.setVisibility(View.GONE);
        }
        adapter.setEditMode(mode == 2);
        adapter.notifyDataSetChanged();
    }

    /**
     * position indexes courseList directly, which is valid because the adapter's data holds the
     * same records in the same order.
     */
    private void handleItemClick(BaseQuickAdapter adapter1, View view, int position) {
        if (mode == 2) {
            if (courseList == null || courseList.size() <= 0) {
                return;
            }
            CollectCourseBean.CollectCourseList collectCourseList = courseList.get(position);
            if (collectCourseList.isCheck()) {
                collectCourseList.setCheck(false);
            } else {
                collectCourseList.setCheck(true);
            }
            adapter1.notifyDataSetChanged();
            updateSelectionState();
        } else {
            CollectCourseBean.CollectCourseList collectCourseList = courseList.get(position);
            // A bought course (isBuy 1) opens LearnDetailsActivity with its display type as a
            // string, id, name and image.
            if (collectCourseList.getIsBuy() == 1) {
                LearnDetailsActivity.launch(mContext, String.valueOf(courseList.get(position).getDisplayType()), courseList.get(position).getId(), "", 0, courseList.get(position).getCourseName(), null, courseList.get(position).getImgUrl());
            } else {
                //未购买课程时跳到课程详情页
                CourseDetailsActivity.start(mContext, courseList.get(position).getId());
            }
        }
    }

    /**
     * Resets to normal mode and hides the manage controls; courseList is not touched here because
     * both callers have already emptied it.
     */
    private void showEmptyState() {
        mode = 1;
        tvManage.setText(tvManage.getContext().getString(R.string.copy_java_collect_course_activity_003));
        tvManage.setVisibility(View.GONE);
        rlAllChoose.setVisibility(View.GONE);
        adapter.setEditMode(false);
        // A fresh empty list is handed over so the adapter no longer shares a list with
        // courseList.
        adapter.setNewData(new ArrayList<>());
        llEmpty.setVisibility(View.VISIBLE);
    }

    /**
     * Example: three courses with ids 4, 5 and 6, where 4 and 6 are checked, give selectedIds
     * "4,6" and a count of 2; delete is enabled, and select-all stays unchecked because 2 is not
     * 3.
     */
    private void updateSelectionState() {
        selectedIds = "";
        selectedCount = 0;
        StringBuffer ids = new StringBuffer();
        for (int i = 0; i < courseList.size(); i++) {
            CollectCourseBean.CollectCourseList collectCourse = courseList.get(i);
            if (collectCourse.isCheck()) {
                selectedCount++;
                // The comma goes only between ids, never before the first one.
                if (ids.length() > 0) {
                    ids.append(",");
                }
                ids.append(collectCourse.getUserCollectCourseId());
            }
        }
        selectedIds = ids.toString();
        // Label is a prefix string, the count, then a suffix string.
        tvSelCount.setText(getString(R.string.copy_java_collect_course_activity_008) + selectedCount + getString(R.string.copy_java_collect_course_activity_009));

        // With nothing checked, delete is disabled and greyed, so deleteSelected is never reached
        // with an empty id string by a click.
        if (selectedCount == 0) {
            tvDeleteCollect.setEnabled(false);
            allSelected = false;
            cbAllChoose.setChecked(false);
            tvDeleteCollect.setTextColor(mContext.getResources().getColor(R.color.color_text_muted));
            tvDeleteCollect.setBackgroundResource(R.drawable.shape_round_button_gray_default);
        } else {
            tvDeleteCollect.setEnabled(true);
            tvDeleteCollect.setTextColor(mContext.getResources().getColor(R.color.color_brand_deep));
            tvDeleteCollect.setBackgroundResource(R.drawable.bg_btn_shadow_ghost_v2);
            // Select-all shows checked only when every course in the list is checked.
            if (selectedCount == courseList.size()) {
                allSelected = true;
                cbAllChoose.setChecked(true);
            } else {
                allSelected = false;
                cbAllChoose.setChecked(false);
            }
        }
    }
}
