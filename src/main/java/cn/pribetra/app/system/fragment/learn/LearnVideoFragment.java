/*
 * Shows a course module's learning videos: a flowing row of category titles, a list below that
 * holds either plain video rows or chapters with their videos, and an embedded player above both.
 * onStart fetches the titles, and the title at selectedIndex decides whether loadSingleVideos or
 * loadManyVideos fills the list; either response loads its video into the player when the player
 * is in one of three states. Watch progress goes through saveProgress, which reads the player
 * position in seconds and, from 60 seconds on, posts it through updateVideoStatus. Title clicks,
 * pull-to-refresh, video clicks and VideoPlayEvent all call saveProgress before anything else, so
 * the outgoing video's progress is posted before the list reloads or the new video starts.
 */
package cn.pribetra.app.system.fragment.learn;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.OnClick;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.learn.LearnVideoManyAdapter;
import cn.pribetra.app.adapter.learn.LearnVideoSingleAdapter;
import cn.pribetra.app.adapter.learn.LearnVideoTitleAdapter;
import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.entity.learn.LearnVideoMany;
import cn.pribetra.app.entity.learn.LearnVideoSingle;
import cn.pribetra.app.entity.learn.LearnVideoTitle;
import cn.pribetra.app.entity.learn.ShareCourseBean;
import cn.pribetra.app.entity.learn.VideoChapterBean;
import cn.pribetra.app.system.activity.learn.DownVideoActivity;
import cn.pribetra.app.system.activity.learn.StudentCommentActivity;
import cn.pribetra.app.uilts.RowActions;
import cn.pribetra.app.uilts.ImageLoader;
import cn.pribetra.app.uilts.TextCompareUtils;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LoadingDialogs;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.uilts.SwipeRefreshStyler;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.uilts.EmptyUtils;
import cn.pribetra.app.view.FlowLayoutManager;
import cn.pribetra.app.view.video.GFVideoPlayer;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.shuyu.gsyvideoplayer.listener.LockClickListener;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import event.VideoPlayEvent;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import app.ui.listeners.EmptyVideoCallback;
import com.shuyu.gsyvideoplayer.player.IjkPlayerManager;
import com.shuyu.gsyvideoplayer.player.PlayerFactory;
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;
import com.shuyu.gsyvideoplayer.utils.Debuger;

import io.reactivex.disposables.Disposable;

import base.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.ui.widget.SpacingItemDecoration;

/**
 * 学习视频
 */
public class LearnVideoFragment extends BaseFragment {
    @BindView(R.id.gs_video_player)
    GFVideoPlayer detailPlayer;
    @BindView(R.id.recycler_learn_video)
    RecyclerView recyclerLearnVideo;
    @BindView(R.id.tv_down_learn)
    TextView tvDownLearn;
    @BindView(R.id.recycler_h)
    RecyclerView recyclerH;

    @BindView(R.id.swiperefreshlayout)
    SwipeRefreshLayout swiperefreshlayout;
    /**
     * 课程id
     */
    private String courseId;

    /**
     * 模块id
     */
    private String courseModelId;

    /**
     * 科目id
     */
    private String courseSubId;

    private ArrayList<String> urlList;

    /**
     * 用户id
     */
    private String userId;

    /**
     * Id of the video record the player currently holds; set by the detail responses, refreshVideo
     * and VideoPlayTask, and posted by saveProgress.
     */
    String userVideoId;

    /**
     * Backing list handed to titleAdapter on creation; later title results replace the adapter
     * data through setNewData rather than this list.
     */
    private List<LearnVideoTitle> titles;

    private LearnVideoTitleAdapter titleAdapter;

    /**
     * Created in onCreate, which runs before initView builds manyAdapter from it.
     */
    private List<MultiItemEntity> items;

    /**
     * 标题符合条件的视频列表 - 单个视频
     */
    private List<LearnVideoSingle.LstVideoBean> singleVideos;

