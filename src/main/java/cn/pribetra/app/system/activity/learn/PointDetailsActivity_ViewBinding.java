/*
 * Finds each view of PointDetailsActivity by id and assigns it to the matching field, failing with
 * the given description if a view is missing or of the wrong type. The three labels tv_last_point,
 * tv_mastered and tv_next_point get click listeners that forward to onViewClicked, and their views
 * are kept so unbind can detach the listeners. unbind nulls the activity's view fields and the
 * listeners and works only once.
 */
package cn.pribetra.app.system.activity.learn;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.pribetra.app.R;
import cn.pribetra.app.view.NoScrollViewPager;

public class PointDetailsActivity_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and nulled by unbind; null means the bindings are already cleared.
   */
  private PointDetailsActivity target;

  /**
   * Kept only so unbind can remove the listener set on this view.
   */
  private View tvLastPointView;

  private View tvMasteredView;

  private View tvNextPointView;

  @UiThread
  public PointDetailsActivity_ViewBinding(final PointDetailsActivity target, View source) {
    this.target = target;

    View view;
    target.imgBack = Utils.findRequiredViewAsType(source, R.id.img_back, "field 'imgBack'", ImageView.class);
    target.tvPointName = Utils.findRequiredViewAsType(source, R.id.tv_point_name, "field 'tvPointName'", TextView.class);
    target.tvPointPage = Utils.findRequiredViewAsType(source, R.id.tv_point_page, "field 'tvPointPage'", TextView.class);
    target.tvTotalPage = Utils.findRequiredViewAsType(source, R.id.tv_total_page, "field 'tvTotalPage'", TextView.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'viewPager'", NoScrollViewPager.class);
    // The raw View is looked up first so it can be stored for listener removal and then cast into
    // the typed field.
    view = Utils.findRequiredView(source, R.id.tv_last_point, "field 'tvLastPoint' and method 'onViewClicked'");
    target.tvLastPoint = Utils.castView(view, R.id.tv_last_point, "field 'tvLastPoint'", TextView.class);
    tvLastPointView = view;
    // The debouncing listener ignores clicks that follow too closely, then calls onViewClicked
    // with the clicked view, whose id selects the branch.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.imgCenter = Utils.findRequiredViewAsType(source, R.id.img_center, "field 'imgCenter'", ImageView.class);
    target.imgLast = Utils.findRequiredViewAsType(source, R.id.img_last, "field 'imgLast'", ImageView.class);
    target.imgNext = Utils.findRequiredViewAsType(source, R.id.img_next, "field 'imgNext'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.tv_mastered, "field 'tvMastered' and method 'onViewClicked'");
    target.tvMastered = Utils.castView(view, R.id.tv_mastered, "field 'tvMastered'", TextView.class);
    tvMasteredView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_next_point, "field 'tvNextPoint' and method 'onViewClicked'");
    target.tvNextPoint = Utils.castView(view, R.id.tv_next_point, "field 'tvNextPoint'", TextView.class);
    tvNextPointView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.llMaster = Utils.findRequiredViewAsType(source, R.id.ll_master, "field 'llMaster'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PointDetailsActivity target = this.target;
    // A second unbind throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgBack = null;
    target.tvPointName = null;
    target.tvPointPage = null;
    target.tvTotalPage = null;
    target.viewPager = null;
    target.tvLastPoint = null;
    target.imgCenter = null;
    target.imgLast = null;
    target.imgNext = null;
    target.tvMastered = null;
    target.tvNextPoint = null;
    target.llMaster = null;

    // Removing the listeners drops the references to the activity that the anonymous listeners
    // hold.
    tvLastPointView.setOnClickListener(null);
    tvLastPointView = null;
    tvMasteredView.setOnClickListener(null);
    tvMasteredView = null;
    tvNextPointView.setOnClickListener(null);
    tvNextPointView = null;
  }
}
