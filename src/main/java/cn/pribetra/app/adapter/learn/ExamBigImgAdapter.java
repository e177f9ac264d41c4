/*
 * Shows each image URL full size through Glide, with a low-resolution thumbnail loaded first.
 */
package cn.pribetra.app.adapter.learn;

import android.widget.ImageView;

import androidx.annotation.NonNull;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.base.ComRecyclerAdapter;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseViewHolder;

public class ExamBigImgAdapter extends ComRecyclerAdapter<String> {
    @Override
    protected void convert(@NonNull BaseViewHolder holder, String imgUrl) {
        ImageView img_big = holder.getView(R.id.img_big);

        // thumbnail(0.1f) shows a version at one tenth of the size until the full image arrives in
        // the same view.
        Glide.with(context)
                .load(imgUrl)
                .thumbnail(0.1f)
                .into(img_big);
    }

    /**
     * Passes a null context, a zero layout id and null data to the base, so this class depends on
     * whatever the base adapter does with those values.
     */
    protected ExamBigImgAdapter() {
        super(null, 0, null);
    }
}
