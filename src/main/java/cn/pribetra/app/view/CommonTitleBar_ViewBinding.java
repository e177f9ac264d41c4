/*
 * Fills CommonTitleBar's annotated view fields by looking up each id in the source view, and
 * clears them again on unbind. Construction fails with an exception if any id is missing or names
 * a view of the wrong type. Unbinding works once per binding, and the target is dropped so that a
 * second call can be detected.
 */
package cn.pribetra.app.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.pribetra.app.R;

public class CommonTitleBar_ViewBinding implements Unbinder {
  private CommonTitleBar target;

  @UiThread
  public CommonTitleBar_ViewBinding(CommonTitleBar target, View source) {
    this.target = target;

    target.mLeftTv = Utils.findRequiredViewAsType(source, R.id.tv_left, "field 'mLeftTv'", TextView.class);
    target.mBack = Utils.findRequiredViewAsType(source, R.id.img_back_left, "field 'mBack'", ImageView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.tv_bar, "field 'mTitle'", AppCompatTextView.class);
    target.mRightTv = Utils.findRequiredViewAsType(source, R.id.tv_right, "field 'mRightTv'", TextView.class);
    target.mImgRight = Utils.findRequiredViewAsType(source, R.id.img_right, "field 'mImgRight'", ImageView.class);
    target.mImgRight2 = Utils.findRequiredViewAsType(source, R.id.img_right_2, "field 'mImgRight2'", ImageView.class);
    target.mImgRight3 = Utils.findRequiredViewAsType(source, R.id.img_right_3, "field 'mImgRight3'", ImageView.class);
    // The divider field is a plain View, so it is looked up without a type check.
    target.mDivider = Utils.findRequiredView(source, R.id.view_divider, "field 'mDivider'");
  }

  @Override
  @CallSuper
  public void unbind() {
    CommonTitleBar target = this.target;
    // The guard works because target is nulled just below, so a repeated unbind throws instead of
    // silently clearing fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLeftTv = null;
    target.mBack = null;
    target.mTitle = null;
    target.mRightTv = null;
    target.mImgRight = null;
    target.mImgRight2 = null;
    target.mImgRight3 = null;
    target.mDivider = null;
  }
}
