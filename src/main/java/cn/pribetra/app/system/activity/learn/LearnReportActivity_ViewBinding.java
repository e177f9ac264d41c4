/*
 * Connects LearnReportActivity's report views to its fields by id. Four of them, the back image,
 * tvBar, the share image and the recommendation block, send clicks to the activity's
 * onViewClicked. The constructor looks up each view under source and fails at once if an id is
 * missing or of the wrong type, and it keeps its own reference to every clickable view. unbind
 * nulls the target fields first and then removes the four listeners through those kept references,
 * because the target fields are already cleared by then.
 */
package cn.pribetra.app.system.activity.learn;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.learn.curveview.CustomCurveView;
import cn.pribetra.app.view.CircularProgressView;

public class LearnReportActivity_ViewBinding implements Unbinder {
  private LearnReportActivity target;

  /**
   * These four references outlive the target's fields during unbind and are the only route left to
   * the clickable views for detaching their listeners.
   */
  private View imgBackLeftView;

  private View tvBarView;

  private View imgShareRightView;

  private View recommandClickView;

  /**
   * Must run on the UI thread. Every lookup is required, so a layout that lacks any listed id
   * fails here and not later when the field is used.
   */
  @UiThread
  public LearnReportActivity_ViewBinding(LearnReportActivity target, View source) {
    this.target = target;

    View view;
    // Clickable views are found as plain Views and then cast, so the same View object can be kept
    // for unbinding and given a listener.
    view = Utils.findRequiredView(source, R.id.img_back_left, "field 'imgBackLeft' and method 'onViewClicked'");
    target.imgBackLeft = Utils.castView(view, R.id.img_back_left, "field 'imgBackLeft'", ImageView.class);
    imgBackLeftView = view;
    // The debouncing listener passes each tap it accepts to onViewClicked with the tapped view as
    // the argument, and rapid repeat taps are dropped.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // tvBar follows the same pattern as the back image: it is both a bound field and a click
    // source.
    view = Utils.findRequiredView(source, R.id.tv_bar, "field 'tvBar' and method 'onViewClicked'");
    target.tvBar = Utils.castView(view, R.id.tv_bar, "field 'tvBar'", AppCompatTextView.class);
    tvBarView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_share_right, "field 'imgShareRight' and method 'onViewClicked'");
    target.imgShareRight = Utils.castView(view, R.id.img_share_right, "field 'imgShareRight'", ImageView.class);
    imgShareRightView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // From here on the views are display-only: they get no listener and need nothing in unbind
    // beyond nulling.
    target.tvLearnTime = Utils.findRequiredViewAsType(source, R.id.tv_learn_time, "field 'tvLearnTime'", TextView.class);
    target.tvBeatVideo = Utils.findRequiredViewAsType(source, R.id.tv_beat_video, "field 'tvBeatVideo'", TextView.class);
    target.tvTotalLearnTime = Utils.findRequiredViewAsType(source, R.id.tv_total_learn_time, "field 'tvTotalLearnTime'", TextView.class);
    target.tvLearnDays = Utils.findRequiredViewAsType(source, R.id.tv_learn_days, "field 'tvLearnDays'", TextView.class);
    target.tvTodayDoNum = Utils.findRequiredViewAsType(source, R.id.tv_today_do_num, "field 'tvTodayDoNum'", TextView.class);
    target.tvTotalDoNum = Utils.findRequiredViewAsType(source, R.id.tv_total_do_num, "field 'tvTotalDoNum'", TextView.class);
    target.tvTotalExerciseDays = Utils.findRequiredViewAsType(source, R.id.tv_total_exercise_days, "field 'tvTotalExerciseDays'", TextView.class);
    target.tvNowCorrectRate = Utils.findRequiredViewAsType(source, R.id.tv_now_correct_rate, "field 'tvNowCorrectRate'", TextView.class);
    target.tvBeatRateExercise = Utils.findRequiredViewAsType(source, R.id.tv_beat_rate_exercise, "field 'tvBeatRateExercise'", TextView.class);
    target.tvTodayMasterNum = Utils.findRequiredViewAsType(source, R.id.tv_today_master_num, "field 'tvTodayMasterNum'", TextView.class);
    target.tvTotalMasterNum = Utils.findRequiredViewAsType(source, R.id.tv_total_master_num, "field 'tvTotalMasterNum'", TextView.class);
    target.tvBeatRatePoint = Utils.findRequiredViewAsType(source, R.id.tv_beat_rate_point, "field 'tvBeatRatePoint'", TextView.class);
    target.lineChart = Utils.findRequiredViewAsType(source, R.id.line_chart, "field 'lineChart'", CustomCurveView.class);
    target.pgManyText = Utils.findRequiredViewAsType(source, R.id.pg_many_text, "field 'pgManyText'", CircularProgressView.class);
    target.mTvNoData = Utils.findRequiredViewAsType(source, R.id.txt_curve_view_no_data, "field 'mTvNoData'", TextView.class);
    target.llWeakPoints = Utils.findRequiredViewAsType(source, R.id.ll_weak_points, "field 'llWeakPoints'", LinearLayout.class);
    target.llAbilityRadar = Utils.findRequiredViewAsType(source, R.id.ll_ability_radar, "field 'llAbilityRadar'", LinearLayout.class);
    target.llFiveDim = Utils.findRequiredViewAsType(source, R.id.ll_five_dim, "field 'llFiveDim'", LinearLayout.class);
    target.llWeakDiag = Utils.findRequiredViewAsType(source, R.id.ll_weak_diag, "field 'llWeakDiag'", LinearLayout.class);
    target.llYearReport = Utils.findRequiredViewAsType(source, R.id.ll_year_report, "field 'llYearReport'", LinearLayout.class);
    // These four are kept as plain View, so no cast check runs on them and only their presence is
    // required.
    target.videoView = Utils.findRequiredView(source, R.id.tv_video, "field 'videoView'");
    target.examView = Utils.findRequiredView(source, R.id.tv_exam, "field 'examView'");
    target.pointView = Utils.findRequiredView(source, R.id.tv_point, "field 'pointView'");
    target.chapterView = Utils.findRequiredView(source, R.id.tv_chapter, "field 'chapterView'");
    // The chapter rows and the recommendation container are checked as LinearLayout, so changing
    // their layout type also means changing the field types.
    target.chapterOneView = Utils.findRequiredViewAsType(source, R.id.tv_chapter_one, "field 'chapterOneView'", LinearLayout.class);
    target.chapterTwoView = Utils.findRequiredViewAsType(source, R.id.tv_chapter_two, "field 'chapterTwoView'", LinearLayout.class);
    target.chapterOnePercent = Utils.findRequiredViewAsType(source, R.id.tv_chapter_one_percent, "field 'chapterOnePercent'", TextView.class);
    target.chapterTwoPercent = Utils.findRequiredViewAsType(source, R.id.tv_chapter_two_percent, "field 'chapterTwoPercent'", TextView.class);
    target.chapterOneTitle = Utils.findRequiredViewAsType(source, R.id.tv_chapter_one_title, "field 'chapterOneTitle'", TextView.class);
    target.chapterTwoTitle = Utils.findRequiredViewAsType(source, R.id.tv_chapter_two_title, "field 'chapterTwoTitle'", TextView.class);
    // The recommendation block is the fourth click source; its image, title and count views below
    // are bound without listeners.
    view = Utils.findRequiredView(source, R.id.tv_recommand, "field 'recommandView' and method 'onViewClicked'");
    target.recommandView = Utils.castView(view, R.id.tv_recommand, "field 'recommandView'", LinearLayout.class);
    recommandClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.recommandImage = Utils.findRequiredViewAsType(source, R.id.img_exercise, "field 'recommandImage'", ImageView.class);
    target.recommandTitle = Utils.findRequiredViewAsType(source, R.id.tv_exercise_des, "field 'recommandTitle'", TextView.class);
    target.recommandNum = Utils.findRequiredViewAsType(source, R.id.tv_exercise_num, "field 'recommandNum'", TextView.class);
    target.shareView = Utils.findRequiredViewAsType(source, R.id.share_view, "field 'shareView'", ScrollView.class);
  }

  /**
   * Order matters: this.target is cleared first so that a repeated call throws, then the fields
   * are nulled, then the listeners are detached through the kept views.
   */
  @Override
  @CallSuper
  public void unbind() {
    LearnReportActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgBackLeft = null;
    target.tvBar = null;
    target.imgShareRight = null;
    target.tvLearnTime = null;
    target.tvBeatVideo = null;
    target.tvTotalLearnTime = null;
    target.tvLearnDays = null;
    target.tvTodayDoNum = null;
    target.tvTotalDoNum = null;
    target.tvTotalExerciseDays = null;
    target.tvNowCorrectRate = null;
    target.tvBeatRateExercise = null;
    target.tvTodayMasterNum = null;
    target.tvTotalMasterNum = null;
    target.tvBeatRatePoint = null;
    target.lineChart = null;
    target.pgManyText = null;
    target.mTvNoData = null;
    target.llWeakPoints = null;
    target.llAbilityRadar = null;
    target.llFiveDim = null;
    target.llWeakDiag = null;
    target.llYearReport = null;
    target.videoView = null;
    target.examView = null;
    target.pointView = null;
    target.chapterView = null;
    target.chapterOneView = null;
    target.chapterTwoView = null;
    target.chapterOnePercent = null;
    target.chapterTwoPercent = null;
    target.chapterOneTitle = null;
    target.chapterTwoTitle = null;
    target.recommandView = null;
    target.recommandImage = null;
    target.recommandTitle = null;
    target.recommandNum = null;
    target.shareView = null;

    // Each listener is an anonymous object that holds the activity passed to the constructor, so
    // clearing it stops these views from keeping a reference to the activity after unbind.
    imgBackLeftView.setOnClickListener(null);
    imgBackLeftView = null;
    tvBarView.setOnClickListener(null);
    tvBarView = null;
    imgShareRightView.setOnClickListener(null);
    imgShareRightView = null;
    recommandClickView.setOnClickListener(null);
    recommandClickView = null;
  }
}
