/*
 * Connects the pay result layout to WXPayEntryActivity. It finds each view by id, assigns it to
 * the activity's field, and sends clicks on the five clickable views through debouncing listeners
 * to onViewClicked. The clicked views are kept here so that unbind can detach their listeners
 * after the activity's fields are cleared. Unbind may run only once, and a second call throws.
 */
package cn.pribetra.app.jiankang.wxapi;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.pribetra.app.R;

public class WXPayEntryActivity_ViewBinding implements Unbinder {
  private WXPayEntryActivity target;

  /**
   * These references are held apart from the target's fields so that unbind can still reach the
   * views after nulling those fields.
   */
  private View imgBackClickedView;

  private View tvToLearnClickedView;

  private View tvBuyAgainClickedView;

  private View imgBack2ClickedView;

  private View tvPayAgainClickedView;

  public WXPayEntryActivity_ViewBinding(WXPayEntryActivity target) {
    // This constructor uses the window's decor view as the search root, so the content view must
    // already be set.
    this(target, target.getWindow().getDecorView());
  }

  public WXPayEntryActivity_ViewBinding(final WXPayEntryActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails when the id is absent from the layout. The description string names
    // the field and method in that error.
    view = Utils.findRequiredView(source, R.id.img_back, "field 'imgBack' and method 'onViewClicked'");
    target.imgBack = Utils.castView(view, R.id.img_back, "field 'imgBack'", ImageView.class);
    imgBackClickedView = view;
    // The debouncing listener ignores a click that arrives straight after another, so a rapid
    // double tap calls onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_to_learn, "field 'tvToLearn' and method 'onViewClicked'");
    target.tvToLearn = Utils.castView(view, R.id.tv_to_learn, "field 'tvToLearn'", TextView.class);
    tvToLearnClickedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_buy_again, "field 'tvBuyAgain' and method 'onViewClicked'");
    target.tvBuyAgain = Utils.castView(view, R.id.tv_buy_again, "field 'tvBuyAgain'", TextView.class);
    tvBuyAgainClickedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    // The two panels are bound by type only and get no click listener.
    target.llPaySuccess = Utils.findRequiredViewAsType(source, R.id.ll_pay_success, "field 'llPaySuccess'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.img_back2, "field 'imgBack2' and method 'onViewClicked'");
    target.imgBack2 = Utils.castView(view, R.id.img_back2, "field 'imgBack2'", ImageView.class);
    imgBack2ClickedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_pay_again, "field 'tvPayAgain' and method 'onViewClicked'");
    target.tvPayAgain = Utils.castView(view, R.id.tv_pay_again, "field 'tvPayAgain'", TextView.class);
    tvPayAgainClickedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    target.llPayFail = Utils.findRequiredViewAsType(source, R.id.ll_pay_fail, "field 'llPayFail'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    WXPayEntryActivity target = this.target;
    // A null target marks the bindings as already cleared, so a second unbind throws instead of
    // failing on null views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgBack = null;
    target.tvToLearn = null;
    target.tvBuyAgain = null;
    target.llPaySuccess = null;
    target.imgBack2 = null;
    target.tvPayAgain = null;
    target.llPayFail = null;

    // Removing the listeners stops the views from keeping a reference to the activity through the
    // anonymous listener classes.
    imgBackClickedView.setOnClickListener(null);
    imgBackClickedView = null;
    tvToLearnClickedView.setOnClickListener(null);
    tvToLearnClickedView = null;
    tvBuyAgainClickedView.setOnClickListener(null);
    tvBuyAgainClickedView = null;
    imgBack2ClickedView.setOnClickListener(null);
    imgBack2ClickedView = null;
    tvPayAgainClickedView.setOnClickListener(null);
    tvPayAgainClickedView = null;
  }
}
