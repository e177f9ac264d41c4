/*
 * Shows one course: its video, prices, content counts, buy button and tabbed detail pages, with
 * pull-to-refresh that reloads the selected tab. net() fetches the course info and fills the
 * header, the buy button and the tabs, then chains loadCourseSpecs() to fill the spec list that
 * the buy flows read. Lifecycle callbacks pause and resume the player, and each onResume re-reads
 * the user id and calls net() again. EventBus events can trigger a reload, switch the video source
 * or stop the refresh spinner. Once playback is prepared, a one-second poller shows a try-end bar
 * over the player after 60 s of play.
 */
package cn.pribetra.app.system.activity.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.OnClick;

import cn.pribetra.app.R;
import cn.pribetra.app.container.UiLabels;
import cn.pribetra.app.container.VideoChainSource;
import cn.pribetra.app.container.VipTouch;
import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.entity.course.CourseInfo;
import cn.pribetra.app.entity.course.CourseSpecBean;
import cn.pribetra.app.entity.course.RefrshControler;
import cn.pribetra.app.entity.evenbus.CourseBuy;
import cn.pribetra.app.entity.evenbus.VideoPlaye;
import cn.pribetra.app.entity.min.CustomerService;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.system.activity.info.GridMemberActivity;
import cn.pribetra.app.system.activity.learn.LearnDetailsActivity;
import cn.pribetra.app.system.activity.login.LoginActivity;
import cn.pribetra.app.system.fragment.one.CourseInfoFragment;
import cn.pribetra.app.system.fragment.one.VideoInfoFragment;
import cn.pribetra.app.uilts.SuperSwipeRefreshLayout;
import cn.pribetra.app.uilts.UserAgreementManager;
import cn.pribetra.app.uilts.ImageLoader;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LoadingDialogs;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.uilts.CoinManager;
import cn.pribetra.app.uilts.SwipeRefreshStyler;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.view.EmptyView;
import cn.pribetra.app.view.dialog.Perm930UnlockDialog;
import cn.pribetra.app.view.dialog.ShareDialog;
import cn.pribetra.app.view.dialog.ShoppingDialog;
import cn.pribetra.app.view.dialog.UserAgreementAndPolicyDialog;
import cn.pribetra.app.view.dialog.FrozenAccountDialog;
import cn.pribetra.app.view.video.DIYVideoPlayer;

import com.bumptech.glide.Glide;
import com.flyco.tablayout.SlidingTabLayout;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.shuyu.gsyvideoplayer.listener.LockClickListener;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import network.ApiClients;
import network.ApiObserver;
import network.BaseObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.ui.listeners.EmptyVideoCallback;
import com.shuyu.gsyvideoplayer.player.IjkPlayerManager;
import com.shuyu.gsyvideoplayer.player.PlayerFactory;
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;
import com.shuyu.gsyvideoplayer.utils.Debuger;
import com.shuyu.gsyvideoplayer.GSYVideoManager;

import app.ui.listeners.AppBarStateListener;

/**
 * Registered as the pull-to-refresh listener in initUiAndListener; onRefresh forwards each refresh
 * to whichever tab fragment is selected.
 */
