/*
 * Connects LearnDetailsActivity's seven view fields to views found by id under a source view and
 * clears them again in unbind. It fails at once if any id is missing or has the wrong type.
 */
package cn.pribetra.app.system.activity.learn;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.pribetra.app.R;
import cn.pribetra.app.view.CommonTitleBar;

import com.flyco.tablayout.SlidingTabLayout;

public class LearnDetailsActivity_ViewBinding implements Unbinder {
  private LearnDetailsActivity target;

  @UiThread
  public LearnDetailsActivity_ViewBinding(LearnDetailsActivity target, View source) {
    this.target = target;

    // The quoted field name is used in the error message if this lookup fails.
    target.commonTitle = Utils.findRequiredViewAsType(source, R.id.common_title, "field 'commonTitle'", CommonTitleBar.class);
    target.rbVideo = Utils.findRequiredViewAsType(source, R.id.rb_video, "field 'rbVideo'", RadioButton.class);
    target.rbExercise = Utils.findRequiredViewAsType(source, R.id.rb_exercise, "field 'rbExercise'", RadioButton.class);
    target.rbPoint = Utils.findRequiredViewAsType(source, R.id.rb_point, "field 'rbPoint'", RadioButton.class);
    target.radGroup = Utils.findRequiredViewAsType(source, R.id.rad_group, "field 'radGroup'", RadioGroup.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.vpg_details, "field 'viewPager'", ViewPager.class);
    target.slidingTabLayout = Utils.findRequiredViewAsType(source, R.id.slid_tab, "field 'slidingTabLayout'", SlidingTabLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LearnDetailsActivity target = this.target;
    // A second unbind finds target already null and throws, so each binding can be cleared only
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Only the fields are cleared, because this binding set no listeners.
    target.commonTitle = null;
    target.rbVideo = null;
    target.rbExercise = null;
    target.rbPoint = null;
    target.radGroup = null;
    target.viewPager = null;
    target.slidingTabLayout = null;
  }
}
