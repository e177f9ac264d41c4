/*
 * Connects the fragment's @BindView fields to views inside a given root by id, and clears them
 * again on unbind. The constructor fills all eight fields at once, and unbind is valid only once
 * for each instance.
 */
package cn.pribetra.app.nursenews.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.pribetra.app.R;

public class SearchResultFragment_ViewBinding implements Unbinder {
  private SearchResultFragment target;

  @UiThread
  public SearchResultFragment_ViewBinding(SearchResultFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType fails if the id is missing from the root or has another type, and the
    // quoted field name appears in that error.
    target.mResultTv = Utils.findRequiredViewAsType(source, R.id.result_tv, "field 'mResultTv'", TextView.class);
    target.mEmptyLayout = Utils.findRequiredViewAsType(source, R.id.empty_layout, "field 'mEmptyLayout'", LinearLayout.class);
    target.mEmptySub = Utils.findRequiredViewAsType(source, R.id.empty_sub_tv, "field 'mEmptySub'", TextView.class);
    target.mErrorLayout = Utils.findRequiredViewAsType(source, R.id.error_layout, "field 'mErrorLayout'", LinearLayout.class);
    target.mErrorSub = Utils.findRequiredViewAsType(source, R.id.error_sub_tv, "field 'mErrorSub'", TextView.class);
    target.mRetryTv = Utils.findRequiredViewAsType(source, R.id.error_retry_tv, "field 'mRetryTv'", TextView.class);
    target.mGhostTv = Utils.findRequiredViewAsType(source, R.id.error_ghost_tv, "field 'mGhostTv'", TextView.class);
    target.mEmptyGhostTv = Utils.findRequiredViewAsType(source, R.id.empty_ghost_tv, "field 'mEmptyGhostTv'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SearchResultFragment target = this.target;
    // target is cleared before the fields, so a second unbind throws instead of running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the fragment's references to the old view tree.
    target.mResultTv = null;
    target.mEmptyLayout = null;
    target.mEmptySub = null;
    target.mErrorLayout = null;
    target.mErrorSub = null;
    target.mRetryTv = null;
    target.mGhostTv = null;
    target.mEmptyGhostTv = null;
  }
}
