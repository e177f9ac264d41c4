/*
 * Lets the user pick videos of one course and queue them for download. A title request picks a
 * list type per title. Type "1" loads a flat list shown by singleAdapter, and any other type loads
 * chapters with child videos shown by manyAdapter; each load swaps its adapter into the same
 * recycler. Check flags live on the video beans themselves, and every toggle is followed by
 * refreshSingleSelection or refreshManySelection, which rebuild the shared fields datas,
 * childCount, dirSize and dirIds and redraw the all box, download button and space hint. The
 * download button drops videos already recorded locally, reports the rest to the server, passes
 * them through the download gates to LoadDownService and then clears the selection.
 */
package cn.pribetra.app.system.activity.learn;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.OnClick;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.home.VideoInfoTitleAdapter;
import cn.pribetra.app.adapter.learn.DownSingleVideoAdapter;
import cn.pribetra.app.adapter.learn.DownVideoManyAdapter;
import cn.pribetra.app.container.ChainPermission;
import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.entity.evenbus.SDSize;
import cn.pribetra.app.entity.learn.LearnVideoMany;
import cn.pribetra.app.entity.learn.LearnVideoSingle;
import cn.pribetra.app.entity.learn.LearnVideoTitle;
import cn.pribetra.app.entity.learn.VideoChapterBean;
import cn.pribetra.app.entity.learn.VideoChildBean;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.system.activity.perm.TaskUnlockGate;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.uilts.ClickThrottle;
import cn.pribetra.app.uilts.FileSizeFormatter;
import cn.pribetra.app.uilts.LoadingDialogs;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.uilts.PermAxis;
import cn.pribetra.app.uilts.SwipeRefreshStyler;
import cn.pribetra.app.uilts.VideoDownloadPrefs;
import cn.pribetra.app.view.mindownload.DownloadListUtils;
import cn.pribetra.app.view.mindownload.LoadDownService;
import cn.pribetra.app.view.mindownload.VideoLoadDownBean;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import network.ApiClients;
import network.BaseObserver;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.litepal.LitePal;

/**
 * 下载视频
 */
public class DownVideoActivity extends BaseActivity {


