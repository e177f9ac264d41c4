/*
 * Binds MainActivity's bottom bar, frame and dot fields by id from the given root view, failing if
 * a view is missing or has the wrong type, and unbind sets those fields back to null.
 */
package cn.pribetra.app;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity bindingTarget;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.bindingTarget = target;

    target.mBottomBar = Utils.findRequiredViewAsType(source, R.id.bottom_bar, "field 'mBottomBar'", BottomNavigationView.class);
    target.mFrameLayout = Utils.findRequiredViewAsType(source, R.id.frame_layout, "field 'mFrameLayout'", FrameLayout.class);
    target.mTabDot = Utils.findRequiredView(source, R.id.tab_dot, "field 'mTabDot'");
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = bindingTarget;
    // bindingTarget is cleared on the first unbind, so a second call throws.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    bindingTarget = null;

    target.mBottomBar = null;
    target.mFrameLayout = null;
    target.mTabDot = null;
  }
}
