/*
 * Finds the seven views that LookExpressActivity marks with @BindView in a source view and assigns
 * them to its fields, failing if an id is missing or is of another type. unbind() clears the same
 * fields and can run only once.
 */
package cn.pribetra.app.system.activity.min;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.pribetra.app.R;

public class LookExpressActivity_ViewBinding implements Unbinder {
  /**
   * Holds the activity until unbind; null means the bindings were already cleared.
   */
  private LookExpressActivity target;

  @UiThread
  public LookExpressActivity_ViewBinding(LookExpressActivity target, View source) {
    this.target = target;

    // The quoted text names the field in the error raised when the view is absent or of the wrong
    // type.
    target.imgBack = Utils.findRequiredViewAsType(source, R.id.img_back, "field 'imgBack'", ImageView.class);
    target.mExpressName = Utils.findRequiredViewAsType(source, R.id.tv_logistics_name, "field 'mExpressName'", TextView.class);
    target.mExpressNum = Utils.findRequiredViewAsType(source, R.id.tv_logistics_num, "field 'mExpressNum'", TextView.class);
    target.mExpressLogo = Utils.findRequiredViewAsType(source, R.id.img_logistics, "field 'mExpressLogo'", ImageView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    target.rlOrderEmpty = Utils.findRequiredViewAsType(source, R.id.rl_order_empty, "field 'rlOrderEmpty'", LinearLayout.class);
    target.rlLogistics = Utils.findRequiredViewAsType(source, R.id.rl_logistics, "field 'rlLogistics'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LookExpressActivity target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields, so any later call hits the check above.
    this.target = null;

    target.imgBack = null;
    target.mExpressName = null;
    target.mExpressNum = null;
    target.mExpressLogo = null;
    target.recyclerView = null;
    target.rlOrderEmpty = null;
    target.rlLogistics = null;
  }
}
