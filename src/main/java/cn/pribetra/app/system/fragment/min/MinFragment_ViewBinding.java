/*
 * Binds MinFragment's layout views to its fields and wires their clicks, implementing
 * ButterKnife's Unbinder. The constructor looks up each id in the source view, casting where the
 * field needs a concrete type. For nine of the views it also keeps a private reference and sets a
 * DebouncingOnClickListener that forwards to target.onViewClicked. unbind nulls every bound field
 * on the fragment and removes those nine listeners. It can succeed only once, because a second
 * call finds target already null and throws.
 */
package cn.pribetra.app.system.fragment.min;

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

/** {@link MinFragment}'s ViewBinding. */
public class MinFragment_ViewBinding implements Unbinder {
  /**
   * Non-null while bound. unbind sets it to null, which is how a repeated unbind is detected.
   */
  private MinFragment target;

  /**
   * This and the following view fields hold the clickable views so unbind can remove their
   * listeners after the fragment's own fields have been cleared.
   */
  private View viewImgUserAvatar;

  private View viewImgUserInfo;

  private View viewTvUserName;

  private View viewTvUserHint;

  private View viewTvErrorSet;

  private View viewTvCollectExercises;

  private View viewTvOfflineVideo;

  private View viewTvCollectCourse;

  private View viewMyStudyReport;

