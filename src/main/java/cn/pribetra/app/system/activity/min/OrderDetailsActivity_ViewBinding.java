/*
 * Binds the views of an order-details screen to fields on its OrderDetailsActivity and routes taps
 * on three text views to the activity's onViewClicked. The constructor looks up each view by
 * resource id in the given source view, casts it where a typed field needs that, and stores it on
 * the target. unbind reverses this by nulling each field it set and detaching the three click
 * listeners. The binding holds the target and the three clickable views between those two calls,
 * so unbind must follow construction exactly once; a second call throws.
 */
package cn.pribetra.app.system.activity.min;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.pribetra.app.R;

public class OrderDetailsActivity_ViewBinding implements Unbinder {
    /**
     * Set in the constructor and cleared by unbind; null marks the binding as already released,
     * which is how unbind detects a repeated call.
     */
    private OrderDetailsActivity target;

    /**
     * Kept only so unbind can remove the click listener from the same view instance it was
     * attached to; the activity's own field for that view is nulled separately.
     */
    private View viewClickThree;
    private View viewClickOne;
    private View viewClickTwo;

    /**
     * Runs on the UI thread against a source hierarchy that must hold every id below; each Utils
     * lookup throws, naming the field from its description string, when an id is missing or the
     * view has another type, so a layout change fails here at bind time.
     */
    @UiThread
    public OrderDetailsActivity_ViewBinding(final OrderDetailsActivity target, View source) {
        this.target = target;

        // Reused for each clickable view so one instance goes to the typed field, the
        // listener-holder field and setOnClickListener.
        View view;
        target.imgBack = Utils.findRequiredViewAsType(source, R.id.img_back, "field 'imgBack'", ImageView.class);
        target.tvOrderState = Utils.findRequiredViewAsType(source, R.id.tv_order_state, "field 'tvOrderState'", TextView.class);
        target.tvOrderHint = Utils.findRequiredViewAsType(source, R.id.tv_order_hint, "field 'tvOrderHint'", TextView.class);
        target.imgOrderState = Utils.findRequiredViewAsType(source, R.id.img_order_state, "field 'imgOrderState'", ImageView.class);
        target.tvOrderFare = Utils.findRequiredViewAsType(source, R.id.tv_order_fare, "field 'tvOrderFare'", TextView.class);
        target.tvRealPayable = Utils.findRequiredViewAsType(source, R.id.tv_real_payable, "field 'tvRealPayable'", TextView.class);
        target.tvOrderNumber = Utils.findRequiredViewAsType(source, R.id.tv_order_number, "field 'tvOrderNumber'", TextView.class);
        target.tvOrderNumberInfo = Utils.findRequiredViewAsType(source, R.id.tv_order_number_info, "field 'tvOrderNumberInfo'", TextView.class);
        target.tvOrderTimeStart = Utils.findRequiredViewAsType(source, R.id.tv_order_time_start, "field 'tvOrderTimeStart'", TextView.class);
        target.tvOrderStartTime = Utils.findRequiredViewAsType(source, R.id.tv_order_start_time, "field 'tvOrderStartTime'", TextView.class);
        target.tvOrderTimeShip = Utils.findRequiredViewAsType(source, R.id.tv_order_time_ship, "field 'tvOrderTimeShip'", TextView.class);
        target.tvOrderShipTime = Utils.findRequiredViewAsType(source, R.id.tv_order_ship_time, "field 'tvOrderShipTime'", TextView.class);
        // Row containers are bound as plain View with no cast, so any view type at these ids is
        // accepted; the same holds for the other rl and after-sale fields below.
        target.rlOrderTimeShip = Utils.findRequiredView(source, R.id.rl_order_time_ship, "field 'rlOrderTimeShip'");
        target.tvOrderTimeOver = Utils.findRequiredViewAsType(source, R.id.tv_order_time_over, "field 'tvOrderTimeOver'", TextView.class);
        target.tvOrderOverTime = Utils.findRequiredViewAsType(source, R.id.tv_order_over_time, "field 'tvOrderOverTime'", TextView.class);
        target.rlOrderTimeOver = Utils.findRequiredView(source, R.id.rl_order_time_over, "field 'rlOrderTimeOver'");
        // The description names both the field and the method because this one view feeds both;
        // castView then checks it is a TextView before it is stored.
        view = Utils.findRequiredView(source, R.id.tv_click_one, "field 'tvClickOne' and method 'onViewClicked'");
        target.tvClickOne = Utils.castView(view, R.id.tv_click_one, "field 'tvClickOne'", TextView.class);
        viewClickOne = view;
        // DebouncingOnClickListener lets one tap through and drops further taps until the main
        // thread re-enables it, so a fast double tap reaches onViewClicked once; the tapped view
        // is passed along so the single method can see which of the three fired.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_click_two, "field 'tvClickTwo' and method 'onViewClicked'");
        target.tvClickTwo = Utils.castView(view, R.id.tv_click_two, "field 'tvClickTwo'", TextView.class);
        viewClickTwo = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_click_three, "field 'tvClickThree' and method 'onViewClicked'");
        target.tvClickThree = Utils.castView(view, R.id.tv_click_three, "field 'tvClickThree'", TextView.class);
        viewClickThree = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        target.orderAfterSale = Utils.findRequiredView(source, R.id.rl_order_after_sale, "field 'orderAfterSale'");
        target.tvOrderUser = Utils.findRequiredViewAsType(source, R.id.tv_order_user, "field 'tvOrderUser'", TextView.class);
        target.tvOrderPhone = Utils.findRequiredViewAsType(source, R.id.tv_order_phone, "field 'tvOrderPhone'", TextView.class);
        target.tvOrderAddress = Utils.findRequiredViewAsType(source, R.id.tv_order_address, "field 'tvOrderAddress'", TextView.class);
        target.rlUserAddress = Utils.findRequiredView(source, R.id.rl_user_address, "field 'rlUserAddress'");
        target.imgGoods = Utils.findRequiredViewAsType(source, R.id.img_goods, "field 'imgGoods'", ImageView.class);
        target.tvGoodsName = Utils.findRequiredViewAsType(source, R.id.tv_goods_name, "field 'tvGoodsName'", TextView.class);
        target.tvGoodsTimes = Utils.findRequiredViewAsType(source, R.id.tv_goods_times, "field 'tvGoodsTimes'", TextView.class);
        target.tvGoodsContent = Utils.findRequiredViewAsType(source, R.id.tv_goods_content, "field 'tvGoodsContent'", TextView.class);
        target.tvGoodsPrice = Utils.findRequiredViewAsType(source, R.id.tv_goods_price, "field 'tvGoodsPrice'", TextView.class);
        target.rlGoodsFare = Utils.findRequiredView(source, R.id.rl_goods_fare, "field 'rlGoodsFare'");
    }

    /**
     * Copies target to a local before clearing the field, so the null check guards against a
     * second call while the lines below still reach the activity.
     */
    @Override
    @CallSuper
    public void unbind() {
        OrderDetailsActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling these drops the activity's references to the view tree; any activity code that
        // reads these fields after unbind sees null.
        target.imgBack = null;
        target.tvOrderState = null;
        target.tvOrderHint = null;
        target.imgOrderState = null;
        target.tvOrderFare = null;
        target.tvRealPayable = null;
        target.tvOrderNumber = null;
        target.tvOrderNumberInfo = null;
        target.tvOrderTimeStart = null;
        target.tvOrderStartTime = null;
        target.tvOrderTimeShip = null;
        target.tvOrderShipTime = null;
        target.rlOrderTimeShip = null;
        target.tvOrderTimeOver = null;
        target.tvOrderOverTime = null;
        target.rlOrderTimeOver = null;
        target.tvClickOne = null;
        target.tvClickTwo = null;
        target.tvClickThree = null;
        target.orderAfterSale = null;
        target.tvOrderUser = null;
        target.tvOrderPhone = null;
        target.tvOrderAddress = null;
        target.rlUserAddress = null;
        target.imgGoods = null;
        target.tvGoodsName = null;
        target.tvGoodsTimes = null;
        target.tvGoodsContent = null;
        target.tvGoodsPrice = null;
        target.rlGoodsFare = null;

        // Each anonymous listener captures target, so the listener is removed before its holder is
        // dropped; otherwise the view would keep the activity reachable with no handle left to
        // detach it.
        viewClickOne.setOnClickListener(null);
        viewClickOne = null;
        viewClickTwo.setOnClickListener(null);
        viewClickTwo = null;
        viewClickThree.setOnClickListener(null);
        viewClickThree = null;
    }
}
