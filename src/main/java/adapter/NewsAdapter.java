package adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.nursenews.bean.News;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

/**
 * News rows for a ListView (the favourites list): the same row (item_news) and fields as nursenews'
 * NewsRecyclerAdapter. The list is the caller's; it calls notifyDataSetChanged after changing it.
 */
public class NewsAdapter extends BaseAdapter {
    private final Context context;
    private final List<News> data;

    public NewsAdapter(Context context, List<News> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public News getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_news, parent, false);
        News item = getItem(position);
        ImageView image_iv = row.findViewById(R.id.image_iv);
        ImageView empty_iv = row.findViewById(R.id.empty_iv);
        TextView scan_tv = row.findViewById(R.id.scan_tv);
        TextView title_tv = row.findViewById(R.id.title_tv);
        TextView tag_tv = row.findViewById(R.id.tag_tv);

        // Rows are recycled: each branch sets the tag, cover and empty icon. Pinned outranks hot.
        if (item.getIsTop() > 0) {
            tag_tv.setVisibility(View.VISIBLE);
            tag_tv.setText(context.getString(R.string.copy_java_news_recycler_adapter_001));
        } else if (item.getIsHot() > 0) {
            tag_tv.setVisibility(View.VISIBLE);
            tag_tv.setText(context.getString(R.string.copy_java_news_recycler_adapter_002));
        } else {
            tag_tv.setVisibility(View.GONE);
        }

        title_tv.setText(item.getTitle());
        String thumbnail = item.getThumbnail();
        if (TextUtils.isEmpty(thumbnail)) {
            image_iv.setImageDrawable(null);
            empty_iv.setVisibility(View.VISIBLE);
        } else {
            empty_iv.setVisibility(View.GONE);
            int radius = Math.round(14 * context.getResources().getDisplayMetrics().density);
            Glide.with(context).load(thumbnail)
                    .apply(new RequestOptions()
                            .centerCrop()
                            .transform(new RoundedCorners(radius))
                            .dontAnimate())
                    .into(image_iv);
        }

        // A count of 0 or less shows "--".
        int viewCount = item.getViewCount();
        scan_tv.setText(viewCount > 0 ? String.valueOf(viewCount) : "--");
        return row;
    }

    /** The rows (item_news) hold no player, so no row has playback to stop. */
    public void stopPlayback() {
    }
}
