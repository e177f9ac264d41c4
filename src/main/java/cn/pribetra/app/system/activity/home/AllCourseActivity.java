/*
 * Shows a paged course list filtered by course type id, level, an all-type flag and an optional
 * free-only flag. A row of top tabs comes from the server's course types, and a horizontal strip
 * shows second-level types. Launch extras set the first type, level, title and free flag; if
 * extras are absent, an empty state is shown and argsMissing makes net() skip its requests.
 * Otherwise net() calls loadCourseTypes, which builds tabs and the strip and starts netCourse if
 * no list request has been made yet. Tab selection, strip clicks, pull-to-refresh and load-more
 * all change the shared fields courseTypeId, level, allType and pageNo before calling netCourse,
 * which reads them at request time.
 */
package cn.pribetra.app.system.activity.home;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.course.AllCouserAdapter;
import cn.pribetra.app.adapter.home.AllCourseTitleAdapter;
import cn.pribetra.app.entity.CourseTypeClass;
import cn.pribetra.app.entity.course.HotCourseBean;
import cn.pribetra.app.nursenews.activity.SearchMoreActivity;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.system.activity.learn.LearnDetailsActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LoadingDialogs;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.uilts.SwipeRefreshStyler;
import cn.pribetra.app.view.EmptyView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.android.material.tabs.TabLayout;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import app.ui.widget.EmptyStateHelper;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The activity is its own refresh and load-more listener, so both gestures go into netCourse.
 */
public class AllCourseActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {


    private AllCourseTitleAdapter titleAdapter;
    private AllCouserAdapter courseAdapter;
    private List<HotCourseBean.RecordsBean> courseList;
    private List<CourseTypeClass.CourseTypesBean> subTypeList;
    private List<String> tabNames;
    /**
     * Kept so setupTabs can detach the old listener before it rebuilds the tabs, leaving one
     * listener attached.
     */
    private TabLayout.OnTabSelectedListener typeTabListener;
    /**
     * "1" for the first tab or first strip item and "0" otherwise; sent unchanged as a list
     * request parameter.
     */
    private String allType = "1";
    private String courseTypeId;
    /**
     * Default level used when the level extra is empty or blank; a strip click sets it to "2".
     */
    private String level = "1";
    private boolean freeOnly = false;
    private String userId;
    private boolean initialLoad = true;
    /**
     * Set by every netCourse call; loadCourseTypes starts the first list load only while this is
     * still false.
     */
    private boolean courseRequested = false;
    private boolean argsMissing = false;

