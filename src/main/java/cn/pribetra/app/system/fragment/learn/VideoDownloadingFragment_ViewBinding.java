/*
 * Binds the views of the downloading layout into VideoDownloadingFragment's fields. Clicks on
 * three views go to the fragment's onViewClicked: the select-all checkbox, the delete view and the
 * start/stop-all view. Each required lookup goes through Butterknife's Utils, which throws when
 * the id is missing or the view type differs. The three clickable views are also kept here so that
 * unbind, which may run only once, can remove their listeners after nulling all thirteen bound
 * fields.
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

public class VideoDownloadingFragment_ViewBinding implements Unbinder {
  private VideoDownloadingFragment target;

  /**
   * Kept so unbind can detach the click listener set in the constructor; the two view fields below
   * serve the same purpose.
   */
  private View viewCbAll;

  private View viewUserDeleteDown;

  private View viewAllStartOrStop;

  @UiThread
  public VideoDownloadingFragment_ViewBinding(final VideoDownloadingFragment target, View source) {
    this.target = target;

    View view;
    // The recycler id is bound to the field recyclerView here, while the finished-downloads
    // binding uses the field name recycler for the same id.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'recyclerView'", RecyclerView.class);
    target.hint = Utils.findRequiredViewAsType(source, R.id.tv_hint, "field 'hint'", TextView.class);
    view = Utils.findRequiredView(source, R.id.cb_all, "field 'cbAll' and method 'onViewClicked'");
    target.cbAll = Utils.castView(view, R.id.cb_all, "field 'cbAll'", CheckBox.class);
    viewCbAll = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // All three listeners call the same onViewClicked, so the fragment must tell them apart by
        // view id.
        target.onViewClicked(v);
      }
    });
    target.tvUserSelect = Utils.findRequiredViewAsType(source, R.id.tv_user_select, "field 'tvUserSelect'", TextView.class);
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
    target.emptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'emptyView'", EmptyView.class);
    target.layoutBottomMenu = Utils.findRequiredViewAsType(source, R.id.layout_downloading_bottom_menu, "field 'layoutBottomMenu'", RelativeLayout.class);
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swiperefreshlayout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.tvDownAvail = Utils.findRequiredViewAsType(source, R.id.tv_down_avail, "field 'tvDownAvail'", TextView.class);
    target.tvDownTotal = Utils.findRequiredViewAsType(source, R.id.tv_down_total, "field 'tvDownTotal'", TextView.class);
    // all_start_or_stop is both stored as a field and bound to a click, so it is fetched untyped
    // and then cast.
    view = Utils.findRequiredView(source, R.id.all_start_or_stop, "field 'allStartOrStop' and method 'onViewClicked'");
    target.allStartOrStop = Utils.castView(view, R.id.all_start_or_stop, "field 'allStartOrStop'", TextView.class);
    viewAllStartOrStop = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.layoutDownloadingBottom = Utils.findRequiredViewAsType(source, R.id.layout_downloading_bottom, "field 'layoutDownloadingBottom'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    VideoDownloadingFragment target = this.target;
    // A cleared target marks the binding as already unbound, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.hint = null;
    target.cbAll = null;
    target.tvUserSelect = null;
    target.tvUserMemory = null;
    target.tvUserDeleteDown = null;
    target.emptyView = null;
    target.layoutBottomMenu = null;
    target.swipeRefreshLayout = null;
    target.tvDownAvail = null;
    target.tvDownTotal = null;
    target.allStartOrStop = null;
    target.layoutDownloadingBottom = null;

    // Uses the views kept in this binding rather than the fragment's fields, which were nulled
    // just above.
    viewCbAll.setOnClickListener(null);
    viewCbAll = null;
    viewUserDeleteDown.setOnClickListener(null);
    viewUserDeleteDown = null;
    viewAllStartOrStop.setOnClickListener(null);
    viewAllStartOrStop = null;
  }
}
