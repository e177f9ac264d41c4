/*
 * Shows a row of title labels and highlights one of them. A row whose position equals the stored
 * selected index gets the highlighted background and theme colour, and every other row gets the
 * gray style.
 */
package cn.pribetra.app.adapter.learn;

import android.content.Context;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.base.ComRecyclerAdapter;
import cn.pribetra.app.entity.learn.LearnExamTitle;

import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class LearnExamTitleAdapter extends ComRecyclerAdapter<LearnExamTitle> {

    /**
     * -1 matches no row position, so nothing is highlighted until a position is set.
     */
    private int selectedIndex = -1;


    public LearnExamTitleAdapter(Context context, @Nullable List<LearnExamTitle> data) {
        super(context, R.layout.adapter_video_info_title, data);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, LearnExamTitle item) {
        TextView tv_name_video_title = helper.getView(R.id.tv_name_video_title);
        tv_name_video_title.setText(item.getName());
        if (selectedIndex == helper.getAdapterPosition()) {
            tv_name_video_title.setBackgroundResource(R.drawable.shape_frame_1cc_20);
            tv_name_video_title.setTextColor(context.getResources().getColor(R.color.color_main_theme));
        } else {
            tv_name_video_title.setBackgroundResource(R.drawable.shape_frame_9da3_20);
            tv_name_video_title.setTextColor(context.getResources().getColor(R.color.color_light_gray_text));
        }

    }

    /**
     * Only stores the index. The highlight moves when rows are bound again, so the caller has to
     * refresh the list.
     */
    public void setSelectedPosition(int position) {
        this.selectedIndex = position;
    }

}
