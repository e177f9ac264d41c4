/*
 * Binds tvStem of ExplainActivity to the required view with id tv_explain_stem as a TextView, and
 * nulls it on unbind, which may run only once.
 */
package cn.pribetra.app.system.activity.learn;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.pribetra.app.R;

public class ExplainActivity_ViewBinding implements Unbinder {
  private ExplainActivity target;

  @UiThread
  public ExplainActivity_ViewBinding(ExplainActivity target, View source) {
    this.target = target;

    target.tvStem = Utils.findRequiredViewAsType(source, R.id.tv_explain_stem, "field 'tvStem'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ExplainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvStem = null;
  }
}
