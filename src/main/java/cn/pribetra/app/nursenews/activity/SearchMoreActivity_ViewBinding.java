/*
 * Binds SearchMoreActivity's eleven view fields from a root view and wires its delete-content
 * icon, cancel text and delete-history text to onViewClicked. Views without click handling are
 * looked up by id and type in one step. The three clickable views are found, cast and kept in
 * fields so unbind can later detach their listeners. unbind nulls every bound field, so activity
 * code that runs afterwards sees null views, and a second call to unbind throws.
 */
package cn.pribetra.app.nursenews.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import com.zhy.view.flowlayout.TagFlowLayout;

public class SearchMoreActivity_ViewBinding implements Unbinder {
  private SearchMoreActivity target;

  /**
   * Held only so unbind can clear its click listener.
   */
  private View viewDeleteContent;

  private View viewSearchCancel;

  private View viewDeleteHistory;

  @UiThread
  public SearchMoreActivity_ViewBinding(final SearchMoreActivity target, View source) {
    this.target = target;

    View view;
    // Looked up by id and type in one step because it has no click handler; a missing id or a
    // wrong type fails binding.
    target.edSearchContent = Utils.findRequiredViewAsType(source, R.id.ed_search_content, "field 'edSearchContent'", EditText.class);
    view = Utils.findRequiredView(source, R.id.img_delete_content, "field 'imgDeleteContent' and method 'onViewClicked'");
    // castView checks the found view against ImageView and reports the field description on a
    // mismatch.
    target.imgDeleteContent = Utils.castView(view, R.id.img_delete_content, "field 'imgDeleteContent'", ImageView.class);
    viewDeleteContent = view;
    // The debouncing listener passes one click per burst of taps to onViewClicked, which switches
    // on the view id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_search_cancel, "field 'tvSearchCancel' and method 'onViewClicked'");
    target.tvSearchCancel = Utils.castView(view, R.id.tv_search_cancel, "field 'tvSearchCancel'", TextView.class);
    viewSearchCancel = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_delete_history, "field 'tvDeleteHistory' and method 'onViewClicked'");
    target.tvDeleteHistory = Utils.castView(view, R.id.tv_delete_history, "field 'tvDeleteHistory'", TextView.class);
    viewDeleteHistory = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.flowHistory = Utils.findRequiredViewAsType(source, R.id.flow_history, "field 'flowHistory'", TagFlowLayout.class);
    target.flHistory = Utils.findRequiredViewAsType(source, R.id.fl_history, "field 'flHistory'", LinearLayout.class);
    // The activity later replaces this bound empty view with one it builds itself.
    target.emptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'emptyView'", EmptyView.class);
    target.rlvSearch = Utils.findRequiredViewAsType(source, R.id.rlv_search, "field 'rlvSearch'", RecyclerView.class);
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'refreshLayout'", SwipeRefreshLayout.class);
    // Bound as a plain View, since the activity only changes its background.
    target.searchWell = Utils.findRequiredView(source, R.id.search_well, "field 'searchWell'");
    target.tvHintGuide = Utils.findRequiredViewAsType(source, R.id.tv_hint_guide, "field 'tvHintGuide'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SearchMoreActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target first makes a repeated unbind hit the exception above.
    this.target = null;

    target.edSearchContent = null;
    target.imgDeleteContent = null;
    target.tvSearchCancel = null;
    target.tvDeleteHistory = null;
    target.flowHistory = null;
    target.flHistory = null;
    target.emptyView = null;
    target.rlvSearch = null;
    target.refreshLayout = null;
    target.searchWell = null;
    target.tvHintGuide = null;

    // Removes the listeners so the released views no longer point back at the activity.
    viewDeleteContent.setOnClickListener(null);
    viewDeleteContent = null;
    viewSearchCancel.setOnClickListener(null);
    viewSearchCancel = null;
    viewDeleteHistory.setOnClickListener(null);
    viewDeleteHistory = null;
  }
}
