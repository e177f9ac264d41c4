/*
 * Shows the offline video screen: a ViewPager with a downloaded page and a downloading page, tied
 * to a TabLayout, plus a right-hand title button that toggles each page's management mode.
 * initUiAndListener builds the page order from keyed labels or from a fallback, so the index
 * passed to start is a position in that built order. Two 0/1 flags keep the management state for
 * each page. Button clicks flip the current page's flag, and page changes apply the stored flag to
 * the button text and to the fragment. The fragments report back through isEmptyList, IsEmptyList
 * and isFirst, which change the button only while their own page is current.
 */
package cn.pribetra.app.system.activity.learn;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import adapter.TabPagerAdapter;
import cn.pribetra.app.R;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.container.UiLabels;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.system.fragment.learn.VideoDownloadOverFragment;
import cn.pribetra.app.system.fragment.learn.VideoDownloadingFragment;
import base.DownloadTabFragment;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>离线视频页面|<p>
 */
public class OfflineVideoActivity extends BaseActivity implements VideoDownloadOverFragment.isEmptyList, VideoDownloadingFragment.IsEmptyList {

    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.tv_right)
    TextView tvRight;
    @BindView(R.id.tab_layout)
    TabLayout tabLayout;
    @BindView(R.id.view_pager)
    ViewPager viewPager;

    /**
     * Parallel to tabFragments: the title at position i labels the fragment at position i, and
     * both are handed to the adapter together.
     */
    private String[] tabTitles;
    private List<Fragment> tabFragments = new ArrayList<>();
    private TabPagerAdapter pagerAdapter;
    private VideoDownloadOverFragment doneFragment;
    private VideoDownloadingFragment downloadingFragment;
    /**
     * This is a raw pager position, not a tab key, so what it opens depends on the page order
     * built in initUiAndListener.
     */
    private int initialTabIndex = 0;
    // 分别记录已下载和下载中的fragment是否显示【管理】状态的。 0 为否，1 为是
    private int doneTabManaging = 0;
    private int downloadingTabManaging = 0;
    @Override
    public void IsEmptyList(boolean aBoolean) {
        // The downloading fragment's empty state only changes the button while its page is current.
        if(isPage(viewPager.getCurrentItem(), downloadingFragment)){
            tvRight.setVisibility(aBoolean?View.GONE:View.VISIBLE);
        }
    }
    /**
     * The index travels as the user_jump_index extra; initUiAndListener reads it back and uses 0
     * when there are no extras.
     */
    public static void start(Context context, int index) {
        Intent intent = new Intent(context, OfflineVideoActivity.class);
        intent.putExtra("user_jump_index", index);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_offline_video;
    }

    /**
     * Searches depth first in child order. A TextView whose text is null or empty returns null, so
     * the search moves on to its next sibling. A view that is neither a TextView nor a ViewGroup
     * also returns null.
     */
    private static TextView findFirstTextView(View view) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            return textView.getText() != null && textView.getText().length() > 0 ? textView : null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                TextView textView = findFirstTextView(group.getChildAt(index));
                if (textView != null) {
                    return textView;
                }
            }
        }
        return null;
    }

    /**
     * Compares the instance at that pager position with the given fragment. position must lie
     * within tabFragments, or List.get throws IndexOutOfBoundsException.
     */
    private boolean isPage(int position, Fragment fragment) {
        return tabFragments.get(position) == fragment;
    }

    @Override
    protected void initUiAndListener() {
        // 解析传递过来的跳转索引，默认为0 (已下载)
        initialTabIndex = getIntent() != null && getIntent().getExtras() != null ?
                getIntent().getExtras().getInt("user_jump_index", 0) : 0;
        
        // 1. 创建子 Fragment
        doneFragment = new VideoDownloadOverFragment();
        downloadingFragment = new VideoDownloadingFragment();

        // The map's insertion order sets the page order. For {downloading=A, done=B}, page 0 is
        // the downloading fragment, so index 0 in the intent opens it. Keys other than downloading
        // and done add no page.
        LinkedHashMap<String, String> labels = RenderConfigProvider.keyedLabels(this, "offline_video");
        List<String> titles = new ArrayList<>();
        List<Fragment> fragments = new ArrayList<>();
        if (labels != null && !labels.isEmpty()) {
            for (Map.Entry<String, String> item : labels.entrySet()) {
                DownloadTabFragment tabFragment = null;
                if ("downloading".equals(item.getKey())) {
                    tabFragment = downloadingFragment;
                } else if ("done".equals(item.getKey())) {
                    tabFragment = doneFragment;
                }
                if (tabFragment != null) {
                    titles.add(item.getValue());
                    fragments.add(tabFragment);
                }
            }
        }
        // Covers a null map, an empty map, and a map with neither known key. Titles then come from
        // UiLabels, and the page order is done first, then downloading.
        if (titles.isEmpty()) {
            titles.addAll(Arrays.asList(UiLabels.offlineVideoTabs(this)));
            fragments.add(doneFragment);
            fragments.add(downloadingFragment);
        }
        // This sets the titles, so the adapter's titles match the fragment
        // list built above.
        tabTitles = titles.toArray(new String[0]);
        tabFragments.addAll(fragments);
        
        // 2. 初始化 ViewPager 和 TabLayout
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), tabFragments, tabTitles);
        viewPager.setAdapter(pagerAdapter);
        // Keeps pages up to two positions from the current one alive, which covers both pages
        // here.
        viewPager.setOffscreenPageLimit(2);
        // Builds one tab per adapter page in page order, so tab i matches page i, and the id loop
        // below relies on that.
        tabLayout.setupWithViewPager(viewPager);
        // The done tab's title view gets tv_ov_tab_done and the downloading tab gets
        // tv_ov_tab_downloading, whatever page order the map produced.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab == null || tab.view == null) {
                continue;
            }
            // A tab whose view holds no TextView with text keeps its ids unchanged.
            TextView titleView = findFirstTextView(tab.view);
            if (titleView != null) {
                titleView.setId(isPage(i, doneFragment) ? R.id.tv_ov_tab_done : R.id.tv_ov_tab_downloading);
            }
        }
        
        // 3. 设置初始Tab索引
        viewPager.setCurrentItem(initialTabIndex);
        
        // 4. 监听标题栏右侧按钮的点击事件
        updateRightText("管理");
        tvRight.setOnClickListener(this::onRightClick);
        tvRight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This is a substring test against 管理, so every later updateRightText("管理") resets
                // the downloading fragment to mode 0, even one made for the done page. The text 完成
                // does not match.
                if (!TextUtils.isEmpty(s.toString())&&"管理".contains(s.toString())) {
                    if (downloadingFragment!=null){
                        downloadingFragment.setManagement(0);
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // 5. 监听 ViewPager 切换事件
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Log.e(TAG, "onPageSelected: "+position);
                // Tab 切换时，修改标题栏右侧按钮的文字和子 Fragment 的管理状态
                if(isPage(position, doneFragment)){
                    // The stored flag is applied but not changed, so returning to a page restores
                    // the label and mode it had when the user left it.
                    if(doneTabManaging==1){
                        updateRightText("完成");
                        doneFragment.setManagementMode(1);
                    }else{
                        updateRightText("管理");
                        doneFragment.setManagementMode(0);
                    }
                }else{
                    // Any page other than the done page is handled as the downloading page.
                    if(downloadingTabManaging==1){
                        updateRightText("完成");
                        if (downloadingFragment!=null){
                            downloadingFragment.setManagement(1);
                        }

                    }else{
                        updateRightText("管理");
                        if (downloadingFragment!=null) {
                            downloadingFragment.setManagement(0);
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Log.e(TAG, "onPageScrollStateChanged: "+state);
            }
        });

        // 6. 标题栏返回按钮点击事件
        imgBack.setOnClickListener(this::onBackClick);
    }

    /**
     * <p>标题栏右侧【管理】按钮的点击事件分发</p>
     */
    private void onRightClick(View view) {
        // The page holding doneFragment is treated as the done tab. Each click flips only the
        // current page's flag, and the flag always stays 0 or 1.
        if (isPage(viewPager.getCurrentItem(), doneFragment)) {
            // --- 当前在【已下载】 Fragment ---
            if(doneTabManaging==0){
                // 进入管理状态，标题栏文字变为【完成】
                updateRightText("完成");
                doneFragment.setManagementMode(1);
                doneTabManaging=1;
            }else{
                // 退出管理状态，标题栏文字恢复为【管理】
                updateRightText("管理");
                doneFragment.setManagementMode(0);
                doneTabManaging=0;

            }


        } else {
            // --- 当前在【下载中】 Fragment ---
            if(downloadingTabManaging==0){
                updateRightText("完成");
                if (downloadingFragment!=null) {
                    downloadingFragment.setManagement(1);
                }
                downloadingTabManaging=1;
            }else{
                updateRightText("管理");
                if (downloadingFragment!=null){
                    downloadingFragment.setManagement(0);
                }
                downloadingTabManaging=0;

            }

        }
    }

    /**
     * <p>返回按钮点击事件</p>
     */
    private void onBackClick(View view) {
        // Only the downloading fragment's session is ended before the activity finishes. The done
        // fragment gets no matching call.
        if (downloadingFragment != null) {
            downloadingFragment.finishDownloadSession();
        }
        finish();
    }

    /**
     * <p>更新右侧标题文字及样式</p>
     */
    private void updateRightText(String text) {
        tvRight.setText(text);
        // Only the exact text 完成 gets the strong color and bold face. Any other text, including
        // 管理, gets the sub color and sans-serif-medium.
        boolean isDone = "完成".equals(text);
        tvRight.setTextColor(getResources().getColor(isDone ? R.color.color_text_strong : R.color.color_text_sub));
        tvRight.setTypeface(isDone ? android.graphics.Typeface.DEFAULT_BOLD : android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL));
    }

    /**
     * This is the done fragment's empty-list report. A report that arrives while another page is
     * current is ignored, and onPageSelected does not change visibility.
     */
    @Override
    public void isEmptyList(boolean isEmpty) {
        // 如果当前在【已下载】Tab
        if (isPage(viewPager.getCurrentItem(), doneFragment)) {
            // 如果列表为空，执行隐藏
            tvRight.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void isFirst(boolean isFirst) {
        // 如果当前在【下载中】Tab
        if (isPage(viewPager.getCurrentItem(), downloadingFragment)) {
            Log.e(TAG, "isFirst: "+isFirst);
            // On the downloading page, isFirst hides the button. Otherwise the button is shown with the label
            // that matches downloadingTabManaging.
            if (isFirst) {
                tvRight.setVisibility(View.GONE);
            } else {
                // 否则显示，并按当前管理状态更新文字
                tvRight.setVisibility(View.VISIBLE);
                updateRightText(downloadingTabManaging == 1 ? "完成" : "管理");
            }
        }
    }
    @Override
    protected void net() {
    }

    @Override
    public String getActivityTitle() {
        return "离线视频";
    }

    @Override
    public void onFinish() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // After the base handling, the back key is sent through the back button's click, so
        // onBackClick and its finishDownloadSession call run as well.
        super.onBackPressed();
        Log.e(TAG, "用户按下返回键  onBackPressed: ");
        imgBack.performClick();
    }
}
