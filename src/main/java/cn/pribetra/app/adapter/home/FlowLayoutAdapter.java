/*
 * Binds course spec options as chips with three looks: out of stock, selected and available.
 */
package cn.pribetra.app.adapter.home;

import android.content.Context;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.base.ComRecyclerAdapter;
import cn.pribetra.app.entity.course.CourseSpecBean;

import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

//适配器
public class FlowLayoutAdapter extends ComRecyclerAdapter<CourseSpecBean> {
    /**
     * -1 means no spec is selected, so no chip is highlighted at first.
     */
    private int selectedPosition;
    public FlowLayoutAdapter(Context context, @Nullable List<CourseSpecBean> data) {
        super(context,R.layout.adapter_shopping_pop, data);
        selectedPosition = -1;
    }

    @Override
    protected void convert(@NonNull final BaseViewHolder helper, CourseSpecBean item) {
        final TextView rule_name = helper.getView(R.id.tv_rule_name);
        rule_name.setText(item.getName());
        // A stock of 0 always gets the greyed style, even at selectedPosition, so an out-of-stock
        // spec never looks selected.
        if (item.getStock()==0){
            rule_name.setBackgroundResource(R.drawable.shape_frame_9da3_20);
            rule_name.setTextColor(context.getResources().getColor(R.color.color_text_aux));
        }else {
            if (selectedPosition == helper.getAdapterPosition()) {
                rule_name.setBackgroundResource(R.drawable.shape_frame_theme_bg_20);
                rule_name.setTextColor(context.getResources().getColor(R.color.color_brand_deep));
            } else {
                rule_name.setBackgroundResource(R.drawable.shape_frame_504f_20);
                rule_name.setTextColor(context.getResources().getColor(R.color.legacy_table_title));
            }
        }
    }

    /**
     * Only stores the index, so the rows show the new selection only when they are next bound.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }
}
