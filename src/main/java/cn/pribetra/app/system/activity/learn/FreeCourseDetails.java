/*
 * Lists the free exercises of one course chapter and opens one when tapped. start packs the course
 * id, chapter id, chapter type and chapter name into the intent, and setup reads them back. net
 * and pull-to-refresh fetch the chapter's exams only when the type is 1. Fetched items are
 * filtered and shown through the adapter, while two overlay panels switch between the empty and
 * network-failure states, and tapping the failure panel retries. Without any intent extras, the
 * page shows an empty state with a back action and never loads.
 */
package cn.pribetra.app.system.activity.learn;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.OnClick;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.learn.FreeLearnSingleAdapter;
import cn.pribetra.app.container.ZeroQtyRows;
import cn.pribetra.app.entity.course.FreeExamSingle;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.ClickThrottle;
import cn.pribetra.app.uilts.SwipeRefreshStyler;

import com.chad.library.adapter.base.BaseQuickAdapter;

import de.greenrobot.event.EventBus;

import app.model2.ShowProgressEvent;
import app.ui.widget.EmptyStateHelper;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

public class FreeCourseDetails extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,BaseQuickAdapter.RequestLoadMoreListener {

    /**
     * Filled from intent extras in initUiAndListener and sent with every exam query; userId comes
     * from preferences and defaults to an empty string.
     */
    private String chapterId;
    private String courseId;
    private String chapterName;
    private String userId;

