/*
 * Shows the videos still being downloaded, lets the user start or pause them, pick one to run
 * alone, select and delete entries, and reacts when a download finishes. The list is loaded from
 * the bound LoadDownService in onServiceConnected, and the adapter, the service beans, the LitePal
 * table and the files on disk are all kept in step by video id. Whether the start/pause-all button
 * is running or paused is stored only in its text, which isStartState and isStopState read back.
 * The host activity is reached through IsEmptyList. downloadingList is created in initData, so
 * onServiceConnected and the EventBus handlers rely on initData having run first.
 */
package cn.pribetra.app.system.fragment.learn;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.learn.VideoDownloadingAdapter;
import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.entity.evenbus.ManagementRam;
import cn.pribetra.app.entity.evenbus.StoreSpaceNot;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.uilts.FileSizeFormatter;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.uilts.StorageUtils;
import cn.pribetra.app.uilts.SwipeRefreshStyler;
import cn.pribetra.app.uilts.VideoDownloadPrefs;
import cn.pribetra.app.view.EmptyView;
import cn.pribetra.app.view.dialog.LeranHintDialog;
import cn.pribetra.app.view.download.dlzone.OfflineVideoHelper;
import cn.pribetra.app.view.mindownload.DownloadListUtils;
import cn.pribetra.app.view.mindownload.LoadDownService;
import cn.pribetra.app.view.mindownload.NetSpeedCalculator;
import cn.pribetra.app.view.mindownload.SpeedMonitor;
import cn.pribetra.app.view.mindownload.VideoLoadDownBean;

import app.model2.IntBox;

import com.chad.library.adapter.base.BaseQuickAdapter;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import network.ApiClients;
import network.BaseObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import base.DownloadTabFragment;

import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

import cn.pribetra.app.uilts.FileUtils;

public class VideoDownloadingFragment extends DownloadTabFragment {

    @BindView(R.id.recycler)
    RecyclerView recyclerView;
    @BindView(R.id.all_start_or_stop)
    TextView allStartOrStop;
    @BindView(R.id.tv_hint)
    TextView hint;
    /**
     * Set in onCreateView and released in onDestroyView, so the bound views are usable only
     * between those two calls.
     */
    Unbinder unbinder;
    private VideoDownloadingAdapter downloadAdapter;
    /**
     * Backs the adapter: every setNewData call passes this same list, and positions from item
     * clicks index it directly.
     */
    private List<VideoLoadDownBean> downloadingList;
    /**
     * Stays null until setManagement is called with a non-zero status. onItemSelected checks for
     * null, but the select-all and delete branches of onViewClicked use it directly.
     */
    private List<VideoLoadDownBean> selectedList;
    /**
     * Starts true, so item taps change the selection even before setManagement has been called. A
     * status of 0 turns it off.
     */
    private boolean managing = true;
    private boolean completed = false;

    @BindView(R.id.cb_all)
    CheckBox cbAll;
    @BindView(R.id.empty_view)
    EmptyView emptyView;
    @BindView(R.id.tv_user_memory)
    TextView tvUserMemory;
    @BindView(R.id.layout_downloading_bottom_menu)
    RelativeLayout layoutBottomMenu;
    @BindView(R.id.layout_downloading_bottom)
    RelativeLayout layoutDownloadingBottom;
    @BindView(R.id.tv_user_select)
    TextView tvUserSelect;
    @BindView(R.id.tv_user_delete_down)
    TextView tvUserDeleteDown;
    @BindView(R.id.tv_down_avail)
    TextView tvDownAvail;
    @BindView(R.id.tv_down_total)
    TextView tvDownTotal;
    @BindView(R.id.swiperefreshlayout)
    SwipeRefreshLayout swipeRefreshLayout;

    private String userId;
    private LeranHintDialog hintDialog;
    /**
     * Taken from the host activity in onAttach. The cast throws ClassCastException if the activity
     * does not implement IsEmptyList.
     */
    private IsEmptyList emptyListListener;

    /**
     * Callbacks to the host activity: IsEmptyList comes from setManagement, isFirst from
     * updateEmptyState, and onFinish from finishDownloadSession.
     */
    public interface IsEmptyList {
        void IsEmptyList(boolean empty);

        void isFirst(boolean empty);

