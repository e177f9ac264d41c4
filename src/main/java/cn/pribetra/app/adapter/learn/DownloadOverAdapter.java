/*
 * Binds finished downloads to rows with a title and total size, switching each row between a play
 * icon and a selection checkbox. The item's open flag decides which control is visible, and its
 * choose flag decides whether the box is ticked.
 */
package cn.pribetra.app.adapter.learn;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.base.ComRecyclerAdapter;
import cn.pribetra.app.view.mindownload.VideoLoadDownBean;

import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class DownloadOverAdapter extends ComRecyclerAdapter<VideoLoadDownBean> {
    public DownloadOverAdapter(Context context, @Nullable List<VideoLoadDownBean> data) {
        super(context, R.layout.adapter_download_over, data);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, VideoLoadDownBean item) {
        TextView tv_down_des = helper.getView(R.id.tv_down_des);
        TextView tv_down_video_size = helper.getView(R.id.tv_down_video_size);
        CheckBox down_over_choose = helper.getView(R.id.down_over_choose);
        ImageView img_play_over = helper.getView(R.id.img_play_over);

        tv_down_des.setText(item.getTitle());
        // The size is shown exactly as the bean stores it, with no formatting here.
        tv_down_video_size.setText(item.getAllSize());
        // When open is true, the row shows the checkbox and hides the play icon; when false, the
        // reverse.
        if (item.isOpen()) {
            down_over_choose.setVisibility(View.VISIBLE);
            img_play_over.setVisibility(View.GONE);
        } else {
            down_over_choose.setVisibility(View.GONE);
            down_over_choose.setChecked(false);
            img_play_over.setVisibility(View.VISIBLE);
        }
        // This runs after both branches, so the box's final checked state always matches
        // item.isChoose(), even while the box is hidden.
        down_over_choose.setChecked(item.isChoose());
    }
}
