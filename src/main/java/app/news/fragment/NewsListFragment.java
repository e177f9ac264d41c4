/*
 * Shows a paged news list for one category, or the hot feed when no category id is given, with a
 * top-news banner header for pager slots 0 to 2. onCreate reads the category id and slot from the
 * arguments and registers for events. initView wires the RecyclerView, adapter and swipe refresh,
 * and initData seeds the list from NewsCache. List pages and top news come back through separate
 * observers: pages go into the adapter and advance pageNum, while top news fills bannerNews and
 * restarts the banner. Swipe refresh and a MyNewsRefresh event both restart at page 1, and
 * lifecycle and visibility calls start or stop the banner.
 */
package app.news.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import base.BaseFragment;
import app.news.cache.NewsCache;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.entity.evenbus.MyNewsRefresh;
import cn.pribetra.app.entity.mian.Banner;
import cn.pribetra.app.nursenews.activity.NewsDetailActivity;
import cn.pribetra.app.nursenews.adapter.NewsRecyclerAdapter;
import cn.pribetra.app.nursenews.bean.News;
import cn.pribetra.app.nursenews.bean.NewsListBean;
import cn.pribetra.app.system.activity.login.LoginActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.uilts.SwipeRefreshPrimaryStyler;

import com.chad.library.adapter.base.BaseQuickAdapter;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import app.ui.widget.HairlineDividerDecoration;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * getArguments() must be set before onCreate: a missing bundle fails there, a missing "id" gives a
 * null categoryId and so the hot feed, and a missing "position" reads as 0, which still gets a
 * banner.
 */