public class CourseDetailsActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Captured once when the instance is created from UserAgreementManager.isAgreed(); nothing in
     * this class reassigns it, so the agreement checks in onViewClicked use this snapshot.
     */
    boolean loggedIn=UserAgreementManager.isAgreed();

    @BindView(R.id.app_bar)
    AppBarLayout appBar;
    @BindView(R.id.tool_bar)
    Toolbar toolbar;
    @BindView(R.id.toolbar_layout)
    CollapsingToolbarLayout toolbarLayout;
    @BindView(R.id.slid_tab)
    SlidingTabLayout slidingTabLayout;
    @BindView(R.id.view_pager)
    ViewPager viewPager;
    @BindView(R.id.gs_video_player)
    DIYVideoPlayer detailPlayer;
    /**
     * Cover image handed to the player in net(); it loads the video URL as a frame when there is
     * one, otherwise the course image.
     */
    private ImageView thumbView;
    private boolean paused;
    /**
     * Set in onPrepared; onDestroy releases the player only when this is true.
     */
    private boolean isPrepared;
    /**
     * Created disabled in initPlayer and enabled only once the video is prepared, so the screen
     * does not rotate before anything can play.
     */
    private OrientationUtils playerHelper;
    GSYVideoOptionBuilder optionBuilder;
    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.img_collect)
    ImageView imgCollect;
    @BindView(R.id.tv_goods_odds)
    TextView tvGoodsOdds;
    @BindView(R.id.tv_courser_do)
    TextView tvCourserDo;

    @BindView(R.id.tv_learns_num)
    TextView tvLearnsNum;

    @BindView(R.id.tv_courser_price)
    TextView tvCourserPrice;
    @BindView(R.id.tv_old_price)
    TextView tvOldPrice;

    @BindView(R.id.tv_course_times)
    TextView courseTimes;
    @BindView(R.id.tv_course_des)
    TextView courseDes;
    @BindView(R.id.rl_video)
    RelativeLayout rlVideo;
    @BindView(R.id.rl_title_course)
    RelativeLayout rlTitleCourse;
    @BindView(R.id.swipe_refresh)
    SuperSwipeRefreshLayout refreshLayout;
    @BindView(R.id.rl_buy)
    RelativeLayout rlBuy;
    @BindView(R.id.empty_view)
    EmptyView emptyView;
    /**
     * 视频链接
     */
    private String videoUrl;
    /**
     * 课程id
     */
    private String courseId;
    /**
     * 用户id
     */
    private String userId;
    /**
     * 介绍
     */
    private CourseInfoFragment courseInfoFragment;
    /**
     * 视频界面
     */
    private VideoInfoFragment videoInfoFragment;
    /**
     * 课程名称
     */
    private String courseName;

    private ShoppingDialog shoppingDialog;
    /**
     * 规格
     */
    private List<CourseSpecBean> specs;
    /**
     * 分享
     */
    private ShareDialog shareDialog;

    private FrozenAccountDialog serviceDialog;

    @BindView(R.id.tv_service)
    View tvService;

    /**
     * Saves a non-empty course id under "video_last_course_id" before launching; any failure while
     * saving is logged and skipped so the activity still starts. A null or empty id is still
     * passed as the "course_id" extra.
     */
    public static void start(Context context, String courseId) {
        try {
            if (courseId != null && !courseId.isEmpty()) {
                AppPreferences.getInstance().putString("video_last_course_id", courseId);
            }
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
        Intent intent = new Intent(context, CourseDetailsActivity.class);
        intent.putExtra("course_id", courseId);
        context.startActivity(intent);
    }

    @Override
    public String getActivityTitle() {
        return "课程详情";
    }

    /* Price in yuan shown in fen */
    private String priceToFen(String yuan) {
        try {
            // Blank or null input gives "0" without parsing; unparseable text such as "abc" falls
            // into the catch and also gives "0".
            if (yuan == null || yuan.trim().isEmpty()) return "0";
            // Rounds instead of truncating so binary error does not lose a unit: "12.34" gives
            // 1233.9999999999998 after the multiply, which rounds to 1234.
            return String.valueOf(Math.round(Double.parseDouble(yuan.trim()) * 100.0));
        } catch (Exception e) {
            return "0";
        }
    }

    /**
     * Returns the amount followed by the currency suffix string, with only the suffix sized to the
     * ts_aux dimension.
     */
    private CharSequence buildPriceSpan(String yuan) {
        // Null or empty input is shown as "0", so the span start below is never taken from an
        // empty string.
        String s = (yuan == null || yuan.isEmpty()) ? "0" : yuan;
        String full = s + getString(R.string.jtb_coursedetailsactivity_01);
        SpannableString ss = new SpannableString(full);
        int priceSize = (int) getResources().getDimension(R.dimen.ts_aux);
        // The span covers from the end of the number to the end of the text: for "1234" plus the
        // suffix it starts at index 4.
        ss.setSpan(new AbsoluteSizeSpan(priceSize), s.length(), full.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }
    @Override
    protected int getLayoutId() {
        return R.layout.activity_course_details;
    }

    @Override
    protected void initUiAndListener() {
        loadDialog = LoadingDialogs.create(this);

// The try overlay and its buttons are set up only when the launch intent carries
// showTryOverlay=true and the layout contains the view; otherwise it is left as the layout defines
// it.
View tryOverlay=findViewById(R.id.try_overlay);
        if(getIntent()!=null&&getIntent().getBooleanExtra("showTryOverlay",false)&&tryOverlay!=null)
        {
            tryOverlay.setVisibility(View.VISIBLE);

            TextView btnTryUnlock=findViewById(R.id.btn_try_unlock);

            if(btnTryUnlock!=null)
            {
                btnTryUnlock.setText(getString(R.string.copy_try_cta_fmt,100));
                btnTryUnlock.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v)
                    {
                        // The unlock dialog is given a title string plus fixed numeric and flag
                        // arguments; all listener callbacks below are empty, so choosing an option
                        // in it triggers nothing in this class.
                        Perm930UnlockDialog roleDialog=new Perm930UnlockDialog(CourseDetailsActivity.this,CourseDetailsActivity.this.getString(R.string.copy_try_scene),100,0,true,true,"",7);

                        roleDialog.setListener(new Perm930UnlockDialog.Listener(){
                            @Override
                            public void onTask(){}

                            @Override
                            public void onCoin(){}

                            @Override
                            public void onRecharge(){}

                            @Override
                            public void onEarn(){}

                            @Override
                            public void onMember(){}
                        });
                        roleDialog.show();
                    }
                });
            }

            TextView btnTryMember=findViewById(R.id.btn_try_member);

            if(btnTryMember!=null)
            {
                btnTryMember.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v)
                    {
                        startActivity(new Intent(CourseDetailsActivity.this,GridMemberActivity.class));
                    }
                });
            }
        }

        // Every course-dependent setup runs only when the intent has extras; the else branch marks
        // argsMissing so that net(), onPause and onResume skip the player and network work that
        // this branch would have prepared.
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            courseId = bundle.getString("course_id", "");
            // The same id is recorded with VideoChainSource as soon as it is read, before any
            // network call.
            VideoChainSource.rememberCourseId(courseId);
            userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            // The buy button starts disabled and is enabled only by updateBuyButton once course
            // info has arrived.
            if (tvCourserDo != null) tvCourserDo.setEnabled(false);
            // The guard avoids registering twice, because EventBus rejects a second registration
            // of the same subscriber.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
            //下拉刷新进度条样式
            SwipeRefreshStyler.setRefreshingWithMainColor(refreshLayout);
            refreshLayout.setOnRefreshListener(this);
            //原价
            tvOldPrice.getPaint().setFlags(tvOldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            // The real source is set later in net() through setUp with the course's video URL;
            // this call configures the player and its options.
            initPlayer(videoUrl);
            specs = new ArrayList<>();
            setSupportActionBar(toolbar);
            toolbar.setTitleTextColor(mContext.getResources().getColor(R.color.legacy_table_title));
            // Pull-to-refresh is enabled only while the app bar is fully expanded; in any other
            // state a downward drag is left to the collapsing layout.
            appBar.addOnOffsetChangedListener(new AppBarStateListener() {
                @Override
                public void onStateChanged(AppBarLayout appBarLayout, AppBarStateListener.AppBarState state) {
                    if (state == AppBarStateListener.AppBarState.EXPANDED) {
                        refreshLayout.setEnabled(true);
                    } else {
                        refreshLayout.setEnabled(false);
                    }
                }
            });
            initShareDialog();
        } else {
            argsMissing = true;
            app.ui.widget.EmptyStateHelper.showEmptyState(
                    this,
                    R.string.copy_page_args_missing,
                    0,
                    R.string.copy_state_back,
                    this::onArgsMissingBack
            );
        }

    }

    private boolean argsMissing = false;

    private void onArgsMissingBack(View v) {
        finish();
    }

    private void openMain() {
        android.content.Intent intent = new android.content.Intent(this, cn.pribetra.app.MainActivity.class);
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Configures the detail player and builds its options; the callbacks set here connect playback
     * to orientation handling and to the try-end poller.
     */
    private void initPlayer(String url) {
        playerHelper = new OrientationUtils(this, detailPlayer);
        playerHelper.setEnabled(false);
        detailPlayer.setNeedShowWifiTip(false);
        detailPlayer.getTitleTextView().setVisibility(View.GONE);
        detailPlayer.getBackButton().setVisibility(View.GONE);
        detailPlayer.setEnlargeImageRes(R.drawable.img_video_enlarge);
        detailPlayer.setShrinkImageRes(R.drawable.img_video_shrink);
        // The fullscreen button first toggles orientation through the helper and then opens the
        // player in window fullscreen.
        detailPlayer.getFullscreenButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerHelper.toggleOrientation();
                detailPlayer.startWindowFullscreen(mContext, true, true);
            }
        });
        detailPlayer.setReleaseWhenLossAudio(false);
        detailPlayer.setShowFullAnimation(false);
        // PlayerFactory.setManagerClass is a static setting, so the Ijk manager applies to players
        // created after this call, not only to this screen.
        PlayerFactory.setManagerClass(IjkPlayerManager.class);
        detailPlayer.setUp(url, true, "测试视频");
        thumbView = new ImageView(this);
        thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        detailPlayer.setIsTouchWiget(true);
        optionBuilder = new GSYVideoOptionBuilder();
        optionBuilder.setIsTouchWiget(true)
                .setRotateViewAuto(false)
                .setLockLand(false)
                .setAutoFullWithSize(true)
                .setShowFullAnimation(false)
                .setNeedLockFull(true)
                .setCacheWithPlay(false)
                .setVideoAllCallBack(new EmptyVideoCallback() {
                    // Preparation is the point where rotation is allowed, isPrepared is recorded
                    // for onDestroy, and the try-end poller is started; a later prepare restarts
                    // the poller.
                    @Override
                    public void onPrepared(String url, Object... objects) {
                        super.onPrepared(url, objects);
                        playerHelper.setEnabled(true);
                        isPrepared = true;
                        scheduleTryEnd();
                    }

                    @Override
                    public void onQuitFullscreen(String url, Object... objects) {
                        super.onQuitFullscreen(url, objects);
                        Debuger.print("***** onQuitFullscreen **** " + objects[0]);
                        Debuger.print("***** onQuitFullscreen **** " + objects[1]);
                        // Leaving fullscreen lets the orientation helper restore the portrait
                        // state.
                        if (playerHelper != null) {
                            playerHelper.handleBack();
                        }
                    }
                })
                .setLockClickListener(new LockClickListener() {
                    // While the fullscreen controls are locked, automatic orientation is turned
                    // off, and unlocking turns it back on.
                    @Override
                    public void onClick(View view, boolean lock) {
                        if (playerHelper != null) {
                            playerHelper.setEnabled(!lock);
                        }
                    }
                })
                .build(detailPlayer);
    }

    @Override
    protected void net() {
        // Without a course id there is nothing to fetch, so the request and the loading dialog are
        // skipped.
        if (argsMissing) return;
        // Dismissed by loadCourseSpecs' onFinal, on empty data or onNetError below, or by a
        // RefrshControler event.
        LoadingDialogs.show(loadDialog);
        // Runs on every onResume and on each CourseBuy event, so all header views are rebound from
        // fresh data each time.
        ApiClients.getIpService().courseInfo(courseId, userId)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new ApiObserver<CourseInfo>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposables(d);
                    }

                    @Override
                    public void onSuccess(final CourseInfo courseInfo_) {
                        // A null body only dismisses the dialog: loadCourseSpecs is not called and
                        // the views keep what they showed before.
                        if (courseInfo_ != null) {
                            courseInfo=courseInfo_;
                            shareUrl = courseInfo.getShareUrl();
                            imgUrl = courseInfo.getImgUrl();
                            detailPlayer.setUp(courseInfo.getVideoUrl(),false, "");
                            detailPlayer.setThumbImageView(thumbView);
                            // The literal string "null" is treated like a missing URL, so such
                            // courses fall back to the course image as the cover.
                            if (courseInfo.getVideoUrl()!=null&& !"null".equals(courseInfo.getVideoUrl())) {
                                ImageLoader.loadCenterCropImage(CourseDetailsActivity.this, courseInfo.getVideoUrl(), thumbView, 1L);
                            } else {
                                Glide.with(mContext).load(courseInfo.getImgUrl()).into(thumbView);
                            }
                            //课名
                            courseName = courseInfo_.getCourseName();
                            //原价
                            if (courseInfo_.getPrice() != null) {
                                tvOldPrice.setVisibility(View.VISIBLE);
                                // The original price is shown converted with priceToFen plus the
                                // currency suffix, e.g. "99" shows as 9900 followed by the suffix.
                                tvOldPrice.setText(priceToFen(courseInfo_.getPrice()) + getString(R.string.jtb_coursedetailsactivity_01));
                            } else {
                                tvOldPrice.setVisibility(View.GONE);
                            }
                            //优惠
                            if (courseInfo_.getPreferentialTips() == null || "".equals(courseInfo_.getPreferentialTips())) {
                                tvGoodsOdds.setVisibility(View.GONE);
                            } else {
                                tvGoodsOdds.setVisibility(View.VISIBLE);
                                tvGoodsOdds.setText(courseInfo_.getPreferentialTips() == null ? "" : courseInfo_.getPreferentialTips());
                            }
                            bindCourseTimes(courseInfo_);
                            //现在价
                            tvCourserPrice.setText(buildPriceSpan(priceToFen(courseInfo_.getDiscount())));
                            //在学人数
                            tvLearnsNum.setText(courseInfo_.getSale() > 0 ? (getString(R.string.jtb_coursedetailsactivity_02) + courseInfo_.getSale()) : "--");
                            //课程介绍
                             courseDes.setText(courseInfo_.getCourseName() != null ? courseInfo_.getCourseName() : "");
                             //收藏
                            collectFlag=String.valueOf(courseInfo_.getIsCollection());
                            if (courseInfo_.getIsCollection()==1) {
                                imgCollect.setBackgroundResource(R.drawable.img_collected_course);
                            } else {
                                imgCollect.setBackgroundResource(R.drawable.img_uncollect_cousre);
                            }
                            courseStatus=courseInfo_.getStatus();
                            // The status drives both the button label here and the branch taken in
                            // onViewClicked when the button is tapped.
                            updateBuyButton(courseStatus);

                            // An undercarriage value of 0 replaces the video, buy bar and
                            // refreshable content with the empty view; any other value shows them.
                            if(courseInfo_.getIsUndercarriage()==0){
                                emptyView.setVisibility(View.VISIBLE);
                                rlVideo.setVisibility(View.GONE);
                                rlBuy.setVisibility(View.GONE);
                                refreshLayout.setVisibility(View.GONE);
                            }else{
                                emptyView.setVisibility(View.GONE);
                                rlVideo.setVisibility(View.VISIBLE);
                                rlBuy.setVisibility(View.VISIBLE);
                                refreshLayout.setVisibility(View.VISIBLE);
                            }

                            // Tabs are rebuilt only when the course has at least one info type;
                            // with none, whatever the pager showed before is left in place.
                            if (courseInfo_.getInfoTypes() != null && courseInfo_.getInfoTypes().size() > 0) {
                                // Type 8 shows the description title and hides the tab strip,
                                // while the pager is still filled by setupTabs below.
                                if(courseInfo_.getType()==8){
                                    View txt_course_desc_title=findViewById(R.id.txt_course_desc_title);
                                    if(txt_course_desc_title!=null) txt_course_desc_title.setVisibility(View.VISIBLE);
                                    slidingTabLayout.setVisibility(View.GONE);
                                }
                                setupTabs(courseInfo_.getInfoTypes(), courseInfo_.getDisplayType());
                            }
                            // For type 8 the counts line is hidden here, after bindCourseTimes may
                            // have made it visible.
                            if(courseInfo_.getType()== 8){
                                courseTimes.setVisibility(View.GONE);
                            }

                            // Fetch specs
                            loadCourseSpecs();
                        } else {
                            LoadingDialogs.dismiss(loadDialog);
                        }
                    }

                    // The base handling runs first, then the message is shown as a toast and the
                    // dialog is closed, since loadCourseSpecs will not run.
                    @Override
                    public void onNetError(int errCode, String msg) {
                        super.onNetError(errCode, msg);
                        AppUtils.postToast(msg);
                        LoadingDialogs.dismiss(loadDialog);
                    }
                });
    }

    /**
     * Fills the specs list read by the shopping dialog and the direct order in onViewClicked.
     */
    private void loadCourseSpecs() {
        LoadingDialogs.show(loadDialog);
        ApiClients.getIpService().courseSpec(courseId)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new ApiObserver<ArrayList<CourseSpecBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposables(d);
                    }

                    @Override
                    public void onSuccess(ArrayList<CourseSpecBean> data) {
                        // An empty or null result leaves the previous specs untouched; only a
                        // non-empty list replaces them.
                        if (data != null && data.size() > 0) {
                            specs.clear();
                            specs.addAll(data);
                        }
                    }

                    @Override
                    public void onFinal() {
                        super.onFinal();
                        LoadingDialogs.dismiss(loadDialog);
                    }
                });
    }

    /**
     * Builds the counts line from question, video and kg counts, choosing which counts appear by
     * displayType, then stores a combined text in the timesText field.
     */
    private void bindCourseTimes(CourseInfo courseInfo_) {

        // 根据 displayType 显示不同的文案
        String timesText;

        // Values 1 to 7 each select a different set of counts; any other value, including 0, falls
        // to default, which builds the same text as case 2.
        switch (courseInfo_.getDisplayType()) {
            case 1:
                timesText = getString(R.string.jtb_coursedetailsactivity_03) + courseInfo_.getQuestionCount() +getString(R.string.jtb_coursedetailsactivity_04)
                        + courseInfo_.getVideoCount() +getString(R.string.jtb_coursedetailsactivity_05);
                break;

            case 2:
                timesText = getString(R.string.jtb_coursedetailsactivity_03) + courseInfo_.getQuestionCount() +getString(R.string.jtb_coursedetailsactivity_04)
                        + courseInfo_.getVideoCount() +getString(R.string.jtb_coursedetailsactivity_06)
                        + courseInfo_.getKgCount() + getString(R.string.jtb_coursedetailsactivity_07);
                break;

            case 3:
                timesText = getString(R.string.jtb_coursedetailsactivity_03)
                        + courseInfo_.getVideoCount() +getString(R.string.jtb_coursedetailsactivity_06)
                        + courseInfo_.getKgCount() + getString(R.string.jtb_coursedetailsactivity_07);
                break;

            case 4:
                timesText = getString(R.string.jtb_coursedetailsactivity_03) + courseInfo_.getQuestionCount() +getString(R.string.jtb_coursedetailsactivity_04)
                        + courseInfo_.getKgCount() + getString(R.string.jtb_coursedetailsactivity_07);
                break;

            case 5:
                timesText = getString(R.string.jtb_coursedetailsactivity_03)
                        + courseInfo_.getVideoCount() +getString(R.string.jtb_coursedetailsactivity_05);
                break;

            case 6:
                timesText = getString(R.string.jtb_coursedetailsactivity_03) + courseInfo_.getQuestionCount() +getString(R.string.jtb_coursedetailsactivity_08);
                break;

            case 7:
                timesText = getString(R.string.jtb_coursedetailsactivity_03)
                        + courseInfo_.getKgCount() + getString(R.string.jtb_coursedetailsactivity_07);
                break;

            default:
                timesText = getString(R.string.jtb_coursedetailsactivity_03) + courseInfo_.getQuestionCount() +getString(R.string.jtb_coursedetailsactivity_04)
                        + courseInfo_.getVideoCount() +getString(R.string.jtb_coursedetailsactivity_06)
                        + courseInfo_.getKgCount() + getString(R.string.jtb_coursedetailsactivity_07);
                break;
        }

        courseTimes.setText(timesText);

        // The line is hidden only when all three counts are zero, even if the chosen displayType
        // would show just one of them.
        if (courseInfo_.getQuestionCount() == 0 && courseInfo_.getVideoCount() == 0 && courseInfo_.getKgCount() == 0) {
            courseTimes.setVisibility(View.GONE);
        } else {
            courseTimes.setVisibility(View.VISIBLE);
        }

        // 总内容 = 课程时长信息 + 现价信息
        this.timesText = courseTimes.getText().toString() + "\n" + priceToFen(courseInfo_.getDiscount()) + getString(R.string.jtb_coursedetailsactivity_01);
    }

    /**
     * Status 4 disables the button and greys its text; status 1 and every other value keep it
     * enabled with their own labels, e.g. status 2 gets the third label.
     */
    private void updateBuyButton(int status) {
        TextView button = this.tvCourserDo;
        // The field is checked for null before any use, so a layout without the button leaves this
        // method doing nothing.
        if (button == null) {
            return;
        }
        boolean disabled = status == 4;
        button.setEnabled(!disabled);
        tvCourserDo.setTextColor(mContext.getResources()
                .getColor(disabled ? R.color.color_text_muted : R.color.btn_primary_text));
        if (disabled) {
            tvCourserDo.setText(R.string.copy_java_course_details_activity_002);
        } else if (status == 1) {
            tvCourserDo.setText(R.string.copy_java_course_details_activity_001);
        } else {
            tvCourserDo.setText(R.string.copy_java_course_details_activity_003);
        }
    }

    // 试看轮询
    private android.os.Handler handler;
    private Runnable pollRunnable;
    /**
     * Elapsed-realtime base for the 30-minute limit; reset each time polling is scheduled.
     */
    private long tryStartTime;

    private int dpToPx(int dp) {
        // Adds 0.5 before truncating to round to the nearest pixel: 12 dp at density 1.5 gives
        // 18.5, which becomes 18.
        return (int) (getResources().getDisplayMetrics().density * dp + 0.5f);
    }

    /**
     * Click handler for the try-end bar's call-to-action button.
     */
    private   void   onTryUnlockClick(View v)
    {
        boolean routed = false;
        // A non-empty source code from Perm930Gate routes to its member center; an exception or an
        // empty code leaves routed false and sends the user to the VIP center with "video_try".
        try {
            String code = cn.pribetra.app.system.activity.perm.Perm930Gate.getSourceCode();
            if (code != null && !code.isEmpty()) {
                cn.pribetra.app.system.activity.perm.Perm930Gate.openMemberCenter(this);
                routed = true;
            }
        } catch (Throwable t) {
            cn.pribetra.app.uilts.LogUtils.logIgnored(t);
        }
        // Fallback: no source code → VIP center
        if (!routed) {
            cn.pribetra.app.container.VipTouch.goVipCenter(this, "video_try");
        }
    }

    /**
     * Closes the bar through VipTouch using the same touch key that was marked when the bar was
     * shown.
     */
    private static void closeTryEndOverlay(String touchKey, LinearLayout bar, View v) {
        VipTouch.close(touchKey, bar);
    }

    /**
     * Polls the playback position every second; once 60 s have been played the try-end bar is shown.
     * Polling gives up after 30 minutes.
     */
    private void scheduleTryEnd() {
        try {
            // Nothing is polled when CoinManager already reports unlocked, or when VipTouch
            // decides the try prompt should not be shown for this key.
            if (CoinManager.isUnlocked(this)) {
                return;
            }
            final String touchKey = VipTouch.touchVideoTry();
            if (!VipTouch.shouldShow(this, touchKey)) {
                return;
            }
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            // Removing the previous runnable ensures that a second onPrepared call leaves only one
            // poller running.
            if (pollRunnable != null) {
                handler.removeCallbacks(pollRunnable);
            }
            tryStartTime = SystemClock.elapsedRealtime();
            pollRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (isFinishing()) {
                            return;
                        }
                        int position;
                        try {
                            // A failure while reading the position counts as position 0, so
                            // polling continues instead of stopping.
                            position = (int) detailPlayer.getGSYVideoManager().getCurrentPosition();
                        } catch (Throwable t) {
                            LogUtils.logIgnored(t);
                            position = 0;
                        }
                        // 60000 is milliseconds of playback position, i.e. 60 s; reaching it shows
                        // the bar once and ends polling.
                        if (position >= 60000L) {
                            showTryEndOverlay(touchKey);
                            return;
                        }
                        // Compares wall-clock time since scheduling, not playback time, so a
                        // paused video still stops being polled after 1800000 ms.
                        if (SystemClock.elapsedRealtime() - tryStartTime > 1800000L) {
                            return;
                        }
                        handler.postDelayed(this, 1000L);
                    } catch (Throwable t) {
                        Log.w("CourseDetails", "try poll failed: " + t);
                    }
                }
            };
            handler.postDelayed(pollRunnable, 1000L);
        } catch (Throwable t) {
            Log.w("CourseDetails", "scheduleTryEnd failed: " + t);
        }
    }

    /**
     * Builds the try-end bar in code and pins it to the bottom of the player; it is added to the
     * player view, not to the activity layout.
     */
    private void showTryEndOverlay(final String touchKey) {
        try {
            // Checks unlock again because it may have changed during polling; a finishing activity
            // also gets no bar.
            if (isFinishing() || CoinManager.isUnlocked(this)) {
                return;
            }
            // The touch is marked as shown before the views are built, so it counts even if
            // building the bar fails.
            VipTouch.markShown(touchKey);
            final LinearLayout bar = new LinearLayout(this);
            bar.setOrientation(LinearLayout.HORIZONTAL);
            bar.setBackgroundResource(R.drawable.bg_card_module_v2);
            int padding = dpToPx(12);
            bar.setPadding(padding, padding, padding, padding);
            TextView title = new TextView(this);
            // A width of 0 with weight 1 lets the title take all the space left by the button and
            // the close icon.
            title.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            title.setText(UiLabels.copy2(this, "course_details", "try_end_title", R.string.copy_video_try_title));
            title.setTextColor(getResources().getColor(R.color.color_text_strong));
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ts_aux));
            bar.addView(title);
            TextView cta = new TextView(this);
            cta.setBackgroundResource(R.drawable.bg_chip_gold_v2);
            cta.setPadding(padding, padding / 2, padding, padding / 2);
            String sourceCode = "";
            try {
                sourceCode = cn.pribetra.app.system.activity.perm.Perm930Gate.getSourceCode();
            } catch (Throwable t) {
                LogUtils.logIgnored(t);
            }
            // When Perm930Gate provides a source code, the button uses the formatted string with
            // it; otherwise it uses the configured label or its fallback.
            cta.setText(sourceCode != null && !sourceCode.isEmpty() ? getString(R.string.copy_video_try_cta_fmt, sourceCode)
                    : UiLabels.copy2(this, "course_details", "try_end_cta", R.string.copy_video_try_cta));
            cta.setTextColor(getResources().getColor(R.color.color_gold_deep));
            cta.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ts_aux));
            cta.setTypeface(null, Typeface.BOLD);
            cta.setOnClickListener(this::onTryUnlockClick);
            bar.addView(cta);
            ImageView close = new ImageView(this);
            // The close icon has a 44 dp square touch area, with 16 dp padding on each side around
            // the image.
            close.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(44), dpToPx(44)));
            close.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
            close.setImageResource(R.drawable.ic_close_v2);
            close.setColorFilter(getResources().getColor(R.color.color_text_sub));
            close.setContentDescription(getString(R.string.copy_vip_touch_close));
            close.setOnClickListener(v -> closeTryEndOverlay(touchKey, bar, v));
            bar.addView(close);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM;
            detailPlayer.addView(bar, params);
        } catch (Throwable t) {
            Log.w("CourseDetails", "showTryEndOverlay failed: " + t);
        }
    }

    /**
     * Gives the orientation helper the back press first, then leaves fullscreen if the player is
     * in it; only when neither applies does the activity handle it normally.
     */
    @Override
    public void onBackPressed() {

        // Let the player helper handle the back press first
        if (playerHelper != null) {
            playerHelper.handleBack();
        }
        
        // Stop here if the back press was consumed
        if (GSYVideoManager.backFromWindowFull(this)) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Declining only closes the dialog; agreeing opens MainActivity with FLAG_ACTIVITY_CLEAR_TOP.
     */
    private void showAgreementDialog() {
        UserAgreementAndPolicyDialog dialog = new UserAgreementAndPolicyDialog(this);
        dialog.setDisagreementListener(dialog::dismiss);
        // Open MainActivity (home)
        dialog.setAgreementListener(() -> openMain());
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 兜底移除试看轮询
        try {
            // Removing the pending poll stops the runnable from running after the activity is
            // gone.
            if (handler != null && pollRunnable != null) {
                handler.removeCallbacks(pollRunnable);
            }
        } catch (Throwable t) {
            cn.pribetra.app.uilts.LogUtils.logIgnored(t);
        }

        EventBus.getDefault().unregister(this);
        // The player is released only after it has been prepared; before preparation nothing is
        // released here.
        if (isPrepared) {
            if (detailPlayer != null) {
                detailPlayer.getCurrentPlayer().release();
            }
        }
        if (playerHelper != null) {
            playerHelper.destroy();
        }
    }

    @Override
    protected void onPause() {
        // The argsMissing path never set up the player, so both pause and resume go straight to
        // the superclass.
        if (argsMissing) { super.onPause(); return; }
        detailPlayer.getCurrentPlayer().onVideoPause();
        paused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (argsMissing) { super.onResume(); return; }

        detailPlayer.getCurrentPlayer().onVideoResume(false);
        paused = false;
        // The user id is re-read on each resume because onViewClicked may have opened
        // LoginActivity; net() then fetches again with the current id.
        userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");

        net();

        super.onResume();
    }



    @Subscribe(threadMode = ThreadMode.MainThread)
    public void CourseRefresh(CourseBuy courseBuy) {
        net();
    }
    private CourseInfo courseInfo;
    private String imgUrl;
    private String shareUrl;
    private String timesText;
    /**
     * One fragment per entry of infoTypes, at the same index; TabPagerAdapter reads the count from
     * infoTypes and the fragments from here, so both lists must stay the same size.
     */
    ArrayList<Fragment> tabFragments = new ArrayList<>();
    HashMap<String, String> paramMap = new HashMap<>();

    /**
     * Last status from course info; 0 until the first successful load, and 0 matches no case in
     * the buy branch.
     */
    private int courseStatus =0;// 状态

    @OnClick({R.id.img_back, R.id.img_collect,R.id.tv_courser_do,R.id.tv_service})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.img_collect:
                // Agreement is checked before login: without agreement the dialog is shown, and
                // with agreement but no user id the login screen opens.
                if (loggedIn == false) {
                    showAgreementDialog();
                    return;
                }
                if (userId == null || userId.equals("")) {
                    startActivity(new Intent(mContext, LoginActivity.class));
                    return;
                }
                // Any value other than "1" becomes "1", and "1" becomes "2"; the new value is what
                // requestCollect sends.
                if (collectFlag.equals("1")) {
                    collectFlag="2";
                } else  {
                    collectFlag="1";
                }
                requestCollect();
                break;
            case R.id.tv_service:
                if (loggedIn == false) {
                    showAgreementDialog();
                    return;
                }
                String phone = AppPreferences.getInstance().getStringOrDefault("app_service_phone", "");
                // With no cached phone the service info is fetched first, and the dialog opens
                // only after that fetch succeeds.
                if (phone == null || phone.equals("")) {
                    // Not cached yet: fetch it first
                    fetchCustomerService();
                    return;
                }
                showServiceDialog();
                break;
            case R.id.tv_courser_do://1去学习 2去报名 3下单
                if (loggedIn == false) {
                    showAgreementDialog();
                    return;
                }
                if (userId == null || userId.equals("")) {
                    startActivity(new Intent(mContext, LoginActivity.class));
                    return;
                }
                // Without loaded course info there is no model id or status to act on, so the tap
                // does nothing.
                if (courseInfo==null){
                    return;
                }
                // The current course's id, name, model id and image are saved to preferences
                // before any of the branches below run.
                AppPreferences.getInstance().putString("courseId" ,courseId);
                AppPreferences.getInstance().putString("courseName" ,courseName);
                AppPreferences.getInstance().putString("courseModelId" ,courseInfo.getCourseModelId());
                AppPreferences.getInstance().putString("imgUrl",imgUrl);
                // Status 1 opens learning on the selected tab, 2 opens the spec picker, and 3
                // orders the first spec directly, falling back to the picker when no specs are
                // loaded; any other status does nothing.
                switch (courseStatus) {
                    case 1:
                        LearnDetailsActivity.launch(CourseDetailsActivity.this, String.valueOf(courseInfo.getDisplayType()), courseId, currentTabName, 0, courseName, courseInfo.getCourseModelId(), imgUrl);
                        break;
                    case 2:
                        showShoppingDialog();
                        break;
                    case 3:
                        if (specs == null||specs.isEmpty()) {
                            showShoppingDialog();
                            return;
                        }
                        OrderCourseActivity.start(mContext, specs.get(0), courseId, courseName);
                        break;

                }
                break;

        }
    }

    /**
     * Sends the already-toggled collectFlag; on response code 0 the icon and toast follow that
     * flag, and other codes change nothing on screen.
     */
    private void requestCollect() {
        ApiClients.getIpService().courseCollect(userId, courseId, collectFlag).compose(RxSchedulers.<Data>ioToMain()).subscribe(new BaseObserver<Data>() {
            @Override
            public void onSubscribe(Disposable d) {
                addDisposables(d);
            }
            @Override
            public void onNext(Data data) {
                if(data.getCode()==0){
                    Context ctx = CourseDetailsActivity.this;
                    if (collectFlag.equals("1")) {
                        imgCollect.setBackgroundResource(R.drawable.img_collected_course);
                        AppUtils.postToast(ctx.getString(R.string.jtb_coursedetailsactivity_09));
                    } else {
                        imgCollect.setBackgroundResource(R.drawable.img_uncollect_cousre);
                        AppUtils.postToast(ctx.getString(R.string.jtb_coursedetailsactivity_10));
                    }
                }
            }});
    }
    /**
     * Starts as "2", so a tap before any course data arrives toggles it to "1".
     */
    private String collectFlag = "2";
    private void initShareDialog() {
        shareDialog = new ShareDialog(mContext);
        shareDialog.setShareBackListener(new ShareDialog.ShareBackListener() {
            @Override
            public void shareBack(int typeShare) {
                if (shareDialog != null && shareDialog.isShowing()) shareDialog.dismiss();
                // Type 0 also triggers a dismiss after the general one above.
                if (typeShare == 0) {
                    shareDialog.dismiss();
                }
            }
        });
    }

    /**
     * A new dialog is created on each call with the current specs; the chosen position indexes the
     * same specs list to start the order.
     */
    private void showShoppingDialog() {
        shoppingDialog = new ShoppingDialog(mContext, specs);
        shoppingDialog.show();
        //去下单
        shoppingDialog.setOnYesClickListener(new ShoppingDialog.onYesOnclickListener() {
            @Override
            public void onYesClick(int position) {
                OrderCourseActivity.start(mContext, specs.get(position), courseId, courseName);
                shoppingDialog.dismiss();
            }
        });
    }
    /**
     * Fragments come from tabFragments and titles from infoTypes at the same position.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {
            return tabFragments.get(position);
        }
        @Override
        public int getCount() {
            return infoTypes.size();
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return infoTypes.get(position).getName();
        }
    }
    List<CourseInfo.InfoTypesBean> infoTypes = new ArrayList<>();
    TabPagerAdapter pagerAdapter;
    /**
     * 根据 infoTypes 初始化 ViewPager + SlidingTabLayout
     */
    private void setupTabs(List<CourseInfo.InfoTypesBean> types, int displayType) {
        // Both lists are cleared and refilled together, so the index pairing between types and
        // fragments is rebuilt each time.
        infoTypes.clear();
        tabFragments.clear();
        infoTypes.addAll(types);

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

        for (int i = 0; i < types.size(); i++) {
            if (i == 0) {
                // 第一个 Tab 为课程介绍
                if (courseInfoFragment == null) {
                    courseInfoFragment = new CourseInfoFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("position_tab", i);
                    bundle.putString("course_id", courseId);
                    bundle.putString("tab_id", types.get(0).getId());
                    bundle.putString("detail", courseInfo.getDetail());
                    courseInfoFragment.setArguments(bundle);
                }
                tabFragments.add(courseInfoFragment);
            } else {
                // 其余 Tab 为视频列表
                videoInfoFragment = new VideoInfoFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("position_tab", i);
                bundle.putString("course_id", courseId);
                bundle.putString("user_share_img", imgUrl);
                bundle.putString("tab_id", types.get(i).getId());
                // Each video tab is told whether the course is bought, i.e. whether the status is
                // 1 when the tabs are built.
                bundle.putBoolean("isBuy", courseStatus == 1);
                bundle.putInt("displayType", displayType);
                videoInfoFragment.setArguments(bundle);
                tabFragments.add(videoInfoFragment);
            }
        }
        viewPager.setAdapter(pagerAdapter);
        slidingTabLayout.setViewPager(viewPager);

        // 监听 Tab 切换
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
            @Override
            public void onPageSelected(int position) {
                currentTabName = infoTypes.get(position).getName();
            }
            @Override
            public void onPageScrollStateChanged(int state) { }
        });
    }



    /**
     * Reads the phone and wx values cached in preferences by fetchCustomerService.
     */
    private void showServiceDialog() {
        String wx = AppPreferences.getInstance().getStringOrEmpty("app_service_wx");
        serviceDialog = new FrozenAccountDialog(mContext, "请联系客服",
                AppPreferences.getInstance().getStringOrEmpty("app_service_phone"), wx);
        serviceDialog.show();
    }

    private void fetchCustomerService() {
        ApiClients.getIpService().customerService("0")
                .compose(RxSchedulers.ioToMain())
                .subscribe(new ApiObserver<CustomerService>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposables(d);
                    }

                    @Override
                    public void onSuccess(CustomerService service) {
                        // Only non-empty phone and wx values are cached; the dialog is shown even
                        // when they are empty, and in that case the next tap fetches again.
                        if (service != null) {
                            if (!TextUtils.isEmpty(service.getPhone())) {
                                AppPreferences.getInstance().putString("app_service_phone", service.getPhone());
                            }
                            if (!TextUtils.isEmpty(service.getWx())) {
                                AppPreferences.getInstance().putString("app_service_wx", service.getWx());
                            }
                            showServiceDialog();
                        }
                    }
                });
    }


    /**
     * Sets the refresh indicator to the event's flag and always closes the loading dialog, which
     * also closes any dialog left open by net().
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void refreshController(RefrshControler refrshControler) {
        boolean status=refrshControler.isRefresh();
        if(refreshLayout!=null){
            refreshLayout.setRefreshing(status);
        }
        LoadingDialogs.dismiss(loadDialog);
    }
    @Override
    public void onRefresh() {
        // Tab 0 is the introduction fragment; any other index is looked up through the adapter.
        int currentTab = slidingTabLayout.getCurrentTab();
        if (currentTab == 0) {
            if (courseInfoFragment != null) {
                courseInfoFragment.onRefresh();
            }
        } else {
            // With FragmentPagerAdapter, instantiateItem returns the fragment already added for
            // that position, so the refresh goes to the fragment on screen.
            videoInfoFragment = (VideoInfoFragment) pagerAdapter.instantiateItem(viewPager, currentTab);
            if (videoInfoFragment != null) {
                // The video fragment the pager shows is given the selected tab's id before it
                // refreshes. The index comes from the tab strip and has to stay within infoTypes.
                videoInfoFragment.tabId = this.infoTypes.get(currentTab).getId();
                videoInfoFragment.courseId = this.courseId;
                // 下拉刷新时重置为首次加载
                videoInfoFragment.firstLoad = true;
                videoInfoFragment.onRefresh();
            }
        }
    }

    /**
     * Switches the player to the event's URL and starts playing it at once.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void refreshVideo(VideoPlaye videoPlaye){
        detailPlayer.setUp(videoPlaye.getUrl(),false, "");
        detailPlayer.startPlayLogic();
        detailPlayer.setImg(0);
    }
    /**
     * Set only by the pager's page listener and passed to LearnDetailsActivity when status is 1.
     */
    public String currentTabName="";
}
