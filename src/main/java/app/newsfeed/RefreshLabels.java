/*
 * Applies a refresh mode to a pull-to-refresh view and sets Chinese prompt texts for the pull,
 * refreshing and release states. The header and footer loading layouts are set separately.
 */
package app.newsfeed;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

public class RefreshLabels {
    static  public  void configure( PullToRefreshBase pl , PullToRefreshBase.Mode mode)    {
         pl.setMode(mode);
       // The flags (true, false) select only the start, pull-down layout; (false, true) below
       // selects only the end layout.
       ILoadingLayout startLabels =  pl.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉刷新...");
        startLabels.setRefreshingLabel("努力加载中...");
        startLabels.setReleaseLabel("放开刷新...");

       ILoadingLayout endLabels  = pl.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉刷新...");
        endLabels.setRefreshingLabel("努力加载中...");
        endLabels.setReleaseLabel("放开刷新...");

    }
}
