/*
 * Connects PayH5WebActivity's webview and title_bar fields to views looked up by id in the source
 * view, and unbind sets them back to null. Only the first unbind call succeeds; any later call
 * throws IllegalStateException.
 */
package cn.pribetra.app.system.activity.learn;

import android.view.View;
import android.webkit.WebView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.pribetra.app.R;
import cn.pribetra.app.view.CommonTitleBar;

public class PayH5WebActivity_ViewBinding implements Unbinder {
  private PayH5WebActivity target;

  @UiThread
  public PayH5WebActivity_ViewBinding(PayH5WebActivity target, View source) {
    this.target = target;

    // Throws if the view is missing or has another type; the quoted field name appears in that
    // error message.
    target.webview = Utils.findRequiredViewAsType(source, R.id.wb_user_rule, "field 'webview'", WebView.class);
    target.title_bar = Utils.findRequiredViewAsType(source, R.id.common_title, "field 'title_bar'", CommonTitleBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PayH5WebActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields makes any later unbind call fail at the null check above.
    this.target = null;

    target.webview = null;
    target.title_bar = null;
  }
}
