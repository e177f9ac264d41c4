package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.pribetra.app.R;
import cn.pribetra.app.nursenews.activity.NewsDetailActivity;
import cn.pribetra.app.nursenews.adapter.NewsRecyclerAdapter;
import cn.pribetra.app.nursenews.bean.News;

import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

/**
 * News rows for a ListView (the favourites list): the same row (item_news), bound by nursenews'
 * NewsRecyclerAdapter; a tapped row opens its story. The list is the caller's; it calls notifyDataSetChanged after changing it.
 */
public class NewsAdapter extends BaseAdapter {
    private final Context context;
    private final List<News> data;
    private final Rows rows;

    public NewsAdapter(Context context, List<News> data) {
        this.context = context;
        this.data = data;
        this.rows = new Rows(context);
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
        rows.bind(new BaseViewHolder(row), item);
        // A tap opens the story as the news list does (NewsListFragment.onItemClick).
        row.setOnClickListener(v -> NewsDetailActivity.launch(context, item));
        return row;
    }

    /** NewsRecyclerAdapter's own row binding, for a ListView row. */
    private static final class Rows extends NewsRecyclerAdapter {
        Rows(Context context) {
            super(context, null);
        }

        void bind(BaseViewHolder holder, News item) {
            convert(holder, item);
        }
    }

    /** The rows (item_news) hold no player, so no row has playback to stop. */
    public void stopPlayback() {
    }
}
