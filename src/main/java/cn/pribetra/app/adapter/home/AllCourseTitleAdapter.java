/*
 * Binds course-category chips and gives the chip at selectedPosition the selected background and
 * brand text color, while every other chip gets the unselected style.
 */
package cn.pribetra.app.adapter.home;

import android.content.Context;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.base.ComRecyclerAdapter;
import cn.pribetra.app.entity.CourseTypeClass;

import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class AllCourseTitleAdapter extends ComRecyclerAdapter<CourseTypeClass.CourseTypesBean> {
    /**
     * Starts at 0, so the first chip is highlighted before the user picks anything.
     */
    private int selectedPosition;
    public AllCourseTitleAdapter(Context context, @Nullable List<CourseTypeClass.CourseTypesBean> data) {
        super(context, R.layout.adapter_all_course_title, data);
        selectedPosition = 0;
    }

    @Override
    protected void convert(@NonNull final BaseViewHolder helper, CourseTypeClass.CourseTypesBean item) {
        final TextView rule_name = helper.getView(R.id.tv_name_video_title);
        rule_name.setText(item.getName());
        if (selectedPosition == helper.getAdapterPosition()) {
            rule_name.setBackgroundResource(R.drawable.bg_chip_master_on_v2);
            rule_name.setTextColor(context.getResources().getColor(R.color.color_brand_deep));
        } else {
            rule_name.setBackgroundResource(R.drawable.bg_chip_off_v2);
            rule_name.setTextColor(context.getResources().getColor(R.color.color_text_aux));
        }
    }
    /**
     * Stores the new index and rebinds every row, so the old chip loses its highlight and the new
     * one gains it.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }
}
