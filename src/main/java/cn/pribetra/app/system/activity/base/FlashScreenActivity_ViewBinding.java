/*
 * Butter Knife binding for the splash screen: the constructor looks up the image and skip label in
 * the inflated view and assigns them to the activity's fields. unbind nulls those fields and drops
 * the target reference.
 */
package cn.pribetra.app.system.activity.base;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.pribetra.app.R;

/**
 * FlashScreenActivity 的视图绑定
 */
public class FlashScreenActivity_ViewBinding implements Unbinder {
  private FlashScreenActivity target;

  @UiThread
  public FlashScreenActivity_ViewBinding(FlashScreenActivity target, View source) {
    this.target = target;

    target.imageView = Utils.findRequiredViewAsType(source, R.id.img_ad, "field 'imageView'", ImageView.class);
    target.jumpTv = Utils.findRequiredViewAsType(source, R.id.jumpTv, "field 'jumpTv'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FlashScreenActivity target = this.target;
    // A second unbind throws because the target was already cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageView = null;
    target.jumpTv = null;
  }
}