    /**
     * Adapter for the chapter list; built over items, then handed the flattened chapter entries
     * from buildChapterItems on each many-list load.
     */
    private DownVideoManyAdapter manyAdapter;
    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.recycler)
    RecyclerView recycler;
    @BindView(R.id.recycler_title)
    RecyclerView recyclerTitle;
    @BindView(R.id.tv_not_free_space)
    TextView tvNotFreeSpace;
    @BindView(R.id.tv_memory_hint)
    TextView tvMemoryHint;
    @BindView(R.id.cb_all)
    CheckBox cbAll;
    @BindView(R.id.tv_selected_summary)
    TextView tvSelectedSummary;
    @BindView(R.id.tv_down_state)
    TextView tvDownState;
    @BindView(R.id.swiperefreshlayout)
    SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.rl_download_empty)
    View rlDownloadEmpty;
    @BindView(R.id.rl_download_netfail)
    View rlDownloadNetfail;
    @BindView(R.id.tv_downloading)
    TextView tvDownloading;
    @BindView(R.id.tv_downloading_num)
    TextView tvDownloadingNum;
    /**
     * Read from preferences in initUiAndListener; "" when no user id is stored.
     */
    private String userId;
    private String courseId;
    /**
     * Replaced by the server list only when it has more than one title; onTitleItemClick indexes
     * it by the tapped position.
     */
    private List<LearnVideoTitle> titles;
    /**
     * Position marked as selected in the title bar after each title load.
     */
    private int titleIndex = 0;
    /**
     * Backs singleAdapter; cleared and refilled on every single-list load.
     */
    private List<LearnVideoSingle.LstVideoBean> singleVideos;
    /**
     * Chapter beans of the current many list; searched by findChildPosition and walked by
     * refreshManySelection, toggleAllMany and clearAllSelection.
     */
    private List<VideoChapterBean> chapters;
    /**
     * Count taken from the last many-list response; reset to 0 before each response is read.
     */
    private int chapterCount = 0;
    private List<MultiItemEntity> items;
    /**
     * Direction of the next all-box toggle: false means the next toggle checks everything, true
     * means it clears everything.
     */
    private Boolean allChecked = false;
    /**
     * "1" routes the all box and clears to the single list and "2" to the chapter list; while it
     * is still "0" the all box does nothing.
     */
    private String listType = "0";
    /**
     * Requested from the download button only below Android Q, see needsStoragePermission.
     */
    private String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE};
    /**
     * Title position last tapped; a second tap on the same position is ignored.
     */
    private int selectedPosition = 0;
    /**
     * Sum of the sizes of the checked videos, rebuilt by the refresh methods.
     */
    private long dirSize;
    /**
     * Number of checked videos; rebuilt by the refresh methods and also adjusted in place by the
     * download button before being shown on the badge.
     */
    private int childCount;
    /**
     * Comma-joined ids of the checked videos, e.g. "a,c" when a and c are checked.
     */
    private String dirIds;
    /**
     * Download beans for the checked videos, rebuilt by the refresh methods; the download button
     * removes already-known videos from it and clears it after queuing.
     */
    private List<VideoLoadDownBean> datas = new ArrayList<>();

    VideoInfoTitleAdapter titleAdapter;
    DownSingleVideoAdapter singleAdapter;

    /**
     * Maps the tapped child id to chapter and child indices, flips that video's check flag, then
     * recomputes the selection and redraws the list. When chapters is empty, only the recompute
     * and the redraw run.
     */
    private void toggleVideoCheck(String childId) {
        if (chapters != null && chapters.size() > 0) {
            SparseIntArray array = findChildPosition(childId);
            int chapterIndex = array.get(0);
            int childIndex = array.get(1);
            LogUtils.logDebug("外部监听器多级子目录第 " + chapterIndex + ", childIndex " + childIndex + " 被点击");
            boolean check = chapters.get(chapterIndex).getUserVideos().get(childIndex).isCheck();
            chapters.get(chapterIndex).getUserVideos().get(childIndex).setCheck(!check);
        }
        refreshManySelection();
        manyAdapter.notifyDataSetChanged();
    }


    /**
     * Sends a status change for one video of this course and user. The response body is ignored,
     * and the subscription goes to addDisposables with the activity's other requests.
     */
    private synchronized void updateDownloadStatus(String videoId) {
        ApiClients.getIpService().modifyVideoDownloadStatus(courseId,"3",videoId,userId)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new BaseObserver<Data>() {
                    @Override
                    public void onNext(Data data) {
                    }
                    @Override
                    public void onSubscribe(Disposable d2) {
                        addDisposables(d2);
                    }

                });
    }

    /**
     * True below API 29; on Android Q and later the download button skips the storage permission
     * check.
     */
    private boolean needsStoragePermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    /**
     * Fetches the chapter list for one title and shows it. The adapter is only swapped in once a
     * response arrives, so the previous list stays on screen until then.
     */
    private void loadManyVideos(String id) {
        LoadingDialogs.show(loadDialog);
        ApiClients.getIpService().queryVideoMany(userId, id, courseId)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<LearnVideoMany>() {
                    @Override
                    public void onSuccess(LearnVideoMany data) {
                        recycler.setAdapter(manyAdapter);
                        // Reset before the response is read, so a null or empty response leaves no
                        // chapters from the previous title behind.
                        chapters.clear();
                        chapterCount = 0;
                        if (data != null) {
                            chapterCount = data.getChapterCount();
                            List<VideoChapterBean> lstVideoChapter = data.getLstVideoChapter();
                            if (lstVideoChapter != null && !lstVideoChapter.isEmpty()) {
                                chapters.addAll(data.getLstVideoChapter());
                                // chapters and the adapter entries hold the same bean objects, so
                                // a flag set through either one is seen by the selection methods.
                                manyAdapter.setNewData(buildChapterItems(data.getLstVideoChapter()));
                            }

                        }
                        if (swipeRefreshLayout != null)
                            swipeRefreshLayout.setRefreshing(false);
                        // An empty result also clears the adapter, so no stale chapters remain
                        // under the empty view.
                        if (chapters.isEmpty()) {
                            manyAdapter.setNewData(new ArrayList<>());
                            showEmpty();
                        } else {
                            showContent();
                        }
                    }

                    @Override
                    public void onNetError(int c, String msg) {
                        super.onNetError(c, msg);
                        // Any error code other than 40009 shows the failure view; 40009 gets only
                        // the base handling.
                        if (c != 40009) showNetFail();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);

                        showNetFail();
                    }

                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        addDisposables(d);
                    }

                    @Override
                    public void onFinal() {
                        super.onFinal();
                        // Ends the loading dialog whatever the outcome.
                        LoadingDialogs.dismiss(loadDialog);
                    }
                });
    }

    /**
     * Fetches the flat video list for one title and shows it with singleAdapter; the structure
     * matches loadManyVideos.
     */
    private void loadSingleVideos(String id) {
        LoadingDialogs.show(loadDialog);
        ApiClients.getIpService().queryVideoSingle(userId, id, courseId)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<LearnVideoSingle>() {
                    @Override
                    public void onSuccess(LearnVideoSingle data) {
                        recycler.setAdapter(singleAdapter);
                        singleVideos.clear();
                        if (data != null && data.getLstVideo() != null && data.getLstVideo().size() > 0) {
                            singleVideos.addAll(data.getLstVideo());
                        }
                        // Passes singleVideos itself, so the beans the adapter shows are the ones
                        // onSingleItemClick flips and refreshSingleSelection reads.
                        singleAdapter.setNewData(singleVideos);
                        if (swipeRefreshLayout != null)
                            swipeRefreshLayout.setRefreshing(false);
                        if (data == null || data.getLstVideo() == null || data.getLstVideo().isEmpty()) {
                            showEmpty();
                        } else {
                            showContent();
                        }
                    }

                    @Override
                    public void onNetError(int c, String msg) {
                        super.onNetError(c, msg);
                        // As in loadManyVideos, 40009 is left to the base handling only.
                        if (c != 40009) showNetFail();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);

                        showNetFail();
                    }

                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        addDisposables(d);
                    }

                    @Override
                    public void onFinal() {
                        super.onFinal();
                        LoadingDialogs.dismiss(loadDialog);
                    }
                });
    }

    /**
     * Shows the free-space hint and the selection summary only while free space minus the selected
     * size stays at or above 10 * 1024 * 1024 = 10,485,760. For example, with 50 MiB free and 45
     * MiB selected, 5 MiB remains, so both texts hide and the not-enough-space text shows.
     */
    private void updateSelectionSummary(SDSize sd, int count, long childSize) {
        if (AppUtils.getFreeSpace2() - childSize >= 10 * 1024 * 1024) {
            tvMemoryHint.setVisibility(View.VISIBLE);
            tvSelectedSummary.setVisibility(View.VISIBLE);
            tvNotFreeSpace.setVisibility(View.GONE);
            tvMemoryHint.setText(getString(R.string.copy_java_down_video_activity_013) + sd.getFree());
            tvSelectedSummary.setText(String.format(Locale.CHINA, getString(R.string.copy_java_down_video_activity_014), count, FileSizeFormatter.formatSize(childSize)));
        } else {
            tvMemoryHint.setVisibility(View.GONE);
            tvSelectedSummary.setVisibility(View.GONE);
            tvNotFreeSpace.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Styles the pull-to-refresh spinner, then wires a pull to rerun net().
     */
    private void initRefresh() {

        SwipeRefreshStyler.setRefreshingWithMainColor(swipeRefreshLayout);
        swipeRefreshLayout.setRefreshing(false);

        swipeRefreshLayout.setOnRefreshListener(this::net);
    }

    /**
     * Hides both overlays; the list's own visibility is not touched.
     */
    private void showContent() {
        rlDownloadEmpty.setVisibility(View.GONE);
        rlDownloadNetfail.setVisibility(View.GONE);

    }

    /**
     * Shows the empty overlay and stops any running refresh spinner.
     */
    private void showEmpty() {

        rlDownloadEmpty.setVisibility(View.VISIBLE);
        rlDownloadNetfail.setVisibility(View.GONE);
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(false);

    }

    /**
     * Shows the failure overlay and stops the spinner; tapping that overlay retries in
     * onViewClicked.
     */
    private void showNetFail() {
        rlDownloadNetfail.setVisibility(View.VISIBLE);
        rlDownloadEmpty.setVisibility(View.GONE);
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(false);

    }


    /**
     * Rebuilds the selection state from the single list. For example, with A (100) and C (300)
     * checked and B (200) unchecked, it yields childCount 2, dirSize 400, dirIds "idA,idC" and two
     * beans in datas.
     */
    private void refreshSingleSelection() {
        dirSize = 0;
        childCount = 0;
        dirIds = "";
        datas.clear();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < singleVideos.size(); i++) {

            LearnVideoSingle.LstVideoBean videoInfoBean = singleVideos.get(i);
            long childSize = videoInfoBean.getVideoSize();

            if (videoInfoBean.isCheck()) {
                VideoLoadDownBean bean = new VideoLoadDownBean();
                bean.setUrl(videoInfoBean.getVideoUrl());
                bean.setTitle(videoInfoBean.getTitle());
                bean.setCourseId(videoInfoBean.getCourseId());
                bean.setVideoId(videoInfoBean.getVideoId());
                bean.setTotality(videoInfoBean.getVideoSize());
                childCount++;
                dirSize += childSize;
                // Adds a comma only between ids, so there is no leading or trailing comma.
                if (sb.length() > 0) sb.append(",");
                sb.append(videoInfoBean.getId());
                datas.add(bean);
            }
        }
        dirIds = sb.toString();


        // With nothing checked the download button is disabled and the next all-box tap selects
        // everything.
        if (childCount == 0) {
            tvDownState.setEnabled(false);
            allChecked = false;
            cbAll.setChecked(false);
        } else {
            tvDownState.setEnabled(true);


            // The all box reads checked only when every video is checked, e.g. 3 of 3; 2 of 3
            // leaves it unchecked.
            if (childCount == singleVideos.size()) {
                allChecked = true;
                cbAll.setChecked(true);
                cbAll.setText(cbAll.getContext().getString(R.string.copy_java_down_video_activity_005));
            } else {
                allChecked = false;
                cbAll.setChecked(false);
                cbAll.setText(cbAll.getContext().getString(R.string.copy_java_down_video_activity_006));
            }


        }

        // Reads storage info afresh on each recompute, so the hint tracks current free space.
        updateSelectionSummary(AppUtils.getStorageInfo(), childCount, dirSize);
    }

    /**
     * Same rebuild as refreshSingleSelection, but over every chapter's videos in chapter order.
     */
    private void refreshManySelection() {
        dirSize = 0;
        childCount = 0;
        dirIds = "";
        datas.clear();
        StringBuffer sb = new StringBuffer();
        for (VideoChapterBean videoChapterBean : chapters) {
            List<VideoChildBean> userVideos = videoChapterBean.getUserVideos();
            for (VideoChildBean videoInfoBean : userVideos) {
                long childSize = videoInfoBean.getVideoSize();

                if (videoInfoBean.isCheck()) {
                    VideoLoadDownBean bean = new VideoLoadDownBean();
                    bean.setUrl(videoInfoBean.getVideoUrl());
                    bean.setTitle(videoInfoBean.getTitle());
                    bean.setCourseId(videoInfoBean.getCourseId());
                    bean.setVideoId(videoInfoBean.getVideoId());
                    bean.setTotality(videoInfoBean.getVideoSize());
                    childCount++;
                    dirSize += childSize;
                    if (sb.length() > 0) sb.append(",");
                    sb.append(videoInfoBean.getId());
                    datas.add(bean);
                }
            }
        }
        dirIds = sb.toString();


        if (childCount == 0) {
            tvDownState.setEnabled(false);
            allChecked = false;
            cbAll.setChecked(false);
        } else {
            tvDownState.setEnabled(true);


            // The all box reads checked only when the number checked equals chapterCount from the
            // last many-list response.
            if (childCount == chapterCount) {
                allChecked = true;
                cbAll.setChecked(true);
                cbAll.setText(cbAll.getContext().getString(R.string.copy_java_down_video_activity_007));
            } else {
                allChecked = false;
                cbAll.setChecked(false);
                cbAll.setText(cbAll.getContext().getString(R.string.copy_java_down_video_activity_008));
            }


        }

        updateSelectionSummary(AppUtils.getStorageInfo(), childCount, dirSize);
    }

    /**
     * Returns the first match in chapter-then-child order, with key 0 for the chapter index and
     * key 1 for the child index. When no id matches, the array is empty, and SparseIntArray.get
     * then returns 0 for both keys.
     */
    private SparseIntArray findChildPosition(String childId) {
        SparseIntArray array = new SparseIntArray();
        for (int groupIndex = 0; groupIndex < chapters.size(); groupIndex += 1) {
            for (int childIndex = 0; childIndex < chapters.get(groupIndex).getUserVideos().size(); childIndex += 1) {
                if (chapters.get(groupIndex).getUserVideos().get(childIndex).getId().equals(childId)) {
                    array.put(0, groupIndex);
                    array.put(1, childIndex);
                    return array;
                }
            }
        }

        return array;
    }

    /**
     * Opens this screen for a course; the scope extra is added only for a non-empty type.
     */
    public static void start(Context context, String courseId, String type) {
        Intent intent = new Intent(context, DownVideoActivity.class);

        intent.putExtra("course_id", courseId);
        if (type != null && !type.isEmpty()) {
            intent.putExtra("scope", type);
        }
        context.startActivity(intent);
    }

    /**
     * Unchecks every video of the list named by type ("1" for single, anything else for chapters)
     * and recomputes, which also overwrites childCount. An empty list is left alone.
     */
    private void clearAllSelection(String type) {
        if (type.equals("1")) {
            if (singleVideos != null && singleVideos.size() > 0) {
                for (int i = 0; i < singleVideos.size(); i++) {
                    singleVideos.get(i).setCheck(false);
                }
                allChecked = false;
                cbAll.setText(cbAll.getContext().getString(R.string.copy_java_down_video_activity_009));
                singleAdapter.notifyDataSetChanged();
                refreshSingleSelection();
            }
        } else {
            if (chapters != null && chapters.size() > 0) {
                for (int groupIndex = 0; groupIndex < chapters.size(); groupIndex++) {
                    VideoChapterBean chapter = chapters.get(groupIndex);
                    for (int childIndex = 0; childIndex < chapter.getUserVideos().size(); childIndex++) {
                        chapter.getUserVideos().get(childIndex).setCheck(false);
                    }
                }
                allChecked = false;
                cbAll.setText(cbAll.getContext().getString(R.string.copy_java_down_video_activity_010));
                manyAdapter.notifyDataSetChanged();
                refreshManySelection();
            }
        }
    }

    /**
     * Starts LoadDownService once per video, in list order, through the application context. The
     * first video goes with video_type 1 and the rest with 8.
     */
    private void startDownloadServices(List<VideoLoadDownBean> datas) {
        for (int i = 0; i < datas.size(); i++) {
            Context context = AppUtils.getApp();
            Intent intent = new Intent(context, LoadDownService.class);
            intent.putExtra("video_url", datas.get(i).getUrl());
            intent.putExtra("video_type", i == 0 ? 1 : 8);
            intent.putExtra("video_download_bean", datas.get(i));
            context.startService(intent);
        }
    }

    /**
     * Checks or unchecks every single-list video according to allChecked, flips the flag, then
     * redraws and recomputes. It does nothing on an empty list.
     */
    private void toggleAllSingle() {
        if (singleVideos != null && singleVideos.size() > 0) {
            if (!allChecked) {
                for (int i = 0; i < singleVideos.size(); i++) {
                    singleVideos.get(i).setCheck(true);
                }
                allChecked = true;
                cbAll.setText(cbAll.getContext().getString(R.string.copy_java_down_video_activity_003));
            } else {
                for (int i = 0; i < singleVideos.size(); i++) {
                    singleVideos.get(i).setCheck(false);
                }

                allChecked = false;
                cbAll.setText(cbAll.getContext().getString(R.string.copy_java_down_video_activity_004));
            }
            singleAdapter.notifyDataSetChanged();
            refreshSingleSelection();
        }
    }

    /**
     * Chapter-list version of toggleAllSingle; it walks every child of every chapter.
     */
    private void toggleAllMany() {
        if (chapters != null && chapters.size() > 0) {
            if (!allChecked) {
                for (int groupIndex = 0; groupIndex < chapters.size(); groupIndex++) {
                    VideoChapterBean chapter = chapters.get(groupIndex);
                    for (int childIndex = 0; childIndex < chapter.getUserVideos().size(); childIndex++) {
                        chapter.getUserVideos().get(childIndex).setCheck(true);
                    }
                }
                allChecked = true;
                cbAll.setText(cbAll.getContext().getString(R.string.copy_java_down_video_activity_001));
            } else {
                for (int groupIndex = 0; groupIndex < chapters.size(); groupIndex++) {
                    VideoChapterBean chapter = chapters.get(groupIndex);
                    for (int childIndex = 0; childIndex < chapter.getUserVideos().size(); childIndex++) {
                        chapter.getUserVideos().get(childIndex).setCheck(false);
                    }
                }
                allChecked = false;
                cbAll.setText(cbAll.getContext().getString(R.string.copy_java_down_video_activity_002));
            }

            manyAdapter.notifyDataSetChanged();
            refreshManySelection();
        }
    }

    /**
     * Switches to another title: it marks it selected, starts loading its list and clears the
     * selection of the list still held.
     */
    private void onTitleItemClick(BaseQuickAdapter adapter, View view, int position2) {
        if (selectedPosition == position2) {
            return;
        } else {
            titleAdapter.setSelectedPosition(position2);
            selectedPosition = position2;
            // listType changes at once, before the new list arrives, so the toggle below follows
            // the new title's type.
            listType = titles.get(position2).getListType();
            if (titles.get(position2).getListType().equals("1")) {
                loadSingleVideos(titles.get(position2).getId());
            } else {
                loadManyVideos(titles.get(position2).getId());
            }

            // allChecked is forced to true so the toggle below takes its clear branch. That
            // unchecks every item in the list it finds and leaves the all box reading unchecked.
            // The load above is asynchronous, so the toggle acts on whatever list is held at this
            // moment; when that list is empty the toggle does nothing, so the flag is cleared after it
            // too (else the next tap on the all box would clear instead of select).
            cbAll.setChecked(false);
            allChecked = true;
            if (listType.equals("1")) {
                toggleAllSingle();
            } else if (listType.equals("2")) {
                toggleAllMany();
            }
            allChecked = false;
            titleAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Flips the tapped video's flag, then recomputes the selection before redrawing, so the
     * summary and the row agree.
     */
    private void onSingleItemClick(BaseQuickAdapter adapter, View view, int singlePosition) {
        LearnVideoSingle.LstVideoBean bean = (LearnVideoSingle.LstVideoBean) adapter.getItem(singlePosition);
        bean.setCheck(!bean.isCheck());
        refreshSingleSelection();
        singleAdapter.notifyDataSetChanged();
    }

    /**
     * Runs three gates in order; any gate that answers false returns with nothing started. The
     * last gate starts the services from its callback.
     */
    public void downloadVideos(List<VideoLoadDownBean> videos) {
        if (!ChainPermission.canConsume(this, null)) {
            return;
        }
        if (!PermAxis.tryDownload(this, "video", "DownVideoActivity")) {
            return;
        }

        TaskUnlockGate.checkUnlock(this, "video_download", "视频下载", new TaskUnlockGate.Allow() {
            @Override
            public void run() {
                startDownloadServices(videos);
            }
        });
    }

    @Override
    public String getActivityTitle() {
        return "下载";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_down_video;
    }


    /**
     * Creates the lists before the adapters that are built over them. The loading dialog shown
     * here is dismissed by the onFinal of the list requests.
     */
    @Override
    protected void initUiAndListener() {
        LoadingDialogs.show(loadDialog);
        userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        // Falls back to "" when there is no intent or no course id extra, so requests never get a
        // null course id.
        courseId = getIntent() == null ? null : getIntent().getStringExtra("course_id");
        if (TextUtils.isEmpty(courseId)) courseId = "";
        titles = new ArrayList<>();
        singleVideos = new ArrayList<>();
        chapters = new ArrayList<>();
        items = new ArrayList<>();


        // Title chips flow left to right and wrap onto new lines.
        FlexboxLayoutManager flexboxLayoutManager1 = new FlexboxLayoutManager(mContext);
        flexboxLayoutManager1.setFlexDirection(FlexDirection.ROW);
        flexboxLayoutManager1.setFlexWrap(FlexWrap.WRAP);
        flexboxLayoutManager1.setJustifyContent(JustifyContent.FLEX_START);
        recyclerTitle.setLayoutManager(flexboxLayoutManager1);
        titleAdapter = new VideoInfoTitleAdapter(mContext, titles);
        recyclerTitle.setAdapter(titleAdapter);

        recycler.setNestedScrollingEnabled(false);

        recycler.setLayoutManager(new LinearLayoutManager(mContext));

        singleAdapter = new DownSingleVideoAdapter(mContext, singleVideos);

        manyAdapter = new DownVideoManyAdapter(items);
        // Shows the space hint with an empty selection before any list loads.
        updateSelectionSummary(AppUtils.getStorageInfo(), 0, 0);
        titleAdapter.setOnItemClickListener((adapter, view, position) -> onTitleItemClick(adapter, view, position));
        singleAdapter.setOnItemClickListener((adapter, view, singlePosition) -> onSingleItemClick(adapter, view, singlePosition));
        manyAdapter.setChildClickListener(childId -> toggleVideoCheck(childId));

        initRefresh();
    }

    /**
     * Loads the course's titles, then the list of the first title.
     */
    @Override
    protected void net() {
        ApiClients.getIpService().queryLearnVideoTitle(userId, courseId)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<ArrayList<LearnVideoTitle>>() {
                    @Override
                    public void onSuccess(ArrayList<LearnVideoTitle> data) {

                        if (data != null && data.size() > 0) {
                            // A single title hides the title bar; titles then stays empty, so no
                            // title tap can reach onTitleItemClick.
                            if (data.size() > 1) {
                                titles = data;
                                titleAdapter.setNewData(data);
                                titleAdapter.setSelectedPosition(titleIndex);
                                recyclerTitle.setVisibility(View.VISIBLE);
                            } else {
                                recyclerTitle.setVisibility(View.GONE);
                            }
                            // The first title's type and list are loaded on every call, including
                            // a pull to refresh.
                            listType = data.get(0).getListType();
                            if (data.get(0).getListType().equals("1")) {
                                loadSingleVideos(data.get(0).getId());
                            } else {
                                loadManyVideos(data.get(0).getId());

                            }
                        } else {
                            // No titles stops the spinner and shows the empty view without loading
                            // any list.
                            if (swipeRefreshLayout != null)
                                swipeRefreshLayout.setRefreshing(false);
                            showEmpty();

                        }

                    }

                    @Override
                    public void onNetError(int c, String msg) {
                        super.onNetError(c, msg);
                        if (c != 40009) showNetFail();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);

                        showNetFail();
                    }

                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        addDisposables(d);
                    }

                    @Override
                    public void onFinal() {
                        super.onFinal();
                        LoadingDialogs.dismiss(loadDialog);
                    }
                });
    }

    /**
     * Shows the stored download count on the badge, capping at "99+" (e.g. 150 shows "99+", 7
     * shows "7"). A count of 0 leaves the badge as onStart set it, and a negative count hides it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        int count = VideoDownloadPrefs.getDownloadCount();
        if (count != 0) {
            if (count > 0) {
                if (count > 99) {
                    tvDownloadingNum.setText("99+");
                } else {
                    tvDownloadingNum.setText(String.format(Locale.CHINA, "%d", count));
                }
                tvDownloadingNum.setVisibility(View.VISIBLE);
            } else {
                tvDownloadingNum.setVisibility(View.GONE);

            }
        }
    }

    /**
     * Runs before onResume, so the badge starts hidden at "0" until onResume finds a nonzero
     * count.
     */
    @Override
    protected void onStart() {
        super.onStart();
        tvDownloadingNum.setVisibility(View.GONE);
        tvDownloadingNum.setText("0");
    }


    @OnClick({R.id.cb_all, R.id.tv_down_state, R.id.img_back, R.id.tv_downloading, R.id.tv_downloading_num, R.id.rl_download_netfail})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.tv_downloading_num:
            // Throttled; it resumes every stored download and then opens the offline list.
            case R.id.tv_downloading: {
                if (!ClickThrottle.allowAction()) {
                    return;
                }

                List<VideoLoadDownBean> list = LitePal.findAll(VideoLoadDownBean.class);

                // Removes later records with the same videoId, keeping the first; e.g. ids a, b,
                // a, c, b become a, b, c.
                for (int i = 0; i < list.size() - 1; i++) {
                    for (int j = list.size() - 1; j > i; j--) {
                        if (list.get(j).getVideoId().equals(list.get(i).getVideoId())) {
                            list.remove(j);
                        }
                    }
                }

                // Each remaining record is restarted with video_type 8 and last_wait_video 1.
                for (int i = 0; i < list.size(); i++) {
                    int type = 8;

                    Context context = AppUtils.getApp();
                    Intent intent2 = new Intent(context, LoadDownService.class);
                    intent2.putExtra("video_url", list.get(i).getUrl());
                    intent2.putExtra("video_type", type);

                    intent2.putExtra("last_wait_video", 1);
                    intent2.putExtra("video_download_bean", list.get(i));
                    context.startService(intent2);


                }
                OfflineVideoActivity.start(mContext, 1);
            }
            break;
            // Retry from the failure overlay: it hides the overlays, shows the loading dialog and
            // reruns net().
            case R.id.rl_download_netfail:
                if (!ClickThrottle.allowAction()) {
                    return;
                }
                showContent();
                LoadingDialogs.show(loadDialog);
                net();
                break;
            case R.id.img_back:
                finish();
                break;


            case R.id.tv_down_state: {
                // Below Android Q without storage permissions, this tap only requests them with
                // code 1; the selection is kept.
                if (needsStoragePermission() && !cn.pribetra.app.uilts.PickerLauncher.hasPermissions(this, permissions)) {
                    androidx.core.app.ActivityCompat.requestPermissions(this, permissions, 1);
                } else {
                    // Merges the deduplicated stored records into the DownloadListUtils list to
                    // form the set of videos already known.
                    List<VideoLoadDownBean> list = LitePal.findAll(VideoLoadDownBean.class);

                    List<VideoLoadDownBean> list2 = DownloadListUtils.loadList();
                    for (int i = 0; i < list.size() - 1; i++) {
                        for (int j = list.size() - 1; j > i; j--) {
                            if (list.get(j).getVideoId().equals(list.get(i).getVideoId())) {
                                list.remove(j);
                            }
                        }
                    }
                    list2.addAll(list);

                    List<VideoLoadDownBean> removeItems = new ArrayList<>();
                    if (list2.size() > 0) {
                        for (int i = 0; i < list2.size(); i++) {
                            // Drops each selected video already known, moving it to removeItems.
                            // j-- is needed because remove shifts the next bean into index j.
                            for (int j = 0; j < datas.size(); j++) {
                                if (list2.get(i).getVideoId().equals(datas.get(j).getVideoId())) {
                                    removeItems.add(datas.get(j));
                                    datas.remove(j);
                                    childCount--;
                                    j--;
                                }
                            }
                        }
                    }
                    // Adds the badge's current number to the count of new videos. For example, 5
                    // selected with 2 known gives 3, and a badge of "4" makes 7; a badge of "99+"
                    // counts as 99.
                    String num = tvDownloadingNum.getText().toString();
                    if (!TextUtils.isEmpty(num)) {
                        if ("99+".equals(num)) {
                            childCount += 99;
                        } else {
                            childCount += Integer.parseInt(num);
                        }
                    }

                    // At least one new video: each is reported to the server, the badge is
                    // updated, and the batch is passed to downloadVideos.
                    if (datas != null && datas.size() > 0) {
                        for (VideoLoadDownBean item : datas) {
                            updateDownloadStatus(item.getVideoId());
                        }
                        if (childCount > 0) {
                            if (childCount > 99) {
                                tvDownloadingNum.setText("99+");
                            } else {
                                tvDownloadingNum.setText(String.format(Locale.CHINA, "%d", childCount));
                            }
                            tvDownloadingNum.setVisibility(View.VISIBLE);
                        } else {
                            tvDownloadingNum.setVisibility(View.GONE);

                        }
                        // The status update for each new video goes out before the download gate
                        // runs. The gate answers later, after clearAllSelection has emptied datas,
                        // so it gets its own copy of the batch.
                        downloadVideos(new ArrayList<>(datas));
                        tvDownloading.setVisibility(View.VISIBLE);
                        AppUtils.postToast(getString(R.string.copy_java_down_video_activity_015));

                        // Clears the selection only for list types "1" and "2"; datas is emptied
                        // either way.
                        if (listType.equals("1") || listType.equals("2")) {
                            clearAllSelection(listType);
                        }
                        datas.clear();

                    } else if (removeItems.size() > 0) {

                        if (datas != null) {
                            datas.addAll(removeItems);
                        }
                        Toast.makeText(mContext, mContext.getString(R.string.copy_java_down_video_activity_011), Toast.LENGTH_SHORT).show();

                    } else {

                        // Reached when nothing is selected.
                        Toast.makeText(mContext, mContext.getString(R.string.copy_java_down_video_activity_012), Toast.LENGTH_SHORT).show();
                    }


                }
            }
            break;


            // The all box toggles the list named by listType; for any other value, the tap changes
            // nothing here.
            case R.id.cb_all: {
                if (listType.equals("1")) {
                    toggleAllSingle();
                } else if (listType.equals("2")) {
                    toggleAllMany();
                }
            }
            break;
        }
    }

    /**
     * Numbers each chapter and its videos, marks each chapter's last video, and attaches the
     * videos as sub-items. For a chapter with 3 videos, child indices are 0, 1 and 2, and only
     * index 2 gets lastOne true. Only the chapters go into the returned list.
     */
    public ArrayList<MultiItemEntity> buildChapterItems(List<VideoChapterBean> list) {
        ArrayList<MultiItemEntity> res = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            VideoChapterBean lv0 = list.get(i);
            lv0.setChapterIndex(i);
            for (int j = 0; j < lv0.getUserVideos().size(); j++) {
                lv0.getUserVideos().get(j).setChildIndex(j);
                if (j == lv0.getUserVideos().size() - 1) {
                    lv0.getUserVideos().get(j).setLastOne(true);
                } else {
                    lv0.getUserVideos().get(j).setLastOne(false);
                }
                lv0.addSubItem(lv0.getUserVideos().get(j));

            }

            res.add(lv0);
        }

        return res;
    }
}
