/*
 * Shows a two-level expandable list for downloading videos: chapter rows (view type 0) and the
 * video rows under them (view type 1). Tapping a chapter expands or collapses it through the base
 * quick adapter, using the chapter's own expanded flag, and turns its arrow to match. Tapping a
 * video passes only that video's id to the listener registered through setChildClickListener. The
 * two types must be VideoChapterBean and VideoChildBean, because convert casts to them without a
 * check.
 */
package cn.pribetra.app.adapter.learn;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.VideoChapterBean;
import cn.pribetra.app.entity.learn.VideoChildBean;
import cn.pribetra.app.uilts.ErrorLogger;
import cn.pribetra.app.uilts.FileSizeFormatter;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.List;

public class DownVideoManyAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {
    private onChildClickListener childClickListener;
    /**
     * Holds the chapter most recently bound by convert. It is overwritten on every type-0 bind, so
     * it is not necessarily the chapter a later click belongs to.
     */
    private VideoChapterBean videoChapterBean;
    public DownVideoManyAdapter(List<MultiItemEntity> data) {
        super(data);

        addItemType(0, R.layout.adapter_many_down_video); //一级目录，即父目录
        addItemType(1, R.layout.adapter_many_down_video_child); //二级目录，即子目录
    }
    @Override
    protected void convert(@NonNull BaseViewHolder helper, MultiItemEntity item) {
        // The view type comes from the ids registered in the constructor; any other type falls
        // through the switch and leaves the row unbound.
        switch (helper.getItemViewType()) {
            case 0:
                videoChapterBean = (VideoChapterBean) item;
                TextView tv_exercise_name = helper.getView(R.id.tv_exercise_name);
                TextView tv_exercise_num = helper.getView(R.id.tv_exercise_num);
                ImageView img_learn_state = helper.getView(R.id.img_learn_state);
                tv_exercise_name.setText(videoChapterBean.getTitle());
                // A null video list counts as 0, so the label reads "0" plus the suffix resource
                // instead of throwing.
                tv_exercise_num.setText((videoChapterBean.getUserVideos() == null ? 0 : videoChapterBean.getUserVideos().size()) + mContext.getString(R.string.copy_java_down_video_many_adapter_001));
                // Sets the arrow from the bean at bind time (180 degrees when expanded), so
                // recycled rows show the right state even before any click.
                img_learn_state.setRotation(videoChapterBean.isExpanded() ? 180 : 0);
                // The listener is set again on every bind because holders are recycled; the lambda
                // captures this row's item and arrow view.
                helper.itemView.setOnClickListener(v -> onChapterClick(helper, item, img_learn_state, v));
                break;
            case 1:
                VideoChildBean videoChildBean = (VideoChildBean) item;
                TextView tv_video_name = helper.getView(R.id.tv_video_name);
                TextView tv_video_duration = helper.getView(R.id.tv_video_duration);
                TextView tv_video_size = helper.getView(R.id.tv_video_size);
                TextView tv_cache_state = helper.getView(R.id.tv_cache_state);
                ImageView cb_selector = helper.getView(R.id.cb_selector);

                tv_video_name.setText(videoChildBean.getTitle());
                tv_video_duration.setText(videoChildBean.getVideoTime() + mContext.getString(R.string.copy_java_down_video_many_adapter_002));
                tv_video_size.setText(mContext.getString(R.string.copy_java_down_video_many_adapter_003) + FileSizeFormatter.format(videoChildBean.getVideoSize()).toString());

                if ("1".equals(videoChildBean.getIsDownload())) {
                    tv_cache_state.setText(mContext.getString(R.string.copy_java_down_video_many_adapter_004));
                } else {
                    tv_cache_state.setText(mContext.getString(R.string.copy_java_down_video_many_adapter_005));
                }

                cb_selector.setBackgroundResource(videoChildBean.isCheck() ? R.drawable.bg_check_well_on_v2 : R.drawable.bg_check_well_off_v2);
                helper.itemView.setOnClickListener(v -> onVideoClick(helper, videoChildBean, v));
                break;
        }
    }

    /**
     * Reads the position at click time and toggles on the clicked item's expanded flag. Collapse
     * or expand then removes or inserts that chapter's children after pos, and the arrow is
     * rotated at once so it does not wait for a rebind.
     */
    private void onChapterClick(BaseViewHolder helper, MultiItemEntity item, ImageView img_learn_state, View v) {
        int pos = helper.getAdapterPosition();
        ErrorLogger.logDebug("多级父目录第 " + helper.getAdapterPosition() + ", " + videoChapterBean.getTitle() + " 被点击");
        if (((VideoChapterBean) item).isExpanded()) {
            collapse(pos);
            img_learn_state.setRotation(0);
        } else {
            expand(pos);
            img_learn_state.setRotation(180);
        }
    }

    /**
     * Beyond logging, this does nothing when no listener is registered; only the video id is
     * passed on, not the bean or its position.
     */
    private void onVideoClick(BaseViewHolder helper, VideoChildBean videoChildBean, View v) {
        ErrorLogger.logDebug("多级子目录第 " + helper.getLayoutPosition() + "条, ID："+videoChildBean.getId()+"，名称：" + videoChildBean.getTitle() + " 被点击");
        if (childClickListener != null) {
            childClickListener.onChildClick(videoChildBean.getId());
        }
    }

    /**
     * Receives the id of a tapped video row; the parameter carries VideoChildBean.getId().
     */
    public interface onChildClickListener {
        void onChildClick(String bookId);
    }

    /**
     * Replaces any earlier listener; passing null turns child clicks into log-only events.
     */
    public void setChildClickListener(onChildClickListener listener) {
        childClickListener = listener;
    }
}