    /**
     * Only 1 triggers loading; this initial 1 is overwritten from the extras, where Bundle.getInt
     * gives 0 for a missing key.
     */
    private int chapterType = 1;
    private FreeLearnSingleAdapter adapter;
    /**
     * The same list instance is handed to the adapter, and loadExams clears and refills it in
     * place.
     */
    private List<FreeExamSingle.LstExamBean> exams;

    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.tv_ac_name)
    TextView tvAcName;
    @BindView(R.id.recycler)
    RecyclerView recycler;
    @BindView(R.id.swipe_refresh)
    SwipeRefreshLayout refreshLayout;

     /*各种状态布局*/
       @BindView(R.id.rl_free_empty)
    View rlFreeEmpty;
    @BindView(R.id.rl_free_netfail)
    View rlFreeNetfail;

    /**
     * bookOrSeq is stored as course_chapter_type, the value that net and onRefresh compare with 1.
     */
    public static void start(Context context, String courseId, String chapterId, int bookOrSeq, String chapterName){
        Intent intent = new Intent(context,FreeCourseDetails.class);
        intent.putExtra("course_id",courseId);
        intent.putExtra("course_chapter_id",chapterId);
        intent.putExtra("course_chapter_type",bookOrSeq);
        intent.putExtra("choose_chapter_name",chapterName);
        context.startActivity(intent);
    }

    /**
     * Never returns null, so callers can test isEmpty to detect a launch without extras.
     */
    private Bundle getArgsOrEmpty() {
        final Intent intent = getIntent();
        final Bundle extras = intent == null ? null : intent.getExtras();
        return extras == null ? new Bundle() : extras;
    }

    @Override
    public String getActivityTitle() {
        return "免费习题列表";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_free_course;
    }

    @Override
    protected void initUiAndListener() {
        final Bundle args = getArgsOrEmpty();
        // Returning here leaves the adapter and id fields unset, which is why net checks the same
        // condition before loading.
        if (args.isEmpty()) {
            final int titleRes = R.string.copy_page_args_missing;
            final int descRes = 0;
            EmptyStateHelper.showEmptyState(this, titleRes, descRes, R.string.copy_state_back, this::onBackClick);
            return;
        }
        userId = AppPreferences.getInstance().getStringOrDefault("user_id","");
        chapterType = args.getInt("course_chapter_type");
        courseId = args.getString("course_id");
        chapterId = args.getString("course_chapter_id");
        chapterName = args.getString("choose_chapter_name");

        exams = new ArrayList<>();
        adapter = new FreeLearnSingleAdapter(mContext, exams);
        recycler.setAdapter(adapter);
        adapter.setOnItemClickListener(this::onExamClick);
        SwipeRefreshStyler.setRefreshingWithMainColor(refreshLayout);
        // The spinner starts off; only the user's pull turns it on, and the load callbacks and
        // state panels turn it off.
        refreshLayout.setRefreshing(false);
        refreshLayout.setOnRefreshListener(this);

        tvAcName.setText(chapterName);
        imgBack.setOnClickListener(this::onImgBackClick);
    }

    @Override
    protected void net() {
        if (getArgsOrEmpty().isEmpty()) return;
        if (chapterType == 1){
            loadExams();
        }
    }

    @Override
    public void onRefresh() {
       // For other chapter types the pull ends at once, since nothing would load.
       if (chapterType != 1) {
           refreshLayout.setRefreshing(false);
           return;
       }
       loadExams();
    }

    /**
     * Queries the chapter's exams on an IO thread and handles the reply on the main thread; the
     * subscription is registered through addDisposables.
     */
    private void loadExams(){
        ApiClients.getIpService().queryExamSingle(userId,chapterId,courseId).compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<FreeExamSingle>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposables(d);
                    }

                    @Override
                    public void onSuccess(FreeExamSingle data) {
                        // Clearing first means a successful reply with no usable items leaves an
                        // empty list and the empty panel rather than stale rows.
                        exams.clear();
                        if (data != null && data.getLstExam() != null){
                            if (data.getLstExam().size() > 0){
                                // 只保留题目数量有效的习题
                                for (FreeExamSingle.LstExamBean e : data.getLstExam()) {
                                    // Null items are skipped before the question-count check.
                                    if (e != null && ZeroQtyRows.keepQty(e.getQuestionNum())) {
                                        exams.add(e);
                                    }
                                }
                            }
                        }
                        adapter.setNewData(exams);
                        if (exams.isEmpty()){
                            showEmpty();
                        } else {
                            showList();
                        }
                    }

                    @Override
                    public void onFinal() {
                        super.onFinal();
                        // The null check covers a callback that arrives after unbind has cleared
                        // the view fields.
                        if (refreshLayout != null) refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onNetError(int errorCode, String errorMsg) {
                        super.onNetError(errorCode, errorMsg);
                        // Every error code except 40009 shows the network-failure panel; 40009
                        // leaves the panels as they were.
                        if (errorCode != 40009){
                            showNetFail();
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        showNetFail();
                    }
                });
    }

      /**
     * 显示列表页面
     */
    private void showList() {
        // Only the two overlay panels are hidden; the list's own visibility is not changed here.
        rlFreeEmpty.setVisibility(View.GONE);
        rlFreeNetfail.setVisibility(View.GONE);
    }

    /**
     * 显示空状态页面
     */
    private void showEmpty() {
        rlFreeEmpty.setVisibility(View.VISIBLE);
        rlFreeNetfail.setVisibility(View.GONE);
        if (refreshLayout != null) refreshLayout.setRefreshing(false);
    }

    /**
     * 显示网络错误页面
     */
    private void showNetFail() {
        rlFreeNetfail.setVisibility(View.VISIBLE);
        rlFreeEmpty.setVisibility(View.GONE);
        if (refreshLayout != null) refreshLayout.setRefreshing(false);
    }

    private void onBackClick(View v) {
        finish();
    }

    private void onImgBackClick(View v) {
        finish();
    }

    private void onExamClick(BaseQuickAdapter adapter, View view, int position) {
        FreeExamSingle.LstExamBean bean = (FreeExamSingle.LstExamBean) adapter.getItem(position);
        // A ShowProgressEvent is posted on the default EventBus before the exam opens, and the
        // bean's id is used as the exam id.
        EventBus.getDefault().post(new ShowProgressEvent());
        openExam(bean.getId());
    }

    private void openExam(String id){
        SelmeTroActivity.startExam(mContext, 0, id);
    }

    @Override
    public void onLoadMoreRequested() {
    }

    @OnClick(R.id.rl_free_netfail)
    public void onNetfailClick(View view) {
        // ClickThrottle can drop rapid taps, on top of the debouncing listener the binding
        // installs; the retry then hides both panels and reruns net, which reloads only for
        // chapter type 1.
        if (!ClickThrottle.allowAction()) return;
        showList();
        net();
    }

}
