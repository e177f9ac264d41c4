/*
 * Binds each News item into the item_news row layout for a list: the superclass is given the
 * layout and the data, and convert fills one recycled row per call. A row shows a label for pinned
 * or hot items, the title, and a cover image loaded by Glide with rounded corners, or a
 * placeholder when there is no cover. It also shows the view count.
 */
package cn.pribetra.app.nursenews.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.base.ComRecyclerAdapter;
import cn.pribetra.app.nursenews.bean.News;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.chad.library.adapter.base.BaseViewHolder;

import com.bumptech.glide.request.RequestOptions;

import java.util.List;

/**
 * 护理资讯适配器
 */
public class NewsRecyclerAdapter extends ComRecyclerAdapter<News> {

    /**
     * The list may be null; it is passed to the superclass together with the row layout that
     * convert fills.
     */
    public NewsRecyclerAdapter(Context context, @Nullable List<News> data) {
        super(context, R.layout.item_news, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, News item) {
        // Views are looked up on every bind because the holder is reused across items, and each of
        // these five views is reset below for the current item.
        ImageView image_iv = ( ImageView )holder.getView(R.id.image_iv);
        ImageView empty_iv = ( ImageView )holder.getView(R.id.empty_iv);
        TextView scan_tv = ( TextView )holder.getView(R.id.scan_tv);
        TextView title_tv = ( TextView )holder.getView(R.id.title_tv);
        TextView tag_tv = (TextView) holder.getView(R.id.tag_tv);

        // 顶置或热点资讯的标识
        final int isTop = item.getIsTop();
        final int isHot = item.getIsHot();
        // Pinned wins over hot: an item with isTop 1 and isHot 1 shows only the first label. Any
        // value above zero counts as set. A row with neither hides the tag, so a recycled row does
        // not keep an old label.
        if (isTop > 0) {
            tag_tv.setVisibility(View.VISIBLE);
            tag_tv.setText(tag_tv.getContext().getString(R.string.copy_java_news_recycler_adapter_001));
        } else if (isHot > 0) {
            tag_tv.setVisibility(View.VISIBLE);
            tag_tv.setText(tag_tv.getContext().getString(R.string.copy_java_news_recycler_adapter_002));
        } else {
            tag_tv.setVisibility(View.GONE);
        }

        // 文章标题
        title_tv.setText(item.getTitle());
        // 文章封面
        String thumbnail = item.getThumbnail();
        if (TextUtils.isEmpty(thumbnail)) {
            // Cancelling the pending Glide load and dropping the drawable keeps a recycled row
            // from showing an earlier item's cover behind the placeholder.
            Glide.with(context).clear(image_iv);
            image_iv.setImageDrawable(null);
            empty_iv.setVisibility(View.VISIBLE);
        } else {
            empty_iv.setVisibility(View.GONE);
            // 对图片的处理：14dp 圆角
            int radius = Math.round(14 * context.getResources().getDisplayMetrics().density);
            Glide.with(context).load(thumbnail)
                    .apply(new RequestOptions()
                            .centerCrop()
                            .transform(new RoundedCorners(radius))
                            .dontAnimate())
                    .into(image_iv);
        }

        // 浏览数量
        int viewCount = item.getViewCount();
        // Zero or negative counts show "--" instead of a number, e.g. 0 becomes "--" and 125
        // becomes "125".
        scan_tv.setText(viewCount > 0 ? String.valueOf(viewCount) : "--");
    }

}
