/*
 * Fills OrderCourseActivity's view fields from an inflated layout: each id is looked up in the
 * source view and cast to the field's type, failing with an exception that names the field if the
 * view is missing or of another type. Four views (add address, user address row, order image,
 * confirm order) also get a click listener that forwards to target.onViewClicked. The constructor
 * must run after the layout exists. unbind clears the same fields and listeners and works once per
 * instance.
 */
package cn.pribetra.app.system.activity.home;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.pribetra.app.R;

public class OrderCourseActivity_ViewBinding implements Unbinder {
  /**
   * Kept so unbind can reach the activity's fields; set to null by unbind, which is how a second
   * unbind is detected.
   */
  private OrderCourseActivity target;

  /**
   * This and the next three fields keep the clickable views apart from the activity's fields,
   * because unbind nulls those fields before it detaches the listeners.
   */
  private View viewTvAddAddress;

  private View viewRlUserAddress;

  private View viewImgOrder;

  private View viewTvConfirmOrder;

  @UiThread
  public OrderCourseActivity_ViewBinding(final OrderCourseActivity target, View source) {
    this.target = target;

    View view;
    target.imgBack = Utils.findRequiredViewAsType(source, R.id.img_back, "field 'imgBack'", ImageView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    // Lookup and cast are split so the untyped view can be saved for unbind; the quoted
    // description only feeds the error message.
    view = Utils.findRequiredView(source, R.id.tv_add_address, "field 'tvAddAddress' and method 'onViewClicked'");
    // The cast type, not the field name, sets what the layout must hold: this id has to be a
    // LinearLayout, or castView throws.
    target.tvAddAddress = Utils.castView(view, R.id.tv_add_address, "field 'tvAddAddress'", LinearLayout.class);
    viewTvAddAddress = view;
    // The debouncing listener drops a repeat click that arrives before the previous one has been
    // handled, so a double tap runs onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // All four listeners call the same method, so the activity must branch on v.getId() to
        // tell the views apart.
        target.onViewClicked(v);
      }
    });
    target.imgOrderAddress = Utils.findRequiredViewAsType(source, R.id.img_order_address, "field 'imgOrderAddress'", ImageView.class);
    target.tvOrderUser = Utils.findRequiredViewAsType(source, R.id.tv_order_user, "field 'tvOrderUser'", TextView.class);
    target.tvOrderPhone = Utils.findRequiredViewAsType(source, R.id.tv_order_phone, "field 'tvOrderPhone'", TextView.class);
    target.tvOrderAddress = Utils.findRequiredViewAsType(source, R.id.tv_order_address, "field 'tvOrderAddress'", TextView.class);
    view = Utils.findRequiredView(source, R.id.rl_user_address, "field 'rlUserAddress' and method 'onViewClicked'");
    target.rlUserAddress = Utils.castView(view, R.id.rl_user_address, "field 'rlUserAddress'", LinearLayout.class);
    viewRlUserAddress = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_order, "field 'imgOrder' and method 'onViewClicked'");
    target.imgOrder = Utils.castView(view, R.id.img_order, "field 'imgOrder'", ImageView.class);
    viewImgOrder = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.tvOrderCourseName = Utils.findRequiredViewAsType(source, R.id.tv_order_course_name, "field 'tvOrderCourseName'", TextView.class);
    target.tvOrderSpec = Utils.findRequiredViewAsType(source, R.id.tv_order_spec, "field 'tvOrderSpec'", TextView.class);
    target.tvOrderCoursePrice = Utils.findRequiredViewAsType(source, R.id.tv_order_course_price, "field 'tvOrderCoursePrice'", TextView.class);
    target.tvOrderFare = Utils.findRequiredViewAsType(source, R.id.tv_order_fare, "field 'tvOrderFare'", TextView.class);
    target.tvAmountPayable = Utils.findRequiredViewAsType(source, R.id.tv_amount_payable, "field 'tvAmountPayable'", TextView.class);
    target.imgWx = Utils.findRequiredViewAsType(source, R.id.img_wx, "field 'imgWx'", ImageView.class);
    target.cbWx = Utils.findRequiredViewAsType(source, R.id.cb_wx, "field 'cbWx'", CheckBox.class);
    target.imgAl = Utils.findRequiredViewAsType(source, R.id.img_al, "field 'imgAl'", ImageView.class);
    target.cbAl = Utils.findRequiredViewAsType(source, R.id.cb_al, "field 'cbAl'", CheckBox.class);
    target.tvOrderPayable = Utils.findRequiredViewAsType(source, R.id.tv_order_payable, "field 'tvOrderPayable'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tv_confirm_order, "field 'tvConfirmOrder' and method 'onViewClicked'");
    target.tvConfirmOrder = Utils.castView(view, R.id.tv_confirm_order, "field 'tvConfirmOrder'", TextView.class);
    viewTvConfirmOrder = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // Bound for display only; no listener is attached, so nothing needs removing in unbind.
    target.rlFreight = Utils.findRequiredViewAsType(source, R.id.rl_freight, "field 'rlFreight'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    OrderCourseActivity target = this.target;
    // A second unbind fails here instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgBack = null;
    target.tvTitle = null;
    target.tvAddAddress = null;
    target.imgOrderAddress = null;
    target.tvOrderUser = null;
    target.tvOrderPhone = null;
    target.tvOrderAddress = null;
    target.rlUserAddress = null;
    target.imgOrder = null;
    target.tvOrderCourseName = null;
    target.tvOrderSpec = null;
    target.tvOrderCoursePrice = null;
    target.tvOrderFare = null;
    target.tvAmountPayable = null;
    target.imgWx = null;
    target.cbWx = null;
    target.imgAl = null;
    target.cbAl = null;
    target.tvOrderPayable = null;
    target.tvConfirmOrder = null;
    target.rlFreight = null;

    // The anonymous listeners capture target, so detaching them stops the views from keeping the
    // activity reachable; the saved view fields are used because the activity's own fields are
    // already null.
    viewTvAddAddress.setOnClickListener(null);
    viewTvAddAddress = null;
    viewRlUserAddress.setOnClickListener(null);
    viewRlUserAddress = null;
    viewImgOrder.setOnClickListener(null);
    viewImgOrder = null;
    viewTvConfirmOrder.setOnClickListener(null);
    viewTvConfirmOrder = null;
  }
}
