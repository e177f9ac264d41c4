/*
 * Binds the views of DownVideoActivity's layout into its fields and sends clicks on six of them to
 * its onViewClicked. The constructor looks up each id in the source view, and Utils fails when a
 * required view is missing or has the wrong type. The clickable views are also kept in private
 * fields, so unbind can detach their listeners later. unbind nulls the activity's fields and the
 * listeners, and it may run only once per binding.
 */
package cn.pribetra.app.system.activity.learn;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.pribetra.app.R;

/**
 * The view bindings of {@link DownVideoActivity} (its @BindView fields and @OnClick ids), which ButterKnife.bind looks
 * up by this name.
 */
public class DownVideoActivity_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind. A null value marks a binding that is already
   * cleared, so a second unbind throws.
   */
  private DownVideoActivity target;

  /**
   * Each view* field holds a view that received a click listener. It is kept apart from the
   * activity's field so unbind can still remove the listener after the activity's reference is
   * nulled.
   */
  private View viewImgBack;

  private View viewCbAll;

  private View viewTvDownState;

  private View viewRlDownloadNetfail;

  private View viewTvDownloading;

  private View viewTvDownloadingNum;

  @UiThread
  public DownVideoActivity_ViewBinding(final DownVideoActivity target, View source) {
    this.target = target;

    View view;
    // The description string is the text of the error thrown when the id is absent. It names both
    // the field and the click method because this view serves both.
    view = Utils.findRequiredView(source, R.id.img_back, "field 'imgBack' and method 'onViewClicked'");
    target.imgBack = Utils.castView(view, R.id.img_back, "field 'imgBack'", ImageView.class);
    viewImgBack = view;
    // DebouncingOnClickListener drops repeated clicks that come in quick succession, so a double
    // tap runs onViewClicked only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // Views that take no clicks are looked up and cast in one step.
    target.recycler = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'recycler'", RecyclerView.class);
    target.recyclerTitle = Utils.findRequiredViewAsType(source, R.id.recycler_title, "field 'recyclerTitle'", RecyclerView.class);
    target.tvNotFreeSpace = Utils.findRequiredViewAsType(source, R.id.tv_not_free_space, "field 'tvNotFreeSpace'", TextView.class);
    target.tvMemoryHint = Utils.findRequiredViewAsType(source, R.id.tv_memory_hint, "field 'tvMemoryHint'", TextView.class);
    view = Utils.findRequiredView(source, R.id.cb_all, "field 'cbAll' and method 'onViewClicked'");
    target.cbAll = Utils.castView(view, R.id.cb_all, "field 'cbAll'", CheckBox.class);
    viewCbAll = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.tvSelectedSummary = Utils.findRequiredViewAsType(source, R.id.tv_selected_summary, "field 'tvSelectedSummary'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tv_down_state, "field 'tvDownState' and method 'onViewClicked'");
    target.tvDownState = Utils.castView(view, R.id.tv_down_state, "field 'tvDownState'", TextView.class);
    viewTvDownState = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swiperefreshlayout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    // rlDownloadEmpty is bound as a plain View, so no type is checked.
    target.rlDownloadEmpty = Utils.findRequiredView(source, R.id.rl_download_empty, "field 'rlDownloadEmpty'");
    // All six listeners call the same onViewClicked and pass the clicked view, so that method
    // receives this failed-network area as well as the other five.
    view = Utils.findRequiredView(source, R.id.rl_download_netfail, "field 'rlDownloadNetfail' and method 'onViewClicked'");
    target.rlDownloadNetfail = view;
    viewRlDownloadNetfail = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_downloading, "field 'tvDownloading' and method 'onViewClicked'");
    target.tvDownloading = Utils.castView(view, R.id.tv_downloading, "field 'tvDownloading'", TextView.class);
    viewTvDownloading = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_downloading_num, "field 'tvDownloadingNum' and method 'onViewClicked'");
    target.tvDownloadingNum = Utils.castView(view, R.id.tv_downloading_num, "field 'tvDownloadingNum'", TextView.class);
    viewTvDownloadingNum = view;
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
    DownVideoActivity target = this.target;
    // This check comes first so that a repeated unbind throws before it reaches the already-nulled
    // view fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this point the activity must not use these fields until it is bound again.
    target.imgBack = null;
    target.recycler = null;
    target.recyclerTitle = null;
    target.tvNotFreeSpace = null;
    target.tvMemoryHint = null;
    target.cbAll = null;
    target.tvSelectedSummary = null;
    target.tvDownState = null;
    target.swipeRefreshLayout = null;
    target.rlDownloadEmpty = null;
    target.rlDownloadNetfail = null;
    target.tvDownloading = null;
    target.tvDownloadingNum = null;

    // Each listener captures target. Removing the listeners stops a view that is still alive from
    // calling into the activity.
    viewImgBack.setOnClickListener(null);
    viewImgBack = null;
    viewCbAll.setOnClickListener(null);
    viewCbAll = null;
    viewTvDownState.setOnClickListener(null);
    viewTvDownState = null;
    viewRlDownloadNetfail.setOnClickListener(null);
    viewRlDownloadNetfail = null;
    viewTvDownloading.setOnClickListener(null);
    viewTvDownloading = null;
    viewTvDownloadingNum.setOnClickListener(null);
    viewTvDownloadingNum = null;
  }
}
