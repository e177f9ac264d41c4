/*
 * Binds the videos of a single course to selectable download rows, showing title, duration,
 * formatted size, cache status and a check mark. The row only reflects each item's state: its
 * download flag picks the status label and its check flag picks the selection drawable, and
 * nothing here changes either flag.
 */
package cn.pribetra.app.adapter.learn;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.base.ComRecyclerAdapter;
import cn.pribetra.app.entity.learn.LearnVideoSingle;
import cn.pribetra.app.uilts.FileSizeFormatter;

import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class DownSingleVideoAdapter extends ComRecyclerAdapter<LearnVideoSingle.LstVideoBean> {
    public DownSingleVideoAdapter(Context context, @Nullable List<LearnVideoSingle.LstVideoBean> data) {
        super(context, R.layout.adapter_down_single, data);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, LearnVideoSingle.LstVideoBean item) {
        TextView tv_video_name = holder.getView(R.id.tv_video_name);
        TextView tv_video_duration = holder.getView(R.id.tv_video_duration);
        TextView tv_video_size = holder.getView(R.id.tv_video_size);
        TextView tv_cache_state = holder.getView(R.id.tv_cache_state);
        ImageView cb_selector = holder.getView(R.id.cb_selector);

        tv_video_name.setText(item.getTitle());
        // The duration is appended exactly as the bean returns it, followed by a unit string
        // resource, with no formatting or conversion.
        tv_video_duration.setText(item.getVideoTime() + context.getString(R.string.copy_java_down_single_video_adapter_001));
        // The raw video size goes through FileSizeFormatter, and the result is placed after a
        // label resource.
        tv_video_size.setText(context.getString(R.string.copy_java_down_single_video_adapter_002) + FileSizeFormatter.format(item.getVideoSize()).toString());

        // Comparing with the literal first makes this null-safe: only the exact string "1" picks
        // the downloaded label, while null or any other value picks the second label.
        if ("1".equals(item.getIsDownload())) {
            tv_cache_state.setText(context.getString(R.string.copy_java_down_single_video_adapter_003));
        } else {
            tv_cache_state.setText(context.getString(R.string.copy_java_down_single_video_adapter_004));
        }

        // The selection mark is a background swap rather than a checkable view, so callers must
        // toggle the bean's check flag and rebind the row for the mark to change.
        cb_selector.setBackgroundResource(item.isCheck() ? R.drawable.bg_check_well_on_v2 : R.drawable.bg_check_well_off_v2);

    }
}