    /**
     * 标题符合条件的视频列表 - 多个分组视频
     */
    private LearnVideoManyAdapter manyAdapter;

    /**
     * 封面
     */
    private ImageView thumbImageView;

    /**
     * Image URL from the arguments; initPlayer passes it to the player's first setUp, and
     * loadCover falls back to it when a video URL is missing.
     */
    private String userShareImg;

    /** Play tag of this page's player. */
    private final String pageTag = "LearnVideoFragment";

    /**
     * Created disabled in initPlayer; rotation is switched on once a video is prepared, follows
     * the lock button, and is released in onDestroy.
     */
    private OrientationUtils orientationUtils;

    /**
     * Set in onPrepared; onDestroy releases the player only once this is true.
     */
    private boolean prepared;

    /**
     * Set to true wherever the player is paused: in onPause and in setUserVisibleHint.
     */
    private boolean paused;

    HashMap<String, String> extraParams = new HashMap<>();

    private LearnVideoSingleAdapter singleAdapter;

    /**
     * 默认选中
     */
    private int selectedIndex = 0;

    /**
     * 需要保存的视频记录
     */
    private int currentProgress = 0;

    /**
     * 视图是否已初始化
     */
    private boolean created = false;

    /**
     * 同步进度时，视频当前状态
     */
    private int studyStatus = 0;

    /**
     * Built in initData from the share info counts and price.
     */
    private String shareInfo;

    private String courseName;

    @Override
    public String getTitle() {
        return "学习视频";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_learn_video;
    }

    @Override
    protected void initView() {
        // setUserVisibleHint saves progress on hide only after this flag is set, because
        // detailPlayer is bound from this point.
        created = true;
        // The check prevents a second registration when initView runs again; the registration
        // lasts until onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        titles = new ArrayList<>();
        initPlayer();
        // The spacing decoration is added only while the inherited initialized flag is still
        // false, and that flag is set just below.
        if (!initialized) {
            recyclerH.addItemDecoration(new SpacingItemDecoration(AppUtils.dpToPx(5.0F)));
        }
        recyclerH.setLayoutManager(new FlowLayoutManager(context, false));
        titleAdapter = new LearnVideoTitleAdapter(context, titles);
        recyclerH.setAdapter(titleAdapter);
        recyclerLearnVideo.setLayoutManager(new LinearLayoutManager(context));
        // Both list adapters are built here, but recyclerLearnVideo receives one only when a
        // detail response picks the flat or the chapter layout.
        singleAdapter = new LearnVideoSingleAdapter(context, singleVideos);
        manyAdapter = new LearnVideoManyAdapter(items);
        initialized = true;

        // Listeners are attached after the adapters and the player exist; each one calls
        // saveProgress before it switches content.
        singleAdapter.setOnItemClickListener(this::onSingleVideoClick);
        detailPlayer.setGSYVideoProgressListener(this::onVideoProgress);
        titleAdapter.setOnItemClickListener(this::onTitleClick);

        initSwipeRefresh();
    }

