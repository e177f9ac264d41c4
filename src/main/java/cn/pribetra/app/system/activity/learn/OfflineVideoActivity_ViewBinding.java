/*
 * Fills the activity's four annotated view fields with views found by id in a source view, and
 * clears them again on unbind. The constructor must run before the activity uses those fields, and
 * unbind may run only once.
 */
package cn.pribetra.app.system.activity.learn;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.pribetra.app.R;

import com.google.android.material.tabs.TabLayout;

public class OfflineVideoActivity_ViewBinding implements Unbinder {
  private OfflineVideoActivity target;

  @UiThread
  public OfflineVideoActivity_ViewBinding(OfflineVideoActivity target, View source) {
    this.target = target;

    // Utils.findRequiredViewAsType fails when the id is missing or the view has another type; the
    // quoted field name goes into that error message.
    target.imgBack = Utils.findRequiredViewAsType(source, R.id.img_back, "field 'imgBack'", ImageView.class);
    target.tvRight = Utils.findRequiredViewAsType(source, R.id.tv_right, "field 'tvRight'", TextView.class);
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'tabLayout'", TabLayout.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'viewPager'", ViewPager.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    OfflineVideoActivity target = this.target;
    // The target is nulled first, so a second unbind throws instead of clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgBack = null;
    target.tvRight = null;
    target.tabLayout = null;
    target.viewPager = null;
  }
}
