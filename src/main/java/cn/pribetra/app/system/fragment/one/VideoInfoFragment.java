/*
 * Shows a course tab's content from the server as pages, either as an expandable chapter outline
 * or as a flat list, with an optional horizontal bar of categories above it. onCreate reads the
 * course and display settings from the arguments and opens a loading dialog. initViews prepares
 * both list adapters and the category bar, and loadData asks for page pageNum of the chosen
 * category and list type. Each response decides whether the category bar shows and which of the
 * two adapters is attached to the list. Tapping a category resets pageNum to 1 and reloads, and
 * firstLoad keeps the first request from opening a second loading dialog.
 */
package cn.pribetra.app.system.fragment.one;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.course.CourseExpandableAdapter;
import cn.pribetra.app.adapter.course.CourseSingleAdapter;
import cn.pribetra.app.adapter.home.VideoTitleTypeAdapter;
import cn.pribetra.app.entity.course.CourseTypeInfo;
import cn.pribetra.app.entity.course.OutlineRepsChild;
import cn.pribetra.app.entity.course.OutlineRepsParent;
import cn.pribetra.app.entity.course.RefrshControler;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.uilts.LoadingDialogs;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import app.model2.ShowProgressEvent;

import io.reactivex.disposables.Disposable;

import base.BaseFragment;

