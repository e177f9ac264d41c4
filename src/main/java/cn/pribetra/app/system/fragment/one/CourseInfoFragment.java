/*
 * Shows a course's detail text or web page above a paged list of user comments, with the average
 * rating and comment count in a header. onCreate reads the course id, tab data and detail from the
 * fragment arguments. initViews builds the list, header and empty footer and shows the detail, and
 * loadData fetches one page of comments per call. pageNum is shared by loadData, onRefresh and the
 * load-more callback: it starts at 1 and goes up only after a full page arrives, and a value of 1
 * makes a response replace the list instead of appending to it.
 */
package cn.pribetra.app.system.fragment.one;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.comment.CourseCommentAdapter;
import cn.pribetra.app.entity.course.CommentCourseBean;
import cn.pribetra.app.entity.course.RefrshControler;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.uilts.WebViewHelper;
import cn.pribetra.app.view.StarRatingView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import de.greenrobot.event.EventBus;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import base.BaseFragment;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class CourseInfoFragment extends BaseFragment implements BaseQuickAdapter.RequestLoadMoreListener {

    @BindView(R.id.recycler)
    RecyclerView recyclerView;
    private String courseId, tabId;
    private int tabPosition;
    /**
     * Backing list handed to the adapter in initViews; later pages reach it through the adapter's
     * setNewData and addData.
     */
    private List<CommentCourseBean.CommentsBean.RecordsBean> comments;
    private CourseCommentAdapter commentAdapter;
    private String userId;
    private WebView webView;
    private TextView detailText;
    private TextView ratingText;
    private TextView commentNumText;
    private StarRatingView starRatingView;
    private View emptyView;
    private TextView emptyHintText;
    private String detail;

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_course_info;
    }

    @Override
    protected void initViews() {
        userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        comments = new ArrayList<>();

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        commentAdapter = new CourseCommentAdapter(context, comments);
        recyclerView.setAdapter(commentAdapter);
        commentAdapter.setOnLoadMoreListener(this, recyclerView);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent and added through addHeaderView, so the detail and rating
        // scroll together with the comments.
        View header = inflater.inflate(R.layout.layout_header_course_info, null);
        // The footer holds the empty-state hint that onSuccess shows only when the first page
        // reports zero comments.
        emptyView = inflater.inflate(R.layout.view_empyt_text, null);
        emptyHintText = emptyView.findViewById(R.id.tv_hint_error);

        webView = header.findViewById(R.id.webView);
        detailText = header.findViewById(R.id.course_detail_tv);
        // The WebView is set up here before showDetail, further down this method, may call loadUrl
        // on it.
        WebViewHelper.setupWebView(webView, getActivity());

        ratingText = header.findViewById(R.id.tv_course_rat);
        commentNumText = header.findViewById(R.id.tv_comment_num);
        starRatingView = header.findViewById(R.id.star_head_rating);
        starRatingView.setEditable(false);
        starRatingView.setStarSize(15f);

        commentAdapter.addHeaderView(header);
        commentAdapter.addFooterView(emptyView);

        // Starting from the first page makes the first response replace the adapter's data rather
        // than append to it.
        pageNum=1;

        showDetail();

        commentAdapter.notifyDataSetChanged();
    }

    /**
     * Accepts only a number from 0 to 5 inclusive; blank, unparsable or out-of-range text shows
     * "--" in the muted colour with empty stars. For example "4.5" shows a gold "4.5" and 4.5
     * stars, while "5.1" fails the range check and "NaN" fails every comparison, so both fall
     * back.
     */
    private void showRating(String avgComment) {
        boolean invalidRating = false;
        float rating = -1f;
        if (avgComment == null || avgComment.trim().isEmpty()) {
            invalidRating = true;
        } else {
            try {
                rating = Float.parseFloat(avgComment.trim());
                // only ratings between 0 and 5 are shown
                invalidRating = !(rating >= 0 && rating <= 5);
            } catch (Exception e) {
                invalidRating = true;
                LogUtils.logIgnored(e);
            }
        }

        if (invalidRating) {
            ratingText.setText("--");
            ratingText.setTextColor(getResources().getColor(R.color.color_text_aux));
            starRatingView.setRating(0f);
            return;
        }

        // Shows the trimmed source text rather than the parsed float, so "4.50" stays "4.50" on
        // screen.
        ratingText.setText(avgComment.trim());
        ratingText.setTextColor(getResources().getColor(R.color.color_gold_deep));
        starRatingView.setRating(rating);
    }

    /**
     * Does nothing when detail is null or empty. Text starting with "http" (which includes
     * "https") is loaded as a URL in the header WebView; anything else is rendered as HTML in the
     * TextView, which is only then made visible.
     */
    private void showDetail() {
        if (detail != null && detail.length() > 0) {
            if (!detail.startsWith("http")) {
                detailText.setText(Html.fromHtml(detail));
                detailText.setVisibility(View.VISIBLE);
            } else {
                webView.loadUrl(detail);// 加载网络链接
            }
        }
    }

    /**
     * Requests page pageNum of size pageSize for this course and user; each response updates the
     * header and the comment list.
     */
    @Override
    protected void loadData() {
        ApiClients.getIpService()
                .courseComment(courseId, userId, pageNum, pageSize)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<CommentCourseBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Hands the subscription to addDisposable from BaseFragment.
                        addDisposable(d);
                    }

                    @Override
                    public void onSuccess(CommentCourseBean response) {
                        if (response != null) {
                            showRating(response.getAvgComment());

                            // A zero count hides the count line only on page 1; on later pages the
                            // count stays visible.
                            if (response.getCommentNum() == 0 && pageNum == 1) {
                                commentNumText.setVisibility(View.GONE);
                                emptyHintText.setVisibility(View.VISIBLE);
                            } else {
                                commentNumText.setVisibility(View.VISIBLE);
                                emptyHintText.setVisibility(View.GONE);
                                // DecimalFormat "#,##0" groups thousands without decimals, so
                                // 12345 becomes "12,345", placed between two string resources.
                                commentNumText.setText(getString(R.string.copy_java_course_info_fragment_001) + (new DecimalFormat("#,##0").format(response.getCommentNum())) + getString(R.string.copy_java_course_info_fragment_002));
                            }

                            // Rating and count are already updated when this returns early; only
                            // the list is left untouched.
                            if (commentAdapter == null){
                                return;
                            }

                            // pageNum is read here before it is advanced below, so page 1 replaces
                            // the list and any later page is appended.
                            if (pageNum == 1) {
                                commentAdapter.setNewData(response.getComments().getRecords());
                            } else {
                                commentAdapter.addData(response.getComments().getRecords());
                            }

                            // A short page ends paging. With pageSize 10, a page of 10 records
                            // moves pageNum from 1 to 2 for the next request, while 7 records call
                            // loadMoreEnd and leave pageNum unchanged.
                            if (response.getComments().getRecords() == null || response.getComments().getRecords().isEmpty() || response.getComments().getRecords().size() < pageSize) {
                                commentAdapter.loadMoreEnd();
                            } else {
                                commentAdapter.loadMoreComplete();
                                pageNum++;
                            }
                        }
                    }

                    @Override
                    public void onFinal() {
                        super.onFinal();
                        // Posts RefrshControler(false) on the default EventBus from onFinal.
                        EventBus.getDefault().post(new RefrshControler(false));
                    }
                });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments to have been set on the fragment; detail may be absent, in which case
        // showDetail does nothing.
        courseId = getArguments().getString("course_id");
        tabId = getArguments().getString("tab_id");
        tabPosition = getArguments().getInt("position_tab");
        detail = getArguments().getString("detail");
    }

    /**
     * loadData uses pageNum as already advanced by the last full page, so this fetches the next
     * page.
     */
    @Override
    public void onLoadMoreRequested() {
        loadData();
    }

    public void onRefresh() {
        // Resetting to page 1 makes the next response replace the list instead of appending to it.
        pageNum = 1;
        loadData();
    }

}