@SuppressLint("ValidFragment")
public class NewsListFragment extends BaseFragment implements BaseQuickAdapter.OnItemClickListener, BaseQuickAdapter.RequestLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {
    private RecyclerView recyclerView;
    private Banner<News> banner;
    private NewsRecyclerAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Null or empty selects the hot feed in both requests; it is set only in onCreate, so each
     * parameter map only ever receives one of the two keys.
     */
    private String categoryId;
    /**
     * Pager slot from the arguments; only slots 0 to 2 get the banner header and the startup
     * top-news request, see isPositionValid.
     */
    private int position;
    private int pageSize2 = 8;
    /**
     * Backing list handed to the adapter at construction and filled from NewsCache; pages from the
     * network go through setNewData or addData instead.
     */
    ArrayList<News> cachedNews = new ArrayList<>();
    /**
     * Top-news items for the banner; the banner's data provider returns this same list and banner
     * clicks index into it, so it is refilled in place rather than reassigned.
     */
    ArrayList<News> bannerNews = new ArrayList<>();

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_news_into;
    }

    @Override
    protected void initView() {
        recyclerView = (RecyclerView) findView(R.id.recycler);
        swipeRefresh = (SwipeRefreshLayout) findView(R.id.swipe_refresh);
        adapter = new NewsRecyclerAdapter(context, cachedNews);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new HairlineDividerDecoration(context));
        SwipeRefreshPrimaryStyler.setRefreshingWithPrimaryColor(swipeRefresh);
        swipeRefresh.setRefreshing(false);

        // Must follow adapter creation, because the banner view is added as the adapter's header.
        initBanner();

        adapter.openLoadAnimation(3);
        // Scrolling to the list end calls onLoadMoreRequested, which asks for the page held in
        // pageNum.
        adapter.setOnLoadMoreListener(this, recyclerView);
        adapter.setOnItemClickListener(this);
        swipeRefresh.setOnRefreshListener(this);
    }

    private void initBanner() {
        // Builds the header once and only for slots 0 to 2; while banner is set, further calls do
        // nothing.
        if (banner == null && isPositionValid()) {
            View view = LayoutInflater.from(context).inflate(R.layout.news_head_banner, null);
            banner = view.findViewById(R.id.banner);
            adapter.addHeaderView(view);
            // The lambda's second argument is the banner slot, which onBannerClick uses as an
            // index into bannerNews.
            banner.setOnItemBannerClickListener((v, position1) -> onBannerClick(v, position1));
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The network list is fetched only when the cache for this category is empty. Top news is
        // loaded separately, for banner positions only.
        // A view the pager builds again starts as the first did: page 1, a new banner, the cache read once.
        pageNum = 1;
        banner = null;
        cachedNews.clear();
        loadCachedNews();

        if (isPositionValid()) {
            loadTopNews();
        }
    }

    /**
     * Copies the favorite and like state of an updated News onto the first item with the same id
     * in the list and in the banner, so both show what the detail screen changed; items are
     * matched by id, not by reference.
     */
    @Subscribe
    public void lastActivityForResult(News entity) {
        for(News news: adapter.getData()) {
            if(news.getId().equals(entity.getId())) {
                news.setIsFavorite(entity.getIsFavorite());
                news.setIsUp(entity.getIsUp());
                news.setUpCount(entity.getUpCount());
                break;
            }
        }

        for(News news: bannerNews) {
            if(news.getId().equals(entity.getId())) {
                news.setIsFavorite(entity.getIsFavorite());
                news.setIsUp(entity.getIsUp());
                news.setUpCount(entity.getUpCount());
                break;
            }
        }
    }

    /**
     * Reused for every page request: pageNo, pageSize and userId are overwritten each time, and
     * the category or hot key stays the same because categoryId does not change after onCreate.
     */
    HashMap<String, String> requestParams = new HashMap<>();

    /**
     * Requests the page in pageNum without changing it; only newsListCallback advances it, so two
     * calls before a reply ask for the same page.
     */
    private void loadNewsList() {
        String userId = AppPreferences.getInstance().getUserId();
        requestParams.put("pageSize", String.valueOf(pageSize2));
        requestParams.put("pageNo", String.valueOf(pageNum));
        requestParams.put("userId", userId);

        if (!TextUtils.isEmpty(categoryId)) {
            requestParams.put("categoryId", categoryId);
        } else {
            requestParams.put("hot",  "1");
        }

        ApiClients.getInstance().newsList(requestParams)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(newsListCallback);
    }

    /**
     * Kept apart from requestParams so the top flag never reaches list-page requests.
     */
    HashMap<String, String> topParams = new HashMap<>();

    /**
     * Fetches the top items for the banner with no paging keys; the result never touches the
     * adapter list, and for slots without a banner showBanner ignores it.
     */
    private void loadTopNews() {
        if (!TextUtils.isEmpty(categoryId)) {
            topParams.put("categoryId",  categoryId);
        } else {
            topParams.put("hot",  String.valueOf(1));
        }
        topParams.put("top",  String.valueOf(1));

        ApiClients.getInstance().newsList(topParams).compose(RxSchedulers.applySchedulers()).subscribe(new Observer<Data<NewsListBean>>() {
            @Override
            public void onSubscribe(Disposable d) {
                addDisposable(d);
            }

            @Override
            public void onNext(Data<NewsListBean> data) {
                // A null body or empty records leave the banner showing its previous items.
                if (data == null || data.data == null) {
                    return;
                }
                NewsListBean topNews = data.data;
                List<News> records = topNews.getRecords();
                if (records == null || records.isEmpty()) {
                    return;
                }
                bannerNews.clear();
                bannerNews.addAll(records);
                showBanner();
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                // The reply can arrive after the fragment is detached, when there is no activity
                // to show a toast in.
                if (getActivity() == null || !isAdded()) {
                    return;
                }
                Toast.makeText(getActivity(), getActivity().getString(R.string.copy_java_news_into_fragment_001), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onComplete() {

            }
        });

    }

    /**
     * A null from the cache counts as empty, and only an empty cache triggers the first network
     * page, so a cached category shows stored items until the user refreshes or scrolls to the
     * end.
     */
    private void loadCachedNews() {
        List<News> list = NewsCache.getInstance().getNews(categoryId);
        if (list == null) {
            list = new ArrayList<>();
        }
        cachedNews.addAll(list);

        if (list.isEmpty()) {
            loadNewsList();
        }

    }

    /**
     * Handles every list page: an empty page ends load-more, any other page is saved to NewsCache
     * and shown. Example: with pageNum 1 the page replaces the list and pageNum becomes 2, so the
     * next load-more sends pageNo 2 and appends.
     */
    DataObserver<NewsListBean> newsListCallback = new DataObserver<NewsListBean>() {
        @Override
        public void onSuccess(NewsListBean result) {
            // The reply can arrive before the view is set up; without an adapter there is nothing
            // to show.
            if (adapter == null) {
                return;
            }

            ArrayList<News> records = result.getRecords();
            if (records == null || records.isEmpty()) {
                adapter.loadMoreEnd(true);
                return;
            }

            NewsCache.getInstance().saveNews(records);
            adapter.loadMoreComplete();

            if (pageNum == 1) {
                adapter.setNewData(records);
            } else {
                adapter.addData(records);
            }
            // Advances only after a non-empty page, so an empty or failed request asks for the
            // same page next time.
            pageNum++;
        }

        @Override
        public void onFinal() {
            // Clears the swipe-refresh spinner once the request settles.
            swipeRefresh.setRefreshing(false);
        }

        @Override
        public void onSubscribe(Disposable disposable) {
            addDisposable(disposable);
        }
    };

    /**
     * Here position is the banner slot, which shadows the pager-slot field.
     */
    private void onBannerClick(View v, int position) {
        Intent intent = new Intent(context, NewsDetailActivity.class);
        intent.putExtra("one_news",  bannerNews.get(position));
        startActivity(intent);
    }

    @Override
    public void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
        News newsEntity = (News) baseQuickAdapter.getItem(i);
        // Items with isLogin 1 need a signed-in user; a logged-out user goes to LoginActivity with
        // login_tag set instead of to the detail screen.
        if (newsEntity.getIsLogin() == 1 && AppUtils.isLoggedOut()) {
            Intent intent = new Intent();
            intent.putExtra("login_tag", true);
            intent.setClass(getActivity(), LoginActivity.class);
            startActivity(intent);
        } else {
            NewsDetailActivity.launch(context, newsEntity);
        }
    }

    @Override
    public void onLoadMoreRequested() {
        loadNewsList();
    }

    @Override
    public void onRefresh() {
        // Resetting to page 1 makes the callback replace the list rather than append, and the
        // banner items reload as well.
        pageNum = 1;
        loadNewsList();
        loadTopNews();
    }

    protected boolean isPositionValid() {
        // Example: position 3 gets neither the banner header nor the top-news request at startup.
        return position == 0 || position == 1 || position == 2;
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void MyNewsRefresh(MyNewsRefresh user) {
        pageNum = 1;
        loadNewsList();
        loadTopNews();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The banner runs only while the fragment is started; startBanner and stopBanner do
        // nothing when no banner exists.
        startBanner();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopBanner();
    }

    protected void showBanner() {
        if (banner == null) {
            return;
        }
        banner.setDataProvider(new Banner.DataProvider<News>() {
            @Override
            public Object getImage(News item) {
                return item.getThumbnail();
            }

            @Override
            public String getTitle(News item) {
                return item.getTitle();
            }

            @Override
            public List<News> getData() {
                return bannerNews;
            }

            @Override
            public boolean isRadius() {
                return true;
            }
        });
        banner.start();
    }

    protected void startBanner() {
        if (banner != null) {
            banner.start();
        }
    }

    protected void stopBanner() {
        if (banner != null) {
            banner.stop();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Pager visibility also drives the banner, and hiding the page clears a spinner left
        // running by a pending refresh.
        if (isVisibleToUser) {
            startBanner();
        } else {
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }
            stopBanner();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the fragment's lifetime rather than the view's, so News and MyNewsRefresh
        // events keep arriving until onDestroy.
        EventBus.getDefault().register(this);
        Bundle params = getArguments();
        categoryId = params.getString("id");
        position = params.getInt("position");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
