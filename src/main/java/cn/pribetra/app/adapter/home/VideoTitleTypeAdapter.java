/*
 * Binds course classification entries to text chips in a list and draws one chip as selected. The
 * selected index is held in the adapter and compared with each row's adapter position during
 * binding. A caller therefore sets the index and then rebinds rows to see the change.
 */
package cn.pribetra.app.adapter.home;

import android.content.Context;
import android.content.res.Resources;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.base.ComRecyclerAdapter;
import cn.pribetra.app.entity.course.CourseTypeInfo;

import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

/**
 * 分类标签Adapter
 */
public class VideoTitleTypeAdapter extends ComRecyclerAdapter<CourseTypeInfo.ClassifysBean> {

    /**
     * Index of the highlighted chip. -1 matches no adapter position, so every chip starts
     * unselected.
     */
    private int selectedPosition = -1;

    public VideoTitleTypeAdapter(Context context, @Nullable List<CourseTypeInfo.ClassifysBean> data) {
        super(context, R.layout.adapter_video_info_title, data);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, CourseTypeInfo.ClassifysBean item) {
        TextView tv_name_video_title = (TextView) helper.getView(R.id.tv_name_video_title);

        tv_name_video_title.setText(item.getName());
        // The comparison uses the live adapter position, so the highlight follows the index rather
        // than a particular item object.
        if (selectedPosition == helper.getAdapterPosition()) {
            //选中
            tv_name_video_title.setBackgroundResource(R.drawable.shape_frame_1cc_20);
            tv_name_video_title.setTextColor(context.getResources().getColor(R.color.color_brand_deep));
        }else{
            //未选中
            tv_name_video_title.setBackgroundResource(R.drawable.shape_frame_9da3_20);
            tv_name_video_title.setTextColor(context.getResources().getColor(R.color.color_text_aux));
        }

    }

    /**
     * Stores the index only and refreshes nothing, so chips repaint when they are next bound.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }



}
