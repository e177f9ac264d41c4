/*
 * Carousel built on a ViewPager it adds to itself at construction. setImages fills a list,
 * setImageLoader and setOnBannerListener supply loading and click handling, and start installs a
 * fresh adapter over the list and schedules the turn runnable. That runnable moves on one page
 * every three seconds, wraps from the last page to the first, and posts itself again while there
 * is more than one image. Detaching from the window cancels it, and the style and gravity setters
 * only store values.
 */
package cn.pribetra.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.youth.banner.listener.OnBannerListener;

import java.util.ArrayList;
import java.util.List;

import bannerloader.BannerImageLoader;

/**
 * 轮播图：一张图一页，图片由 {@link BannerImageLoader} 加载，start 后每 3 秒翻页，点击回调页码。
 */
public class Banner extends FrameLayout {

    private static final long DELAY_MS = 3000;

    private final ViewPager pager;
    /**
     * The adapter reads this list live, so after setImages call start again to rebuild the adapter
     * for the new contents.
     */
    private final List<Object> images = new ArrayList<>();
    private BannerImageLoader imageLoader;
    private OnBannerListener listener;
    private int bannerStyle;
    private int indicatorGravity;
    private final Runnable turn = new Runnable() {
        @Override
        public void run() {
            // With zero or one image the runnable ends without posting itself again, so a single
            // image never auto-scrolls.
            if (images.size() > 1) {
                // The modulo wraps to the first page: with 4 images, item 3 goes to (3+1)%4 = 0.
                pager.setCurrentItem((pager.getCurrentItem() + 1) % images.size(), true);
                postDelayed(this, DELAY_MS);
            }
        }
    };

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setBannerStyle(int style) {
        this.bannerStyle = style;
    }

    public void setIndicatorGravity(int gravity) {
        this.indicatorGravity = gravity;
    }

    public void setImageLoader(BannerImageLoader loader) {
        this.imageLoader = loader;
    }

    public void setImages(List<?> list) {
        images.clear();
        if (list != null) images.addAll(list);
    }

    public void setOnBannerListener(OnBannerListener listener) {
        this.listener = listener;
    }

    /** 按当前图片重建页面并开始轮播 */
    public void start() {
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // Each page is its ImageView, so the view itself serves as the key that
                // instantiateItem returns.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, final int position) {
                ImageView iv = new ImageView(container.getContext());
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (imageLoader != null) imageLoader.displayImage(container.getContext(), images.get(position), iv);
                // position is captured per page, so the click callback gets the page's index into
                // images.
                iv.setOnClickListener(v -> {
                    if (listener != null) listener.OnBannerClick(position);
                });
                container.addView(iv);
                return iv;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        // Removing the runnable first keeps repeated start calls from stacking several timers that
        // would turn pages faster.
        removeCallbacks(turn);
        postDelayed(turn, DELAY_MS);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the self-reposting runnable when the view leaves the window; reattaching does not
        // restart it, only start does.
        removeCallbacks(turn);
        super.onDetachedFromWindow();
    }
}