import app.ui.widget.SpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class VideoInfoFragment extends BaseFragment implements BaseQuickAdapter.RequestLoadMoreListener {

    @BindView(R.id.recycler)
    RecyclerView recyclerView;
    @BindView(R.id.recycler_title)
    RecyclerView titleRecycler;
    @BindView(R.id.divider_category)
    View dividerCategory;

    public String courseId;
    public String tabId;
    /**
     * Null until a category is tapped, and sent as it stands with every request.
     */
    public String categoryId;
    private int tabPosition;
    private String userId;

    private List<CourseTypeInfo.DataBean.RecordsBean> records;
    private List<CourseTypeInfo.ClassifysBean> classifys;
    private CourseSingleAdapter singleAdapter;

    private List<String> titles;
    private VideoTitleTypeAdapter titleAdapter;
    private CourseExpandableAdapter expandableAdapter;
    /**
     * Backing list for the outline adapter, filled with the results of buildOutlineItems through
     * setNewData and addData.
     */
    ArrayList<MultiItemEntity> items = new ArrayList<>();
    private boolean isBuy;
    private int displayType;
    private String userShareImg;
    /**
     * Index of the tapped category, applied to the bar again each time a response rebuilds it.
     */
    private int selectedIndex = 0;

    /**
     * Sent with each request; replaced by a tapped category's list type or, when a response has
     * exactly one category, by that category's list type.
     */
    public String listType = "2";

    /**
     * Stays true until the first request finishes, so loadData does not open a dialog on top of
     * the one onCreate already shows.
     */
    public Boolean firstLoad = true;// 第一次加载就不用显示加载动画了

    /**
     * Requires the adapter item at position to be a CourseTypeInfo.ClassifysBean, and
     * requireNonNull throws if it is null. The page is reset before loadData, so the new
     * category's first page replaces the list.
     */
    private void onCategoryClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        this.selectedIndex = position;
        CourseTypeInfo.ClassifysBean ClassifysBean = (CourseTypeInfo.ClassifysBean) adapter.getItem(position);
        titleAdapter.setSelectedPosition(position);
        titleAdapter.notifyDataSetChanged();
        this.pageNum = 1;
        categoryId = Objects.requireNonNull(ClassifysBean).getId();
        this.listType = ClassifysBean.getListType();
        this.loadData();
    }

    /**
     * Keeps the category bar and its divider in the same visibility state.
     */
    private void setCategoryBarVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        titleRecycler.setVisibility(visibility);
        dividerCategory.setVisibility(visibility);
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_video_info;
    }

    @Override
    protected void initViews() {
        userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        titles = new ArrayList<>();
        classifys = new ArrayList<>();

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The category bar gets its own horizontal layout manager because a RecyclerView
        // LayoutManager cannot be attached to two RecyclerViews.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        // initialized, from BaseFragment, is set true at the end of this method, so a repeat call
        // does not stack a second 5dp spacing decoration.
        if (!initialized)
            titleRecycler.addItemDecoration(new SpacingItemDecoration(AppUtils.dpToPx(5f)));
        titleRecycler.setLayoutManager(linearLayoutManager);
        titleAdapter = new VideoTitleTypeAdapter(context, classifys);

        titleRecycler.setAdapter(titleAdapter);
        // Both adapters register load-more against the same RecyclerView; onSuccess attaches one
        // of them for each response.
        expandableAdapter = new CourseExpandableAdapter(items, courseId, getActivity(), isBuy, userShareImg);
        expandableAdapter.setOnLoadMoreListener(this, recyclerView);
        singleAdapter = new CourseSingleAdapter(context, records, courseId, isBuy, userShareImg);
        singleAdapter.setOnLoadMoreListener(this, recyclerView);
        initialized = true;
        titleAdapter.setOnItemClickListener((adapter1, view, position) -> onCategoryClick(adapter1, view, position));
    }

    @Override
    protected void loadData() {
        // Skipped on the first call because onCreate has already opened the dialog.
        if (!firstLoad) {
            loadingDialog = LoadingDialogs.showLoadingDialog(getActivity());
        }

        // categoryId and listType carry the current category choice, and pageNum picks the page.
        ApiClients.getIpService()
                .courseTypeTab(courseId, tabId, userId, categoryId, listType, pageNum, pageSize)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<CourseTypeInfo>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onSuccess(CourseTypeInfo response) {
                        if (response != null) {
                            // 分类
                            if (response.getClassifys() != null) {
                                // More than one category shows the bar and selects selectedIndex
                                // again; exactly one hides the bar and adopts its listType for
                                // later requests; an empty list leaves the bar as it was.
                                if (response.getClassifys().size() > 1) {
                                    setCategoryBarVisible(true);
                                    titleAdapter.setNewData(response.getClassifys());
                                    titleAdapter.setSelectedPosition(selectedIndex);
                                } else if (response.getClassifys().size() == 1) {
                                    setCategoryBarVisible(false);
                                    listType = response.getClassifys().get(0).getListType();
                                }

                            } else {
                                // A null category list hides the bar's RecyclerView.
                                titleRecycler.setVisibility(View.GONE);
                            }
                            // 目录列表
                            if (response.getIsChapter() == 1) {
                                if (expandableAdapter == null) return;
                                // Passes displayType from the arguments through setCourseId.
                                expandableAdapter.setCourseId(displayType);
                                recyclerView.setAdapter(expandableAdapter);
                                expandableAdapter.expandAll(0, true);
                                // The adapter's data changes only for a non-empty page, but the
                                // paging state below is updated either way.
                                if (response.getOutlineReps().getRecords() != null && response.getOutlineReps().getRecords().size() > 0) {
                                    expandableAdapter.setCourseType(response.getType());
                                    // Page 1 replaces the outline; later pages append their built
                                    // parents.
                                    if (pageNum == 1) {
                                        expandableAdapter.setNewData(buildOutlineItems(response.getOutlineReps().getRecords()));
                                    } else {
                                        expandableAdapter.addData(buildOutlineItems(response.getOutlineReps().getRecords()));
                                    }
                                }
                                // Fewer than pageSize records ends paging and a full page advances
                                // pageNum, the same rule as the flat list; with pageSize 10, 10
                                // chapters move pageNum from 1 to 2.
                                if (response.getOutlineReps().getRecords() == null || response.getOutlineReps().getRecords().isEmpty() || response.getOutlineReps().getRecords().size() < pageSize) {
                                    expandableAdapter.loadMoreEnd();
                                } else {
                                    expandableAdapter.loadMoreComplete();
                                    pageNum++;
                                }
                            } else {
                                if (singleAdapter == null) {
                                    return;
                                }
                                singleAdapter.setCourseId(displayType);
                                recyclerView.setAdapter(singleAdapter);
                                if (response.getData() != null) {
                                    if (response.getData().getRecords() != null && response.getData().getRecords().size() > 0) {
                                        singleAdapter.setCourseType(response.getType());
                                        // pageNum is read before it is advanced below, so only the
                                        // first page replaces the flat list.
                                        if (pageNum == 1) {
                                            singleAdapter.setNewData(response.getData().getRecords());
                                        } else {
                                            singleAdapter.addData(response.getData().getRecords());
                                        }
                                    }
                                    if (response.getData().getRecords() == null || response.getData().getRecords().isEmpty() || response.getData().getRecords().size() < pageSize) {
                                        singleAdapter.loadMoreEnd();
                                    } else {
                                        singleAdapter.loadMoreComplete();
                                        pageNum++;
                                    }
                                } else {
                                    // Without a data block the flat adapter is reset to records
                                    // and paging ends.
                                    singleAdapter.setNewData(records);
                                    singleAdapter.loadMoreEnd();
                                }

                            }
                        } else {
                            // A null response ends paging on the flat adapter.
                            singleAdapter.loadMoreEnd();
                        }

                    }

                    @Override
                    public void onFinal() {
                        super.onFinal();
                        // Cleared here so that every later loadData, whether from a category tap,
                        // load-more or refresh, opens its own dialog.
                        firstLoad = false;
                        // Dismisses whichever dialog is held, including the one opened in
                        // onCreate.
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            LoadingDialogs.dismissLoadingDialog(loadingDialog);
                        }
                        // Posts RefrshControler(false) on the default EventBus when the request
                        // finishes.
                        EventBus.getDefault().post(new RefrshControler(false));
                    }
                });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the fragment arguments; isBuy, displayType and userShareImg are passed on to
        // the adapters in initViews.
        courseId = getArguments().getString("course_id");
        tabId = getArguments().getString("tab_id");
        tabPosition = getArguments().getInt("position_tab");
        isBuy = getArguments().getBoolean("isBuy");
        displayType = getArguments().getInt("displayType");
        userShareImg = getArguments().getString("user_share_img");
        // Opened before any request; the first loadData reuses it and that request's onFinal
        // dismisses it.
        loadingDialog = LoadingDialogs.showLoadingDialog(getActivity());

    }

    @Override
    public void onLoadMoreRequested() {
        loadData();
    }

    public void onRefresh() {
        // Restarts from page 1 with the current category and list type, so the response replaces
        // the list.
        pageNum = 1;
        loadData();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Flattens outline parents for the expandable adapter: each child is flagged lastOne only if
     * it is the parent's final child, then added as a sub item, so a parent with three children
     * gets false, false, true. Every entry in getData must be an OutlineRepsChild or the cast
     * throws, and parents are returned in input order.
     */
    public ArrayList<MultiItemEntity> buildOutlineItems(List<OutlineRepsParent> items) {
        ArrayList<MultiItemEntity> newItems = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            OutlineRepsParent parent = items.get(i);
            for (int j = 0; j < parent.getData().size(); j++) {
                if (j == parent.getData().size() - 1) {
                    ((OutlineRepsChild) parent.getData().get(j)).setLastOne(true);
                } else {
                    ((OutlineRepsChild) parent.getData().get(j)).setLastOne(false);
                }
                parent.addSubItem((OutlineRepsChild) parent.getData().get(j));
            }
            newItems.add(parent);
        }
        return newItems;

    }

    /**
     * Receives ShowProgressEvent on the main thread; the body takes no action.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void showProgress(ShowProgressEvent event) {
    }

}
