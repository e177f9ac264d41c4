/*
 * Shows a paged list of news matching a keyword taken from the fragment arguments, with
 * pull-to-refresh, load-more, and separate empty and error layouts. Requests go through loadData,
 * which sends the shared page counter to searchHot and handles the reply on the main thread. On
 * success, page 1 replaces the list and later pages are appended, and page is advanced only after
 * a non-empty page arrives. Refresh and retry reset page to 1, and load-more reuses the current
 * value. Tapping a row opens NewsDetailActivity with that item as a Parcelable.
 */
package cn.pribetra.app.nursenews.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.base.ComRecyclerAdapter;
import cn.pribetra.app.nursenews.activity.NewsDetailActivity;
import cn.pribetra.app.nursenews.bean.News;
import cn.pribetra.app.nursenews.bean.SearchResult;
import cn.pribetra.app.uilts.SwipeRefreshPrimaryStyler;

import app.news.cache.NewsCache;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import app.ui.widget.HairlineDividerDecoration;

/**
 * 搜索结果
 */
@SuppressLint("ValidFragment")
public class SearchResultFragment extends BaseFragment implements BaseQuickAdapter.OnItemClickListener,
        BaseQuickAdapter.RequestLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Holds the summary line built by showResultCount, with the total and the keyword highlighted.
     */
    @BindView(R.id.result_tv)
    TextView mResultTv;

    /**
     * The empty and error layouts are never both made visible by this class: showEmptyMessage
     * hides the error layout, and onError hides the empty one.
     */
    @BindView(R.id.empty_layout)
    LinearLayout mEmptyLayout;
    @BindView(R.id.empty_sub_tv)
    TextView mEmptySub;

    @BindView(R.id.error_layout)
    LinearLayout mErrorLayout;
    @BindView(R.id.error_sub_tv)
    TextView mErrorSub;
    @BindView(R.id.error_retry_tv)
    TextView mRetryTv;
    @BindView(R.id.error_ghost_tv)
    TextView mGhostTv;
    @BindView(R.id.empty_ghost_tv)
    TextView mEmptyGhostTv;


    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private NewsAdapter adapter;
    private String keyword;

    /**
     * One-based number of the next page to request; pageSize is sent with every request, so each
     * page asks for up to 20 items.
     */
    int page = 1;
    int pageSize = 20;

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.text_listview;
    }

    @Override
    protected void initView() {
        recyclerView = (RecyclerView) findView(R.id.recycler);
        swipeRefresh = (SwipeRefreshLayout) findView(R.id.swipe_refresh);

        // Starts with an empty list, so nothing shows until the first successful reply fills it
        // through setNewData.
        adapter = new NewsAdapter(context, new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new HairlineDividerDecoration(context));

        SwipeRefreshPrimaryStyler.setRefreshingWithPrimaryColor(swipeRefresh);
        swipeRefresh.setRefreshing(false);
        adapter.openLoadAnimation(BaseQuickAdapter.SLIDEIN_BOTTOM);
        // Scrolling near the end triggers onLoadMoreRequested, which requests the current value of
        // page.
        adapter.setOnLoadMoreListener(this, recyclerView);
        adapter.setOnItemClickListener(this);
        swipeRefresh.setOnRefreshListener(this);
        mRetryTv.setOnClickListener(this::onRetryClick);
        mGhostTv.setOnClickListener(this::onBackClick);
        mEmptyGhostTv.setOnClickListener(this::onBackClick);
    }

    @Override
    protected void initData() {
        // Fires the first request; keyword was read in onCreate and stays null if the fragment was
        // built without arguments.
        loadData(false);
    }

    @Override
    protected void initArgs(Bundle bundle) {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            keyword = bundle.getString("keyword");
        }
    }

    /**
     * @param isRefresh 是否为下拉刷新
     */
    private void loadData(boolean isRefresh) {
        // Captures the page this request is for, so onSuccess can drop a stale reply; for example,
        // a refresh that resets page to 1 while a page-3 request is in flight makes that reply's
        // requestPage 3 differ from page 1, so it is discarded.
        final int requestPage = page;
        // The page number and size are sent as strings, e.g. "1" and "20".
        ApiClients.getIpService()
                .searchHot(keyword, page + "", pageSize + "")
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<SearchResult>() {
                    @Override
                    public void onError(Throwable e) {
                        // Stops the spinner and shows the error layout, with the keyword placed
                        // between two string resources; requestPage is not checked and page is
                        // left unchanged here.
                        if (swipeRefresh != null) {
                            swipeRefresh.setRefreshing(false);
                        }
                        mEmptyLayout.setVisibility(View.GONE);
                        mErrorSub.setText(getString(R.string.jtb_searchresultfragment_01) + keyword + getString(R.string.jtb_searchresultfragment_02));
                        mErrorLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Passes the subscription to addDisposable from BaseFragment.
                        addDisposable(d);
                    }

                    @Override
                    public void onSuccess(SearchResult data) {
                        // A response for a page other than the current one is outdated.
                        if (requestPage != page) {
                            return;
                        }
                        if (swipeRefresh != null && swipeRefresh.isShown()) {
                            swipeRefresh.setRefreshing(false);
                        }
                        if (adapter == null) {
                            return;
                        }
                        // The total is shown before the records are checked, so an empty reply
                        // still updates the count line.
                        int total = data.getTotal();
                        showResultCount(total);
                        List<News> newsList = data.getRecords();
                        if (newsList == null || newsList.isEmpty()) {
                            // An empty page ends load-more; an empty first page shows the empty
                            // layout.
                            adapter.loadMoreEnd(true);
                            // Only an empty first page shows the empty message; an empty later
                            // page just ends load-more and keeps the rows already loaded.
                            if (page == 1) showEmptyMessage("换个关键词试试");
                        } else {
                            mEmptyLayout.setVisibility(View.GONE);
                            // Each non-empty page is also handed to NewsCache before it is shown.
                            NewsCache.getInstance().saveNews(newsList);
                            adapter.loadMoreComplete();
                            if (page == 1) {
                                adapter.setNewData(newsList);
                            } else {
                                adapter.addData(newsList);
                            }
                            // Advancing only here means a failed or empty reply leaves page as it
                            // was, so the next load-more or retry asks for the same page again.
                            page++;
                        }
                    }
                });
    }


    /**
     * 点击了重试按钮
     */
    private void onRetryClick(View view) {
        // Retry restarts from the first page, so a successful reply replaces the list instead of
        // appending to it.
        page = 1;
        mErrorLayout.setVisibility(View.GONE);
        loadData(false);
    }

    /**
     * 关闭搜索结果页
     */
    private void onBackClick(View view) {
        // getActivity() is null once the fragment is detached, so a late click does nothing.
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    /**
     * Stores the keyword under "keyword", the key onCreate reads back.
     */
    public static SearchResultFragment newInstance(String keyword) {
        SearchResultFragment fragment = new SearchResultFragment();
        Bundle bundle = new Bundle();
        bundle.putString("keyword", keyword);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * 显示搜索结果个数
     */
    private void showResultCount(int resultCount) {
        // Builds "共 N 条与 “keyword” 相关的资讯" and records span offsets as it goes; with count 12 and
        // keyword "abc", the count covers 2–4 and the keyword covers 9–12.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.length();
        builder.append("共 ");
        int start = builder.length();
        builder.append(String.valueOf(resultCount));
        int end = builder.length();
        builder.append(" 条与 “");
        int keywordStart = builder.length();
        // A null keyword appends nothing, so the keyword spans cover zero characters.
        builder.append(keyword == null ? "" : keyword);
        int keywordEnd = builder.length();
        builder.append("” 相关的资讯");
        builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_text_main)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_brand_deep)), keywordStart, keywordEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new StyleSpan(Typeface.BOLD), keywordStart, keywordEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        mResultTv.setText(builder);
    }

    private void showEmptyMessage(String message) {
        mEmptySub.setText(message == null ? "" : message);
        mErrorLayout.setVisibility(View.GONE);
        mEmptyLayout.setVisibility(View.VISIBLE);
    }


    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // The clicked item is cast to Parcelable and passed under "one_news", so the list items
        // must implement Parcelable.
        Intent intent = new Intent(context, NewsDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("one_news", (Parcelable) adapter.getItem(position));
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onLoadMoreRequested() {
        loadData(false);
    }

    @Override
    public void onRefresh() {
        // Resetting page makes the success handler replace the list rather than append to it.
        page = 1;
        loadData(true);
    }


    /**
     * A non-static inner class, so context here is the fragment's own field; each row uses
     * item_news and is filled by the four bind methods through convert.
     */
    class NewsAdapter extends ComRecyclerAdapter<News> {

        public NewsAdapter(Context context, @Nullable List<News> data) {
            super(context, R.layout.item_news, data);
        }

        private void bindThumbnail(BaseViewHolder baseViewHolder, News newsBean) {
            ImageView imageView = baseViewHolder.getView(R.id.image_iv);
            ImageView mEmptyImage = baseViewHolder.getView(R.id.empty_iv);
            String imageUrl = newsBean.getThumbnail();
            // Rows are recycled, so an item with no thumbnail must clear the old image and show
            // the placeholder view.
            if (TextUtils.isEmpty(imageUrl)) {
                imageView.setImageDrawable(null);
                mEmptyImage.setVisibility(View.VISIBLE);
            } else {
                mEmptyImage.setVisibility(View.GONE);
                // Converts 14 dp to pixels for the corner radius; for example, density 3.0 gives
                // 42 px.
                int round = Math.round(context.getResources().getDisplayMetrics().density * 14);
                Glide.with(context)
                        .load(imageUrl)
                        .apply(new RequestOptions().centerCrop().transform(new RoundedCorners(round)).dontAnimate())
                        .into(imageView);
            }
        }

        private void bindTitle(BaseViewHolder baseViewHolder, News newsBean) {
            TextView titleTextView = baseViewHolder.getView(R.id.title_tv);
            titleTextView.setText(newsBean.getTitle());
        }

        private void bindTag(BaseViewHolder baseViewHolder, News newsBean) {
            TextView tagTextView = baseViewHolder.getView(R.id.tag_tv);
            // Top takes priority over hot; an item with neither hides the tag so a recycled row
            // does not keep an old label.
            if (newsBean.getIsTop() > 0) {
                tagTextView.setText(tagTextView.getContext().getString(R.string.copy_java_search_result_fragment_001));
                tagTextView.setVisibility(View.VISIBLE);
            } else if (newsBean.getIsHot() > 0) {
                tagTextView.setText(tagTextView.getContext().getString(R.string.copy_java_search_result_fragment_002));
                tagTextView.setVisibility(View.VISIBLE);
            } else {
                tagTextView.setVisibility(View.GONE);
            }
        }

        private void bindViewCount(BaseViewHolder baseViewHolder, News newsBean) {
            TextView scanTextView = baseViewHolder.getView(R.id.scan_tv);
            // A count of zero or less shows "--", and anything above 100000 shows "100000+"; for
            // example, 100000 shows "100000" and 100001 shows "100000+".
            int count = newsBean.getViewCount();
            String countText = "--";
            if (count > 0) {
                countText = count > 100000 ? "100000+" : String.valueOf(count);
            }
            scanTextView.setText(countText);
        }


        @Override
        protected void convert(@NonNull BaseViewHolder baseViewHolder, News newsBean) {
            bindThumbnail(baseViewHolder, newsBean);
            bindTitle(baseViewHolder, newsBean);
            bindTag(baseViewHolder, newsBean);
            bindViewCount(baseViewHolder, newsBean);
        }
    }
}
