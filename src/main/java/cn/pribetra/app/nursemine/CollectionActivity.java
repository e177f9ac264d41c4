/*
 * Shows the user's collected news items in a pull-to-refresh list, fetched one page at a time.
 * net() issues the first request. Pulling down resets page to 1 and replaces the list, pulling up
 * appends the next page, and each success advances page by one. newsList is the adapter's backing
 * list, so each change ends in notifyDataSetChanged. An EventBus News event drops an item whose
 * favourite flag has gone to 0, and scrolling or stopping the activity halts the adapter's
 * playback.
 */
package cn.pribetra.app.nursemine;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import adapter.NewsAdapter;

import butterknife.BindView;

import cn.pribetra.app.R;
import cn.pribetra.app.nursenews.bean.News;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.view.CommonTitleBar;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import app.news.model.NewsListBean2;
import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;
import app.newsfeed.RefreshLabels;

public class CollectionActivity extends BaseActivity {


    @BindView(R.id.lv)
    PullToRefreshListView mLv;
    @BindView(R.id.title_bar)
    CommonTitleBar mTitleBar;
    private NewsAdapter adapter;
    ArrayList<News> newsList = new ArrayList<>();
    /**
     * Next page to request, starting at 1; onSuccess increments it and onError recomputes it from
     * newsList's size.
     */
    int page = 1;
    int pageSize = 20;
    @BindView(R.id.empty_view)
    View empty_view;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_colection;
    }

    @Override
    public String getActivityTitle() {
        return null;
    }

    @Override
    protected void initUiAndListener() {
        // BOTH enables pull-down and pull-up, which reach onPullDownToRefresh and
        // onPullUpToRefresh below.
        RefreshLabels.configure(mLv, PullToRefreshBase.Mode.BOTH);
        setupAdapter();
        setupListeners();
        View view1 = findViewById(R.id.back_mine);
        if (view1 != null) {
            view1.setOnClickListener(v -> {
                goBack(v);
            });
        }
    }

    private void goBack(View v) {
        finish();
    }

    private void setupAdapter() {
        adapter = new NewsAdapter(this, newsList);
        mLv.setAdapter(adapter);
        // The empty view is shown whenever newsList, and so the adapter, has no items.
        mLv.setEmptyView(empty_view);
    }

    private void setupListeners() {
        mLv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                page = 1;
                loadCollection(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadCollection(false);
            }
        });
        mLv.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // Runs on every scroll callback, not only on state changes, so any movement of the
                // list stops playback.
                adapter.stopPlayback();
            }
        });

    }

    @Override
    protected void net() {
        loadCollection(false);
    }


    private void loadCollection(boolean refresh) {
        ApiClients.getIpService().getNewColloctionList(
                String.valueOf(page),String.valueOf(pageSize),AppPreferences.getInstance().getStringOrEmpty("user_id")
        ).compose(RxSchedulers.ioToMain()).subscribe(new DataObserver<NewsListBean2>() {
            @Override
            public void onSuccess(NewsListBean2 bean) {

                // page advances before the records are added, so a pull-down that set page to 1
                // leaves it at 2 after success.
                page++;
                List<News> lists = bean.getRecords();
                // The list is cleared only here, after a successful response, so the old items
                // stay visible if a refresh fails.
                if(refresh) newsList.clear();
                newsList.addAll(lists);
                if (adapter != null) adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // Page becomes the one after the pages already held, with a partial page rounded
                // up. For example, 45 items with pageSize 20 give 2 + 1 + 1 = 4, 40 items give 3,
                // and an empty list gives 1.
                page = newsList.size() / pageSize;
                if (newsList.size() % pageSize > 0) page++;
                page++;
            }

            @Override
            public void onFinal() {
                super.onFinal();
                // Ends the refresh indicator after either success or error; the null check covers
                // a call after the bindings have cleared mLv.
                if(mLv != null && mLv.isRefreshing())
                    mLv.onRefreshComplete();
            }

            @Override
            public void onSubscribe(Disposable d) {
                addDisposables(d);
            }
        });
    }


    @Subscribe
    public void lastActivityForResult(News news) {
        for(News oldNew : newsList){
            // Matches by id with equals; an item whose isFavorite is still nonzero stays in place,
            // and the loop stops at the first match either way.
            if(oldNew.getId().equals(news.getId())){
                if(news.getIsFavorite()==0){
                    // The removal inside the for-each is followed directly by break, so the
                    // iterator is never advanced after the list changed and no
                    // ConcurrentModificationException arises.
                    newsList.remove(oldNew);
                    adapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        adapter.stopPlayback();
    }
}
