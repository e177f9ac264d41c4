/*
 * Binds HomeFragment views for ButterKnife: the constructor requires a RecyclerView with id
 * recycler in the source view and then throws a NullPointerException through throw null, while
 * unbind always throws IllegalStateException.
 */
package cn.pribetra.app.system.fragment.one;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.pribetra.app.R;

public class HomeFragment_ViewBinding implements Unbinder {

  @UiThread
  public HomeFragment_ViewBinding(HomeFragment target, View source) {
    RecyclerView recycler = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'recycler'", RecyclerView.class);
    throw null;
  }

  @Override
  @CallSuper
  public void unbind() {
    throw new IllegalStateException("Bindings already cleared.");
  }
}
