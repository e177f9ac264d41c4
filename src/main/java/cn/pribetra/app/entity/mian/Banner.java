/*
 * Shows an endlessly looping image carousel with a row of indicator dots on top of a ViewPager. It
 * does this with a large virtual page count and maps each virtual page back to a data index by
 * modulo. setDataProvider feeds in the items, caps the dot count, rebuilds the dots and jumps to
 * the middle page. AutoRunnable then advances one page every interval through the shared handler.
 * A finger going down pauses the loop, and lifting it restarts the countdown. Detaching from the
 * window cancels pending advances and drops the handler, and later calls create a fresh one.
 */
package cn.pribetra.app.entity.mian;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.pribetra.app.R;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.view.RoundCornerImageView;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * T is the item type that the DataProvider returns and that getImage turns into a loadable image.
 */
public class Banner<T> extends FrameLayout {
    private ViewPager viewPager;
    private LinearLayout points_contair;
    private TextView describeTv;
    private Context mContext;

    private LayoutInflater inflater;
    /**
     * This is the virtual page count the adapter reports once data exists, so the user can swipe
     * for thousands of pages in either direction.
     */
    int MAX_COUNT = 10000;
    /**
     * 10000 >> 1 = 5000, a middle page that leaves about 5000 pages of room on each side.
     */
    private int currentItem = MAX_COUNT >> 1;
    private List<T> data;
    private Banner<T>.AutoRunnable autoRunnable;
    //轮播间隔时间
    private long time = 5000;

    //最大轮播个数
    private int pointMaxSize = 8;
    /**
     * pointMaxLimit keeps the configured cap, while pointMaxSize drops to the data size when there
     * are fewer items.
     */
    private int pointMaxLimit = pointMaxSize;
    /**
     * The handler is shared by the auto-advance loop and the touch handlers. It is set to null on
     * detach and recreated lazily wherever it is needed.
     */
    Handler handler = new Handler();
    OnItemBannerClickListener onItemBannerClickListener;
    private DataProvider<T> dataProvider;

    public Banner(Context context) {
        super(context);
        init(context);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The layout must be inflated before the lookups run, because initViewPager, initTextView and
     * viewPagerListener all find their views inside it.
     */
    private void init(Context context) {
        this.mContext = context;
        inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.item_banner, this, true);
        initViewPager();
        initTextView();
        viewPagerListener();

        autoRunnable = new AutoRunnable();
    }

