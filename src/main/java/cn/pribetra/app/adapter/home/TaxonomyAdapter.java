/*
 * Binds course category entries, each showing a name and an icon loaded with Glide.
 */
package cn.pribetra.app.adapter.home;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.base.ComRecyclerAdapter;
import cn.pribetra.app.entity.course.HomeCourse;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.chad.library.adapter.base.BaseViewHolder;

import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class TaxonomyAdapter extends ComRecyclerAdapter<HomeCourse.CourseClassRecommendsBean> {
    public TaxonomyAdapter(Context context, @Nullable List<HomeCourse.CourseClassRecommendsBean> data) {
        super(context, R.layout.adapter_taxonomy, data);
    }

    @Override
    protected void convert(@NonNull final BaseViewHolder helper, HomeCourse.CourseClassRecommendsBean item) {
        ImageView img_taxonomy = helper.getView(R.id.img_taxonomy);
        TextView tv_taxonomy_name = helper.getView(R.id.tv_taxonomy_name);
        tv_taxonomy_name.setText(item.getName());
        // The icon is center-cropped into the ImageView with no rounding, and img_default shows
        // while it loads. Loading into the same view again replaces the earlier request, so a
        // recycled row never shows a stale icon.
        Glide.with(context)
                .load(item.getIconUrl())
                .apply(new RequestOptions()
                        .transform(new CenterCrop())
                        .placeholder(R.drawable.img_default))
                .into(img_taxonomy);
    }

}