    @BindView(R.id.swipe_refresh)
    SwipeRefreshLayout refreshLayout;
    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.img_search)
    ImageView imgSearch;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.tab_layout)
    TabLayout tabLayout;
    @BindView(R.id.rlv_two_recycler)
    RecyclerView rlvTwoRecycler;
    @BindView(R.id.recycler)
    RecyclerView recyclerView;

    private EmptyView emptyView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_all_course;
    }

    @Override
    protected void initUiAndListener() {
        // Falls back to an empty string when no user id is stored; netCourse sends it as is.
        userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");

        Bundle arguments = getIntent() == null ? null : getIntent().getExtras();
        if (arguments == null) {
            argsMissing = true;
            EmptyStateHelper.showEmptyState(this, R.string.copy_page_args_missing, 0, R.string.copy_state_back, view -> onCloseClick(view));
            return;
        }

        courseTypeId = arguments.getString("course_type_id", "");
        String recordsBean = arguments.getString("level", "");
        level = recordsBean;
        // Example: an extra of "  " or "" becomes "1".
        if (level == null || level.trim().isEmpty()) {
            level = "1";
        }
        String title = arguments.getString("couser_title", "");
        freeOnly = arguments.getBoolean("extra_free_only", false);
        // The trimmed title is shown; a null or blank title shows a string resource instead.
        tvTitle.setText(title != null && !title.trim().isEmpty() ? title.trim() : tvTitle.getContext().getString(R.string.copy_java_all_course_activity_001));

        // The lists are created before the adapters that receive them.
        subTypeList = new ArrayList<>();
        tabNames = new ArrayList<>();
        courseList = new ArrayList<>();

        loadDialog = LoadingDialogs.create(this);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        rlvTwoRecycler.setLayoutManager(linearLayoutManager);
        titleAdapter = new AllCourseTitleAdapter(mContext, subTypeList);
        rlvTwoRecycler.setAdapter(titleAdapter);

        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        courseAdapter = new AllCouserAdapter(mContext, courseList);
        recyclerView.setAdapter(courseAdapter);
        emptyView = new EmptyView(mContext);
        emptyView.setText(emptyView.getContext().getString(R.string.copy_java_all_course_activity_002));
        // This same empty view is attached again by the list request's network error handler.
        courseAdapter.setEmptyView(emptyView);

        //下拉刷新
        SwipeRefreshStyler.setRefreshingWithMainColor(refreshLayout);
        // The spinner starts off; netCourse turns it on for each request and its onFinal turns it
        // off.
        refreshLayout.setRefreshing(false);
        refreshLayout.setOnRefreshListener(this);
        courseAdapter.setOnLoadMoreListener(this, recyclerView);

        titleAdapter.setOnItemClickListener((adapter, view, position) -> {
            //点击条目的时候把定位下标赋值
            titleAdapter.setSelectedPosition(position);
            // Example: position 0 sets allType "1", and any other position sets "0"; level is
            // always "2" here, and pageNo 1 makes the result replace the list.
            courseTypeId = subTypeList.get(position).getId();
            level = "2";
            allType = position == 0 ? "1" : "0";
            pageNo = 1;
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(true);
            }
            netCourse(1);
        });

        imgBack.setOnClickListener(view -> onCloseClick(view));

        imgSearch.setOnClickListener(view -> {
            startActivity(SearchMoreActivity.class);
        });

        courseAdapter.setOnItemClickListener((adapter, view, position) -> {
            HotCourseBean.RecordsBean recordsBean1 = (HotCourseBean.RecordsBean) adapter.getItem(position);
            // Items of type 1 open the learning detail screen with their display type; all others
            // open the course detail screen. requireNonNull throws if the position has no item.
            if (Objects.requireNonNull(recordsBean1).getType() == 1) {
                LearnDetailsActivity.launch(mContext, String.valueOf(recordsBean1.getDisplayType()),
                        recordsBean1.getId(), "", 0, recordsBean1.getCourseName(), null, recordsBean1.getImgUrl());
            } else {
                // 这里处理课程点击事件
                CourseDetailsActivity.start(mContext, recordsBean1.getId());
            }

        });
    }

    public static void start(Context context, String course_type_id, String level, String couser_title) {
        // Same as startWithFreeFlag with the free-only flag off.
        startWithFreeFlag(context, course_type_id, level, couser_title, false);
    }

    public static void startWithFreeFlag(Context context, String course_type_id, String level, String couser_title, boolean freeOnly) {
        Intent intent = new Intent(context, AllCourseActivity.class);
        // These extra keys, including "couser_title", must match the keys read in
        // initUiAndListener.
        intent.putExtra("course_type_id", course_type_id);
        intent.putExtra("level", level);
        intent.putExtra("couser_title", couser_title);
        intent.putExtra("extra_free_only", freeOnly);
        context.startActivity(intent);
    }

    @Override
    protected void net() {
        if (argsMissing) {
            return;
        }

        //网络请求二级界面的课程标签
        loadCourseTypes(courseTypeId, level);
    }

    /**
     * Fetches the tab and strip structure for a type id and level. The subscription is tracked
     * through addDisposables, and the loading dialog is dismissed when the call ends.
     */
    private void loadCourseTypes(String courser_type_id,String level){

        // 请求网络二级 描述(标题)
        LogUtils.logDebug("请求netCourse"+" courseClass  id + "+courser_type_id+" , type" + level);
        ApiClients.getIpService().courseTypeClass(courser_type_id, level)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<CourseTypeClass>(){
                    @Override
                    public void onSuccess(CourseTypeClass course) {
                        if (course != null) {
                            // 检查是否有二级标签数据，如果没有则只显示基本信息
                            if (course.getCourseTypes() != null && course.getCourseTypes().size() > 0) {
                                // 显示标签页，TabLayout应该已经可见，无需setVisibility
                                setupTabs(course.getCourseTypes());
                                // Each tab whose name equals the parent type name gets its id and
                                // level stored and is selected; if several match, the last one
                                // wins. If this changes the selection, the tab listener runs right
                                // away: it overwrites the id and level, calls loadCourseTypes
                                // again and calls netCourse(2), which sets courseRequested. The
                                // repeated response then finds the same tab count and the same
                                // already-selected tab, so no further request follows.
                                for (int i = 0; i < course.getCourseTypes().size(); i++) {
                                    if (course.getCourseTypes().get(i).getName().equals(course.getParentCourseTypeName())) {
                                        courseTypeId = course.getCourseTypes().get(i).getId();
                                        AllCourseActivity.this.level = String.valueOf(course.getCourseTypes().get(i).getLevel());
                                        //将位置为i的标签设置为选择
                                        TabLayout.Tab tab1 = tabLayout.getTabAt(i);
                                        Objects.requireNonNull(tab1).select();
                                    }
                                }
                                // A null parent name, or the literal text "null", sends an empty
                                // type id in the next list request.
                                if (course.getParentCourseTypeName() != null) {
                                    if ("null" .equals(course.getParentCourseTypeName())) {
                                        courseTypeId = "";
                                    }
                                } else {
                                    courseTypeId = "";
                                }
                                // 若当前仍未加载课程列表，此处加载
                                if (!courseRequested) {
                                    // First list load: page 1 with the all-type flag on.
                                    pageNo = 1;
                                    allType = "1";
                                    netCourse(1);
                                }
                            }

                            // 只有在有二级标签的情况下才显示和设置二级标签数据
                            if (course.getCourseTwoTypes() != null && course.getCourseTwoTypes().size() > 2) {
                                // The strip is shown only when there are more than two
                                // second-level types; with two or fewer it is hidden.
                                rlvTwoRecycler.setVisibility(View.VISIBLE);
                                // Clearing and refilling the same list keeps it in step with the
                                // strip, which the click listener reads through
                                // subTypeList.get(position).
                                subTypeList.clear();
                                subTypeList.addAll(course.getCourseTwoTypes());
                                titleAdapter.setNewData(subTypeList);
                                // The item whose name equals the current type name is highlighted
                                // and scrolled into view; the last match wins.
                                for (int i = 0; i < subTypeList.size(); i++) {
                                    if (subTypeList.get(i).getName().equals(course.getCourseTypeName())) {
                                        // 选中对应的二级标签
                                        titleAdapter.setSelectedPosition(i);
                                        rlvTwoRecycler.scrollToPosition(i);
                                    }
                                }
                            } else {
                                rlvTwoRecycler.setVisibility(View.GONE);
                            }
                        } else {
                            LoadingDialogs.dismiss(loadDialog);
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposables(d);
                    }

                    @Override
                    public void onFinal() {
                        LoadingDialogs.dismiss(loadDialog);
                    }
                });

    }

    private void setupTabs(List<CourseTypeClass.CourseTypesBean> courseTypes) {
        tabLayout.setTabRippleColor(ColorStateList.valueOf(mContext.getResources().getColor(R.color.white)));
        // Tabs and their listener are rebuilt only when the count changes. A later call with the
        // same count keeps them, so the listener keeps the earlier courseTypes list.
        if (tabNames.size() == courseTypes.size()){
            return;
        }
        tabNames.clear();
        // Tabs are added before the listener is attached, so TabLayout's automatic selection of
        // the first added tab does not trigger a request.
        if (typeTabListener != null) tabLayout.removeOnTabSelectedListener(typeTabListener);
        tabLayout.removeAllTabs();

        for (int i=0;i<courseTypes.size();i++){
            tabNames.add(courseTypes.get(i).getName());
        }

        for (int i = 0; i < tabNames.size(); i++) {
            String taiName = tabNames.get(i);
            TabLayout.Tab customTab = tabLayout.newTab().setText(taiName);
            tabLayout.addTab(customTab, i);
        }

        // 设置TabLayout的点击事件
        tabLayout.addOnTabSelectedListener(typeTabListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab 0 is treated as the all-types tab: empty id, level "1", allType "1".
                if (tab.getPosition() == 0){
                   allType = "1";
                   courseTypeId = "";
                   level = "1";
                } else {
                    allType = "0";
                    courseTypeId = courseTypes.get(tab.getPosition()).getId();
                    level = String.valueOf(courseTypes.get(tab.getPosition()).getLevel());
                }
                // Page 1 makes the result replace the list, and the strip selection goes back to
                // its first item.
                pageNo = 1;
                titleAdapter.setSelectedPosition(0);
                rlvTwoRecycler.scrollToPosition(0);
                //根据level和courseTypeId加载
                loadCourseTypes(courseTypeId, level);
                netCourse(2);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void onCloseClick(View view) {
        finish();
    }

    /**
     * 加载课程列表数据
     * @param num 请求来源标识，用于调试和日志区分
     */
    private void netCourse(int num) {
        courseRequested = true;
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }
        LogUtils.logDebug("请求netCourse" + num);

        // Sends "1" when free-only is set, otherwise null for that parameter.
        ApiClients.getIpService().courseClassList(courseTypeId, level, userId, allType, pageNo, pageSize, freeOnly ? "1" : null)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<HotCourseBean>() {
                    @Override
                    public void onSuccess(HotCourseBean course) {
                        if (courseAdapter == null) {
                            LoadingDialogs.dismiss(loadDialog);
                            return;
                        }

                        // 检查是否有数据返回
                        if (course.getRecords() != null && !course.getRecords().isEmpty()) {
                            // Marks this load-more as finished so the adapter can request the next
                            // page.
                            courseAdapter.loadMoreComplete(); // 加载更多完成
                            // Page 1 replaces the adapter data and later pages are appended.
                            // pageNo moves forward only when a page has records, so page 1 with
                            // records leads the next load-more to ask for page 2.
                            if (pageNo == 1 && courseList != null) {
                                courseAdapter.setNewData(course.getRecords()); // 第一页替换数据
                            } else {
                                courseAdapter.addData(course.getRecords()); // 加载更多时添加数据
                                courseList = course.getRecords();
                            }
                            pageNo++; // 准备下一页
                        } else {
                            // 加载到最后一页
                            courseAdapter.loadMoreEnd();
                            // An empty page ends load-more. On page 1 the empty result is set as
                            // the data, so the adapter shows its empty view.
                            if (pageNo == 1) {
                                // 第一页没有数据，显示空视图
                                courseAdapter.setNewData(course.getRecords());
                            }
                            LoadingDialogs.dismiss(loadDialog);
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposables(d);
                    }

                    
                    @Override
                    public void onFinal() {
                        // The spinner stops whether the request succeeded or failed.
                        super.onFinal();
                        // 隐藏加载对话框
                        LoadingDialogs.dismiss(loadDialog);
                        if (refreshLayout != null) {
                            refreshLayout.setRefreshing(false);
                        }
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        super.onNetError(code, msg);
                        // 网络错误时隐藏加载对话框
                        LoadingDialogs.dismiss(loadDialog);

                        courseAdapter.setEmptyView(emptyView);
                    }
                });
    }

    @Override
    public void onRefresh() {
        // Keeps the current type id, level and all-type flag, resets to page 1 and moves the strip
        // selection back to its first item.
        pageNo = 1;
        titleAdapter.setSelectedPosition(0);
        rlvTwoRecycler.scrollToPosition(0);
        netCourse(5);
    }

    @Override
    public String getActivityTitle() {
        return "全部课程";
    }

    @Override
    public void onLoadMoreRequested() {
        // Uses the pageNo left by the last non-empty page.
        netCourse(6);
    }
}
