/*
 * Loads the list of news category tabs from a remote service and hands it to the view, falling
 * back to a locally cached copy when the request fails. getNewsType subscribes with work moved
 * from an I/O thread to the main thread. On success the list gets a fixed first tab, is stored
 * under the same key that getCache reads, and is pushed to the view. On error, getCache supplies
 * the last stored list instead.
 */
package app.newsfeed;

import android.content.Context;

import cn.pribetra.app.nursenews.bean.TitleType;
import cn.pribetra.app.nursenews.util.IViewNewsFragment;
import cn.pribetra.app.observer.presenter.IPresenterNewsFragment;
import cn.pribetra.app.uilts.DataCache;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

import presenter.BasePresenter;

public class NewsTypePresenter extends BasePresenter implements IPresenterNewsFragment {

    IViewNewsFragment view;
    private DataCache cache;

    public NewsTypePresenter(IViewNewsFragment view, Context applicationContext) {
        this.view = view;
        cache = DataCache.get(applicationContext);
    }


    @Override
    public void getCache() {
        // The unchecked cast relies on the key holding what onSuccess stored, an ArrayList of
        // TitleType.
        ArrayList<TitleType> list = (ArrayList<TitleType>) cache.getAsObject("json_news_type");
        view.notifyChangeByNewsType(list);

    }


    @Override
    public void getNewsType() {
        ApiClients.getIpService().getTypeList()
                .compose(RxSchedulers.ioToMain())
                .subscribe(new TypeListObserver());

    }

    class TypeListObserver extends DataObserver<ArrayList<TitleType>> {
        @Override
        public void onError(Throwable e) {
            super.onError(e);
            // After the base error handling runs, the view is refreshed from the cache, so a
            // failed request still shows the last saved tabs.
            getCache();
        }

        @Override
        public void onSubscribe(Disposable d) {
            // Registering the disposable with the base presenter lets it manage the subscription
            // along with the presenter's others.
            addSubscribe(d);
        }

        @Override
        public void onSuccess(ArrayList<TitleType> titleTypes) {
            // Prepend the fixed "热门" tab
            titleTypes.add(0, new TitleType("热门"));

            // Cache the type list for 30 days
            cache.put("json_news_type", titleTypes, 2592000);
            // The cached list already contains the prepended tab, so lists read back by getCache
            // need no extra tab.
            view.notifyChangeByNewsType(titleTypes);

        }
    }
}
