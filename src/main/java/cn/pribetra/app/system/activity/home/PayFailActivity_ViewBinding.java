/*
 * Binds PayFailActivity's three view fields from the inflated layout and makes the back image and
 * the learn text call onViewClicked when clicked. Views that carry a listener are also kept in
 * this object so unbind can detach them after clearing the activity's fields. unbind may be called
 * only once.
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

public class PayFailActivity_ViewBinding implements Unbinder {
  private PayFailActivity target;

  private View viewImgBack;

  private View viewTvToLearn;

  @UiThread
  public PayFailActivity_ViewBinding(final PayFailActivity target, View source) {
    this.target = target;

    View view;
    // Found without a type first so the same view can be cast for the field and saved for listener
    // removal; a missing id throws with the quoted field description.
    view = Utils.findRequiredView(source, R.id.img_back, "field 'imgBack' and method 'onViewClicked'");
    target.imgBack = Utils.castView(view, R.id.img_back, "field 'imgBack'", ImageView.class);
    viewImgBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // The image is display-only, so one typed lookup suffices and no view reference is kept.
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
  }

  @Override
  @CallSuper
  public void unbind() {
    PayFailActivity target = this.target;
    // target doubles as the bound flag: null means unbind already ran, and a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgBack = null;
    target.imgPayOk = null;
    target.tvToLearn = null;

    // Removing the listeners drops their captured reference to the activity; the saved views are
    // needed because imgBack and tvToLearn were already nulled above.
    viewImgBack.setOnClickListener(null);
    viewImgBack = null;
    viewTvToLearn.setOnClickListener(null);
    viewTvToLearn = null;
  }
}
