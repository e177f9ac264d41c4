/*
 * Binds a two-level, expandable list of video chapters (view type 0, VideoChapterBean) and their
 * child videos (view type 1, VideoChildBean). Each row's text is built from string resources
 * around a minute count from toMinutes, and the text, dot drawable and labels are chosen by the
 * item's status string. Tapping a chapter expands or collapses its children through the base
 * adapter's expand and collapse. Tapping a child posts a VideoPlayEvent on the default EventBus,
 * so the screen that subscribes does the playing.
 */
package cn.pribetra.app.adapter.learn;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.LearnVideoMany;
import cn.pribetra.app.entity.learn.VideoChapterBean;
import cn.pribetra.app.entity.learn.VideoChildBean;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import de.greenrobot.event.EventBus;

import event.VideoPlayEvent;

import java.util.List;

public class LearnVideoManyAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {
    private LearnVideoMany video;

    /**
     * Each entity's getItemType must return 0 or 1 so one of these layouts is picked; the casts in
     * convert rely on type 0 always being a VideoChapterBean and type 1 always being a
     * VideoChildBean.
     */
    public LearnVideoManyAdapter(List<MultiItemEntity> list) {
        super(list);
        addItemType(0, R.layout.adapter_many_learn);
        addItemType(1, R.layout.adapter_many_learn_child);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, MultiItemEntity multiItemEntity) {
        // Any other view type falls through the switch, so nothing is bound for it.
        switch (holder.getItemViewType()) {
            case 0:

                VideoChapterBean chapter = (VideoChapterBean) multiItemEntity;
                TextView textView = holder.getView(R.id.tv_exercise_name);
                TextView chapter_num = holder.getView(R.id.tv_exercise_num);
                ImageView imageView = holder.getView(R.id.img_item_state);
                ImageView img_learn_state = holder.getView(R.id.img_learn_state);
                View vertical_line = holder.getView(R.id.vertical_line);
                imageView.setBackgroundResource(R.drawable.dot_learn_off_v2);
                textView.setText(chapter.getTitle());
                // The status is compared as "1".equals(...), so a null status reaches the else
                // branch. For example, status "1" with videoTime "125" gives text 001 + 2 + text
                // 002.
                if ("1".equals(chapter.getStatus())) {
                    chapter_num.setText(mContext.getString(R.string.copy_java_learn_video_many_adapter_001) + toMinutes(chapter.getVideoTime()) + mContext.getString(R.string.copy_java_learn_video_many_adapter_002));
                    imageView.setBackgroundResource(R.drawable.dot_learn_off_v2);
                } else if ("3".equals(chapter.getStatus())) {
                    // Status "3" puts the raw watch time, unconverted, between texts 003 and 004,
                    // and then the total in minutes.
                    chapter_num.setText(mContext.getString(R.string.copy_java_learn_video_many_adapter_003) + chapter.getWatchVideoTime() + mContext.getString(R.string.copy_java_learn_video_many_adapter_004) + toMinutes(chapter.getVideoTime()) + mContext.getString(R.string.copy_java_learn_video_many_adapter_002));
                    imageView.setBackgroundResource(R.drawable.dot_learn_off_v2);
                } else {
                    chapter_num.setText(mContext.getString(R.string.copy_java_learn_video_many_adapter_005) + toMinutes(chapter.getVideoTime()) + mContext.getString(R.string.copy_java_learn_video_many_adapter_002));
                    imageView.setBackgroundResource(R.drawable.dot_learn_ok_v2);
                }
                // The arrow and the connector line are reset from the chapter's current flag on
                // every bind, so a recycled holder does not keep another chapter's state.
                if (chapter.isExpanded()) {
                    vertical_line.setVisibility(View.VISIBLE);
                    img_learn_state.setBackgroundResource(R.drawable.ic_learn_close);
                } else {
                    vertical_line.setVisibility(View.GONE);
                    img_learn_state.setBackgroundResource(R.drawable.ic_learn_open);
                }
                // The listener is set again on every bind and captures this chapter and these
                // views.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time rather than at bind time, because
                        // expanding or collapsing a chapter above shifts the positions of the rows
                        // below it.
                        int pos = holder.getAdapterPosition();
                        // Expand and collapse add or remove the chapter's child rows below pos;
                        // the icon and the line on this view are changed directly, without waiting
                        // for a rebind.
                        if (chapter.isExpanded()) {
                            collapse(pos);
                            img_learn_state.setBackgroundResource(R.drawable.ic_learn_close);
                            vertical_line.setVisibility(View.GONE);
                        } else {
                            expand(pos);
                            img_learn_state.setBackgroundResource(R.drawable.ic_learn_open);
                            vertical_line.setVisibility(View.VISIBLE);
                        }
                    }
                });
                break;
            case 1:
                VideoChildBean videoChildBean = (VideoChildBean) multiItemEntity;
                TextView tv_exercise_name = holder.getView(R.id.tv_exercise_name);
                TextView tv_exercise_num = holder.getView(R.id.tv_exercise_num);
                TextView tv_continue_learn = holder.getView(R.id.tv_continue_learn);
                View gray_point = holder.getView(R.id.gray_point);
                View bottom_vertical_line = holder.getView(R.id.bottom_vertical_line);

                tv_exercise_name.setText(videoChildBean.getTitle());
                // The last child of a chapter hides its bottom connector so the line ends at that
                // row.
                if (videoChildBean.isLastOne()) {
                    bottom_vertical_line.setVisibility(View.GONE);
                } else {
                    bottom_vertical_line.setVisibility(View.VISIBLE);

                }
                // Same status scheme as the chapters; only status "3" uses the "on" dot and shows
                // the continue label.
                if ("1".equals(videoChildBean.getStatus())) {
                    tv_exercise_num.setText(mContext.getString(R.string.copy_java_learn_video_many_adapter_001) + toMinutes(videoChildBean.getVideoTime()) + mContext.getString(R.string.copy_java_learn_video_many_adapter_002));
                    gray_point.setBackgroundResource(R.drawable.dot_learn_off_v2);
                    tv_continue_learn.setVisibility(View.GONE);
                } else if ("3".equals(videoChildBean.getStatus())) {
                    tv_exercise_num.setText(mContext.getString(R.string.copy_java_learn_video_many_adapter_003) + videoChildBean.getWatchVideoTime() + mContext.getString(R.string.copy_java_learn_video_many_adapter_004) + toMinutes(videoChildBean.getVideoTime()) + mContext.getString(R.string.copy_java_learn_video_many_adapter_002));
                    gray_point.setBackgroundResource(R.drawable.dot_learn_on_v2);
                    tv_continue_learn.setVisibility(View.VISIBLE);
                } else {
                    tv_exercise_num.setText(mContext.getString(R.string.copy_java_learn_video_many_adapter_005) + toMinutes(videoChildBean.getVideoTime()) + mContext.getString(R.string.copy_java_learn_video_many_adapter_002));
                    gray_point.setBackgroundResource(R.drawable.dot_learn_ok_v2);
                    tv_continue_learn.setVisibility(View.GONE);
                }
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The child bean is captured at bind time, so the tap sends the data of
                        // the item that is bound now.
                        postVideoPlayEvent(videoChildBean, v);
                    }
                });
                break;
        }
    }

    /**
     * Returns without posting when there is no video URL. For status "3" the stored watch time
     * goes in the fourth constructor argument; any other status sends 0 there.
     */
    private static void postVideoPlayEvent(VideoChildBean videoChildBean, View v) {
        if (videoChildBean.getVideoUrl() == null) {
            return;
        }
        if ("3".equals(videoChildBean.getStatus())) {
            EventBus.getDefault().post(new VideoPlayEvent(videoChildBean.getVideoUrl(), videoChildBean.getId(), videoChildBean.getTitle(), videoChildBean.getWatchVideoTime(), videoChildBean.getVideoTime()));
        } else {
            EventBus.getDefault().post(new VideoPlayEvent(videoChildBean.getVideoUrl(), videoChildBean.getId(), videoChildBean.getTitle(), 0, videoChildBean.getVideoTime()));
        }
    }

    /**
     * videoTime 按秒解析（取整），换算为四舍五入的分钟数，至少 1；含冒号、非正数或无法解析时返回 0。
     */
    private static int toMinutes(String videoTime) {
        // Null is handled before trim, which would otherwise throw.
        if (videoTime == null) return 0;
        try {
            if (videoTime.trim().indexOf(':') >= 0) return 0;
            // Fractions are cut off before rounding: "89.9" becomes 89 seconds, 89 / 60 = 1.48,
            // which gives 1.
            int s = (int) Double.parseDouble(videoTime.trim());
            if (s <= 0) return 0;
            // The division is done in float, so halves round up: "30" gives 0.5 and then 1, "20"
            // gives 0.33 and then 0, which max lifts to 1, and "125" gives 2.08 and then 2.
            return Math.max(1, Math.round(s / 60.0F));
        } catch (Throwable t) {
            return 0;
        }
    }

    public void setVideo(LearnVideoMany video) {
        this.video = video;

    }
}