        void onFinish();
    }

    /**
     * 更新全部开始/暂停按钮的样式，列表为空时置为不可用样式
     */
    private void updateAllStartButton() {
        // An empty list gets the disabled background and the 002 text. 002 is one of the texts
        // isStopState accepts, so a later click would take the start branch. A non-empty list gets
        // only the enabled background, and its text is left as it was.
        boolean isEmpty = downloadingList.size() == 0;

        if (isEmpty) {
            allStartOrStop.setBackground(
                    context.getResources().getDrawable(R.drawable.bg_btn_shadow_primary_disabled_v2));
            allStartOrStop.setText(allStartOrStop.getContext().getString(R.string.copy_java_video_downloading_fragment_002));
        } else {
            allStartOrStop
                    .setBackground(context.getResources().getDrawable(R.drawable.bg_btn_shadow_primary_selector_v2));
        }

    }

    /**
     * 从下载列表删除所有已选中的视频
     * 若按钮处于下载进行中的状态，删除前会先暂停正在下载的任务
     */
    private void deleteSelectedVideos() {
        // 若 isStartState() 为真，先暂停所有正在下载的任务
        if (isStartState()) {
            // Each task that is loading now gets startDownload with code 2. Every entry, loading
            // or not, is then marked waiting.
            for (int i = 0; i < downloadingList.size(); i++) {
                if (downloadingList.get(i).isLoadingNow()) {
                    LoadDownService.startDownload(downloadingList.get(i).getUrl(), 2);
                }
                downloadingList.get(i).setWaiting(true);
            }
        }

        // 复制选中列表
        List<VideoLoadDownBean> selectedCopy = new ArrayList<>(selectedList);
        // The loop below runs over a snapshot of selectedList, and only downloadingList is changed
        // inside it.
        Log.e(tag, "deleteVideo: " + selectedCopy.size());

        int deletedCount = 0;
        for (int i = 0; i < selectedCopy.size(); i++) {
            for (int j = 0; j < downloadingList.size(); j++) {
                // The match uses equals, so only list entries with the selected id are removed.
                if (selectedCopy.get(i).getVideoId().equals(downloadingList.get(j).getVideoId())) {
                    try {
                        VideoLoadDownBean bean = selectedCopy.get(i);
                        // The folder is removed only when the bean names one. It is the download
                        // dir plus "/" plus fileDir, so an empty fileDir is skipped instead of
                        // deleting the download dir itself. A failing delete is logged, and the
                        // entry is still removed.
                        if (!TextUtils.isEmpty(bean.getFileDir())) {
                            FileUtils.deleteFile(DownloadListUtils.getDownloadDir() + "/" + bean.getFileDir());
                        }
                    } catch (Exception e) {
                        LogUtils.logDebug(e.toString());
                    }
                    // j is stepped back after remove so the element that moves into slot j is
                    // checked too. Example: with [A, A, B] and A selected, j=0 removes the first
                    // A, j becomes -1 then 0, and the second A is matched. Without the step back,
                    // it would be skipped.
                    downloadingList.remove(j);
                    j--;
                }
            }
            // The LitePal row is deleted by id even when no matching list entry was found. The
            // returned row count is only summed for the log line below.
            deletedCount += LitePal.deleteAll(VideoLoadDownBean.class, "videoId = ?", selectedCopy.get(i).getVideoId());
        }

        LoadDownService.setCreated(true);
        Toast.makeText(context, context.getString(R.string.copy_java_video_downloading_fragment_017), Toast.LENGTH_SHORT).show();

        Log.e(tag, "deleteVideo: " + deletedCount + "         " + downloadingList.toString());

        // Hands the trimmed list back to the adapter so the removed rows disappear.
        // updateSelectionUi at the end then recounts the chosen flags from the adapter data.
        downloadAdapter.setNewData(downloadingList);

        // 若全选状态，则逆转为未选中
        if (cbAll.isChecked()) {
            cbAll.setChecked(false);
            cbAll.setText(cbAll.getContext().getString(R.string.copy_java_video_downloading_fragment_012));
        }

        // Only shows the empty view. Nothing here hides it or calls the host's isFirst.
        if (downloadingList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }

        updateSelectionUi();
    }

