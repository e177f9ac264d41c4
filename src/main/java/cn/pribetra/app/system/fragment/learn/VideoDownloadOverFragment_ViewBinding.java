/*
 * Binds the views of the finished-downloads layout into VideoDownloadOverFragment's fields. Clicks
 * on the select-all checkbox and on the delete view both go to the fragment's onViewClicked, which
 * picks the action by view id. Each lookup goes through Butterknife's Utils, which throws if a
 * required id is absent or has the wrong type. The two clickable views are kept here so that
 * unbind can clear their listeners; unbind nulls every bound field and may be called only once.
 */
package cn.pribetra.app.system.fragment.learn;

import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.pribetra.app.R;
import cn.pribetra.app.view.EmptyView;

public class VideoDownloadOverFragment_ViewBinding implements Unbinder {
  private VideoDownloadOverFragment target;

  /**
   * Kept only so unbind can detach the listener; viewUserDeleteDown serves the same purpose.
   */
  private View viewCbAll;

  private View viewUserDeleteDown;

  @UiThread
  public VideoDownloadOverFragment_ViewBinding(final VideoDownloadOverFragment target,
      View source) {
    this.target = target;

    View view;
    target.recycler = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'recycler'", RecyclerView.class);
    // cb_all is both a field and a click source, so it is fetched untyped and then cast.
    view = Utils.findRequiredView(source, R.id.cb_all, "field 'cbAll' and method 'onViewClicked'");
    target.cbAll = Utils.castView(view, R.id.cb_all, "field 'cbAll'", CheckBox.class);
    viewCbAll = view;
    // The checkbox's own toggle runs before this listener, so onViewClicked sees the new checked
    // state.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.tvUserMemory = Utils.findRequiredViewAsType(source, R.id.tv_user_memory, "field 'tvUserMemory'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tv_user_delete_down, "field 'tvUserDeleteDown' and method 'onViewClicked'");
    target.tvUserDeleteDown = Utils.castView(view, R.id.tv_user_delete_down, "field 'tvUserDeleteDown'", TextView.class);
    viewUserDeleteDown = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swiperefreshlayout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.emptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'emptyView'", EmptyView.class);
    target.managementRl = Utils.findRequiredViewAsType(source, R.id.video_download_rl, "field 'managementRl'", RelativeLayout.class);
    target.tvUserMemoryTwo = Utils.findRequiredViewAsType(source, R.id.tv_user_memory_two, "field 'tvUserMemoryTwo'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    VideoDownloadOverFragment target = this.target;
    // A cleared target marks the binding as already unbound, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recycler = null;
    target.cbAll = null;
    target.tvUserMemory = null;
    target.tvUserDeleteDown = null;
    target.swipeRefreshLayout = null;
    target.emptyView = null;
    target.managementRl = null;
    target.tvUserMemoryTwo = null;

    // Listeners are removed through the views kept here, which is why nulling the fragment's
    // fields first does not get in the way.
    viewCbAll.setOnClickListener(null);
    viewCbAll = null;
    viewUserDeleteDown.setOnClickListener(null);
    viewUserDeleteDown = null;
  }
}
