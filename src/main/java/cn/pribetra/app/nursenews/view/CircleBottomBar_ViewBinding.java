/*
 * Binding class that ButterKnife.bind reaches for CircleBottomBar. The constructor looks up each
 * annotated child id in the source view and casts it into the target's field. The four clickable
 * children each get a debouncing listener that calls target.onClick. unbind undoes this once by
 * nulling the fields and removing those listeners; a second call throws.
 */
package cn.pribetra.app.nursenews.view;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.pribetra.app.R;

public class CircleBottomBar_ViewBinding implements Unbinder {
  private CircleBottomBar target;

  /**
   * The four clickable views are kept here, apart from the target fields, so unbind can still
   * detach their listeners after it clears those fields.
   */
  private View viewTv;

  private View viewCommentTv;

  private View viewUpCb;

  private View viewCollectedTv;

  @UiThread
  public CircleBottomBar_ViewBinding(final CircleBottomBar target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent from the source; the description string names
    // the field and method in that error.
    view = Utils.findRequiredView(source, R.id.tv, "field 'mTv' and method 'onClick'");
    target.mTv = Utils.castView(view, R.id.tv, "field 'mTv'", TextView.class);
    viewTv = view;
    // The debouncing listener drops further taps until a re-enable posted to the main thread has
    // run, so a quick double tap reaches onClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.comment_tv, "field 'mCommentTv' and method 'onClick'");
    target.mCommentTv = Utils.castView(view, R.id.comment_tv, "field 'mCommentTv'", TextView.class);
    viewCommentTv = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.up_cb, "field 'mUpCb' and method 'onClick'");
    target.mUpCb = Utils.castView(view, R.id.up_cb, "field 'mUpCb'", CheckBox.class);
    viewUpCb = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.collected_tv, "field 'mCollectedTv' and method 'onClick'");
    target.mCollectedTv = Utils.castView(view, R.id.collected_tv, "field 'mCollectedTv'", TextView.class);
    viewCollectedTv = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // The two total labels are bound as fields only and get no click handling.
    target.mAllComment = Utils.findRequiredViewAsType(source, R.id.tv_comment_all, "field 'mAllComment'", TextView.class);
    target.mAllUp = Utils.findRequiredViewAsType(source, R.id.tv_up_all, "field 'mAllUp'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CircleBottomBar target = this.target;
    // The target reference marks the bindings as live, so clearing it first makes any second
    // unbind fail here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTv = null;
    target.mCommentTv = null;
    target.mUpCb = null;
    target.mCollectedTv = null;
    target.mAllComment = null;
    target.mAllUp = null;

    viewTv.setOnClickListener(null);
    viewTv = null;
    viewCommentTv.setOnClickListener(null);
    viewCommentTv = null;
    viewUpCb.setOnClickListener(null);
    viewUpCb = null;
    viewCollectedTv.setOnClickListener(null);
    viewCollectedTv = null;
  }
}