    /**
     * Holds every SpeedMonitor ever started. initData, startNextDownload and setManagement each
     * add one more, and all of them are stopped only in onDestroy.
     */
    private List<SpeedMonitor> speedTasks = new ArrayList<>();

    /**
     * 启动一个网络速度监控任务，并记录以便销毁时停止
     */
    private void startNetSpeedMonitor() {
        // Uses the fragment context while attached and the application otherwise. The monitor
        // reports to speedHandler and is configured with a delay of 1000 and a period of 2000.
        SpeedMonitor task = new SpeedMonitor(
                getContext() != null ? getContext() : AppUtils.getApp(),
                new NetSpeedCalculator(), speedHandler)
                .setDelay(1000)
                .setPeriod(2000);
        task.start();
        speedTasks.add(task);
    }

    /**
     * Wired to the dialog's OK button in initData. It deletes before dismissing, and the dialog
     * only opens when selectedList has entries.
     */
    private void confirmDelete() {
        deleteSelectedVideos();
        hintDialog.dismiss();
    }

    private void cancelDelete() {
        hintDialog.dismiss();
    }

    /**
     * 列表条目点击：编辑模式下维护选中集合
     */
    private void onItemSelected(BaseQuickAdapter adapter, View view, int position) {
        // position indexes both the adapter data and downloadingList, so the two lists must stay
        // in the same order.
        VideoLoadDownBean item = (VideoLoadDownBean) adapter.getItem(position);
        if (item == null) {
            return;
        }

        // Read before the toggle below: an item that was not chosen is added to selectedList, and
        // one that was chosen is removed.
        boolean isItemChoose = item.isChoose();

        if (managing) {
            if (!isItemChoose) {
                if (selectedList != null) {
                    selectedList.add(item);
                }
            } else {
                if (selectedList != null) {
                    selectedList.remove(item);
                }
            }

            // Select-all tracks whether the selection covers the whole list. Example: with 3
            // entries, choosing the third makes selectedList size 3, equal to the list size, so
            // cbAll becomes checked. Unchoosing any one unchecks it.
            if (selectedList != null && selectedList.size() == downloadingList.size()) {
                cbAll.setChecked(true);
                cbAll.setText(cbAll.getContext().getString(R.string.copy_java_video_downloading_fragment_003));
            } else {
                cbAll.setChecked(false);
                cbAll.setText(cbAll.getContext().getString(R.string.copy_java_video_downloading_fragment_004));
            }

            // Flips the chosen flag on the list entry at the same position, which is what
            // updateSelectionUi later counts.
            downloadingList.get(position).setChoose(!item.isChoose());

            if (downloadAdapter != null) {
                downloadAdapter.notifyDataSetChanged();
                updateSelectionUi();
            }
        }
    }

