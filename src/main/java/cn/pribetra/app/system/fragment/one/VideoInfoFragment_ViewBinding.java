/*
 * Binds three required views of VideoInfoFragment by id for ButterKnife and clears them again. The
 * constructor keeps the target and fills titleRecycler, recyclerView and dividerCategory, failing
 * if a view is missing or of another type. unbind nulls the stored target first, so a second call
 * throws IllegalStateException instead of clearing the fields twice.
 */
package cn.pribetra.app.system.fragment.one;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.pribetra.app.R;

public class VideoInfoFragment_ViewBinding implements Unbinder {
  private VideoInfoFragment target;

  @UiThread
  public VideoInfoFragment_ViewBinding(VideoInfoFragment target, View source) {
    this.target = target;

    target.titleRecycler = Utils.findRequiredViewAsType(source, R.id.recycler_title, "field 'titleRecycler'", RecyclerView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'recyclerView'", RecyclerView.class);
    target.dividerCategory = Utils.findRequiredView(source, R.id.divider_category, "field 'dividerCategory'");
  }

  @Override
  @CallSuper
  public void unbind() {
    VideoInfoFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleRecycler = null;
    target.recyclerView = null;
    target.dividerCategory = null;
  }
}
