/*
 * Copies views out of an inflated layout into the view fields of an ErrorExercisesActivity, and
 * later clears them again through the ButterKnife Unbinder interface. The constructor looks up
 * each field by resource id and casts it to the field's declared type. unbind releases every one
 * of those references. The constructor has to run on the UI thread, after the activity's layout
 * exists. unbind may be called only once: it clears the stored target first, so a second call
 * finds it null and throws.
 */
package cn.pribetra.app.system.activity.learn;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.pribetra.app.R;
import cn.pribetra.app.view.CommonTitleBar;

public class ErrorExercisesActivity_ViewBinding implements Unbinder {
  /**
   * Holds the activity from construction until unbind. A null value is the marker unbind uses to
   * detect that the bindings were already cleared.
   */
  private ErrorExercisesActivity target;

  @UiThread
  public ErrorExercisesActivity_ViewBinding(ErrorExercisesActivity target, View source) {
    // The target is stored before any lookup. If a required view is missing, a later lookup
    // throws, and by then the earlier fields are already assigned.
    this.target = target;

    // findRequiredViewAsType throws when the id is not found or the view has a different class,
    // and the message carries the quoted field description. A layout change shows up here and not
    // as a null field later.
    target.commonTitle = Utils.findRequiredViewAsType(source, R.id.common_title, "field 'commonTitle'", CommonTitleBar.class);
    target.recycler = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'recycler'", RecyclerView.class);
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.tvWrongBooks = Utils.findRequiredViewAsType(source, R.id.tv_wrong_books, "field 'tvWrongBooks'", TextView.class);
    target.tvWrongQues = Utils.findRequiredViewAsType(source, R.id.tv_wrong_ques, "field 'tvWrongQues'", TextView.class);
    target.tvWrongReview = Utils.findRequiredViewAsType(source, R.id.tv_wrong_review, "field 'tvWrongReview'", TextView.class);
    target.tvWrongToday = Utils.findRequiredViewAsType(source, R.id.tv_wrong_today, "field 'tvWrongToday'", TextView.class);
    // labelStat4 is looked up before labelStat1 to labelStat3. The order carries no meaning, since
    // each lookup reads only the source view and writes a single field.
    target.labelStat4 = Utils.findRequiredViewAsType(source, R.id.tv_ee_stat_label_4, "field 'labelStat4'", TextView.class);
    target.tvTabAll = Utils.findRequiredViewAsType(source, R.id.tv_wrong_tab_all, "field 'tvTabAll'", TextView.class);
    target.tvTabReview = Utils.findRequiredViewAsType(source, R.id.tv_wrong_tab_review, "field 'tvTabReview'", TextView.class);
    target.tvTabMastered = Utils.findRequiredViewAsType(source, R.id.tv_wrong_tab_mastered, "field 'tvTabMastered'", TextView.class);
    target.tvSrcWrong = Utils.findRequiredViewAsType(source, R.id.tv_src_wrong, "field 'tvSrcWrong'", TextView.class);
    target.tvSrcCollect = Utils.findRequiredViewAsType(source, R.id.tv_src_collect, "field 'tvSrcCollect'", TextView.class);
    target.labelStat1 = Utils.findRequiredViewAsType(source, R.id.tv_ee_stat_label_1, "field 'labelStat1'", TextView.class);
    target.labelStat2 = Utils.findRequiredViewAsType(source, R.id.tv_ee_stat_label_2, "field 'labelStat2'", TextView.class);
    target.labelStat3 = Utils.findRequiredViewAsType(source, R.id.tv_ee_stat_label_3, "field 'labelStat3'", TextView.class);
    target.tvEeDesc = Utils.findRequiredViewAsType(source, R.id.tv_ee_desc, "field 'tvEeDesc'", TextView.class);
    // The views from here through fltHint make up the filter area, with containers (LinearLayout,
    // HorizontalScrollView) mixed in with the TextView items.
    target.llFilters = Utils.findRequiredViewAsType(source, R.id.ll_ee_filters, "field 'llFilters'", LinearLayout.class);
    target.fltType = Utils.findRequiredViewAsType(source, R.id.tv_flt_type, "field 'fltType'", TextView.class);
    target.fltChapter = Utils.findRequiredViewAsType(source, R.id.tv_flt_chapter, "field 'fltChapter'", TextView.class);
    target.fltReal = Utils.findRequiredViewAsType(source, R.id.tv_flt_real, "field 'fltReal'", TextView.class);
    target.fltTimes = Utils.findRequiredViewAsType(source, R.id.tv_flt_times, "field 'fltTimes'", TextView.class);
    target.fltOptsScroll = Utils.findRequiredViewAsType(source, R.id.hs_ee_filter_opts, "field 'fltOptsScroll'", HorizontalScrollView.class);
    target.fltOptsBox = Utils.findRequiredViewAsType(source, R.id.ll_ee_filter_opts, "field 'fltOptsBox'", LinearLayout.class);
    target.fltHint = Utils.findRequiredViewAsType(source, R.id.tv_ee_filter_hint, "field 'fltHint'", TextView.class);
    // Each distribution view gets its own separate lookup. Removing any of these ids from the
    // layout breaks binding for the whole activity, not just this section.
    target.llDist = Utils.findRequiredViewAsType(source, R.id.ll_ee_dist, "field 'llDist'", LinearLayout.class);
    target.distBody = Utils.findRequiredViewAsType(source, R.id.ll_ee_dist_body, "field 'distBody'", LinearLayout.class);
    target.distBars = Utils.findRequiredViewAsType(source, R.id.ll_ee_dist_bars, "field 'distBars'", LinearLayout.class);
    target.distSum = Utils.findRequiredViewAsType(source, R.id.tv_ee_dist_sum, "field 'distSum'", TextView.class);
    target.distEmpty = Utils.findRequiredViewAsType(source, R.id.tv_ee_dist_empty, "field 'distEmpty'", TextView.class);
    target.distByVolume = Utils.findRequiredViewAsType(source, R.id.tv_dist_by_volume, "field 'distByVolume'", TextView.class);
    target.distByTimes = Utils.findRequiredViewAsType(source, R.id.tv_dist_by_times, "field 'distByTimes'", TextView.class);
    target.tvEeClear = Utils.findRequiredViewAsType(source, R.id.tv_ee_clear, "field 'tvEeClear'", TextView.class);
    target.tvEeLeftover = Utils.findRequiredViewAsType(source, R.id.tv_ee_leftover, "field 'tvEeLeftover'", TextView.class);
    target.llClearRow = Utils.findRequiredViewAsType(source, R.id.ll_ee_clear_row, "field 'llClearRow'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // The field is read into a local before it is cleared, so the code below can still null the
    // activity's fields.
    ErrorExercisesActivity target = this.target;
    // This guard makes a repeated unbind fail loudly instead of writing to a released activity.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is cleared before the fields, so the guard catches any later call even if
    // something below fails.
    this.target = null;

    // Nulling each field drops the activity's hold on the view tree. Code in the activity must not
    // touch these fields after unbind.
    target.commonTitle = null;
    target.recycler = null;
    target.swipeRefreshLayout = null;
    target.tvWrongBooks = null;
    target.tvWrongQues = null;
    target.tvWrongReview = null;
    target.tvWrongToday = null;
    target.labelStat4 = null;
    target.tvTabAll = null;
    target.tvTabReview = null;
    target.tvTabMastered = null;
    target.tvSrcWrong = null;
    target.tvSrcCollect = null;
    target.labelStat1 = null;
    target.labelStat2 = null;
    target.labelStat3 = null;
    target.tvEeDesc = null;
    target.llFilters = null;
    target.fltType = null;
    target.fltChapter = null;
    target.fltReal = null;
    target.fltTimes = null;
    target.fltOptsScroll = null;
    target.fltOptsBox = null;
    target.fltHint = null;
    target.llDist = null;
    target.distBody = null;
    target.distBars = null;
    target.distSum = null;
    target.distEmpty = null;
    target.distByVolume = null;
    target.distByTimes = null;
    target.tvEeClear = null;
    target.tvEeLeftover = null;
    target.llClearRow = null;
  }
}