    /**
     * 下拉刷新：重新设置列表数据
     */
    private void refreshList() {
        // Pull-to-refresh does not reload anything: it rebinds the current list and stops the
        // spinner.
        downloadAdapter.setNewData(downloadingList);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Receives the SpeedMonitor messages on the thread the handler was created on. Only what ==
     * 101010 is handled.
     */
    Handler speedHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            if (msg.what == 101010) {
                // msg.obj must be a numeric String, or the cast or parse throws. The parsed value
                // is multiplied by 1024 before formatting, so "1.5" becomes 1536.0, and the text
                // is pushed into the adapter for its rows.
                double netSpeedKb = Double.parseDouble((String) msg.obj) * 1024;
                if (downloadAdapter != null) {
                    downloadAdapter.setSpeedText(FileSizeFormatter.formatSpeed(netSpeedKb));
                }
                LogUtils.logVerbose("网速", "current net speed  = " + FileSizeFormatter.formatSpeed(netSpeedKb));
            }
        }
    };

    @Override
    public String getTitle() {
        // The tab title shown by DownloadTabFragment's host.
        return "下载中";
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void changeDown(IntBox intBox) {
        startDownloadAt(intBox.value);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_video_downloading;
    }

    @Override
    protected void initData() {

        // The check avoids registering twice if initData runs again. The registration is undone in
        // onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Kept for the status report that modifyDownloadStatus sends when a download completes.
        userId = AppPreferences.getInstance().getStringOrEmpty("user_id");
        downloadingList = new ArrayList<>();

        // The dialog is built once and reused: tv_user_delete_down shows it, OK runs
        // confirmDelete, and the left button only dismisses it.
        hintDialog = new LeranHintDialog(context, "确定要删除正在下载的视频吗？", "确定", "取消");
        hintDialog.setCancelable(true);
        hintDialog.setOkListener(this::confirmDelete);
        hintDialog.setLeftListener(this::cancelDelete);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        downloadAdapter = new VideoDownloadingAdapter(context, downloadingList);
        recyclerView.setAdapter(downloadAdapter);

        downloadAdapter.setOnItemClickListener(this::onItemSelected);

        emptyView.setText(emptyView.getContext().getString(R.string.copy_java_video_downloading_fragment_005));
        // The list is still empty here, so this always shows the empty view. updateEmptyState
        // hides it after onServiceConnected fills the list.
        emptyView.setVisibility(downloadingList != null && downloadingList.size() > 0 ? View.GONE : View.VISIBLE);

        startNetSpeedMonitor();
        updateStorageInfo();
        updateSelectionUi();

        // The adapter reports finished, deleted and start/pause-toggled downloads through this
        // listener.
        downloadAdapter.setStatusListener(new VideoDownloadingAdapter.OnLoadDownStatusListener() {
            @Override
            public void onCompleted(VideoLoadDownBean recyclerBean) {
                // The LitePal row is deleted first and its count is only logged. The empty view is
                // then updated before the bean leaves downloadingList, so it reflects the list
                // including the finished entry.
                int i = LitePal.deleteAll(VideoLoadDownBean.class, "videoId = ?", recyclerBean.getVideoId());

                Log.e(tag, "onCompleted: 完成下载:" + recyclerBean.getTitle() + "     " + i);

                updateAllStartButton();

                if (downloadingList == null || downloadingList.size() <= 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }

                LogUtils.logDebug(recyclerBean.getTitle() == null ? "" : (recyclerBean.getTitle() + "下载完成，调用 onCompleted"));
                Log.e(tag, "onCompleted:--------" + completed);
                Log.e(tag, "onCompleted:++++++ " + completed);

                LogUtils.logDebug(recyclerBean.getTitle() == null ? "" : (recyclerBean.getTitle() + "下载完成，调用 onCompleted，设置状态为已完成"));
                completed = true;

                downloadingList.remove(recyclerBean);
                // The service keeps its own bean objects, so the finished one is matched by video
                // id and marked completed there as well.
                for (int ssk = 0; ssk < getService().getDownloadBeans().size(); ssk++) {
                    if (recyclerBean.getVideoId().equals(getService().getDownloadBeans().get(ssk).getVideoId())) {
                        getService().getDownloadBeans().get(ssk).setCompleted(true);
                    }
                }

                // The application context is taken now so the background import does not depend on
                // the fragment staying attached.
                Context appContext = getActivity() == null ? AppUtils.getApp() : getActivity().getApplicationContext();
                // The import runs on a separate thread named "dlzone-seal", and the callback
                // continues without waiting for it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        OfflineVideoHelper.importLegacyVideo(appContext, recyclerBean);
                    }
                }, "dlzone-seal").start();

                // Reports the completion for this course and video, then refreshes the capacity
                // figures and starts the head of the remaining list.
                modifyDownloadStatus(recyclerBean.getCourseId(), recyclerBean.getVideoId());

                // 更新存储信息（容量条）
                updateStorageInfo();

                // 让下一个开始下载
                startNextDownload();
            }

            @Override
            public void onDelete(String videoId) {
                // Deletion of a single row is passed to the service together with the callback
                // from the base fragment.
                getService().deleteVideo(videoId, getCallback());
            }

            @Override
            public void onStatusChange(VideoLoadDownBean downloadInfoBean, boolean isLoadIng, boolean isWaiting) {
                // Every task other than the clicked one gets the same call with 2 and is marked
                // waiting. The clicked task is matched by its id.
                LoadDownService.startDownload(downloadInfoBean.getUrl(), isLoadIng ? 3 : 2);
                // 点击的任务之外，其余任务暂停并置为等待
                for (VideoLoadDownBean downloadBeanTemp : downloadAdapter.getData()) {
                    boolean isWait = true;
                    if (downloadBeanTemp.getVideoId().equals(downloadInfoBean.getVideoId())) {
                        isWait = false;
                    } else {
                        LoadDownService.startDownload(downloadBeanTemp.getUrl(), 2);
                    }
                    downloadBeanTemp.setWaiting(isWait);
                }
                downloadAdapter.notifyDataSetChanged();

                // The 006 text belongs to isStartState's set and 007 to isStopState's set, so the
                // next start/pause-all click follows the clicked task's state.
                if (downloadInfoBean.isLoadingNow()) {
                    allStartOrStop.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_shadow_primary_selector_v2));
                    allStartOrStop
                            .setText(allStartOrStop.getContext().getString(R.string.copy_java_video_downloading_fragment_006));
                } else {
                    allStartOrStop.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_shadow_primary_selector_v2));
                    allStartOrStop
                            .setText(allStartOrStop.getContext().getString(R.string.copy_java_video_downloading_fragment_007));
                }
            }
        });
        // The refresh listener is wired last, after the adapter it rebinds is set up.
        initRefresh();
    }

    /**
     * 下拉刷新初始化
     */
    private void initRefresh() {
        SwipeRefreshStyler.setRefreshingWithMainColor(swipeRefreshLayout);
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setOnRefreshListener(this::refreshList);
    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void initArguments(Bundle arguments) {

    }

    private void startNextDownload() {
        // Nothing to start when the list is empty. Otherwise index 0, the oldest remaining entry,
        // is cleared of waiting, started, rebound, and a further speed monitor is added.
        if (downloadingList == null || downloadingList.size() == 0) {
            return;
        }
        downloadingList.get(0).setWaiting(false);
        downloadingList.get(0).startLoadDown();
        downloadAdapter.setNewData(downloadingList);
        startNetSpeedMonitor();
    }

    @Override
    protected void onServiceConnected(LoadDownService service) {
        // Rebuilds downloadingList from scratch out of the service's beans, keeping those
        // DownloadListUtils.filterByState returns for state 1.
        LoadDownService.setCreated(false);
        downloadingList.clear();
        List<VideoLoadDownBean> downloadBeans = service.getDownloadBeans();
        List<VideoLoadDownBean> videoBeans =
                DownloadListUtils.filterByState(downloadBeans, 1);

        downloadingList.addAll(videoBeans);
        Log.e(tag, "onServiceConnected: " + downloadingList.size());

        // Counts entries that are loading and not waiting. If there is at least one, the button
        // gets the 001 text, which isStartState treats as running. With none, the button is left
        // as it was.
        int isDownIng = 0;
        for (VideoLoadDownBean loadDownBean : downloadingList) {
            if (loadDownBean.isLoadingNow() && !loadDownBean.isWaiting()) {
                isDownIng += 1;
            }
        }
        if (isDownIng > 0) {
            allStartOrStop.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_shadow_primary_selector_v2));
            allStartOrStop
                    .setText(allStartOrStop.getContext().getString(R.string.copy_java_video_downloading_fragment_001));
        }

        // Binds the new list, toggles the empty view and reports isFirst to the host.
        updateEmptyState();
    }

    /**
     * The service's copy of each bean is looked up by video id. The position argument must be a
     * valid index into downloadingList.
     */
    public void startDownloadAt(int position) {
        // Every entry that is not already waiting is set waiting in both the fragment copy and the
        // service copy, then startLoadDown is called on it. Example: with [A active, B waiting]
        // and position 1, A is marked waiting, then B is cleared and started.
        for (int k = 0; k < downloadingList.size(); k++) {
            VideoLoadDownBean loadDownBean = downloadingList.get(k);
            if (!loadDownBean.isWaiting()) {
                loadDownBean.setWaiting(true);

                VideoLoadDownBean serviceBean = findServiceBean(loadDownBean.getVideoId());
                if (serviceBean != null) {
                    serviceBean.setWaiting(true);
                }
                loadDownBean.startLoadDown();
            }
        }
        // An out-of-range position throws here, after the loop has already marked the other
        // entries waiting.
        downloadingList.get(position).setWaiting(false);
        VideoLoadDownBean chosenServiceBean = findServiceBean(downloadingList.get(position).getVideoId());
        if (chosenServiceBean != null) {
            chosenServiceBean.setWaiting(false);
        }
        downloadingList.get(position).startLoadDown();
    }

    private VideoLoadDownBean findServiceBean(String videoId) {
        // A linear scan that returns the first bean with an equal id, or null when the service has
        // none. getVideoId on a service bean must not be null.
        for (VideoLoadDownBean bean : getService().getDownloadBeans()) {
            if (bean.getVideoId().equals(videoId)) {
                return bean;
            }
        }
        return null;
    }

    private void modifyDownloadStatus(String courseId, String videoId) {
        // The call runs on the IO scheduler and delivers on the main thread. The disposable goes
        // to the base fragment's addDisposable, and the response is ignored.
        ApiClients.getIpService().modifyVideoDownloadStatus(courseId, "2", videoId, userId).compose(RxSchedulers.<Data>ioToMain()).subscribe(new BaseObserver<Data>() {
            @Override
            public void onSubscribe(Disposable d) {
                addDisposable(d);
            }

            @Override
            public void onNext(Data data) {
            }
        });
    }

    /**
     * 更新编辑模式下选中数量文案及删除按钮状态
     */
    private void updateSelectionUi() {
        // Counts chosen flags in the adapter data instead of using selectedList's size, so the
        // counter follows what the rows display.
        int selectedCount = 0;
        if (downloadAdapter != null) {
            for (VideoLoadDownBean bean : downloadAdapter.getData()) {
                if (bean.isChoose()) {
                    selectedCount++;
                }
            }
        }

        if (tvUserSelect != null) {
            // The text is built from string 020, then the number, then string 021.
            tvUserSelect.setText(getString(R.string.copy_java_video_downloading_fragment_020) + selectedCount + getString(R.string.copy_java_video_downloading_fragment_021));
        }

        // Any selection gives the delete button the active look, and zero gives it the disabled
        // look. A click with nothing selected is blocked in onViewClicked, not here.
        if (selectedCount > 0) {
            tvUserDeleteDown.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_shadow_ghost_v2));
            tvUserDeleteDown.setTextColor(context.getResources().getColor(R.color.color_text_sub));
        } else {
            tvUserDeleteDown.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_shadow_primary_disabled_v2));
            tvUserDeleteDown.setTextColor(context.getResources().getColor(R.color.color_text_muted));
        }
    }

    /**
     * 刷新容量信息（总量 / 可用量）
     */
    private void updateStorageInfo() {
        // Both sizes are read again on every call. The available figure fills two views under the
        // same 018 label.
        String total = StorageUtils.formatSize(StorageUtils.getTotalBytes(), true);
        String available = StorageUtils.formatSize(StorageUtils.getAvailableBytes(), true);
        if (tvUserMemory != null) {
            tvUserMemory.setText(getString(R.string.copy_java_video_downloading_fragment_018) + available);
        }
        if (tvDownAvail != null) {
            tvDownAvail.setText(getString(R.string.copy_java_video_downloading_fragment_018) + available);
        }
        if (tvDownTotal != null) {
            tvDownTotal.setText(getString(R.string.copy_java_video_downloading_fragment_019) + total);
        }
    }

    /**
     * 根据当前列表判断空态，并通知宿主
     */
    private void updateEmptyState() {
        // Host callbacks require onAttach to have run. isFirst(true) means the rebound list is
        // empty.
        downloadAdapter.setNewData(downloadingList);
        if (downloadingList != null && downloadingList.size() > 0) {
            emptyView.setVisibility(View.GONE);
            emptyListListener.isFirst(false);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            emptyListListener.isFirst(true);
        }
    }

    public void setManagement(int status) {

        // Every call adds another speed monitor to speedTasks.
        startNetSpeedMonitor();

        Log.e(tag, "setManagement: " + status);
        // The host is told whether the list is empty before the mode switch. An empty list also
        // hides the bottom menu in either mode.
        if (downloadingList == null || downloadingList.size() == 0) {
            emptyListListener.IsEmptyList(true);
            layoutBottomMenu.setVisibility(View.GONE);
        } else {
            emptyListListener.IsEmptyList(false);
        }

        // Status 0 leaves management: rows are closed and unchosen, and the downloading bar
        // returns only when there are entries. Any other value enters management with a fresh,
        // empty selectedList and every row opened but unchosen.
        if (status == 0) {
            managing = false;
            layoutBottomMenu.setVisibility(View.GONE);
            for (int i = 0; i < downloadingList.size(); i++) {
                downloadingList.get(i).setOpen(false);
                downloadingList.get(i).setChoose(false);
            }

            downloadAdapter.setNewData(downloadingList);

            if (downloadingList.size() > 0) {
                layoutDownloadingBottom.setVisibility(View.VISIBLE);
            }

            if (cbAll.isChecked()) {
                cbAll.setChecked(false);
                cbAll.setText(cbAll.getContext().getString(R.string.copy_java_video_downloading_fragment_015));
            }
        } else {
            layoutDownloadingBottom.setVisibility(View.GONE);
            managing = true;
            selectedList = new ArrayList<>();
            layoutBottomMenu.setVisibility(View.VISIBLE);
            for (int i = 0; i < downloadingList.size(); i++) {
                downloadingList.get(i).setOpen(true);
                downloadingList.get(i).setChoose(false);
            }

            if (cbAll.isChecked()) {
                cbAll.setChecked(false);
                cbAll.setText(cbAll.getContext().getString(R.string.copy_java_video_downloading_fragment_016));
            }

            downloadAdapter.setNewData(downloadingList);
        }

        updateAllStartButton();
        updateSelectionUi();
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void modifyStatus(ManagementRam event) {
        // Status 1 shows the select-all box and styles the delete button as active. Any other
        // value hides the box and greys the button out.
        if (event.getStatus() == 1) {
            cbAll.setVisibility(View.VISIBLE);

            tvUserDeleteDown.setText(tvUserDeleteDown.getContext().getString(R.string.copy_java_video_downloading_fragment_013));
            tvUserDeleteDown.setTextColor(context.getResources().getColor(R.color.color_brand_deep));
            tvUserDeleteDown.setBackgroundResource(R.drawable.bg_btn_shadow_primary_selector_v2);
        } else {
            cbAll.setVisibility(View.GONE);

            tvUserDeleteDown.setText(tvUserDeleteDown.getContext().getString(R.string.copy_java_video_downloading_fragment_014));
            tvUserDeleteDown.setTextColor(context.getResources().getColor(R.color.color_text_sub));
            tvUserDeleteDown.setBackgroundResource(R.drawable.bg_btn_shadow_primary_disabled_v2);
        }
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void notStoreSpace(StoreSpaceNot event) {
        // Only ever shows the hint, and nothing shown here hides it again.
        hint.setVisibility(View.VISIBLE);
    }

    /**
     * 判断按钮文字是否处于下载进行中的状态
     *
     * @return true 表示按钮点击应暂停全部
     */
    private boolean isStartState() {
        // The running state lives only in the button text. It matches any of strings 001, 006 and
        // 008, which onServiceConnected, onStatusChange and the start branch of onViewClicked set.
        String text = allStartOrStop.getText().toString();
        Context context = allStartOrStop.getContext();
        return text.equals(context.getString(R.string.copy_java_video_downloading_fragment_001))
                || text.equals(context.getString(R.string.copy_java_video_downloading_fragment_006))
                || text.equals(context.getString(R.string.copy_java_video_downloading_fragment_008));
    }

    /**
     * 判断按钮文字是否处于已暂停的状态
     *
     * @return true 表示按钮点击应开始下载
     */
    private boolean isStopState() {
        // The paused counterpart matches strings 002, 007 and 009. Text matching neither set
        // counts as not paused, so onViewClicked takes the pause branch.
        String text = allStartOrStop.getText().toString();
        Context context = allStartOrStop.getContext();
        return text.equals(context.getString(R.string.copy_java_video_downloading_fragment_002))
                || text.equals(context.getString(R.string.copy_java_video_downloading_fragment_007))
                || text.equals(context.getString(R.string.copy_java_video_downloading_fragment_009));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // getActivity() is used instead of the context parameter, and the host activity must
        // implement IsEmptyList.
        emptyListListener = ((IsEmptyList) getActivity());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are bound to the layout inflated by the base class.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroy() {
        // Each stop is wrapped in its own try, so one failing monitor does not keep the rest
        // running.
        for (SpeedMonitor task : speedTasks) {
            if (task != null) {
                try {
                    task.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        super.onDestroy();
        // Unregisters from EventBus after the base teardown, matching the registration in
        // initData.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(tag, "onPause: ");
    }

    public void finishDownloadSession() {

        // The list built here is not used. Preferences are cleared and the count is stored only
        // when downloadingList exists, while onFinish is called either way.
        List<VideoLoadDownBean> list = new ArrayList<>();
        if (downloadingList != null) {
            VideoDownloadPrefs.clearAll();
            VideoDownloadPrefs.setDownloadCount(downloadingList.size());
        }

        emptyListListener.onFinish();
    }

    @OnClick({R.id.cb_all, R.id.all_start_or_stop, R.id.tv_user_delete_down})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.all_start_or_stop: {
                // Clicks are ignored while the button has no text or there is nothing to download.
                if (TextUtils.isEmpty(allStartOrStop.getText().toString())) {
                    break;
                }

                if (downloadingList == null || downloadingList.size() == 0) {
                    break;
                }

                // The button text cycles the state. Example: with 007 showing, isStopState is
                // true, so this branch sets 008 and starts entry 0 with flag 3 if it is loading
                // now, otherwise 1. The next click sees 008, takes the else branch and sets 009,
                // which isStopState accepts again.
                if (isStopState()) {
                    allStartOrStop.setText(allStartOrStop.getContext().getString(R.string.copy_java_video_downloading_fragment_008));

                    for (int i = 0; i < downloadingList.size(); i++) {
                        VideoLoadDownBean recyclerBean = downloadingList.get(i);

                        if (i == 0) {
                            if (recyclerBean.isLoadingNow()) {
                                LoadDownService.startDownloadWithFlag(downloadingList.get(i).getUrl(), 3, 1);
                            } else {
                                LoadDownService.startDownloadWithFlag(downloadingList.get(i).getUrl(), 1, 1);
                            }

                            downloadingList.get(i).setWaiting(false);
                            downloadingList.get(i).setLoadingNow(true);
                        } else {
                            // Only the first entry runs, and every later one is queued as waiting.
                            recyclerBean.setWaiting(true);
                        }
                    }
                    recyclerView.scrollToPosition(0);
                } else {
                    allStartOrStop.setText(allStartOrStop.getContext().getString(R.string.copy_java_video_downloading_fragment_009));

                    // Tasks that are loading now get startDownload with code 2, and every entry is
                    // marked waiting, matching deleteSelectedVideos.
                    for (int i = 0; i < downloadingList.size(); i++) {
                        if (downloadingList.get(i).isLoadingNow()) {
                            LoadDownService.startDownload(downloadingList.get(i).getUrl(), 2);
                        }
                        downloadingList.get(i).setWaiting(true);
                    }
                }

                downloadAdapter.setNewData(downloadingList);

                break;
            }
            case R.id.cb_all: {
                if (downloadingList.size() == 0) {
                    break;
                }
                // CompoundButton toggles its checked state before onClick runs, so isChecked here
                // is already the new state. Checked selects every entry and fills selectedList,
                // and unchecked clears both.
                if (cbAll.isChecked()) {
                    cbAll.setChecked(true);
                    cbAll.setText(cbAll.getContext().getString(R.string.copy_java_video_downloading_fragment_010));

                    for (int i = 0; i < downloadingList.size(); i++) {
                        downloadingList.get(i).setChoose(true);
                    }

                    selectedList.clear();
                    selectedList.addAll(downloadingList);
                } else {
                    cbAll.setChecked(false);
                    cbAll.setText(cbAll.getContext().getString(R.string.copy_java_video_downloading_fragment_011));

                    for (int i = 0; i < downloadingList.size(); i++) {
                        downloadingList.get(i).setChoose(false);
                    }

                    selectedList.clear();
                }

                // Rebinding through updateEmptyState also sends isFirst to the host.
                updateEmptyState();
                updateSelectionUi();

                Log.e(tag, "onViewClicked: " + selectedList.size() + "     " + downloadingList.size());
                break;
            }
            case R.id.tv_user_delete_down: {
                // The confirmation dialog opens only when something is selected. Deletion itself
                // happens in confirmDelete.
                if (selectedList == null || selectedList.size() == 0) {
                    break;
                }

                hintDialog.show();
                break;
            }

        }
    }
}
