/*
 * Binds SearchActivity's four view fields from a root view and routes clicks on the clear icon,
 * the cancel text and the search field to its onClick. References to those three clickable views
 * are kept so unbind can remove their listeners. unbind clears the target first, so a second call
 * fails instead of running twice.
 */
package cn.pribetra.app.nursenews.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.pribetra.app.R;

public class SearchActivity_ViewBinding implements Unbinder {
  private SearchActivity target;

  /**
   * Kept only so unbind can detach the click listener.
   */
  private View viewClear;

  private View viewCancel;

  private View viewSearchEdit;

  @UiThread
  public SearchActivity_ViewBinding(final SearchActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails with the given description when the layout lacks this id, so a
    // missing view breaks binding at once.
    view = Utils.findRequiredView(source, R.id.clear, "field 'mClear' and method 'onClick'");
    target.mClear = Utils.castView(view, R.id.clear, "field 'mClear'", ImageView.class);
    viewClear = view;
    // Debouncing drops clicks that arrive in quick succession, so one tap reaches onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.cancel_tv, "field 'mCancelTv' and method 'onClick'");
    target.mCancelTv = Utils.castView(view, R.id.cancel_tv, "field 'mCancelTv'", TextView.class);
    viewCancel = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.search_edit, "field 'mSearchEdit' and method 'onClick'");
    target.mSearchEdit = Utils.castView(view, R.id.search_edit, "field 'mSearchEdit'", EditText.class);
    viewSearchEdit = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // Bound without a listener, since SearchActivity only changes its background.
    target.mSearchWell = Utils.findRequiredView(source, R.id.search_well, "field 'mSearchWell'");
  }

  @Override
  @CallSuper
  public void unbind() {
    SearchActivity target = this.target;
    // A second unbind throws here because the first call cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mClear = null;
    target.mCancelTv = null;
    target.mSearchEdit = null;
    target.mSearchWell = null;

    viewClear.setOnClickListener(null);
    viewClear = null;
    viewCancel.setOnClickListener(null);
    viewCancel = null;
    viewSearchEdit.setOnClickListener(null);
    viewSearchEdit = null;
  }
}
