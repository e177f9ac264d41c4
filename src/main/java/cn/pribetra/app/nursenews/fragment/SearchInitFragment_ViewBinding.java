/*
 * Looks up the six views the search screen uses by id and stores them in the fragment's fields,
 * casting each to its declared type, with the error bar kept as a plain View. unbind sets every
 * one of those fields back to null and then clears its own target. A second call to unbind throws
 * IllegalStateException, because the target is already null.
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

import com.zhy.view.flowlayout.TagFlowLayout;

public class SearchInitFragment_ViewBinding implements Unbinder {
  private SearchInitFragment target;

  @UiThread
  public SearchInitFragment_ViewBinding(SearchInitFragment target, View source) {
    this.target = target;

    target.mHotFlow = Utils.findRequiredViewAsType(source, R.id.hot_flow, "field 'mHotFlow'", TagFlowLayout.class);
    target.mHistoryFlow = Utils.findRequiredViewAsType(source, R.id.history_flow, "field 'mHistoryFlow'", TagFlowLayout.class);
    target.layoutHistorySearch = Utils.findRequiredViewAsType(source, R.id.layout_history_search, "field 'layoutHistorySearch'", LinearLayout.class);
    target.mHotErrorBar = Utils.findRequiredView(source, R.id.hot_error_bar, "field 'mHotErrorBar'");
    target.mHotRetry = Utils.findRequiredViewAsType(source, R.id.hot_retry_tv, "field 'mHotRetry'", TextView.class);
    target.tvClear = Utils.findRequiredViewAsType(source, R.id.txt_search_clear, "field 'tvClear'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SearchInitFragment target = this.target;
    // A null target means unbind already ran once for this binding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mHotFlow = null;
    target.mHistoryFlow = null;
    target.layoutHistorySearch = null;
    target.mHotErrorBar = null;
    target.mHotRetry = null;
    target.tvClear = null;
  }
}