    /**
     * Builds one 7dp dot with a 7dp left margin for each shown item. Their backgrounds are only
     * assigned in onPageSelected.
     */
    private void initPoints() {
        if (points_contair == null)
            points_contair = (LinearLayout) findViewById(R.id.points_contair);

        points_contair.removeAllViews();

        for (int i = 0; i < pointMaxSize; i++) {
            View view = new View(mContext);
            int dp7 = AppUtils.dpToPxWithContext(mContext, 7.0F);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dp7, dp7);
            layoutParams.setMargins(dp7, 0, 0, 0);
            view.setLayoutParams(layoutParams);
            points_contair.addView(view);
        }
    }

    private void initTextView() {
        if (describeTv == null)
            describeTv = (TextView) findViewById(R.id.describe_tv);
    }

    private void initViewPager() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        if (viewPager != null) {
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(currentItem, false);
        }
        // On finger lift the countdown restarts from the full interval. Returning false leaves the
        // swipe itself to the ViewPager.
        viewPager.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (handler == null)
                        handler = new Handler();
                    // Removing first ensures that repeated lifts leave only one pending advance.
                    handler.removeCallbacks(autoRunnable);
                    handler.postDelayed(autoRunnable, time);
                }
                return false;
            }
        });
    }

    private void viewPagerListener() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentItem = position;
                //到达边界时跳回中间位置
                if (currentItem == MAX_COUNT || currentItem == 0) {
                    currentItem = MAX_COUNT / 2;
                    viewPager.setCurrentItem(currentItem, false);
                }
                // Every dot is reset to the inactive background, then only the dot for the current
                // item is switched to the active one.
                for (int j = 0; j < pointMaxSize; j++) {
                    points_contair.getChildAt(j).setBackgroundResource(R.drawable.circle_ffeab6_2dp);
                }
                // With 3 items, page 5000 gives 5000 % 3 = 2, so the third dot is lit and the
                // adapter shows item 2.
                int d = position % pointMaxSize;
                points_contair.getChildAt(d).setBackgroundResource(R.drawable.circle_white_2dp);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        // Callbacks are removed while the handler still exists; after nulling it, start or a touch
        // must create a new one.
        stop();
        handler = null;
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting at the parent sees touches before the ViewPager does. Down stops the loop,
        // and up reschedules the next advance after the interval.
        if (MotionEvent.ACTION_UP == ev.getAction()) {
            if (handler == null)
                handler = new Handler();
            handler.removeCallbacks(autoRunnable);
            handler.postDelayed(autoRunnable, time);
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            stop();
        }
        return super.onInterceptTouchEvent(ev);
    }

    PagerAdapter adapter = new PagerAdapter() {

        @Override
        public int getCount() {
            // A zero count while there is no data keeps instantiateItem, which dereferences
            // dataProvider, from being called before setDataProvider.
            return (data == null || data.isEmpty()) ? 0 : MAX_COUNT;
        }


        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // This uses the same modulo as the dots. With 12 items and a cap of 8, page 5001 gives
            // 5001 % 8 = 1, and items 8 to 11 never come up.
            final int newPosition = position % pointMaxSize;
            ImageView imageView;
            if (dataProvider.isRadius()) {
                imageView = new RoundCornerImageView(container.getContext());
            } else {
                imageView = new ImageView(container.getContext());
            }
            // getImage may return any model that Glide's load accepts. The loaded image is bound
            // to this page's view.
            Object image = dataProvider.getImage(dataProvider.getData().get(newPosition));
            Glide.with(getContext())
                    .load(image)
                    .into(imageView);
            container.addView(imageView);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemBannerClickListener != null) {
                        // The listener receives the data index rather than the virtual page
                        // number.
                        onItemBannerClickListener.itemClick(v, newPosition);
                    }
                }
            });
            return imageView;
        }

    };

    public void setDataProvider(DataProvider<T> dataProvider) {
        this.dataProvider = dataProvider;
        data = dataProvider.getData();
        // With 3 items and the default limit of 8, there are 3 dots. With 12 items, there are 8.
        pointMaxSize = data.size() <= pointMaxLimit ? data.size() : pointMaxLimit;
        initPoints();
        adapter.notifyDataSetChanged();
        // Each new data set restarts from the middle page so the swipe room is restored.
        currentItem = MAX_COUNT >> 1;
        viewPager.setCurrentItem(currentItem, false);
    }

    public interface OnItemBannerClickListener {
        void itemClick(View view, int position);
    }

    public void setOnItemBannerClickListener(OnItemBannerClickListener onItemBannerClickListener) {
        this.onItemBannerClickListener = onItemBannerClickListener;
    }

    class AutoRunnable implements Runnable {

        @Override
        public void run() {
            // Returning without reposting ends the loop once the hosting Activity is finishing.
            if (getContext() instanceof Activity && ((Activity) getContext()).isFinishing()) {
                return;
            }
            currentItem++;
            // This call animates the move, unlike the non-animated jumps used for resets.
            viewPager.setCurrentItem(currentItem);
            handler.postDelayed(AutoRunnable.this, time);
        }
    }

    public abstract static class DataProvider<T> {
        public abstract List<T> getData();

        public abstract Object getImage(T t);

        public String getTitle(T t) {
            return null;
        }

        public boolean isRadius() {
            return false;
        }
    }

    /**
     * The new interval applies to the next scheduled advance; one already posted keeps its old
     * delay.
     */
    public void setIntervalTime(int time) {
        this.time = time;
    }

    public void setPointMaxSize(int pointMaxSize) {
        this.pointMaxSize = pointMaxSize;
        this.pointMaxLimit = pointMaxSize;
        // Data already set is capped again and its dots rebuilt, so a limit above its size never
        // indexes past it.
        if (dataProvider != null) setDataProvider(dataProvider);
    }

    /**
     * post has no delay, so start advances one page right away and then repeats every interval.
     */
    public void start() {
        if (handler == null) {
            handler = new Handler();
        }
        handler.removeCallbacks(autoRunnable);
        handler.post(autoRunnable);
    }

    public void stop() {
        if (handler != null) {
            handler.removeCallbacks(autoRunnable);
        }
    }
}
