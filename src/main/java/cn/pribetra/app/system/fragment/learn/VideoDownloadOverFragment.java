/*
 * Shows the finished video downloads (state 2 among the service's beans) and lets the user open
 * one in the offline player. In management mode the user can instead pick items and delete their
 * folders. The list is read from LoadDownService in onServiceConnected and read again in
 * setManagementMode, which then strips every id in deleteList so that deleted items stay hidden.
 * downloadList, selectedList and each bean's choose flag are shared by the click handlers, the
 * adapter and the delete-button styling. The service callback and click handlers use the adapter,
 * dialog and views set up in initData. The hosting activity must implement isEmptyList.
 */
package cn.pribetra.app.system.fragment.learn;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.learn.DownloadOverAdapter;
import cn.pribetra.app.system.activity.learn.OfflineVideoPlayActivity;
import cn.pribetra.app.uilts.StorageUtils;
import cn.pribetra.app.uilts.SwipeRefreshStyler;
import cn.pribetra.app.view.EmptyView;
import cn.pribetra.app.view.dialog.LeranHintDialog;
import cn.pribetra.app.view.mindownload.LoadDownService;
import cn.pribetra.app.view.mindownload.VideoLoadDownBean;
import cn.pribetra.app.view.mindownload.DownloadListUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;

import base.DownloadTabFragment;

