/*
 * Binds a row of knowledge-category chips and highlights at most one of them. The row whose
 * adapter position equals selectedPosition gets the theme frame and color, and the others get the
 * gray frame and text color. It starts at -1, so no chip is highlighted at first.
 */
package cn.pribetra.app.adapter.learn;

import android.content.Context;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.base.ComRecyclerAdapter;
import cn.pribetra.app.entity.learn.KnowledgeCategory;

import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

/**
 * 知识点type
 **/
public class PiontTitleTypeAdapter extends ComRecyclerAdapter<KnowledgeCategory> {
    private int selectedPosition =-1;
    public PiontTitleTypeAdapter(Context context, @Nullable List<KnowledgeCategory> data) {
        super(context, R.layout.adapter_video_info_title, data);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, KnowledgeCategory item) {
      TextView tv_select_type = holder.getView(R.id.tv_name_video_title);
      tv_select_type.setText(item.getName());
        // Each branch sets both the background and the text color, so recycled chips are fully
        // reset.
        if(selectedPosition == holder.getAdapterPosition()){
            tv_select_type.setBackgroundResource(R.drawable.shape_frame_1cc_20);
            tv_select_type.setTextColor(context.getResources().getColor(R.color.color_main_theme));
        }else{
            tv_select_type.setBackgroundResource(R.drawable.shape_frame_9da3_20);
            tv_select_type.setTextColor(context.getResources().getColor(R.color.color_light_gray_text));

        }
    }
    /**
     * Only stores the index; the caller has to refresh the adapter before the highlight moves on
     * screen.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }
}
