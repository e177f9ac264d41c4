/*
 * Binds fourteen view fields of SrsReviewActivity to views found by id under the given root,
 * failing if any required id is missing. unbind nulls the same fields and clears the target; after
 * that, a second unbind throws IllegalStateException.
 */
package cn.pribetra.app.system.activity.learn;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.pribetra.app.R;
import cn.pribetra.app.view.CommonTitleBar;

public class SrsReviewActivity_ViewBinding implements Unbinder {
  private SrsReviewActivity target;

  @UiThread
  public SrsReviewActivity_ViewBinding(SrsReviewActivity target, View source) {
    this.target = target;

    // The field title_bar is bound to the common_title id, not to an id that matches its name, and
    // its type is checked as CommonTitleBar.
    target.title_bar = Utils.findRequiredViewAsType(source, R.id.common_title, "field 'title_bar'", CommonTitleBar.class);
    target.tvProgress = Utils.findRequiredViewAsType(source, R.id.tv_progress, "field 'tvProgress'", TextView.class);
    target.tvQuestion = Utils.findRequiredViewAsType(source, R.id.tv_question, "field 'tvQuestion'", TextView.class);
    target.llOptions = Utils.findRequiredViewAsType(source, R.id.ll_options, "field 'llOptions'", LinearLayout.class);
    target.llResult = Utils.findRequiredViewAsType(source, R.id.ll_result, "field 'llResult'", LinearLayout.class);
    target.tvResult = Utils.findRequiredViewAsType(source, R.id.tv_result, "field 'tvResult'", TextView.class);
    target.tvAnalysis = Utils.findRequiredViewAsType(source, R.id.tv_analysis, "field 'tvAnalysis'", TextView.class);
    target.llRel = Utils.findRequiredViewAsType(source, R.id.ll_rel, "field 'llRel'", LinearLayout.class);
    target.llRating = Utils.findRequiredViewAsType(source, R.id.ll_rating, "field 'llRating'", LinearLayout.class);
    target.tvNext = Utils.findRequiredViewAsType(source, R.id.tv_next, "field 'tvNext'", TextView.class);
    // Each of the four rating views is bound to its own id, and all four are checked as TextView.
    target.tvRatingAgain = Utils.findRequiredViewAsType(source, R.id.tv_rating_again, "field 'tvRatingAgain'", TextView.class);
    target.tvRatingHard = Utils.findRequiredViewAsType(source, R.id.tv_rating_hard, "field 'tvRatingHard'", TextView.class);
    target.tvRatingGood = Utils.findRequiredViewAsType(source, R.id.tv_rating_good, "field 'tvRatingGood'", TextView.class);
    target.tvRatingEasy = Utils.findRequiredViewAsType(source, R.id.tv_rating_easy, "field 'tvRatingEasy'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // The target is read into a local and then set to null before the fields are cleared. A null
    // target means unbind has already run, which is the case that throws.
    SrsReviewActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field bound in the constructor is reset here, so the activity keeps no view references
    // after unbinding.
    target.title_bar = null;
    target.tvProgress = null;
    target.tvQuestion = null;
    target.llOptions = null;
    target.llResult = null;
    target.tvResult = null;
    target.tvAnalysis = null;
    target.llRel = null;
    target.llRating = null;
    target.tvNext = null;
    target.tvRatingAgain = null;
    target.tvRatingHard = null;
    target.tvRatingGood = null;
    target.tvRatingEasy = null;
  }
}
