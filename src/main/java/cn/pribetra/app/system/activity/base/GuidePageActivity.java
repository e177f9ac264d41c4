/*
 * Runs the guide screen shown at startup. initUiAndListener first calls setup(), which reads the
 * "is_first" preference and, on a first launch, shows the user agreement dialog. On later launches
 * it starts background init and forwards to FlashScreenActivity after one second without building
 * the guide pages. On a first launch it fills the ViewPager with one page per entry in guideImages
 * and keeps the skip/enter buttons and dot indicator in step with the selected page. Leaving
 * through either button opens MainActivity and sets "is_first" to false, so later launches take
 * the short path.
 */
package cn.pribetra.app.system.activity.base;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import cn.pribetra.app.MainActivity;
import cn.pribetra.app.R;
import cn.pribetra.app.app.HjApplication;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.StatusBarUtil;
import cn.pribetra.app.view.TestServerView;
import cn.pribetra.app.view.dialog.UserAgreementAndPolicyDialog;

/**
 * app引导界面
 */
public class GuidePageActivity extends  BaseActivity   {
    @BindView(R.id.viewpager)
    ViewPager mViewpager;
    @BindView(R.id.activity_glide)
    RelativeLayout rootLayout;
    @BindView(R.id.test_server_layout)
    TestServerView testServerView;

    private TextView skipTv;
    private TextView enterTv;
    private LinearLayout dotsLayout;

    /**
     * One drawable per guide page; its length sets the page count and decides which position
     * counts as the last page in updateIndicator.
     */
    private static final int[] guideImages = new int[]{
            R.drawable.glide_01,
            R.drawable.glide_02,
            R.drawable.glide_03
    };
    private LayoutInflater inflater;
    /**
     * Set by setup() and read right after it in initUiAndListener to choose between the guide
     * pages and forwarding to the flash screen.
     */
    boolean firstLaunch;
    private void setup() {
        StatusBarUtil.setStatusBarMode(this, false);
        // A missing preference counts as a first launch, so a fresh install always sees the
        // agreement dialog and the guide pages.
        firstLaunch = AppPreferences.getInstance().getBoolean("is_first", true);
        if (firstLaunch) {
            UserAgreementAndPolicyDialog userAgreementAndPolicyDialog = new UserAgreementAndPolicyDialog(this);
            // Both choices only dismiss the dialog and leave "is_first" untouched; the flag is
            // cleared only in onEnterClick.
            userAgreementAndPolicyDialog.setAgreementListener(userAgreementAndPolicyDialog::dismiss);
            userAgreementAndPolicyDialog.setDisagreementListener(userAgreementAndPolicyDialog::dismiss);
            userAgreementAndPolicyDialog.show();
        }
    }
    @Override
    protected void net() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_guide_page;
    }

    @Override
    protected void initUiAndListener() {
        setup();

        if(!firstLaunch){

            // Background init starts here only on later launches; on a first launch this method
            // does not call it.
            HjApplication.getInstance().startBackgroundInit();
            Uri data = getIntent().getData();
            // The forward to the flash screen is scheduled only when the launching intent carries
            // no data URI; otherwise nothing is posted here.
            if(data==null){
                new Handler().postDelayed(this::goFlashScreen,1000);
            }
            // Returning here skips the pager and button setup, so skipTv, enterTv and dotsLayout
            // stay null on this path.
            return;
        }

        // The inflater must be assigned before the adapter is set, because instantiateItem uses it
        // to build each page.
        inflater = getLayoutInflater();
        initViewPager();
        initViews();
    }

    private void goFlashScreen() {
        Intent intent = new Intent(mContext, FlashScreenActivity.class);
        startActivity(intent);
        finish();
    }

    private void initViewPager() {
        mViewpager.setAdapter(new PagerAdapter() {
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the page view that instantiateItem added, since that view is also the
                // key object returned to the pager.
                container.removeView((View) object);
            }
            @Override
            public int getCount() {
                return guideImages.length;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each call inflates a fresh page, so a page dropped by destroyItem is rebuilt
                // from scratch when the user swipes back to it.
                View layout = inflater.inflate(R.layout.guide_image, null);
                ImageView guideImage = layout.findViewById(R.id.image_iv);


                TextView mGuideTop=layout.findViewById(R.id.txt_guide_top);

                // Picks the caption by position; only positions 0 to 2 have a caption, matching
                // the three images.
                switch (position) {
                    case 0:
                        mGuideTop.setText(mGuideTop.getContext().getString(R.string.copy_java_guide_page_activity_001));
                        break;
                    case 1:
                        mGuideTop.setText(mGuideTop.getContext().getString(R.string.copy_java_guide_page_activity_002));
                        break;
                    case 2:
                        mGuideTop.setText(mGuideTop.getContext().getString(R.string.copy_java_guide_page_activity_003));
                        break;
                }
                guideImage.setImageDrawable(getResources().getDrawable(guideImages[position], getTheme()));
                container.addView(layout);
                return layout;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as the key, so an identity
                // comparison is enough to match them.
                return view == object;
            }
        });
    }

    private void initViews() {
        skipTv = findViewById(R.id.txt_guide_skip);
        enterTv = findViewById(R.id.btn_guide_enter);
        dotsLayout = findViewById(R.id.ll_guide_dots);
        skipTv.setOnClickListener(this::onEnterClick);
        enterTv.setOnClickListener(this::onEnterClick);
        mViewpager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateIndicator(position);
            }
        });
        // Called once by hand because onPageSelected does not fire for the first page shown.
        updateIndicator(0);
    }

    private void onEnterClick(View view) {
            // Skip and enter both run this, so skipping the guide also marks the first launch as
            // done.
            startActivity(MainActivity.class);
            AppPreferences.getInstance().putBoolean("is_first", Boolean.FALSE);
            finish();

    }

    private void updateIndicator(int position) {
        // Only the last page shows the enter button in place of skip; with three images that is
        // position 2.
        boolean shouldEnter = position == guideImages.length - 1;
        skipTv.setVisibility(shouldEnter ? View.GONE : View.VISIBLE);
        enterTv.setVisibility(shouldEnter ? View.VISIBLE : View.GONE);


        int p = dotsLayout.getChildCount();
        for (int i = 0; i < p; i++) {
            // Dots before the current page are marked done, the current one on, later ones off;
            // for position 1 this gives done, on, off. The count comes from the layout's own
            // children, not from guideImages.
            int resId = i < position ? R.drawable.bg_step_done_v2 : (i == position ? R.drawable.bg_step_dot_on_v2 : R.drawable.bg_step_dot_off_v2);
            dotsLayout.getChildAt(i).setBackgroundResource(resId);
        }
    }

    @Override
    public String getActivityTitle() {
        return "引导页";
    }
}
