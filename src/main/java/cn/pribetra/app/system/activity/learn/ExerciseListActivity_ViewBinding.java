/*
 * Binds the four views of ExerciseListActivity by id from a source view and clears them again on
 * unbind. The constructor requires each id to be present with the expected view type, failing
 * otherwise, and unbind may be called only once.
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

public class ExerciseListActivity_ViewBinding implements Unbinder {
  private ExerciseListActivity target;

  @UiThread
  public ExerciseListActivity_ViewBinding(ExerciseListActivity target, View source) {
    this.target = target;

    target.commonTitle = Utils.findRequiredViewAsType(source, R.id.common_title, "field 'commonTitle'", CommonTitleBar.class);
    target.recyclerTitle = Utils.findRequiredViewAsType(source, R.id.recycler_h, "field 'recyclerTitle'", RecyclerView.class);
    target.recycler = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'recycler'", RecyclerView.class);
    target.swipeRefresh = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'swipeRefresh'", SwipeRefreshLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ExerciseListActivity target = this.target;
    // A second unbind throws, because the first has already cleared the target reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.commonTitle = null;
    target.recyclerTitle = null;
    target.recycler = null;
    target.swipeRefresh = null;
  }
}
