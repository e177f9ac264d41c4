/*
 * Wires the views of the LearnVideoFragment layout into that fragment's fields, and routes clicks
 * on the download and comment views to its onViewClicked method. The constructor looks up each
 * view in the given source view; Butterknife's Utils throws if an id is missing or the view has
 * the wrong type. The two clickable views are kept here so that unbind can detach their listeners.
 * unbind may run once per binding, and afterwards the fragment's bound fields are null.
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
import cn.pribetra.app.view.video.GFVideoPlayer;

public class LearnVideoFragment_ViewBinding implements Unbinder {
  private LearnVideoFragment target;

  /**
   * Kept only so unbind can remove the click listener; the same holds for viewComment below.
   */
  private View viewDownLearn;

  private View viewComment;

  @UiThread
  public LearnVideoFragment_ViewBinding(final LearnVideoFragment target, View source) {
    this.target = target;

    View view;
    target.detailPlayer = Utils.findRequiredViewAsType(source, R.id.gs_video_player, "field 'detailPlayer'", GFVideoPlayer.class);
    target.recyclerH = Utils.findRequiredViewAsType(source, R.id.recycler_h, "field 'recyclerH'", RecyclerView.class);
    target.recyclerLearnVideo = Utils.findRequiredViewAsType(source, R.id.recycler_learn_video, "field 'recyclerLearnVideo'", RecyclerView.class);
    // tv_down_learn is both stored in a field and made clickable, so it is fetched untyped first
    // and then cast separately.
    view = Utils.findRequiredView(source, R.id.tv_down_learn, "field 'tvDownLearn' and method 'onViewClicked'");
    target.tvDownLearn = Utils.castView(view, R.id.tv_down_learn, "field 'tvDownLearn'", TextView.class);
    viewDownLearn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // Both listeners call the same onViewClicked, so the fragment tells the two views apart by
        // their ids.
        target.onViewClicked(v);
      }
    });
    target.swiperefreshlayout = Utils.findRequiredViewAsType(source, R.id.swiperefreshlayout, "field 'swiperefreshlayout'", SwipeRefreshLayout.class);
    // tv_comment has no field on the fragment; only its click is bound.
    view = Utils.findRequiredView(source, R.id.tv_comment, "method 'onViewClicked'");
    viewComment = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    LearnVideoFragment target = this.target;
    // A cleared target marks the binding as already unbound, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.detailPlayer = null;
    target.recyclerH = null;
    target.recyclerLearnVideo = null;
    target.tvDownLearn = null;
    target.swiperefreshlayout = null;

    viewDownLearn.setOnClickListener(null);
    viewDownLearn = null;
    viewComment.setOnClickListener(null);
    viewComment = null;
  }
}
