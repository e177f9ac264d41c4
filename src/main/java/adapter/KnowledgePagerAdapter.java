package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;

import cn.pribetra.app.entity.learn.KnowledgeDetails;

import java.util.List;

/**
 * Pages of a chapter's knowledge points: one page a point, showing the picture its detail
 * address points to. The list is the caller's and is refilled in place before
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
        ImageView image = new ImageView(context);
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        String detail = points.get(position).getDetail();
        if (detail != null && !detail.trim().isEmpty()) {
            Glide.with(context).load(detail.trim()).into(image);
        }
        container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return image;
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