  /**
   * Each findRequiredView call fails with an exception naming the field when the id is absent from
   * the source, so the layout must contain every id used here.
   */
  @UiThread
  public MinFragment_ViewBinding(final MinFragment target, View source) {
    this.target = target;

    // Reused for each clickable view, which is looked up once, cast into the fragment field, kept
    // for unbind and then given its listener.
    View view;
    view = Utils.findRequiredView(source, R.id.img_user_avatar, "field 'mUserAvatar' and method 'onViewClicked'");
    target.mUserAvatar = Utils.castView(view, R.id.img_user_avatar, "field 'mUserAvatar'", ImageView.class);
    viewImgUserAvatar = view;
    // ButterKnife's debouncing listener drops rapid repeated clicks. All nine clickable views
    // forward to the same onViewClicked, which receives the clicked view.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_user_info, "field 'mUserInfo' and method 'onViewClicked'");
    target.mUserInfo = Utils.castView(view, R.id.img_user_info, "field 'mUserInfo'", ImageView.class);
    viewImgUserInfo = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_user_name, "field 'tvUserName' and method 'onViewClicked'");
    target.tvUserName = Utils.castView(view, R.id.tv_user_name, "field 'tvUserName'", TextView.class);
    viewTvUserName = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_user_hint, "field 'tvUserHint' and method 'onViewClicked'");
    target.tvUserHint = Utils.castView(view, R.id.tv_user_hint, "field 'tvUserHint'", TextView.class);
    viewTvUserHint = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_error_set, "field 'tvErrorSet' and method 'onViewClicked'");
    target.tvErrorSet = Utils.castView(view, R.id.tv_error_set, "field 'tvErrorSet'", TextView.class);
    viewTvErrorSet = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_collect_exercises, "field 'tvCollectExercises' and method 'onViewClicked'");
    target.tvCollectExercises = Utils.castView(view, R.id.tv_collect_exercises, "field 'tvCollectExercises'", TextView.class);
    viewTvCollectExercises = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_offline_video, "field 'tvOfflineVideo' and method 'onViewClicked'");
    target.tvOfflineVideo = Utils.castView(view, R.id.tv_offline_video, "field 'tvOfflineVideo'", TextView.class);
    viewTvOfflineVideo = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_collect_course, "field 'tvCollectCourse' and method 'onViewClicked'");
    target.tvCollectCourse = Utils.castView(view, R.id.tv_collect_course, "field 'tvCollectCourse'", TextView.class);
    viewTvCollectCourse = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.my_study_report, "field 'rlLearnReport' and method 'onViewClicked'");
    target.rlLearnReport = Utils.castView(view, R.id.my_study_report, "field 'rlLearnReport'", TextView.class);
    viewMyStudyReport = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // From here on the views are only assigned, without click listeners. Plain View fields use
    // findRequiredView and typed fields use findRequiredViewAsType.
    target.liMineReport = Utils.findRequiredView(source, R.id.li_mine_report, "field 'liMineReport'");
    target.llNewFeatures = Utils.findRequiredViewAsType(source, R.id.ll_new_features, "field 'llNewFeatures'", LinearLayout.class);
    target.tvNewFeaturesCount = Utils.findRequiredViewAsType(source, R.id.tv_new_features_count, "field 'tvNewFeaturesCount'", TextView.class);
    target.tvMyCoinBalance = Utils.findRequiredViewAsType(source, R.id.tv_my_coin_balance, "field 'tvMyCoinBalance'", TextView.class);
    target.giSign = Utils.findRequiredView(source, R.id.gi_sign, "field 'giSign'");
    target.tvMineDays = Utils.findRequiredViewAsType(source, R.id.tv_mine_days, "field 'tvMineDays'", TextView.class);
    target.tvMineQuestions = Utils.findRequiredViewAsType(source, R.id.tv_mine_questions, "field 'tvMineQuestions'", TextView.class);
    target.tvMineRate = Utils.findRequiredViewAsType(source, R.id.tv_mine_rate, "field 'tvMineRate'", TextView.class);
    target.liExchangeStore = Utils.findRequiredView(source, R.id.li_exchange_store, "field 'liExchangeStore'");
    target.liTaskCenter = Utils.findRequiredView(source, R.id.li_task_center, "field 'liTaskCenter'");
    target.liCoinFlow = Utils.findRequiredView(source, R.id.li_coin_flow, "field 'liCoinFlow'");
    target.liAchievement = Utils.findRequiredView(source, R.id.li_achievement, "field 'liAchievement'");
    target.liStudyPlan = Utils.findRequiredView(source, R.id.li_study_plan, "field 'liStudyPlan'");
    target.liDailyQuote = Utils.findRequiredView(source, R.id.li_daily_quote, "field 'liDailyQuote'");
    target.liMyDownload = Utils.findRequiredView(source, R.id.li_my_download, "field 'liMyDownload'");
    target.liMyCourse = Utils.findRequiredView(source, R.id.li_my_course, "field 'liMyCourse'");
    target.liInviteFriend = Utils.findRequiredView(source, R.id.li_invite_friend, "field 'liInviteFriend'");
    target.liShareFriend = Utils.findRequiredView(source, R.id.li_share_friend, "field 'liShareFriend'");
    target.liInvoice = Utils.findRequiredView(source, R.id.li_invoice, "field 'liInvoice'");
  }

  @Override
  @CallSuper
  public void unbind() {
    MinFragment target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first, so the binding counts as released even if a later step throws.
    this.target = null;

    // Nulling the fragment's fields drops its references to the view hierarchy once the binding
    // ends.
    target.mUserAvatar = null;
    target.mUserInfo = null;
    target.tvUserName = null;
    target.tvUserHint = null;
    target.tvErrorSet = null;
    target.tvCollectExercises = null;
    target.tvOfflineVideo = null;
    target.tvCollectCourse = null;
    target.rlLearnReport = null;
    target.liMineReport = null;
    target.llNewFeatures = null;
    target.tvNewFeaturesCount = null;
    target.tvMyCoinBalance = null;
    target.giSign = null;
    target.tvMineDays = null;
    target.tvMineQuestions = null;
    target.tvMineRate = null;
    target.liExchangeStore = null;
    target.liTaskCenter = null;
    target.liCoinFlow = null;
    target.liAchievement = null;
    target.liStudyPlan = null;
    target.liDailyQuote = null;
    target.liMyDownload = null;
    target.liMyCourse = null;
    target.liInviteFriend = null;
    target.liShareFriend = null;
    target.liInvoice = null;

    // Listeners are removed through the saved view references, because the fragment fields
    // pointing at the same views were nulled above.
    viewImgUserAvatar.setOnClickListener(null);
    viewImgUserAvatar = null;
    viewImgUserInfo.setOnClickListener(null);
    viewImgUserInfo = null;
    viewTvUserName.setOnClickListener(null);
    viewTvUserName = null;
    viewTvUserHint.setOnClickListener(null);
    viewTvUserHint = null;
    viewTvErrorSet.setOnClickListener(null);
    viewTvErrorSet = null;
    viewTvCollectExercises.setOnClickListener(null);
    viewTvCollectExercises = null;
    viewTvOfflineVideo.setOnClickListener(null);
    viewTvOfflineVideo = null;
    viewTvCollectCourse.setOnClickListener(null);
    viewTvCollectCourse = null;
    viewMyStudyReport.setOnClickListener(null);
    viewMyStudyReport = null;
  }
}