import cn.pribetra.app.uilts.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class VideoDownloadOverFragment extends DownloadTabFragment {
    Unbinder unbinder;
    @BindView(R.id.recycler)
    RecyclerView recycler;
    @BindView(R.id.cb_all)
    CheckBox cbAll;
    @BindView(R.id.tv_user_memory)
    TextView tvUserMemory;
    @BindView(R.id.tv_user_memory_two)
    TextView tvUserMemoryTwo;
    @BindView(R.id.tv_user_delete_down)
    TextView tvUserDeleteDown;
    @BindView(R.id.swiperefreshlayout)
    SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.empty_view)
    EmptyView emptyView;
    @BindView(R.id.video_download_rl)
    RelativeLayout managementRl;
    private DownloadOverAdapter adapter;
    /**
     * Replaced rather than edited when it is read from the service again; each new list is handed
     * back to the adapter with setNewData.
     */
    private List<VideoLoadDownBean> downloadList;

    private boolean isManaging = false;//是否在管理状态
    /**
     * Null until setManagementMode enters management mode; the delete path checks for null, and
     * the other users rely on management mode having been entered.
     */
    private List<VideoLoadDownBean> selectedList;
    /**
     * Set only in deleteSelectedVideos, together with deleteList, so deleteList is non-null
     * whenever this is true.
     */
    private boolean hasDeleted;
    /**
     * Holds every deleted batch. setManagementMode strips these ids again from the list it
     * re-reads from the service.
     */
    private List<VideoLoadDownBean> deleteList;
    private LeranHintDialog hintDialog;
    /**
     * The hosting activity, cast in onAttach; it is told after each refresh whether the list is
     * empty.
     */
    private isEmptyList emptyListListener;

    /**
     * 初始化下拉刷新
     */
    private void initSwipeRefresh() {
        SwipeRefreshStyler.setRefreshingWithMainColor(swipeRefreshLayout);
        swipeRefreshLayout.setRefreshing(false);

        // A pull-to-refresh does not query the service; it hands the current downloadList back to
        // the adapter and stops the spinner.
        swipeRefreshLayout.setOnRefreshListener(this::reloadAdapterData);
    }

    /**
     * Implemented by the hosting activity, which receives true when the finished list has no
     * items.
     */
    public interface isEmptyList {
        void isEmptyList(boolean isEmpty);
    }

    @Override
    public String getTitle() {
        return "下载完成";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_video_download_over;
    }

    @Override
    protected void initArguments(Bundle arguments) {

    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void initData() {

        // Starts empty so the adapter has a list before the service connects; onServiceConnected
        // later swaps in the real list.
        downloadList = new ArrayList<>();

        recycler.setLayoutManager(new LinearLayoutManager(context));
        adapter = new DownloadOverAdapter(context, downloadList);
        recycler.setAdapter(adapter);

        //删除提示弹窗
        hintDialog = new LeranHintDialog(context, "确定要删除视频吗？", "确定", "取消");
        hintDialog.setCancelable(true);
        // Confirming runs the delete and then closes the dialog; cancelling only closes it.
        hintDialog.setOkListener(this::onDeleteConfirmed);
        hintDialog.setLeftListener(this::onDeleteCancelled);

        adapter.setOnItemClickListener(this::onItemClick);

        emptyView.setText(emptyView.getContext().getString(R.string.copy_java_video_download_over_fragment_003));
        // buildStorageText is called once per label, so each label gets its own styled builder.
        tvUserMemory.setText(buildStorageText());
        tvUserMemoryTwo.setText(buildStorageText());

        initSwipeRefresh();
    }

    @Override
    protected void onServiceConnected(LoadDownService service) {
        // state 2: finished downloads
        downloadList = DownloadListUtils.filterByState(service.getDownloadBeans(), 2);
        // Hands the new list to the adapter and updates the empty view and the activity's
        // listener.
        refreshEmptyState();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement isEmptyList.
        emptyListListener = (isEmptyList) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Binds the view that the base class inflated; the returned Unbinder is released in
        // onDestroyView.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this the bound view fields are null, so no method that touches views may run until
        // the view is created again.
        unbinder.unbind();
    }

    @OnClick({R.id.cb_all, R.id.tv_user_delete_down})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.cb_all:
                // With nothing to select, the click is ignored.
                if (downloadList.size() == 0) {
                    return;
                }
                //全选
                if (cbAll.isChecked()) {
                    cbAll.setChecked(true);
                    cbAll.setText(cbAll.getContext().getString(R.string.copy_java_video_download_over_fragment_004));
                    for (int i = 0; i < downloadList.size(); i++) {
                        downloadList.get(i).setChoose(true);
                    }
                    // selectedList is rebuilt to hold exactly the whole list, which keeps it in
                    // step with every bean's choose flag.
                    selectedList.clear();
                    selectedList.addAll(downloadList);
                } else {
                    cbAll.setChecked(false);
                    cbAll.setText(cbAll.getContext().getString(R.string.copy_java_video_download_over_fragment_005));
                    for (int i = 0; i < downloadList.size(); i++) {
                        downloadList.get(i).setChoose(false);
                    }
                    selectedList.clear();
                }
                // refreshEmptyState re-sets the adapter data, so the rows redraw with their new
                // choose flags.
                refreshEmptyState();
                updateDeleteButton();
                break;
            case R.id.tv_user_delete_down:
                //删除视频
                if (selectedList == null || selectedList.size() == 0) {
                    return;
                }
                // Nothing is removed until the user confirms in the dialog, whose OK listener
                // performs the delete.
                hintDialog.show();
                break;
        }
    }

    /**
     * Records the batch in deleteList, removes each matching id from downloadList and deletes each
     * selected item's folder under the download directory. It then clears the selection and resets
     * the select-all box and the button styling. Example: with selection [A, C] and list [A, B,
     * C], the list becomes [B], and the folders of A and C are deleted.
     */
    private void deleteSelectedVideos() {
        if (deleteList == null) {
            deleteList = new ArrayList<>();
        }
        deleteList.addAll(selectedList);
        //删除本地下载的视频
        List<VideoLoadDownBean> selectedSnapshot = new ArrayList<>(selectedList);
        for (int m = 0; m < selectedSnapshot.size(); m++) {
            for (int j = 0; j < downloadList.size(); j++) {
                // Matches by exact id.
                if (selectedSnapshot.get(m).getVideoId().equals(downloadList.get(j).getVideoId())) {
                    downloadList.remove(j);
                    // Steps back because remove shifts the next element into index j; without this
                    // step, an adjacent duplicate id would be skipped.
                    j--;
                }
            }
            VideoLoadDownBean videoLoadDownBean = selectedSnapshot.get(m);
            // The folder is deleted once for each selected bean, whether or not a matching row was
            // found in downloadList.
            FileUtils.deleteFile(DownloadListUtils.getDownloadDir() + "/" + videoLoadDownBean.getFileDir());
        }
        selectedList.clear();
        // Never reset in this class. deleteList accumulates every delete, so all batches are
        // reapplied later.
        hasDeleted = true;
        Toast.makeText(context, context.getString(R.string.copy_java_video_download_over_fragment_007), Toast.LENGTH_SHORT).show();
        refreshEmptyState();
        // After a delete nothing is selected, so select-all is switched off if it was on.
        if (cbAll.isChecked()) {
            cbAll.setChecked(false);
            cbAll.setText(cbAll.getContext().getString(R.string.copy_java_video_download_over_fragment_006));
        }
        updateDeleteButton();
    }

    /**
     * Points the adapter at downloadList, then shows or hides the empty view; a null or empty list
     * counts as empty.
     */
    private void refreshEmptyState() {
        adapter.setNewData(downloadList);
        boolean empty = downloadList == null || downloadList.size() <= 0;
        if (empty) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        // Runs on every refresh, so the activity is told each time, not only when emptiness
        // changes.
        emptyListListener.isEmptyList(empty);
    }

    private void onDeleteConfirmed() {
        deleteSelectedVideos();
        hintDialog.dismiss();
    }

    private void onDeleteCancelled() {
        hintDialog.dismiss();
    }

    /**
     * Outside management mode a tap opens the offline player. Inside it, the tap flips the bean's
     * choose flag and keeps selectedList and the select-all box in step.
     */
    private void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        VideoLoadDownBean entity = (VideoLoadDownBean) adapter.getItem(position);
        if (entity == null) {
            return;
        }

        // chosen is the state before this tap, so an unchosen bean is added and a chosen one is
        // removed.
        boolean chosen = entity.isChoose();
        if (isManaging) {
            //使用自己定义的 list集合
            if (!chosen) {//加入集合前的状态是未选中的
                selectedList.add(entity);
            } else {
                selectedList.remove(entity);
            }
            // Select-all turns on when the selection size equals the list size. For example,
            // picking the third of three items checks it, and deselecting any one unchecks it.
            if (selectedList.size() == downloadList.size()) {
                cbAll.setChecked(true);
                cbAll.setText(cbAll.getContext().getString(R.string.copy_java_video_download_over_fragment_001));
            } else {
                cbAll.setChecked(false);
                cbAll.setText(cbAll.getContext().getString(R.string.copy_java_video_download_over_fragment_002));
            }

            // Indexes downloadList by the adapter position; this matches entity because the
            // adapter was last given downloadList through setNewData.
            downloadList.get(position).setChoose(!entity.isChoose());
            if (this.adapter != null) {
                // Counts chosen items only for the log; updateDeleteButton counts them again for
                // the styling.
                int count = 0;
                for (VideoLoadDownBean dao : this.adapter.getData()) {
                    if (dao.isChoose()) {
                        count++;
                    }
                }
                Log.e("TAG", "initUiAndListener: " + count + "  ");
                this.adapter.notifyDataSetChanged();
                updateDeleteButton();
            }
        } else {
            // Plays from the local folder when fileDir is non-empty, and otherwise falls back to
            // the bean's url.
            OfflineVideoPlayActivity.start(context, entity.getFileDir() != null && !"".equals(entity.getFileDir()) ? entity.getFileDir() : entity.getUrl(), entity.getTitle());
        }
    }

    private void reloadAdapterData() {
        adapter.setNewData(downloadList);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Builds "总空间<total> · 可用空间<free>" and styles the text from the first occurrence of the free
     * value to the end in bold, in the strong text colour. If total and free format to the same
     * string, indexOf finds the total value, so the styling starts there instead.
     */
    private CharSequence buildStorageText() {
        String total = StorageUtils.formatSize(StorageUtils.getTotalBytes(), true);
        String free = StorageUtils.formatSize(StorageUtils.getAvailableBytes(), true);
        String text = "总空间" + total + " · 可用空间" + free;
        int freeStart = text.indexOf(free);
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        if (freeStart > 0) {
            builder.setSpan(new StyleSpan(Typeface.BOLD), freeStart, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_text_strong)), freeStart, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /**
     * Counts chosen beans in the adapter's data; one or more gives the active button style, none
     * gives the disabled look. Without an adapter the count stays 0.
     */
    private void updateDeleteButton() {
        int count = 0;
        if (adapter != null) {
            for (VideoLoadDownBean dao : adapter.getData()) {
                if (dao.isChoose()) {
                    count++;
                }
            }
        }
        if (count > 0) {
            tvUserDeleteDown.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_shadow_ghost_v2));
            tvUserDeleteDown.setTextColor(context.getResources().getColor(R.color.color_text_sub));
        } else {
            tvUserDeleteDown.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_shadow_primary_disabled_v2));
            tvUserDeleteDown.setTextColor(context.getResources().getColor(R.color.color_text_muted));
        }
    }

    /**
     * Reads the finished list from the service again, strips previously deleted ids and reports
     * whether the list is empty. With 0 it leaves management mode; with any other value it enters
     * it. Either way it clears every choose flag and sets each bean's open flag to match the mode.
     * Example: deleteList [A] and service list [A, B] leave [B] on screen.
     */
    public void setManagementMode(int isVisibility) {
        downloadList = DownloadListUtils.filterByState(getService().getDownloadBeans(), 2);
        Log.e(tag, "setManagement: " + hasDeleted + "         " + isVisibility + "      " + downloadList);
        if (hasDeleted) {
            // Same exact id match and step-back removal as deleteSelectedVideos.
            for (int k = 0; k < deleteList.size(); k++) {
                for (int j = 0; j < downloadList.size(); j++) {
                    if (deleteList.get(k).getVideoId().equals(downloadList.get(j).getVideoId())) {
                        downloadList.remove(j);
                        j--;
                    }
                }
            }
            Log.e(tag, "setManagement:deleteList:  " + deleteList);
        }
        if (downloadList.size() == 0) {
            emptyListListener.isEmptyList(true);
        } else {
            emptyListListener.isEmptyList(false);
        }
        // 0 means normal viewing; any other value means management.
        if (isVisibility == 0) {
            tvUserMemoryTwo.setVisibility(View.VISIBLE);
            isManaging = false;
            managementRl.setVisibility(View.GONE);
            for (int i = 0; i < downloadList.size(); i++) {
                downloadList.get(i).setOpen(false);
                downloadList.get(i).setChoose(false);
            }
            adapter.setNewData(downloadList);
        } else {
            tvUserMemoryTwo.setVisibility(View.GONE);
            isManaging = true;
            // A fresh list each time, so a selection never carries over into a new management
            // session.
            selectedList = new ArrayList<>();
            managementRl.setVisibility(View.VISIBLE);
            for (int i = 0; i < downloadList.size(); i++) {
                downloadList.get(i).setOpen(true);
                downloadList.get(i).setChoose(false);
            }
            adapter.setNewData(downloadList);
            updateDeleteButton();
        }
        // An empty list also hides the management bar, even in management mode.
        if (downloadList.size() <= 0) {
            emptyView.setVisibility(View.VISIBLE);
            managementRl.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }
}
