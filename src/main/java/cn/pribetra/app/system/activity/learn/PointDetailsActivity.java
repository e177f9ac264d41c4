/*
 * Shows the knowledge points of one course chapter as pager pages, lets the user step between them
 * and mark the current one as mastered, and reports a point as watched when a countdown ends.
 * Launch values arrive as intent extras from start, and initUiAndListener copies them into fields
 * and gives the adapter the same points list object that loadKnowledgeDetails later refills in
 * place. The click handler, the timer and the network callbacks all index points with
 * currentIndex. The timer is restarted on each page change and cancelled in onDestroy.
 */
package cn.pribetra.app.system.activity.learn;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.pribetra.app.R;
import cn.pribetra.app.container.PackagingAttrs;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.entity.learn.KnowledgeDetails;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.uilts.SceneQuotaView;
import cn.pribetra.app.view.NoScrollViewPager;

import app.ui.widget.EmptyStateHelper;

import adapter.KnowledgePagerAdapter;

import network.ApiClients;
import network.BaseObserver;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class PointDetailsActivity extends BaseActivity {

    private KnowledgePagerAdapter adapter;

    /**
     * The same list instance is handed to the adapter, so it is cleared and refilled rather than
     * replaced. It stays null if initUiAndListener finds no launch arguments.
     */
    private List<KnowledgeDetails.LstKnowledgeDetailBean> points;


    /**
     * Zero-based index of the shown point; the page label shows it plus one, e.g. index 2 shows
     * "3".
     */
    private int currentIndex = 0;//默认是第一页

    /**
     * Defaults to "2", the purchase value for which loadKnowledgeDetails hides the mastered chip.
     */
    private String isPurchase = "2";


    private String userId;
    private String courseId;
    private String chapterId;
    private String chapterName;
    /**
     * Read from the user_knowledge_id extra; when it is null or empty the timer never reports
     * watching and a mastered tap sends nothing.
     */
    private String knowledgeId;

    /**
     * Counts down 15 seconds in one-second ticks.
     */
    private CountDownTimer watchTimer;
    private long countdownDuration = 15 * 1000L;

    /**
     * Puts the ids and the chapter name under the extra keys that initUiAndListener reads back;
     * any of them may be null.
     */
    public static void start(Context context, String course_id, String course_chapter_id, String course_chapter_name, String userKnowledgeId) {
        Log.i("KPath", "PointDetailsActivity.Start hit");
        Intent intent = new Intent(context, PointDetailsActivity.class);
        intent.putExtra("course_id", course_id);
        intent.putExtra("course_chapter_id", course_chapter_id);
        intent.putExtra("course_chapter_name", course_chapter_name);
        intent.putExtra("user_knowledge_id", userKnowledgeId);

        context.startActivity(intent);
    }

    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.tv_point_name)
    TextView tvPointName;
    @BindView(R.id.tv_point_page)
    TextView tvPointPage;
    @BindView(R.id.tv_total_page)
    TextView tvTotalPage;
    @BindView(R.id.view_pager)
    NoScrollViewPager viewPager;
    @BindView(R.id.tv_last_point)
    TextView tvLastPoint;
    @BindView(R.id.img_center)
    ImageView imgCenter;
    @BindView(R.id.img_last)
    ImageView imgLast;
    @BindView(R.id.img_next)
    ImageView imgNext;
    @BindView(R.id.tv_mastered)
    TextView tvMastered;
    @BindView(R.id.tv_next_point)
    TextView tvNextPoint;
    @BindView(R.id.ll_master)
    LinearLayout llMaster;

    /**
     * The timer is built here so watchTimer is non-null for every later start and cancel,
     * onDestroy included.
     */
    public PointDetailsActivity() {
        // Reports the current point as watched once the countdown reaches its last second
        watchTimer = new CountDownTimer(countdownDuration, 1000) {

            public void onTick(long millisUntilFinished) {
                // millisUntilFinished / 1000 is integer division, so the test holds only with
                // under 1000 ms left: 999 gives 0, 1500 gives 1. The list and id checks keep the
                // report from indexing an empty list or sending without an id.
                if(millisUntilFinished / 1000 < 1 && (PointDetailsActivity.this.points != null && PointDetailsActivity.this.points.size()>0) && PointDetailsActivity.this.knowledgeId != null && !PointDetailsActivity.this.knowledgeId.equals("")){
                    PointDetailsActivity.this.reportWatching();
                }
            }

            public void onFinish() {
            }

        };
    }


    @Override
    public String getActivityTitle() {
        return "知识点详情";
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_point_details;
    }

    /**
     * A disabled label gets the muted color and its icon drops to 40 percent opacity.
     */
    private void setNavState(TextView tv, ImageView img, boolean enabled) {
        tv.setEnabled(enabled);
        tv.setTextColor(mContext.getResources().getColor(enabled ? R.color.color_text_strong : R.color.color_text_muted));
        img.setAlpha(enabled ? 1.0f : 0.4f);
    }

    /**
     * Never returns null: a missing intent or missing extras yield an empty Bundle, so callers
     * only need isEmpty.
     */
    private Bundle getArgs() {
        Intent intent = getIntent();
        Bundle b = intent == null ? null : intent.getExtras();
        return b == null ? new Bundle() : b;
    }

    @Override
    protected void initUiAndListener() {
        Bundle args = getArgs();
        // With no extras, an empty state is shown whose button finishes the activity; fields, list
        // and adapter stay unset.
        if (args.isEmpty()) {
            EmptyStateHelper.showEmptyState(this, R.string.copy_page_args_missing, 0, R.string.copy_state_back,
                    v -> onCloseClicked(v));
            return;
        }
        userId = AppPreferences.getInstance().getStringOrEmpty("user_id");

        courseId = args.getString("course_id");
        chapterId = args.getString("course_chapter_id");
        knowledgeId = args.getString("user_knowledge_id");

        chapterName = args.getString("course_chapter_name");

        points = new ArrayList<>();

        imgBack.setOnClickListener(v -> onBackClicked(v));

        // The adapter starts over the still-empty list.
        adapter = new KnowledgePagerAdapter(mContext, points,userId,chapterId,knowledgeId);
        viewPager.setAdapter(adapter);
        if (chapterName != null) {
            tvPointName.setText(chapterName);
        }
    }

    private void onCloseClicked(View v) {
        finish();
    }

    private void onBackClicked(View v) {
        finish();
    }

    /**
     * Loads the chapter's points, sets chip visibility from the purchase flag and the total label,
     * and if the response has points, replaces the list and sets the label and navigation for the
     * first point.
     */
    private void loadKnowledgeDetails() {
        ApiClients.getInstance().queryKnowledgeDetails(userId, chapterId, knowledgeId, courseId).compose(RxSchedulers.applySchedulers()).subscribe(new DataObserver<KnowledgeDetails>() {
            @Override
            public void onSubscribe(Disposable d) {
                addDisposables(d);
            }

            @Override
            public void onSuccess(KnowledgeDetails data) {
                if (data != null) {
                    isPurchase = data.getIsPurchase();
                    if ("2".equals(data.getIsPurchase())) {
                        llMaster.setVisibility(View.GONE);
                    } else {
                        llMaster.setVisibility(View.VISIBLE);
                    }

                    // The total comes from getKnowledgeCount, not the list size, e.g. "/12".
                    tvTotalPage.setText("/" + String.valueOf(data.getKnowledgeCount()));

                    // A null or empty point list leaves the previous points and page state as they
                    // were.
                    if (data.getLstKnowledgeDetail() != null && data.getLstKnowledgeDetail().size() > 0) {
                        points.clear();
                        points.addAll(data.getLstKnowledgeDetail());
                        adapter.notifyDataSetChanged();
                        tvPointPage.setText("1");
                        refreshNavigation(0);
                    }
                }
            }
        });
    }

    /**
     * The parameter shadows the field; callers pass the field. With 3 points, index 0 enables only
     * next, index 2 only previous. Status "1" shows not mastered; any other value shows mastered.
     */
    private void refreshNavigation(int currentIndex) {
        if (points == null || points.size() <= 0) return;
        boolean hasPrev = currentIndex > 0;
        boolean hasNext = currentIndex < points.size() - 1;
        setNavState(tvLastPoint, imgLast, hasPrev);
        setNavState(tvNextPoint, imgNext, hasNext);
        if ("1".equals(points.get(currentIndex).getStatus())) {
            showNotMastered();
        } else {
            showMastered();
        }
    }

    private void markMastered() {
        // The point is captured before the request, so the response updates this item even if the
        // page changes meanwhile.
        final KnowledgeDetails.LstKnowledgeDetailBean point = points.get(currentIndex);
        ApiClients.getInstance().queryKnowledgeStatus(userId, chapterId, knowledgeId, point.getId())
                .compose(RxSchedulers.<Data>applySchedulers())
                .subscribe(new BaseObserver<Data>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposables(d);
                    }

                    @Override
                    public void onNext(Data data) {
                        if (data.getCode() == 0) {
                            // Storing "2" locally makes refreshNavigation show mastered when the
                            // user returns to this point; any code other than 0 shows the
                            // not-mastered look.
                            point.setStatus("2");
                            showMastered();
                            AppUtils.postToast(PointDetailsActivity.this.getString(R.string.copy_java_point_details_activity_003));
                        } else {
                            showNotMastered();
                        }
                    }
                });
    }

    /**
     * 已掌握态（表单化 mastered_on）。
     */
    private void showMastered() {
        // A non-null override text from the render config wins over the bundled string.
        String s = RenderConfigProvider.copyOverride(mContext, "relate_page", "mastered_on");
        tvMastered.setText(s != null ? s : tvMastered.getContext().getString(R.string.copy_java_point_details_activity_001));
        llMaster.setBackgroundResource(R.drawable.bg_chip_master_on_v2);
        tvMastered.setTextColor(PackagingAttrs.brandDeep(mContext));
        tvMastered.setTypeface(tvMastered.getTypeface(), android.graphics.Typeface.BOLD);
        // A disabled label fires no click, so an already mastered point cannot be sent again.
        tvMastered.setEnabled(false);
        imgCenter.setImageResource(R.drawable.ic_mastered);
    }

    /**
     * 未掌握态（表单化 mastered_off）。
     */
    private void showNotMastered() {
        String s = RenderConfigProvider.copyOverride(mContext, "relate_page", "mastered_off");
        tvMastered.setText(s != null ? s : tvMastered.getContext().getString(R.string.copy_java_point_details_activity_002));
        llMaster.setBackgroundResource(R.drawable.bg_chip_master_off_v2);
        tvMastered.setTextColor(mContext.getResources().getColor(R.color.color_text_sub));
        tvMastered.setTypeface(tvMastered.getTypeface(), android.graphics.Typeface.NORMAL);

        // Re-enabled so a tap can mark this point.
        tvMastered.setEnabled(true);
        imgCenter.setImageResource(R.drawable.ic_master_no);
    }

    /**
     * Does nothing without launch arguments. Otherwise it shows a delayed dialog and runs the
     * scene quota check for this chapter; only when allowed does it dismiss the dialog, start the
     * timer and load the details.
     */
    @Override
    protected void net() {
        if (getArgs().isEmpty()) {
            return;
        }

        String chapter = chapterId != null ? chapterId : "";

        final SceneQuotaView.PendingDialog pending =
                SceneQuotaView.showDelayedDialog(this, R.string.copy_content_locked_days);
        // An empty chapter passes null for both the target type and the target id.
        SceneQuotaView.checkSceneAndRun(this, "koujue_view", "查看看图", chapter.isEmpty() ? null : "knowledge",
                chapter.isEmpty() ? null : chapter,
                new SceneQuotaView.Allow() {
                    @Override
                    public void run() {
                        SceneQuotaView.cancelDelayedDialog(pending);
                        // The check can finish after the user has left, so no timer or request is
                        // started on a closing activity.
                        if (isFinishing() || isDestroyed()) return;
                        // A timer start failure is logged and ignored so the details still load.
                        try {
                            watchTimer.start();
                        } catch (Throwable th) {
                            LogUtils.logIgnored(th);
                        }
                        loadKnowledgeDetails();
                    }
                });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops later ticks from calling reportWatching after the activity is gone.
        watchTimer.cancel();
    }

    /**
     * Each page change cancels and restarts the timer, so a point is reported only after a full
     * countdown on it.
     */
    @OnClick({R.id.tv_last_point, R.id.tv_mastered, R.id.tv_next_point})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.tv_last_point:
                watchTimer.cancel();
                // At index 0 the pager is just kept on page 0.
                if (currentIndex != 0) {

                    viewPager.setCurrentItem(--currentIndex);
                } else {
                    viewPager.setCurrentItem(0);

                }
                tvPointPage.setText((currentIndex + 1) + "");
                refreshNavigation(currentIndex);
                watchTimer.start();
                break;

            case R.id.tv_mastered:
                // Taps before any points have loaded are ignored.
                if (points == null || points.size() <= 0) {
                    return;
                }

                if(knowledgeId != null && !knowledgeId.equals("")){
                    markMastered();
                }
                break;

            case R.id.tv_next_point:
                watchTimer.cancel();
                // On the last point the index stays put; the label and navigation are still
                // refreshed.
                if (currentIndex + 1 < points.size()) {
                    viewPager.setCurrentItem(++currentIndex);
                }
                tvPointPage.setText((currentIndex + 1) + "");
                refreshNavigation(currentIndex);
                watchTimer.start();
                break;
        }
    }

    /**
     * Sends the point at currentIndex when the tick fires, not the one shown when the timer
     * started; the response is ignored.
     */
    private void reportWatching() {
        ApiClients.getInstance().queryKnowledgeWacth(userId, chapterId, knowledgeId, points.get(currentIndex).getId())
                .compose(RxSchedulers.<Data>applySchedulers())
                .subscribe(new BaseObserver<Data>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposables(d);
                    }

                    @Override
                    public void onNext(Data data) {
                    }
                });
    }

}
