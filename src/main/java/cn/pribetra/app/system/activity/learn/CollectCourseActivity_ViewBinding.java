/*
 * Connects CollectCourseActivity's annotated view fields and its onViewClicked handler to the
 * views of its layout. The constructor looks up each required id in source and casts it to the
 * field's type. Five views get a DebouncingOnClickListener that forwards the click to
 * onViewClicked, and those views are kept in fields so unbind can detach them later. unbind nulls
 * every field, removes the listeners and throws if it is called a second time.
 */
package cn.pribetra.app.system.activity.learn;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.pribetra.app.R;

public class CollectCourseActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; the guard in unbind relies on it.
   */
  private CollectCourseActivity target;

  /**
   * Each of these view fields exists only so unbind can clear its click listener.
   */
  private View viewImgBack;

  private View viewCbAllChoose;

  private View viewRlNetFail;

  private View viewTvAllChoose;

  private View viewTvDeleteCollect;

  @UiThread
  public CollectCourseActivity_ViewBinding(final CollectCourseActivity target, View source) {
    this.target = target;

    View view;
    // This view serves both as a field and as a click source, so it is fetched once and then cast.
    view = Utils.findRequiredView(source, R.id.img_back, "field 'imgBack' and method 'onViewClicked'");
    target.imgBack = Utils.castView(view, R.id.img_back, "field 'imgBack'", ImageView.class);
    viewImgBack = view;
    // The debouncing listener drops further clicks that arrive before the next frame, so double
    // taps reach onViewClicked only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.tvManage = Utils.findRequiredViewAsType(source, R.id.tv_manage, "field 'tvManage'", TextView.class);
    target.llEmpty = Utils.findRequiredViewAsType(source, R.id.ll_empty, "field 'llEmpty'", LinearLayout.class);
    target.tvSelCount = Utils.findRequiredViewAsType(source, R.id.tv_sel_count, "field 'tvSelCount'", TextView.class);
    view = Utils.findRequiredView(source, R.id.rl_net_fail, "field 'rlNetFail' and method 'onViewClicked'");
    target.rlNetFail = Utils.castView(view, R.id.rl_net_fail, "field 'rlNetFail'", RelativeLayout.class);
    viewRlNetFail = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.recycler = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'recycler'", RecyclerView.class);
    target.swipeRefresh = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'swipeRefresh'", SwipeRefreshLayout.class);
    view = Utils.findRequiredView(source, R.id.cb_all_choose, "field 'cbAllChoose' and method 'onViewClicked'");
    target.cbAllChoose = Utils.castView(view, R.id.cb_all_choose, "field 'cbAllChoose'", CheckBox.class);
    viewCbAllChoose = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_delete_collect, "field 'tvDeleteCollect' and method 'onViewClicked'");
    target.tvDeleteCollect = Utils.castView(view, R.id.tv_delete_collect, "field 'tvDeleteCollect'", TextView.class);
    viewTvDeleteCollect = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.rlAllChoose = Utils.findRequiredViewAsType(source, R.id.rl_all_choose, "field 'rlAllChoose'", RelativeLayout.class);
    // tv_all_choose has no field in the activity, only the click, so it is found without being
    // cast.
    view = Utils.findRequiredView(source, R.id.tv_all_choose, "method 'onViewClicked'");
    viewTvAllChoose = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    CollectCourseActivity target = this.target;
    // Makes a second unbind fail loudly instead of nulling fields that are already gone.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this, the activity's null checks on fields such as swipeRefresh stop late network
    // callbacks from touching views.
    target.imgBack = null;
    target.tvManage = null;
    target.llEmpty = null;
    target.tvSelCount = null;
    target.rlNetFail = null;
    target.recycler = null;
    target.swipeRefresh = null;
    target.cbAllChoose = null;
    target.tvDeleteCollect = null;
    target.rlAllChoose = null;

    // Detaching the listeners drops each view's reference to the activity.
    viewImgBack.setOnClickListener(null);
    viewImgBack = null;
    viewRlNetFail.setOnClickListener(null);
    viewRlNetFail = null;
    viewCbAllChoose.setOnClickListener(null);
    viewCbAllChoose = null;
    viewTvDeleteCollect.setOnClickListener(null);
    viewTvDeleteCollect = null;
    viewTvAllChoose.setOnClickListener(null);
    viewTvAllChoose = null;
  }
}
