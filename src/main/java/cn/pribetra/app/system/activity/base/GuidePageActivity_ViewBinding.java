/*
 * Connects GuidePageActivity's annotated view fields to the inflated layout and later releases
 * them. The constructor looks up each view by ID in the source view and assigns it to the matching
 * field. unbind clears those fields again and can succeed only once per instance.
 */
package cn.pribetra.app.system.activity.base;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.pribetra.app.R;
import cn.pribetra.app.view.TestServerView;

public class GuidePageActivity_ViewBinding implements Unbinder {
  private GuidePageActivity target;

  @UiThread
  public GuidePageActivity_ViewBinding(GuidePageActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType fails with an exception naming the field if the ID is missing or the
    // view has a different type.
    target.mViewpager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'mViewpager'", ViewPager.class);
    target.rootLayout = Utils.findRequiredViewAsType(source, R.id.activity_glide, "field 'rootLayout'", RelativeLayout.class);
    target.testServerView = Utils.findRequiredViewAsType(source, R.id.test_server_layout, "field 'testServerView'", TestServerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GuidePageActivity target = this.target;
    // A second unbind call hits this check because the target reference was already set to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewpager = null;
    target.rootLayout = null;
    target.testServerView = null;
  }
}
