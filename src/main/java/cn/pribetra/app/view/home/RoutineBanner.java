/*
 * Wraps a carousel on the home page that shows course banner images and reports taps on them.
 * setBannerData hands the list to showBanners, which sets the style, the image loader, the images
 * and the click listener, then starts the carousel. An OnBannerItemClick set by the caller is read
 * at tap time and receives the tapped bean and its index.
 */
package cn.pribetra.app.view.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.course.HomeCourse;
import cn.pribetra.app.view.Banner;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.youth.banner.listener.OnBannerListener;

import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import bannerloader.BannerImageLoader;

//首页中和日常的Banner控件
public class RoutineBanner extends FrameLayout {
    private Banner banner;
    private Context context;
    private OnBannerItemClick itemClickListener;

    public RoutineBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.banner_home, this);
        banner = findViewById(R.id.home_banner);
    }

    /**
     * Runs the whole setup on every call, so new data rebuilds the loader and the listener. start
     * comes last, so the carousel begins with images and loader already set.
     */
    protected void showBanners(List<HomeCourse.BannersBean> banners) {
        //设置banner样式
        banner.setBannerStyle(1);
        banner.setIndicatorGravity(6);//设置banner的指示器的位置
        banner.setImageLoader(new BannerImageLoader() {
            @Override
            public void displayImage(Context context, Object path, ImageView imageView) {
                // Only banner beans are loaded, and only while this view is attached to a window;
                // other item types and loads for a detached view are skipped. Corners are rounded
                // by 18 pixels.
                if (path instanceof HomeCourse.BannersBean && isAttachedToWindow()) {
                    Glide.with(context).load(((HomeCourse.BannersBean) path).getBanner())
                            .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(18))).into(imageView);
                }
            }
        });
        banner.setImages(banners);
        banner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(int position) {
                if (itemClickListener != null) {
                    if (banners != null && !banners.isEmpty()) {
                        // Wraps the reported position into the list's range: with three banners,
                        // position 4 gives index 1 and position 3 gives 0.
                        int realPosition = position % banners.size();
                        itemClickListener.onClick(banners.get(realPosition), realPosition);
                    }
                }
            }
        });//banner点击事件
        banner.start();//开始加载轮播
    }

    public void setBannerData(List<HomeCourse.BannersBean> bannerData) {
        showBanners(bannerData);
    }

    /**
     * May be called before or after data is set, since the listener is read when a tap happens;
     * while none is set, taps are ignored.
     */
    public void setOnBannerItemClick(OnBannerItemClick itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface OnBannerItemClick {
        void onClick(HomeCourse.BannersBean bannerBean, int position);
    }
}
