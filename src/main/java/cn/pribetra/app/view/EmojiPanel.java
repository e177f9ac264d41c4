/*
 * A panel that inflates a pager with a dot indicator beneath it and keeps the selected dot in step
 * with the current page. Everything after inflation runs only under an AppCompatActivity, because
 * the pager's adapter needs that activity's support FragmentManager. The fragment list is the
 * adapter's only data source: both getItem and getCount read it directly, and the indicator is
 * sized from it once during setup.
 */
package cn.pribetra.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import cn.pribetra.app.R;

import java.util.ArrayList;
import java.util.List;

public class EmojiPanel extends FrameLayout {

    @BindView(R.id.points)
    BottomPoints mPoints;
    @BindView(R.id.viewpager)
    ViewPager mViewpager;
    private LayoutInflater inflater;
    private Unbinder unbinder;
    private List<Fragment> fragments;
    private final Context context;

    public EmojiPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    private void initViews() {
        inflater = LayoutInflater.from(context);
        View inflate = inflater.inflate(R.layout.emojicon_viewpage, this, true);
        // When attachToRoot is true, inflate returns the root, so the fields are looked up among
        // this panel's own children.
        unbinder = ButterKnife.bind(this, inflate);

        // In any other context the method returns early, leaving the pager without an adapter or
        // page listener and leaving fragments null.
        if (!(context instanceof AppCompatActivity)) {
            return;
        }
        fragments = new ArrayList<>();

        for (int i = 0; i < 6; i++) {
        }
        FragmentManager supportFragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
        mViewpager.setAdapter(new FragmentPagerAdapter(supportFragmentManager) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        });
        // The indicator is sized from the list length at this moment, with the first dot selected,
        // so fragments added later do not add dots.
        mPoints.initPoints(fragments.size(), 0);
        mPoints.setPointSelect(0);
        mViewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Moves the highlighted dot to whichever page the pager settles on, including
                // after a swipe.
                mPoints.setPointSelect(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }
}
