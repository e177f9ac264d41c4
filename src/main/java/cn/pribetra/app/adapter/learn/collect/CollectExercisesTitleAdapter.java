/*
 * Shows category titles as chips and styles one of them as chosen. `convert` compares each row's
 * adapter position with `selectedPosition`, which starts at -1 so no chip is chosen, and picks
 * either the "on" background and brand text colour or the plain chip look. `setSelectedPosition`
 * only stores the index, so the new highlight appears once rows are rebound, for example after a
 * data-set change notification.
 */
package cn.pribetra.app.adapter.learn.collect;

import android.content.Context;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.base.ComRecyclerAdapter;
import cn.pribetra.app.entity.learn.CollectExercisesTitle;

import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class CollectExercisesTitleAdapter extends ComRecyclerAdapter<CollectExercisesTitle> {

    private int selectedPosition = -1;

    public CollectExercisesTitleAdapter(Context context, @Nullable List<CollectExercisesTitle> data) {
        super(context, R.layout.adapter_video_info_title, data);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, CollectExercisesTitle item) {
        TextView play_title_name = helper.getView(R.id.tv_name_video_title);

        play_title_name.setText(item.getName());

        // Only the row whose adapter position equals the stored index gets the "on" look. Every
        // other row is reset, which keeps recycled rows from keeping an old highlight.
        if (selectedPosition == helper.getAdapterPosition()) {
            play_title_name.setBackgroundResource(R.drawable.chip_on_v2);
            play_title_name.setTextColor(context.getResources().getColor(R.color.color_brand_deep));
        } else {
            play_title_name.setBackgroundResource(R.drawable.chip_bg_v2);
            play_title_name.setTextColor(context.getResources().getColor(R.color.color_text_body_soft));
        }

    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }
}
