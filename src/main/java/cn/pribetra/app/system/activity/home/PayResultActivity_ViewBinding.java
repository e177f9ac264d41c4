/*
 * Binds PayResultActivity's four view fields and routes clicks on the back image, learn text and
 * buy-again text to onViewClicked. Each clickable view is found untyped, cast into the activity's
 * field, saved here and given a forwarding listener. unbind reverses this once, clearing fields
 * first and listeners after.
 */
package cn.pribetra.app.system.activity.home;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.pribetra.app.R;

public class PayResultActivity_ViewBinding implements Unbinder {
  private PayResultActivity target;

  private View viewImgBack;

  private View viewTvToLearn;

  private View viewTvBuyAgain;

  /**
   * Must be called on the UI thread, since it reads views and sets their listeners.
   */
  @UiThread
  public PayResultActivity_ViewBinding(final PayResultActivity target, View source) {
    this.target = target;

    View view;
    // A missing or wrongly typed view throws with the quoted description, so the layout must
    // contain all three clickable ids.
    view = Utils.findRequiredView(source, R.id.img_back, "field 'imgBack' and method 'onViewClicked'");
    target.imgBack = Utils.castView(view, R.id.img_back, "field 'imgBack'", ImageView.class);
    viewImgBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // The success image gets no listener and no saved reference, since unbind only needs to clear
    // its field.
    target.imgPayOk = Utils.findRequiredViewAsType(source, R.id.img_pay_ok, "field 'imgPayOk'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.tv_to_learn, "field 'tvToLearn' and method 'onViewClicked'");
    target.tvToLearn = Utils.castView(view, R.id.tv_to_learn, "field 'tvToLearn'", TextView.class);
    viewTvToLearn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_buy_again, "field 'tvBuyAgain' and method 'onViewClicked'");
    target.tvBuyAgain = Utils.castView(view, R.id.tv_buy_again, "field 'tvBuyAgain'", TextView.class);
    viewTvBuyAgain = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    PayResultActivity target = this.target;
    // target is the bound flag: after the first unbind it is null and any further call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgBack = null;
    target.imgPayOk = null;
    target.tvToLearn = null;
    target.tvBuyAgain = null;

    // Listeners are detached through the saved views because the activity's fields were nulled
    // above; this drops each listener's captured reference to the activity.
    viewImgBack.setOnClickListener(null);
    viewImgBack = null;
    viewTvToLearn.setOnClickListener(null);
    viewTvToLearn = null;
    viewTvBuyAgain.setOnClickListener(null);
    viewTvBuyAgain = null;
  }
}
