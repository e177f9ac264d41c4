/*
 * A ButterKnife Unbinder for ExerciseInfoFragment: the constructor looks up the required
 * RecyclerView with id recycler_title, failing if it is missing or of another type. It then throws
 * a NullPointerException through throw null, and unbind always throws IllegalStateException.
 */
package cn.pribetra.app.system.fragment.one;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.pribetra.app.R;

public class ExerciseInfoFragment_ViewBinding implements Unbinder {

  @UiThread
  public ExerciseInfoFragment_ViewBinding(ExerciseInfoFragment target, View source) {
    RecyclerView titleRecycler = Utils.findRequiredViewAsType(source, R.id.recycler_title, "field 'titleRecycler'", RecyclerView.class);
    throw null;
  }

  @Override
  @CallSuper
  public void unbind() {
    throw new IllegalStateException("Bindings already cleared.");
  }
}
