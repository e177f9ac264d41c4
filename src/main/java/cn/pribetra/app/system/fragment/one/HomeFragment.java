/*
 * A BaseFragment that is also a swipe-to-refresh listener and a load-more listener for
 * BaseQuickAdapter lists. Every method it declares, including onRefresh and onLoadMoreRequested,
 * throws AbstractMethodError when called, so none of these callbacks can complete.
 */
package cn.pribetra.app.system.fragment.one;

import android.os.Bundle;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;

import base.BaseFragment;

public class HomeFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {

    protected int getLayoutId() {
        throw new AbstractMethodError();
    }

    protected void initViews() {
        throw new AbstractMethodError();
    }

    protected void loadData() {
        throw new AbstractMethodError();
    }

    protected void initData(Bundle savedInstanceState) {
        throw new AbstractMethodError();
    }

    public void onRefresh() {
        throw new AbstractMethodError();
    }

    public void onLoadMoreRequested() {
        throw new AbstractMethodError();
    }
}
