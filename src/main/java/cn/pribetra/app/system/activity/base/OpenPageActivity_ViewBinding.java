/*
 * Connects OpenPageActivity's jumpTv and rootLayout fields to the inflated layout. The constructor
 * looks up each view by ID in the source view and assigns it to the matching field. unbind sets
 * both fields back to null and throws if it is called a second time.
 */
package cn.pribetra.app.system.activity.base;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.pribetra.app.R;

public class OpenPageActivity_ViewBinding implements Unbinder {
  private OpenPageActivity target;

  @UiThread
  public OpenPageActivity_ViewBinding(OpenPageActivity target, View source) {
    this.target = target;

    // The lookup throws if the ID is absent or the view is not a TextView.
    target.jumpTv = Utils.findRequiredViewAsType(source, R.id.jumpTv, "field 'jumpTv'", TextView.class);
    target.rootLayout = Utils.findRequiredViewAsType(source, R.id.root_layout_open, "field 'rootLayout'", ConstraintLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    OpenPageActivity target = this.target;
    // The target is set to null on the first unbind, so any later call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.jumpTv = null;
    target.rootLayout = null;
  }
}
