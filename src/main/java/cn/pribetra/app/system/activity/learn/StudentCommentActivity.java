/*
 * Shows a paged list of student comments for one course, under a header with the average rating
 * and the total comment count. Setup reads the user and course ids, attaches the adapter to the
 * RecyclerView, and registers pull-to-refresh and load-more listeners, which both call the same
 * request method. Each successful response updates the header, then replaces the list for page 1
 * or appends to it. The shared page counter advances only when a page returns records, and an
 * empty page ends load-more.
 */
package cn.pribetra.app.system.activity.learn;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.comment.CourseCommentAdapter;
import cn.pribetra.app.entity.course.CommentCourseBean;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.uilts.SwipeRefreshStyler;
import cn.pribetra.app.view.EmptyView;
import cn.pribetra.app.view.StarRatingView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class StudentCommentActivity extends BaseActivity implements
        BaseQuickAdapter.RequestLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * 使用 recyclerView加载评论区界面
     */

    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.tv_course_rat)
    TextView tvCourseRat;
    @BindView(R.id.star_head_rating)
    StarRatingView starHeadRating;
    @BindView(R.id.tv_comment_num)
    TextView tvCommentNum;
    @BindView(R.id.recycler)
    RecyclerView recycler;
    @BindView(R.id.swipe_refresh)
    SwipeRefreshLayout swipeRefresh;

    private String userId;
    private String courseId;

    private CourseCommentAdapter adapter;
    /**
     * Backing list handed to the adapter when it is created; later pages reach the adapter through
     * setNewData and addData, not through this list.
     */
    private List<CommentCourseBean.CommentsBean.RecordsBean> comments;
    private EmptyView emptyView;
    /**
     * Groups thousands with commas and shows no decimals, so 12345 appears as 12,345 in the count
     * label.
     */
    private final DecimalFormat countFormat = new DecimalFormat("#,##0");

    private void closeActivity(View view) {
        finish();
    }

    /**
     * Accepts the average only if it parses and lies from 0 to 5. Null, blank, unparsable or
     * out-of-range text shows "--" in the auxiliary colour with zero stars. For example, "4.5"
     * shows 4.5 in gold with 4.5 stars, while "7" or "abc" fall back to "--".
     */
    private void showCourseRating(String avgComment) {
        float rating = -1f;
        boolean hasRating = false;
        if (avgComment != null && !avgComment.trim().isEmpty()) {
            try {
                rating = Float.parseFloat(avgComment.trim());
                hasRating = rating >= 0f && rating <= 5f;
            } catch (Exception e) {
                LogUtils.logIgnored(e);
            }
        }
        if (!hasRating) {
            tvCourseRat.setText("--");
            tvCourseRat.setTextColor(mContext.getResources().getColor(R.color.color_text_aux));
            starHeadRating.setRating(0f);
            return;
        }
        // Shows the trimmed original text rather than the parsed float, so "4.50" stays "4.50".
        tvCourseRat.setText(avgComment.trim());
        tvCourseRat.setTextColor(mContext.getResources().getColor(R.color.color_gold_deep));
        starHeadRating.setRating(rating);
    }

    @Override
    public String getActivityTitle() {
        return "学员评论";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_student_comment;
    }

    @Override
    protected void initUiAndListener() {
        userId = AppPreferences.getInstance().getStringOrEmpty("user_id");
        // With no extras the course id becomes an empty string, and that empty id is still sent in
        // the request.
        courseId = getIntent().getExtras() == null ? "" : getIntent().getExtras().getString("course_id");
        comments = new ArrayList<>();

        imgBack.setOnClickListener(this::closeActivity);
        starHeadRating.setEditable(false);
        starHeadRating.setStarSize(14f);
        recycler.setLayoutManager(new LinearLayoutManager(mContext));
        adapter = new CourseCommentAdapter(mContext, comments);
        recycler.setAdapter(adapter);

        // 下拉刷新
        SwipeRefreshStyler.setRefreshingWithMainColor(swipeRefresh);
        swipeRefresh.setRefreshing(false);
        swipeRefresh.setOnRefreshListener(this);

        // 加载更多
        adapter.setOnLoadMoreListener(this, recycler);

        // 设置空视图
        emptyView = new EmptyView(mContext);
        // The empty view is only built here; it is attached to the adapter later, when a response
        // is null or the network call fails.
        emptyView.setText(emptyView.getContext().getString(
                R.string.copy_java_student_comment_activity_001));
        emptyView.getGoHome().setVisibility(View.GONE);

    }

    @Override
    protected void net() {
        ApiClients.getIpService().courseComment(
                courseId,
                userId,
                pageNo,
                pageSize
        ).compose(RxSchedulers
                .ioToMain()).subscribe(new DataObserver<CommentCourseBean>() {

            @Override
            public void onSuccess(CommentCourseBean bean) {
                if (bean == null) {
                    adapter.setEmptyView(emptyView);
                    return;
                }
                showCourseRating(bean.getAvgComment());
                // The count line is hidden only when the first page reports zero comments;
                // otherwise it shows the formatted total followed by a suffix string.
                if (bean.getCommentNum() == 0 && pageNo == 1) {
                    tvCommentNum.setVisibility(View.GONE);
                } else {
                    tvCommentNum.setVisibility(View.VISIBLE);
                    tvCommentNum.setText("（" + countFormat.format(bean.getCommentNum()) + getString(
                            R.string.copy_java_student_comment_activity_002));
                }
                if (adapter == null) {
                    return;
                }
                // A page with no records stops further load-more. On page 1 the list is also
                // replaced with that empty or null result, so old comments do not remain after a
                // refresh.
                if (bean.getComments().getRecords() == null || bean.getComments().getRecords().isEmpty()) {
                    adapter.loadMoreEnd();
                    if (pageNo == 1) {
                        adapter.setNewData(bean.getComments().getRecords());
                    }
                    return;
                }
                adapter.loadMoreComplete();
                int page = pageNo;
                BaseQuickAdapter adapter = StudentCommentActivity.this.adapter;
                List<CommentCourseBean.CommentsBean.RecordsBean> bindList = bean.getComments().getRecords();
                if (page == 1) {
                    adapter.setNewData(bindList);
                } else {
                    adapter.addData(bindList);
                }
                // Because the counter advances only after records arrive, a failed or empty
                // request leaves the page unchanged for the next call.
                pageNo++;
            }

            @Override
            public void onNetError(int errCode, String errMsg) {
                super.onNetError(errCode, errMsg);
                // A network failure shows the empty view and marks load-more as failed; the
                // generic error path below only marks load-more as failed.
                adapter.setEmptyView(emptyView);
                adapter.loadMoreFail();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                adapter.loadMoreFail();
            }

            @Override
            public void onFinal() {
                super.onFinal();
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onSubscribe(Disposable d) {
                addDisposables(d);
            }
        });
    }

    @Override
    public void onLoadMoreRequested() {
        net();
    }

    @Override
    public void onRefresh() {
        // Resetting to page 1 makes the next success replace the list instead of appending to it.
        pageNo = 1;
        net();
    }
}
