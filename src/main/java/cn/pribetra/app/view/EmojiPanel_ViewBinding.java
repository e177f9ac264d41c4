/*
 * Assigns EmojiPanel's pager and indicator fields from the source view by id and checked type, and
 * nulls them on unbind. A second unbind throws IllegalStateException, because the first one drops
 * the target.
 */
package cn.pribetra.app.view;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.pribetra.app.R;

public class EmojiPanel_ViewBinding implements Unbinder {
  private EmojiPanel target;

  @UiThread
  public EmojiPanel_ViewBinding(EmojiPanel target, View source) {
    this.target = target;

    // The type checks require the layout's viewpager id to be a ViewPager and its points id to be
    // a BottomPoints, or construction fails.
    target.mViewpager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'mViewpager'", ViewPager.class);
    target.mPoints = Utils.findRequiredViewAsType(source, R.id.points, "field 'mPoints'", BottomPoints.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    EmojiPanel target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewpager = null;
    target.mPoints = null;
  }
}
