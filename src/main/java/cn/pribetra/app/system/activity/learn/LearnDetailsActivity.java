/*
 * Shows a course's learning details as swipeable tabs made from video, exercise and
 * knowledge-point fragments. Callers start it through launch or launchWithScene, which pack the
 * course fields into intent extras. initUiAndListener reads the extras back and either builds the
 * tabs at once or, when no course model id was passed, first fetches course info and builds them
 * in the success callback. setupFragments picks the tabs from the display type, gives the same
 * argument bundle to every fragment and links the pager to the tab strip. courseSubId holds the
 * last selected tab title, so selectTabForSubId can reopen that tab on resume.
 */
package cn.pribetra.app.system.activity.learn;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import cn.pribetra.app.R;
import cn.pribetra.app.container.VideoChainSource;
import cn.pribetra.app.entity.course.CourseInfo;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.system.activity.home.CourseDetailsActivity;
import cn.pribetra.app.system.fragment.learn.LearnExerciseFragment;
import cn.pribetra.app.system.fragment.learn.LearnPointFragment;
import cn.pribetra.app.system.fragment.learn.LearnVideoFragment;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.view.CommonTitleBar;

import com.flyco.tablayout.SlidingTabLayout;

import adapter.TabPagerAdapter;
import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;
import app.ui.widget.EmptyStateHelper;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

public class LearnDetailsActivity extends BaseActivity {

    @BindView(R.id.common_title)
    CommonTitleBar commonTitle;

    @BindView(R.id.rb_video)
    RadioButton rbVideo;

    @BindView(R.id.rb_exercise)
    RadioButton rbExercise;

    @BindView(R.id.rb_point)
    RadioButton rbPoint;

    @BindView(R.id.rad_group)
    RadioGroup radGroup;

    @BindView(R.id.vpg_details)
    ViewPager viewPager;

    @BindView(R.id.slid_tab)
    SlidingTabLayout slidingTabLayout;

    private String displayType;
    private String courseId;
    /**
     * Null when the caller passed none, which makes initUiAndListener fetch it through
     * loadCourseInfo before any tab exists.
     */
    private String courseModelId;
    private String courseName;
    private String shareImg;
    /**
     * Once a page is selected this holds a tab title, and selectTabForSubId matches titles against
     * it by substring.
     */
    public String courseSubId;
    private int learnIndex;
    /**
     * Kept non-null: launchWithScene and setupFragments replace null with an empty string, and
     * initUiAndListener reads it with an empty default.
     */
    private String waibaoScene = "";
    /**
     * Filled by setupFragments in tab order, so entry i matches tabTitles[i] and pager position i.
     */
    ArrayList<Fragment> fragments = new ArrayList<>();
    private TabPagerAdapter pagerAdapter;
    /**
     * Null until setupFragments runs, which on the network path can be after onResume; onResume
     * checks for that.
     */
    private String[] tabTitles;
    private LearnVideoFragment videoFragment;
    private LearnExerciseFragment exerciseFragment;
    private LearnPointFragment pointFragment;

    /**
     * Same as launchWithScene with no scene; the null scene is stored as an empty string.
     */
    public static void launch(Context pContext, String displayType, String courseId, String courseSubId, int learnIndex, String courseName, String courseModelId, String shareImg) {
        launchWithScene(pContext, displayType, courseId, courseSubId, learnIndex, courseName, courseModelId, shareImg, null);
    }

    public static void launchWithScene(Context pContext, String displayType, String courseId, String courseSubId, int learnIndex, String courseName, String courseModelId, String shareImg, String waibaoScene) {
        Intent intent = new Intent(pContext, LearnDetailsActivity.class);
        intent.putExtra("choose_display_type", displayType);
        intent.putExtra("course_id", courseId);
        intent.putExtra("course_model_id", courseModelId);
        intent.putExtra("course_sub_id", courseSubId);
        intent.putExtra("course_name", courseName);
        intent.putExtra("choose_learn_index", learnIndex);
        intent.putExtra("user_share_img", shareImg);
        intent.putExtra("waibao_scene", waibaoScene == null ? "" : waibaoScene);
        pContext.startActivity(intent);
    }

    /**
     * Each title that occurs inside courseSubId selects its index, so with several matches the
     * last one wins. A null or empty courseSubId, or one with no match, falls back to page 0.
     * Example: titles {视频, 知识点} and courseSubId "知识点" select page 1.
     */
    private void selectTabForSubId() {
        boolean selected = false;
        if (courseSubId != null && courseSubId.length() > 0) {
            for (int index = 0; index < tabTitles.length; index++) {
                String title = tabTitles[index];
                if (courseSubId != null && courseSubId.contains(title)) {
                    viewPager.setCurrentItem(index);
                    selected = true;
                }
            }
        }
        if (!selected) {
            viewPager.setCurrentItem(0);
        }
    }

