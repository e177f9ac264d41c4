/*
 * Assigns FreeCourseDetails' annotated view fields from views found under a source view, wires the
 * network-failure panel's click to onNetfailClick, and clears all of it again on unbind.
 */
package cn.pribetra.app.system.activity.learn;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.pribetra.app.R;

public class FreeCourseDetails_ViewBinding implements Unbinder {
  private FreeCourseDetails target;

  private View netfailView;

  @UiThread
  public FreeCourseDetails_ViewBinding(FreeCourseDetails target, View source) {
    this.target = target;

    target.imgBack = Utils.findRequiredViewAsType(source, R.id.img_back, "field 'imgBack'", ImageView.class);
    target.tvAcName = Utils.findRequiredViewAsType(source, R.id.tv_ac_name, "field 'tvAcName'", TextView.class);
    target.recycler = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'recycler'", RecyclerView.class);
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'refreshLayout'", SwipeRefreshLayout.class);
    target.rlFreeEmpty = Utils.findRequiredView(source, R.id.rl_free_empty, "field 'rlFreeEmpty'");
    View view = Utils.findRequiredView(source, R.id.rl_free_netfail, "field 'rlFreeNetfail' and method 'onNetfailClick'");
    target.rlFreeNetfail = view;
    netfailView = view;
    // The debouncing listener forwards the tap to onNetfailClick while filtering rapid repeated
    // clicks.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNetfailClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    FreeCourseDetails target = this.target;
    // A second unbind throws, because the first call nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgBack = null;
    target.tvAcName = null;
    target.recycler = null;
    target.refreshLayout = null;
    target.rlFreeEmpty = null;
    target.rlFreeNetfail = null;

    // The kept netfailView reference lets the listener be removed after the target's field has
    // already been cleared.
    netfailView.setOnClickListener(null);
    netfailView = null;
  }
}
