/*
 * Loads the shipping addresses for the user_id stored in preferences from the network and shows
 * them in a RecyclerView. The page switches between a skeleton, the list card and an empty panel.
 * Launch extras pick the mode: with use_address_status 0 a tapped address opens
 * AddNewAddressActivity for editing; with 1 the tapped address goes back to the caller and the
 * screen closes. When status is 1 and an order user name is passed, a header row shows the order's
 * current recipient. net() runs from every onStart, so returning from the add or edit screen
 * reloads the list, and finish() always returns selectedAddress under result code 1008611.
 */
package cn.pribetra.app.system.activity.min;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.min.UserAddressAdapter;
import cn.pribetra.app.entity.min.UserAddressBean;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.uilts.AppPreferences;

import com.chad.library.adapter.base.BaseQuickAdapter;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class UserAddressActivity extends BaseActivity {

    @BindView(R.id.img_back)
    View imgBack;
    @BindView(R.id.tv_add_address)
    TextView tvAdd;

    @BindView(R.id.recycler_view_address)
    RecyclerView recyclerView;
    @BindView(R.id.ll_address_card)
    View llCard;
    @BindView(R.id.ll_address_skeleton)
    View llSkeleton;
    @BindView(R.id.ll_address_empty)
    View llEmpty;
    @BindView(R.id.btn_ua_empty_action)
    View btnUaEmptyAction;

    /**
     * Header views created only by initHeader; they stay null when the page is not opened from an
     * order.
     */
    TextView nameText;//姓名
    TextView phoneText;//电话
    TextView desText;//详细地址

    private View headerView;
    private String goodsAddressId = "";
    private String orderUser, orderPhone, orderAddress;
    private String userId;//用户的userId
    private String selectedAddressId = "";
    private int addressStatus;//  0 查看功能  1 选择地址功能
    /**
     * Set by a tap or, after each successful load, to the first address flagged default. A load
     * that finds no default does not clear it, and finish() hands it back even when it is null.
     */
    private UserAddressBean selectedAddress;//选中的地址
    private List<UserAddressBean> addresses;
    private UserAddressAdapter adapter;
    /**
     * True only in selection mode with a non-empty order user name. It adds the header and keeps
     * the list card visible even when the list is empty.
     */
    private boolean fromOrder = false;

    /**
     * 根据列表是否为空切换整页视图。
     */
    private void updateEmptyState() {
        // Called after every response, success or failure, so the skeleton is always hidden here.
        // In order mode an empty list still shows the card, because the header with the order's
        // address sits inside the adapter.
        llSkeleton.setVisibility(View.GONE);
        if (adapter.getData().isEmpty() && !fromOrder) {
            llCard.setVisibility(View.GONE);
            llEmpty.setVisibility(View.VISIBLE);
        } else {
            llCard.setVisibility(View.VISIBLE);
            llEmpty.setVisibility(View.GONE);
        }
    }

    private void initHeader() {
        // Clearing first keeps a repeated call from stacking a second header above the list.
        adapter.removeAllHeaderView();
        headerView = LayoutInflater.from(mContext).inflate(R.layout.view_address_head, null);
        nameText = headerView.findViewById(R.id.tv_address_name);
        phoneText = headerView.findViewById(R.id.tv_address_phone);
        desText = headerView.findViewById(R.id.tv_address_des);
        // The order extras may be absent from the bundle, so nulls become empty text.
        nameText.setText(orderUser == null ? "" : orderUser);
        phoneText.setText(orderPhone == null ? "" : orderPhone);
        desText.setText(orderAddress == null ? "" : orderAddress);
        adapter.addHeaderView(headerView);
    }

    @Override
    public void finish() {
        // The back arrow and the selection tap both end here, so the caller gets a result either
        // way. In the tap path this second setResult replaces the first with the same bean, since
        // selectedAddress was set just before.
        Intent intent = new Intent();
        intent.putExtra("user_address", selectedAddress);
        setResult(1008611, intent);
        super.finish();
    }

    @Override
    public String getActivityTitle() {
        return "我的收货地址";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_address;
    }

    @Override
    protected void initUiAndListener() {
        userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        Bundle bundle = getIntent().getExtras();
        // A missing bundle means viewing mode. Inside the status 1 branch the bundle is non-null,
        // because that value can only come from it.
        addressStatus = bundle == null ? 0 : bundle.getInt("use_address_status", 0);
        if (addressStatus == 1) {
            orderAddress = bundle.getString("userOrederAddress");
            orderUser = bundle.getString("orderUser");
            orderPhone = bundle.getString("orderPhone");
            goodsAddressId = bundle.getString("userGoodsAddId");
            fromOrder = !TextUtils.isEmpty(orderUser);
        }

        // The adapter is built on this same list object, which onSuccess clears and refills in
        // place before calling setNewData.
        addresses = new ArrayList<>();
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        adapter = new UserAddressAdapter(mContext, addresses);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new AddressDividerDecoration(this));
        // Must follow adapter creation, since initHeader adds the header to the adapter.
        if (fromOrder) initHeader();

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserAddressActivity.this.finish();
            }
        });

        tvAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳转地址添加
                Bundle bundle = new Bundle();
                // The editor receives 1 under operate_address here, and 2 together with the tapped
                // bean from the item-click handler.
                bundle.putInt("operate_address", 1);
                startActivity(AddNewAddressActivity.class, bundle);
            }
        });

        // 完全空态：主按钮同样跳转添加地址
        btnUaEmptyAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("operate_address", 1);
                startActivity(AddNewAddressActivity.class, bundle);
            }
        });

        this.adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter1, View view, int position) {
                UserAddressBean userAddressBean = (UserAddressBean) adapter1.getItem(position);
                UserAddressActivity.this.selectedAddress = userAddressBean;
                UserAddressActivity.this.selectedAddressId = String.valueOf(userAddressBean.getId());
                // Viewing mode opens the tapped address for editing; the list reloads when this
                // activity starts again.
                if (addressStatus == 0) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("operate_address", 2);
                    bundle.putSerializable("user_address", userAddressBean);
                    startActivity(AddNewAddressActivity.class, bundle);
                } else {
                    // Selection mode returns the tapped address to the caller and closes.
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("user_address", userAddressBean);
                    intent.putExtras(bundle);
                    setResult(1008611, intent);
                    finish();
                }
            }
        });
    }

    @Override
    protected void net() {
        // 仅当当前列表为空时显示骨架，避免覆盖已显示的数据
        if (adapter.getData().isEmpty()) {
            llSkeleton.setVisibility(View.VISIBLE);
            llCard.setVisibility(View.GONE);
        } else {
            llSkeleton.setVisibility(View.GONE);
            llCard.setVisibility(View.VISIBLE);
        }
        // The empty panel stays hidden while the request runs; updateEmptyState decides it once a
        // response arrives.
        llEmpty.setVisibility(View.GONE);
        ApiClients.getIpService()
                .userAddressList(userId)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<ArrayList<UserAddressBean>>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Hands the subscription to BaseActivity's disposable collection.
                        addDisposables(d);
                    }

                    @Override
                    public void onNetError(int code, String message) {
                        // On failure the current list is kept; if it is empty and not in order
                        // mode, the empty panel appears.
                        super.onNetError(code, message);
                        updateEmptyState();
                    }

                    @Override
                    public void onSuccess(ArrayList<UserAddressBean> userAddressBeans) {
                        // A null or empty response leaves the list empty, which updateEmptyState
                        // shows as the empty panel.
                        addresses.clear();
                        if (userAddressBeans != null && userAddressBeans.size() > 0) {
                            addresses.addAll(userAddressBeans);
                        }
                        adapter.setNewData(addresses);
                        // The first address with isDefault 1 becomes the selection: of three with
                        // flags 0, 1, 1 the second wins. With none flagged, the earlier selection
                        // stays.
                        for (UserAddressBean bean : addresses) {
                            if (bean.getIsDefault() == 1) {
                                selectedAddress = bean;
                                break;
                            }
                        }
                        updateEmptyState();
                    }
                });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads each time the activity becomes visible, which is how changes made in
        // AddNewAddressActivity show up here.
        net();
    }

    /**
     * 地址项间底部分割线（末项不画）。
     */
    private static class AddressDividerDecoration extends RecyclerView.ItemDecoration {
        /**
         * getItemOffsets reserves a gap below each item and onDraw fills that same gap with this
         * paint. Both skip the last adapter position.
         */
        private final Paint dividerPaint;
        private final int dividerHeight;

        AddressDividerDecoration(Context context) {
            // Roughly 1dp in pixels, never below 1: density 2.75 rounds to 3 px, while density 0.4
            // rounds to 0 and is raised to 1.
            dividerHeight = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
            dividerPaint = new Paint();
            dividerPaint.setColor(context.getResources().getColor(R.color.color_hairline));
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, int position, @NonNull RecyclerView parent) {
            // The count includes the header when one is present. With a header and two addresses
            // (count 3), positions 0 and 1 get the bottom gap and position 2 gets none.
            int count = parent.getAdapter().getItemCount();
            if (position >= 0 && position < count - 1) {
                outRect.bottom = dividerHeight;
            }
        }

        @Override
        public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            RecyclerView.Adapter adapter = parent.getAdapter();
            if (adapter == null) return;
            int count = adapter.getItemCount();
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                int pos = parent.getChildAdapterPosition(child);
                // Views without an adapter position, such as ones being removed, are skipped, and
                // so is the last item, matching the offsets.
                if (pos < 0 || pos >= count - 1) continue;
                // The rectangle starts at the child's bottom edge, filling the gap getItemOffsets
                // reserved.
                int top = child.getBottom();
                c.drawRect(left, top, right, top + dividerHeight, dividerPaint);
            }
        }
    }
}