    /**
     * 查询课程信息
     */
    @Override
    protected void initData() {
        // Requests the share info for this user and module; a non-null result becomes shareInfo,
        // for example 12 exercise sets and 30 lessons give "共12套习题 | 30课时" followed by a line with
        // the cutoff price formatted by TextCompareUtils.toCentString and "学币".
        ApiClients.getIpService().queryShareCourseInfo(userId, courseModelId)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<ShareCourseBean>() {
                    @Override
                    public void onSuccess(ShareCourseBean data) {
                        if (data != null) {
                            shareInfo = "共" + data.getQuestionCount() + "套习题 | " + data.getVideoCount() + "课时 \n" +
                                    TextCompareUtils.toCentString(String.valueOf(data.getCutoffPrice())) + " 学币";
                        }
                    }

                    @Override
                    public void onFinal() {
                        // onFinal stops the refresh spinner and closes the loading dialog; the
                        // null check covers a view that has already been torn down.
                        super.onFinal();
                        if (swiperefreshlayout != null) {
                            swiperefreshlayout.setRefreshing(false);
                        }
                        LoadingDialogs.dismiss(loadingDialog);
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        // Passes the subscription to the base fragment's disposable tracking, as
                        // every request in this class does.
                        addDisposable(disposable);
                    }
                });
    }

    @Override
    protected void handleBundle(Bundle savedInstanceState) {

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The hint is set to visible before the base class runs; with true, setUserVisibleHint
        // takes its else branch and only pauses the player if it is already bound.
        setUserVisibleHint(true);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the course, module, subject, name and share image arguments; with no bundle, all
        // of them stay null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            courseId = bundle.getString("course_id");
            courseModelId = bundle.getString("course_model_id");
            courseName = bundle.getString("course_name");
            courseSubId = bundle.getString("course_sub_id");
            userShareImg = bundle.getString("user_share_img");
            // An empty module id falls back to the course id, because every request and the
            // download screen use courseModelId.
            if (EmptyUtils.isEmpty(courseModelId)) {
                courseModelId = courseId;
            }
        }
        // Reads the stored user id, or an empty string if none is stored; every request sends it.
        userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        urlList = new ArrayList<>();
        items = new ArrayList<>();
    }


    @Override
    public void onDestroy() {
        // The EventBus unregister pairs with the register in initView; the player is released only
        // if a video was ever prepared.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        created = false;
        if (prepared && detailPlayer != null) {
            detailPlayer.getCurrentPlayer().release();
        }
        if (orientationUtils != null) {
            orientationUtils.release();
        }
    }

    @Override
    public void onPause() {
        // Playback is paused here, and the progress is posted later in onStop.
        detailPlayer.getCurrentPlayer().onVideoPause();
        paused = true;
        super.onPause();


    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Titles reload on every start, so coming back to the screen refreshes the lists and the
        // player status text.
        loadVideoTitles();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Posts progress without reloading, because the fragment is leaving the screen.
        saveProgress(false);
    }

    @OnClick({R.id.tv_down_learn, R.id.tv_comment})
    public void onViewClicked(View view) {
        // The comment button opens StudentCommentActivity with the course id; the download button
        // opens DownVideoActivity for this module with the "subject" type.
        switch (view.getId()) {

            case R.id.tv_comment:
                Intent intent =new Intent(context,StudentCommentActivity.class);
                intent.putExtra("course_id",courseId);
                context.startActivity(intent);
                break;
            case R.id.tv_down_learn:
                DownVideoActivity.start(context, courseModelId, "subject");
                break;

        }


    }


    /**
     * 刷新单个/多个视频信息
     */
    private void onTitleClick(BaseQuickAdapter adapter, View view, int position) {
        // The current video's progress is saved with a reload before the selection moves to the
        // tapped title.
        saveProgress(true);
        LearnVideoTitle item = (LearnVideoTitle) adapter.getItem(position);
        //刷新选中
        selectedIndex = position;
        titleAdapter.setSelectedPosition(position);
        titleAdapter.notifyDataSetChanged();

        // listType "1" selects the flat list; any other value loads the chapter list.
        boolean isSingle = "1".equals(item.getListType()) ? true : false;
        String titleId = item.getId();
        if (isSingle) {
            loadSingleVideos(titleId);
        } else {
            loadManyVideos(titleId);
        }
    }

    /**
     * 同步播放视频进度
     */
    private void onVideoProgress(int progress, int secProgress, int currentPosition, int duration) {
        // Converts the player position from milliseconds to seconds, e.g. 95,400 ms gives 95;
        // saveProgress later reads the position again from the video manager.
        currentProgress = (int) (currentPosition / 1000);
    }

    /**
     * 点击单个视频后播放
     */
    private void onSingleVideoClick(BaseQuickAdapter adapter, View view, int position) {
        // A null row is ignored. A null coin cost counts as 0, and the source id uses videoId when
        // it is non-empty, otherwise the row id; playback happens in VideoPlayTask, which is
        // handed to RowActions.openRowWithGate together with the cost and labels.
        LearnVideoSingle.LstVideoBean video = (LearnVideoSingle.LstVideoBean) adapter.getItem(position);
        if (video == null) {
            return;
        }
        int bill = video.getCoinCost() == null ? 0 : video.getCoinCost();
        String billLabel ="查看";
        String variant = "video";
        String sourceId = video.getVideoId() != null && !video.getVideoId().isEmpty()
                ? video.getVideoId() : video.getId();
        RowActions.openRowWithGate(context, "video_view", "查看视频",bill, billLabel, variant, sourceId,new VideoPlayTask(this,video));
    }

    /**
     * 刷新数据
     */
    private void refreshData() {
        // Pull-to-refresh only saves progress with fresh set; saveProgress triggers the reload
        // itself, either straight away under 60 seconds or after the status update ends.
        saveProgress(true);
    }

    /**
     * 刷新课程状态
     *
     * @param studyStatus 视频状态
     */
    private void updateVideoStatus(int studyStatus, String userVideoId, int videoTime, boolean fresh) {
        // Posts the study status, the record id and the seconds watched; the response body is not
        // used, and the reset and optional reload happen in onFinal.
        network.ApiClients.getIpService()
                .modifyVideoStatus(studyStatus, userVideoId, videoTime)
                .compose(network.RxSchedulers.ioToMain())
                .subscribe(new network.BaseObserver<Data>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        LearnVideoFragment.this.addDisposable(disposable);
                    }

                    @Override
                    public void onNext(Data data) {

                    }
                    @Override
                    public void onFinal() {
                        // Clears the held progress once the request has finished, then reloads
                        // titles only when the caller asked for a refresh.
                        currentProgress = 0;
                        if (fresh) {
                            loadVideoTitles();
                        }
                    }
                });
    }

    /**
     * 查询视频信息 - 剧集
     * <p>
     * 详情接口
     *
     * @param titleId 标题id
     */
    private void loadManyVideos(String titleId) {
        // Loads the chapter layout for a title; the chapter adapter is installed on every non-null
        // response, even when it has no chapters.
        ApiClients.getIpService().queryVideoMany(userId, titleId, courseModelId)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<LearnVideoMany>() {

                    @Override
                    public void onFinal() {
                        super.onFinal();
                        if (swiperefreshlayout != null) {
                            swiperefreshlayout.setRefreshing(false);
                        }
                        LoadingDialogs.dismiss(loadingDialog);
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addDisposable(disposable);
                    }

                    @Override
                    public void onSuccess(LearnVideoMany data) {
                        if (data == null) {
                            return;
                        }
                        recyclerLearnVideo.setAdapter(manyAdapter);
                        if (data.getLstVideoChapter() != null && data.getLstVideoChapter().size() > 0) {
                            manyAdapter.setVideo(data);
                            // Chapters with their videos attached as sub-items become the adapter
                            // data, and the chapter indicated by getIsTop is then expanded.
                            manyAdapter.setNewData(buildChapterItems(data.getLstVideoChapter()));
                            manyAdapter.expand(data.getIsTop());
                        }

                        //当未播放时，自动定位到当前播放
                        if (detailPlayer != null && (
                                detailPlayer.getCurrentState() == 0 ||
                                detailPlayer.getCurrentState() == 7 ||
                                detailPlayer.getCurrentState() == 6)) {
                            // The response's current video replaces the player source and its user
                            // video id becomes the record that saveProgress posts.
                            detailPlayer.setUp(data.getVideoUrl(), false, data.getTitle());
                            userVideoId = data.getUserVideoId();
                            // Status 1 shows the start label, status 3 shows the finished label,
                            // and any other value shows the continue label with the title and
                            // passes the watch time to the player.
                            if (data.getStatus() == 1) {
                                detailPlayer.setStatus("开始学习");
                            } else if (data.getStatus() != 3) {
                                detailPlayer.setStatus("继续学习：" + data.getTitle());
                                detailPlayer.setTopVideoWatchTime(data.getWatchVideoTime());
                            } else {
                                detailPlayer.setStatus("已学完，点击重学");
                            }
                            // The cover comes from the video URL, or from the share image when the
                            // URL is missing.
                            loadCover(data.getVideoUrl());
                        }
                    }
                });
    }

    /**
     * 查询视频信息 - 单个
     * <p>
     * 详情接口
     *
     * @param titleId 标题id
     */
    private void loadSingleVideos(String titleId) {
        // Loads the flat layout for a title; unlike the chapter path, the adapter is installed
        // before the null check, so even a null response shows the flat list.
        ApiClients.getIpService().queryVideoSingle(userId, titleId, courseModelId)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<LearnVideoSingle>() {

                    @Override
                    public void onFinal() {
                        super.onFinal();
                        if (swiperefreshlayout != null) {
                            swiperefreshlayout.setRefreshing(false);
                        }
                        LoadingDialogs.dismiss(loadingDialog);
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addDisposable(disposable);
                    }

                    @Override
                    public void onSuccess(LearnVideoSingle data) {
                        recyclerLearnVideo.setAdapter(singleAdapter);
                        if (data == null) {
                            return;
                        }
                        // A null or empty list leaves the adapter's previous rows in place.
                        if (data.getLstVideo() != null && data.getLstVideo().size() > 0) {
                            singleAdapter.setVideo(data);
                            singleAdapter.setNewData(data.getLstVideo());
                        }

                        //当未播放时，自动定位到当前播放
                        if (detailPlayer != null && (
                                detailPlayer.getCurrentState() == 0 ||
                                detailPlayer.getCurrentState() == 7 ||
                                detailPlayer.getCurrentState() == 6)) {
                            detailPlayer.setUp(data.getVideoUrl(), false, data.getTitle());
                            userVideoId = data.getUserVideoId();
                            if (data.getStatus() == 1) {
                                detailPlayer.setStatus("开始学习");
                            } else if (data.getStatus() != 3) {
                                detailPlayer.setStatus("继续学习：" + data.getTitle());
                                detailPlayer.setTopVideoWatchTime(data.getWatchVideoTime());
                            } else {
                                detailPlayer.setStatus("已学完，点击重学");
                            }
                            loadCover(data.getVideoUrl());

                        }
                    }
                });
    }

    /**
     * 加载标题分类信息
     */
    private void loadVideoTitles() {
        // Logs the request parameters, then fetches the category titles for this user and module.
        LogUtils.logVerbose("LearnVideoFragment", "netUser() /study/userVideo/getVideoCategory --> userId :"
                + userId + ", courseModelId : " + courseModelId);
        ApiClients.getIpService().queryLearnVideoTitle(userId, courseModelId)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<ArrayList<LearnVideoTitle>>() {

                    @Override
                    public void onFinal() {
                        super.onFinal();
                        if (swiperefreshlayout != null) {
                            swiperefreshlayout.setRefreshing(false);
                        }
                        LoadingDialogs.dismiss(loadingDialog);
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addDisposable(disposable);
                    }

                    @Override
                    public void onSuccess(ArrayList<LearnVideoTitle> data) {
                        // A null or empty result returns early, leaving the current titles, list
                        // and player untouched.
                        if (data == null || data.size() <= 0) {
                            return;
                        }
                        titleAdapter.setNewData(data);
                        // selectedIndex persists across reloads, so the previously chosen title
                        // stays highlighted and its videos are fetched again below.
                        titleAdapter.setSelectedPosition(selectedIndex);
                        if (recyclerH != null) {
                            recyclerH.setVisibility(View.VISIBLE);
                        }
                        if (data.get(selectedIndex).getListType().equals("1")) {
                            loadSingleVideos(data.get(selectedIndex).getId());
                        } else {
                            loadManyVideos(data.get(selectedIndex).getId());
                        }
                    }
                });
    }

    /**
     * 初始化下拉刷新
     */
    private void initSwipeRefresh() {

        // Styles the spinner, starts it hidden and makes a pull run refreshData.
        SwipeRefreshStyler.setRefreshingWithMainColor(swiperefreshlayout);
        swiperefreshlayout.setRefreshing(false);
        swiperefreshlayout.setOnRefreshListener(this::refreshData);
    }

    /**
     * 设置封面
     */

    private void loadCover(String url) {
        // Both null and the literal string "null" count as a missing URL; the fallback loads the
        // share image with Glide into the same thumbnail view.
        if (url != null && !url.equals("null")) {
            ImageLoader.loadCenterCropImage(context, url,thumbImageView,5L);
        } else {
            Glide.with(context).load(userShareImg).into(thumbImageView);

        }
    }

    /**
     * 保存学习进度
     *
     * @param fresh 刷新
     */
    void saveProgress(boolean fresh) {
        try {
            // The cast applies to the position before the division, so it is integer division on
            // milliseconds: 125,900 ms gives 125 seconds.
            currentProgress = (int) detailPlayer.getGSYVideoManager().getCurrentPosition() / 1000;
            // Under 60 seconds nothing is posted, and a refresh reloads titles directly; e.g. 45
            // seconds with fresh set only reloads, while 125 seconds posts first and reloads in
            // updateVideoStatus.
            if (currentProgress >= 60) {
                updateVideoStatus(studyStatus, this.userVideoId, currentProgress, fresh);
                LogUtils.logDebug("上传视频观看记录 userVideoId:" + this.userVideoId + ", currentUpdateProgress:" + currentProgress);
            } else {
                if (fresh) {
                    loadVideoTitles();
                }
            }
        } catch (Exception e) {
            // Any exception, for example when the player manager is not ready yet, is only logged,
            // and then no reload happens on that path.
            LogUtils.logDebug(e.getMessage());

        }


    }

    /**
     * 初始化视频播放器
     */
    private void initPlayer() {
        //设置旋转
        orientationUtils = new OrientationUtils(getActivity(), detailPlayer);
        //初始化不打开外部的旋转
        orientationUtils.setEnabled(false);
        //设置返回按键功能
        detailPlayer.setNeedShowWifiTip(false);
        // The back button is hidden and custom enlarge and shrink icons are set for the fullscreen
        // toggle.
        detailPlayer.getBackButton().setVisibility(View.GONE);
        detailPlayer.setEnlargeImageRes(R.drawable.img_video_enlarge);
        detailPlayer.setShrinkImageRes(R.drawable.img_video_shrink);
        // The fullscreen button rotates the screen first and then opens window fullscreen with the
        // action bar and status bar hidden.
        detailPlayer.getFullscreenButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //直接横屏
                orientationUtils.toggleOrientation();

                //第一个true是否需要隐藏actionbar，第二个true是否需要隐藏statusbar
                detailPlayer.startWindowFullscreen(context, true, true);
            }
        });
        // The fixed tag identifies this page's player until refreshVideo or VideoPlayTask replace
        // it with the video URL.
        detailPlayer.setPlayTag(pageTag);
        detailPlayer.setReleaseWhenLossAudio(false);
        detailPlayer.setShowFullAnimation(false);
        GSYVideoOptionBuilder gsyVideoOption = new GSYVideoOptionBuilder();
        // The thumbnail view is created here, and loadCover draws into it later, so initPlayer
        // must run before any video detail arrives.
        thumbImageView = new ImageView(context);
        thumbImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Sets the Ijk player manager through the static PlayerFactory before the first setUp.
        PlayerFactory.setManagerClass(IjkPlayerManager.class);
        // The first setUp uses the share image URL with no title, so the player has a source
        // before any video detail arrives.
        detailPlayer.setUp(userShareImg, false, "");
        detailPlayer.setThumbImageView(thumbImageView);
        // Touch gestures are on, auto-rotation and the lock to landscape are off, fullscreen
        // follows the video size, the lock button appears in fullscreen, and nothing is cached
        // during playback.
        gsyVideoOption.setIsTouchWiget(true).setRotateViewAuto(false)
                .setLockLand(false)
                .setAutoFullWithSize(true)
                .setShowFullAnimation(false)
                .setNeedLockFull(true)
                .setCacheWithPlay(false)
                .setVideoAllCallBack(new EmptyVideoCallback() {
                    //开始播放
                    @Override
                    public void onPrepared(String url, Object... objects) {
                        super.onPrepared(url, objects);
                        // Rotation is turned on only after a video is prepared, and the prepared
                        // flag lets onDestroy release the player.
                        orientationUtils.setEnabled(true);
                        prepared = true;

                    }


                    @Override
                    public void onQuitFullscreen(String url, Object... objects) {
                        super.onQuitFullscreen(url, objects);
                        Debuger.print("***** " + "onQuitFullscreen" + " **** " + objects[0]);
                        Debuger.print("***** " + "onQuitFullscreen" + " **** " + objects[1]);
                        if (orientationUtils != null) {
                            // Restores the orientation when fullscreen is left.
                            orientationUtils.handleBack();
                        }
                    }


                }).setLockClickListener(new LockClickListener() {
                    @Override
                    public void onClick(View view, boolean v) {

                        if (orientationUtils != null) {
                            // While the lock is on, rotation is disabled, and it is turned back on
                            // when the lock is released.
                            orientationUtils.setEnabled(!v);
                        }
                    }
                }).build(detailPlayer);
    }


    /**
     * 监听切换视频事件
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void refreshVideo(VideoPlayEvent event) {
        // Saves the outgoing video's progress with a reload first, then loads and starts the video
        // the event names.
        saveProgress(true);

        detailPlayer.setUp(event.getVideoUrl(), false, event.getTitle());
        detailPlayer.setPlayTag(event.getVideoUrl());
        userVideoId = event.getUserVideoId();
        detailPlayer.startPlayLogic();
        detailPlayer.setStatus("");
        // The watch time is scaled as minutes and the seek starts 30 seconds earlier, e.g. 5 gives
        // 5 × 60,000 − 30,000 = 270,000 ms; here it applies whatever the status.
        detailPlayer.setSeekOnStart(event.getWatchVideoTime() * 60 * 1000 - 30 * 1000);
    }


    @Override

    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);

        // When the fragment is hidden after initView, the player pauses and progress is saved
        // without a reload; in any other case the player only pauses, and only if it is bound.
        if (created && !isVisibleToUser) {
            detailPlayer.getCurrentPlayer().onVideoPause();
            paused = true;
            saveProgress(false);
        } else {
            if (detailPlayer != null) {
                detailPlayer.getCurrentPlayer().onVideoPause();
                paused = true;
            }
        }
    }


    /**
     * 格式化数据显示
     */
    public ArrayList<MultiItemEntity> buildChapterItems(List<VideoChapterBean> data) {
        // Each chapter is added to the result with its videos attached as sub-items, and only the
        // last video is flagged; for three videos the flags are false, false, true. The top-level
        // list holds only chapters, and the adapter shows the sub-items when a chapter is
        // expanded.
        ArrayList<MultiItemEntity> res = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            VideoChapterBean chapterBean = data.get(i);
            for (int j = 0; j < chapterBean.getUserVideos().size(); j++) {
                if (j == chapterBean.getUserVideos().size() - 1) {
                    chapterBean.getUserVideos().get(j).setLastOne(true);
                } else {
                    chapterBean.getUserVideos().get(j).setLastOne(false);
                }
                chapterBean.addSubItem(chapterBean.getUserVideos().get(j));
            }
            res.add(chapterBean);
        }
        return res;
    }
}
