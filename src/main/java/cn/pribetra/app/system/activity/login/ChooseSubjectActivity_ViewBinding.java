/*
 * Wires ChooseSubjectActivity's annotated view fields and its click handler to the views under a
 * given root. The constructor looks up each required view by id and casts it into the target's
 * field. It routes clicks on the close icon and the skip text to onViewClicked through a
 * debouncing listener. unbind clears those fields and listeners, and it throws if called a second
 * time.
 */
package cn.pribetra.app.system.activity.login;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.pribetra.app.R;

public class ChooseSubjectActivity_ViewBinding implements Unbinder {
  private ChooseSubjectActivity target;

  /**
   * Kept so unbind can remove the click listener set on this view.
   */
  private View closeSubjectView;

  private View jumpChooseView;

  @UiThread
  public ChooseSubjectActivity_ViewBinding(final ChooseSubjectActivity target, View source) {
    this.target = target;

    View view;
    // If the view is missing, the description string becomes part of the error that is thrown.
    view = Utils.findRequiredView(source, R.id.img_close_subject, "field 'imgCloseSubject' and method 'onViewClicked'");
    target.imgCloseSubject = Utils.castView(view, R.id.img_close_subject, "field 'imgCloseSubject'", ImageView.class);
    closeSubjectView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.recycler = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'recycler'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.tv_jump_choose, "field 'tvJumpChoose' and method 'onViewClicked'");
    target.tvJumpChoose = Utils.castView(view, R.id.tv_jump_choose, "field 'tvJumpChoose'", TextView.class);
    jumpChooseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.recyclerChild = Utils.findRequiredViewAsType(source, R.id.recycler_child, "field 'recyclerChild'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ChooseSubjectActivity target = this.target;
    // target is set to null on the first unbind, so any later call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgCloseSubject = null;
    target.recycler = null;
    target.tvJumpChoose = null;
    target.recyclerChild = null;

    // Removing the listeners drops the references the anonymous listeners hold to the activity.
    closeSubjectView.setOnClickListener(null);
    closeSubjectView = null;
    jumpChooseView.setOnClickListener(null);
    jumpChooseView = null;
  }
}
