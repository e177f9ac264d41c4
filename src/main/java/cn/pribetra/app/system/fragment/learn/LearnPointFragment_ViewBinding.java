/*
 * Binds LearnPointFragment's views. The constructor looks up each view by id and stores it in the
 * fragment's field. Three clickable views are wired to onViewClicked through debouncing listeners.
 * unbind sets those fields back to null and removes the listeners, and can run only once.
 */
package cn.pribetra.app.system.fragment.learn;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.pribetra.app.R;

public class LearnPointFragment_ViewBinding implements Unbinder {
  private LearnPointFragment target;

  /**
   * Kept so that unbind can remove the click listeners after the fragment's own fields are set to
   * null.
   */
  private View viewContinueAnswer;

  private View viewLookError;

  private View viewComment;

  @UiThread
  public LearnPointFragment_ViewBinding(final LearnPointFragment target, View source) {
    this.target = target;

    View view;
    target.tvUserProgress = Utils.findRequiredViewAsType(source, R.id.tv_user_progress, "field 'tvUserProgress'", TextView.class);
    target.tvUserRate = Utils.findRequiredViewAsType(source, R.id.tv_user_rate, "field 'tvUserRate'", TextView.class);
    target.tvUserRanking = Utils.findRequiredViewAsType(source, R.id.tv_user_ranking, "field 'tvUserRanking'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tv_continue_answer, "field 'tvContinueAnswer' and method 'onViewClicked'");
    target.tvContinueAnswer = Utils.castView(view, R.id.tv_continue_answer, "field 'tvContinueAnswer'", TextView.class);
    viewContinueAnswer = view;
    // Every click goes to the fragment's single onViewClicked, which tells the views apart by id;
    // the debouncing listener drops rapid repeat clicks.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.recyclerH = Utils.findRequiredViewAsType(source, R.id.recycler_h, "field 'recyclerH'", RecyclerView.class);
    target.recycler = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'recycler'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.tv_look_error, "field 'tvLookError' and method 'onViewClicked'");
    target.tvLookError = Utils.castView(view, R.id.tv_look_error, "field 'tvLookError'", TextView.class);
    viewLookError = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_comment, "field 'tvComment' and method 'onViewClicked'");
    target.tvComment = Utils.castView(view, R.id.tv_comment, "field 'tvComment'", TextView.class);
    viewComment = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swiperefreshlayout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LearnPointFragment target = this.target;
    // A second call throws because target was already set to null by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this point the fragment's bound fields are null, which is why its network callbacks
    // check swipeRefreshLayout before use.
    target.tvUserProgress = null;
    target.tvUserRate = null;
    target.tvUserRanking = null;
    target.tvContinueAnswer = null;
    target.recyclerH = null;
    target.recycler = null;
    target.tvLookError = null;
    target.tvComment = null;
    target.swipeRefreshLayout = null;

    viewContinueAnswer.setOnClickListener(null);
    viewContinueAnswer = null;
    viewLookError.setOnClickListener(null);
    viewLookError = null;
    viewComment.setOnClickListener(null);
    viewComment = null;
  }
}
