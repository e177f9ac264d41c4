/*
 * Connects CollectExercisesActivity's three annotated fields to the title bar, list and refresh
 * views of its layout, with no click handlers. unbind nulls them so late network callbacks can see
 * the views are gone, and it throws if it is called twice.
 */
package cn.pribetra.app.system.activity.learn;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.pribetra.app.R;
import cn.pribetra.app.view.CommonTitleBar;

public class CollectExercisesActivity_ViewBinding implements Unbinder {
  private CollectExercisesActivity target;

  @UiThread
  public CollectExercisesActivity_ViewBinding(CollectExercisesActivity target, View source) {
    this.target = target;

    // Each lookup fails at construction if the layout lacks the id, so the activity can assume all
    // three fields are set.
    target.commonTitle = Utils.findRequiredViewAsType(source, R.id.common_title, "field 'commonTitle'", CommonTitleBar.class);
    target.recycler = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'recycler'", RecyclerView.class);
    target.swipeRefresh = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'swipeRefresh'", SwipeRefreshLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CollectExercisesActivity target = this.target;
    // Guards against a second unbind after the target reference has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.commonTitle = null;
    target.recycler = null;
    target.swipeRefresh = null;
  }
}
