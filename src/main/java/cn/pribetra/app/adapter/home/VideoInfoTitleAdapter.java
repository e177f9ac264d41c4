/*
 * Binds the title chips of a video list, styling the chip at selectedPosition as selected and all
 * the others as unselected.
 */
package cn.pribetra.app.adapter.home;

import android.content.Context;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.base.ComRecyclerAdapter;
import cn.pribetra.app.entity.learn.LearnVideoTitle;

import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class VideoInfoTitleAdapter extends ComRecyclerAdapter<LearnVideoTitle> {
    /**
     * -1 means nothing is selected, so every chip starts unselected; the match uses the holder's
     * adapter position.
     */
    private int selectedPosition;
    public VideoInfoTitleAdapter(Context context, @Nullable List<LearnVideoTitle> data) {
        super(context, R.layout.adapter_video_info_title, data);
        selectedPosition = -1;
    }

    @Override
    protected void convert(@NonNull final BaseViewHolder helper, LearnVideoTitle item) {
        final TextView rule_name = helper.getView(R.id.tv_name_video_title);
        rule_name.setText(item.getName());
        if (selectedPosition == helper.getAdapterPosition()) {
            rule_name.setBackgroundResource(R.drawable.shape_frame_1cc_20);
            rule_name.setTextColor(context.getResources().getColor(R.color.color_brand_deep));
        } else {
            rule_name.setBackgroundResource(R.drawable.shape_frame_9da3_20);
            rule_name.setTextColor(context.getResources().getColor(R.color.color_text_aux));
        }
    }

    /**
     * Only stores the index, so the chips change style when they are next bound, and the list
     * needs a refresh to show it.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }
}