    private void setupFragments() {
        videoFragment = new LearnVideoFragment();
        exerciseFragment = new LearnExerciseFragment();
        pointFragment = new LearnPointFragment();
        // One Bundle instance is given to all three fragments, so each sees the same course id,
        // model id, name, share image and scene.
        Bundle bundle = new Bundle();
        bundle.putString("course_id", courseId);
        bundle.putString("course_model_id", courseModelId);
        bundle.putString("course_name", courseName);
        bundle.putString("user_share_img", shareImg);
        bundle.putString("waibao_scene", waibaoScene == null ? "" : waibaoScene);
        videoFragment.setArguments(bundle);
        exerciseFragment.setArguments(bundle);
        pointFragment.setArguments(bundle);
        // The display type decides which tabs are shown; a single tab hides the tab strip
        switch (displayType) {
            case "1":
                tabTitles = new String[]{"视频", "习题"};
                fragments.add(videoFragment);
                fragments.add(exerciseFragment);
                slidingTabLayout.setVisibility(View.VISIBLE);
                break;
            case "4":
                tabTitles = new String[]{"习题", "知识点"};
                fragments.add(exerciseFragment);
                fragments.add(pointFragment);
                slidingTabLayout.setVisibility(View.VISIBLE);
                break;
            case "7":
                tabTitles = new String[]{"知识点"};
                fragments.add(pointFragment);
                slidingTabLayout.setVisibility(View.GONE);
                break;
            case "5":
                tabTitles = new String[]{"视频"};
                fragments.add(videoFragment);
                slidingTabLayout.setVisibility(View.GONE);
                break;
            case "6":
                tabTitles = new String[]{"习题"};
                fragments.add(exerciseFragment);
                slidingTabLayout.setVisibility(View.GONE);
                break;
            case "3":
                tabTitles = new String[]{"视频", "知识点"};
                fragments.add(videoFragment);
                fragments.add(pointFragment);
                slidingTabLayout.setVisibility(View.VISIBLE);
                break;
            // Any code not listed above shows all three tabs in video, exercise, knowledge-point
            // order.
            default:
                tabTitles = new String[]{"视频", "习题", "知识点"};
                fragments.add(videoFragment);
                fragments.add(exerciseFragment);
                fragments.add(pointFragment);
                slidingTabLayout.setVisibility(View.VISIBLE);
                break;
        }
        commonTitle.setmTitle(courseName);
        commonTitle.getmRightTv().setOnClickListener(this::openCourseDetails);
        // The adapter takes fragments and tabTitles as built just above, so both must keep the
        // same length and order.
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments, tabTitles);
        viewPager.setAdapter(pagerAdapter);
        slidingTabLayout.setViewPager(viewPager);
        // Runs before the page listener is added, so this first selection does not overwrite
        // courseSubId.
        selectTabForSubId();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                try {
                    // Stores the shown page's title so that onResume can pass it back through
                    // selectTabForSubId and reopen the same tab.
                    courseSubId = tabTitles[position];
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void openCourseDetails(View view) {
        CourseDetailsActivity.start(mContext, courseId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // tabTitles is still null if the extras were missing or the course info request has not
        // yet succeeded, and the selection is skipped then.
        if (viewPager != null && tabTitles != null) {
            selectTabForSubId();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_learn_details;
    }

    @Override
    protected void initUiAndListener() {
        // Missing extras show an empty state whose button finishes the activity, and no tabs are
        // built.
        Bundle bundle = getIntent() == null ? null : getIntent().getExtras();
        if (bundle == null) {
            EmptyStateHelper.showEmptyState(this, R.string.copy_page_args_missing, 0, R.string.copy_state_back, this::onBackClicked);
            return;
        }

        displayType = bundle.getString("choose_display_type");
        courseId = bundle.getString("course_id");
        courseModelId = bundle.getString("course_model_id");
        courseName = bundle.getString("course_name");
        shareImg = bundle.getString("user_share_img");
        courseSubId = bundle.getString("course_sub_id");
        learnIndex = bundle.getInt("choose_learn_index");
        waibaoScene = bundle.getString("waibao_scene", "");
        VideoChainSource.rememberCourseId(courseId);
        // Without a model id the tabs wait for loadCourseInfo; with one they are built at once.
        if (courseModelId == null) {
            loadCourseInfo(courseId);
            return;
        }
        setupFragments();
    }

    @Override
    protected void net() {

    }

    private void onBackClicked(View view) {
        finish();
    }

    @Override
    public String getActivityTitle() {
        return "学习详情";
    }

    /**
     * Requests course info using the user id from preferences, which is an empty string if none is
     * stored. Only a non-null result fills courseModelId and builds the tabs. A network error goes
     * to the DataObserver handling and builds no tabs.
     */
    private void loadCourseInfo(String id) {
        String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        ApiClients.getInstance().courseInfo(id, userId).compose(RxSchedulers.applySchedulers()).subscribe(new DataObserver<CourseInfo>() {
            @Override
            public void onSuccess(CourseInfo data) {
                if (data != null) {
                    courseModelId = data.getCourseModelId();
                    setupFragments();
                }
            }

            @Override
            public void onNetError(int code, String msg) {
                super.onNetError(code, msg);
            }

            @Override
            public void onSubscribe(Disposable d) {
                addDisposables(d);
            }
        });
    }
}
