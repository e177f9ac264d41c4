/*
 * Shows the user's orders in two parts. The first is a paged list of course orders in a
 * RecyclerView with pull-to-refresh and load-more; the second is a block of member orders inflated
 * into an included layout. onStart, onRefresh and a Refresh event from EventBus each reset pageNo
 * to 1 and reload both parts, while onLoadMoreRequested loads only the next course page. The two
 * requests finish independently, so after either one reports, the shared empty view is recomputed
 * from firstPageEmpty and memberOrders. It is shown only when both sources are empty.
 */
package cn.pribetra.app.system.activity.min;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;

import cn.pribetra.app.MainActivity;
import cn.pribetra.app.R;
import cn.pribetra.app.adapter.min.MyOrderAdapter;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.entity.course.CourseOrderList;
import cn.pribetra.app.entity.evenbus.Refresh;
import cn.pribetra.app.entity.learn.MemberOrderBean;
import cn.pribetra.app.entity.learn.MemberOrderListBean;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LoadingDialogs;
import cn.pribetra.app.uilts.SwipeRefreshStyler;
import cn.pribetra.app.view.EmptyView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class MyOrderActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {
    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.rlv_order)
    RecyclerView recyclerView;
    @BindView(R.id.swipe_refresh)
    SwipeRefreshLayout swipeRefresh;
    private MyOrderAdapter adapter;
    /**
     * Passed to the adapter when it is created; later pages reach the adapter through setNewData
     * and addData, not through this field.
     */
    private List<CourseOrderList.OrderPageBean.RecordsBean> orderList;
    private String userId;
    private View memberOrdersView;
    private LinearLayout memberOrdersLayout;
    private EmptyView emptyView;
    /**
     * Holds the latest member orders with null entries removed. It is cleared and refilled on each
     * successful member request, and left unchanged when that request fails.
     */
    private final List<MemberOrderBean> memberOrders = new ArrayList<>();
    // 课程订单首页是否为空；为空且无会员订单时显示空视图
    private boolean firstPageEmpty = true;

    /**
     * Inflates one member-order row without attaching it; refreshMemberOrdersView adds it to
     * memberOrdersLayout. A missing order number or level name is shown as empty text.
     */
    private View createMemberOrderView(MemberOrderBean o) {
        View v = LayoutInflater.from(this).inflate(R.layout.view_my_order_member_item, memberOrdersLayout, false);
        TextView orderNo = v.findViewById(R.id.tv_member_order_no);
        TextView state = v.findViewById(R.id.tv_member_order_state);
        TextView name = v.findViewById(R.id.tv_member_order_name);
        TextView price = v.findViewById(R.id.tv_member_order_price);
        TextView period = v.findViewById(R.id.tv_member_order_period);
        TextView current = v.findViewById(R.id.tv_member_order_current);

        orderNo.setText(getString(R.string.copy_amo_member_order_no_fmt,
                o.getOrderNo() == null ? "" : o.getOrderNo()));

        // Status 0 is shown as pending in the brand colour. Every other status uses the secondary
        // colour: 1 shows paid, 3 shows refunded, and any other value, such as 2, shows closed.
        int status = o.getPayStatus();
        if (status == 0) {
            state.setText(R.string.copy_amo_member_status_pending);
            state.setTextColor(getResources().getColor(R.color.color_brand_deep));
        } else {
            state.setTextColor(getResources().getColor(R.color.color_text_sub));
            if (status == 1) {
                state.setText(R.string.copy_amo_member_status_paid);
            } else if (status == 3) {
                state.setText(R.string.copy_amo_member_status_refunded);
            } else {
                state.setText(R.string.copy_amo_member_status_closed);
            }
        }

        name.setText(o.getLevelName() != null ? o.getLevelName() : "");
        price.setText(getString(R.string.copy_amo_member_price_fmt, String.valueOf(o.getAmountCoin()), getString(R.string.copy_coin_unit)));

        // formatDate cuts both ends to at most their first 10 characters before the checks below.
        String start = formatDate(o.getVipStart());
        String end = formatDate(o.getVipEnd());
        // An end value starting with 9999 is shown as permanent, even when start is empty.
        // Otherwise the period is shown only when both ends are present, and hidden when either is
        // missing.
        if (!TextUtils.isEmpty(end) && end.startsWith("9999")) {
            period.setText(R.string.copy_amo_member_permanent);
            period.setVisibility(View.VISIBLE);
        } else if (!TextUtils.isEmpty(start) && !TextUtils.isEmpty(end)) {
            period.setText(getString(R.string.copy_amo_member_period, start, end));
            period.setVisibility(View.VISIBLE);
        } else {
            period.setVisibility(View.GONE);
        }

        // The current price appears only when it is positive and differs from the amount paid.
        // With an amount of 100, a current price of 80 shows the line, while a current price of
        // 100 or 0 hides it.
        if (o.getCurrentPriceCoin() > 0 && o.getCurrentPriceCoin() != o.getAmountCoin()) {
            current.setText(getString(R.string.copy_amo_member_current_fmt, o.getCurrentPriceCoin() + " " + getString(R.string.copy_coin_unit)));
            current.setVisibility(View.VISIBLE);
        } else {
            current.setVisibility(View.GONE);
        }

        return v;
    }

    /**
     * Returns "" for null or empty input and otherwise keeps at most the first 10 characters: a
     * 19-character timestamp becomes its 10-character prefix, and shorter strings pass through
     * unchanged.
     */
    private String formatDate(String d) {
        if (TextUtils.isEmpty(d)) return "";
        return d.length() > 10 ? d.substring(0, 10) : d;
    }

    /**
     * Requests page pageNo of course orders. pageNo advances only when a page comes back with
     * records, so an empty or failed request leaves the next load on the same page number.
     */
    private void loadCourseOrders() {
        // 课程订单分页，仅负责列表展示。
        ApiClients.getInstance()
                .courseOrderList(userId, pageNo, pageSize)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<CourseOrderList>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposables(d);
                    }

                    @Override
                    public void onSuccess(CourseOrderList o) {
                        // Ignores results that arrive before the adapter exists.
                        if (adapter == null) return;
                        // A null record list is treated the same as an empty one.
                        boolean empty = o.getOrderPage().getRecords() == null || o.getOrderPage().getRecords().isEmpty();
                        if (!empty) {
                            adapter.loadMoreComplete();
                            // Only the first page replaces the adapter's data and sets
                            // firstPageEmpty; later pages are appended.
                            if (pageNo == 1) {
                                firstPageEmpty = false;
                                adapter.setNewData(o.getOrderPage().getRecords());
                                updateEmptyViewVisibility();
                            } else {
                                adapter.addData(o.getOrderPage().getRecords());
                            }
                            pageNo++;
                        } else if (pageNo == 1) {
                            firstPageEmpty = true;
                            adapter.setNewData(o.getOrderPage().getRecords());
                            updateEmptyViewVisibility();
                            adapter.loadMoreEnd(true);
                        } else if (pageNo == 2) {
                            adapter.loadMoreEnd(true);
                        } else {
                            adapter.loadMoreEnd();
                        }
                    }

                    @Override
                    public void onFinal() {
                        super.onFinal();
                        // swipeRefresh is null once the binding has been cleared, so a callback
                        // that arrives after unbind skips it.
                        if (swipeRefresh != null) {
                            swipeRefresh.setRefreshing(false);
                        }
                        LoadingDialogs.dismiss(loadDialog);
                    }
                });
    }

    private void loadMemberOrders() {
        // With no stored user id, no request is made and the member block is emptied and hidden
        // straight away.
        if (TextUtils.isEmpty(userId)) {
            memberOrders.clear();
            refreshMemberOrdersView();
            return;
        }
        // Member orders are not paged: a single request with the arguments -1 and 50 replaces the
        // whole block, and no further pages are requested.
        ApiClients.getInstance()
                .listMemberOrders(userId, -1, 50)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<MemberOrderListBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposables(d);
                    }

                    @Override
                    public void onSuccess(MemberOrderListBean o) {
                        memberOrders.clear();
                        if (o != null && o.getList() != null) {
                            for (MemberOrderBean item : o.getList()) {
                                // Skipping null items means createMemberOrderView never receives
                                // null.
                                if (item == null) {
                                    continue;
                                }
                                memberOrders.add(item);
                            }
                        }
                        refreshMemberOrdersView();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The base error handling runs only for a non-null throwable. The view is
                        // refreshed either way and shows whatever memberOrders still held.
                        if (e != null) {
                            super.onError(e);
                        }
                        refreshMemberOrdersView();
                    }
                });
    }

    private void refreshMemberOrdersView() {
        // The included layout is looked up on the first refresh and cached. If the include or its
        // inner container is missing, only the empty-view state is updated.
        if (memberOrdersView == null) {
            memberOrdersView = findViewById(R.id.inc_member_orders);
            if (memberOrdersView != null) {
                memberOrdersLayout = memberOrdersView.findViewById(R.id.ll_member_orders);
            }
        }
        if (memberOrdersView == null || memberOrdersLayout == null) {
            updateEmptyViewVisibility();
            return;
        }
        if (memberOrders.isEmpty()) {
            memberOrdersView.setVisibility(View.GONE);
            updateEmptyViewVisibility();
            return;
        }
        memberOrdersView.setVisibility(View.VISIBLE);
        // Rows are rebuilt from scratch each time, so repeated refreshes do not stack duplicate
        // rows.
        memberOrdersLayout.removeAllViews();
        for (MemberOrderBean item : memberOrders) {
            memberOrdersLayout.addView(createMemberOrderView(item));
        }
        updateEmptyViewVisibility();
    }

    private void updateEmptyViewVisibility() {
        // Does nothing until initUiAndListener has created emptyView and the RecyclerView is
        // bound.
        if (emptyView == null || recyclerView == null) {
            return;
        }
        // Visible only when the first course page was empty and there are no member orders; an
        // empty first page alongside two member orders gives GONE.
        final int visibility = firstPageEmpty && memberOrders.isEmpty() ? View.VISIBLE : View.GONE;
        // The change is posted to run later on the RecyclerView's message queue, and the null
        // check is repeated inside the runnable.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (emptyView != null) {
                    emptyView.setVisibility(visibility);
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void EvenRe(Refresh refresh) {
        onRefresh();
    }

    @Override
    public String getActivityTitle() {
        return "我的订单";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_my_order;
    }

    @Override
    protected void initUiAndListener() {
        // The dialog is created here and dismissed in each course request's onFinal.
        loadDialog = LoadingDialogs.create(this);
        // Registration is skipped when this activity is already registered; onDestroy unregisters
        // it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        orderList = new ArrayList<>();
        imgBack.setOnClickListener(this::onBackClicked);

        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        adapter = new MyOrderAdapter(mContext, orderList);
        recyclerView.setAdapter(adapter);

        SwipeRefreshStyler.setRefreshingWithMainColor(swipeRefresh);
        swipeRefresh.setRefreshing(false);
        swipeRefresh.setOnRefreshListener(this);
        // Load-more is attached to the RecyclerView, so scrolling to the end of the list calls
        // onLoadMoreRequested.
        adapter.setOnLoadMoreListener(this, recyclerView);

        emptyView = new EmptyView(mContext);
        // The empty view's title and action text come from RenderConfigProvider overrides for the
        // order page when those are non-null, and from string resources otherwise.
        String emptyTitle = RenderConfigProvider.copyOverride(this, "order_page", "empty_title");
        emptyView.setText(emptyTitle != null ? emptyTitle : emptyView.getContext().getString(R.string.copy_java_my_order_activity_001));
        String emptyAction = RenderConfigProvider.copyOverride(this, "order_page", "empty_action");
        emptyView.getGoHome().setText(emptyAction != null ? emptyAction : emptyView.getGoHome().getContext().getString(R.string.copy_java_my_order_activity_002));
        emptyView.getGoHome().setVisibility(View.VISIBLE);
        // 跳转主页
        emptyView.getGoHome().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, MainActivity.class);
                intent.putExtra("homeTag", 1);
                mContext.startActivity(intent);
                finish();
            }
        });
        // The same EmptyView is given to the adapter, while updateEmptyViewVisibility sets its
        // visibility separately from both order sources.
        adapter.setEmptyView(emptyView);
    }

    private void onBackClicked(View v) {
        finish();
    }

    @Override
    protected void net() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register call in initUiAndListener.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onLoadMoreRequested() {
        // Uses the current pageNo, which onSuccess advanced after the last page that had records.
        loadCourseOrders();
    }

    @Override
    public void onRefresh() {
        // Resetting pageNo before loading makes the next course response replace the list instead
        // of appending to it.
        pageNo = 1;
        loadMemberOrders();
        loadCourseOrders();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs every time the screen becomes visible again, so both parts reload on each
        // return, not only on first creation.
        pageNo = 1;
        loadMemberOrders();
        loadCourseOrders();
    }
}
