package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import cn.pribetra.app.entity.learn.KnowledgeDetails;

import java.util.List;

/**
 * Pages of a chapter's knowledge points: one page a point, showing the page (its pictures) at its
 * detail address. The list is the caller's and is refilled in place before
 * notifyDataSetChanged.
 */
public class KnowledgePagerAdapter extends PagerAdapter {
    private final Context context;
    private final List<KnowledgeDetails.LstKnowledgeDetailBean> points;
    private final String userId;
    private final String chapterId;
    private final String knowledgeId;

    public KnowledgePagerAdapter(Context context, List<KnowledgeDetails.LstKnowledgeDetailBean> points,
                                 String userId, String chapterId, String knowledgeId) {
        this.context = context;
        this.points = points;
        this.userId = userId;
        this.chapterId = chapterId;
        this.knowledgeId = knowledgeId;
    }

    @Override
    public int getCount() {
        return points == null ? 0 : points.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        WebView page = new WebView(context);
        String detail = points.get(position).getDetail();
        if (detail != null && !detail.trim().isEmpty()) {
            page.loadUrl(detail.trim());
        }
        container.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Points are refilled in place, so every page is rebuilt on notifyDataSetChanged.
        return POSITION_NONE;
    }
}
