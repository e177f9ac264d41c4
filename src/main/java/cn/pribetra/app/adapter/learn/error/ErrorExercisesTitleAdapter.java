/*
 * Shows error-category titles as chips and marks the one at `selectedPosition`, which starts at -1
 * so no chip is marked. `convert` works out a single `selected` flag per row and uses it for the
 * background, the text colour and the view's selected state. `setSelectedPosition` only stores the
 * index, so the highlight moves after the rows are rebound.
 */
package cn.pribetra.app.adapter.learn.error;

import android.content.Context;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.base.ComRecyclerAdapter;
import cn.pribetra.app.entity.learn.UserErrorTitle;

import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class ErrorExercisesTitleAdapter extends ComRecyclerAdapter<UserErrorTitle> {

    private int selectedPosition = -1;

    public ErrorExercisesTitleAdapter(Context context, @Nullable List<UserErrorTitle> data) {
        super(context, R.layout.adapter_eel_cat_chip, data);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, UserErrorTitle item) {
        TextView chipView = helper.getView(R.id.tv_name_video_title);

        chipView.setText(item.getName());

        // Comparing with the adapter position, and styling both outcomes, keeps recycled chips
        // from keeping an old highlight.
        boolean selected = (selectedPosition == helper.getAdapterPosition());
        chipView.setBackgroundResource(selected
                ? R.drawable.bg_cat_chip_on_v2
                : R.drawable.bg_cat_chip_off_v2);
        chipView.setTextColor(context.getResources().getColor(selected
                ? R.color.white
                : R.color.color_text_sub));
        // The view's selected state is kept in step with the flag, so state-based drawables or
        // accessibility read the same choice.
        chipView.setSelected(selected);

    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }
}
